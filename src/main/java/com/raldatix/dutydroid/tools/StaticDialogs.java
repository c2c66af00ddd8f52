/*
 * Builds the app's alert dialogs: an update confirmation that starts UpdateServiceAIMS for the
 * current month, a plain message box, a rating prompt, a help-desk dialog and an update-error
 * dialog. The help-desk and error dialogs share one pattern. They probe fixed files in a Debug
 * folder on external storage, then enable and pre-check one checkbox per file that exists and is
 * non-empty. On send, they reread the checkboxes, turn each chosen file into a content URI through
 * the "dutydroid.files.authority" FileProvider, and open a chooser for a multi-attachment send
 * intent. ConfirmChangesDialog, RateAppDialog and HelpDeskDialog return unshown dialogs;
 * SimpleAlertDialog and Dialog_AimsUpdateError show theirs.
 */
package com.raldatix.dutydroid.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.R;
import com.raldatix.dutydroid.UpdateServiceAIMS;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class StaticDialogs {


    /**
     * Nothing to initialise: the class has no fields and every method is static.
     */
    public StaticDialogs() {
    }


    /**
     * Returns an unshown dialog; the caller must call show(). Only the Confirm button acts, by
     * starting the update service for the current month in TimeTools.outputTimeZone.
     */
    public static AlertDialog ConfirmChangesDialog(final Context mCtx){


        // The same style resource is passed to every builder in this class, so all these dialogs
        // look alike.
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.MyAppCompatAlertDialogStyle);
        final LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_text_only, null);
        builder.setView(view);

        String sTitle = "Acknowledge Changes";

        // Custom Title
        builder.setTitle(sTitle);
        builder.setIcon(R.drawable.ic_spellcheck_white_24dp);
        // setCustomTitle makes this inflated view the header, so the text and icon are also
        // written into its own TextView and ImageView; the builder's setTitle and setIcon alone
        // would not show in it.
        View customTitle = inflater.inflate(R.layout.alertdialog_title, null);
        builder.setCustomTitle(customTitle);
        TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvTitle);
        tvTitle.setText(sTitle);
        ImageView ivTitle = (ImageView) customTitle.findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.drawable.ic_spellcheck_white_24dp);

        TextView tvText = (TextView) view.findViewById(R.id.tvDialogText);

        TimeTools tt = new TimeTools(mCtx);

        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Month offset added to the current month: "0" selects the current month. The same
                // string is also sent to the service as the "sMonth" extra.
                String sMonth = "0";
                Calendar dbgNow = Calendar.getInstance();
                dbgNow.setTimeZone(TimeTools.outputTimeZone);
                final int nCurYear = dbgNow.get(Calendar.YEAR);
                final int nCurMonth = dbgNow.get(Calendar.MONTH);
                // Moves the calendar to day 1 at 00:00:00 of the target month in the output zone;
                // called on the 15th of a month, it lands on the 1st of that month. A lenient
                // Calendar rolls a month index past 11 into the next year, so a positive offset
                // would still give a valid date.
                dbgNow.set(nCurYear, nCurMonth + Integer.parseInt(sMonth), 1, 0, 0, 0);
                long lFirstDay = dbgNow.getTimeInMillis();
                // Read after the set above, so it is the length of the target month: 31 for March,
                // 28 or 29 for February.
                int nDays = dbgNow.getActualMaximum(Calendar.DAY_OF_MONTH);
                // Uses the same zone as the calendar so the printed day matches lFirstDay; for
                // March the string starts with "01/03/".
                SimpleDateFormat tfDate = new SimpleDateFormat("dd/MM/yyyy");
                tfDate.setTimeZone(TimeTools.outputTimeZone);
                String sMonthFirst = tfDate.format(lFirstDay);

                boolean bLocal = false;
                // times_format is 2 when the output zone equals the zone returned for the ID
                // "UTC", and 1 otherwise.
                if (TimeTools.outputTimeZone.equals(TimeZone.getTimeZone("UTC")))
                    bLocal = false;
                else
                    bLocal = true;
                int times_format = 1;
                times_format = bLocal ? 1 : 2;


                // nDays and times_format are concatenated onto "" and so travel as String extras,
                // not int extras. Only the two flags are booleans.
                Intent mServiceIntent = new Intent(mCtx, UpdateServiceAIMS.class);
                mServiceIntent.putExtra("sMonth", sMonth);
                mServiceIntent.putExtra("cal1", sMonthFirst);
                mServiceIntent.putExtra("nDays", "" + nDays);
                mServiceIntent.putExtra("times_format", "" + times_format);
                mServiceIntent.putExtra("bAutoStart", false);
                mServiceIntent.putExtra("bConfirmChanges", false);
                // Fire-and-forget: the click handler does not wait for the service. The dialog
                // closes by itself after a button click.
                mCtx.startService(mServiceIntent);
            }
        });
        // cancel() closes the dialog without starting the service; no cancel listener is set, so
        // nothing else happens.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        return alert;
    }




    /**
     * Builds and immediately shows a one-button message dialog. An iRessource of 0 or below falls
     * back to the default spellcheck icon, so callers can pass 0 for "no special icon".
     */
    public static AlertDialog SimpleAlertDialog(final Context context, String sTitle, String sMessage, int iRessource) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyAppCompatAlertDialogStyle);
        builder
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(iRessource > 0 ? iRessource : R.drawable.ic_spellcheck_white_24dp)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // show() both creates and displays the dialog, so the caller gets a dialog that is already
        // visible.
        return (AlertDialog) builder.show();
    }




    /**
     * Returns an unshown rating prompt with three buttons. Rate and Never mind both set the
     * "bDoNotShowRateAppDialogAnymore" flag; Contact leaves it untouched.
     */
    public static AlertDialog RateAppDialog(final Context mCtx) {


        // The editor comes from the default shared preferences, not Activity_Main.PREFS_FILE, so
        // readers of the flag must use that store. Both listeners capture this single editor, and
        // commit() writes synchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mCtx).edit();




        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.MyAppCompatAlertDialogStyle);
        builder.setTitle("Rate DutyDroid");
        String sMessage = "" +
                "DutyDroid is designed to make your daily crew life a little easier by assisting you in staying ahead with your latest crew schedule. " +
                "It was a long way with endless hours of coding and testing to achieve the current state of the app." +
                " The further development is a never ending process to achieve further improvement any try to make the app even better for the future." +
                " \n\n" +
                "Always feel free to get in touch in case you experience any problem or see room for improvement." +
                "\n\n" +
                "If you like DutyDroid and want to make the developer happy, your app rating on Google Play is highly appreciated. " +
                "Nothing is more motivating than reading a nice review." +
                "\nThank you for your support.";
        builder.setMessage(sMessage);
        builder.setIcon(R.drawable.ic_stars_black_36dp);


        builder.setCancelable(true);
        // "Rate" sits in the negative slot and "Never mind" in the positive slot, so their
        // on-screen positions follow the builder's button layout, not their meaning.
        builder.setNegativeButton("Rate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Opens the store listing for this package through a market: URI. If no app
                    // handles it, startActivity throws before the flag is written. The catch then
                    // only shows a toast, so the prompt's flag stays unset.
                    Uri uri = Uri.parse("market://details?id=" + mCtx.getPackageName());
                    Intent launchMarket = new Intent(Intent.ACTION_VIEW, uri);
                    mCtx.startActivity(launchMarket);

                    editor.putBoolean("bDoNotShowRateAppDialogAnymore", true).commit();


                    Toast.makeText(mCtx, "thank you!", Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    Toast.makeText(mCtx, "cannot open market intent", Toast.LENGTH_LONG).show();

                }
                dialog.cancel();
            }
        });


        // Hands over to the help-desk dialog and closes this one without writing the do-not-show
        // flag.
        builder.setNeutralButton("Contact", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                StaticDialogs.HelpDeskDialog(mCtx).show();

                dialog.cancel();
            }
        });


        // Declining writes the same flag as a successful rating.
        builder.setPositiveButton("Never mind", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                editor.putBoolean("bDoNotShowRateAppDialogAnymore", true).commit();

                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        return dialog;
    }




    /**
     * Returns an unshown support dialog. It collects version and airline info, enables a checkbox
     * per available diagnostic file or stored roster, and on "Send Email" builds a
     * multi-attachment send intent from whatever is ticked at that moment.
     */
    public static AlertDialog HelpDeskDialog(final Context mCtx) {
        String sAppInfo = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.MyAppCompatAlertDialogStyle);
        final LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_helpdesk, null);
        builder.setView(view);


        // Read from PREFS_FILE with "n/a" as the default. It feeds both the app info line and the
        // name of the attached roster file.
        final String sAirline = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0).getString("sAirline", "n/a");



        String sTitle = "Help Desk";

        // Custom Title
        builder.setTitle(sTitle);
        builder.setIcon(R.drawable.ic_help_white_36dp);
        View customTitle = inflater.inflate(R.layout.alertdialog_title, null);
        builder.setCustomTitle(customTitle);
        TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvTitle);
        tvTitle.setText(sTitle);
        ImageView ivTitle = (ImageView) customTitle.findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.drawable.ic_help_white_36dp);

        String sMessage = "If you experience some kind of problem while using the app, please feel free to contact " +
            "the DutyDroid support. In order to help us understanding your particular problem, please provide a preferably detailed description " +
            "of the problem with all relevant details (e.g. with the exact error message text).";
        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setText(sMessage);

        // Captured by the send listener below as the single recipient.
        String sMail = "support@helpdesk.example";


        final SharedPreferences settings = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);

        // app data
        try {
            String packageName = mCtx.getPackageName();
            PackageInfo pInfo;
            PackageManager pm = mCtx.getPackageManager();
            pInfo = pm.getPackageInfo(packageName, 0);
            // The version name is parsed as a float before printing. For versionName "2.5",
            // versionCode 120 and airline XYZ, sAppInfo becomes " (v2.5, build 120) , XYZ".
            sAppInfo += " (v" + Float.parseFloat(pInfo.versionName) + ", build " + pInfo.versionCode + ") ";
            sAppInfo += ", " + sAirline;

        } catch (PackageManager.NameNotFoundException e) {

            // If the package lookup fails, sAppInfo stays empty, so tvAppData shows nothing and
            // the mail subject ends with just its prefix.
            e.printStackTrace();
        }
        ((TextView)view.findViewById(R.id.tvAppData)).setText(sAppInfo);

        // Schedule Data
        boolean bAttachSchedule = false;
        // When Activity_Main.bCFG is true the stored roster is ignored. An empty roster or "n/a"
        // also counts as absent, which leaves the schedule checkbox disabled.
        String sRoster = Activity_Main.bCFG ? "" : settings.getString("AimsRosterUTC", "");
        if (!sRoster.isEmpty() && !sRoster.equals("n/a")) {
            bAttachSchedule = true;
        }

        // AIMS Update Session Log
        boolean bAttachLog1 = false;
        // mkdirs creates the Debug folder if needed; its return value is ignored, so an existing
        // folder is not an error.
        final String sLog1 = Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Debug/";
        new File(sLog1).mkdirs();
        // These File objects are captured by the send listener and are the ones actually attached.
        File aimsUpdateSessionLogFile = new File(sLog1, "AimsUpdateSessionLog.log");
        File aimsUpdateFileLogFile = new File(sLog1, "AimsUpdateFileLog.htm");
        File aimsLastFileOnErrorFile = new File(sLog1, "lastFileOnError.htm");

        File aimsWebViewScreenshotFile = new File(sLog1, "Screenshot.PNG");
        boolean bAttachWebviewScreenshot = false;
        // A screenshot counts only if it exists and has content; a zero-byte file leaves its
        // checkbox disabled.
        if (aimsWebViewScreenshotFile.exists() && aimsWebViewScreenshotFile.length() > 0L) {
            bAttachWebviewScreenshot = true;
        }
        final File aimsAppLogFile = new File(sLog1, "DutyDroid.LOG");
        boolean bAttachAppLog = false;
        if (aimsAppLogFile.exists()) {
            if (aimsAppLogFile.length() > 0L)
                bAttachAppLog = true;

        }


        // check for file existence
        File log_session = new File(sLog1, "AimsUpdateSessionLog.log");
        // Same paths as the earlier File objects, used here only to decide which checkboxes start
        // enabled and checked.
        File log_htm = new File(sLog1, "AimsUpdateFileLog.htm");
        if (log_session.exists() && log_session.length() > 0) {
            bAttachLog1 = true;
        }

        boolean bAttachLog2 = false;
        boolean bAttachLog3 = false;
        if (log_htm.exists() && log_htm.length() > 0) {
            bAttachLog2 = true;
        }
        File f3 = new File(sLog1, "lastFileOnError.htm");
        if (f3.exists()) {
            if (f3.length() > 0L)
                bAttachLog3 = true;

        }

        final CheckBox cbAttachAimsUpdateSessionLog = (CheckBox) view.findViewById(R.id.cbAttachAimsUpdateSessionLog);
        final CheckBox cbAttachAimsUpdateFileLog = (CheckBox) view.findViewById(R.id.cbAttachAimsUpdateFileLog);
        final CheckBox cbAttachSchedule = (CheckBox) view.findViewById(R.id.cbAttachSchedule);
        final CheckBox cbAttachLastFileOnError = (CheckBox) view.findViewById(R.id.cbAttachLastFileOnError);
        final CheckBox cbWvScreenshot = (CheckBox) view.findViewById(R.id.cbWvScreenshot);
        final CheckBox cbAttachLogFile = (CheckBox) view.findViewById(R.id.cbAttachLogFile);


        // Unlike the file checkboxes, the schedule box is only enabled, not pre-checked, so the
        // roster is attached only if the user ticks it.
        cbAttachSchedule.setEnabled(bAttachSchedule);

        cbAttachAimsUpdateSessionLog.setEnabled(bAttachLog1);
        cbAttachAimsUpdateSessionLog.setChecked(bAttachLog1);
        cbAttachAimsUpdateFileLog.setEnabled(bAttachLog2);
        cbAttachAimsUpdateFileLog.setChecked(bAttachLog2);
        cbAttachLastFileOnError.setEnabled(bAttachLog3);
        cbAttachLastFileOnError.setChecked(bAttachLog3);

        cbWvScreenshot.setEnabled(bAttachWebviewScreenshot);
        cbWvScreenshot.setChecked(bAttachWebviewScreenshot);

        cbAttachLogFile.setEnabled(bAttachAppLog);
        cbAttachLogFile.setChecked(bAttachAppLog);



        // The anonymous listener needs an effectively final variable, and sAppInfo was reassigned,
        // so it is copied here.
        final String temp = sAppInfo;

        TimeTools tt = new TimeTools(mCtx);

        builder.setPositiveButton("Send Email", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // These locals shadow the outer flags and reflect the checkboxes at click time, so
                // a box the user unticked is not attached.
                boolean bAttachLog1 = cbAttachAimsUpdateSessionLog.isChecked();
                boolean bAttachLog2 = cbAttachAimsUpdateFileLog.isChecked();
                boolean bAttachRoster = cbAttachSchedule.isChecked();
                boolean bAttachLog3 = cbAttachLastFileOnError.isChecked();
                boolean bAttachWebviewScreenshot = cbWvScreenshot.isChecked();
                boolean bAttachAppLog = cbAttachLogFile.isChecked();
                String sSubject = "DutyDroid - support request " + temp;
                Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                mailIntent.setType("text/plain");
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sMail});
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
                mailIntent.putExtra(Intent.EXTRA_TEXT, "Please provide a detailed description of the problem:");
                ArrayList<Uri> uris = new ArrayList<>();

                if (bAttachRoster) {
                    // The roster is written to a new file in the Debug folder. Its name combines
                    // the airline with the stored "timestamp" preference formatted for file names;
                    // the timestamp defaults to 0 when unset.
                    long timeStamp = settings.getLong("timestamp", 0L);
                    File roster = StaticTools.writeFile(settings.getString("AimsRosterUTC", ""), "/DutyDroid/Debug/",
                            "DebugRoster_" + sAirline + "_" + TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(timeStamp) + ".htm", false);
                    // getUriForFile throws IllegalArgumentException for a file outside the paths
                    // configured for this authority. Every attachment here therefore has to live
                    // in the Debug folder covered by it.
                    Uri uri = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", roster);
                    uris.add(uri);
                }
                if (bAttachLog1) {
                    Uri uriaimsUpdateSessionLogFile = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", aimsUpdateSessionLogFile);

                    uris.add(uriaimsUpdateSessionLogFile);
                }
                if (bAttachLog2) {
                    Uri uriaimsUpdateFileLogFile = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", aimsUpdateFileLogFile);

                    uris.add(uriaimsUpdateFileLogFile);


                }
                if (bAttachLog3) {
                    Uri uriaimsLastFileOnErrorFile = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", aimsLastFileOnErrorFile);

                    uris.add(uriaimsLastFileOnErrorFile);


                }

                if (bAttachWebviewScreenshot) {
                    Uri uriaimsWebViewScreenshotFile = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", aimsWebViewScreenshotFile);

                    uris.add(uriaimsWebViewScreenshotFile);
                }


                if (bAttachAppLog) {
                    Uri uriaimsAppLogFile = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", aimsAppLogFile);

                    uris.add(uriaimsAppLogFile);
                }

                // EXTRA_STREAM is added only when at least one file was chosen. Attachments keep
                // this order: roster, session log, file log, error file, screenshot, app log.
                if (uris.size() > 0)
                    mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                // The chooser lets the user pick the mail app. The dialog closes by itself after
                // this positive click.
                mCtx.startActivity(Intent.createChooser(mailIntent, "Send mail.."));

            }
        });



        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        return alert;
    }




    /**
     * Shows the dialog immediately and returns nothing. With AIMS_UPDATE_ERROR_SHOW_REPORT_OPTION
     * false, the dialog has only the title, the icon and an ok button, and sMessage is not
     * displayed. With it true, a custom layout shows the message and stored error details and adds
     * a "report" button.
     */
    public static void Dialog_AimsUpdateError(String sTitle, String sMessage, int iRessource, final Context mCtx) {
        final SharedPreferences settings = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);

        // prepare dialog with button options
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mCtx, R.style.MyAppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        builder.setTitle(sTitle);

        // Unlike SimpleAlertDialog, there is no fallback icon: a value of 0 or below leaves the
        // dialog without one.
        if (iRessource > 0)
            builder.setIcon(iRessource);

        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });



        // Read from PREFS_FILE on each call, default false, so the report option depends on the
        // flag's value at the moment the dialog is built.
        if (settings.getBoolean("AIMS_UPDATE_ERROR_SHOW_REPORT_OPTION", false)) {

            // Defaults to an empty string. It is shown in tvErrorReport and appended to the mail
            // body after the message.
            final String sErrorReport = settings.getString("AIMS_UPDATE_ERROR_DETAILS", "");
            final String sAirline = settings.getString("sAirline", "n/a");

            // Same Debug folder and file names as HelpDeskDialog, so both dialogs attach the same
            // diagnostics.
            final String sLog1 = Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Debug/";
            new File(sLog1).mkdirs();
            final File aimsUpdateSessionLogFile = new File(sLog1, "AimsUpdateSessionLog.log");
            final File aimsUpdateFileLogFile = new File(sLog1, "AimsUpdateFileLog.htm");
            final File aimsLastFileOnErrorFile = new File(sLog1, "lastFileOnError.htm");

            final File aimsWebViewScreenshotFile = new File(sLog1, "Screenshot.PNG");
            final File aimsAppLogFile = new File(sLog1, "DutyDroid.LOG");

            boolean bAttachLog1 = false;
            if (aimsUpdateSessionLogFile.exists() && aimsUpdateSessionLogFile.length() > 0) {
                bAttachLog1 = true;
            }

            boolean bAttachLog2 = false;
            if (aimsUpdateFileLogFile.exists()) {
                if (aimsUpdateFileLogFile.length() > 0L)
                    bAttachLog2 = true;
            }
            boolean bAttachLog3 = false;
            if (aimsLastFileOnErrorFile.exists()) {
                if (aimsLastFileOnErrorFile.length() > 0L)
                    bAttachLog3 = true;
            }

            boolean bAttachWvScreenshot = false;
            if (aimsWebViewScreenshotFile.exists()) {
                if (aimsWebViewScreenshotFile.length() > 0L)
                    bAttachWvScreenshot = true;
            }
            boolean bAttachAppLog = false;
            if (aimsAppLogFile.exists()) {
                if (aimsAppLogFile.length() > 0L)
                    bAttachAppLog = true;
            }

            // Custom Layout
            final View view = inflater.inflate(R.layout.dialog_err_with_image, null);
            builder.setView(view);

            final LinearLayout llErrorReport = (LinearLayout) view.findViewById(R.id.llErrorReport);
            final TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
            final TextView tvErrorReport = (TextView) view.findViewById(R.id.tvErrorReport);
            final CheckBox cbAttachAimsUpdateSessionLog = (CheckBox) view.findViewById(R.id.cbAttachAimsUpdateSessionLog);
            final CheckBox cbAttachAimsUpdateFileLog = (CheckBox) view.findViewById(R.id.cbAttachAimsUpdateFileLog);
            final CheckBox cbAttachLastFileOnError = (CheckBox) view.findViewById(R.id.cbAttachLastFileOnError);
            final CheckBox cbWvScreenshot = (CheckBox) view.findViewById(R.id.cbWvScreenshot);
            final CheckBox cbAttachLogFile = (CheckBox) view.findViewById(R.id.cbAttachLogFile);

            tvMessage.setText(sMessage);
            tvErrorReport.setText(sErrorReport);
            cbAttachAimsUpdateSessionLog.setEnabled(bAttachLog1);
            cbAttachAimsUpdateSessionLog.setChecked(bAttachLog1);
            cbAttachAimsUpdateFileLog.setEnabled(bAttachLog2);
            cbAttachAimsUpdateFileLog.setChecked(bAttachLog2);
            cbAttachLastFileOnError.setEnabled(bAttachLog3);
            cbAttachLastFileOnError.setChecked(bAttachLog3);
            // Hidden in every case, but it is still checked whenever the error file exists with
            // content. The report listener reads isChecked, so that file is still attached.
            cbAttachLastFileOnError.setVisibility(android.view.View.GONE);

            cbWvScreenshot.setEnabled(bAttachWvScreenshot);
            cbWvScreenshot.setChecked(bAttachWvScreenshot);
            // Screenshot and app-log boxes disappear when their files are unavailable. The
            // session-log and file-log boxes stay visible, disabled.
            if (!bAttachWvScreenshot)
                cbWvScreenshot.setVisibility(View.GONE);

            cbAttachLogFile.setEnabled(bAttachAppLog);
            cbAttachLogFile.setChecked(bAttachAppLog);
            if (!bAttachAppLog)
                cbAttachLogFile.setVisibility(View.GONE);

            ((ImageView) view.findViewById(R.id.iv_dialog_err)).setVisibility(View.GONE);

            // Button
            builder.setNegativeButton("report", new DialogInterface.OnClickListener() {
                // Rereads every checkbox at click time and then builds the same kind of send
                // intent as the help desk, with the error text in the body.
                public void onClick(DialogInterface dialog, int id) {
                    boolean bAttachLog1 = cbAttachAimsUpdateSessionLog.isChecked();
                    boolean bAttachLog2 = cbAttachAimsUpdateFileLog.isChecked();
                    boolean bAttachLog3 = cbAttachLastFileOnError.isChecked();
                    boolean bAttachWvScreenshot = cbWvScreenshot.isChecked();
                    boolean bAttachAppLog = cbAttachLogFile.isChecked();

                    // With airline XYZ the subject ends in "(XYZ)"; the default "n/a" appears when
                    // no airline is stored.
                    String sSubject = "DutyDroid - aims update error (" + sAirline + ")";
                    // The body is two fixed lines, then "Error: " plus sMessage, a blank line, and
                    // the stored error details.
                    String sText = "Please provide further details if deemed helpful.\n" +
                            "Thank you for your report.\n\n" +
                            "Error: " + sMessage +
                            "\n\n" + sErrorReport;


                    Intent mailIntent = new Intent();
                    mailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    mailIntent.setType("text/plain");
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
                    mailIntent.putExtra(Intent.EXTRA_TEXT, sText);

                    ArrayList<Uri> uris = new ArrayList<>();
                    if (bAttachLog1) {
                        Uri uriaimsUpdateSessionLogFile = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", aimsUpdateSessionLogFile);

                        uris.add(uriaimsUpdateSessionLogFile);
                    }
                    if (bAttachLog2) {
                        Uri uriaimsUpdateFileLogFile = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", aimsUpdateFileLogFile);

                        uris.add(uriaimsUpdateFileLogFile);


                    }
                    if (bAttachLog3) {
                        Uri uriaimsLastFileOnErrorFile = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", aimsLastFileOnErrorFile);

                        uris.add(uriaimsLastFileOnErrorFile);


                    }
                    if (bAttachWvScreenshot) {
                        Uri uriaimsWebViewScreenshotFile = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", aimsWebViewScreenshotFile);

                        uris.add(uriaimsWebViewScreenshotFile);


                    }

                    if (bAttachAppLog) {
                        Uri uriaimsAppLogFile = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", aimsAppLogFile);

                        uris.add(uriaimsAppLogFile);


                    }
                    // As in the help desk, EXTRA_STREAM is set only when something is attached.
                    if (uris.size() > 0)
                        mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                    mCtx.startActivity(Intent.createChooser(mailIntent, "Send mail..."));

                    // Closes the error dialog after the chooser has been started.
                    dialog.cancel();
                }
            });


        }

        // Creates and displays the dialog whichever branch ran; the report button exists only when
        // the preference flag was set.
        builder.show();
    }


}
