/*
 * Keeps one Google Play purchase: the raw JSON and signature exactly as received, plus the product
 * id, developer payload and token read from that JSON.
 */
package com.longyou.util;

import org.json.JSONException;
import org.json.JSONObject;

// Google Play 返回的一笔订单
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mDeveloperPayload;
    String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Only malformed JSON throws; missing fields become empty strings through optString, so an
        // absent purchaseToken gives an empty token rather than an exception.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
