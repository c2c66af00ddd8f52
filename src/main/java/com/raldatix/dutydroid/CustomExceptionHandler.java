/*
 * Catches exceptions that no other code handled, turns each one into a plain-text report and
 * stores it so the crash screen can show it after the process exits. uncaughtException first calls
 * createReport. It then writes the report to shared preferences under "crash_report", starts
 * CrashInfo, logs the report and ends the process. createReport gathers the exception and one
 * level of cause, the app version, selected license and settings values, and device and firmware
 * details. The savedData field is shared by both methods, and createReport opens it itself while
 * it is still null.
 */
package com.raldatix.dutydroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	static final String LOG_TAG = "CuExcHdl";
	private final Thread.UncaughtExceptionHandler _defaultEH;
	private final Activity_Main _app;
	SharedPreferences savedData;

	public CustomExceptionHandler(Activity_Main main)
	{
		_defaultEH = Thread.getDefaultUncaughtExceptionHandler();
		_app = main;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final String report = createReport(e);
		Log.e("Report ::", report);

		savedData = _app.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
		final SharedPreferences.Editor editor = savedData.edit();
		// commit writes synchronously; with an asynchronous apply the write could still be pending
		// when System.exit runs, and the report would be lost.
		editor.putString("crash_report", report);
		editor.commit();

		Intent intent = new Intent(_app, CrashInfo.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// CLEAR_TOP brings an existing CrashInfo forward by clearing the activities above it,
		// instead of stacking another instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		_app.startActivity(intent);

		// Logging failures are swallowed, so a failing log write cannot keep the exit below from
		// running.
		try{Activity_Main.writelog(LOG_TAG, report); }catch(Exception ignored){}
		System.exit(0);
	}

	String createReport(Throwable exception)
	{
		StackTraceElement[] stackTrace = exception.getStackTrace();
		// Sections are appended in a fixed order: exception, stack trace, cause, version,
		// settings, device and firmware.
		StringBuffer report = new StringBuffer(exception.toString());
		report.append("\n\n");
		report.append("\n--------- Stack trace ---------\n");
		for (int i = 0; i < stackTrace.length; i++) {
			report.append("   " + stackTrace[i].toString()+"\n");
		}
		report.append("\n--------- Cause ---------\n");
		Throwable cause = exception.getCause();
		// Only the direct cause is listed; causes nested deeper are not followed.
		if (cause != null) {
			report.append(cause.toString());
			report.append("\n\n");
			stackTrace = cause.getStackTrace();
			for (int i = 0; i < stackTrace.length; i++) {
				report.append("   " + stackTrace[i].toString()+"\n");
			}
		}

		// Get app version number
		try {
			report.append("\n------ App Version ------\n");
			String myPackageName = _app.getPackageName();
			PackageInfo pInfo = _app.getPackageManager().getPackageInfo(myPackageName, 0);
			// versionName is parsed as a float, so a name like "2.5" prints as 2.5.
			report.append("   DutyDroid v" + Float.parseFloat(pInfo.versionName));
			report.append(" (build "+pInfo.versionCode+")\n");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			report.append("   error getting app version: " +  e1.toString() + "\n");
		}

		// Get app settings; open the preferences if they were not loaded yet
		if (savedData == null) {
			try {
				savedData = _app.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
			} catch (Exception ex) { report.append("   cannot access savedData. " + ex.getMessage() + "\n"); }
		}
		if (savedData == null)
			report.append("\ncannot retreive app settings (savedData==null).\n");
		else {
			try {
				String sSKU = "";
				Set<String> mySet = new HashSet<String>();
				mySet = savedData.getStringSet("bProductLicensePurchases", mySet);
				String[] strParts = mySet.toArray(new String[] {});

				// go through purchases and build up all SKUs
				for (String sPurchase : strParts) {
					// Each stored purchase is a "|"-separated string whose first field is the SKU;
					// for example {"a|x", "b|y"} yields "a, b", in whatever order the set returns.
					String[] split = sPurchase.split("\\|");
					String _sSKU = split[0];
					if (!sSKU.isEmpty())
						sSKU += ", ";
					sSKU += _sSKU;
				}
				report.append("   SKU: " + sSKU + "\n");
				Boolean bLicenseCheckOK = savedData.getBoolean("bLicenseCheckOK", false);
				report.append("   Validated: " + bLicenseCheckOK + "\n");
				// The Debug and SuperUser flags are reported only when the license check did not
				// pass.
				if (!bLicenseCheckOK) {
					report.append("   Debug: " + Activity_Main.DEBUG + "\n");
					report.append("   SuperUser: " + Activity_Main.bSuperUser + "\n");
				}
				String sAirline = savedData.getString("sAirline", "N/A");
				report.append("   Airline: " + sAirline + "\n");
			} catch (Exception ex) {
				report.append("   " + "error retreiving app settings.\n");
			}
		}

		report.append("\n--------- Device ---------\n");
		report.append("   " + "Brand: ");
		report.append(Build.BRAND + "\n");
		report.append("   " + "Device: ");
		report.append(Build.DEVICE + "\n");
		report.append("   " + "Model: ");
		report.append(Build.MODEL + "\n");
		report.append("   " + "Id: ");
		report.append(Build.ID + "\n");
		report.append("   " + "Product: ");
		report.append(Build.PRODUCT + "\n");

		report.append("\n--------- Firmware ---------\n");
		report.append("   " + "SDK: ");
		report.append(Build.VERSION.SDK_INT + "\n");
		report.append("   " + "Release: ");
		report.append(Build.VERSION.RELEASE + "\n");
		report.append("   " + "Incremental: ");
		report.append(Build.VERSION.INCREMENTAL + "\n");

		final String sSeperator = "----------------------------";
		report.append(sSeperator);
		return report.toString();
	}

}
