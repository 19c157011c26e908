/*
 * Two insertion-ordered maps keyed by SKU: purchases from addPurchase and details from
 * addSkuDetails. Adding a second entry for the same SKU replaces the first in place.
 */
package com.dormedor.googlepaymenthelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The SKU details and the owned purchases that an inventory query found, each by SKU. */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }
    public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

    /**
     * The lists are copies, so callers cannot change the maps through them.
     */
    public List<SkuDetails> getAllSkuDetails() { return new ArrayList<>(mSkuMap.values()); }
    public List<Purchase> getAllPurchases() { return new ArrayList<>(mPurchaseMap.values()); }

    public List<String> getAllOwnedSkus() { return new ArrayList<>(mPurchaseMap.keySet()); }

    public boolean hasPurchaseByOrderId(String orderId) { return getPurchaseByOrderId(orderId) != null; }

    /**
     * Linear scan returning the first match; orderId is "" when the JSON lacked it, so searching
     * for "" matches such purchases and null matches none.
     */
    public Purchase getPurchaseByOrderId(String orderId) {
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getOrderId().equals(orderId)) return p;
        }
        return null;
    }

    /** The SKUs owned as items of the given type. */
    List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) skus.add(p.getSku());
        }
        return skus;
    }
}
