// Stand-in for IabHelper of the in-app billing v3 helper (outside code that no registry serves), with
// the members LicenseCheck calls. Setup always reports billing unavailable, so nothing is ever paid.
package com.raldatix.dutydroid.purchase_library;

import android.content.Context;

/**
 * Client of the Play in-app billing service (version 3). This build has no binding to that service
 * (its interface is not part of the app), so setup always ends as billing unavailable: no inventory
 * is queried and nothing is consumed, so no purchase is ever reported.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Purchase states of the billing service's purchase data
    public static final int ITEM_STATE_OK = 0;
    public static final int ITEM_STATE_CANCELED = 1;
    public static final int ITEM_STATE_REFUND = 2;

    /** No operation runs here in the background, so this stays false. */
    boolean mAsyncInProgress = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * @param base64PublicKey the app's licence key, which would verify the signatures of the
     *                        purchase data.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Reports the outcome to the listener before it returns. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Without a set-up helper, the listener gets a failure and no inventory. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        if (listener != null) {
            listener.onQueryInventoryFinished(notSetUp(), null);
        }
    }

    /** Without a set-up helper, the listener gets a failure and the purchase stays owned. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (listener != null) {
            listener.onConsumeFinished(purchase, notSetUp());
        }
    }

    public boolean AsyncInProgress() {
        return mAsyncInProgress;
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    public void dispose() {
        mAsyncInProgress = false;
    }

    IabResult notSetUp() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up.");
    }
}
