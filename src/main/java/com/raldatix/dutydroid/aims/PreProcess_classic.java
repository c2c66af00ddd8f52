/*
 * Turns a roster page built from absolutely positioned div cells into static fields of
 * ProcessMain. go() first collects the text of the matched cells into three parallel maps keyed by
 * pixel top, with each row kept in left-to-right order. The later steps read from those maps: year
 * and home base, the side boxes, and finally the day-column roster table that starts at the first
 * all-date row. The box readers share one scheme: find a title cell, then a header cell within 10
 * px of its left edge, then read cells in that column until the vertical gap to the last used row
 * exceeds 20 px. They therefore give results only after go() has filled the maps. Errors go
 * through SetErr, which throws ProcessException and ends the run.
 */
package com.raldatix.dutydroid.aims;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.AirportInfo;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.gson.Gson;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracted values are written to static fields of ProcessMain and ProcessTools rather than
 * returned; the instance fields only carry the parsed rows between go() and the box readers.
 */
public class PreProcess_classic {

    // general
    Context ctx;
    /**
     * Prefix of every log line written through setPhase, log and ProcessRosterLog, and of every
     * SetErr message.
     */
    public static String LOG_TAG = "PRE_OLD";

    /**
     * Pixel left edge of each cell per row top, sorted ascending; index i here matches index i in
     * cleanedroster and smTextClasses for the same top.
     */
    SortedMap<Integer, ArrayList<Integer>> linesleftvalue = null;
    /**
     * Cell text per row top, with &nbsp; turned into spaces, in the same order as linesleftvalue.
     */
    SortedMap<Integer, ArrayList<String>> cleanedroster = null;
    /**
     * CSS class number S<n> per cell, or -1 when the page layout has no class attribute; same
     * order as the other two maps.
     */
    SortedMap<Integer, ArrayList<Integer>> smTextClasses = null;
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;


    /**
     * Keeps the context for the airport time-zone lookup in go() and for the preferences file
     * opened below.
     */
    public PreProcess_classic(Context ctx) {
        this.ctx = ctx;
        myProcessTools = new ProcessTools(ctx);
        log("context created: " + ctx.toString());

        // Mode 0 is Context.MODE_PRIVATE.
        savedData = this.ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
    }

    // process phase utility functions
    ProcessTools myProcessTools;

