/*
 * Parses the purchase JSON once in the constructor, reading orderId, productId and purchaseToken.
 * It keeps the raw JSON and the signature unchanged.
 */
package com.dormedor.googlepaymenthelper.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned item, as the billing service reports it: its purchase JSON and the signature over it. */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    /**
     * Invalid JSON throws JSONException; a missing field becomes "" through optString, never null.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "): " + mOriginalJson;
    }
}
