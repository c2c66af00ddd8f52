// Stand-in for the Google Play Licensing Verification Library (com.google.android.vending.licensing),
// which no package registry serves. Only the members this project calls are here.
package com.google.android.vending.licensing;

/**
 * Receives the outcome of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