    /**
     * Parses sHTML in one pass and fills ProcessMain's fields in a fixed order: cell maps, year,
     * base, info boxes, crews, then the roster table. The box readers and the table step depend on
     * the maps built first, so this order must not change. Returns normally only when a date row,
     * a week-day row and at least one duty row were found; every other outcome throws
     * ProcessException via SetErr, including a roster that is not in UTC.
     */
    void go(String sHTML) throws ProcessMain.ProcessException {
        // 10 read sHTML and put content into cleanedroster to process later: ///////////////////////////
        setPhase("pre check..");

        StaticTools.formatFromHtml(sHTML);
        // check timeformat (we need UTC format for correct DB comparisons)
        if (sHTML.contains("All&nbsp;times&nbsp;in&nbsp;UTC") || sHTML.contains("All times in UTC") || Activity_Main.DEBUG) {
            log("Roster time format is UTC.");
            ProcessTools.timeformat = TimeZone.getTimeZone("UTC");
            setPhase("parsing html..");

            Matcher m;
            // Reads the stylesheet: each rule .S<n> { ... background-color: X } maps class number
            // n to X, e.g. ".S12 {color:#000; background-color:#FFCC00;}" stores 12 -> "#FFCC00".
            // The colour is taken lazily up to the first } or ;, the rule must sit on one line
            // because . does not cross line breaks here, and a later rule for the same n
            // overwrites the earlier one.
            Pattern p = Pattern.compile("\\.[sS](\\d+)\\s?\\{.*?background-color:(.+?)[};]");
            m = p.matcher(sHTML);
            while (m.find()) {
                int iClassType = Integer.parseInt(m.group(1));
                String sBackGroundColor = m.group(2);
                ProcessMain.hmTextClassType.put(iClassType, sBackGroundColor);
            }

            // Fresh maps per call, so a second go() on the same instance does not mix rows from
            // two pages.
            linesleftvalue = new TreeMap<>();
            cleanedroster = new TreeMap<>();
            smTextClasses = new TreeMap<>();


            int i;
            // Default group layout for the fallback pattern: top, left, text; iGroupClass stays -1
            // unless the class-bearing layout is detected.
            int iGroupEntry = 3;
            int iGroupClass = -1;
            int iNumGroups = 3;
            // Preferred layout: top, left and width in the style plus class="S<n>", giving five
            // groups with the class in 4 and the text in 5. A single match anywhere in the page
            // selects this pattern for all cells, and cells written in another form are then not
            // collected.
            p = Pattern.compile("<(?:div style|DIV STYLE)=\"top:\\s*(\\d+)px; left:\\s*(\\d+)px; width:\\s*(\\d+)px;?\\s?\" [Cc]lass=\"S(\\d+)\">(.*?)</(?:div|DIV)>");
            m = p.matcher(sHTML);
            if (m.find()) {
                iNumGroups = 5;
                iGroupClass = 4;
                iGroupEntry = 5;
            } else {
                // Fallback for pages without the class attribute: any style that contains top and
                // left, with whitespace around the text trimmed; iClass stays -1 for every cell.
                p = Pattern.compile("<(?:div style|DIV STYLE)=\".*?top:\\s*(\\d+)px;\\s?left:\\s*(\\d+)px;.*?\">\\s*(.*?)\\s*</(?:div|DIV)>");
                iNumGroups = 3;
            }
            // A new matcher restarts at the beginning of the page, so the cell consumed by the
            // detection find() above is not lost.
            m = p.matcher(sHTML);
            while (m.find()) {
                int iTop = 0;
                int iLeft = 0;
                int iClass = -1;
                // Both numbers come from \d+ groups, so parsing fails only on values beyond int
                // range; SetErr then throws and ends go().
                try {
                    iTop = Integer.parseInt(m.group(1));
                    iLeft = Integer.parseInt(m.group(2));
                    if (iNumGroups > 3)
                        iClass = Integer.parseInt(m.group(iGroupClass));
                } catch (NumberFormatException nfe) {
                    SetErr("parsing integer iTop or iLeft failed. " + nfe);
                }
                // Non-breaking space entities become plain spaces so the later contains() and
                // regex checks on the text see ordinary spaces.
                String sEntry = m.group(iGroupEntry).replace("&nbsp;", " ");
                ArrayList<Integer> sm = new ArrayList<Integer>();
                ArrayList<String> alEntries = new ArrayList<String>();
                ArrayList<Integer> arTextClassTypes = new ArrayList<Integer>();
                // First cell on this top: start the three parallel lists with one element each.
                if (!linesleftvalue.containsKey(iTop)) {
                    sm.add(iLeft);
                    linesleftvalue.put(iTop, sm);
                    alEntries.add(sEntry);
                    cleanedroster.put(iTop, alEntries);
                    arTextClassTypes.add(iClass);
                    smTextClasses.put(iTop, arTextClassTypes);
                } else {
                    if (iTop == 15) log("sEntry: " + sEntry);
                    // Finds the insertion index: the first cell whose left is greater than iLeft,
                    // or the end of the row. E.g. lefts [10, 50] with iLeft 30 stop at index 1,
                    // giving [10, 30, 50]; iLeft 60 reaches the last index and sets i = 2; an
                    // equal left goes after the existing cell.
                    i = 0;
                    alEntries = new ArrayList<String>();
                    sm = linesleftvalue.get(iTop);
                    for (int iIndex = 0; iIndex < sm.size(); iIndex++) {
                        i = iIndex;
                        if ((int) sm.get(iIndex) > iLeft) {
                            break;
                        } else if (iIndex == sm.size() - 1)
                            i = sm.size(); // insert at end of row
                    }
                    // The same index is used in all three lists so the text, left edge and class
                    // of a cell stay aligned.
                    sm.add(i, iLeft);
                    linesleftvalue.put(iTop, sm);
                    alEntries = cleanedroster.get(iTop);
                    alEntries.add(i, sEntry);
                    cleanedroster.put(iTop, alEntries);
                    // classes
                    arTextClassTypes = smTextClasses.get(iTop);
                    arTextClassTypes.add(i, iClass);
                    smTextClasses.put(iTop, arTextClassTypes);
                } // end if - else adding to array list
            }

            ProcessRosterLog("~~~ MATCHER FINISHED ~~~");

            // No cells matched the chosen pattern; SetErr throws, so nothing below runs on empty
            // maps.
            if (cleanedroster.size() <= 0) {
                SetErr("cleanedroster is empty");
            }

            // -- set iYear:
            setPhase("exctracting year..");
            try {
                // Searched in the map's string form, where cells are joined by ", ", so the
                // heading and its dd/mm/yyyy date (with /, - or . separators) must sit in one
                // cell; group 1 is the year.
                String str = cleanedroster.toString();
                p = Pattern.compile("PERSONAL CREW SCHEDULE FROM \\d{2}[/\\-\\.]\\d{2}[/\\-\\.](\\d{4})");
                m = p.matcher(str);
                if (m.find()) {
                    ProcessMain.iYear = Integer.parseInt(m.group(1));
                }
            } catch (Exception ex) {
                SetErr("Error extracting iYear: " + ex.toString());

            } finally {
                // Runs whether or not the search succeeded: a missing year or one below 2000
                // throws, so the later steps can rely on ProcessMain.iYear.
                if (ProcessMain.iYear == null || ProcessMain.iYear < 2000)
                    SetErr("error extracting year");
                else ProcessRosterLog("year: " + ProcessMain.iYear);
            }
            //---

            setPhase("extracting home base..");
            try {
                String str = cleanedroster.toString();
                // Takes the first three capitals after an opening parenthesis that follows the
                // first "ID" in the page, e.g. "ID 123 (ABC)" gives "ABC"; no match leaves sBase
                // and tzBase unchanged.
                p = Pattern.compile("ID.*?\\(([A-Z]{3})");
                m = p.matcher(str);
                if (m.find()) {
                    ProcessMain.sBase = m.group(1);
                    // Any exception in this block, including one from the time-zone lookup or its
                    // display name, ends go() through SetErr.
                    AirportInfo ai = new AirportInfo(ctx);
                    ProcessMain.tzBase = ai.getAirportTimeZone(ProcessMain.sBase);
                    ai.close();
                    ProcessRosterLog("Found HomeBase: " + ProcessMain.sBase + " (" + ProcessMain.tzBase.getDisplayName() + ")");

                }
            } catch (Exception ex) {
                SetErr("error extracting sBase: " + ex.toString());
            }


            String[] saTypicalHeaders;


            setPhase("extracting info boxes..");

            // One header string that contains a literal "|", so the header cell must contain the
            // exact text CODE|DESCRIPTION.
            saTypicalHeaders = new String[]{"CODE|DESCRIPTION"};
            try {
                // On an exception the field is cleared and SetErr throws, ending go(); a normal
                // return gives a map, which is empty when the title or header is not found.
                ProcessMain.Codes = getInfoBox("CODE EXPLANATIONS", saTypicalHeaders);
            } catch (Exception ex) {
                ProcessMain.Codes = null;
                SetErr("error extracting code explanations box: " + ex.toString());
            }
            // write log:
            if (ProcessMain.Codes != null) {
                ProcessRosterLog("--- CODES (" + ProcessMain.Codes.size() + ") ---");
                for (String key : ProcessMain.Codes.keySet()) {
                    ProcessRosterLog("Key: " + key + " Value: " + ProcessMain.Codes.get(key));
                }
                ProcessRosterLog("--- ----- ---\r\n");
            } else ProcessRosterLog("Codes == null!");


            // Header matching is case sensitive, so this box needs a header cell containing Date,
            // Dep and Flt as written.
            saTypicalHeaders = new String[]{"Date", "Dep", "Flt"};
            try {
                // The title includes the (*) marker; its lower-case form contains "dead-head",
                // which getDeadHead requires before it builds any column spans.
                ProcessMain.DeadHeading = getDeadHead("(*)DEAD-HEADING", saTypicalHeaders);
            } catch (Exception ex) {
                ProcessMain.DeadHeading = null;
                SetErr("error extracting dead-heading box: " + ex.toString());
            }
            // write log:
            if (ProcessMain.DeadHeading != null) {
                ProcessRosterLog("--- DEAD-HEADING (" + ProcessMain.DeadHeading.size() + ") ---");
                for (i = 0; i < ProcessMain.DeadHeading.size(); i++) {
                    String sDeadHead = "";
                    for (String key : ProcessMain.DeadHeading.get(i).keySet()) {
                        sDeadHead += " " + key + ": " + ProcessMain.DeadHeading.get(i).get(key) + " |";
                    }
                    ProcessRosterLog("DeadHead " + i + ":" + sDeadHead);
                }
                ProcessRosterLog("--- ----- ---\r\n");
            } else ProcessRosterLog("DeadHeading == null!");

            saTypicalHeaders = new String[]{"CODE|DESCRIPTION"};
            try {
                // These headers contain no DATE, so bCodes in getInfoBox stays false and the "|"
                // and capitals key forms remain available for every line.
                ProcessMain.Indicators = getInfoBox("INDICATORS", saTypicalHeaders);
            } catch (Exception ex) {
                ProcessMain.Indicators = null;
                SetErr("error extracting indicators box: " + ex.toString());
            }
            // write log:
            if (ProcessMain.Indicators != null) {
                ProcessRosterLog("--- INDICATORS (" + ProcessMain.Indicators.size() + ") ---");
                for (String key : ProcessMain.Indicators.keySet()) {
                    ProcessRosterLog("Key: " + key + " Value: " + ProcessMain.Indicators.get(key));
                }
                ProcessRosterLog("--- ----- ---\r\n");
            } else ProcessRosterLog("Indicators == null!");

            saTypicalHeaders = new String[]{"DATE", "MEMO"};
            try {
                // The DATE header makes getInfoBox switch to date-only keys after the first dated
                // line, so memo text with a "|" or leading capitals is not split once dated memos
                // begin.
                ProcessMain.Memos = getInfoBox("MEMOS", saTypicalHeaders);
            } catch (Exception ex) {
                ProcessMain.Memos = null;
                SetErr("error extracting memobox: " + ex.toString());
            }
            // write log:
            if (ProcessMain.Memos != null) {
                ProcessRosterLog("--- MEMOS (" + ProcessMain.Memos.size() + ")---");
                for (String key : ProcessMain.Memos.keySet()) {
                    ProcessRosterLog("Key: " + key + " Value: " + ProcessMain.Memos.get(key));
                }
                ProcessRosterLog("--- ----- ---\r\n");
            } else ProcessRosterLog("Memos == null!");

            try {
                ProcessRosterLog("--- CREWS ---");
                // Keyed by the Long date from TimeTools.convertDateString, then by flight number;
                // see getCrewBox.
                ProcessMain.Crews = getCrewBox("OTHER CREW MEMBERS");
            } catch (Exception ex) {
                ProcessMain.Crews = null;
                SetErr("error extracting crew info: " + ex.toString());
            }
            // write log:
            if (ProcessMain.Crews == null || ProcessMain.Crews.size() <= 0) {
                ProcessRosterLog("No OTHER CREW MEMBERS extracted!");
            }
            ProcessRosterLog("Memos == null!");

            ProcessMain.Hotels = getHotels();


            // 30 puzzle rostertableT: ////////////////////////////////////////////////////
            setPhase("puzzle roster table..");

            // The table is built from rows in top order: the first all-date row is the header with
            // one entry per day column, week-day rows are skipped, and rows of more than five
            // cells are duty rows until a totals row is reached.
            ProcessMain.rostertableT = new ArrayList<ArrayList<String>>();
            ProcessMain.textClassTableT = new ArrayList<ArrayList<Integer>>();
            int iNbColumns = -1;
            boolean bDateLineFound = false, bWeekDaysFound = false;
            for (Integer j : cleanedroster.keySet()) {
                boolean bDatesInline = true, bWeekDaysInLine = true;
                ArrayList<String> sLineEntries = new ArrayList<String>();
                sLineEntries = cleanedroster.get(j);
                ArrayList<Integer> textClassTypes = new ArrayList<Integer>();
                textClassTypes = smTextClasses.get(j);
                for (String sValue : sLineEntries) {
                    // Accents are removed before the checks: NFD splits "á" into "a" plus a
                    // combining mark, and the non-ASCII filter then drops the mark, so "Sá" is
                    // tested as "Sa".
                    String sCheckText = Normalizer.normalize(sValue, Normalizer.Form.NFD);
                    sCheckText = sCheckText.replaceAll("[^\\p{ASCII}]", "");
                    sCheckText = sCheckText.replaceAll("\\p{M}", "");
                    // A single non-date cell is enough to mark the row as not the date row.
                    if (!ProcessTools.isDate(sCheckText)) bDatesInline = false;
                    // week day names are only accepted after the date line
                    if (!bDateLineFound || (!sCheckText.toLowerCase().matches("[a-z?]{2,3}\\.*") &&
                            !sCheckText.toLowerCase().matches("\\D{2}") && !sCheckText.toLowerCase().matches("s\\Sb")))
                        bWeekDaysInLine = false;
                }

                // Only the first all-date row counts, and its width sets the column count that
                // later duty rows are cut to. bDateLineFound is still false while this row's cells
                // are checked, so the date row itself is never taken as a week-day row.
                if (bDatesInline && ProcessMain.rostertableT.size() == 0) {
                    bDateLineFound = true;
                    ProcessMain.rostertableT.add(sLineEntries);
                    ProcessMain.textClassTableT.add(textClassTypes);
                    iNbColumns = sLineEntries.size();
                }

                // bWeekDaysFound records that at least one week-day row followed the date row; it
                // is checked after the loop.
                if (bWeekDaysInLine && bDateLineFound) bWeekDaysFound = true;
                else bWeekDaysInLine = false;

                // More than five cells, after the date row, and neither a date row nor a week-day
                // row: e.g. a six-cell row below the dates is a duty row, while a four-cell row is
                // ignored.
                if (sLineEntries.size() > 5 && bDateLineFound && !bWeekDaysInLine && !bDatesInline) {
                    // List contains() compares whole cells, so the scan stops at the first row
                    // with a cell equal to Duty, Block or Credit, and no later row is added.
                    if (sLineEntries.contains("Duty") || sLineEntries.contains("Block") || sLineEntries.contains("Credit")) {
                        int bp = ProcessMain.rostertableT.size();
                        break;
                    } else {
                        // Extra cells past the date row's width are dropped from the end, e.g. 33
                        // cells against 31 dates keep the first 31. This is the same list object
                        // held in cleanedroster, so that row is shortened there too.
                        if (iNbColumns > 0 && sLineEntries.size() > iNbColumns) {
                            while (sLineEntries.size() > iNbColumns) {
                                sLineEntries.remove(iNbColumns);
                            }
                        }
                        ProcessMain.rostertableT.add(sLineEntries);
                        ProcessMain.textClassTableT.add(textClassTypes);
                    }
                }
            }
            // get next year:
            if (bDateLineFound) {
                // Detects a year change within the date row: the first value from getMonthDay is
                // compared with the previous column's, and a drop, as in 11, 12, 1, sets iNextYear
                // to iYear + 1 and stops.
                ArrayList<String> sSample = ProcessMain.rostertableT.get(0);
                int iPrevDay = -1;
                for (i = 0; i < sSample.size(); i++) {
                    int iNewMonth = ProcessTools.getMonthDay(sSample.get(i))[0];
                    if (iNewMonth < iPrevDay) {
                        ProcessMain.iNextYear = ProcessMain.iYear + 1;
                        ProcessRosterLog("Found new year : " + ProcessMain.iYear + " <-> " + ProcessMain.iNextYear);
                        break;
                    }
                    iPrevDay = iNewMonth;
                }

            }


            // Each check ends go() through SetErr's exception at the first failure.
            if (!bDateLineFound) {
                SetErr("no dateline found!");
                return;
            }
            if (!bWeekDaysFound) {
                SetErr("no week day line found!");
                return;
            }

            // A size of 1 means only the date row was stored, with no duty row below it.
            if (ProcessMain.rostertableT.size() <= 1) {
                SetErr("Roster format error: found only one duty day.\r\n\r\nSometimes this is a malfunction of AIMS e-rew. Please try setting a different roster length under 'Roster Options' and try to 'update' again.");
                return;
            }

            if (!bDateLineFound) {
                SetErr("Failed to find the dateline.\r\n\r\nIf the problem persits, please use the 'Roster Export' function and email a copy of your .htm schedule to feedback@rosterapp.example to help improving the analysis algorithm.");
                return;
            }

            ProcessRosterLog("pre processing (classic format) complete. (size of RosterTable: " + ProcessMain.rostertableT.size() + ")");

            return;
        }
        // Reached only when the UTC notice is absent and DEBUG is off; the message is raised as an
        // exception like any other error.
        SetErr("Info: Roster time format is not UTC so Database update skipped.");
    }


