package com.raldatix.dutydroid.purchase_library;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service describes it in its purchase data (JSON).
 */
public class Purchase {

    String mOrderId;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    /** Milliseconds since the epoch. */
    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    /** One of IabHelper.ITEM_STATE_*. */
    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
