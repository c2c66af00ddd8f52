/*
 * Turns roster HTML event blocks into SqlDataAIMS records and writes them to the database.
 * addEventHtml appends each event's HTML, with any crew HTML joined behind CREW_TAG, to a list
 * that is persisted as JSON in shared preferences, and loadData reads that list back. processData
 * splits every entry, parses it through addEvent(String, String), then stores the collected
 * records through SQL and logs a tally of the outcomes. The private addEvent overload builds each
 * record and updates lPreviousEndTime and sCurLocation, so the order of events changes the results
 * for rest blocks and for default departure places. The static log helpers rely on the editor and
 * context that the constructor sets.
 */
package com.raldatix.dutydroid.tools;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.AirportInfo;
import com.raldatix.dutydroid.DataClass;
import com.raldatix.dutydroid.R;
import com.raldatix.dutydroid.SQL;
import com.raldatix.dutydroid.aims.ProcessMain;
import com.raldatix.dutydroid.aims.ProcessTools;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessTops {
    static final String
            CLASS_ITEM_START_DATE_UTC = "itemStartDateUTC",
            CLASS_ITEM_START_DATE = "itemStartDate",
            CLASS_ITEM_START_TIME = "itemStartTime",
            CLASS_ITEM_END_DATE = "itemEndDate",
            CLASS_ITEM_END_TIME = "itemEndTime",
            CLASS_DUTY_REPORT_DATE = "dutyReportDate",
            CLASS_DUTY_SIGN_OUT_DATE = "dutySignOutDate",
            CLASS_DUTY_ICON = "duty-icon",
            CLASS_DUTY_TITLE = "duty-Title",
            CLASS_DUTY_DURATION = "duty-duration",
            CLASS_DUTY_PROGRAM_INFO = "duty-programInfo";
    /**
     * Separator between an event's HTML and its crew HTML. processData splits at the first
     * occurrence, so everything after the first tag is treated as crew HTML.
     */
    static final String CREW_TAG = "\n|CREW|\n";
    /**
     * Latest time seen so far, taken from the end, start or date of each record added. Rest blocks
     * use it as their start and as the base for their end time.
     */
    long lPreviousEndTime = 0;
    /**
     * Location carried from one event to the next. It is used as the departure place when a duty
     * title names no route, and as the hotel place for rest blocks.
     */
    String sCurLocation = "DOH";
    static final String LOG_TAG = "PROCESSTOPS";

    SharedPreferences savedData;
    /**
     * Static, so ProcessRosterLog and addWarningWithLogTag can only write after a ProcessTops has
     * been constructed.
     */
    static SharedPreferences.Editor sp_editor;
    static String sPhase = "init..";
    /**
     * Static accumulators that grow across calls and instances. The full text is rewritten to
     * preferences on every log call.
     */
    static String processroster_log = "", processroster_wrn = "", processroster_err = "";
    /**
     * Run stamp. It is put on every record and passed to deleteDuties after the stores. The
     * putLong below is only written when a later commit on the same editor runs.
     */
    long lTimestamp;
    public ProcessTops(Context ctx_) {
        mCtx = ctx_;
        savedData = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
        lTimestamp = new Date().getTime();
        sp_editor.putLong("timestamp", lTimestamp);

        myTimeTools = new TimeTools(mCtx);
        myAirportInfo = new AirportInfo(mCtx);
        // Local zone used when parsing the local report and sign-out dates and the start time of
        // day events.
        tzDOH = myAirportInfo.getAirportTimeZone("DOH");
        tzUTC = TimeZone.getTimeZone("UTC");

        alEvents = new ArrayList<>();
        alEventsHtml = new ArrayList<>();
    } // ProcessTops Constructor - initialize various SavedData variables.

    /**
     * Each call re-serializes the whole list and commits it, so the stored copy always matches the
     * in-memory list.
     */
    public void addEventHtml(String eventHTML, String eventCrewHTML) {
        // Crew HTML is appended only when present, so entries without crew contain no tag and
        // processData passes them an empty crew string.
        if(!eventCrewHTML.isEmpty()) {
            eventHTML += CREW_TAG;
            eventHTML += eventCrewHTML;
        }
        alEventsHtml.add(eventHTML);
        String json = new Gson().toJson(alEventsHtml);
        sp_editor.putString("QtrEventsHtmlGson", json).commit();
    }

    public void loadData() {
        String json = savedData.getString("QtrEventsHtmlGson", "");
        alEventsHtml = new Gson().fromJson(json, ArrayList.class);

    }
    public static class ProcessException extends Exception {
        public ProcessException() {
        }

        public ProcessException(String message) {
            super(message);
        }
    }
    SQL mySQL;
    static Context mCtx;
    TimeTools myTimeTools;
    AirportInfo myAirportInfo;
    ProcessTools myProcessTools;
    TimeZone tzDOH, tzUTC;
    ArrayList<DataClass.SqlDataAIMS> alEvents;
    ArrayList<String> alEventsHtml;

    /**
     * Parses every stored entry first and touches the database only afterwards. The returned
     * string holds the raw HTML of events that failed to parse, plus the message of any
     * ProcessException.
     */
    public String processData() {
        String sLog = "";

        try {
            for (String sEventHtml : alEventsHtml) {
                log("adding event: " + alEventsHtml.indexOf(sEventHtml) + " / " + alEventsHtml.size());
                String sEvent, sCrewHtml;
                // Splits at the first tag. The part before it becomes the event HTML and the part
                // after it becomes the crew HTML, mirroring how addEventHtml joins them.
                if(sEventHtml.contains(CREW_TAG)) {
                    sEvent = sEventHtml.substring(0, sEventHtml.indexOf(CREW_TAG));
                    sCrewHtml = sEventHtml.substring(sEventHtml.indexOf(CREW_TAG)+CREW_TAG.length());
                    sEventHtml = sEvent;

                }
                else
                    sCrewHtml = "";
                try {
                    // Any exception from parsing one event is caught here. That event's HTML is
                    // added to the returned text and the loop continues with the next entry.
                    addEvent(sEventHtml, sCrewHtml);
                } catch (Exception e) {
                    log("error processing event: ");
                    sLog += "unable to prosess event:\n### ### ###\n" + sEventHtml + "\n### ### ###";

                }
            }
            mySQL = new SQL(mCtx);
            // An empty result reaches SetErr, which throws. The outer catch turns that throw into
            // text in the returned string, so nothing is stored and nothing is deleted.
            if(alEvents != null && alEvents.size() > 0) {
                int dbStatus;
                int[] iDbResult = new int[]{0,0,0,0}; // 0 = database error, 1 = no change (duplicate), 2 = updated, 3 = new entry

                ContentValues cv;
                for(int i = 0; i < alEvents.size(); i++) {
                    DataClass.SqlDataAIMS sdAIMS = alEvents.get(i);
                    log("adding event: " + sdAIMS.sType + " " + sdAIMS.sDetails
                            + ", Date: " + TimeTools.s_Long2ShortDate(sdAIMS.lDate, tzUTC) + ", Dep: " + myTimeTools.Long2ddMMyyHHmm(sdAIMS.lDepTime) + ", Arr: " + myTimeTools.Long2ddMMyyHHmm(sdAIMS.lArrTime));
                    cv = mySQL.createCV_AIMS(sdAIMS);
                    dbStatus = mySQL.putDuty(cv);
                    if(dbStatus<0)
                        log("db error: " + sdAIMS.toString());
                    iDbResult[dbStatus+1]++; // fail -1 -> field 0, unchanged 0 -> field 1, updated 1 -> field2, new 2 -> field3
                } // each new Event
                log(String.format("Database summary:\r\n" +
                                "%3d error(s)\r\n" +
                                "%3d unchanged events\r\n" +
                                "%3d updated events\r\n" +
                                "%3d new events\r\n" +
                                "----------------------", iDbResult[0],iDbResult[1],iDbResult[2],iDbResult[3]));

                // Passes this run's stamp, the same value carried by every record built above, and
                // logs the count that deleteDuties returns.
                log(String.format("%3d entries deleted.", mySQL.deleteDuties(lTimestamp)));
            } // something extracted
            else
                SetErr("No dutie entries extracted.");
        } catch (ProcessException e) {
            sLog += "\n# process exception #";
            sLog += "\n" + e.getMessage();
            sLog += "\n\n";
            sLog += "\n" + e.getCause();
        } finally {
            // Runs on success and on ProcessException alike, so the database and airport helpers
            // are closed once per processData call.
            if(mySQL != null)
                mySQL.close();
            if(myAirportInfo != null)
                myAirportInfo.close();
        }
        return sLog;
    }

    /**
     * Regexes for the crew HTML, applied in order: one whole crew member block, the rank text
     * inside the icon span, the metadata block, and then each span's text inside that block.
     */
    final String TEMPLATE_CREW_MEMBER =
            "<div class=\"ros-crw-data-block ros-block-f-child.*?\">(.*?<div style=\"clear:both;\"><\\/div>)<\\/div>",
            TEMPLATE_ICON = "<span class=\\\"ros-icon-sub ros-icon-sub-clr[^>]*?>([^<]*?)<\\/span>",
            TEMPLATE_METADATA = "<div class=\"ros-crw-data ros-crw-meta-data\">(.*?<\\/div>)<\\/div>",
            TEMPLATE_SPAN = "<span[^>]*>([^>]*)<\\/span>";

    /**
     * Returns a JSON array holding one map per crew member, with keys in the order Rank, TLC,
     * Remarks, Name. Any exception leaves the result as "error extracting crew". An input with no
     * matching block yields "[]".
     */
    String getCrewRecord(String sHtmlCrewDetails) {
        String sResult = "error extracting crew";
        try
        {
            ArrayList<Map<String, String>> aslCrew = new ArrayList<Map<String,String>>();
            String sIcon, sMetadata;
            String s_Crew_Rank, s_Crew_Name, s_Crew_TLC, s_Crew_Remark;

            Pattern pattern = Pattern.compile(TEMPLATE_CREW_MEMBER);
            Matcher matcher = pattern.matcher(sHtmlCrewDetails);

            while (matcher.find()) {
                // Values are reset for each member, so a member whose metadata does not match gets
                // empty fields instead of the previous member's.
                s_Crew_Rank = s_Crew_Name = s_Crew_TLC = s_Crew_Remark = "";
                sIcon = matcher.group(1); // html block of one crew member
                Matcher matcher2 = Pattern.compile(TEMPLATE_ICON).matcher(sIcon);
                s_Crew_Rank = matcher2.find() ? matcher2.group(1) : "";
                Matcher matcher3 = Pattern.compile(TEMPLATE_METADATA).matcher(sIcon);
                if (matcher3.find()) {
                    sMetadata = matcher3.group(1);
                    Pattern pattern4 = Pattern.compile(TEMPLATE_SPAN);
                    Matcher matcher5 = pattern4.matcher(sMetadata);
                    ArrayList<String> alm = new ArrayList<>();
                    while (matcher5.find())
                        alm.add(matcher5.group(1));
                    // At least two spans are needed. The name comes from the first span and the
                    // remark from the third when it exists. For example, "NAME (ABC)" gives TLC
                    // "ABC" and a name trimmed to "NAME".
                    if(alm.size()>=2) {
                        s_Crew_Name = alm.get(0);
                        if (s_Crew_Name.contains("(") && s_Crew_Name.contains(")")) {
                            s_Crew_TLC = s_Crew_Name.substring(s_Crew_Name.indexOf("(") + 1, s_Crew_Name.indexOf(")"));
                            s_Crew_Name = s_Crew_Name.substring(0,s_Crew_Name.indexOf("("));
                        }
                        else
                            s_Crew_TLC = "";

                        s_Crew_Remark = alm.size() > 2 ? alm.get(2) : "";
                    }
                }
                Map<String, String> map= new LinkedHashMap<>();
                map.put("Rank", s_Crew_Rank.trim());
                map.put("TLC", s_Crew_TLC);
                map.put("Remarks", s_Crew_Remark);
                map.put("Name", s_Crew_Name.trim());
                aslCrew.add(map);
            }
            sResult = new Gson().toJson(aslCrew);
            }
        catch (Exception e){}

        return sResult;
    }

    /**
     * Handles two kinds of block, told apart by CSS class: duty blocks and grey rest blocks. HTML
     * matching neither adds nothing. Each record it creates goes through the private overload, so
     * the shared location and end-time state advance here.
     */
    void addEvent(String sEventHTML, String sEventCrewHTML) {

        // Crew JSON is attached only to the main duty record or rest record, never to the C/I or
        // C/O records.
        String sInfo = sEventCrewHTML.isEmpty()? "" : getCrewRecord(sEventCrewHTML);
        if(sEventHTML.contains("class=\"ros-duty-blocks")) { // not class="ros-duty-blocks" -> class="ros-duty-blocks ng-scope">
            // Collects the text of every div into a map keyed by its class attribute. If a class
            // repeats, the later div's text overwrites the earlier one.
            Pattern pattern = Pattern.compile("<div class=\"([^\"]+)\"[^>]+>([^<]*)<\\/div>");
            Matcher matcher = pattern.matcher(sEventHTML);

            log("--- extracting duty block data ---");
            Map<String, String> map = new HashMap<>();
            while (matcher.find()) {
                String sKey = matcher.group(1);
                String sValue = matcher.group(2);
                map.put(sKey, sValue);
            } // process map data
            log("--- --- ---");


            // report and sign-out times
            String sReportTime, sSignOutTime, sTimestamp;
            sReportTime = "";
            sSignOutTime = "";
            pattern = Pattern.compile("<span class=\"[^\"]+report-signout\"><span>([^<]+)<\\/span><span[^>]+>([^<]+)<\\/span><\\/span>");
            matcher = pattern.matcher(sEventHTML);
            String sReportSignOut;
            // Only the labels "REPORT @" and "SIGNOUT @" are used. Any other label is logged and
            // ignored, and a repeated label keeps the last time found.
            while (matcher.find()) {
                sReportSignOut = matcher.group(1).trim();
                sTimestamp = matcher.group(2).trim();
                if (sReportSignOut.equals("REPORT @"))
                    sReportTime = sTimestamp;
                else if (sReportSignOut.equals("SIGNOUT @"))
                    sSignOutTime = sTimestamp;
                else
                    log("unknown Ci/Co match: " + sReportSignOut + " - " + sTimestamp);
            } // while
            // duty hover data
            String sFlightInfo, sHover, sHoverClass, lastSFlightInfo, sFlightAircraft;
            sFlightInfo = sHover = sHoverClass = lastSFlightInfo = "";
            ArrayList<String> alHoverClass, alHover, alFlightInfo;
            Map<String, String> mashHover = new HashMap<>();
            alHoverClass = new ArrayList<>();
            alHover = new ArrayList<>();
            alFlightInfo = new ArrayList<>();
            pattern = Pattern.compile("<span class=\"([^\"]+)\"\\stitle=\"([^\"]+)\">([^<]+)<\\/span>");
            matcher = pattern.matcher(sEventHTML);
            sFlightInfo = ""; sFlightAircraft = "";
            while (matcher.find()) {
                sHoverClass = matcher.group(1);
                sHover = matcher.group(2);
                sFlightInfo = matcher.group(3);
                alHoverClass.add(sHoverClass);
                alHover.add(sHover);
                alFlightInfo.add(sFlightInfo);
                // Spans with class "lowtext uptext-3" hold the flight line, and the last one wins.
                // Every other titled span adds "text: title" to sFlightAircraft, joined by ", ",
                // and is recorded once per text in mashHover.
                if(!sHoverClass.equals("lowtext uptext-3")) {
                    if(!mashHover.containsKey(sFlightInfo))
                        mashHover.put(sFlightInfo, sHover);
                    else
                        log("symbol already contained: " + sFlightInfo + ": " + sHover);

                    if(!sFlightAircraft.isEmpty())
                        sFlightAircraft += ", ";
                    sFlightAircraft += sFlightInfo + ": " + sHover;
                }
                else
                    lastSFlightInfo = sFlightInfo;
            }

            String sType = "??", sDetails = "";
            String sDepPlace, sArrPlace, sAC;
            sDepPlace = sArrPlace = sAC = "";

            if(!lastSFlightInfo.isEmpty()) {
                // The flight line must split on "|" into exactly three parts. For example, "a | b
                // | c" gives details "a" and aircraft "c (b)". When the middle part is empty the
                // aircraft is just "c". Any other part count leaves the defaults.
                String[] saFlightInfo = lastSFlightInfo.split("\\|");
                if(saFlightInfo.length == 3) {
                    sDetails = saFlightInfo[0].trim();
                    String sAcDetail = saFlightInfo[1].trim();
                    sAC = saFlightInfo[2].trim();

                    if(!sAcDetail.isEmpty()) {
                        if(!sAC.isEmpty())
                            sAC += " ";
                        sAC += "(" + sAcDetail + ")";
                    } // if aircraft type

                }
            }

            String sDutyIcon, sItemStartTime, sItemEndTime, sDutyTitle, sDutyDuration;
            String sItemStartDateUTC, sItemStartDate, sItemEndDate, sReportDate, sSignOutDate;
            long lItemStartDatetUTC, lReportTime, lSignOutTime;

            // A class that is absent from the block gives null. The isEmpty or equals calls that
            // follow then throw, and processData's per-event catch skips the event.
            sDutyIcon = map.get(CLASS_DUTY_ICON);
            sItemStartTime = map.get(CLASS_ITEM_START_TIME);
            sItemEndTime = map.get(CLASS_ITEM_END_TIME);
            sDutyTitle = map.get(CLASS_DUTY_TITLE);
            sDutyDuration = map.get(CLASS_DUTY_DURATION);
            sItemStartDateUTC = map.get(CLASS_ITEM_START_DATE_UTC);
            sItemStartDate = map.get(CLASS_ITEM_START_DATE);
            sItemEndDate = map.get(CLASS_ITEM_END_DATE);
            sReportDate = map.get(CLASS_DUTY_REPORT_DATE);
            sSignOutDate = map.get(CLASS_DUTY_SIGN_OUT_DATE);

            // event date, replaced by the duty date for all day events
            if(!sItemStartDateUTC.isEmpty())
                lItemStartDatetUTC = TimeTools.convertQatarTimeString(sItemStartDateUTC, 0L, tzUTC);
            else
                lItemStartDatetUTC = 0;

            boolean b_DayEvent;
            String sDateStringUTC;
            String sFusedTimeString, s0;
            long lDepTime, lArrTime; // final times

            sFusedTimeString = "";
            s0 = "";

            b_DayEvent = false;


            if(!sDutyDuration.isEmpty()) {
                // A single-day duration such as "07 Jun" is fused with the UTC start date into s0
                // and marks a day event. A range such as "02 - 03 Jul" is accepted without change,
                // and any other format is only logged.
                if(sDutyDuration.matches("\\d{2}\\s[a-zA-Z]{3}")) { // "07 Jun"
                    s0 = TimeTools.fuseQatarDateStrings(sItemStartDateUTC, sDutyDuration);
                    TimeTools.convertQatarTimeString(s0, 0L, tzUTC);
                    b_DayEvent = true;
                } else if (!sDutyDuration.matches("\\d{2}\\s-\\s\\d{2}\\s[a-zA-Z]{3}")) // "02 - 03 Jul" is known
                    log("unknown duty duration:  " + sDutyDuration);
            } // if duty duration is given!

            // With no start time, a day event takes its record date from s0 read as UTC and its
            // departure time from s0 read in local time. Otherwise the departure time is 0.
            // b_DayEvent ends up true in both cases.
            if(sItemStartTime.isEmpty()) {
                if(b_DayEvent) {
                    lItemStartDatetUTC = TimeTools.convertQatarTimeString(s0, 0L, tzUTC);
                    lDepTime = TimeTools.convertQatarTimeString(s0, 0L, tzDOH);
                } else {
                    log("cannot set start time for all day event?!");
                    lDepTime = 0;
                }
                b_DayEvent = true;
            }
            else {
                // With a start time, the time is fused with the UTC start date and read as UTC,
                // and the event is treated as timed. A fusion that fails gives a departure time of
                // 0.
                sFusedTimeString = TimeTools.fuseQatarTimeStrings(sItemStartDateUTC, sItemStartTime);

                if(sFusedTimeString.isEmpty()) {
                    log("error extracting start time!");
                    lDepTime = 0;
                }
                else
                    lDepTime = TimeTools.convertQatarTimeString(sFusedTimeString, 0L, tzUTC);
                b_DayEvent = false;
            }
            if(sItemEndTime.isEmpty()) {
                log("event has no end time");
                lArrTime = 0;
            }
            else {
                // The end time is fused with the end date, so an arrival after midnight falls on
                // the next day.
                sFusedTimeString = TimeTools.fuseQatarTimeStrings(sItemEndDate, sItemEndTime);

                if(!sFusedTimeString.isEmpty())
                    lArrTime = TimeTools.convertQatarTimeString(sFusedTimeString, 0L, tzUTC);
                else {
                    log("error extracting end time! ");
                    lArrTime = 0;
                }

            }

            // Report and sign-out times are fused with the start and end dates respectively before
            // they are converted.
            if(!sReportTime.isEmpty())
                sReportTime = TimeTools.fuseQatarTimeStrings(sItemStartDate, sReportTime);
            if(!sSignOutTime.isEmpty())
                sSignOutTime = TimeTools.fuseQatarTimeStrings(sItemEndDate, sSignOutTime);

            if(!sReportTime.isEmpty()) {
                sDateStringUTC = sReportTime;
                lReportTime = TimeTools.convertQatarTimeString(sDateStringUTC, 0L, tzUTC);
                // The local report date is parsed only as a cross-check. A mismatch is logged and
                // lReportTime keeps the value parsed above.
                if(!sReportDate.isEmpty()) {
                    long lTempReport = TimeTools.convertQatarTimeString(sReportDate, 0L, tzDOH);
                    if(lReportTime != lTempReport)
                        log("not equal: " + lReportTime + " vs. " + lTempReport);
                }
            }
            else
                lReportTime = 0;

            if(!sSignOutTime.isEmpty()) {
                sDateStringUTC = sSignOutTime;
                lSignOutTime = TimeTools.convertQatarTimeString(sDateStringUTC, 0L, tzUTC);
                if(!sSignOutDate.isEmpty()) {
                    long lTempCo = TimeTools.convertQatarTimeString(sSignOutDate, 0L, tzDOH);
                    if(lSignOutTime != lTempCo)
                        log("Co not equal: " + lSignOutTime + " vs. " + lTempCo);
                }
            }
            else
                lSignOutTime = 0;

            // duty type from the duty icon; the remaining icon text goes to the remark
            if(sDutyIcon.equals("FLT")) {
                sType = "FLT";
                sDutyIcon = "";
            } else if(sDutyIcon.equals("OFF")) { // day off
                sDetails = sDutyTitle;
                sType = "ABS";
                sDutyIcon = "";
            } else if (sDutyIcon.matches("[A-Z]LVE")) {
                sDetails = sDutyIcon;
                sType = "ABS";
            } else if (sDutyIcon.matches("[A-Z]SBY") || sDutyIcon.equals("GrdTrng")) {
                sDetails = sDutyTitle;
                sType = "GND";
            } else {
                log("unknown duty icon: " + sDutyIcon);
                sDetails = sDutyIcon;
                sDutyIcon = "";
            }

            // A title such as "DOH - DEL" gives both places. Any other title departs from the
            // location left by the previous record and leaves the arrival empty.
            if(sDutyTitle.matches("[A-Z]{3}\\s-\\s[A-Z]{3}")) {
                // e.g. "DOH - DEL"
                sDepPlace = sDutyTitle.substring(0,3);
                sArrPlace = sDutyTitle.substring(sDutyTitle.length()-3);
            } else {
                sDepPlace = sCurLocation;
            }

            // Check-in and check-out become separate zero-length records that are added before the
            // duty itself. Each one moves lPreviousEndTime to its time when that time is later.
            if (lReportTime > 0) {
                long ldate = TimeTools.s_getDayMillis(lReportTime, tzUTC);
                addEvent(ldate, "", lReportTime, 0L, false, "C/I", "", "","", "","", "", "", "", lTimestamp);
            }
            if (lSignOutTime > 0) {
                long ldate = TimeTools.s_getDayMillis(lSignOutTime, tzUTC);
                addEvent(ldate, "", lSignOutTime, 0L, false, "C/O", "", "","", "","", "", "", "", lTimestamp);
            }

            long ldate = TimeTools.s_getDayMillis(lDepTime, tzUTC);
            // The icon is passed as the remark and the hover text as the second remark, so the
            // merge rules in the overload decide where the hover text ends up.
            addEvent(lItemStartDatetUTC, "", lDepTime, lArrTime, b_DayEvent, sType, sDetails, sDutyIcon, sDepPlace, sArrPlace, sFlightAircraft, sInfo, "", sAC, lTimestamp);


        } else if (sEventHTML.contains("class=\"ros-rest ros-rest-brdr ros-bg-grey\"")) { // rest block
            // Rest blocks are read span by span. Date-range spans are recognised but ignored,
            // "rest" sets the type to HTL, the span after "@" holds the hotel details, and a span
            // starting with "for" holds the duration.
            Pattern pattern = Pattern.compile("<span[^>]*>([^<]*)<\\/span>");
            Matcher matcher = pattern.matcher(sEventHTML);
            String sRegex = "(\\d{2})\\s-\\s(\\d{2})\\s([a-zA-Z]{3})";
            String sRegex2 = "(\\d{2})\\s([a-zA-Z]{3})\\s-\\s(\\d{2})\\s([a-zA-Z]{3})"; // "29 Jun - 02 Jul"

            ArrayList<String> restArray = new ArrayList<>();
            String sTimeDuration, sType, sTemp, sHoteldetails;
            sTimeDuration = sHoteldetails = "";
            sType = "??";
            long lEndTimestamp = 0;
            while (matcher.find()) {
                sTemp = matcher.group(1).trim();
                restArray.add(sTemp);
                if (sTemp.matches(sRegex)) { // "02 - 03 Jul"
                } else if (sTemp.matches(sRegex2)) { // "29 Jun - 02 Jul"
                }
                else if(sTemp.toLowerCase().equals("rest")) {
                    sType = "HTL";
                }
                else if (restArray.size()>1 && restArray.get(restArray.size() - 2).equals("@"))
                    sHoteldetails = sTemp;
                else if (sTemp.startsWith("for"))
                    sTimeDuration = sTemp.substring(3);
            }
            Integer iHours, iMinutes;
            long durationMillis;

            pattern = Pattern.compile("(\\d+):(\\d{2})\\sHrs");
            matcher = pattern.matcher(sTimeDuration);
            if (matcher.find()) {
                iHours = Integer.parseInt(matcher.group(1));
                iMinutes = Integer.parseInt(matcher.group(2));
                // For example, "12:30 Hrs" gives 12·3,600,000 + 30·60,000 = 45,000,000 ms.
                durationMillis = iHours * 60 * 60 * 1000 + iMinutes * 60 * 1000l;
                // The end time is the previous end plus the duration. It stays 0 when no earlier
                // record has set lPreviousEndTime or when no duration matched.
                lEndTimestamp = lPreviousEndTime;
                if(lEndTimestamp > 0)
                    lEndTimestamp += durationMillis;
            }
            boolean bAllDay = false;
            String sHotel;
            // Hotel details make the rest an all-day record placed at the current location.
            // Without them the place and the details are both empty.
            if (!sHoteldetails.isEmpty()) {
                bAllDay = true;
                sHotel = sCurLocation;
                log("found hotel: " + restArray.toString());
            } else
                sHotel = sHoteldetails = "";

            long ldate = TimeTools.s_getDayMillis(lPreviousEndTime, tzUTC);
            // The rest starts one second after the previous end and is dated by the day of that
            // previous end.
            addEvent(ldate, "", lPreviousEndTime+1000, lEndTimestamp, bAllDay, sType, "", "", sHotel, "", sHoteldetails, sInfo, "", "", lTimestamp);
        }
    }

    /**
     * Builds one record, appends it to alEvents, and updates the time and location state that the
     * next event reads.
     */
    private int addEvent(Long date, String sColour, Long lStartTime, Long lEndTime, boolean allDay, String sType, String sDetails, String sRemark,
                       String sDepPlace, String sArrPlace, String sRemark1, String sInfo, String sRank, String sAC, Long timestamp) {
        Long isDate = date;
        // A timed event whose start falls on a later UTC day than the given date is re-dated to
        // that day. All-day events keep the date they were given.
        if(ProcessTools.s_getDayUTC(lStartTime)> date && !allDay) { // if departure is past midnight (utc) so should the date
            isDate = ProcessTools.s_getDayUTC(lStartTime);
        }

        DataClass.SqlDataAIMS sdAIMS = new DataClass.SqlDataAIMS();
        sdAIMS.lDate = isDate;
        sdAIMS.sColour = sColour;
        sdAIMS.bAllDay = allDay;
        sdAIMS.sType = sType;
        sdAIMS.sDetails = sDetails;
        sdAIMS.sDepPlace = sDepPlace;
        sdAIMS.lDepTime = lStartTime;
        sdAIMS.sArrPlace = sArrPlace;
        sdAIMS.lArrTime = lEndTime;
        sdAIMS.sAC = sAC;
        sdAIMS.sInfo = sInfo;
        sdAIMS.sRank = sRank;
        sdAIMS.sRemark = sRemark;
        // When only the second remark has text, it becomes the remark. When both have text, they
        // are joined by a blank line into sInfo, replacing the sInfo passed in.
        if(!sRemark1.isEmpty()) {
            if(sRemark.isEmpty())
                sdAIMS.sRemark = sRemark1;
            else
                sdAIMS.sInfo = sRemark + "\n\n" + sRemark1;
        }
        sdAIMS.lTimestamp = timestamp;
        alEvents.add(sdAIMS);

        // Takes the end time, then the start time, then the date, using the first of these that is
        // later than the current value. A zero end time therefore falls through to the start time.
        if(lEndTime>lPreviousEndTime)
            lPreviousEndTime = lEndTime;
        else if(lStartTime>lPreviousEndTime)
            lPreviousEndTime = lStartTime;
        else if (isDate > lPreviousEndTime)
            lPreviousEndTime = isDate;

        // The arrival place wins over the departure place. With both empty the location is left
        // unchanged.
        if (!sArrPlace.isEmpty())
            sCurLocation = sArrPlace;
        else if (!sDepPlace.isEmpty())
            sCurLocation = sDepPlace;

        log("added event: " + sdAIMS.toString());
        return 0;
    }
    void log(String message) {
        ProcessRosterLog(LOG_TAG, message);
    }

    public static void ProcessRosterLog(String tag, String message) {
        // Right-aligns the tag in 8 characters and cuts it at 8, so "PROCESSTOPS" becomes
        // "PROCESST".
        String atag = String.format("%1$8.8s", tag);
        String prefix = atag + ": ";
        // Repeats the prefix after each CRLF so every line of a multi-line message carries the
        // tag.
        String amessage = prefix + message.replace("\r\n", "\r\n" + prefix);
        if(!processroster_log.isEmpty())
            processroster_log += "\r\n";
        processroster_log += amessage;

        sp_editor.putString(ProcessMain.PRCSRST_LOG, processroster_log).commit();
        Activity_Main.writelog(tag, message);
    }

    /**
     * Writes the warning to the main log with a marker, then adds it to the separate warning text
     * with a string resource as prefix, and persists that text.
     */
    public static void addWarningWithLogTag(String sTag, String sMessage) {
        ProcessRosterLog(sTag, "### WARNING: " + sMessage);
        if(!processroster_wrn.isEmpty())
            processroster_wrn += "\r\n";
        processroster_wrn += mCtx.getResources().getString(R.string.CHAR_BALLOT_X) + " " + sMessage;
        sp_editor.putString(ProcessMain.PRCSRST_WRN, processroster_wrn);
        sp_editor.commit();
    }

    /**
     * Always throws. processData's catch adds the message to its returned text.
     */
    public void SetErr(String sMessage) throws ProcessException {
        String sErrorMessage = "PROCESSTOPS: Error Message:\r\n" + sMessage;

        throw new ProcessException(sErrorMessage);
    }
} // ProcessTops Class