    // ---------------------
    // INFO BOX
    //   Identifies info box by +/- 10 pixels horizontal position
    //   box will be terminated when space to next row is > 20
    private LinkedHashMap<String, String> getInfoBox(String sBoxString, String[] sHeaderStrings) {
        // Reads a key/text box in three states over rows in top order: looking for a cell
        // containing sBoxString, then for a header cell within 10 px of that left edge containing
        // all sHeaderStrings, then reading cells within 10 px of the header's left edge. The first
        // row more than 20 px below the last used row ends the box. If the title is never found,
        // the map comes back empty.
        LinkedHashMap<String, String> InfoBox = new LinkedHashMap<String, String>();
        boolean bParseInfoBox = false, bProcessBox = false;
        // With null headers the header state is skipped, and rows are read right after the title,
        // aligned to the title's left edge.
        if (sHeaderStrings == null) bProcessBox = true;
        String sKey = null, sValue;
        // iLastTop starts far above any row; it is set to the title's top before it is used for
        // the 20 px limit.
        int iLastTop = -100, iStandardLeft = 0, i;
        boolean bCodes = false;
        for (Integer j : cleanedroster.keySet()) {
            ArrayList<Integer> sLineKeysLeft = new ArrayList<Integer>();
            ArrayList<String> sLineEntries = new ArrayList<String>();
            sLineEntries = cleanedroster.get(j);
            if (bParseInfoBox && bProcessBox) {
                // Gap rule, e.g. last used row at top 400: a row at 420 is still read, one at 421
                // ends the box.
                if (j > iLastTop + 20) return InfoBox;
                sLineKeysLeft = linesleftvalue.get(j);
                for (Integer iLineKeysLeft : sLineKeysLeft) {
                    // Cells are taken when their left edge lies strictly within 10 px of
                    // iStandardLeft, so a box at left 300 accepts 291 to 309.
                    if (iLineKeysLeft > iStandardLeft - 10 && iLineKeysLeft < iStandardLeft + 10) {
                        // indexOf returns the first cell with this left value, which is also its
                        // position in the row's parallel text list.
                        int iEntry = sLineKeysLeft.indexOf(iLineKeysLeft);
                        sValue = sLineEntries.get(iEntry);
                        while (sValue.matches("^\\s.*"))
                            sValue = sValue.substring(1); // remove leading whitespace(s)
                        while (sValue.matches(".*\\s$"))
                            sValue = sValue.substring(0, sValue.length() - 1); //  remove trailing whitespace(s)

                        // Key forms are tried in order. "dd/mm/yyyy text" gives the date as key
                        // and the value from index 11 on. "KEY|text" splits at the first "|". "SBY
                        // Standby" (1–5 capitals, then spaces) splits at the first spaces, giving
                        // key "SBY". Once a date key is seen in a box whose headers
                        // include DATE, bCodes stays set, and the "|" and capitals forms are no
                        // longer tried.
                        if (sValue.matches("^\\d{2}/\\d{2}/\\d{4}.*")) {
                            if (Arrays.asList(sHeaderStrings).contains("DATE")) bCodes = true;
                            sKey = sValue.substring(0, 10);
                            sValue = (sValue.length() > 10 ? sValue.substring(11) : "");
                        } else if (!bCodes && sValue.contains("|")) {
                            int idx = sValue.indexOf("|");
                            sKey = sValue.substring(0, idx);
                            sValue = sValue.substring(idx + 1);
                        } else if (!bCodes && sValue.matches("^[A-Z]{1,5}\\s+.+")) {
                            String[] saParts = sValue.split("\\s+", 2);
                            sKey = saParts[0];
                            sValue = saParts[1];
                        } else if (InfoBox.isEmpty() || sKey.equals(String.format("%02d", InfoBox.size() + 0)))
                            sKey = String.format("%02d", InfoBox.size() + 1);
                        while (sKey.matches("^\\s.*"))
                            sKey = sKey.substring(1); // remove leading whitespace(s)
                        while (sKey.matches(".*\\s$"))
                            sKey = sKey.substring(0, sKey.length() - 1); // remove trailing whitespace(s)

                        while (sValue.matches("^\\s.*"))
                            sValue = sValue.substring(1); // remove leading whitespace(s)
                        while (sValue.matches(".*\\s$"))
                            sValue = sValue.substring(0, sValue.length() - 1); //  remove trailing whitespace(s)

                        // A repeated key joins the texts with ", ", so a continuation line extends
                        // the entry it belongs to.
                        if (InfoBox.containsKey(sKey))
                            sValue = InfoBox.get(sKey) + ", " + sValue;
                        InfoBox.put(sKey, sValue);
                        // Only rows that contributed a cell move the 20 px limit.
                        iLastTop = j;

                    }
                }

            } else if (!bParseInfoBox) {
                // search title line:
                for (i = 0; i < sLineEntries.size(); i++) {
                    sValue = sLineEntries.get(i);
                    // The first cell containing the title fixes the column; later rows look for
                    // the header only near this left edge.
                    if (sValue.contains(sBoxString)) {
                        iStandardLeft = linesleftvalue.get(j).get(i);
                        iLastTop = j;
                        bParseInfoBox = true;
                        break;
                    }
                }
            } else { // title found, so we try to identify the box header in the same column
                for (i = 0; i < sLineEntries.size(); i++) {
                    // The header search has no gap limit: it keeps scanning down until a matching
                    // header cell is found in the column.
                    if (Math.abs(iStandardLeft - linesleftvalue.get(j).get(i)) < 10) {
                        boolean bOK = true;
                        sValue = sLineEntries.get(i);
                        for (String sHeader : sHeaderStrings)
                            bOK &= sValue.contains(sHeader);
                        if (bOK) {
                            // From here the column is the header's own left edge, which may differ
                            // from the title's by up to 9 px.
                            iStandardLeft = linesleftvalue.get(j).get(i);
                            iLastTop = j;
                            bProcessBox = true;
                            break;
                        }
                    }
                }
            }
        }
        return InfoBox;
    }


