// Stand-in for Purchase of the in-app billing v3 helper (outside code that no registry serves); the
// stand-in Inventory holds none.
package com.raldatix.dutydroid.purchase_library;

/**
 * One purchase as the billing service describes it in its purchase data (JSON).
 */
public class Purchase {

    String mOrderId;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;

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
