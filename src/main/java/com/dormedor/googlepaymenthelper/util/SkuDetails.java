/*
 * Holds a product's raw details JSON and its type, reading only productId, which Inventory uses as
 * the key.
 */
package com.dormedor.googlepaymenthelper.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the billing service reports them, in JSON. */
public class SkuDetails {
    private final String mItemType;
    private final String mSku;
    private final String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // A missing productId gives "", so such details all share the key "" in Inventory and
        // replace one another.
        mSku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() { return mSku; }
    public String getJson() { return mJson; }

    @Override
    public String toString() {
        return "SkuDetails(" + mItemType + "): " + mJson;
    }
}
