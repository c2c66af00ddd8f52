package com.raldatix.dutydroid.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayValidationTest {

    static class Listener extends ContextWrapper implements GooglePlayValidation.OnValidationFinishedListener {
        Integer iResult;
        boolean bRoutine;
        Listener() { super(RuntimeEnvironment.getApplication()); }
        @Override public void onValidationFinished(int iResult, String sCode, String sText, int curRetry, boolean bRoutineCheck) {
            this.iResult = iResult;
            bRoutine = bRoutineCheck;
        }
    }

    @Test
    public void refusalOfTheLicenceServerIsStoredAndReported() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DutyDroid_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("bLicenseCheckOK", true).putLong("lLicenseTimeStamp", 42L).commit();
        Listener ctx = new Listener();

        GooglePlayValidation gv = new GooglePlayValidation(ctx);
        gv.bRoutineCheck = true;
        gv.validateApp();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("bLicenseCheckOK", true));
        assertEquals(42L, prefs.getLong("lLicenseTimeStamp", 0));
        assertTrue(prefs.getString("sLicenseCheckLog", "").contains("NOT_LICENSED"));
        assertEquals(Integer.valueOf(0), ctx.iResult);
        assertTrue(ctx.bRoutine);
    }
}
