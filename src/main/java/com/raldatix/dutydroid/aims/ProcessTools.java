/*
 * Static helpers that classify rows of roster text (date, time, memo, empty, airport rows), pull
 * flight numbers and dead-head markers out of cells, and turn month-day and HH:mm strings into
 * epoch milliseconds. Several helpers read static state held by ProcessMain (Indicators, Codes,
 * DeadHeading, iYear, iNextYear, sPhase), so their results depend on what that class has loaded.
 * Time and date parsing formats in the zone held in the static field timeformat. The constructor
 * stores the context and preferences in static fields and reads the airline setting that isAirport
 * uses. Month lookups try the language lists in a fixed order, and the first list that contains a
 * token decides its month number.
 */
package com.raldatix.dutydroid.aims;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.AirportInfo;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessTools {
	public static String LOG_TAG = "ProcessTools";
	static String LOG_TAG_ERR = "LOG ERR";
	
	/**
	 * Static, so every construction of ProcessTools overwrites the context and preferences that
	 * all static helpers share.
	 */
	static Context ctx;
	static SharedPreferences savedData;
	static SharedPreferences.Editor sp_editor;
	static TimeZone timeformat;
	
	/**
	 * Each list maps index i to month i+1; every caller lowercases its input before looking it up.
	 */
	static List<String> lMonths_EN = Arrays.asList(new String[] { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" });
	static List<String> lMonths_DE = Arrays.asList(new String[] { "jan", "feb", "mrz", "apr", "mai", "jun", "jul", "aug", "sep", "okt", "nov", "dez" });
	static List<String> lMonths_SP = Arrays.asList(new String[] { "ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic" });
	static List<String> lMonths_PT = Arrays.asList(new String[] { "jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez" });
	/**
	 * Roman-numeral months, read only by isDateROM and the Roman branch of getMonthDay.
	 */
	static List<String> lMonths_RO = Arrays.asList(new String[] { "i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix", "x", "xi", "xii" });
	//*** no way of distinguishing June and July
	static List<String> lMonths_FR = Arrays.asList(new String[] { "jan", "fev", "mar", "avr", "mai", "jui", "jui", "aou", "sep", "oct", "nov", "dec" });
	//*** problematic to separate match-patterns
	static List<String> lMonths_RU = Arrays.asList(new String[] { "янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек" });
	/**
	 * "čer" appears at both index 5 and index 6; indexOf returns the first, so a Czech "čer"
	 * always parses as month 6.
	 */
	static List<String> lMonths_CZ = Arrays.asList(new String[] { "led", "úno", "bře", "dub", "kvě", "čer", "čer", "srp", "zář", "říj", "lis", "pro" });
	//*** problematic to separate match-patterns
	static List<String> lMonths_GR = Arrays.asList(new String[] { "ιαν", "φεβ", "μαρ", "απρ", "μαι", "ιού", "ιού", "αύγ", "σεπ", "οκτ", "νοέ", "δεκ" });

	public static String sDateDivRegex = "[/\\-.]";		//Where to split AIMS Data: ATTENTION must be written inside brackets!!

	/**
	 * Airline code read from preferences; the value "CHC" switches isAirport to its alternative
	 * patterns.
	 */
	String sAirline = "";
	
	public ProcessTools(Context ctx) {
		ProcessTools.ctx = ctx;
		savedData = ctx.getSharedPreferences(Activity_Main.PREFS_FILE,Context.MODE_PRIVATE);
		sp_editor = savedData.edit();

		// Falls back to an empty string when unset, so isAirport then uses its general pattern.
		sAirline = savedData.getString("sAirline","");
	}

	// Check if an ArrayList contains only dates, apart from an empty last element
	static boolean isDateRow(ArrayList<String> lWords) {
		// Counts date cells; any non-date cell ends the check unless it is blank and equals the
		// last cell.
		int iCounter = 0;
		for (String sElement : lWords) {
			
			//First check if it is Russian "Июн" or Greek "μαρ" month... needed because else matched in isDate
			if(sElement.length() > 3 && (lMonths_RU.contains(sElement.substring(0,3).toLowerCase()) || lMonths_GR.contains(sElement.substring(0,3).toLowerCase())) )
			{
				//normalization not to be done, because it will make matches with regexp fail
			} else {
				// Strips accents so that, for example, "Févr" becomes "Fevr" and its prefix "fev"
				// is found in the French and Portuguese lists.
				sElement = normalize(sElement);
			}
			
			if (isDate(sElement.split("\n")[0])) { //take first entry because in multi-date column entire string is given
				iCounter++;
			} else if (!isEmptyString(sElement) || !isLastElement(sElement, lWords)) {
				return false;
			}
		}
		//No dates found
		if (iCounter <= 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Joins with a comma and space: addCSV("", "A") gives "A", then addCSV("A", "B") gives "A, B".
	 */
	static String addCSV(String sCSV, String sAdd) {
		if (!sCSV.isEmpty()) {
			sCSV = sCSV + ", ";
		}
		sCSV = sCSV + sAdd;
		return sCSV;
	}
	
	static String normalize(String sString) {
		// NFD splits an accented letter into its base letter plus a combining mark, so dropping
		// non-ASCII in the next step keeps the base letter, e.g. "Août" becomes "Aout".
		sString= Normalizer.normalize(sString, Normalizer.Form.NFD);
		sString = sString.replaceAll("[^\\p{ASCII}]", "");
		sString = sString.replaceAll("\\p{M}", "");
		return sString;
	}
	
	/**
	 * Needs at least one HH:mm cell; blank cells and labels containing "block" or "duty" are
	 * skipped, so ["Block", "08:30", ""] is a time-only row.
	 */
	static boolean isTimeOnlyRow(ArrayList<String> lWords) {
		int iCounter = 0;
		for (String sElement : lWords) {
			if (isTime(sElement)) {
				iCounter++;
			} else {
				boolean bSkip = isEmptyString(sElement);
				bSkip = bSkip || sElement.toLowerCase().contains("block");
				bSkip = bSkip || sElement.toLowerCase().contains("duty");
				if (!bSkip) {
					return false;
				}
			}
		}
		if (iCounter > 0) {
			return true;
		}
		return false;
	}
	
	static boolean isEmptyString(String sElement) {
		if (sElement.isEmpty()) {
			return true;
		} else {
			// Whitespace-only strings count as empty too.
			if (sElement.matches("\\s+")) {
				return true;
			}
		}
		return false;
	}

	static boolean isLastElement(String sElement, ArrayList<String> lWords) {
		// Only reached from the loop in isDateRow, so the list holds at least one element and the
		// index is valid.
		String sLastElement = lWords.get(lWords.size() - 1);
		if (sElement.equals(sLastElement)) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike isTimeOnlyRow, this accepts a one-digit hour with an optional leading space, allows
	 * no label cells, and returns true for an empty or all-blank list.
	 */
	static boolean bIsTimeOnlyRow(ArrayList<String> lWords) {
		for (String sWord : lWords) {
			if (!sWord.matches("\\s*")) {
				if (!sWord.matches("\\s?\\d{1,2}:\\d{2}")) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * An empty list counts as an empty row.
	 */
	static boolean bIsEmptyRow(ArrayList<String> lWords) {
		for (String sWord : lWords) {
			if (!sWord.matches("\\s*")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Every non-blank word must consist only of characters that are single-character keys of
	 * ProcessMain.Indicators; with keys "*" and "#", ["*#", ""] is a memo row and ["*A"] is not.
	 */
	static boolean bIsMemoRow(ArrayList<String> lWords) { //TODO: simplify logic
		boolean bIsMemo = true;
		boolean bIsEmpty = true;
		if (ProcessMain.Indicators == null || ProcessMain.Indicators.isEmpty()) {
			return false;
		}
		Set<String> sIndKeys = ProcessMain.Indicators.keySet();
		String sWord;
		int j;
		for (int i = 0; i < lWords.size(); i++) {
			sWord = lWords.get(i);
			// Words containing whitespace do not match \S+, so they neither mark the row as
			// non-empty nor fail the memo test.
			if (sWord.matches("\\S+")) {
				bIsEmpty = false;	//nonempty string
				if (bIsMemo) {
					for (j = 0; j < sWord.length(); j++) {
						if (!sIndKeys.contains(sWord.substring(j, j + 1))) {
							bIsMemo = false;
							break;
						}
					}
				}
			}
		}
		if (bIsMemo && !bIsEmpty) {	//all words consist of indicator characters and the row is not empty
			return true;
		}
		return false;
	}
	
	/**
	 * Treats the text as a fixed-width table: header positions give column offsets, and the text
	 * after each date is cut at those offsets into one row per date.
	 */
	ArrayList<String[]> getDetailsTable(String sText, String[] sColumns) {
		// Matches dates such as "12/05/2024" or "12-05-2024", with exactly two, two and four
		// digits.
		String sDateRegex = "(\\d{2}" + sDateDivRegex + "\\d{2}" + sDateDivRegex + "\\d{4})"; //might be useful to extend regex to account for any dates that may come 
		Integer[] iIdx = new Integer[sColumns.length];
		int iRef = 0;
		for (int i = 0; i < sColumns.length; i++) {
			int idx = sText.indexOf(sColumns[i]);
			if (i == 1) {
				// Offsets are measured from one character before the second header, so iIdx[1] is
				// 1 and later columns keep their distance from that header.
				iRef = idx - 1;
			}
			iIdx[i] = idx - iRef;
		}
		// sContents[0] is the text before the first date, so the k-th match pairs with
		// sContents[k], the text that follows it.
		String[] sContents = sText.split(sDateRegex);
		Pattern pattern = Pattern.compile(sDateRegex);
		Matcher matcher = pattern.matcher(sText);
		int iCounter = 0;
		ArrayList<String[]> lRows = new ArrayList<String[]>();
		while (matcher.find()) {
			iCounter++;
			String sDate = matcher.group(1);
			String sRecord = sContents[iCounter];
			String[] sRow = new String[sColumns.length];
			sRow[0] = sDate;
			int iStart, iEnd;
			for (int i = 1; i < sColumns.length; i++) {
				String sCategory = sColumns[i];
				iStart = iIdx[i];
				iEnd = sRecord.length();
				if (i < sColumns.length - 1) {
					iEnd = iIdx[i + 1];
				}
				// Each record must be at least as long as every offset it is cut at, or substring
				// throws.
				sRow[i] = sRecord.substring(iStart, iEnd);
			}
			lRows.add(sRow);
		}
		return lRows;
	}

	boolean bHasAirportOrAppendixRow(ArrayList<String> lWords) {
		for (String sWord : lWords) {
			// Matches a single parenthesised word such as "(A)"; any airport code also makes the
			// row qualify.
			Pattern pat = Pattern.compile("^[(]\\w+[)]$");
			Matcher m = pat.matcher(sWord);
			if ((m.matches()) || (isAirport(sWord))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Peels the token in stages: a leading single letter, then a trailing letter suffix, then an
	 * uppercase prefix of one to three letters, and returns the remaining one to four digits, or
	 * "" if none remain. "X AB123C" becomes "AB123C", then "AB123", then "123".
	 */
	static String getFlightNumber(String sText) {
		String sFlt = "";
		
		Pattern pattern = Pattern.compile("([a-zA-Z])\\s(\\w{2,7})");
		Pattern pattern1 = Pattern.compile("([a-z])([A-Z0-9]{1,5})");
		Matcher matcher = pattern.matcher(sText);
		Matcher matcher1 = pattern1.matcher(sText);
		String sFirstChar;
		if (matcher.matches()) {
			sFirstChar = matcher.group(1);
			sText = matcher.group(2);
		} else if (matcher1.matches()) {
			sFirstChar = matcher1.group(1);
			sText = matcher1.group(2);
		}

		pattern = Pattern.compile("(\\w{0,3}\\d{1,4})\\s?([a-zA-Z])");
		matcher = pattern.matcher(sText);
		String sSuffix;
		if (matcher.matches()) {
			sText = matcher.group(1);
			sSuffix = matcher.group(2);
		}

		pattern = Pattern.compile("([A-Z]{1,3})(\\d{1,4})");
		matcher = pattern.matcher(sText);
		if (matcher.matches()) {
			sFlt = matcher.group(1);
			sText = matcher.group(2);
		}

		pattern = Pattern.compile("(\\d{1,4})");
		matcher = pattern.matcher(sText);
		if (matcher.matches()) {
			sFlt = matcher.group(1);
		} else {
			sFlt = "";
		}
		return sFlt;
	}
	
	static boolean isDeadHead(String sText, Long lDate) {
		// Transfer codes are T, L or P followed by three uppercase letters, e.g. "TABC".
		Boolean bIsXfer = sText.matches("^[TLP][A-Z]{3}$");
		Boolean bIsDeadHeadListed = false;
		
		String[] sListedDeheadAction = { "CAR", "TAXI", "OWNA", "OWNP", "ICEX" };
		List<String> lDeadHeadAction = Arrays.asList(sListedDeheadAction);
		Boolean bIsDeadHeadAction = new ArrayList<String>(lDeadHeadAction).contains(sText);
		
		if (ProcessMain.DeadHeading != null && !ProcessMain.DeadHeading.isEmpty()) {
			for (HashMap<String, String> entry : ProcessMain.DeadHeading) {
				// Placeholder text is used for missing keys, so an entry without "code" or "flt"
				// can match only text that contains the placeholder.
				String sCode = "no dead-head code found";
				String sFlt = "no dead-head flight found";
				if (entry.containsKey("code")) {
					sCode = entry.get("code");
				}
				if (entry.containsKey("flt")) {
					sFlt = entry.get("flt");
				}
				
				Boolean bSameDate = false;
				if (entry.containsKey("date") && (lDate != null)) {
					Long lEntryDate = getDate(entry.get("date"));
					// An entry date that cannot be parsed gets the maximum distance, so it never
					// counts as the same date; otherwise the two dates must lie less than 1000 ms
					// apart.
					Long lDiff = (lEntryDate == null) ? Long.MAX_VALUE : Math.abs(lEntryDate - lDate);
					bSameDate = (lDiff < 1000);
				}
				
				Boolean bEqual = (sText.equals(sCode));
				Boolean bSame = (sText.contains(sCode) && sText.contains(sFlt));
				if (bSameDate && (bEqual || bSame)) {
					bIsDeadHeadListed = true;
				}
			}
		}
		
		// Logs only the codes that are special without being listed in DeadHeading.
		if (bIsXfer && !bIsDeadHeadListed) {
			log("Found special XFER: " + sText);
		} else if (bIsDeadHeadAction && !bIsDeadHeadListed) {
			log("Found special DeadHead: " + sText);
		}
		return bIsDeadHeadAction || bIsXfer || bIsDeadHeadListed;
	}
	
	boolean isDeadHeadAirport(String sText) {
		// One or more asterisks, an optional X or 1, then three or four capitals, e.g. "*ABC" or
		// "**XABCD".
		return sText.matches("^[*]+[X1]?[A-Z]{3,4}$");
	}

	boolean isAirport(String sText) {
		if (sAirline.equals("CHC")) {
			// For CHC: an optional *, # or @ prefix, an optional X or 1 and exactly three
			// capitals, or a letter-digit-letter code such as "A1B".
			return sText.matches("^[*#@]?[X1]?[A-Z]{3}$") || sText.matches("[A-Z]\\d[A-Z]");
		}
		return sText.matches("^[*#@]?[A-Z]{3,4}$");
	}
	
	static boolean isIndicator(String sText) {
		return ProcessMain.Indicators != null && ProcessMain.Indicators.containsKey(sText);
	}
	
	static boolean isCode(String sText) {
		return ProcessMain.Codes != null && ProcessMain.Codes.containsKey(sText);
	}

	static boolean isTime(String sText) {
		// Needs a two-digit hour; the minutes may have one digit ("08:5") and must be 00 to 59
		// when they have two.
		return sText.matches("\\d{2}:[012345]?\\d");
	}
	
	static boolean isSummaryTime(String sText) {
		// Total-hours format: the hour part has any number of digits but no leading zero unless it
		// is exactly "0", e.g. "123:45".
		return sText.matches("\\s*([1234256789]\\d*|[0]):[012345]?\\d");
	}
	
	static Long convertTimeString(String sText, Long lDate) {
		Long lRet;
		SimpleDateFormat localFormat = new SimpleDateFormat("HH:mm");
		localFormat.setTimeZone(timeformat);
		try {
			// Parsing "HH:mm" yields milliseconds from the epoch day in timeformat; with UTC,
			// "08:30" adds 30,600,000 to lDate.
			lRet = lDate + localFormat.parse(sText).getTime();
		} catch (ParseException e) {
			log("Error parsting time string: " + sText);
			e.printStackTrace();
			// Returns null on a parse failure, so callers must check for null.
			lRet = null;
		}
		return lRet;
	}
	
	static String getTimeString(Long lDate) {
		String sRet = "";
		SimpleDateFormat localFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
		localFormat.setTimeZone(timeformat);
		try {
			// Returns "" when formatting throws; the year is printed with two digits.
			sRet = localFormat.format(lDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sRet;
	}
	
	static int noTimes(ArrayList<String> lSegments) {
		int iCounter = 0;
		for (String sSegment : lSegments) {
			if (isTime(sSegment)) {
				iCounter++;
			}
		}
		return iCounter;
	}
	
	static ArrayList<String> getTimes(ArrayList<String> lSegments) {
		ArrayList<String> tmp = new ArrayList<String>();
		for (String sSegment : lSegments) {
			if (isTime(sSegment)) {
				tmp.add(sSegment);
			}
		}
		return tmp;
	}

	/**
	 * Cuts a timestamp down to UTC midnight by formatting it as a day and parsing it back:
	 * 129,600,000 ms (one and a half days) gives 86,400,000.
	 */
	public static Long s_getDayUTC(Long lDate) {
		Long lDayUTC;
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy");
		dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String sDate = dayFormat.format(lDate);

		try {
			lDayUTC = dayFormat.parse(sDate).getTime();
		} catch (ParseException e) {
			lDayUTC = null;
			e.printStackTrace();
		}

		return lDayUTC;
	}
	
	static int[] getMonthDay(String sDate) {
		String sMonth = null;
		String sDay = null;
		int iMonth = -1;
		int iDay = -1;
		String sDateLower = sDate.toLowerCase();
		// The month-first branch needs at least five characters: "jan05" takes the month from 0-3
		// and the day from 3-5. Shorter input makes substring throw, and getDate catches that.
		if (isDateMMMDD(sDateLower)) {
			sMonth = sDateLower.substring(0, 3);
			sDay = sDateLower.substring(3, 5);
		} else if (isDateDDMMM(sDateLower)) {
			sMonth = sDateLower.substring(2, 5);
			sDay = sDateLower.substring(0, 2);
		}
		if ((sDay != null) && (sMonth != null)) {
			if (lMonths_EN.contains(sMonth)) {
				iMonth = lMonths_EN.indexOf(sMonth) + 1;
			} else if (lMonths_DE.contains(sMonth)) {
				iMonth = lMonths_DE.indexOf(sMonth) + 1;
			} else if (lMonths_SP.contains(sMonth)) {
				iMonth = lMonths_SP.indexOf(sMonth) + 1;
			} else if (lMonths_PT.contains(sMonth)) {
				iMonth = lMonths_PT.indexOf(sMonth) + 1;
			} else if (lMonths_RU.contains(sMonth)) {
				iMonth = lMonths_RU.indexOf(sMonth) + 1;
			} else if (lMonths_FR.contains(sMonth)) {
				iMonth = lMonths_FR.indexOf(sMonth) + 1;
			} else if (lMonths_CZ.contains(sMonth)) {
				iMonth = lMonths_CZ.indexOf(sMonth) + 1;
			} else if (lMonths_GR.contains(sMonth)) {
				iMonth = lMonths_GR.indexOf(sMonth) + 1;
			}
			iDay = Integer.parseInt(sDay);
		} else if (isDateROM(sDateLower)) {
			// Roman form such as "iv12" gives month 4, day 12.
			Pattern pattern = Pattern.compile("([a-z]{1,4})([0123][0-9])");
			Matcher matcher = pattern.matcher(sDateLower);
			if (matcher.find() && matcher.groupCount() == 2) {
				String sROM = matcher.group(1);
				iMonth = lMonths_RO.indexOf(sROM) + 1;
				iDay = Integer.parseInt(matcher.group(2));
			}
		}
		// Returns null and logs an error unless both month and day are positive.
		if (iMonth > 0 && iDay > 0) {
			return new int[] { iMonth, iDay };
		} else {
			logerr("unable to parse date: " + sDate);
		}
		return null;
	}
	
	/**
	 * Builds a dd/MM/yyyy string in timeformat. SimpleDateFormat is lenient by default, so day 31
	 * in a 30-day month rolls over into the next month.
	 */
	static Long getDate(String sDate) { //TODO: enhance for spelled out dates
		//might be a good idea to use a constant (week of publication) rather than "today" in order to allow inputs entered
		// X days (eg at midnight the previous day x=1) late or in advance
		int iYear = ProcessMain.iYear;
		
		try {
			int[] iMD = getMonthDay(sDate);
			if (iMD != null) {
				int iMonth = iMD[0];
				int iDay = iMD[1];
				if (ProcessMain.iNextYear != null) {
					// When ProcessMain.iNextYear is set, months 1 to 5 move to the following year,
					// so a roster that crosses the year end gets the right year.
					if (iMonth < 6) {
						iYear += 1;
					}
				}
				
				String sDateNumerical = String.format("%02d/%02d/%04d", iDay, iMonth, iYear);
				SimpleDateFormat localFormat = new SimpleDateFormat("dd/MM/yyyy");
				localFormat.setTimeZone(timeformat);
				Long lRet = localFormat.parse(sDateNumerical).getTime();
				return lRet;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logerr("getDate - error parsing: " + sDate);
		}
		return null;
	}
	
	static boolean isDate(String sDate) {
		//month, day, both orders, various languages
		if (isDateMMMDD(sDate) || isDateDDMMM(sDate) || isDateROM(sDate)) {
			return true;
		}
		return false;
	}

	/**
	 * Only the first three characters are checked, so any string starting with a month
	 * abbreviation, such as "mayday", qualifies.
	 */
	static boolean isDateMMMDD(String sDate) {
		sDate = sDate.toLowerCase();
		if ((sDate.length() >= 3) &&
				((lMonths_EN.contains(sDate.substring(0,3)))
						|| (lMonths_DE.contains(sDate.substring(0,3)))
						|| (lMonths_SP.contains(sDate.substring(0,3)))
						|| (lMonths_PT.contains(sDate.substring(0,3)))
						|| (lMonths_RU.contains(sDate.substring(0,3)))
						|| (lMonths_FR.contains(sDate.substring(0,3)))
						|| (lMonths_CZ.contains(sDate.substring(0,3)))
						|| (lMonths_GR.contains(sDate.substring(0,3)))
				)) {
			return true;
		}
		return false;
	}

	/**
	 * Only characters 2 to 5 are checked; the first two are not checked to be digits.
	 */
	static boolean isDateDDMMM(String sDate) {
		sDate = sDate.toLowerCase();
		if ((sDate.length() >= 5) &&
				((lMonths_EN.contains(sDate.substring(2,5)))
						|| (lMonths_DE.contains(sDate.substring(2,5)))
						|| (lMonths_SP.contains(sDate.substring(2, 5)))
						|| (lMonths_PT.contains(sDate.substring(2,5)))
						|| (lMonths_RU.contains(sDate.substring(2,5)))
						|| (lMonths_FR.contains(sDate.substring(2,5)))
						|| (lMonths_CZ.contains(sDate.substring(2,5)))
						|| (lMonths_GR.contains(sDate.substring(2,5))))) {
			return true;
		}
		return false;
	}
	
	static boolean isDateROM(String sDate) {
		sDate = sDate.toLowerCase();
		// One to four of the letters i, v and x followed by a two-digit day, e.g. "xii05".
		return sDate.matches("[ivx]{1,4}[0123][0-9]");
	}
	
	/**
	 * Looks up the time zone of an airport in the airport database.
	 * 
	 * @param ctx
	 *            : Context of the application
	 * @param code
	 *            : Airport code to look up
	 * @return timezone: airport time zone, or null if not found
	 */
	public static TimeZone getAirportTimezone(Context ctx, String code) {
		// Open the Database
		AirportInfo info = new AirportInfo(ctx);
		// Opens the airport database for every lookup and closes it before returning.
		TimeZone timezone = info.getAirportTimeZone(code);
		info.close();
		return timezone;
	}

	/**
	 * Converts Date from Plan-Timezone and the Departure of the airport, to
	 * given Timezone for the airport of Departure.
	 */
	public static long convertDatefromPlanToLocalTimezone(Context ctx, long departureDateUTC, TimeZone processTimeZone, String airportcode) {
		// Shifts the instant by the process zone offset minus the airport offset at that moment:
		// an airport at UTC+2 with a UTC process zone subtracts 7,200,000 ms. An unknown airport
		// leaves the time unchanged.
		int diffFromUTCTimezone = 0;
		TimeZone airportTimezone = getAirportTimezone(ctx, airportcode);
		if (airportTimezone != null) {
			/** at first check diff from UTC to airport time zone */
			diffFromUTCTimezone = airportTimezone.getOffset(departureDateUTC);
			/** now check diff from UTC to current timezone */
			int diffFromUTCLocal = processTimeZone.getOffset(departureDateUTC);
			/** now add the local timezone offset and subtract the airport offset */
			departureDateUTC = departureDateUTC + diffFromUTCLocal - diffFromUTCTimezone;
		}
		return departureDateUTC;
	}

	public static void log(String sLog) {
		Activity_Main.writelog(LOG_TAG, sLog);
	}
	
	public static void logerr(String sLog) {
		// Prefixes the message with the current ProcessMain.sPhase, so errors show which
		// processing phase produced them.
		sLog = LOG_TAG + " (" + ProcessMain.sPhase +")\nError Message:\n" + sLog;
		Activity_Main.writelog(LOG_TAG_ERR, sLog);
	}
} //end ProcessTools class