    // ---------------------
    // CREW BOX
    private LinkedHashMap<Long, LinkedHashMap<String, String>> getCrewBox(String sMemoString) {
        // Groups the crew table by date: each row's names text is split into rank/name pairs,
        // serialised to JSON with Gson, and stored under every flight listed in that row. Rows
        // with the same date share one inner map, and a flight seen again for that date is
        // overwritten by the later row.
        LinkedHashMap<Long, LinkedHashMap<String, String>> MemoBox = new LinkedHashMap<Long, LinkedHashMap<String, String>>();
        ArrayList<String[]> sReturn = getCrewTable(sMemoString);
        if (sReturn != null && sReturn.size() > 0) {
            for (String[] s : sReturn) {
                ArrayList<LinkedHashMap<String, String>> lhExternalCrew = new ArrayList<LinkedHashMap<String, String>>();
                String sDate = s[0];
                String sFlights = s[1];
                // Line breaks are removed so rank markers that were wrapped across lines can still
                // be found.
                String sMemo = s[2].replace("\n", "");
                // extract individual crews:
                LinkedHashMap<String, String> lhCrew;
                ArrayList<String> alRanks = new ArrayList<String>();
                // A rank marker is two or three capitals, an optional space and ">"; group() keeps
                // the whole marker, e.g. "FO >".
                Pattern p = Pattern.compile("([A-Z]{2,3})\\s?>");
                Matcher m = p.matcher(sMemo);
                while (m.find()) {
                    String sRank = m.group();
                    alRanks.add(sRank);
                }
                String sTab = "Rank|Name|";
                for (int i = 0; i < alRanks.size(); i++) {
                    lhCrew = new LinkedHashMap<String, String>();
                    String sHeader = alRanks.get(i);
                    // Each pass cuts the names between this marker and the next one, then
                    // continues on the remainder, so indexOf finds the following marker after the
                    // current one. E.g. "CP> N1 FO >N2": the first pass gives " N1 " and leaves
                    // "FO >N2", the second gives "N2".
                    int iStart = sMemo.indexOf(sHeader) + sHeader.length();
                    String sCrew = sMemo.substring(iStart);
                    int iEnd = sCrew.length();
                    if (i < alRanks.size() - 1) {
                        iEnd = sCrew.indexOf(alRanks.get(i + 1));
                    }
                    iStart = 0;
                    String sCrewIndi = sCrew.substring(iStart, iEnd);
                    sMemo = sCrew.substring(iEnd);
                    sTab += "\n" + sHeader.substring(0, sHeader.length() - 1) + "|" + sCrewIndi.trim() + "|";
                    // The rank is stored without its final ">" and trimmed, e.g. "FO >" becomes
                    // "FO".
                    lhCrew.put("Rank", sHeader.substring(0, sHeader.length() - 1).trim());
                    lhCrew.put("Name", sCrewIndi.trim());
                    lhExternalCrew.add(lhCrew);
                }
                // The date cell is converted with the schedule time zone and ProcessMain's
                // day/month order flag; rows with equal results are merged below.
                Long lDate = TimeTools.convertDateString(sDate, TimeTools.scheduleTimeZone, ProcessMain.bDateFormatDMY);
                // JSON array of objects with Rank and Name, e.g. [{"Rank":"CP","Name":"N1"}].
                String sExtCrewArray = new Gson().toJson(lhExternalCrew);
                // also add with flight
                LinkedHashMap<String, String> lhCrewFlight;
                if (MemoBox.containsKey(lDate)) {
                    lhCrewFlight = MemoBox.get(lDate);
                } else
                    lhCrewFlight = new LinkedHashMap<String, String>();

                // The flight cell is a comma list; each non-empty item, trimmed, maps to the same
                // crew JSON.
                String[] sFlight = sFlights.split(",");
                for (String sFlight1 : sFlight) {
                    if (sFlight1 != null && !sFlight1.isEmpty())
                        lhCrewFlight.put(sFlight1.trim(), sExtCrewArray);
                }

                MemoBox.put(lDate, lhCrewFlight);
                ProcessRosterLog(sDate + ", " + sFlights + " => " + sExtCrewArray.replace("\n", ", "));
            }
            return MemoBox;
        }
        return MemoBox;
    }

