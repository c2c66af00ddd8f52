/*
 * Converts epoch-millisecond timestamps to display strings (times, dates, durations, file-name
 * stamps) and parses typed or imported date and time text back into milliseconds. The constructor
 * loads the shared preferences, then setTimeZone reads the "output_timeformat" value and fills the
 * static outputTimeZone, outputTimeAppendix and scheduleTimeZone fields. Every instance formatter
 * and s_laMonthTimeSpan read those static fields, so a TimeTools must be constructed (or
 * setTimeZone called) before they are used. The static helpers that take a TimeZone argument do
 * not depend on that state. The Qatar helpers join partial strings into forms that
 * convertQatarTimeString can parse.
 */
package com.raldatix.dutydroid.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.dutydroid.Activity_Main;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeTools {
	public static String LOG_TAG = "TimeTools";
	/**
	 * Zone used by the instance formatters and s_laMonthTimeSpan. It stays null until setTimeZone
	 * runs.
	 */
	public static TimeZone outputTimeZone;
	public static TimeZone scheduleTimeZone;
	/**
	 * Suffix added after formatted times: "z" when output is UTC, empty when the device zone is
	 * used.
	 */
	public static String  outputTimeAppendix;
	/**
	 * Start of the current day in the output zone, captured at construction and not refreshed
	 * afterwards.
	 */
	public static Long lToday;
	/**
	 * Character class matching one date divider: slash, hyphen or dot.
	 */
	public static String sDateDivRegex = "[/\\-.]";
		
	/**
	 * Static, so each new instance replaces the preferences and editor for all callers.
	 */
	static SharedPreferences savedData;
    static SharedPreferences.Editor sp_editor;

    Context mCtx = null;

    public TimeTools(Context ctx)
	{
		mCtx = ctx;
		
	    // Must come before setTimeZone, which reads savedData.
	    savedData = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
	    sp_editor = savedData.edit();

	    setTimeZone();
	    // Computed after setTimeZone so the day boundary uses the chosen output zone.
	    lToday = s_getDayMillis(new Date().getTime(), TimeTools.outputTimeZone);
	}
   	
	/**
	 * Any stored value other than "Local FRA", including an absent key (which defaults to "UTC"),
	 * selects UTC. The schedule zone is set to UTC in both cases.
	 */
	public TimeZone setTimeZone()
	{
		 
		String sTz = savedData.getString("output_timeformat", "UTC");
		
		if (sTz.equals("Local FRA" )) {
			outputTimeAppendix = "";
			outputTimeZone = TimeZone.getDefault();
		} else {
			outputTimeAppendix = "z";
			outputTimeZone = TimeZone.getTimeZone("UTC");
		}
		
		scheduleTimeZone = TimeZone.getTimeZone("UTC");
		
		return TimeTools.outputTimeZone;	
		
	}
	
	/**
	 * Same as Long2Time except at exactly midnight, where the "kk" pattern renders hour 0 as 24.
	 * In UTC, a timestamp at 00:00 gives "24:00z" and one at 00:05 gives "00:05z".
	 */
	public String Long2ArrTime( Long lDate)
	{
		  
		Calendar     cPicker = Calendar.getInstance();
		cPicker.setTimeZone(TimeTools.outputTimeZone);
		// A null date is read as 0 here only so the Calendar can be filled. The check below still
		// returns "" for it.
		cPicker.setTimeInMillis(lDate != null ? lDate : 0L);
		
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		
		// Midnight is shown as 24:00
		if ( cPicker.get(Calendar.HOUR_OF_DAY) <= 0  ||  cPicker.get(Calendar.HOUR_OF_DAY) >= 24) {
			if (cPicker.get(Calendar.MINUTE) <= 0) 
				sdfTime = new SimpleDateFormat("kk:mm");
		}
		
		sdfTime.setTimeZone(TimeTools.outputTimeZone);
		
		// Null, zero and negative timestamps all produce an empty string rather than a time.
		if (lDate != null && lDate > 0)
			return sdfTime.format(lDate) +  TimeTools.outputTimeAppendix;
		else {
			return "";
		}
	}
	
	public String Long2Time( Long lDate)
	{
		if (lDate != null && lDate > 0) {
			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
			sdfTime.setTimeZone(TimeTools.outputTimeZone);
			return sdfTime.format(lDate) +  TimeTools.outputTimeAppendix;
		}
		else
		{
			return "";
		}
	}

	public static String s_Long2Time(Long lDate, TimeZone tz)
	{
		return Long2Time(lDate, tz);
	}
	
	/**
	 * The suffix is "z" when tz equals the UTC zone and "lt" for any other zone. Unlike the
	 * instance version, it does not use outputTimeAppendix.
	 */
	public static String Long2Time(Long lDate, TimeZone tz)
	{
		if (lDate != null && lDate > 0) 
		{
			SimpleDateFormat  sdfTime = new SimpleDateFormat("HH:mm");
			sdfTime.setTimeZone(tz);
			
			
			    float offsetHour = tz.getOffset(lDate) / 1000.0f / 60.0f / 60.0f;
			    DecimalFormatSymbols dosHour = new DecimalFormatSymbols(Locale.UK);
		        String sHour  = new DecimalFormat("+0.#;-0.#", dosHour).format(offsetHour);
		        String sAppendix = tz.equals(TimeZone.getTimeZone("UTC")  ) ? "z" : "lt"; 
					
			return sdfTime.format(lDate) +  ""+ sAppendix;
		}
		else
			return "";
	}
	
	/**
	 * Uses the locale's short date and time styles in the output zone. A missing value gives
	 * "N/A", while most other formatters here return "".
	 */
	public String Long2ddMMyyHHmm(Long lDate)
	{
		if (lDate != null && lDate > 0) 
		{

			final DateFormat dfShort =
			        DateFormat.getDateTimeInstance(
			        		DateFormat.SHORT , DateFormat.SHORT, Locale.getDefault());
			dfShort.setTimeZone(TimeTools.outputTimeZone);
			
			return dfShort.format(lDate) +  TimeTools.outputTimeAppendix;
		}
		else
			return "N/A";
	}

	public String Long2ddMMyyyyHHmmss(Long lDate)
	{
		if (lDate != null && lDate > 0) 
		{
			
			DateFormat df =
			DateFormat.getDateTimeInstance(
			        DateFormat.SHORT , DateFormat.MEDIUM, Locale.getDefault());
			df.setTimeZone(TimeTools.outputTimeZone);
			return df.format(lDate) +  TimeTools.outputTimeAppendix;
		}
		else
			return "";
	}
	
	public String Long2HHmmss(Long lDate)
	{
		if (lDate != null && lDate > 0) 
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			sdf.setTimeZone(TimeTools.outputTimeZone);
			sdf.format(lDate);
			
			// Medium time style of the default locale, so seconds and the clock style follow the
			// device settings.
			DateFormat df =  DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
			df.setTimeZone(TimeTools.outputTimeZone);
			return df.format(lDate) +  TimeTools.outputTimeAppendix;
		}
		else
			return "";
	}
	
	/**
	 * Month abbreviation and two-digit year. No zone suffix is appended.
	 */
	public String Long2MMMyy(Long lDate)
	{
		if (lDate != null && lDate > 0) 
		{
			SimpleDateFormat sdf = new SimpleDateFormat("MMM yy");
			sdf.setTimeZone(TimeTools.outputTimeZone);
			return sdf.format(lDate);
		}
		else
			return "";
	}

	/**
	 * Returns {start, end} as day starts in the output zone. Start is the first day of the month
	 * offset from the current one; end is the first day of the following month, so end is
	 * exclusive. With offset -1 in March, this gives February 1 00:00 and March 1 00:00.
	 */
	public static Long[] s_laMonthTimeSpan(int iMonthOffset)
	{
		Long lStart = 0L;
		Long lEnd = 0L;
		
		Long lToday = s_getDayMillis((new Date()).getTime(), outputTimeZone);
		
		Calendar cCal = Calendar.getInstance();
		cCal.setTimeZone(outputTimeZone);
		// Moving to day 1 before adding months keeps both bounds on the first. Otherwise, from
		// January 31 the adds would clamp to February 28 and then March 28.
		cCal.set(Calendar.DAY_OF_MONTH, 1);

		cCal.add(Calendar.MONTH, iMonthOffset);
		cCal.getTimeInMillis();
		
		lStart = s_getDayMillis(cCal.getTimeInMillis(), outputTimeZone);
		
		cCal.add(Calendar.MONTH, 1);
		lEnd = s_getDayMillis(cCal.getTimeInMillis(), outputTimeZone);
		
		Long[] laSpan = new Long[2];
		
		laSpan[0] = lStart; 
		laSpan[1] = lEnd;
		
		return laSpan;
		
	}

	/**
	 * Only strings made entirely of ASCII digits are parsed. Null, empty, signed or spaced input
	 * gives 0. A digit string beyond the long range makes parseLong throw NumberFormatException.
	 */
	public static Long s_String2Long(String sLong)
	{
		Long result = 0L;
		
		if (sLong != null && sLong.matches("\\d+"))
			result = Long.parseLong(sLong);
		
		return result;
	}
	
	public static Long s_String2Time(String sTime)
	{
		Long result = 0L;
		
		// Needs exactly two digits on each side of the colon, so "7:30" gives 0. The parts are not
		// range-checked: "25:00" gives 90,000,000.
		if (sTime != null && sTime.matches("\\d{2}:\\d{2}")) {
			// "07:30" gives (7*60 + 30) * 60 * 1000 = 27,000,000 ms.
			result = (Integer.parseInt(sTime.substring(0, 2)) * 60 + Integer.parseInt(sTime.substring(3, 5)))*60*1000L;
		}
		
		return result;
	}
	
	/**
	 * Index 0 holds the day of the year and index 1 the year, both read in tzTZ.
	 */
	public static int[] iDayOfYear_iYear(long lDate, TimeZone tzTZ)
	{
		Calendar cCal = Calendar.getInstance();
		cCal.setTimeZone(tzTZ);		
		cCal.setTimeInMillis(lDate);
		
		int[] sDayOfYear_iYear = new int[2];
		
		sDayOfYear_iYear[1] = cCal.get(Calendar.YEAR);
		sDayOfYear_iYear[0] = cCal.get(Calendar.DAY_OF_YEAR);
		
		return sDayOfYear_iYear;
	}
	
	/* 
	 * Returns :
	 *   1 : if the calendar day of ToTZ is AFTER the calendar day of FromTZ
	 *  -1 : if the calendar day of ToTZ is Before the calendar day of FromTZ
	 *   0 : if the calendar day of ToTZ is identical with the calendar day of FromTZ
	 */
	public static int s_iCompareCalendarDays(long lDate, TimeZone FromTZ, TimeZone ToTZ)
	{
		Calendar cCal_From = Calendar.getInstance();
		cCal_From.setTimeZone(FromTZ);		
		cCal_From.setTimeInMillis(lDate);
		
		Calendar cCal_To = Calendar.getInstance();
		cCal_To.setTimeZone(ToTZ);		
		cCal_To.setTimeInMillis(lDate);
		
		int h_Year   = cCal_From.get(Calendar.YEAR);
		int h_Day    = cCal_From.get(Calendar.DAY_OF_YEAR);
		int h_Year_n = cCal_To.get(Calendar.YEAR);
		int h_Day_n  = cCal_To.get(Calendar.DAY_OF_YEAR);
		
		// The year is compared before the day. For an instant at 23:30 UTC on the last day of a
		// year, with From = UTC and To = UTC+1, To is already in the next year, so the result is
		// 1.
		if ((h_Year < h_Year_n) || (h_Year == h_Year_n && h_Day < h_Day_n)) {
			return 1;
		}
		else if ((h_Year > h_Year_n) || (h_Year == h_Year_n && h_Day > h_Day_n)) {
			return -1;
		}
		else {
			return 0;
		}
	}
	
	public static Long convertDateString(String sStr , TimeZone tzTZ, boolean bDayFirst)
	{
		Long result = null;
		
		String sPattern = bDayFirst ?  "dd/MM/yy" : "MM/dd/yy";
		
		// Group 1 captures only the first divider. The second is matched by the class but not
		// captured.
		Pattern p1 = Pattern.compile( "\\d{1,2}(" +sDateDivRegex +")\\d{2}" +sDateDivRegex +"\\d{2,4}" );
		Matcher m   = p1.matcher(sStr);
		boolean b   = m.matches();
		
		// Use the divider found in the input
		if (b) {
			// Both slashes in the pattern take the captured divider, so "12.03.24" with bDayFirst
			// becomes "dd.MM.yy". If the input does not match, the slash pattern is tried
			// unchanged. If the two dividers differ, parsing against the first one fails and null
			// is returned.
			sPattern = sPattern.replace("/", m.group(1));
		}
		// With "yy", SimpleDateFormat reads a four-digit year literally and places a two-digit
		// year within 80 years before and 20 years after now.
		SimpleDateFormat sdf = new SimpleDateFormat(sPattern);
		sdf.setTimeZone(tzTZ);
		
		try {
			result = sdf.parse(sStr).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
			
		return result ;
	}
	/**
	 * A time-only input is added to lDate, which is expected to be a day start. With UTC, "07:30"
	 * adds 27,000,000 ms. Input matching neither form gives null, as one that does not parse.
	 */
	public static Long convertTimeString(String sTime, Long lDate, TimeZone tzTZ)
	{
		Long result = null;
		
		try {
			SimpleDateFormat sdf = null;
			Long lOffset = 0L;
			
			// The full form carries its own date, so lDate is ignored and the offset stays 0.
			if (sTime.matches("\\d{2}:\\d{2} \\d{2}-\\d{2}-\\d{4}")) {
				sdf = new  SimpleDateFormat("HH:mm dd-MM-yyyy");
			} else if (sTime.matches("\\d{2}:\\d{2}")) {
				// Time only: add to the given day
				lOffset = lDate;
				sdf = new  SimpleDateFormat("HH:mm");
			} else {
				return null;
			}
			
			sdf.setTimeZone(tzTZ);
			
			// The time-only parse lands on January 1, 1970 in tzTZ. In a zone at UTC+1 on that
			// date, "07:30" adds 23,400,000 rather than 27,000,000.
			result = lOffset + sdf.parse(sTime).getTime();
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
			
		return result ;
	}
	
	/**
	 * The year comes only from sDateString and the day, month and time only from sZuluTimeVal.
	 * "01-Jan-2015" with "11 Jun 12:00" gives "11 Jun 2015 12:00", a shape the "dd MMM yyyy HH:mm"
	 * branch of convertQatarTimeString accepts. Either input failing its pattern gives "".
	 */
	public static String fuseQatarTimeStrings(String sDateString, String sZuluTimeVal)
	{
		/* Prototypical time string: 11 Jun 12:00
		 * Matching date string: 01-Jan-2015
		 * We are expecting the input values in English language / US localization
		 */

		Matcher m = Pattern.compile("\\d{2}-[a-zA-Z]{3}-(\\d{4})").matcher(sDateString);   // get Year

		String sYear = m.matches() ? m.group(1) : "";

		Matcher m2 = Pattern.compile("(\\d{2}\\s[a-zA-Z]{3})\\s(\\d{2}:\\d{2})").matcher(sZuluTimeVal);

		String sDate = "";
		String sTime = "";
		if (m2.matches()) {
			sDate = m2.group(1);
			sTime = m2.group(2);
		}

		String sResult = (!sTime.isEmpty() && !sYear.isEmpty()) ? sDate +" " +sYear +" " +sTime : "";

		return sResult;
	}
	/**
	 * "01-Jan-2015" with "11 Jun" gives "11 Jun 2015", which suits the "dd MMM yyyy" branch of
	 * convertQatarTimeString. Either mismatch gives "".
	 */
	public static String fuseQatarDateStrings(String sDateString, String sDayDate)
	{
		/* Input Format
		 * Prototypical time string: 11 Jun
		 * Matching date string: 01-Jan-2015
		 * Return:  Format 11 Jun 2015
		 */

		Matcher m = Pattern.compile("\\d{2}-[a-zA-Z]{3}-(\\d{4})").matcher(sDateString);   // get Year

		String sYear = m.matches() ? m.group(1) : "";

		Matcher m2 = Pattern.compile("(\\d{2}\\s[a-zA-Z]{3})").matcher(sDayDate);

		String sDate = "";
		if (m2.matches()) {
			sDate = m2.group(1);
		}

		String sResult = (!sDate.isEmpty() && !sYear.isEmpty()) ? sDate + " " + sYear : "";

		return sResult;
	}
	public static Long convertQatarTimeString(String sTime, Long lDate, TimeZone tzTZ)
	{
		Long result = null;

		// We are expecting the date and time strings to be English US / Latin, like Dec 14 00:00 10-Dec 10-Dec-2014 or 10:00 Dec
		Locale loc = Locale.ENGLISH;

		try {
			SimpleDateFormat sdf = null;
			Long lOffset = 0L;

			// Forms without a year parse into 1970, the default year of SimpleDateFormat.
			if (sTime.matches("\\d{2}-[a-zA-Z]{3}")) {	         // prototype: 10-Dec
				sdf = new  SimpleDateFormat("dd-MMM", loc);
			}
			else if (sTime.matches("\\d{2}-[a-zA-Z]{3}\\s\\d{2}:\\d{2}")) {
				sdf = new  SimpleDateFormat("dd-MMM HH:mm", loc);
			}
			else if (sTime.matches("\\d{2}-[a-zA-Z]{3}-\\d{4}")) {   //  prototype: 01-Jan-2015
				sdf = new  SimpleDateFormat("dd-MMM-yyyy", loc);
			}
			else if (sTime.matches("\\d{2}\\s[a-zA-Z]{3}\\s\\d{4}")) {
				sdf = new  SimpleDateFormat("dd MMM yyyy", loc);
			}
			else if (sTime.matches("\\d{2}-[a-zA-Z]{3}-\\d{4}\\s\\d{2}:\\d{2}")) {
				sdf = new  SimpleDateFormat("dd-MMM-yyyy HH:mm", loc);
			}
			else if (sTime.matches("\\d{2} [a-zA-Z]{3} \\d{4}\\s\\d{2}:\\d{2}")) {
				sdf = new  SimpleDateFormat("dd MMM yyyy HH:mm", loc);
			}
			else if (sTime.matches("\\d{2}:\\d{2}")) {
				// Time only: add to the given day
				lOffset = lDate;
				sdf = new  SimpleDateFormat("HH:mm", loc);
			}

			// Text matching none of the shapes returns null without trying a parse.
			if (sdf == null)
				return null;

			sdf.setTimeZone(tzTZ);

			Date date = sdf.parse(sTime);

			result = lOffset + date.getTime();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result ;
	}

	/**
	 * Formats a duration, not a clock time, so hours do not wrap at 24 and seconds are dropped.
	 * 93,600,000 ms gives "26:00".
	 */
	public static String s_Long2TimeSpanHHMM( Long lDate)
	{
		String sResult = "";

		if (lDate != null && lDate > 0) {

			int h = (int)(lDate/(1000*60*60));
			int m = (int)((lDate-h*1000L*60*60)/(1000*60));

			sResult = String.format("%02d:%02d", h, m);

		}

		return sResult;
	}

	/**
	 * 93,900,000 ms gives 1 day, 7,500,000 ms left, then 2 hours and 5 minutes, shown as "1 d,
	 * 2:05". Durations under a day omit the day part.
	 */
	public static String s_Long2TimeSpanString( Long lDate)
	{
		String sResult = "";

		if (lDate != null && lDate > 0) {

			int d = (int)(lDate/(1000*60*60*24));
			int h = (int) ((lDate-d*1000L*60*60*24)/(1000*60*60));
			int m = (int)((lDate-d*1000L*60*60*24-h*1000L*60*60)/(1000*60));

			if (d > 0)
				sResult = String.format("%d d, %d:%02d", d, h, m);
			else if (h >= 0) {
				sResult = String.format("%d:%02d", h, m);
			}

		}

		return sResult;
	}

	
	/*------------------------------------------------------------------------------
	 *  Date formatting lib
	 *------------------------------------------------------------------------------ 
	 */ 	
	public static String s_Long2Date( Long lDate, TimeZone timeZone)
	{
		// Medium date style of the default locale, in the zone passed in. There is no zone suffix.
		if (lDate != null && lDate > 0) 
		{
			DateFormat sdfDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault() );
			sdfDate.setTimeZone(timeZone);
			
			return sdfDate.format(lDate);
		}
		else
			return "";
	}

	/**
	 * Short locale date with the year removed. If the pattern starts with the year, the leading
	 * digits and the first following non-digit are cut. Otherwise the last three characters are
	 * cut, so "15.03.24" becomes "15.03".
	 */
	public static String s_Long2ShortDate( Long lDate, TimeZone timeZone)
	{

		if (lDate != null && lDate > 0)
		{
			DateFormat sdfDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			sdfDate.setTimeZone(timeZone);

			String sDate = sdfDate.format(lDate) ;

			// Cut Year from date
			String sPattern = sdfDate instanceof SimpleDateFormat ? ((SimpleDateFormat) sdfDate).toPattern() : "";
			if (sPattern.startsWith("y"))
				sDate = sDate.replaceFirst("^\\d+\\D", "");
			else
				sDate = sDate.substring(0, sDate.length() - 3);

			return sDate;
		} else
			return "";
	}
	/**
	 * Gives the same output as s_Long2Date and the instance Long2ddMMyyyy.
	 */
	public static String s_Long2ddMMyyyy( Long lDate, TimeZone timeZone)
	{
		if (lDate != null && lDate > 0) 
		{
			DateFormat sdf_utc = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault() );
			sdf_utc.setTimeZone(timeZone);

			return sdf_utc.format(lDate);
			
		}
		else
			return "";
	}
	public static String s_Long2ddMMM( Long lDate, TimeZone timeZone)
	{
		if (lDate != null && lDate > 0)
		{
			// Two-digit day, a dot, then the month abbreviation in the default locale.
			SimpleDateFormat dateFormat_ddMMM = new SimpleDateFormat( "dd. MMM");	 
			dateFormat_ddMMM.setTimeZone(timeZone);
		
			return dateFormat_ddMMM.format(lDate);
		}
		else
			return "";
	}
	

	public String Long2ddMMyyyy(Long lDate, TimeZone timeZone)
	{
		if (lDate != null && lDate > 0) 
		{
			DateFormat sdf_utc =  DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault() );
			sdf_utc.setTimeZone(timeZone);
			return sdf_utc.format(lDate);
		}
		else
			return "";
	}
	

	/**
	 * Uses a zone looked up as "utc" instead of outputTimeZone, so the preference has no effect
	 * here, and always appends "z".
	 */
	public String Long2ddMMyyyyHHmmss_Z(Long lDate)
	{
		if (lDate != null && lDate > 0) 
		{
			DateFormat df = 
			DateFormat.getDateTimeInstance(DateFormat.MEDIUM , DateFormat.MEDIUM,  Locale.getDefault() );
			df.setTimeZone(TimeZone.getTimeZone("utc"));			
			return df.format(lDate) + "z";
		}
		else
			return "";	
	}

	/*------------------------------ *
	 * Special Calendar argos *
	 *------------------------------ 
	 */ 	
	public String Long2CalTimeStamp(Long lDate)
	{
		if (lDate != null && lDate > 0) 
		{
			// A fixed pattern, so the layout does not vary with the device locale.
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm"); 
			df.setTimeZone(TimeZone.getTimeZone("utc"));			
			return df.format(lDate) + "z";
		}
		else
			return "";	
	}


	/**
	 * Gives the same output as the instance Long2ddMMyyyyHHmm_Z below: medium date, short time,
	 * "z" appended.
	 */
	public static String s_Long2ddMMyyyyHHmm_Z(Long lDate)
	{
		if (lDate != null && lDate > 0) 
		{
			DateFormat df = 
			DateFormat.getDateTimeInstance(DateFormat.MEDIUM , DateFormat.SHORT, Locale.getDefault() );
			
			df.setTimeZone(TimeZone.getTimeZone("utc"));
			
			return df.format(lDate) + "z";
		}
		else
			return "";	
	}

	public String Long2ddMMyyyyHHmm_Z(Long lDate)
	{
		if (lDate != null && lDate > 0) 
		{
			DateFormat df = 
			DateFormat.getDateTimeInstance(DateFormat.MEDIUM , DateFormat.SHORT, Locale.getDefault() );
			
			df.setTimeZone(TimeZone.getTimeZone("utc"));
			
			return df.format(lDate) + "z";
		}
		else
			return "";	
	}
	
	/**
	 * Appends "z" only when tz equals the UTC zone. Other zones get no marker, unlike the "lt" of
	 * the static Long2Time.
	 */
	public static String s_Long2ddMMyyyyHHmm(Long lDate, TimeZone tz)
	{
		if (lDate != null && lDate > 0) 
		{
			DateFormat    df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM , DateFormat.SHORT, Locale.getDefault() );
			df.setTimeZone(tz);
			
			String sDate = df.format(lDate);
			
			if (tz.equals(TimeZone.getTimeZone("UTC")))
				sDate += "z";

			return sDate;
		}
		else
			return "";	
	}
	
	
	/* 
	 * s_Long2FileNameTime_yyyyMMdd_HHmm_Z
	 * 
	 * Returns a string containing a time formatted in the format yyyy-MM-dd_HHmm
	 */
	public static String s_Long2FileNameTime_yyyyMMdd_HHmm_Z(Long lDate)
	{
		if (lDate != null && lDate > 0) 
		{
			SimpleDateFormat fileNameTime = new SimpleDateFormat("yyyy-MM-dd_HHmm");
			TimeZone      tzUTC = TimeZone.getTimeZone("utc");
			
			fileNameTime.setTimeZone(tzUTC);
			
			Date nDate = new Date(lDate);
			
			return fileNameTime.format(nDate) + "z";
		}
		else
			return "";	
	}


	/**
	 * Zeroes milliseconds through hours in the given zone to get that day's midnight. In UTC,
	 * 27,000,000 gives 0. A null zone gives 0.
	 */
	public static long s_getDayMillis(long lTime, TimeZone timezone)
	{

		if (timezone != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(timezone);
			cal.setTimeInMillis(lTime);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		} else
			return 0;
	}

	/**
	 * Both dates must be non-null, since they are unboxed. Argument order does not matter because
	 * min and max set the start and end.
	 */
	public static int s_getNoOfDaysBetween(Long lDate1, Long lDate2, TimeZone timeZone)
	{

		Calendar calStart = Calendar.getInstance();
		calStart.setTimeZone(timeZone);

		calStart.setTimeInMillis(Math.min(lDate1, lDate2));

		Calendar calEnd = Calendar.getInstance();
		calEnd.setTimeZone(timeZone);

		calEnd.setTimeInMillis(Math.max(lDate1, lDate2));

		int iDayOfYear_Start = calStart.get(Calendar.DAY_OF_YEAR);
		int iDayOfYear_End   = calEnd.get(Calendar.DAY_OF_YEAR);

		// End lies in the following year
		if (iDayOfYear_End < iDayOfYear_Start)
			iDayOfYear_End += calStart.getActualMaximum(Calendar.DAY_OF_YEAR);

		return  iDayOfYear_End -iDayOfYear_Start;

	}

	
}
