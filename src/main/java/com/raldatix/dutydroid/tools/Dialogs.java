/*
 * Static helpers that build and show styled AlertDialogs, each method standing alone with no
 * shared state. The crash dialog hands the report to StaticTools.sendCrashReport. The two
 * permission dialogs turn permission strings into readable bullet lines and request the
 * permissions again with request code 200, so the result comes back through the passed activity.
 * The end-of-test dialog reads an update counter from the app preferences to decide on extra text
 * and a rating button. The passcode dialog returns its shown dialog and reports the user's choice
 * by a package-restricted broadcast.
 */
package com.raldatix.dutydroid.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.CrashInfo;
import com.raldatix.dutydroid.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

//Alert Dialogs
//=================================================================================
public class Dialogs {
//=================================================================================

public static void crashDialog(final Context ctx, final String sCrashReport){
    AlertDialog.Builder bld;

    // The crash report is appended under a separator line after the fixed text, so the user sees
    // the full report in the dialog body.
    bld = new AlertDialog.Builder(ctx, R.style.MyAppCompatAlertDialogStyle);
    bld.setTitle("Previous Crash Detected");
    bld.setMessage("a previous app crash has been detected.\nPlease support the development of DutyDroid and send some details about this crash to the developer.\n\n" +
            "------------------------\n" + sCrashReport);
    bld.setIcon(R.drawable.ic_bug_report_black_36dp);

    // "ok" only closes the dialog; nothing is stored, so this dialog depends entirely on the
    // caller to decide when it shows.
    bld.setPositiveButton("ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    });
    // Sending is left to StaticTools.sendCrashReport, which gets the same report string shown in
    // the message and the context.
    bld.setNegativeButton("email report", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            CrashInfo ci = new CrashInfo();
            StaticTools.sendCrashReport(sCrashReport, ctx);
        }
    });

    AlertDialog ad = bld.create();
    ad.show();
}

    /**
     * Explains why the listed permissions are needed and lets the user trigger the system request;
     * missing_permissions holds full android.permission.* strings.
     */
    public static void requestMissingPermissionsExplanation(final Activity ctx, final ArrayList<String> missing_permissions){
        AlertDialog.Builder bld;
        Pattern pattern = Pattern.compile("android.permission.(\\w+)");
        boolean bExternalStorage = false;
        boolean bCalendar = false;

        // Only WRITE_EXTERNAL_STORAGE, WRITE_CALENDAR and READ_CALENDAR produce a description
        // line; any other permission is still requested by "grant" but adds no text.
        for (String sPermission : missing_permissions){

            switch (sPermission){
                case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    bExternalStorage = true;
                    break;
                case android.Manifest.permission.WRITE_CALENDAR:
                case android.Manifest.permission.READ_CALENDAR:
                    bCalendar = true;
                    break;

            }
        }

        // Flags, not the list, drive the text, so READ_CALENDAR plus WRITE_CALENDAR gives one
        // calendar bullet, and storage plus either calendar permission gives two bullets.
        String sPermissionDescription = "";
        if (bExternalStorage)   sPermissionDescription += "\n• Storage Access\nrequired to save data (e.g. schedule files) on your device\n";
        if (bCalendar)          sPermissionDescription += "\n• Calendar Access\nrequired to create and update calendar entries\n";

        bld = new AlertDialog.Builder(ctx, R.style.MyAppCompatAlertDialogStyle);
        bld.setTitle("App Permission(s) Required");
        bld.setMessage("dutydroid requires the following app permissions which are essential for operation:\n" + sPermissionDescription +"\n" +
                "Please GRANT the requested permissions");
        bld.setIcon(R.drawable.ic_beenhere_black_24dp);
        bld.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        bld.setPositiveButton("grant", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The whole list, not just the described ones, is turned into an array for the
                // system permission request.
                String[] sArPermissions = missing_permissions.toArray(new String[0]);
                // The grant result is delivered to the activity's onRequestPermissionsResult under
                // code 200, the same code the retry button uses.
                ActivityCompat.requestPermissions(ctx, sArPermissions, 200);
            }
        });

        AlertDialog ad = bld.create();
        ad.show();
    }



    /**
     * Follow-up dialog for permissions still denied after a request; same classification as above,
     * plus a retry and a way into the system app settings.
     */
    public static void stillMissingPermissions(final Activity ctx, final ArrayList<String> still_missing_permissions){
        AlertDialog.Builder bld;
        Pattern pattern = Pattern.compile("android.permission.(\\w+)");
        boolean bExternalStorage = false;
        boolean bCalendar = false;

        for (String sPermission : still_missing_permissions){

            switch (sPermission){
                case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    bExternalStorage = true;
                    break;
                case android.Manifest.permission.WRITE_CALENDAR:
                case android.Manifest.permission.READ_CALENDAR:
                    bCalendar = true;
                    break;

            }
        }

        String sPermissionDescription = "";
        if (bExternalStorage)   sPermissionDescription += "\n• Strorage Access\nrequired to save and load data (e.g. schedule files)\n";
        if (bCalendar)          sPermissionDescription += "\n• Calendar Access\nrequired to create and update calendar entries\n";

        bld = new AlertDialog.Builder(ctx, R.style.MyAppCompatAlertDialogStyle);
        bld.setTitle("Missing App Permission(s)");
        bld.setMessage("some app permission(s) are still missing:\n" + sPermissionDescription +"\n" +
                "Please RETRY granting the required permissions\n\nIf retrying does not work, grant the app permissions manually via APP SETTINGS -> PERMISSIONS");
        bld.setIcon(R.drawable.ic_beenhere_black_24dp);
        bld.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        bld.setPositiveButton("retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String[] sArPermissions = still_missing_permissions.toArray(new String[0]);
                ActivityCompat.requestPermissions(ctx, sArPermissions, 200);
            }
        });
        // Offers the manual route, since the system may stop showing the permission prompt after
        // repeated denials.
        bld.setNeutralButton("app settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The package: URI makes the details page open for this app rather than a general
                // settings list.
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                // NEW_TASK opens settings in its own task, and NO_HISTORY plus
                // EXCLUDE_FROM_RECENTS keep that page off the back stack and recent apps once the
                // user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                ctx.startActivity(intent);

            }
        });

        AlertDialog ad = bld.create();
        ad.show();
    }