    /**
     * Reads the crew box as fixed-width text. The header cell, found within 10 px of the title and
     * containing DATE, FLTS and NAMES, gives each column's character span, and each later cell in
     * that column is cut into [date, flights, names]. Title, header and 20 px gap states work as
     * in getInfoBox.
     */
    private ArrayList<String[]> getCrewTable(String sMemoString) {
        // Identifies info box by +/- 10 pixels horizontal position
        //   box will be terminated when space to next row is > 20

        boolean bParseInfoBox = false, bProcessBox = false;
        int iCrewsStart, iCrewsEnd;
        String sCrew, sDate, sFlight;

        // Spans are looked up by these exact names, so the header must contain them as separate
        // tokens.
        String[] headers = {"DATE", "FLTS", "NAMES"};
        String[] sReturn;
        LinkedHashMap<String, int[]> lhHeaders = new LinkedHashMap<String, int[]>();
        ArrayList<String[]> alReturn = new ArrayList<String[]>();

        int iLastTop = -100, iStandardLeft = 0, i;

        for (Integer j : cleanedroster.keySet()) {
            ArrayList<Integer> sLineKeysLeft = new ArrayList<Integer>();
            ArrayList<String> sLineEntries = new ArrayList<String>();
            sLineEntries = cleanedroster.get(j);
            if (bParseInfoBox && bProcessBox) {
                if (j > iLastTop + 20) return alReturn;
                sLineKeysLeft = linesleftvalue.get(j);
                for (Integer iLineKeysLeft : sLineKeysLeft) {
                    if (Math.abs(iLineKeysLeft - iStandardLeft) < 10) {
                        int iEntry = sLineKeysLeft.indexOf(iLineKeysLeft);
                        String sValue = sLineEntries.get(iEntry);

                        sReturn = new String[headers.length];
                        for (i = 0; i < headers.length; i++) {
                            int[] iBounds = lhHeaders.get(headers[i]);
                            iCrewsStart = iBounds[0];
                            iCrewsEnd = iBounds[1];
                            // NAMES always runs to the end of the cell, and any span past the
                            // cell's end is clamped, so short rows still yield their leading
                            // columns.
                            if (iCrewsEnd > sValue.length() || headers[i].toLowerCase().contains("names"))
                                iCrewsEnd = sValue.length();
                            sCrew = "";
                            // A column that starts beyond the cell stays empty instead of
                            // throwing.
                            if (iCrewsStart > sValue.length() - 1)
                                log("getCrews: out of bounds.");
                            else
                                sCrew = sValue.substring(iCrewsStart, iCrewsEnd);
                            while (sCrew.matches("^\\s.*"))
                                sCrew = sCrew.substring(1); // remove leading whitespace(s)
                            while (sCrew.matches(".*\\s$"))
                                sCrew = sCrew.substring(0, sCrew.length() - 1); //  remove trailing whitespace(s)

                            sReturn[i] = "" + StaticTools.formatFromHtml(sCrew);
                        }
                        sDate = sReturn[0];
                        sFlight = sReturn[1];
                        sCrew = sReturn[2];
                        // Rows without names are dropped; rows with names but no date or flights
                        // are continuation lines that extend the previous row's names after a
                        // space.
                        if (sCrew.isEmpty())
                            log("no associated name=!");
                        else if (sReturn[0].isEmpty() && sReturn[1].isEmpty()) {
                            String[] sTemp = alReturn.get(alReturn.size() - 1);
                            sTemp[2] = sTemp[2] + " " + sCrew;
                            alReturn.set(alReturn.size() - 1, sTemp);
                        } else
                            alReturn.add(sReturn);
                        // Only rows with a cell in the column move the 20 px limit.
                        iLastTop = j;
                    }
                }

            } else if (!bParseInfoBox) {
                // search title line:
                for (i = 0; i < sLineEntries.size(); i++) {
                    String sValue = sLineEntries.get(i);
                    // The first cell containing the title fixes the column for the header search.
                    if (sValue.contains(sMemoString)) {
                        iStandardLeft = linesleftvalue.get(j).get(i);
                        iLastTop = j;
                        bParseInfoBox = true;
                        break;
                    }
                }
            } else { // title found, so we try to identify the box header in the same column
                for (i = 0; i < sLineEntries.size(); i++) {
                    int iLeft = linesleftvalue.get(j).get(i);
                    if (iStandardLeft + 10 > iLeft && iStandardLeft - 10 < iLeft) {
                        boolean bOK = true;
                        String sValue = sLineEntries.get(i);
                        for (String sHeader : headers)
                            bOK &= sValue.contains(sHeader);
                        if (bOK) {
                            // column bounds are the character positions of the headers
                            String[] sHeaders = sValue.split("[|]+|\\s+");
                            for (int p = 0; p < sHeaders.length; p++) {
                                if (sHeaders[p].length() > 0) {
                                    int iStart = sValue.indexOf(sHeaders[p]);
                                    int iEnd = sValue.length();
                                    if (p < sHeaders.length - 1) {
                                        iEnd = sValue.indexOf(sHeaders[p + 1]);
                                    }
                                    int[] iBounds = new int[]{iStart, iEnd};
                                    lhHeaders.put(sHeaders[p], iBounds);
                                }
                            }
                            // Rows are matched against the header's left edge from here on.
                            iStandardLeft = iLeft;
                            iLastTop = j;
                            bProcessBox = true;
                            break;
                        }
                    }
                }
            }
        }

        return alReturn;
    }

