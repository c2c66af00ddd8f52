/*
 * Turns crew-portal roster HTML into rows of strings laid out by SQL.alStructure, turns a hotel or
 * crew detail page into JSON, and reads the header fields of a CSV export into shared preferences.
 * processHTML resets planTimeZone to UTC and cuts out the header and content tables. It walks each
 * row's cells by header name. It carries the last seen date (lDate) across rows and patches the
 * previous row for hotel and arrival-only rows. extractDetails is static and works on its argument
 * alone. ExtractHeader reads the csv field, sets planTimeZone and writes plan time and period
 * through the shared editor.
 */
package com.raldatix.dutydroid;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.dutydroid.tools.TimeTools;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Process
{
	static final String LOG_TAG = "ProcRstr";

	/**
	 * Preference key under which ExtractHeader stores either TIME_UTC or TIME_LCL.
	 */
	static final String PLAN_TIME = "sPlanTime";

	SharedPreferences savedData;
	/**
	 * Created once in the constructor and shared, so values put by ExtractHeader stay pending on
	 * it until a commit.
	 */
	SharedPreferences.Editor sp_editor;
	private final Context Ctx;

	/**
	 * Text scanned by ExtractHeader; while it is empty every pattern misses, parsing the empty
	 * dates throws, and ExtractHeader returns -1.
	 */
	String csv = "";
	static final String START_DATE = "lStartDate";
	static final String END_DATE = "lEndDate";
	static final String TIME_UTC = "UTC";
	static final String TIME_DEVICE = "Local FRA";
	static final String TIME_LCL = "Local Dep/Arr";

	/**
	 * Prefix of every error string returned by extractDetails, so callers can tell errors from
	 * JSON.
	 */
	static final String DETAILS_ERROR = "Error extracting details";

	/**
	 * Zone used to turn roster dates and times into millis; processHTML sets it to UTC,
	 * ExtractHeader may replace it.
	 */
	TimeZone planTimeZone;

	TimeTools myTimeTools;
	
	public Process(Context ctx)
	{
		this.Ctx = ctx;
		savedData = Ctx.getSharedPreferences(Activity_Main.PREFS_FILE,
				Context.MODE_PRIVATE);
		sp_editor = savedData.edit();

		myTimeTools = new TimeTools(ctx);
	}

	/**
	 * reads RosterBarsContentRows and returns duty details
	 */
	ArrayList<String[]> processHTML(String portalHTML, Long rosterDate)
	{
		ArrayList<String> alHeaders = new ArrayList<String>();
		ArrayList<String[]> alContent = new ArrayList<String[]>();
		planTimeZone = TimeZone.getTimeZone(TIME_UTC);

		// A null page or one carrying the locked or check-again notice yields an empty list,
		// whereas missing table markers below yield null.
		if (portalHTML != null 
				&& portalHTML.contains("Your duty plan is locked for editing by the crew planners and might change.") == false 
				&& portalHTML.contains("Please check again later. ") == false)
		{
			String sHeaderRow = null;
			String sContentRows = null;
			
			if (portalHTML.contains("<!-- table headers -->"))
			{
				String sTmp = portalHTML.substring(portalHTML
						.indexOf("<!-- table headers -->"));
				// The header row runs from the first cell after the marker to the first row end.
				int iStart = sTmp.indexOf("<td");
				int iEnd = sTmp.indexOf("</tr>");
				sHeaderRow = sTmp.substring(iStart, iEnd);
				sHeaderRow = sHeaderRow.replace("\n", "");
			}
			
			if (portalHTML.contains("<!-- table content -->") 
					&& portalHTML.contains("<!-- end view all row -->"))
			{
				String sTmp = portalHTML.substring(portalHTML
						.indexOf("<!-- table content -->"));
				int iStart = sTmp.indexOf("<tr");
				int iEnd = sTmp.indexOf("<!-- end view all row -->");
				// Both the row start and the end marker must lie after the content marker,
				// otherwise the content is treated as absent.
				if (iStart > 0 && iEnd > iStart)
				{
					sContentRows = sTmp.substring(iStart, iEnd);
					sContentRows = sContentRows.replace("\n", "");
				} 
				else
				{
					sContentRows = null;
				}
			}

			// Null signals an unparsable page, distinct from the empty list returned above.
			if (sHeaderRow == null || sContentRows == null)
				return null;

			// Captures the text of each header div with an empty title, so the list position of a
			// header is the cell index i used below.
			Matcher mHeaders = Pattern
					.compile("<td.*?<div title=\"\"\\s?>([^<]*)</div>.*?</td>")
					.matcher(sHeaderRow);
			while (mHeaders.find())
			{
				alHeaders.add(mHeaders.group(1));
			}

			if (alHeaders.size() > 0)
			{
				String sRows[];
				Matcher m;
				Pattern pCells = Pattern.compile("<td.*?>(.*?)</td>");
				String sDate = null;
				// Last parsed roster day; it persists across rows, so rows whose Date cell has no
				// date reuse it, and it is 0 before any date is seen.
				Long lDate = new Long(0);
				String sStartTime = null;
				// Link text up to </a>, then hh:mm, then dd-mm-yyyy, e.g. "...</a>07:45 ...
				// dd-mm-yyyy" gives time 07:45 and that date.
				Pattern pRowHasHref = Pattern
						.compile("(.*?<\\/a>)(\\d{2}:\\d{2}).*?((\\d{2}-\\d{2}-\\d{4}))");
				Pattern pRowHasHref2 = Pattern
						.compile("(.*?<\\/a>).*?((\\d{2}-\\d{2}-\\d{4}))");
				Pattern pRowHasHref3 = Pattern
						.compile("(.*?</a>)(\\d{2}:\\d{2})");
				Pattern pRowHasTimeOnly = Pattern.compile("(\\d{2}:\\d{2})");
				// The greedy leading .* makes group 1 the last hh:mm in the cell.
				Pattern pHasTime = Pattern.compile(".*(\\d{2}:\\d{2}).*");
				// Group 2 is the time in parentheses, e.g. "01:30 (02:10)" yields "02:10".
				Pattern pHasTimeZoneTime = Pattern
						.compile(".*(\\d{2}:\\d{2}).*\\((\\d{2}:\\d{2})\\).*");
				// Group 1 is the quoted argument containing "$browse" and "Details$", group 2 the
				// link text, group 3 whatever follows the link.
				Pattern pHref = Pattern
						.compile("<a href=.*?this, '(.*?\\$browse.*Details\\$[^']+)'.*?>(.*?)</a>(.*)");
				Pattern pStripHTML = Pattern.compile("(.*?)<a href=.*?>(.*?)</a>");
				// Three word characters, a comma, then the date, e.g. "Mon,dd-mm-yyyy" gives
				// "dd-mm-yyyy".
				Pattern pDate = Pattern.compile("\\w{3},(\\d{2}-\\d{2}-\\d{4})");
				
				// Non-breaking spaces become spaces, comments and images are dropped, and
				// splitting at row ends leaves one row per element.
				sRows = sContentRows.replace("&nbsp;", " ").replaceAll("<!--.*?-->", "").replaceAll("<img src=\".*?>", "").split("</tr>");
				
				int i;
				for (String rowSting : sRows) // for each row: collect the cell values and assign to a String array, which will be added to alContent
				{
					if (rowSting.contains("tableContentSeparator"))
						continue;

					if (rowSting.contains("<br>"))
					{
						rowSting = rowSting.replace("<br>", "");
					}

					// Only logs; these rows are cleaned further down.
					if (rowSting.contains("GenDec") || rowSting.contains("(cont)"))
					{
						log("found");
					}

					// Take in account, that empty cells may occur everywhere in a row
					i = 0;
					// Extra slot offset: Departure and Arrival each write place and time, shifting
					// every later column right by one.
					int iAdd = 0;
					String[] sArray = null;
					String sCommand = "";
					
					// Rows after the block-hour total are ignored.
					if (rowSting.contains("Total BH:"))
						break;
					
					// Slots no cell fills stay null; the null checks further down rely on this.
					sArray = new String[SQL.alStructure.size()];
					
					m = pCells.matcher(rowSting);
					
					while (m.find()) // for each cell...
					{
						String sVal = m.group(1);
						
						// With no date in the cell the column still gets the carried-over lDate.
						if (alHeaders.get(i).equals("Date"))
						{
							Matcher mDate = pDate.matcher(sVal);
							if (mDate.find())
							{
								lDate = TimeTools.convertDateString(mDate.group(1), planTimeZone, true);
							}
							sVal = String.valueOf(lDate);
						} 
						else if (alHeaders.get(i).equals("Departure") || alHeaders.get(i).equals("Arrival"))
						{
							//isolate Time and Location
							Matcher mDepRowHasHref = pRowHasHref.matcher(sVal);
							Matcher mRowHasHref2 = pRowHasHref2.matcher(sVal);
							Matcher mRowHasHref3 = pRowHasHref3.matcher(sVal);
							Matcher mRowHasTimeOnly = pRowHasTimeOnly.matcher(sVal);
							// Patterns go from most to least specific, since the date-only and
							// time-only forms would also match a cell holding both.
							if (mDepRowHasHref.find())
							{// extract time from web-link
								sStartTime = mDepRowHasHref.group(2) + " " + mDepRowHasHref.group(3);
								sDate = TimeTools.convertTimeString(sStartTime, lDate, planTimeZone).toString()	;					
								sVal = mDepRowHasHref.group(1);
							} 
							else if (mRowHasHref2.find())
							{// if no time is displayed in field at all
								sDate = TimeTools.convertDateString(mRowHasHref2.group(2),	planTimeZone,	true).toString();
								sVal = mRowHasHref2.group(1);							
							}
							else if (mRowHasHref3.find())
							{// if only a time follows the web-link
								sDate = TimeTools.convertTimeString(mRowHasHref3.group(2), lDate, planTimeZone).toString();
								sVal = mRowHasHref3.group(1);							
							} 
							else if (mRowHasTimeOnly.find())
							{// if there is no web-link available
								sDate = TimeTools.convertTimeString(mRowHasTimeOnly.group(1), lDate, planTimeZone).toString();
								sVal = "";
							} 
							else
							{
								// A null time here makes the place column's time slot null, which
								// drives the arrival-only merge below.
								sDate = null;
							}
						}
						else if (alHeaders.get(i).equals("BH"))
						{
							Matcher mStartTime = pHasTime.matcher(sVal);
							Matcher mStartTZTime = pHasTimeZoneTime.matcher(sVal);
							if (mStartTZTime.find())
							{
								sVal = mStartTZTime.group(2);
							} 
							else if (mStartTime.find())
							{
								sVal = mStartTime.group(1);
							}
						}

						// Every column is checked for a details link; sCommand keeps the link from
						// the last matching non-place column of the row.
						Matcher mHref = pHref.matcher(sVal);
						if (mHref.find())
						{
							sVal = mHref.group(2);
							String sInfo = mHref.group(3);
							if (!sInfo.isEmpty())
							{
								sVal += " " + sInfo;
							}
							if (!alHeaders.get(i).equals("Departure")
									&& !alHeaders.get(i).equals("Arrival"))
							{ // details link is only taken from non-place columns
								sCommand = mHref.group(1);
							}
						}
						// Keeps the text before each link and the link text, then appends the
						// tail, e.g. "A<a href=x>B</a>C" becomes "A BC".
						Matcher mStripHTML = pStripHTML.matcher(sVal);
						String sStripped = "";
						int iStripEnd = 0;
						while (mStripHTML.find())
						{
							sStripped += mStripHTML.group(1);
							String sInfo = mStripHTML.group(2);
							if (!sInfo.isEmpty())
							{
								sStripped += " " + sInfo;
							}
							iStripEnd = mStripHTML.end();
						}
						if (iStripEnd > 0)
							sVal = sStripped + sVal.substring(iStripEnd);

						// Departure and Arrival each occupy two columns (place and time)
						if (alHeaders.get(i).equals("Departure"))
						{
							// E.g. Departure at header 2 with iAdd 0: place to slot 2, time to
							// slot 3, and header 3 then writes slot 4.
							sArray[i + iAdd] = sVal;
							sArray[i + ++iAdd] = sDate;
						}
						else if (alHeaders.get(i).equals("Arrival"))
						{
							sArray[i + iAdd] = sVal;
							sArray[i + ++iAdd] = sDate;
						}
						else
							sArray[i + iAdd] = sVal;
						i++;
					} // end while(m.find()) {} foreach row
					
					// These slots are looked up by name after the cells; rosterDate must be
					// non-null because toString is called on it.
					sArray[SQL.alStructure.indexOf("command")] = sCommand;
					sArray[SQL.alStructure.indexOf("info")] = "";
					sArray[SQL.alStructure.indexOf("timestamp")] = rosterDate.toString();
					// A hotel row has no end time of its own, so it ends at this row's departure,
					// or at the carried date if that is null.
					if (alContent.size() > 0) 
					{// get row before: if it is a hotel, then put this row's departure time in as its arrival time
						String[] sArrayPreviousRow = alContent.get(alContent.size()-1);
						if (sArrayPreviousRow[SQL.alStructure.indexOf("type")].matches("H\\d{1,2}")) // if row is hotel
						{
							String sPreviousArrTime = sArray[SQL.alStructure.indexOf("dep_time")]; 
							if (sPreviousArrTime == null)
								sPreviousArrTime = String.valueOf(lDate);
							sArrayPreviousRow[SQL.alStructure.indexOf("arr_time")] = sPreviousArrTime;
							alContent.set(alContent.size()-1, sArrayPreviousRow);
						}
					}
					// A type of "H" plus one or two digits marks a hotel; its start comes from the
					// previous row's arrival, then its departure, then the carried date. The type
					// slot must have been filled by a cell.
					if (sArray[SQL.alStructure.indexOf("type")].matches("H\\d{1,2}")) // if row is hotel
					{
						if (alContent.size() > 0) // get arr/dep time of previous row
						{
							String[] sArrayPreviousRow = alContent.get(alContent.size()-1);
							String sCurArrTime = sArrayPreviousRow[SQL.alStructure.indexOf("arr_time")];
							String sCurDepTime = sArrayPreviousRow[SQL.alStructure.indexOf("dep_time")];
							
							if (sCurArrTime == null)
							{
								sCurArrTime = (sCurDepTime != null ? sCurDepTime : String.valueOf(lDate));
							}
							
							sArray[SQL.alStructure.indexOf("dep_time")] = sCurArrTime;
						}
						else
						{
							sArray[SQL.alStructure.indexOf("dep_time")] = String.valueOf(lDate);
						}
					}
					// Drops the suffix case-insensitively, e.g. "X12 (Print GenDec)" becomes
					// "X12".
					if (sArray[SQL.alStructure.indexOf("type")].toLowerCase().contains("(print gendec)"))
					{
						String sType = sArray[SQL.alStructure.indexOf("type")];
						sType = sType.substring(0, sType.toLowerCase().indexOf("(print gendec)")).trim();
						sArray[SQL.alStructure.indexOf("type")] = sType;
					}
					// For a continuation row whose dep_time lies before the current roster day,
					// the date column is moved to the day of dep_time; dep_time must hold a number
					// here or parseLong throws.
					if (sArray[SQL.alStructure.indexOf("type")].contains("(cont)"))
					{
						String sType = sArray[SQL.alStructure.indexOf("type")];
						sType = sType.substring(0, sType.indexOf("(cont)")).trim();
						sArray[SQL.alStructure.indexOf("type")] = sType;
						long lDepTime = Long.parseLong(sArray[SQL.alStructure.indexOf("dep_time")] );
						if (lDate > lDepTime)
						{
							sType = String.valueOf(TimeTools.s_getDayMillis(lDepTime, planTimeZone));
							sArray[SQL.alStructure.indexOf("date")] = sType;
						}
					}
					// An arrival-only row is folded into the previous row when that row lacks an
					// arrival time; if it already has one, the row is dropped rather than added.
					if (alContent.size() > 0 && sArray[SQL.alStructure.indexOf("arr_time")] != null && sArray[SQL.alStructure.indexOf("dep_time")] == null)
					{
						// arrival-only row: merge into the previous row
						String[] sParentOfArrivalRow = alContent.get(alContent.size()-1);
						if (sParentOfArrivalRow[SQL.alStructure.indexOf("arr_time")] == null)
						{
							sParentOfArrivalRow[SQL.alStructure.indexOf("arr_time")] = sArray[SQL.alStructure.indexOf("arr_time")];
							if (sParentOfArrivalRow[SQL.alStructure.indexOf("arr_place")].isEmpty())
								sParentOfArrivalRow[SQL.alStructure.indexOf("arr_place")] = sArray[SQL.alStructure.indexOf("arr_place")];
							alContent.set(alContent.size()-1, sParentOfArrivalRow);
						}
					}
					else
					{
						alContent.add(sArray);
					}
				} // foreach row
			} // if(alHeaders.size() > 0)
		}

		return alContent;
	}

	/**
	 * Returns JSON of a hotel table as one key-to-value object, JSON of a crew table as an array
	 * of header-keyed row maps, or a DETAILS_ERROR message for any other page.
	 */
	static String extractDetails(String portalHTML)
	{
		String sResult = "";

		if (portalHTML.contains("Hotel Information</b>"))
		{
			String sTmp = portalHTML
					.substring(portalHTML.indexOf("Hotel Information</b>"));
			int iStart = sTmp.indexOf("<tbody>");
			int iEnd = sTmp.indexOf("</table>");
			if (iStart > 0 && iEnd > iStart)
			{
				sTmp = sTmp.substring(iStart, iEnd);
				sTmp = sTmp.replace("&nbsp;", "");
				sTmp = sTmp.replace("\n", "");
				// The first cell of a row is the key, later non-empty cells join with newlines;
				// rows with no value are skipped, and a repeated key overwrites the earlier value
				// in its first position.
				String sArrRows[] = sTmp.split("</tr>");
				Matcher mCell;
				Map<String, String> mHotel = new LinkedHashMap<String, String>();
				String sKey = "", sValue = "";
				for (String slRow : sArrRows)
				{
					int iCell = 0;
					mCell = Pattern.compile("<td.*?>(.*?)</td>").matcher(slRow);
					sValue = "";
					while (mCell.find())
					{
						String sCell = mCell.group(1);
						sCell = sCell.replaceAll("<br>", "");
						sCell = sCell.replaceAll("</?b>", "");
						if (iCell == 0)
						{
							sKey = sCell;
						} 
						else
						{
							if (!sCell.isEmpty())
							{
								if (!sValue.isEmpty())
									sValue += "\n";
								sValue += sCell;
							}
						}
						iCell++;
					}
					if (!sValue.isEmpty())
					{
						mHotel.put(sKey, sValue);
					}
				}
				sResult = new Gson().toJson(mHotel);
			} 
			else
				sResult = DETAILS_ERROR
						+ ": couldn't find hotel table";
		} 
		else if (portalHTML.contains("Crew Composition "))
		{
			// extract header names
			int iHdrStart = portalHTML.indexOf("<!-- table headers -->");
			int iHdrEnd = portalHTML.indexOf("<!-- table content -->");
			// The header part must lie between the header and content markers, both found after
			// position 0.
			if (iHdrStart > 0 && iHdrEnd > iHdrStart)
			{
				String sHeaderRow = portalHTML.substring(iHdrStart, iHdrEnd);
				ArrayList<Map<String, String>> 	alCrew = new ArrayList<Map<String, String>>();

				Matcher mHeaderCell = Pattern.compile("<div.*?>(.*?)</div>")
						.matcher(sHeaderRow);
				ArrayList<String> alKeys = new ArrayList<String>();
				String sTmp = "";
				while (mHeaderCell.find())
				{
					String sCell = mHeaderCell.group(1);
					alKeys.add(sCell);
					sTmp += sCell + "|";
				}
				sTmp += "\n";

				// extract content
				int iStart = portalHTML.indexOf("<!-- table content -->");
				if (iStart > 0)
				{
					iStart += "<!-- table content -->".length();
					sTmp = portalHTML.substring(iStart);
					int iEnd = sTmp.indexOf("<!-- end view all row -->");
					if (iEnd > 0 && iEnd < sTmp.length())
					{
						String sContentRows = sTmp.substring(0, iEnd);
						sContentRows = sContentRows.replace("&nbsp;", "");
						String sArrRows[] = sContentRows.split("</tr>");
						Map<String, String> mCrewRow;
						for (String slRow : sArrRows)
						{
							Matcher mContentCell = Pattern.compile(
									"<td.*?>(.*?)</td>").matcher(
									slRow.replace("\n", ""));
							mCrewRow = new LinkedHashMap<String, String>();
							while (mContentCell.find())
							{
								String sCell = mContentCell.group(1);
								// Cells beyond the header count share the key "n/a", so each
								// overwrites the last and the map stops growing.
								String sKey = (mCrewRow.size() < alKeys.size()) ? alKeys
										.get(mCrewRow.size()) : "n/a";
								// A cell that is exactly a link around six digits and an uppercase
								// letter is reduced to that code.
								Matcher mCP = Pattern.compile(
										"<a href=.*?>(\\d{6}[A-Z])</a>")
										.matcher(sCell);
								if (mCP.matches())
								{
									sCell = mCP.group(1);
								}
								sCell = sCell.replaceAll("</?b>", "");
								mCrewRow.put(sKey, sCell); // add entry to the row-map
								sResult += sCell + "|";
							}
							// Split pieces with no cells, such as the tail after the last row, add
							// no map.
							if (!mCrewRow.isEmpty())
							{
								sResult += "\n";
								alCrew.add(mCrewRow);
							}
						}
						sResult = new Gson().toJson(alCrew);
						log("break");
					} 
					else
						sResult = DETAILS_ERROR
								+ ": portal returned incomplete crew table (iEnd = "+ iEnd +")";
				} 
				else
					sResult = DETAILS_ERROR
							+ ": portal returned incomplete crew table (iStart = "+ iStart +")";
			} 
			else
			{
				sResult = DETAILS_ERROR + ": couldn't find crew table";
			}
		} 
		else
			// unknown contents
			sResult = DETAILS_ERROR + ": unknown type of details";

		if (sResult.isEmpty())
			sResult = DETAILS_ERROR + ": no details found";
		
		return sResult;
	}

	/**
	 * Returns 1 when the plan period's dates both parse and a Plan Time value is present,
	 * otherwise -1.
	 */
	private int ExtractHeader()
	{
		// =========== Extract Header =========
		Matcher m = Pattern.compile("User;(\\w+);(\\w+),\\s*(\\w+)")
				.matcher(csv);
		if (m.find())
		{
			String sCrewID = m.group(1);
			String sSurname = m.group(2);
			String sFirstName = m.group(3);
		}

		String sStart = "", sEnd = "", sTmp;
		m = Pattern.compile("Plan Period;(\\d{2}-\\d{2}-\\d{4});(\\d{2}-\\d{2}-\\d{4})").matcher(csv);
		if (m.find())
		{
			sStart = m.group(1);
			sEnd = m.group(2);
		}

		m = Pattern.compile("Plan Time;([^;\\r\\n]+)").matcher(csv);
		String sTimeMode = "";
		if (m.find())
		{
			sTimeMode = m.group(1).trim();
		}

		sTmp = "";
		m = Pattern.compile("Exported;(\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2})").matcher(csv);
		if (m.find())
		{
			sTmp = m.group(1);
		}

		// "Local Dep/Arr" selects the device's default zone; any other or missing mode falls back
		// to UTC.
		if (sTimeMode.equals(TIME_UTC))
		{
			planTimeZone = TimeZone.getTimeZone(TIME_UTC);
			sp_editor.putString(PLAN_TIME, TIME_UTC);
		} 
		else if (sTimeMode.equals(TIME_LCL))
		{
			planTimeZone = TimeZone.getDefault();
			sp_editor.putString(PLAN_TIME, TIME_LCL);
		} 
		else
		{
			planTimeZone = TimeZone.getTimeZone(TIME_UTC);
			sp_editor.putString(PLAN_TIME, TIME_UTC);
		}
		
		Long lStartDate = null, lEndDate = null;
		// Dates are parsed in the plan zone, so the stored millis are midnight of those days in
		// that zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		sdf.setTimeZone(planTimeZone);
		try 
		{
			lStartDate = (Long) sdf.parse(sStart).getTime();
			lEndDate = (Long) sdf.parse(sEnd).getTime();
			sp_editor.putLong(START_DATE, lStartDate);
			sp_editor.putLong(END_DATE, lEndDate);
			// Reached only when both dates parse; after a ParseException the plan time put above
			// stays uncommitted on the shared editor.
			sp_editor.commit();
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		int iResult = 1;
		if (lStartDate == null)
			iResult = -1;
		if (lEndDate == null)
			iResult = -1;
		if (sTimeMode.length() == 0)
			iResult = -1;
		
		return iResult;
	}
	
	public static void log(String msg)
	{
		// Routes every message through the main activity's log writer under LOG_TAG.
		Activity_Main.writelog(LOG_TAG, msg);
	}
}