//=================================================================================
    public static void endOfTestPhaseDialog(final Context ctx){
//=================================================================================
        AlertDialog.Builder bld = new AlertDialog.Builder(ctx, R.style.MyAppCompatAlertDialogStyle);
        // One-time notice whose content grows with the stored count iUpdateSuccess read from the
        // app preferences file.
        bld.setTitle("End of AIMS e-crew test phase");
        // get prefs
        SharedPreferences prefs = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        // The editor is taken up front but only written when the rating button is added.
        SharedPreferences.Editor prefseditor = prefs.edit();
        // get nr of successful app updates
        int iUpdateSuccess  = prefs.getInt("iUpdateSuccess", 0);

        String sMsg = "Dear test users,\n\n" +
                "with this update DutyDroid switches from the test phase into the release phase.\n\n" +
                "Thanks to all test users for joining the app's test phase. The reporting of occurring problems during daily use and the sharing of user experiences " +
                "was and still is an invaluable help for the development. Thank you!\n\n" +
                "Hopefully DutyDroid reached a sufficiently reliable development stage now to be suitable for the daily use as flight crew. Nevertheless there are " +
                "still a lot of things to do and the development will of course continue in the usual manner in future." +
                "\n\nMost of the issued free test licences cover a 6 month period and can still be used until this period ceases. Thereafter the app will ask you to purchase an annual license " +
                "if you want to continue using DutyDroid. Your license purchase is very much appreciated and will assure the further continuation of the project.";

        // Example: a count of 40 adds the review paragraph but no rating button; 60 adds both,
        // since the button needs more than 50.
        if (iUpdateSuccess > 30) {
            sMsg += "\n\nIf you are happy with the app please tell your colleagues or leave a nice review on Google Play (as some of you did already, thanks!). " +
                    "If not please tell what needs to be improved: support@example.com";
        }
        bld.setMessage(sMsg + "\n\nHappy landing,\nAlex");


        bld.setIcon(R.drawable.ic_stars_black_36dp);

        bld.setPositiveButton("checked", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // show app rating option here after 50 updates
        if (iUpdateSuccess > 50) {
            bld.setNegativeButton("rate app", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // The market: scheme is handled by an installed store app; without one,
                    // startActivity throws ActivityNotFoundException and the web store page is
                    // opened instead.
                    Uri marketUri = Uri.parse("market://details?id=" + ctx.getPackageName());
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_DOCUMENT|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        ctx.startActivity(marketIntent);
                    } catch (ActivityNotFoundException anfe) {
                        ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
                    }

                }
            });
            // remember asking for a rating
            prefseditor.putLong("UerAskedForAppRating", new Date().getTime());
            // The timestamp is written when the rating option is offered, not when the user taps
            // it; commit writes synchronously before the dialog is shown.
            prefseditor.commit();
        }

        AlertDialog ad = bld.create();
        ad.show();
    }

