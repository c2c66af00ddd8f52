/*
 * Static helpers for roster handling. debugRosterFile lets the user pick an .htm file from the
 * Debug folder and copies it into the Rosters folder as DebugSchedule.htm. It then registers that
 * file in RostersSQL, commits its text and a timestamp to the shared preferences, runs ProcessMain
 * and opens ProcessLogView. setDateOption turns saved preferences into a Bundle with the start
 * date (in a local and a UTC form), the day count and the time format. convertUSDateFormat
 * reorders those date strings when the US format flag is set.
 */
package com.raldatix.dutydroid.aims;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.RostersSQL;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AimsTools {

	public static final String LOG_TAG = "AimsTools";
	
	public static void debugRosterFile(final Context mCtx) {
		
		final SharedPreferences savedData = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
		final SharedPreferences.Editor sp_editor = savedData.edit();
		
		// Only files ending in ".htm" are listed. When the list is null, builder.show() is never
		// reached, so no dialog appears at all.
		final String[] mFileList = StaticTools.getFileList("/DutyDroid/Debug/", ".htm");
		final Context ctx = mCtx;

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Select Schedule");
		if (mFileList != null) {
			builder.setItems(mFileList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String html = StaticTools.loadFile("/DutyDroid/Debug/", mFileList[which], ctx);
					
					// This one timestamp is reused for all three time columns of the database row
					// and for the "timestamp" preference, so they always agree.
					long lNowUTC = new Date().getTime();
					
					try			{	
						File 				roster			= null;
						File				directory 		= new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/");
						directory.mkdirs();
						roster =			new File(directory, "DebugSchedule.htm");
						String 	sFilenameAbsolute 			= roster.getAbsolutePath();
						// FileOutputStream truncates an existing file, so an earlier
						// DebugSchedule.htm is replaced. createNewFile is only called when no file
						// is there yet.
						if(roster.exists()) {
							log("overwriting file: " + sFilenameAbsolute);	
						} else {
							roster.createNewFile();
						}

						FileOutputStream 	f 				= new FileOutputStream(roster);
						OutputStreamWriter 	myOutWriter 	= new OutputStreamWriter(f);
						myOutWriter.append(html);

						// Closing the writer pushes its buffered characters into the stream, so
						// roster.length() below sees the full written size.
						myOutWriter.close();
						f.flush();
						f.close();
								
						long size = roster.length();
						RostersSQL mDB = new RostersSQL(mCtx);
						mDB.addRoster("DebugSchedule.htm", lNowUTC, lNowUTC, 0, size, "text/html", lNowUTC);
						mDB.close();
					} catch 		(FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// The schedule text and the timestamp are committed before ProcessMain is
					// created, so both are already saved when doit runs.
					sp_editor.putString("AimsRosterUTC", html);
					sp_editor.putLong("timestamp", lNowUTC);
					sp_editor.commit();

					ProcessMain 		main 			= new ProcessMain(mCtx);
					String 				sLog 			= "";
					
					try	{
						main.doit();
					} catch 			(Exception e) {
						sLog = e.getMessage();
					}
					
					sp_editor.putBoolean("bRefreshViews", true);
					sp_editor.commit();
					Intent intent2 = new Intent(mCtx, ProcessLogView.class);
					mCtx.startActivity(intent2);
					
				}
			});

			builder.show();
		}

	}	
	
	public static void log(String sMsg)	{
		Activity_Main.writelog(LOG_TAG, sMsg);
	}
	
	/**
	 * Builds the Bundle keys times_format, nDays, cal1 and cal1_utc. When bAutoUpdate is true, the
	 * start option and the day count come from the autoupdate_period and autoupdate_length
	 * preferences instead of iStartDateOption and iDays.
	 */
	public static Bundle setDateOption(Context ctx, boolean bAutoUpdate)
	{
		final SharedPreferences savedData = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
		final SharedPreferences.Editor sp_editor = savedData.edit();

		TimeTools tt = new TimeTools(ctx);

		int 	nDays				= savedData.getInt("iDays", 31);
		int  	iTimes 				= savedData.getInt("iTimes", 2); 						// 2=UTC, otherwise local
		int 	DateOption 			= savedData.getInt("iStartDateOption", 1);
		long 	nowLocal 			= new Date().getTime();
		// Date.getTime() is milliseconds since the epoch and does not depend on a time zone, so
		// the same value serves as the UTC instant.
		long	nowUTC				= nowLocal;
		
		TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
		TimeZone timeZoneDefault;
		if(iTimes == 2) {
			timeZoneDefault = TimeZone.getTimeZone("UTC");
		} else {
			timeZoneDefault = TimeZone.getDefault();
		}

		String 	cal1 				= "";
		String 	cal1_utc 			= "";
	
		if(bAutoUpdate) {
			DateOption 		= savedData.getInt("autoupdate_period", 1);
			nDays			= savedData.getInt("autoupdate_length", 31);
		}
		
		
		switch (DateOption) {
		case 1: // from2Day
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				sdf.setTimeZone(timeZoneDefault);
				cal1 = sdf.format(nowUTC);
				
				// When the chosen zone is ahead of UTC, cal1_utc is the date 24 hours earlier,
				// formatted in that zone. For example, at 14:00 in a UTC+2 zone, cal1 is day D and
				// cal1_utc is day D-1. Otherwise the formatter is switched to UTC and formats the
				// current instant.
				int tmp_offset = timeZoneDefault.getOffset(nowUTC);
				if(tmp_offset > 0) {
					cal1_utc = sdf.format(nowUTC - (24*60*60*1000));
				}else{
					sdf.setTimeZone(timeZoneUTC);
					cal1_utc = sdf.format(nowUTC);
				}
				
			log("DateOption 1 - from2Day: " + cal1 + " (" + cal1_utc + " utc) - " +nDays +" days.");
			break;
		case 2: // monthbegin			

			// The literal "01" in the pattern always gives the first day of the current month.
			// nDays becomes that month's length in the chosen zone, so a 30-day month sends 30
			// days whatever iDays held.
			SimpleDateFormat sdf2 = new SimpleDateFormat("01/MM/yyyy");
				sdf2.setTimeZone(timeZoneDefault);
				cal1 		= sdf2.format(nowUTC);
				Calendar c2 = Calendar.getInstance();
				c2.setTimeZone(timeZoneDefault);
				int i 		= c2.getActualMaximum( Calendar.DAY_OF_MONTH );
				
				nDays = i;
				cal1_utc = cal1;
					
			log("DateOption 2 - currentMonth: " + cal1 + " - " + i + " days.");

			break;
		case 3: // setday				
				// The day and month are zero-padded to the dd/MM/yyyy shape. For example, day 5
				// and month 3 become "05/03/" followed by the four-digit year. nDays keeps its
				// saved value.
				int year 	= savedData.getInt("iYear", 2012);
				int month 	= savedData.getInt("iMonth", 1);
				int day 	= savedData.getInt("iDay", 1);
				cal1 		= String.format("%02d/%02d/%04d", day, month, year);
				cal1_utc 	= cal1;

			log("DateOption 3 - setDay: " + cal1 + " - " + nDays + " days.");
			break;
		// Any other option leaves both date strings empty and nDays as it was read.
		default:
			cal1_utc = cal1;
			break;
		}
		
		// special dateFormat for US
		if(	savedData.getBoolean("bUSDateFormat", false)) {
			cal1 = convertUSDateFormat(cal1);
			cal1_utc = convertUSDateFormat(cal1_utc);
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt("times_format", iTimes);
		bundle.putInt("nDays", nDays);
		bundle.putString("cal1", cal1);					// formatted!
		bundle.putString("cal1_utc", cal1_utc);			// formatted!

		return bundle;	
	}	
	
	/**
	 * Expects a string of at least ten characters in dd/MM/yyyy form and rearranges it to
	 * MM/dd/yyyy. Characters 3–4 (the month) come first, then characters 0–1 (the day), then
	 * characters 6–9 (the year).
	 */
	static String convertUSDateFormat(String sDate)
	{
		return sDate.substring(3,5) 
				+ "/" + sDate.substring(0,2) 
				+ "/" + sDate.substring(6,10);
	}
}
