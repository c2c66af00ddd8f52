package com.raldatix.dutydroid.aviaso;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * computeOTP against an SHA-1 test vector of RFC 6238 (appendix B), last 6 of the 8 digits, with leading zeros.
 * Instrumenting this package lets Robolectric's clock answer System.currentTimeMillis().
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.raldatix.dutydroid.aviaso")
public class AviasoToolsTest {

    /** Base32 of the RFC's ASCII seed "12345678901234567890". */
    static final String SEED = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    public void computeOTP_matchesRfc6238Vector() {
        SystemClock.setCurrentTimeMillis(1234567890L * 1000);
        assertEquals("005924", AviasoTools.computeOTP(SEED));
    }

    @Test
    public void computeOTP_emptySecretGivesEmptyCode() {
        assertEquals("", AviasoTools.computeOTP(""));
    }
}
