/*
 * Shows the last roster processing result, a header plus errors, warnings and the full log text,
 * all built by getDialogText from the shared preferences file, in a monospaced view scrolled to
 * the end. SEND LOG writes a debug copy of the source roster data to a file and offers it, with
 * the log text, to any app that handles ACTION_SEND through a chooser. The info button opens a
 * dialog explaining what the log is for, and OK closes the activity. The views live in static
 * fields, so onDestroy clears them only while they still belong to this instance.
 */
package com.raldatix.dutydroid.aims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.R;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;

import java.io.File;

public class ProcessLogView extends Activity {

  /**
   * Static view references shared by every instance of this activity; a newer instance overwrites
   * them in onCreate.
   */
  static TextView tvlog;
  static Button bSendLog,bOK,bInfo;
  static ScrollView scrollview;
  SharedPreferences savedData;
  SharedPreferences.Editor sp_editor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("Roster Analysis LogView");
    super.setTheme(R.style.AppTheme);
    setContentView(R.layout.processlogview);
    // init values
    savedData = getSharedPreferences(Activity_Main.PREFS_FILE, MODE_PRIVATE);
    sp_editor = savedData.edit();
    // views
    tvlog = (TextView) findViewById(R.id.tvlog);
    scrollview = (ScrollView) findViewById(R.id.sVlog);
    bSendLog = (Button) findViewById(R.id.bSendLog);
    bOK = (Button) findViewById(R.id.bOK);
    bInfo = (Button) findViewById(R.id.bInfo);
    // pick up variables
    final String sAirline = savedData.getString("sAirline", "n/a");
    final String sHTML = savedData.getString("AimsRosterUTC", "n/a");
    // getDialogText is static, so other code with any Context can build the same text that is
    // shown and mailed here.
    final String sSendRosterText = getDialogText(ProcessLogView.this);
    String sDebugText = sSendRosterText.replace("\n", "<br>"); 
    StaticTools.formatFromHtml(sDebugText);
    tvlog.setText(sSendRosterText);
    tvlog.setTypeface(Typeface.MONOSPACE);
    // Posted so that the scroll runs after layout, when the full text height is known; the null
    // check covers the case where onDestroy has already cleared the static field.
    scrollview.post(new Runnable() {
      public void run() {
      if (scrollview != null)
        scrollview.fullScroll(View.FOCUS_DOWN);
    }
    });
    bSendLog.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The subject and body reuse the airline and log text captured in onCreate, not values
        // read again at click time.
        String subject = "DutyDroid "+sAirline+": roster processing log";
        String text = "If you encounter any problem or recognise any wrong indication of your schedule's duty events in the app's DutyView, please send this email to support further development work."+
            "\n\nAll data is treated strictly confidential and used solely for the purpose of debugging and improving DutyDroid's schedule analysis algorithm."+
            "\n\nIf you spotted an issue which is not obvious, please give a brief explanation of what is going wrong."+
            "\n\nFor your information, the following data will be send:\n" + sSendRosterText;
        File file;
        // Stored processing time used in the file name; 0 if none was stored.
        long lTimeStamp = savedData.getLong("timestamp", 0);
        // For Qatar the attachment is a .csv built from the stored extracted events; for any other
        // airline it is the stored roster HTML as a .htm file.
        if(sAirline.equals(Activity_Main.ICAO_QATAR)){
          // for Qatar the extracted events are attached instead of the HTML schedule
          String sQatarAirwaysEvents = savedData.getString("QtrEventsHtmlGson", "");
          file = StaticTools.writeFile(sQatarAirwaysEvents, "/DutyDroid/Debug/", "DebugRoster_"+sAirline+"_"+TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(lTimeStamp)+".csv", false);
        }else{
          file = StaticTools.writeFile(sHTML, "/DutyDroid/Debug/", "DebugRoster_"+sAirline+"_"+TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(lTimeStamp)+".htm", false);
        }
        // The authority must match the FileProvider declared for the app, and the file has to lie
        // in a path that provider exposes, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(ProcessLogView.this, "dutydroid.files.authority", file);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The body travels as plain text and the debug file is attached through EXTRA_STREAM.
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@mail.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The chooser lets the user pick which mail or sharing app gets the message.
        startActivity(Intent.createChooser(emailIntent, "Please send as e-Mail.."));
      }
    });
    bOK.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Ends only this activity; nothing is saved on the way out.
        ProcessLogView.this.finish();
      }

    });
    bInfo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProcessLogView.this, R.style.MyAppCompatAlertDialogStyle);
        builder.setTitle("Roster Processing Log");
        String sMessage = "The Roster Processing Log provides you with a bit of insight into the process of extracting and parsing information from your Detailed Schedule."
            +" This is done by the Roster Processing Algorithm which scans systematically the data contained in the Detailed Schedule (.htm file)"
            +" structures the extracted information and feeds the internal Duty Database of DutyDroid."
            +" This subsequently poses the basis for the DutyView (event list view), the Widget and the Calendar Export feature."
            +"\n\nDue to its important position, the Roster Processing Algorithm is one of DutyDroid\u2019s key features and a lot of development work has been put into creating"
            + " a robust and versatile algorithm."
            +" The biggest challenges are posed by the many different format versions of the Detailed Schedule (depending on software version of AIMS e-crew) and "
            +"airline specific customizations, manual modifications by crew planning and last but not least bugs of the AIMS e-crew software itself."
            +" So there is always a chance that interpretation of the contained data by the Roster Processing Algorithm is going into a wrong direction or aborts due to an encountered exception."
            + "\n\nIn contrast to other competitor apps for use with AIMS e-crew, DutyDroid does not upload any of your data to some kind of cloud processing unit."
            +" All data is contained and processed on your personal android device. This is why the development work requires your feedback if you encounter or identify"
            +" any problem in the Roster Processing."
            +" So please make frequent use of the SEND LOG button if you want things to improve."
            + "\n\n\nAbout the Roster Processing Log itself:\n\n"
            +"Most of the logged data might not make sense for you. However, there are two messages right on top of the log which summarize the results:"
            +"\n\nERRORS:"
            +"\nErrors are larger failures which probably cause the Roster Processing Algorithm to abort at some point without having completed the analysis of the Detailed Schedule."
            + " As a result, no or only partial data from the Detailed Schedule is extracted."
            + " If the error is not caused by an obvious erroneous detailed schedule, please use the SEND LOG button."
            +"\n\nWARNINGS:"
            +"\nWarnings are being generated by the Roster Processing Algorithm where ambiguities are encountered and there is a higher chance that the interpretation of the contained data might not be correct."
            +" In this case check the DutyView if the indication of the extracted events is correct."
            +" Please use the SEND LOG button if you encounter any false indications here.";
        builder.setMessage(sMessage);
        // The single button only closes the dialog.
        builder.setPositiveButton("checked", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
        builder.show();
      }
    });

  }

  @Override
  protected void onDestroy() {
    // Another instance may have reassigned the static fields in the meantime; they are cleared
    // only if the view still belongs to this activity, so that newer instance keeps its views.
    if (tvlog == findViewById(R.id.tvlog)) {
      tvlog = null;
      bSendLog = bOK = bInfo = null;
      scrollview = null;
    }
    super.onDestroy();
  }

  /**
   * Builds the header with version and airline, then the error section, the warning section and
   * the raw log, each read from the keys that ProcessMain defines.
   */
  public static String getDialogText(Context c) {
    String packageName = c.getPackageName();
    PackageInfo pckInfo = null;
    try {
      pckInfo = c.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e1) {
      e1.printStackTrace();
    }

    SharedPreferences savedData = c.getSharedPreferences(Activity_Main.PREFS_FILE, MODE_PRIVATE);
    String sAirline = savedData.getString("sAirline", "n/a");
    // Each of the three values defaults to an empty string, which gives the check-mark lines
    // below.
    String sLog = savedData.getString(ProcessMain.PRCSRST_LOG, "");
    String sErrors = savedData.getString(ProcessMain.PRCSRST_ERR, "");
    String sWarnings = savedData.getString(ProcessMain.PRCSRST_WRN, "");
    
    
    String sLogText;
    // HEADER
    sLogText  = "Roster Processing Log:\n"+
        "running DutyDroid v"+Float.parseFloat(pckInfo.versionName)
        +"(build "+pckInfo.versionCode+")\n"+
        "airline: "+sAirline+"\n"+
        "---------------------\n";
    sLogText += "ERRORS:\n";
    // An empty error string shows a check mark with "no errors"; otherwise a ballot X goes in
    // front of the stored text.
    if(sErrors.isEmpty())
    	sLogText += c.getResources().getString(R.string.CHAR_CHECK_MARK)+" no errors";
    else
    	sLogText += c.getResources().getString(R.string.CHAR_BALLOT_X)+" "+sErrors;
    sLogText += "\n---------------------\n";
    sLogText += "WARNINGS:\n";
    // Unlike errors, stored warnings are shown as they are, with no symbol in front.
    if(sWarnings.isEmpty())
    	sLogText += c.getResources().getString(R.string.CHAR_CHECK_MARK)+" no warnings";
    else
    	sLogText += sWarnings;
    sLogText += "\n---------------------\n";
    // LOG
    sLogText += "LOG:\n";
    // The raw log is appended last, so it is the end of this text that onCreate scrolls to.
    sLogText += sLog;
    return sLogText;
  }

}
