/*
 * Shows the crash report that the uncaught-exception handler left in shared preferences under
 * "crash_report", and lets the user send or dismiss it. The report is read once in onCreate. Both
 * buttons then overwrite that entry with an empty string, which onCreate treats as no report.
 * restartApp schedules a delayed relaunch of the main activity and then ends the process.
 */
package com.raldatix.dutydroid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raldatix.dutydroid.tools.StaticTools;

public class  CrashInfo extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_wrapper);

		final TextView tvWrapper = (TextView) findViewById(R.id.tvWrapper);
		final Button bSendCrashReport = (Button) findViewById(R.id.bSendCrashReport);
		Button bOkCrashReport = (Button) findViewById(R.id.bOkCrashReport);

		final SharedPreferences savedData = getSharedPreferences(Activity_Main.PREFS_FILE, 0);
		final String sCrashReport = savedData.getString("crash_report", "");
		// An empty string covers both a cleared entry and a missing one, since getString returns
		// the empty default for a missing key; in that case the send button is not enabled here.
		if (!sCrashReport.isEmpty()) {
			tvWrapper.setText("CrashReport:\n\n" + sCrashReport);
			bSendCrashReport.setEnabled(true);
			bSendCrashReport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StaticTools.sendCrashReport(sCrashReport, CrashInfo.this);
					// Sending does not close the screen; the report text was captured when the
					// screen opened, so clearing the preference only stops it from showing again
					// on the next start.
					SharedPreferences.Editor editor = savedData.edit();
					editor.putString("crash_report", "");
					editor.commit();
				}
			});
		} else
			tvWrapper.setText("Unable to load crash report!");

		bOkCrashReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the entry is cleared before finish runs.
				SharedPreferences.Editor editor = savedData.edit();
				editor.putString("crash_report", "");
				editor.commit();
				finishApp();
			}
		});
	}

	void restartApp()
	{
		Intent intent = new Intent(CrashInfo.this, Activity_Main.class);
		PendingIntent activity = PendingIntent.getActivity(this, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// schedule the relaunch, then kill the current process
		AlarmManager mgr = (AlarmManager) CrashInfo.this.getSystemService(Context.ALARM_SERVICE);
		// RTC fires by wall-clock time, here 2000 ms after now; System.exit follows at once, so
		// the relaunch comes from the alarm and not from this process.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+2000, activity);
		System.exit(0);
	}

	void finishApp()
	{
		finish();
	}
}