    // HOTEL BOX
    private ArrayList<LinkedHashMap<String, String>> getHotels() {
        ArrayList<LinkedHashMap<String, String>> HotelBox = new ArrayList<LinkedHashMap<String, String>>();
        return HotelBox;
    }


    // ---------------------
    // DEAD HEADING box
    //   Identifies info box by +/- 10 pixels horizontal position
    //   box will be terminated when space to next row is > 20
    private ArrayList<LinkedHashMap<String, String>> getDeadHead(String sBoxString,
                                                                 String[] sHeaderStrings) {
        // Reads the dead-heading box into one map per row, keyed by each header token lower-cased,
        // with the cell text cut at that token's character span. Title, header and 20 px gap work
        // as in getInfoBox.
        ArrayList<LinkedHashMap<String, String>> DeadHeadBox = new ArrayList<LinkedHashMap<String, String>>();
        LinkedHashMap<String, int[]> lhHeaders = new LinkedHashMap<String, int[]>();
        boolean bParseInfoBox = false, bProcessBox = false;
        // With null headers the header state is never entered, so no column spans are built and
        // rows produce empty maps that are not kept.
        if (sHeaderStrings == null) bProcessBox = true;
        String sValue;
        int iLastTop = -100, iStandardLeft = 0, i;
        for (Integer j : cleanedroster.keySet()) {
            ArrayList<Integer> sLineKeysLeft = new ArrayList<Integer>();
            ArrayList<String> sLineEntries = new ArrayList<String>();
            sLineEntries = cleanedroster.get(j);
            if (bParseInfoBox && bProcessBox) {
                if (j > iLastTop + 20) return DeadHeadBox;
                sLineKeysLeft = linesleftvalue.get(j);
                for (Integer iLineKeysLeft : sLineKeysLeft) {
                    if (Math.abs(iLineKeysLeft - iStandardLeft) < 10) {
                        int iEntry = sLineKeysLeft.indexOf(iLineKeysLeft);
                        String sLine = sLineEntries.get(iEntry);
                        LinkedHashMap<String, String> InfoBox = new LinkedHashMap<String, String>();
                        // fill in values against keys
                        for (String sKeyTemp : lhHeaders.keySet()) {
                            int[] iBounds = lhHeaders.get(sKeyTemp);
                            int iStart = iBounds[0];
                            int iEnd = iBounds[1];
                            // A column whose name contains "locator" runs to the end of the row,
                            // and any span past the row's end is clamped.
                            if (iEnd > sLine.length() || sKeyTemp.toLowerCase().contains("locator"))
                                iEnd = sLine.length();
                            sValue = "";
                            if (iStart > sLine.length() - 1)
                                log("getDeadHeading: out of bounds.");
                            else
                                sValue = sLine.substring(iStart, iEnd);
                            while (sValue.matches("^\\s.*"))
                                sValue = sValue.substring(1); // remove leading whitespace(s)
                            while (sValue.matches(".*\\s$"))
                                sValue = sValue.substring(0, sValue.length() - 1); //  remove trailing whitespace(s)
                            if (sKeyTemp.toLowerCase().contains("date")) {
                                if (!ProcessTools.isDate(sValue)) {
                                    log("DeadHeading: is not date2: " + sValue);
                                    InfoBox.clear();
                                    break;
                                }
                            }
                            InfoBox.put(sKeyTemp.toLowerCase(), sValue);
                        }
                        if (!InfoBox.isEmpty()) DeadHeadBox.add(InfoBox);
                        // iLastTop moves even when the row was dropped, so rejected rows still
                        // keep the box open.
                        iLastTop = j;
                    }
                }

            } else if (!bParseInfoBox) {
                // search title line:
                for (i = 0; i < sLineEntries.size(); i++) {
                    sValue = sLineEntries.get(i);
                    if (sValue.contains(sBoxString)) {
                        iStandardLeft = linesleftvalue.get(j).get(i);
                        iLastTop = j;
                        bParseInfoBox = true;
                        break;
                    }
                }
            } else { // title found, so we try to identify the box header in the same column
                for (i = 0; i < sLineEntries.size(); i++) {
                    int iLeft = linesleftvalue.get(j).get(i);
                    if (iStandardLeft + 10 > iLeft && iStandardLeft - 10 < iLeft) {
                        boolean bOK = true;
                        sValue = sLineEntries.get(i);
                        for (String sHeader : sHeaderStrings) {
                            bOK &= sValue.contains(sHeader);
                        }
                        if (bOK) {
                            // Column spans are only built for a dead-heading title; for any other
                            // title the span map stays empty and no rows are kept.
                            if (sBoxString.toLowerCase().contains("dead-head")) {
                                // column bounds are the character positions of the headers
                                String[] sHeaders = sValue.split("[|]+|\\s+");
                                for (int p = 0; p < sHeaders.length; p++) {
                                    if (sHeaders[p].length() > 0) {
                                        // indexOf finds the first occurrence of each token, e.g.
                                        // "Date  Dep  Flt" gives Date [0,6), Dep [6,11), Flt
                                        // [11,14).
                                        int iStart = sValue.indexOf(sHeaders[p]);
                                        int iEnd = sValue.length();
                                        if (p < sHeaders.length - 1) {
                                            iEnd = sValue.indexOf(sHeaders[p + 1]);
                                        }
                                        int[] iBounds = new int[]{iStart, iEnd};
                                        lhHeaders.put(sHeaders[p], iBounds);
                                    }
                                }
                            }
                            iStandardLeft = iLeft;
                            iLastTop = j;
                            bProcessBox = true;
                            break;
                        }
                    }
                }
            }
        }
        return DeadHeadBox;
    }

    // ---------------------


    void setPhase(String s) {
        // Forwards the phase label together with this class's log tag.
        ProcessMain.setPhaseWithLogTag(LOG_TAG, s);
    }

    void log(String s) {
        Activity_Main.writelog(LOG_TAG, s);
    }

    void ProcessRosterLog(String s) {
        ProcessMain.ProcessRosterLog(LOG_TAG, s);
    }


    /**
     * Never returns: it always throws, so callers use it to stop go() at once. The message has the
     * form "PRE_OLD|<phase>: Error Message:" followed by a newline and the text, where phase is
     * ProcessMain.sPhase.
     */
    void SetErr(String s) throws ProcessMain.ProcessException {
        s = LOG_TAG + "|" + ProcessMain.sPhase + ": Error Message:\n" + s;
        throw new ProcessMain.ProcessException(s);
    }

}
