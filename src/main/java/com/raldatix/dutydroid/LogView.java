/*
 * Shows the app's debug log file and lets the user choose which log tags get recorded, clear the
 * file, or email it. onCreate wires up the views and buttons, then calls setTexts. setTexts lists
 * the chosen tags and loads the whole log file from external storage into a monospace text view.
 * setTags shows a checklist built from saTags and, on OK, stores the picked names under the
 * preference key "sWriteLogTags", then calls setTexts again to refresh. The views and the log file
 * are held in static fields that setTexts fills, so the button handlers depend on setTexts having
 * run first.
 */
package com.raldatix.dutydroid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.raldatix.dutydroid.aims.PreProcess_classic;
import com.raldatix.dutydroid.aims.PreProcess_new;
import com.raldatix.dutydroid.aims.ProcessMain;
import com.raldatix.dutydroid.aims.ProcessTools;
import com.raldatix.dutydroid.tools.TimeTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class LogView extends Activity {

    static Button bclear, bsettags, bemail;

    /**
     * Names offered in the tag dialog; index i here matches index i of the checked-state array
     * built in setTags, so the order matters. A name may appear more than once, as "FrgDtyView"
     * does.
     */
    static String[] saTags = {"AimsTools", PreProcess_classic.LOG_TAG, PreProcess_new.LOG_TAG, "ANALYSIS", "INTERM", ProcessMain.LOG_TAG
            , ProcessTools.LOG_TAG, TimeTools.LOG_TAG, "ActMain", "ARP_INF", AirportsSQL_OpenFlights.LOG_TAG
            , AirportsSQL_AviationEdge.LOG_TAG, CalendarClass.LOG_TAG, "CuExcHdl", DownloadsSQL.LOG_TAG, "FrgBrowser", "FrgBrowserAIMS"
            , "FrgDwnld", "FrgDtyView", "FrgDtyView", "FrgStats", "InAppBill", "MainPagerAd", "TAX"
            , "TAX_XPRT", "JobSrvc", "FireBaseJobSrvc", "UpdtAVIASO", "UpdtAIMS", "ProcRstr", RostersSQL.LOG_TAG
            , "UpdSchdRec", "WdgPrv", "WdgSrv" };

    SharedPreferences savedData;
    /**
     * Editor on the same preferences file; the OK button in setTags writes the chosen tag set
     * through it.
     */
    SharedPreferences.Editor sp_editor;

    static TextView tvLogTags, tvlog;
    static ScrollView scrollview;
    /**
     * Assigned on each setTexts call; the clear and email buttons act on whatever file it last
     * pointed to.
     */
    static File logFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("LogView");

        super.setTheme(R.style.AppTheme);
        setContentView(R.layout.logview);

        savedData = getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
        sp_editor = savedData.edit();

        tvLogTags = findViewById(R.id.tvLogTags);
        tvlog = findViewById(R.id.tvlog);
        scrollview = findViewById(R.id.sVlog);
        bsettags = findViewById(R.id.bsettags);
        bclear = findViewById(R.id.bclear);
        bemail = findViewById(R.id.bemail);

        tvlog.setTypeface(Typeface.MONOSPACE);
        tvLogTags.setTypeface(Typeface.MONOSPACE);

        // Must run before the buttons can be used, since it assigns logFile, which the clear and
        // email handlers read.
        setTexts();

        // Scrolling is posted so it runs after the loaded text has been laid out; scrolling at
        // once would use the old content height and miss the newest lines at the bottom.
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.fullScroll(View.FOCUS_DOWN);
            }
        });

        bsettags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LOGVIEW", "clear clicked");
                setTags();
            }
        });

        bclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LOGVIEW", "clear clicked");
                // Deletes the file, then reruns the whole setup so that setTexts finds no file and
                // shows the empty-log text.
                logFile.delete();
                onCreate(savedInstanceState);
            }
        });
        bemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LOGVIEW", "email clicked");
                // The file is shared as a content URI from FileProvider, and the authority given
                // here has to match a provider declared for the app.
                Uri uri = FileProvider.getUriForFile(LogView.this, "dutydroid.files.authority", logFile);

                Intent emailintent = new Intent(Intent.ACTION_SEND);
                emailintent.setType("text/html");
                emailintent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailintent.putExtra(Intent.EXTRA_SUBJECT, "DutyDroid - log file");
                emailintent.putExtra(Intent.EXTRA_TEXT, "New log file attached..");
                emailintent.putExtra(Intent.EXTRA_STREAM, uri);

                startActivity(Intent.createChooser(emailintent, "Send mail..."));
            }
        });
    }

    void setTexts() {

        String tmps = "";

        // The stored set has no fixed order, so the comma-joined tag list may show the names in
        // any order.
        Set<String> sTags = Activity_Main.savedData.getStringSet("sWriteLogTags", new HashSet<String>());
        for (String s : sTags) {
            if (!tmps.isEmpty()) tmps += ", ";
            tmps += s;
        }
        tvLogTags.setText(tmps);

        File logDir = new File(Environment.getExternalStorageDirectory().toString()
                + "/DutyDroid/Debug/");
        // mkdirs just returns false when the folder already exists, so calling it on every refresh
        // is harmless.
        logDir.mkdirs(); // creates if not existing

        logFile = new File(logDir, "DutyDroid.LOG");
        // Reads line by line and adds a newline after each line, so the text always ends with one.
        // A missing file and a read error both end with the same "nothing to load" text.
        if (logFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(logFile));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                tvlog.setText(sb.toString());

            } catch (FileNotFoundException e) {
                Toast.makeText(this, "FileNotFoundException :(", Toast.LENGTH_LONG).show();
                e.printStackTrace();
                tvlog.setText("nothing to load");
            } catch (IOException e) {
                Toast.makeText(this, "IOException :(", Toast.LENGTH_LONG).show();
                e.printStackTrace();
                tvlog.setText("nothing to load");
            } finally {
                // br stays null if opening the file failed; otherwise the finally block closes it
                // after both success and a read error.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else tvlog.setText("nothing to load");
    }

    void setTags() {
        final ArrayList currentTagsList = new ArrayList();
        Set<String> currentLogTags = Activity_Main.savedData.getStringSet("sWriteLogTags", new HashSet<String>());
        final Set setNewLogTags = new HashSet();
        // tmpba holds one checked flag per saTags entry and serves as both the dialog's starting
        // state and its live state. setNewLogTags starts with only those saved tags that also
        // appear in saTags, so stored names missing from the list are dropped when OK is pressed.
        final boolean[] tmpba = new boolean[saTags.length];
        for (int i = 0; i < saTags.length; i++) {
            String tmp = saTags[i];
            if (currentLogTags.contains(tmp)) {
                tmpba[i] = true;
                setNewLogTags.add(tmp);
            }
        }

        final AlertDialog.Builder alertbox = new AlertDialog.Builder(this, R.style.MyAppCompatAlertDialogStyle);
        alertbox.setTitle("Set LogTags");
        alertbox.setMultiChoiceItems(saTags, tmpba, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                String tmps = saTags[which];
                tmpba[which] = isChecked;
                if (isChecked) setNewLogTags.add(tmps);
                else {
                    // A name can sit at several indexes, so unchecking one entry removes the name
                    // only if no other entry with that name is still checked. Example: if both
                    // "FrgDtyView" rows are checked and one is unchecked, the other row keeps the
                    // name in the set.
                    boolean stillChecked = false;
                    for (int i = 0; i < saTags.length; i++) {
                        if (i != which && tmpba[i] && saTags[i].equals(tmps)) stillChecked = true;
                    }
                    if (!stillChecked) setNewLogTags.remove(tmps);
                }
            }
        });

        alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // commit writes synchronously; setTexts then refreshes the tag line and reloads
                // the log.
                sp_editor.putStringSet("sWriteLogTags", setNewLogTags).commit();
                setTexts();
            }
        });

        alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Not cancelable, so the dialog closes only through OK or Cancel. Cancel stores nothing,
        // so any changes made in the dialog are discarded.
        alertbox.setCancelable(false);
        alertbox.show();
    }
}
