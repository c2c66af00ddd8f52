// Stand-in for the Google Play Licensing Verification Library (com.google.android.vending.licensing),
// which no package registry serves. Only the members this project calls are here.
package com.google.android.vending.licensing;

/**
 * The licence server's answers, as the callback's reason codes.
 */
public interface Policy {

    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
