// Stand-in for IabResult of the in-app billing v3 helper (outside code that no registry serves).
package com.raldatix.dutydroid.purchase_library;

/**
 * Outcome of an in-app billing operation: a response code of the billing service
 * (IabHelper.BILLING_RESPONSE_RESULT_*; 0 is success) and a message.
 */
public class IabResult {

    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return mMessage;
    }
}
