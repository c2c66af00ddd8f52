package com.raldatix.dutydroid.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StaticToolsTest {

    /**
     * One day in milliseconds, 86,400,000, used to place licence expiries just before or after
     * now.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    Context ctx;
    SharedPreferences prefs;

    /** A complete custom-airline setup, validated, with no licence and no update yet. */
    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences("DutyDroid_Prefs", 0);
        // `clear` drops anything an earlier test stored before the setup is rewritten.
        prefs.edit().clear()
                .putString("sAirline", "XXX")
                .putString("sSpecialServerUrl", "http://127.0.0.1:8080")
                .putString("sAIMS_CrewID", "1234")
                .putString("sAIMS_Password", new StaticTools.obfuscate2(ctx).encrypt("secret"))
                .putBoolean("bLicenseCheckOK", true)
                .commit();
    }

    /**
     * Replaces the whole licence set with this one entry.
     */
    void licence(String entry) {
        prefs.edit().putStringSet("bProductLicensePurchases", Collections.singleton(entry)).commit();
    }

    String msg(Bundle b) {
        return b.getString(StaticTools.BUNDLE_MSG);
    }

    @Test
    public void setupIncompleteRefusesStart() {
        // Both missing items are expected in the one message, so the gate reports every problem
        // and does not stop at the first.
        prefs.edit().putString("sSpecialServerUrl", "").remove("sAIMS_Password").commit();
        Bundle b = StaticTools.getSetupProblems(ctx, null);
        assertTrue(msg(b).contains("custom e-Crew server url missing"));
        assertTrue(msg(b).contains("e-Crew password missing"));
    }

    @Test
    public void licenceExpiredOrOfAnotherAirlineFamilyDoesNotCount() {
        licence("aims_1y|" + (System.currentTimeMillis() - DAY));
        assertFalse(StaticTools.getSetupProblems(ctx, null).getBoolean(StaticTools.BUNDLE_USER_LICENSE));
        // Valid for another day, yet no user licence, because the product prefix does not match
        // this airline.
        licence("cfg_1y|" + (System.currentTimeMillis() + DAY));
        assertFalse(StaticTools.getSetupProblems(ctx, null).getBoolean(StaticTools.BUNDLE_USER_LICENSE));
    }

    @Test
    public void obfuscatorRoundTripAndFailure() {
        StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(ctx);
        // The input mixes a non-ASCII letter, a quote and a percent sign.
        String enc = ob.encrypt("pä'ss%");
        assertNotEquals("pä'ss%", enc);
        // A second instance built from the same context decrypts the value.
        assertEquals("pä'ss%", new StaticTools.obfuscate2(ctx).decrypt(enc));
        char[] altered = enc.toCharArray();
        // Swaps one character for a different one, 'B' if it was 'A', otherwise 'A'. The result
        // must decrypt to the empty string.
        altered[20] = altered[20] == 'A' ? 'B' : 'A';
        assertEquals("", ob.decrypt(new String(altered)));
        assertEquals("", ob.decrypt("not a stored value"));
    }

    @Test
    public void baseUrlOfCustomAirlineIsTheStoredServer() {
        prefs.edit().putString("sSpecialServerUrl", "http://127.0.0.1:8080/").commit();
        // The trailing slash of the stored URL is dropped.
        assertEquals("http://127.0.0.1:8080", StaticTools.getBaseURL(ctx, "XXX"));
    }
}
