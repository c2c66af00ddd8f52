// Stand-in for the Google Play Licensing Verification Library (com.google.android.vending.licensing),
// which no package registry serves. Only the members this project calls are here.
package com.google.android.vending.licensing;

/**
 * Caches nothing: every check has to be answered by the licence server.
 */
public class StrictPolicy implements Policy {

    public StrictPolicy() {
    }
}
