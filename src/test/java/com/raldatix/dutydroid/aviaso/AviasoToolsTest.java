package com.raldatix.dutydroid.aviaso;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * computeOTP against the SHA-1 test vectors of RFC 6238 (appendix B), last 6 of the 8 digits.
 * Instrumenting this package lets Robolectric's clock answer System.currentTimeMillis(); that clock
 * counts in long nanoseconds, so the vector for T = 20000000000 s is out of its reach.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.raldatix.dutydroid.aviaso")
public class AviasoToolsTest {

    /** Base32 of the RFC's ASCII seed "12345678901234567890". */
    static final String SEED = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    public void computeOTP_matchesRfc6238Vectors() {
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L};
        String[] codes = {"287082", "081804", "050471", "005924", "279037"};
        for (int i = 0; i < times.length; i++) {
            SystemClock.setCurrentTimeMillis(times[i] * 1000);
            assertEquals("t=" + times[i], codes[i], AviasoTools.computeOTP(SEED));
        }
    }

    @Test
    public void computeOTP_emptySecretGivesEmptyCode() {
        assertEquals("", AviasoTools.computeOTP(""));
    }
}
