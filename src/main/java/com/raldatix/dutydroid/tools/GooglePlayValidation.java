/*
 * Asks the Play licence server whether this installation is licensed and turns the answer into one
 * of five result codes. validateApp creates a LicenseChecker with StrictPolicy; each of its three
 * callbacks, and any exception thrown while starting it, calls finish with a code and two texts.
 * finish updates the static failure count, stores the outcome in the shared preferences, releases
 * the checker and posts the result to the listener. The two static dialog builders let the
 * receiver show a failed outcome.
 */
package com.raldatix.dutydroid.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.StrictPolicy;

import com.raldatix.dutydroid.Activity_Main;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Validates the installation with the Google Play licence server (Play licensing). The outcome is
 * stored under APP_VALIDATION_CHECK, _SUCCESSFUL_TIMESTAMP and _LOG and reported to the context
 * when it implements OnValidationFinishedListener, always on the main thread.
 */
public class GooglePlayValidation {

    static final String LOG_TAG = "GPValid";

    /**
     * Result codes of onValidationFinished, as Activity_Main.onValidationFinished branches on them.
     */
    static final int RESULT_VALIDATED = 1;
    /**
     * Only RESULT_VALIDATED is stored as a successful validation; all others store false.
     */
    static final int RESULT_NOT_LICENSED = 0;
    static final int RESULT_APP_ERROR = -1;
    static final int RESULT_EXCEPTION = -2;
    static final int RESULT_RETRY = -3;

    /**
     * The Base64 public key given to LicenseChecker.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * Failed checks in a row; RETRY creates a new instance, so the count is kept here.
     */
    static int iRetryCount = 0;

    /**
     * Receives the code, both texts, the failure count at the end of this check and the routine
     * flag set before validateApp.
     */
    public interface OnValidationFinishedListener {
        void onValidationFinished(int iResult, String sLogRetCode, String sLogRetText, int curRetry, boolean bRoutineCheck);
    }

    private final Context c;
    private final OnValidationFinishedListener mListener;
    /**
     * Kept so that finish can release it after any outcome.
     */
    private LicenseChecker mChecker;

    /**
     * Set before validateApp for the silent check at start-up; handed back in the callback.
     */
    public boolean bRoutineCheck = false;

    public GooglePlayValidation(Context context) {
        c = context;
        // Without a listener the result is only stored and logged.
        mListener = (context instanceof OnValidationFinishedListener) ? (OnValidationFinishedListener) context : null;
    }

    public void validateApp() {
        log("validateApp (routine: " + bRoutineCheck + ")");
        try {
            // An exception from the constructor or from checkAccess is caught below and reported
            // as RESULT_EXCEPTION.
            mChecker = new LicenseChecker(c, new StrictPolicy(), BASE64_PUBLIC_KEY);
            mChecker.checkAccess(new LicenseCheckerCallback() {
                @Override
                public void allow(int reason) {
                    finish(RESULT_VALIDATED, "LICENSED (" + reason + ")", "installation validated by Google Play");
                }

                @Override
                public void dontAllow(int reason) {
                    // Policy.RETRY is reported separately, as the server could not be reached;
                    // every other refusal reason counts as not licensed.
                    if (reason == Policy.RETRY) {
                        finish(RESULT_RETRY, "RETRY (" + reason + ")",
                                "the Google Play licence server could not be reached. Please check the internet connection and retry.");
                    } else {
                        finish(RESULT_NOT_LICENSED, "NOT_LICENSED (" + reason + ")",
                                "Google Play could not confirm this installation. Please install DutyDroid from Google Play with the account it was obtained with.");
                    }
                }

                @Override
                public void applicationError(int errorCode) {
                    finish(RESULT_APP_ERROR, "APPLICATION_ERROR (" + errorCode + ")",
                            "the licence check could not be run on this installation.");
                }
            });
        } catch (Exception e) {
            // Uses the exception's message, or its string form when the message is null.
            finish(RESULT_EXCEPTION, "EXCEPTION", String.valueOf(e.getMessage() != null ? e.getMessage() : e));
        }
    }

    /**
     * Stores the outcome (only allow counts as validated) and reports it on the main thread.
     */
    private void finish(final int iResult, final String sRetCode, final String sRetText) {
        long lNow = new Date().getTime();
        // Every non-validated result adds one, whatever its cause; three failures then an allow
        // give the counts 1, 2, 3 and then 0.
        if (iResult == RESULT_VALIDATED) iRetryCount = 0;
        else iRetryCount++;
        final int curRetry = iRetryCount;

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        SharedPreferences.Editor editor = c.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE).edit();
        // A failed check overwrites an earlier success, while the last successful time stamp stays
        // as it was.
        editor.putBoolean(Activity_Main.APP_VALIDATION_CHECK, iResult == RESULT_VALIDATED);
        if (iResult == RESULT_VALIDATED) editor.putLong(Activity_Main.APP_VALIDATION_SUCCESSFUL_TIMESTAMP, lNow);
        // Only the latest outcome is kept, replacing the previous log text.
        editor.putString(Activity_Main.APP_VALIDATION_LOG, sdf.format(lNow) + ": " + sRetCode + "\n" + sRetText);
        editor.commit();
        log(sRetCode + ": " + sRetText);

        // Released here as soon as any result is in, since the checker is not used again.
        if (mChecker != null) mChecker.onDestroy();
        if (mListener != null) {
            // Posted to the main looper, so the receiver runs on the main thread whichever thread
            // the checker's callback came on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onValidationFinished(iResult, sRetCode, sRetText, curRetry, bRoutineCheck);
                }
            });
        }
    }

    /**
     * Builds, but does not show, the dialog for a failed validation; the caller adds RETRY.
     */
    public static AlertDialog.Builder DialogValidationProblem(String sLogRetCode, String sLogRetText, int curRetry, Context ctx) {
        // Returned unshown, so the caller can add more buttons before showing it; CLOSE only
        // cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Validation Problem");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage("DutyDroid could not validate this installation:\n" + sLogRetText
                + "\n\n" + sLogRetCode + ", attempt " + curRetry);
        builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder;
    }

    public static void Dialog_OK(String sLogRetCode, String sLogRetText, int curRetry, Context ctx) {
        // No dialog is built for an Activity that is already finishing.
        if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Validation Failed");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(sLogRetText + "\n\n" + sLogRetCode + ", attempt " + curRetry);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Shown at once, unlike DialogValidationProblem, which leaves showing to the caller.
        builder.show();
    }

    void log(String line) {
        Activity_Main.writelog(LOG_TAG, line);
    }
}
