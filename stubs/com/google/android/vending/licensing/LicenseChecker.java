// Stand-in for the Google Play Licensing Verification Library (com.google.android.vending.licensing),
// which no package registry serves. Only the members this project calls are here.
// As a stand-in for the licence server it ALWAYS refuses: there is no server, key or setting that
// makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /**
     * Answers every request with dontAllow(Policy.NOT_LICENSED).
     */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