//=================================================================================
public static AlertDialog qtrPasscodeDialog(final Activity ctx) {
//=================================================================================

    AlertDialog.Builder bld = new AlertDialog.Builder(ctx, R.style.MyAppCompatAlertDialogStyle);
    // Builds, shows and returns the passcode dialog; the caller learns the outcome only from the
    // broadcast sent by either button.
    LayoutInflater inflater = ctx.getLayoutInflater();

    // get a view from the inflated layout
    View view = inflater.inflate(R.layout.dialog_qtr_passcode, null);
    // initalize the custom title => set text and icon
    View customTitle = inflater.inflate(R.layout.alertdialog_title, null);
    // The inflated custom title carries the text and icon, set on its tvTitle and ivTitle views.
    bld.setCustomTitle(customTitle);
    ((TextView) customTitle.findViewById(R.id.tvTitle)).setText("2-Factor Authentication");
    ((ImageView) customTitle.findViewById(R.id.ivTitle)).setImageResource(R.drawable.ic_vpn_key_white_24dp);
    // set the view into the AlertDialog
    bld.setView(view);
    bld.setTitle("2-Factor Authentication");
    bld.setIcon(R.drawable.ic_vpn_key_white_24dp);


    // The field comes from the inflated content view so both button listeners and the text watcher
    // read the same EditText.
    final EditText etImagePin = (EditText) view.findViewById(R.id.etImagePIN);

    bld.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        // setPackage limits delivery to receivers inside this app; cancel sends only the boolean
        // extra "cancelled" set to true.
        Intent intent = new Intent("com.raldatix.dutydroid.mfa_code_entered_broadcast");
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("cancelled", true);
        ((Activity)ctx).sendBroadcast(intent);
    }
    });
    bld.setPositiveButton("proceed", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent("com.raldatix.dutydroid.mfa_code_entered_broadcast");
            intent.setPackage(ctx.getPackageName());
            // The entered text travels under an extra whose key equals the broadcast action
            // string, so receivers must read it by that key.
            intent.putExtra("com.raldatix.dutydroid.mfa_code_entered_broadcast", etImagePin.getText().toString());
            ((Activity)ctx).sendBroadcast(intent);
        }
    });

    // With back press and outside taps disabled, the dialog closes only through the two buttons,
    // so each close sends one broadcast.
    bld.setCancelable(false);

    // create the alert dialog and show it; the positive button stays disabled while the PIN field is empty
    final AlertDialog ad = bld.create();
    ad.show();
    // getButton returns the button only after show() has built the dialog's views, so this must
    // follow show().
    final Button bPositive = ad.getButton(DialogInterface.BUTTON_POSITIVE);
    // Starts disabled because the field is empty at first, preventing an empty code from being
    // sent.
    bPositive.setEnabled(false);

    etImagePin.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void afterTextChanged(Editable s) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Enables "proceed" for any non-empty text; typing "1" enables it, deleting back to ""
            // disables it again, and no format is checked.
            if (s != null && s.length() > 0) bPositive.setEnabled(true);
            else bPositive.setEnabled(false);
        }
    });

    // The returned dialog is already showing, so the caller can keep it to dismiss it later.
    return ad;
}


}
