/*
 * Imports one stored roster: it reads the roster HTML, a timestamp and an airline string from
 * shared preferences, and picks a preprocessor by markers found in the HTML. It then runs the
 * duty-stream step, analyses the stream and writes the resulting duty rows through SQL. The static
 * fields are the shared workspace that doit() inspects between stages: rostertableT after
 * preprocessing, then alElements, alDate and the alCode* lists after the duty-stream step. Log,
 * warning and error texts build up in static strings and are copied into preferences under the
 * PRCSRST_* keys. The constructor must run first, because the static helpers use mCtx and
 * sp_editor.
 */
package com.raldatix.dutydroid.aims;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.DataClass;
import com.raldatix.dutydroid.R;
import com.raldatix.dutydroid.SQL;
import com.raldatix.dutydroid.tools.TimeTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class ProcessMain {
    final static String sSendInSchedule = "\r\n\r\nIf the problem persits, please use the 'Roster Export' function and email a copy of your .htm schedule to schedule.feedback@mail.example to help improving the analysis algorithm.";

    /**
     * Set to UTC by the constructor; used only to format event dates in the per-row log of doit().
     */
    static TimeZone planTimeZone;
    static TimeTools myTimeTools;
    static SQL mySQL;
    static String sAirline;
    static Context mCtx;
    static SharedPreferences.Editor sp_editor;
    /**
     * Filled from preferences in doit() (default 0) and passed to deleteDuties() after all rows
     * have been written.
     */
    static Long timestamp;
    static ArrayList<String> alABS = new ArrayList<String>(Arrays.asList("OFF","POFF","ROFF","TOFF","SICK"));
    static ArrayList<String> alSICK = new ArrayList<String>(Arrays.asList("SICK"));
    static ArrayList<String> alFAA_Rest = new ArrayList<String>(Arrays.asList("R24/7","R30/7"));

    static boolean bDateFormatDMY = true; // default

    static Integer iYear = null;
    static Integer iNextYear = null;

    static String sBase = "";
    static TimeZone tzBase = null;

    /**
     * Reset by initialise() on every run; it is not read anywhere else in this class.
     */
    static ArrayList<Long> alColumnDates = new ArrayList<Long>();

    static LinkedHashMap<String, String> Codes = null;
    static LinkedHashMap<String, String> Totals = null;
    static LinkedHashMap<String, String> Indicators = null;
    static LinkedHashMap<String, String> Memos = null;
    static ArrayList<LinkedHashMap<String, String>> Hotels = null;
    static ArrayList<LinkedHashMap<String, String>> DeadHeading = null;
    static LinkedHashMap<String, String> Expiries = null;
    static LinkedHashMap<Long, LinkedHashMap<String, String>> Crews = null;

    /**
     * doit() continues past preprocessing only when rostertableT has more than one row; the other
     * tables are reset alongside it by initialise().
     */
    static ArrayList<ArrayList<String>> rostertable = new ArrayList<ArrayList<String>>();
    static ArrayList<ArrayList<String>> rostertableT = new ArrayList<ArrayList<String>>();
    static ArrayList<ArrayList<Integer>> textClassTableT = new ArrayList<ArrayList<Integer>>();
    static ArrayList<ArrayList<Integer>> textClassTable = new ArrayList<ArrayList<Integer>>();
    static LinkedHashMap<Integer,String> hmTextClassType = new LinkedHashMap<Integer,String>();

    static ArrayList<String> alRestTimeRow = new ArrayList<String>();
    static ArrayList<String> alDutyTimeRow = new ArrayList<String>();
    static ArrayList<String> alBlockTimeRow = new ArrayList<String>();
    static ArrayList<String> alMemoRow = new ArrayList<String>();

    /**
     * logDutyStream() reads this by column index, so it needs at least one entry per alElements
     * column. The same holds for alAircraft, alRanks and alTextColour below.
     */
    static ArrayList<Long> alDate = new ArrayList<Long>();

    static ArrayList<ArrayList<String>> alElements = new ArrayList<ArrayList<String>>();
    static ArrayList<String> alRanks = new ArrayList<String>();
    static ArrayList<String> alAircraft = new ArrayList<String>();
    static ArrayList<String> alTextColour = new ArrayList<String>();

    /**
     * These four lists are read in parallel by logDutyStream(), which loops over alCodeDate's
     * size. The local-date, element and colour lists must therefore be at least as long as
     * alCodeDate.
     */
    static ArrayList<Long> alCodeDate = new ArrayList<Long>();
    static ArrayList<Long> alCodeDateLcl = new ArrayList<Long>();
    static ArrayList<String> alCodeElements = new ArrayList<String>();
    static ArrayList<String> alCodeTextColour =  new ArrayList<String>();

    /**
     * Preference keys under which the error, warning and log texts are stored after each update.
     */
    public static String PRCSRST_ERR = "processroster_error";
    public static String PRCSRST_WRN = "processroster_warning";
    public static String PRCSRST_LOG = "processroster_log";

    /**
     * Accumulated with CRLF separators; an empty value means that nothing has been recorded.
     */
    static String processroster_wrn = "";
    static String processroster_log = "";

    /**
     * Current stage label; SetErr() embeds it in every ProcessException message, so the error
     * shows where processing stopped.
     */
    static String sPhase = "init..";

    /**
     * Thrown only through SetErr() in this class to abort doit(); doit() catches it and formats it
     * into processroster_err.
     */
    public static class ProcessException extends Exception {
        public ProcessException() {}
        public ProcessException(String message) { super(message); }
    }

    static String processroster_err = "";
    SharedPreferences savedData;

    public static String LOG_TAG = "PRO_MAIN";

    static String PROCESSROSTERBROADCAST = "ProcessMain BroadCast";

    /**
     * Stage timings in milliseconds. lEnd is set only after the database step completes, which
     * controls whether the performance profile is printed.
     */
    long lStart, lEnd, lPreProcess, lIntermProcess, lAnalysisProcess, lDbWorkProcess;

    ProcessTools myProcessTools;

    /**
     * Sets the static context and preference editor that the static logging helpers depend on. It
     * clears the stored error, warning and log texts and resets the ntf_sql_err flag; commit()
     * writes synchronously, so the cleared values are stored before doit() runs.
     */
    public ProcessMain(Context context) {
        mCtx = context;
        myProcessTools = new ProcessTools(mCtx);
        myTimeTools = new TimeTools(mCtx);
        planTimeZone= TimeZone.getTimeZone("UTC");
        log("context created: "+context.toString());

        savedData = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
        sp_editor.putBoolean("ntf_sql_err",false);
        sp_editor.putString(PRCSRST_ERR, "");
        sp_editor.putString(PRCSRST_WRN, "");
        sp_editor.putString(PRCSRST_LOG, "");
        sp_editor.commit();
    }


    /**
     * Clears the shared static state so that tables and maps from an earlier run do not leak into
     * this one. processroster_log is not cleared here; doit() clears it right after calling this.
     */
    void initialise() {

        sPhase = "init..";
        iYear = null;
        iNextYear = null;
        timestamp = null;
        sAirline = null;

        sBase = "";
        tzBase = null;
        alColumnDates= new ArrayList<Long>();

        Codes = null;
        Totals = null;
        Indicators = null;
        DeadHeading = null;
        Memos = null;
        Expiries = null;
        Crews = null;

        rostertable= new ArrayList<ArrayList<String>>();
        rostertableT= new ArrayList<ArrayList<String>>();
        textClassTableT= new ArrayList<ArrayList<Integer>>();
        textClassTable= new ArrayList<ArrayList<Integer>>();
        hmTextClassType = new LinkedHashMap<Integer,String>();

        alRestTimeRow = new ArrayList<String>();
        alDutyTimeRow = new ArrayList<String>();
        alBlockTimeRow = new ArrayList<String>();
        alMemoRow = new ArrayList<String>();

        alDate = new ArrayList<Long>();

        alElements = new ArrayList<ArrayList<String>>();

        processroster_wrn = "";
        processroster_err = "";

    }


    /**
     * Runs the whole pipeline and returns the collected error text, which is empty on success.
     * Every failure is raised through SetErr() as a ProcessException and caught below. The finally
     * block therefore always writes the summary and stores the error text, whichever path was
     * taken.
     */
    public String doit() {

        lStart = new Date().getTime();
        setPhase("initialising..");

        initialise();

        processroster_err = "";
        processroster_log = "";

        // An empty default means a missing roster falls into the "Empty Roster" error, not into a
        // null check.
        String AimsRosterUTC = savedData.getString("AimsRosterUTC", "");
        timestamp = savedData.getLong("timestamp", 0L);
        sAirline = savedData.getString("sAirline","");

        try {
            // The checks run in order. A roster that contains the CDATA style marker is rejected
            // even if it also contains "<td class=". Each SetErr() throws, so the rostertableT
            // check below is skipped.
            if (AimsRosterUTC==null || AimsRosterUTC.isEmpty()) {
                SetErr("Error: Empty Roster!!!");
            } else if (AimsRosterUTC.contains("<style xml:space=\"preserve\" type=\"text/css\"><![CDATA[")) {
                SetErr("broken roster format - unable to analyse..");
            } else if (AimsRosterUTC.contains("<td class=") ) {

                lPreProcess = (new Date()).getTime();
                setPhase("pre processing (new format)..");

                PreProcess_new myPreProcess_new = new PreProcess_new(mCtx);
                myPreProcess_new.go(AimsRosterUTC);

                lPreProcess = (new Date()).getTime() - lPreProcess;

            } else if( (AimsRosterUTC.contains("<DIV STYLE=\"top:"))
                    || (AimsRosterUTC.contains("<div style=\"top:"))
                    || (AimsRosterUTC.contains("<div style=\"position:absolute;top:"))

                    ) {

                lPreProcess = (new Date()).getTime();
                setPhase("pre processing (classic format)..");

                PreProcess_classic myPreProcess_classic = new PreProcess_classic(mCtx);
                myPreProcess_classic.go(AimsRosterUTC);

                lPreProcess = (new Date()).getTime() - lPreProcess;

            } else {
                // no data stored
                if( AimsRosterUTC.contains("No roster stored.")) {
                    SetErr("No info stored in roster.");
                } else {
                    SetErr("Unable to determin format version of detailed schedule.\nNote: This can also be caused by fractured crew schedule file e.g. in case of a connectivity or server issue. Please retry in this case.");
                }

            }

            // if preprocessing (html to tables) was successfully then start intermediate processing (business logic..)

            if (rostertableT.size() > 1) {

                lIntermProcess = (new Date()).getTime();
                setPhase("building duty stream..");

                ProcessInterm myProcessInterm = new ProcessInterm(mCtx);
                myProcessInterm.go();

                lIntermProcess = (new Date()).getTime() - lIntermProcess;

                // The stream counts as empty only if both the column stream (alElements/alDate)
                // and the day-code stream are empty. For example, no columns but one code entry
                // still goes on to analysis. An empty stream only logs a warning and skips the
                // database step; it does not raise an error.
                if ((alElements == null || alElements.isEmpty() || alDate == null || alDate.isEmpty())
                        && (alCodeElements.isEmpty() || alCodeDate.isEmpty())) {
                        addWarningWithLogTag(LOG_TAG, "Created duty stream is empty.");
                } else {

                    logDutyStream();

                    lAnalysisProcess = (new Date()).getTime();

                    // now go through the elements and look for "interesting" dutynamens..
                    ProcessAnalyse myProcessAnalyse = new ProcessAnalyse(mCtx);
                    ArrayList<DataClass.SqlDataAIMS> alSqlDataAIMS = myProcessAnalyse.analyzeDutyStream();
                    lAnalysisProcess = (new Date()).getTime() - lAnalysisProcess;

                    lDbWorkProcess = (new Date()).getTime();

                    mySQL = new SQL(mCtx);
                    if (alSqlDataAIMS != null && alSqlDataAIMS.size() > 0) {

                        // Counters indexed by putDuty()'s result + 1, so results -1, 0, 1 and 2
                        // fall into the error, unchanged, updated and new slots of the summary
                        // below. A result outside that range would throw and end up in the generic
                        // catch.
                        int[] aResults = { 0, 0, 0, 0 };

                        for (int i=0; i<alSqlDataAIMS.size();i++) {

                            DataClass.SqlDataAIMS row = alSqlDataAIMS.get(i);
                            // Only the very first row is skipped when it is a "</>" entry. For
                            // example, with three rows where row 0 is "</>", rows 1 and 2 are
                            // written. With a single "</>" row the loop breaks and nothing is
                            // written.
                            if (i==0 && row.sType.equals("</>")) {
                                log("skipping first partial event. Modify schedule time span later..");
                                if (i<alSqlDataAIMS.size()-1) {
                                    i++;
                                    row = alSqlDataAIMS.get(i);
                                } else {
                                    break;
                                }
                            }
                            log("adding event: " + row.sType + " " + row.sDetails + ", Date: "
                                    + TimeTools.s_Long2ShortDate(row.lDate, planTimeZone)
                                    + ", Dep: "
                                    + myTimeTools.Long2ddMMyyHHmm(row.lDepTime)
                                    + ", Arr: "
                                    + myTimeTools.Long2ddMMyyHHmm(row.lArrTime)
                            );

                            ContentValues aCvDutyRow = mySQL.createCV_AIMS(row);
                            int iResult = mySQL.putDuty(aCvDutyRow);
                            if (iResult < 0) {
                                log("db error: " + row.toString());
                            }
                            // Counted even on a negative result, so each processed row lands in
                            // exactly one of the four buckets.
                            aResults[iResult + 1] += 1;
                        }

                        ProcessRosterLog("DutyDB", String.format("Database summary:\r\n%3d error(s)\r\n%3d unchanged events\r\n%3d updated events\r\n%3d new events\r\n----------------------", aResults[0], aResults[1], aResults[2], aResults[3]));

                        // adjust roster start time if the first duty element is fractured or a check-out
                        DataClass.SqlDataAIMS aFirstItem = alSqlDataAIMS.get(0);
                        // Uses the first row even when it was skipped above. A "</>" entry moves
                        // the period start to its arrival time, and a "C/O" entry moves it to its
                        // departure time, but only when that time is positive.
                        if (aFirstItem.sType.equals("</>") && aFirstItem.lArrTime > 0L ) {
                            log("### EXPERIMENTAL FEATURE: setting schedule start time point according to fractured first duty element: fractured");
                            SQL.lRosterPeriod[0] = aFirstItem.lArrTime;
                        }
                        else if (aFirstItem.sType.equals("C/O") && aFirstItem.lDepTime > 0L ) {
                            log("### EXPERIMENTAL FEATURE: setting schedule start time point according to fractured first duty element: check-out");
                            SQL.lRosterPeriod[0] = aFirstItem.lDepTime;
                        }
                        // adjust roster end time if the last duty element is fractured
                        DataClass.SqlDataAIMS aLastItem = alSqlDataAIMS.get(alSqlDataAIMS.size() - 1);
                        // A trailing "</>" entry sets the period end to its departure time, with
                        // no check that the time is positive.
                        if (aLastItem.sType.equals("</>")) {
                            log("### EXPERIMENTAL FEATURE: setting schedule end time point according to fractured last duty element: start time");
                            SQL.lRosterPeriod[1] = aLastItem.lDepTime;
                        }

                        // Runs only after all rows have been put; the number it returns is logged
                        // as deleted entries.
                        ProcessRosterLog("DutyDB", String.format("%3d entries deleted.",mySQL.deleteDuties(timestamp)));
                    } else {
                        SetErr("No duties entries extracted.");
                    }

                    // Closed and nulled here on the normal path, so the finally block only closes
                    // a connection left open by an exception.
                    mySQL.close();
                    mySQL = null;
                    lDbWorkProcess = (new Date()).getTime() - lDbWorkProcess;
                    // Set only on this path, so the timing profile is logged only when the
                    // database step finished.
                    lEnd = (new Date()).getTime();

                }
            } else {
                SetErr("No data found in rostertablteT");
            }

        } catch(ProcessException e) {
            e.printStackTrace();
            processroster_err += "\r\n#####################";
            processroster_err += "\r\n# process exception #";
            processroster_err += "\r\n#####################";
            processroster_err += "\r\n" + e.getMessage();
            processroster_err += "\r\n---------------------";
            processroster_err += "\r\n Cause:";
            processroster_err += "\r\n" + e.getCause();
            processroster_err += "\r\n######################";
            processroster_err += "\r\n\r\n";
        } catch(Exception e) {
            e.printStackTrace();
            processroster_err += "\r\n###############";
            processroster_err += "\r\n# unknown exception #";
            processroster_err += "\r\n###############";
            processroster_err += "\r\n" + e.getMessage();
            processroster_err += "\r\n---------------";
            processroster_err += "\r\n Cause:";
            processroster_err += "\r\n" + e.getCause();
            processroster_err += "\r\n###############";
            processroster_err += "\r\n\r\n";
        } finally {
            // Releases the database if an exception was thrown between opening it and the normal
            // close.
            if (mySQL != null) {
                mySQL.close();
                mySQL = null;
            }
            ProcessRosterLog("SUM&STAT","SUMMARY & STATS:");

            // The outcome is judged only by processroster_err; warnings are reported separately
            // and do not count as failure.
            if (processroster_err.isEmpty()) {

                ProcessRosterLog("","- - - - - - - - - - - - - - - - - - - -");
                ProcessRosterLog("",mCtx.getResources().getString(R.string.CHAR_CHECK_MARK)+" ProcessMain: No errors detected :o)"
                        + mCtx.getResources().getString(R.string.CHAR_THUMB_UP));
                ProcessRosterLog("","- - - - - - - - - - - - - - - - - - - -\r\n");

            } else {

                ProcessRosterLog("","# # # # # # # # # # # # # # # # # # # # # # # # # #");
                ProcessRosterLog("","# an exception has been caught:");
                ProcessRosterLog("",processroster_err);
                ProcessRosterLog("","# # # # # # # # # # # # # # # # # # # # # # # # # #\r\n");

            }

            if (!processroster_wrn.isEmpty()) {

                ProcessRosterLog("","# # # # # # # # # # # # # # # # # # # # # # # # # #");
                ProcessRosterLog("","Warning(s):\r\nThe following entries contain some sort of inconsistent data and possibly have not been imported correctly:");
                ProcessRosterLog("",processroster_wrn);
                ProcessRosterLog("","# # # # # # # # # # # # # # # # # # # # # # # # # #\r\n");
            }

            // Both branches store the error text; the only difference is whether the timing
            // profile is logged first.
            if(lEnd>0) {
                ProcessRosterLog("","- - - - - - - - - - - - - -");
                ProcessRosterLog("","time performance profile:");
                String s = String.format("%5d ms total duration\r\n%5d ms preprocessing\r\n%5d ms html parsing\r\n%5d ms duty scraping\r\n%5d ms database work\r\n-----\r\n%5d ms accumulated",
                        (lEnd - lStart),lPreProcess,lIntermProcess,lAnalysisProcess,lDbWorkProcess,lPreProcess+lIntermProcess+lAnalysisProcess+lDbWorkProcess
                );
                ProcessRosterLog("",s);

                sp_editor.putString(PRCSRST_ERR, processroster_err);
                sp_editor.commit();

            } else {

                sp_editor.putString(PRCSRST_ERR, processroster_err);
                sp_editor.commit();
            }
        }

        return processroster_err;
    }

    private String trim(String s) {
        return s.replaceAll("\u00a0", " ").trim();
    }

    /**
     * Prints the duty stream to the logfile
     */
    static void logDutyStream() {
        ProcessRosterLog(LOG_TAG, "|| DutyStream ||");

        if (alElements.size() > 0) {

            // Finds the widest cell, which sets the column width, and the longest column, which
            // sets the row count.
            int iLongestString = -1;
            int lLongestColumn = -1;

            for (int iColumn = 0; iColumn < alElements.size(); iColumn++) {
                ArrayList<String> alColumn = alElements.get(iColumn);
                if (alColumn.size() > lLongestColumn) {
                    lLongestColumn = alColumn.size();

                }
                for (int iRow = 0; iRow < alColumn.size(); iRow++) {
                    String sElement = alColumn.get(iRow);
                    if (sElement.length() > iLongestString) {
                        iLongestString = sElement.length();
                    }
                }

            }
            // Placeholder for empty cells, trimmed to the cell width. For a width of 5, "00000"
            // becomes "_ _ _ _ _ " and is cut to "_ _ _".
            String sNoNeg = String.format("%0" + (iLongestString) + "d", 0);
            sNoNeg = sNoNeg.replace("0", "_ ").substring(0, iLongestString);

            // Each cell is printed as width+1 characters plus "|", and the row label is 4
            // characters. For a width of 5 and 3 columns this gives (5+2)*3+4 = 25 dashes.
            String sHorizontal = String.format("%0" + ((iLongestString + 2) * (alElements.size()) + 4) + "d", 0).replace("0", "-");

            // Starts at -2 so that the two header rows, column number (-2) and date (-1), come
            // before data row 0.
            int iRow = -2;
            int iCol;
            boolean bGoMore = true;

            while (bGoMore) {
                String sLine = String.format("%3d)", iRow);
                if (iRow == -2) {
                    sLine = " NO)"; // newly inserted row
                } else if (iRow == -1) {
                    sLine = "DAY)"; // newly inserted row
                }
                bGoMore = false;
                for (iCol = 0; iCol < alElements.size(); iCol++) {

                    ArrayList<String> alColumn = alElements.get(iCol);
                    String sElement = sNoNeg;

                    if (iRow == -2) {
                        sElement = String.format("(%d)", iCol);
                    } else if (iRow == -1)
                        sElement = TimeTools.s_Long2ShortDate((Long) alDate.get(iCol), TimeZone.getTimeZone("utc"));
                    else if (iRow < alColumn.size()) {
                        sElement = alColumn.get(iRow);
                    }

                    // The loop continues while any row is left. With a longest column of 3 it
                    // prints rows -2, -1, 0, 1 and 2, and then stops.
                    if (iRow < (lLongestColumn-1)) {
                        bGoMore = true;
                    }
                    sLine = sLine + String.format("%" + (iLongestString + 1) + "s|", sElement);
                }
                // Separator lines go above the header, between the header and the data, and after
                // the last data row.
                if (iRow == -2 || iRow == 0) {
                    ProcessRosterLog(LOG_TAG, sHorizontal);
                }
                ProcessRosterLog(LOG_TAG, sLine);

                if (iRow == (lLongestColumn - 1)) {
                    ProcessRosterLog(LOG_TAG, sHorizontal);
                }
                iRow++;
            }

            // now newly we have just 3 more row sorts to add...
            String sRowA = "A/C)";
            String sRowR = "RNK)";
            String sRowC = "COL)";
            for (iCol = 0; iCol < alElements.size(); iCol++) {

                String sAC = sNoNeg;
                String sR = sNoNeg;
                String sC= sNoNeg;

                // Empty entries show the placeholder instead of blank space so that the columns
                // stay aligned.
                if (!alAircraft.get(iCol).isEmpty()) { // non empty..
                    sAC = alAircraft.get(iCol);
                }
                if (!alRanks.get(iCol).isEmpty()) { // non empty..
                    sR = alRanks.get(iCol);
                }
                if (!alTextColour.get(iCol).isEmpty()) { // non empty..
                    sC = alTextColour.get(iCol).replace("#", "");
                }

                sRowA = sRowA + String.format("%" + (iLongestString + 1) + "s|", sAC);
                sRowR = sRowR + String.format("%" + (iLongestString + 1) + "s|", sR);
                sRowC = sRowC + String.format("%" + (iLongestString + 1) + "s|", sC);

            }
            ProcessRosterLog(LOG_TAG, sRowR);
            ProcessRosterLog(LOG_TAG, sRowA);
            ProcessRosterLog(LOG_TAG, sRowC);

            ProcessRosterLog(LOG_TAG, sHorizontal);
        } // end if alElements.size() > 0

        ProcessRosterLog(LOG_TAG, "\nList of all day events:");

        // Driven by alCodeDate's size; each entry is printed with its UTC and local timestamps and
        // its code.
        for (int iCol = 0; iCol < alCodeDate.size(); iCol++) {
            Long lDateUTC = alCodeDate.get(iCol);
            Long lDateLcl = alCodeDateLcl.get(iCol);
            String sCode = alCodeElements.get(iCol);
            String sCoded = alCodeTextColour.get(iCol);

            String sDateUTC = TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(lDateUTC);
            String sDateLcl = TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(lDateLcl);

            ProcessRosterLog(LOG_TAG, sDateUTC + " (" + sDateLcl + "lcl date) " + sCode);

        }

        ProcessRosterLog(LOG_TAG, "--- --- ---");

    } // end logDutyStream()

    /**
     * setPhaseWithLogTag() overwrites the value again with "PRO_MAIN|phase", and that form is what
     * SetErr() puts into messages.
     */
    void setPhase(String sPhase) {
        ProcessMain.sPhase = sPhase;
        setPhaseWithLogTag(LOG_TAG, sPhase);
    }
    public static void setPhaseWithLogTag(String sLogTag, String sPhase) {
        ProcessMain.sPhase = sLogTag + "|" + sPhase;
        ProcessRosterLog(sLogTag, "New Phase: " + sPhase);
    }

    public static void log(String sLogString) {
        Activity_Main.writelog(LOG_TAG, sLogString);
    }
    /**
     * Formats the tag to exactly 8 characters, right-aligned and truncated if longer; "DutyDB"
     * becomes "  DutyDB: ". The prefix is repeated after every CRLF so that multi-line text stays
     * aligned. The whole log is committed to preferences on every call and also written through
     * Activity_Main.writelog().
     */
    public static void ProcessRosterLog(String sLogTag, String sLogString) {
        String sPrefix = String.format("%1$8.8s", sLogTag) + ": "; // align right
        String sLine = sPrefix + sLogString.replace("\r\n","\r\n"+sPrefix);
        if (!processroster_log.isEmpty()) {
            processroster_log += "\r\n";
        }
        processroster_log += sLine;

        sp_editor.putString(PRCSRST_LOG, processroster_log).commit();

        Activity_Main.writelog(sLogTag, sLogString);
    }

    /**
     * Logs the warning and also appends it, marked with a ballot-X character, to
     * processroster_wrn, which is stored at once so that the warning text survives even if the run
     * later fails.
     */
    public static void addWarningWithLogTag(String sLogTag, String sWarning) {
        ProcessRosterLog(sLogTag, "### WARNING: " + sWarning);
        if (!processroster_wrn.isEmpty()) {
            processroster_wrn += "\r\n";
        }
        processroster_wrn += mCtx.getResources().getString(R.string.CHAR_BALLOT_X)+" "+sWarning;
        sp_editor.putString(PRCSRST_WRN, processroster_wrn);
        sp_editor.commit();
    }

    /**
     * Always throws, so a call to it ends the current step; doit() catches the exception and turns
     * it into its returned error text.
     */
    public void SetErr(String sErrMsg) throws ProcessException {
        throw new ProcessException(LOG_TAG+"|"+sPhase + ": Error Message:\r\n" + sErrMsg);
    }
}
