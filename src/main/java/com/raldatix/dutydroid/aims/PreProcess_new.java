package com.raldatix.dutydroid.aims;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.AirportInfo;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the roster HTML page into a row/cell model and fills ProcessMain's static fields: year,
 * base, time zone, date format, info maps and roster table. go appends to ProcessMain.rostertableT
 * and textClassTableT without clearing them.
 */
public class PreProcess_new
{

    // logging tag (used for logging to file)
    public static String LOG_TAG = "PRE_NEW";
    
    // general context
    Context ctx = null;
    
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    
    // object containing the cleaned roster retrieved from roster file
    ArrayList<ArrayList<String>> cleanedroster = new ArrayList<ArrayList<String>>();
    
    // helping object to store info on table page breaks
    ArrayList<Integer> alNextRowWasPageBreak = new ArrayList<Integer>();
    
    // text style class numbers of each cell of the cleaned roster
    ArrayList<ArrayList<Integer>> alTextClasses = new ArrayList<ArrayList<Integer>>();

    /**
     * Index of the first row after the date row with fewer cells. The info extractors start right
     * after it.
     */
    int iEndOfDutyTable;

    // roster row containing the schedule period (from .. to ..)
    String sFromTo = "";

    // helper tools for processing
    ProcessTools myProcessTools = null;
    
    /*******************************************************
     * this pre process module prepares intermediate variables for the final processing
     */
    public PreProcess_new(Context context)
    {
        ctx = context;
        
        myProcessTools = new ProcessTools(context);
        
        // log and initialise context vars
        log("context created: " + ctx.toString());
        savedData = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
    }

    /**
     * this main function will do the whole job in the right order and should be called from outside
     */
    public void go(final String pageBody) throws ProcessMain.ProcessException
    {
        // set phase name
        setPhase("pre check..");
        
        // abort if the roster times are not given in UTC
        if (!(pageBody.contains("All times in UTC") || pageBody.contains("All&nbsp;times&nbsp;in&nbsp;UTC") || Activity_Main.DEBUG))
        {
            SetErr("Info: Roster time format is not UTC so database update skipped.");
        }
        else
        {
            this.setPhase("parsing html..");
            
            //set default time zone
            ProcessTools.timeformat = TimeZone.getTimeZone("UTC");
            
            // Maps each CSS rule ".sN { ... background-color: X; ... }" to its colour in
            // ProcessMain.hmTextClassType, e.g. ".s12{background-color: #FFFF00;}" puts 12 ->
            // "#FFFF00". Only rules with a background-color ending in ';' are taken, and a later
            // rule for the same number overwrites the earlier one.
            Matcher stylematches = Pattern.compile("\\.[sS](\\d+)\\s?\\{[^}]*?background-color:\\s?([^;]+);[^}]*?\\}").matcher(pageBody);
            final Map<Integer, String> hmTextClasses = new LinkedHashMap<Integer, String>();
            while(stylematches.find())
            {
                int cn = Integer.parseInt(stylematches.group(1));
                String color = stylematches.group(2);
                ProcessMain.hmTextClassType.put(cn,  color);
            }
            
            final String sBegTR = "<tr[^>]*?>";
            final String sEndTR = "</tr>";
            
            // pattern for searching rows of table
            final Pattern TRPatter = Pattern.compile(sBegTR + "([\\s\\S]*?)" + sEndTR);
            final Matcher TRMatcher = TRPatter.matcher(pageBody);
            String row;

            // set default values for instance variables of this class
            cleanedroster = new ArrayList<ArrayList<String>>();
            alNextRowWasPageBreak = new ArrayList<Integer>();
            alTextClasses = new ArrayList<ArrayList<Integer>>();
            boolean bDashPattern = false;
            
            // iterate through table rows
            while (TRMatcher.find())
            {
                row = TRMatcher.group(1).replaceAll("\\n\\x0b\\r\\f", "").replaceAll("\\s", " ");

                // pattern for searching columns of table
                final Pattern TDPattern = Pattern.compile("<td[^>]*?class=\"s(\\d{1,2})\"[^>]*?>\\s*(.*?)\\s*</td>");
                final Matcher TDMatcher = TDPattern.matcher(row);

                // create new roster line from contents of text cells
                final ArrayList<String> rLine = new ArrayList<String>();
                final ArrayList<Integer> alClasses = new ArrayList<Integer>();
                while (TDMatcher.find())
                {
                    // retrieve style attributes of this table cell
                    int lnn= Integer.parseInt(TDMatcher.group(1));
                    alClasses.add(lnn);

                    // convert HTML to text and replace non-breaking spaces
                    String tmp = Html.fromHtml(TDMatcher.group(2)).toString()
                            .replaceAll("\u00A0", " ");
                    rLine.add(tmp);

                    //check if this table uses dash pattern
                    if (!bDashPattern && tmp.contains("--------")) {
                        if (tmp.contains("CODE|DESCRIPTION") || tmp.contains("TOTALS") || tmp.contains("MEMOS") || tmp.contains("EXPIRIES") || tmp.contains("O T H E R C R E W")) {
                            bDashPattern = true;
                        }
                    }
                }

                // check if there was a page break after this line (cell 1)
                boolean bNextWasPageBreak = false;
                // A row whose last cell reads "Page N" is a page footer. It is not kept, and the
                // index of the last kept row before it is recorded instead (-1 if none was kept
                // yet).
                if (rLine.size() > 0 && rLine.get(rLine.size()-1).matches("[p|P]age\\s*\\d+")) {
                    bNextWasPageBreak = true;
                }
                

                // if row is non-empty and was not a page break after this line, then add it to cleanedroster model and store style information
                if (bNextWasPageBreak)
                {
                    ProcessRosterLog("found page break following row " + (cleanedroster.size()-1) + ": " + rLine.toString());
                    alNextRowWasPageBreak.add(cleanedroster.size()-1);
                }
                // Empty rows are dropped. alTextClasses gets an entry exactly when cleanedroster
                // does, which keeps both lists index-aligned.
                if (rLine.size() > 0 && !bNextWasPageBreak)
                {
                    cleanedroster.add(rLine);
                    alTextClasses.add(alClasses);
                }
            }
            ProcessRosterLog("end of TRMatcher, extracted rows: " + cleanedroster.size());


            // parse roster container for important information..
            int iRowDate           = -1;
            int iNoOfDutyDays      = -1;
            iEndOfDutyTable        = -1;
            
            // locate 'date row' 
            for (int rowi = 0; rowi < cleanedroster.size(); rowi++)
            {
                final ArrayList<String> roster_row = cleanedroster.get(rowi);
                final int rr_size = roster_row.size();

                // look for index of date row
                if (iRowDate < 0 ? ProcessTools.isDateRow(roster_row) : false)
                {
                    iNoOfDutyDays = rr_size;
                    iRowDate = rowi;
                }

                // check if end of duty table has been reached (row does not contain a duty day anymore)
                if (iEndOfDutyTable < 0 ? iNoOfDutyDays > 0 ? rr_size < iNoOfDutyDays : false : false)
                {
                    iEndOfDutyTable = rowi;
                }
            }

            ProcessRosterLog("Found DateRow: " + iRowDate + " EndOfDutyTable: " + iEndOfDutyTable + " NoOfDutyDays: " + iNoOfDutyDays);

            // abort in case of missing date row
            if (iRowDate < 0)
            {
                // Each of these three checks throws. From here on iRowDate >= 0, iEndOfDutyTable
                // >= 0 and iNoOfDutyDays >= 1 hold.
                SetErr("Unable to find date row");
            }

            // abort in case of missing end of duty table
            if (iEndOfDutyTable < 0)
            {
                SetErr("Unable to find end of duty table");
            }
            
            // abort in case of missing no of duty days
            if (iNoOfDutyDays < 1)
            {
                SetErr("Unable to determine number of duty day columns");
            }
            
            // ####################################################################
            // START PRE PROCESSING WITH HELPER LOOKUPS HERE
            // ####################################################################

            // ### extract schedule year ###
            setPhase("extracting year..");
            try
            {
                // pattern to match roster period
                final Pattern patter1 = Pattern.compile("(\\d{2})" + ProcessTools.sDateDivRegex + "(\\d{2})" + ProcessTools.sDateDivRegex + "(\\d{4}) to (\\d{2})" + ProcessTools.sDateDivRegex + "(\\d{2})" + ProcessTools.sDateDivRegex + "(\\d{4})");
                
                // look for roster date pattern especially in the first lines of roster table
                for (int i = 0; i < cleanedroster.size(); i++)
                {
                    final String lookUp = cleanedroster.get(i).toString();
                    final Matcher matcher1 = patter1.matcher(lookUp);
                
                    // found valid roster date pattern ?
                    if (matcher1.find())
                    {
                        // YES; extract year information
                        ProcessMain.iYear = Integer.parseInt(matcher1.group(3));
                        sFromTo = lookUp;
                        break;
                    }
                }
            } 
            catch (Exception e)
            {
                SetErr("error extracting iYear: " + e.toString());
            } 
            finally
            {
                // handle error of missing year
                if (ProcessMain.iYear == null || ProcessMain.iYear < 2000)
                {
                    // output error
                    SetErr("error extracting schedule year.");
                }
                else
                {
                    // output extracted year
                    ProcessRosterLog("year: " + ProcessMain.iYear);
                }
            }

            // ### extract time zone time profile and home base ###
            setPhase("extracting home base..");
            // look for home base pattern
            try
            {
                // Expects "ID" followed later by "(", three capitals and whitespace, e.g. "ID ...
                // (XYZ ..." gives base "XYZ". Only the first matching row is used.
                final Pattern pattern = Pattern.compile("ID.*?\\(([A-Z]{3})\\s.*");
                for (int i = 0; i < cleanedroster.size(); i++)
                {
                    final String lookUp = cleanedroster.get(i).toString();
                    final Matcher matcher = pattern.matcher(lookUp);

                    // found home base information ?
                    if (matcher.find())
                    {
                        // YES; extract home base text
                        ProcessMain.sBase = matcher.group(1);

                        //this code is getting home base timezone
                        AirportInfo myAirportInfo = new AirportInfo(ctx);
                        ProcessMain.tzBase = myAirportInfo.getAirportTimeZone(ProcessMain.sBase);
                        myAirportInfo.close();
                        
                        // An unknown airport does not abort. UTC is used instead and the fallback
                        // is logged.
                        if (ProcessMain.tzBase == null)
                        {
                            ProcessMain.tzBase = TimeZone.getTimeZone("UTC");
                            ProcessRosterLog("Unable to generate timezone of HomeBase: " + ProcessMain.sBase + " (using UTC timezone now)");
                        }
                        else {
                            //get home base time zone offset
                            final int i1 = ProcessMain.tzBase.getOffset(new Date().getTime());
                            final String sTimeZoneName = ProcessMain.tzBase.getDisplayName();

                            //output time zone name
                            final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.UK);
                            final DecimalFormat df = new DecimalFormat("+0.#;-0.#", symbols);
                            final String sTimeOff = df.format(i1 / 3600000f);
                            ProcessRosterLog("Found HomeBase: " + ProcessMain.sBase + " (" + sTimeZoneName + ", UTC" + sTimeOff  + ")");
                        }
                        break;
                    }
                }
            } 
            catch (Exception e)
            {
                SetErr("error extracting sBase: " + e.toString());
            }

            // ### extract date items from date row
            setPhase("extracting date line..");
            // check if date row index is not invalid and year has been extracted
            if (iRowDate > 0 && ProcessMain.iYear != null)
            {
                // retrieve actual date row
                final ArrayList<String> dateLine = cleanedroster.get(iRowDate);
                // loop through columns
                int lastmonth = -1;
                for (int colingNo = 0; colingNo < dateLine.size(); colingNo++)
                {
                    // take date string on current column
                    String datestr = ProcessTools.normalize(dateLine.get(colingNo));
                    
                    // A date cell must be a word, whitespace and more text. The first cell failing
                    // this ends the date columns, and the remaining columns keep their text
                    // unchanged.
                    if (!datestr.matches("\\w+\\s.+"))
                    {
                        // no date found, so the remaining columns are ignored (they should be empty anyway)
                        this.log("now only empty columns follow..");
                        ProcessMain.alColumnDates.size();
                        break;
                    }
                     
                    // split date on whitespace
                    datestr = datestr.split("\\s")[0];
                    
                    // parse first part as date
                    if (ProcessTools.isDate(datestr))
                    {
                        // store date on date line
                        dateLine.set(colingNo, datestr);
                        
                        // check if year changes within this date row
                        if (ProcessMain.iNextYear == null)
                        {
                            // getMonthDay returns {month, day}. A month drop between neighbouring
                            // columns marks a year change: months 12, 12, 1 set iNextYear to iYear
                            // + 1 at the third column. Once iNextYear is set, later columns are no
                            // longer checked.
                            int thismon = ProcessTools.getMonthDay(datestr)[0];
                            if (thismon < lastmonth)
                            {
                                ProcessMain.iNextYear = ProcessMain.iYear + 1;
                                ProcessRosterLog("Found new year : " + ProcessMain.iYear + " <-> " + ProcessMain.iNextYear);
                            }
                            lastmonth = thismon;
                        }
                    }
                    else
                    {
                        ProcessRosterLog("error with date row!");
                    }
                }
            }
            else
            {
                SetErr("error extracting date line");
            }

            
            // ### extract used date format from scheduling period dates above date row and detect used date format ###
            try
            {
                // Failures here are only logged. An unreadable period leaves
                // ProcessMain.bDateFormatDMY unchanged, and this class only ever sets it to false.
                if (iRowDate > 0 && ProcessMain.iYear != null)
                {
                    // retrieve actual date row
                    final ArrayList<String> dateLine = cleanedroster.get(iRowDate);

                    long lFirstDate = ProcessTools.getDate(dateLine.get(0));
                    
                    // extract year, first month and first day from scheduling period (these have been parsed earlier into sFromTo object)
                    log("FromTo: " + sFromTo);
                    final Pattern patter1 = Pattern.compile("(\\d{2})" + ProcessTools.sDateDivRegex + "(\\d{2})" + ProcessTools.sDateDivRegex + "(\\d{4}) to (\\d{2})" + ProcessTools.sDateDivRegex + "(\\d{2})" + ProcessTools.sDateDivRegex + "(\\d{4})");
                    final Matcher matcher1 = patter1.matcher(sFromTo);
                    if (matcher1.find()) 
                    {
                        int iA_S =  Integer.parseInt(matcher1.group(1));
                        int iB_S = Integer.parseInt(matcher1.group(2));
                        int iYear = Integer.parseInt(matcher1.group(3));
                        int iA_E =  Integer.parseInt(matcher1.group(4));
                        int iB_E = Integer.parseInt(matcher1.group(5));
                        int iYear2 = Integer.parseInt(matcher1.group(6));
                        
                        // retrieve month and day number of first date on date line
                        String date1 = dateLine.get(0);
                        int iCol1=dateLine.size()-1;
                        int [] md = ProcessTools.getMonthDay(date1);
                        int monthno1 = md[0];
                        int dayno = md[1];
                    
                        //check if scheduling period dates differ for same day and month and use only if this OK
                        if (monthno1 != dayno)
                        {
                            boolean bcheckA_DMY = (iA_S == dayno && iB_S == monthno1);
                            boolean bcheckA_MDY = (iB_S == dayno && iA_S == monthno1);
                            // With day and month different, both checks can never hold at once.
                            // Equality here means neither order matched the first date-row cell.
                            if (bcheckA_DMY == bcheckA_MDY) // if both checks true or both false then it's ambiguous and process continues anyway almost with standard format, but this is an issue
                                ProcessRosterLog("## DATE FORMAT: no clear solution for time format, so will use standard (DMY)!");
                            else
                            {
                                if (bcheckA_MDY)
                                {
                                    ProcessMain.bDateFormatDMY = false;
                                    ProcessRosterLog("DATE FORMAT: found U.S. date format (MM/DD/YYYY)");
                                }
                                else
                                {
                                    ProcessRosterLog("DATE FORMAT: found standard date format (DD.MM.YYYY)");
                                }
                            }
                        }
                        else
                        {
                            //not possible to determine date format from start dates, so check end dates..
                            ProcessRosterLog("date format ambiguity so will investigate further on end date of schedule..");
                            String lastDate = dateLine.get(iCol1).trim();
                            while(lastDate.isEmpty() && iCol1>1) lastDate = dateLine.get(--iCol1).trim();
                            md = ProcessTools.getMonthDay(lastDate);
                            monthno1 = md[0];
                            dayno = md[1];

                            if (monthno1 != dayno)
                            {
                                boolean bcheckB_DMY = (iA_E == dayno && iB_E == monthno1);
                                boolean bcheckB_MDY = (iB_E == dayno && iA_E == monthno1);
                                if (bcheckB_DMY == bcheckB_MDY) // if both checks true or false then it's ambiguous and process continues anyway with standard format
                                    ProcessRosterLog("## no clear solution for time format, so will use standard (DMY)!");
                                else
                                {
                                    if (bcheckB_MDY)
                                    {
                                        ProcessMain.bDateFormatDMY = false;
                                        ProcessRosterLog("found U.S. date format (MDY)");
                                    }
                                    else
                                    {
                                        ProcessRosterLog("found standard date format (MDY)");
                                    }
                                }
                            }
                            else
                            {
                                // not possible to compare either..
                                ProcessRosterLog("## not possible to determine date format as start and end date of schedule are same day and month values!");
                            }
                        }
                    }
                }
            } 
            catch (Exception e) {
                ProcessRosterLog("error detecting used date format: " + e.getCause());
            }

            // ### extract info tables before modifing duty table part ###
            setPhase("collecting info boxes..");
            // Must run after the date format detection above, because crew dates are converted
            // with ProcessMain.bDateFormatDMY. The info extractors only remove rows after
            // iEndOfDutyTable.
            if (bDashPattern)
            {
                ProcessRosterLog("using DashMagic method for boxes..");
                extractInfos_DashType();
            }
            else
            {
                ProcessRosterLog("using oldSchool method for boxes..");
                extractInfos();
            }

            
            // ### PUZZLE ROSTER TABLE from lines ###
          setPhase("puzzle roster table..");
          // Copies rows iRowDate through iEndOfDutyTable inclusive. alTextClasses uses the same
          // indices as cleanedroster because rows are added and removed in both together. The row
          // lists are added by reference, so the date cells shortened while reading the date line
          // appear here in their shortened form.
          for (int j = iRowDate; j <= iEndOfDutyTable; j++)
          {
              ArrayList<String> alRow = cleanedroster.get(j);
              ArrayList<Integer> alClasses = alTextClasses.get(j); 
              ProcessMain.rostertableT.add(alRow);
              ProcessMain.textClassTableT.add(alClasses);
          }
            ProcessRosterLog("pre processing (new format) complete. (size of RosterTable: " + ProcessMain.rostertableT.size() + ")");
        }
    }

    // ####################################################################
    // END PRE PROCESSING WITH HELPER LOOKUPS HERE
    // ####################################################################
    

    
    /**
     * this method extracts CODEs, TOTALS as objects to store them in DB-User-Data
     */
    private void extractInfos_DashType() 
    { 
        // init variables for first pass
        int iPos = iEndOfDutyTable + 1;
        int iCodeRow = -1; int iTotalRow = -1;
        String sCodeText = "";
        String sTotalText = "";
        String sIndText = "";
        
        // main loop for parsing lines
        for (int i = iPos; i < cleanedroster.size(); i++)
        {
            final ArrayList<String> Line = cleanedroster.get(i);
            final int iLS = Line.size();
           
            for (int j=0; j<iLS; j++)
            {
                String stmp = Line.get(j);
                
                if (sCodeText.isEmpty() && stmp.contains("CODE") && stmp.contains("DESCRIPTION") && stmp.contains("--------")) { 
                    iCodeRow = i; sCodeText = stmp; 
                } 
                if (sTotalText.isEmpty() && stmp.contains("TOTALS") && stmp.contains("--------")) { 
                    iTotalRow = i; sTotalText = stmp; 
                }
    
                // iCodeRow and iTotalRow are set during this same scan. Column 3 is therefore only
                // taken when the row's CODE or TOTALS cell lies in columns 0 to 3.
                if (sIndText.isEmpty() && (i == iCodeRow || i == iTotalRow) && j == 3) {
                    sIndText = stmp;
                }                  
            }
        }
        
        // retrieve all codes, totals and indicators
        
        // extract codes
        Matcher GetCodes = null;
        if (!sCodeText.isEmpty())
        {
            // convert cleaned roster cell to list of duties
            GetCodes = Pattern.compile("CODE.DESCRIPTION\\s*[-]+\\s*([\\s\\S]*)").matcher(sCodeText);
            if (GetCodes.find())
            {
                sCodeText = GetCodes.group(1);
                
                //parse duty code - text pairs
                ProcessMain.Codes = new LinkedHashMap<String,String>(); 
                // The key is up to six non-space characters, then exactly one space and the rest
                // of the line, e.g. "AB1 Standby" gives AB1 -> Standby. The headline pair is
                // filtered out.
                Matcher GetCPairs = Pattern.compile("(\\S{1,6})[ ]([^\n]+)").matcher(sCodeText); 
                while (GetCPairs.find())
                {
                    String key = GetCPairs.group(1).trim();
                    String val = GetCPairs.group(2).trim();
                    if (!(key.contains("CODE")||val.contains("DESCRIPTION")) )
                        ProcessMain.Codes.put(key, val);
                }
            }
            else
            {
                ProcessRosterLog("failed to dump headline of CODEs");
            }
        }
        
        // extract totals
        Matcher GetTotals = null;
        if (!sTotalText.isEmpty())
        {
            // convert cleaned roster cell to list of totals
            GetTotals = Pattern.compile("TOTALS\\s*[-]+\\s*([\\s\\S]*)").matcher(sTotalText);
            if (GetTotals.find())
            {
                sTotalText = GetTotals.group(1);
                
                //parse TOTALS code - text pairs
                ProcessMain.Totals = new LinkedHashMap<String,String>(); 
                // A lazy key is followed by a number: up to three digits, an optional '.' or ':',
                // then up to three digits. For example, "BLOCK 85:30" gives BLOCK -> 85:30. A
                // repeated key keeps the last value.
                Matcher GetTPairs = Pattern.compile("(.*?)\\s*(\\d{0,3}[.:]?\\d{1,3})").matcher(sTotalText); 
                while (GetTPairs.find())
                {
                    String key = GetTPairs.group(1).trim();
                    String val = GetTPairs.group(2).trim();
                    ProcessMain.Totals.put(key, val);
                }
            }
            else
            {
                ProcessRosterLog("failed to dump headline of TOTALs");
            }
        }

        // extract indicators
        Matcher GetInds = null;
        if (!sIndText.isEmpty())
        {
        	ProcessMain.Indicators = new LinkedHashMap<String,String>(); 
            // The first non-space character is the key and the rest of the line the value, e.g. "*
            // text" gives * -> text.
            GetInds = Pattern.compile("(\\S)([^\n]+)").matcher(sIndText);
            while (GetInds.find())
            {
                String key = GetInds.group(1).trim();
                String val = GetInds.group(2).trim();
                ProcessMain.Indicators.put(key, val);
            }
        }
        else {
        	ProcessRosterLog("no Indicators found!");
        }
         
    }

    
    
    /**
     * this method extracts CODEs, TOTALS, MEMOS, HOTELS, EXPIRIES, CREWS as objects to store them in DB-User-Data
     */
    private void extractInfos() 
    { 
        // init variables for first pass
        int iPos = iEndOfDutyTable + 1;
        int iCodeRow = -1; int iCodeCol = -1;
        int iTotalRow = -1; int iTotalCol = -1;
        int iIndRow = -1; int iIndCol = -1;
        int iMemoRow = -1; int iMemoCol = -1;
        int iHotelRow = -1; int iHotelCol = -1;
        int iExpiryRow = -1; int iExpiryCol = -1;
        int iCrewRow = -1; int iCrewCol = -1;
        int iDeadRow = -1; int iDeadCol = -1;
        int iTfrRow = -1; int iTfrCol = -1;
        String sCodeText = "";
        String sTotalText = "";
        String sIndText = "";
        String sMemoText = "";
        String sHotelText = "";
        String sExpiryText = "";
        String sCrewText = "";
        String sDeadText = "";
        String sTfrText = "";
        
        // main loop for parsing lines
        for (int i = iPos; i < cleanedroster.size(); i++)
        {
            boolean bnewpage = false;
            final ArrayList<String> Line = cleanedroster.get(i);
            
            //check if line starts new page
            if (alNextRowWasPageBreak.contains(i))
            {
            	log("next was page break: " + i); 
                bnewpage = true;
            }
            
            //check if next line might be a page break
            if (i<cleanedroster.size()-2)
            {
                final ArrayList<String> Line_N = cleanedroster.get(i+1);
                final ArrayList<String> Line_N2 = cleanedroster.get(i+2);

                if (Line_N.size() == 2)
                {
                    // check if line contains just page information
                    if (Line_N.get(1).matches("[p|P]age\\s*\\d+"))
                    {
                        // ignore (starting new page) and set boolean to true
                        ProcessRosterLog("found break: " + Line_N.get(1));
                        // Removing this row shifts every later index down by one. It always lies
                        // past iEndOfDutyTable (i >= iEndOfDutyTable + 1), so the duty table rows
                        // copied later keep their indices. alTextClasses is trimmed in step to
                        // stay parallel. The loop bound re-reads size(), so the row after the
                        // removed one is still visited.
                        cleanedroster.remove(i+1);
                        alTextClasses.remove(i+1);
                        bnewpage = true;
                    }
                }
            }
    
            final int iLS = Line.size();
           
            // look for next beginning extra sections item
            for (int j=0; j<iLS; j++)
            {
                String stmp = Line.get(j);
                
                // look for index of CODE section
                if (iCodeCol < 0 && stmp.contains("CODE") && stmp.contains("EXPLANATIONS"))
                {
                    int style = alTextClasses.get(i).get(j);
                    iCodeRow = i; iCodeCol = j; 
                } 
                // save cell area which may contain code elements
                if (i == iCodeRow + 1 && j == iCodeCol)
                {
                	if (stmp.contains("CODE") && stmp.contains("DESCRIPTION"))
                	{
                		sCodeText = stmp + "\n";
                		iCodeRow = i;
                	}
                	else {
                        sCodeText += stmp;
                	}
                    int ctmp = alTextClasses.get(i).get(j);
                }

                
                // look for index of TOTALS section
                if (iTotalCol < 0 && stmp.contains("TOTALS"))
                {
                    int ctmp = alTextClasses.get(i).get(j);
                    iTotalRow = i; iTotalCol = j; 
                    sTotalText = stmp;
                }
                // save cell area which may contain TOTALS elements
                if (i == iTotalRow + 1 && j == iTotalCol)
                {
                    int ctmp = alTextClasses.get(i).get(j);
                    sTotalText = stmp;
                }

                // look for index of INDICATORS section
                if (iIndCol < 0 && stmp.contains("INDICATORS"))
                {
                    int ctmp = alTextClasses.get(i).get(j);
                    iIndRow = i; iIndCol = j; 
                }
                // save cell area which may contain INDICATORS elements
                if (i == iIndRow + 1 && j == iIndCol)
                {
                    int ctmp = alTextClasses.get(i).get(j);
                    sIndText = stmp;
                }

                // look for index of MEMOS section
                if (iMemoCol < 0 && stmp.contains("MEMOS"))
                {
                    int ctmp = alTextClasses.get(i).get(j);
                    iMemoRow = i; iMemoCol = j; 
                }
                // save cell area which may contain MEMO elements
                if (i == iMemoRow + 1 && j == iMemoCol)
                {
                    if (stmp.contains("DATE") && stmp.contains("MEMO")) {
                	    sMemoText = stmp + "\n";
                	    iMemoRow = i;
                	}
                	else {
                		sMemoText += stmp;
                	}
                    int ctmp = alTextClasses.get(i).get(j);
                }

                // look for index of HOTELS section
                if (iHotelCol < 0 && stmp.contains("HOTEL") && stmp.contains("INFORMATION"))
                {
                    int ctmp = alTextClasses.get(i).get(j);
                    iHotelRow = i; sHotelText = stmp; iHotelCol = j;
                }
                // save cell area which may contain HOTEL elements only of row after..
                if (i == iHotelRow + 1 && j == iHotelCol)
                {
                    // check if next line is still part of hotel list and has proper table format
                    if (stmp.contains("NAME") && stmp.contains("ADDRESS"))
                    {
                        iHotelRow = i; sHotelText = stmp;
                    }
                    else
                    {
                        if (alNextRowWasPageBreak.contains(i-1))
                        {
                            ProcessRosterLog("sHotels: adding second page data! Please check if correct");
                            if (stmp.trim().isEmpty()) {
                        	    ProcessRosterLog("sHotels: this row (" +i+ ") is empty, I skip it and will continue with next row.");
                        	    iHotelRow = i; 
                            }
                        }
                        // A cell is kept when it has three capitals, whitespace and more text, or
                        // when its last line is whitespace plus three letters and two digits.
                        // Anything else is logged and dropped.
                        if (Pattern.compile("(\\s*[A-Z]{3}\\s+.+)").matcher(stmp).find() || stmp.lastIndexOf("\n")>0 && Pattern.compile("\\s+([A-Za-z]{3}\\d{2}).*?").matcher(stmp.substring(stmp.lastIndexOf("\n"))).matches())
                        {
                            sHotelText += "\n" + stmp;
                            int ctmp = alTextClasses.get(i).get(j);
                        }
                        else
                        {
                            if (alNextRowWasPageBreak.contains(i-1) && stmp.trim().isEmpty())
                        	    ProcessRosterLog("skipping this empty cell after hotel page break: row=" + i );
                            else
                                ProcessRosterLog("encountered wrong hotel table format: row=" + i);
                        }
                        
                        // remember row number of last found hotel info to be able to look for next 
                        if (bnewpage) iHotelRow = i;
                    }
                }
                
                // look for index of TRANSFER section
                if (iTfrCol < 0 && stmp.contains("HOTEL") && stmp.contains("TRANSFER"))
                {
                    int ctmp = alTextClasses.get(i).get(j);
                    iTfrRow = i; iTfrCol = j; 
                }
                // save cell area which may contain TRANSFER elements
                if (i == iTfrRow + 1 && j == iTfrCol)
                {
                    int ctmp = alTextClasses.get(i).get(j);
                    sTfrText = stmp;
                }
                
                // look for index of DEADHEADING section
                if (iDeadCol < 0  && stmp.contains("DEAD") && stmp.contains("HEADING"))
                {
                    int ctmp = alTextClasses.get(i).get(j);
                    iDeadRow = i; iDeadCol = j; 
                }
                // save cell area which may contain DEADHEAD elements
                if (i == iDeadRow + 1 && j == iDeadCol)
                {
                    if (stmp.contains("CODE") && stmp.contains("DATE")) {
                	    sDeadText = stmp + "\n";
                	    iDeadRow = i;
                	}
                	else {
                		sDeadText += stmp;
                	}
                    int ctmp = alTextClasses.get(i).get(j);
                }
    
                // look for index of EXPIRIES section
                if (iExpiryCol < 0  && stmp.contains("EXPIRIES"))
                {
                    int ctmp = alTextClasses.get(i).get(j);
                    iExpiryRow = i; iExpiryCol = j; 
                }
                // save cell area which may contain EXPIRIES elements
                if (i == iExpiryRow + 1 && j == iExpiryCol)
                {
                    if (stmp.contains("DATE") && stmp.contains("DESCRIPTION")) {
                	    sExpiryText = stmp + "\n";
                	    iExpiryRow = i;
                	}
                	else {
                		sExpiryText += stmp;
                	}
                    int ctmp = alTextClasses.get(i).get(j);
                }

                // look for index of OTHER CREW MEMBERS section
                if (iCrewCol < 0  && stmp.contains("OTHER") && stmp.contains("CREW") && stmp.contains("MEMBERS"))
                {
                    int ctmp = alTextClasses.get(i).get(j);
                    iCrewRow = i; iCrewCol = j; 
                }
                // save cell area which may contain CREW elements
                if (i == iCrewRow + 1 && j == iCrewCol)
                {
                    if (stmp.contains("DATE") && stmp.contains("NAME")) {
                	    sCrewText = stmp + "\n";
                	    iCrewRow = i;
                	}
                	else {
                	    // check if next line is still part of crew list or maybe outside of crew table (has different cell format)?
                	    if (alNextRowWasPageBreak.contains(i-1)) 
                		    ProcessRosterLog("sCrews: adding second page data! Please check if correct");
                	    String sTestPattern =  "(\\d{2}"+ProcessTools.sDateDivRegex+"\\d{2}"+ProcessTools.sDateDivRegex+"\\d{4})";
                        // A crew cell is kept only if it holds a date followed later by a two- or
                        // three-capital rank and '>'.
                        if (Pattern.compile(sTestPattern + "\\s*.*?\\s*[A-Z]{2,3}>.*").matcher(stmp).find()) {
                            sCrewText += stmp;
                    	}
                        else {
                        	ProcessRosterLog("encountered wrong crew table format: row=" + i);
                        }
                        
                        // remember row number of last found crew info to be able to look for next 
                        if (bnewpage) iCrewRow = i;

                	}
                    int ctmp = alTextClasses.get(i).get(j);
                }
            }

        }
        
        // retrieve all codes, totals, memos and expiries
        
        // extract codes
        ProcessRosterLog("--- CODES ---");
        ProcessMain.Codes = new LinkedHashMap<String,String>();
        if (!sCodeText.isEmpty())
        {
            try {
                //parse duty code - text pairs
                Matcher GetCPairs = Pattern.compile("([^|]{1,6})[|]([^\n]+)").matcher(sCodeText); 
                while (GetCPairs.find())
                {
                    String key = GetCPairs.group(1).trim();
                    String val = GetCPairs.group(2).trim();
                    
                    if (!(key.contains("CODE")||val.contains("DESCRIPTION")) )
                    {
                        ProcessMain.Codes.put(key, val);
                        ProcessRosterLog(key + " -> " + ProcessMain.Codes.get(key));
                    }
                }

            } catch (Exception e) {
                ProcessRosterLog("error extracting CODE EXPLANATIONS:\r\n" + e.getMessage());
            }
        }
        else {
            ProcessRosterLog("no details found: |DESCRIPTION");
        }
        ProcessRosterLog("--- ----- ---\r\n");

        ProcessRosterLog("--- TOTALS ---");
        ProcessMain.Totals = new LinkedHashMap<String,String>();
        if (!sTotalText.isEmpty())
        {
            try {
                // convert cleaned roster cell to list of totals
                Matcher GetTotals = Pattern.compile("(.*?)\\s*(\\d{0,3}[.:]?\\d{1,3})").matcher(sTotalText);
                while (GetTotals.find())
                {
                    String key = GetTotals.group(1).trim();
                    String val = GetTotals.group(2).trim();
                    ProcessMain.Totals.put(key, val);
                    ProcessRosterLog(key + " -> " + ProcessMain.Totals.get(key));
                }
            } catch (Exception e) {
                ProcessRosterLog("error extracting TOTALS:\r\n" + e.getMessage());
            }
        }
        else {
            ProcessRosterLog("no details found: TOTALS");
        }
        ProcessRosterLog("--- ----- ---\r\n");

        ProcessRosterLog("--- INDICATORS ---");
        ProcessMain.Indicators = new LinkedHashMap<String,String>();
        if (!sIndText.isEmpty())
        {
            try {
                Matcher GetInds = Pattern.compile("([^|]{1,6})[|]([^\n]+)").matcher(sIndText);
                while (GetInds.find())
                {
                    String key = GetInds.group(1).trim();
                    String val = GetInds.group(2).trim();
                    ProcessMain.Indicators.put(key, val);
                    ProcessRosterLog(key + " -> " + ProcessMain.Indicators.get(key));
                }
            } catch (Exception e) {
                ProcessRosterLog("error extracting INDICATORS:\r\n" + e.getMessage());
            }
        }
        else {
            ProcessRosterLog("no details found: INDICATORS");
        }
        ProcessRosterLog("--- ----- ---\r\n");

        //extract memos
        ProcessRosterLog("--- MEMOS ---");
        ProcessMain.Memos = new LinkedHashMap<String,String>();
        if (!sMemoText.isEmpty())
        {
            try {
                
                final String[] mDetailheads = {"DATE","MEMO"};
                final ArrayList<String[]> memoList = myProcessTools.getDetailsTable(sMemoText, mDetailheads);
                final Iterator<String[]> patternMemoIterator = memoList.iterator();
                while (patternMemoIterator != null && patternMemoIterator.hasNext())
                {
                        String[] tableRow = patternMemoIterator.next();
                    
                        // evaluate column and value
                        String key = tableRow[0];
                        String val = tableRow[1];

                        // Two memos on one date are merged as "- first\n- second".
                        if (ProcessMain.Memos.containsKey(key))
                        {
                            ProcessRosterLog("### Found this date already in list of Memos: " + key + " ?!");
                            val = "- " + ProcessMain.Memos.get(key) + "\n- " + val;
                        }

                        ProcessMain.Memos.put(key, val);
                        ProcessRosterLog(key + " -> " + ProcessMain.Memos.get(key));
                }
            } catch (Exception e) {
                ProcessRosterLog("error extracting MEMOS:\r\n" + e.getMessage());
            }
        }
        else {
            ProcessRosterLog("no details found: MEMOS");
        }
        ProcessRosterLog("--- ----- ---\r\n");


        
        // ### extract hotel information ###
        ProcessRosterLog("--- HOTEL INFORMATION ---");
        // map to be used with DB for hotel information
        ProcessMain.Hotels = new ArrayList<LinkedHashMap<String,String>>();
        
        // check if extract was made of text portion containing hotel information and parse details
        if (!sHotelText.isEmpty())
        {
            try {
                // retrieve common headline
                String[] tmplines = sHotelText.split("\n");
                String shl = tmplines[0];
                
                // retrieve headers and assign their positions
                ArrayList<String> hheads = new ArrayList<String>();
                ArrayList<Integer> hpos = new ArrayList<Integer>();
                hheads.add("PORT"); hheads.add("NAME / ADDRESS"); hheads.add("TELEPHONE");
                hpos.add(shl.indexOf("PORT")); hpos.add(shl.indexOf("NAME / ADDRESS")); hpos.add(shl.indexOf("TELEPHONE"));
                
                // PORT may start at column 0, but the other two headers must be found past column
                // 0. Otherwise no hotel is parsed.
                if (!(hpos.get(0)<0 || hpos.get(1)<=0 || hpos.get(2)<=0)) 
                {
                    //put pairs of column header and column content in Hash
                    LinkedHashMap<String,String> hline = new LinkedHashMap<String,String>(); 

                    // init temporary variables
                    String sotherlines = "";
                    String sentry_date = "";
                    
                    // marks that the previous line was a date line, so the next line starts a new entry
                    boolean bEntryDone = false;
                    
                    // process table lines from 2nd line on
                    for (int i=1; i<tmplines.length; i++)
                    {
                        String hel = tmplines[i];
                        
                        // if reached date line of an entry then store the entry
                        if (hel.trim().matches("([^\\s\\d]{3}\\d{2}).*") || hel.trim().matches(".*([^\\s\\d]{3}\\d{2})"))
                        {
                            // look in line after port data for date information
                            Pattern patpat = Pattern.compile(".*([^\\s\\d]{3}\\d{2}).*");
                            Matcher patmat = patpat.matcher(hel);
                            if (patmat.find())
                            {
                                String hdate= patmat.group(1);
                                if (ProcessTools.isDate(hdate))
                                {
                                    // A non-positive timestamp counts as an unparsable date.
                                    long ltmp = ProcessTools.getDate(hdate);
                                    if (ltmp <= 0) 
                                    {
                                    	ProcessRosterLog("error extracting date of HOTEL INFORMATION entry: " + "(" + hel +")" );
                                    }
                                    else if (hline.isEmpty())
                                    {
                                        ProcessRosterLog("error extracting HOTEL INFORMATION entry: entry is empty (" +hel+")" );
                                    }
                                    else
                                    {
                                        // store temporary list into Hotel MAP
                                        if (!hline.get("PORT").matches("[A-Z]{3}")) 
                                        {
                                            ProcessRosterLog("using messy method for hotel: " + hline.get("PORT"));
                                            hline = new LinkedHashMap<String,String>();
                                            hline.put("PORT", sentry_date);
                                            hline.put("NAME / ADDRESS", sotherlines);
                                        }
                                        hline.put("date", ltmp+""); 
                                        
                                        // store a copy of entry data into Hotel hash array
                                        LinkedHashMap<String,String> tmphotel = new LinkedHashMap<String,String>(hline);
                                        
                                        // check if entry contains other data than just the date..
                                        if (!hel.trim().equals(hdate))
                                        {
                                        	ProcessRosterLog("info: hotel date contains extra info: "+hel.trim()+" vs "+hdate);
                                        	tmphotel.put("OTHER", hel.trim());
                                        }
                                        
                                        // store hotel entry of one Hash in array list of hashes
                                        ProcessMain.Hotels.add(tmphotel);
                                    }
                                }
                                else
                                {
                                	ProcessRosterLog("error parsing date of HOTEL INFORMATION entry: " + hdate + " (" + hel +")" );
                                }
                            }
                            else
                            {
                            	ProcessRosterLog("error extracting date of HOTEL INFORMATION entry: (" + hel +")" );
                            }
                            // set flag to indicate that next entry will contain a new port and date
                            bEntryDone = true;
                        }
                        else 
                        {
                            // otherwise continue parsing line..
 
                            // start a new entry if the previous one has been completed by a date line
                            if (bEntryDone)
                            {
                                hline = new LinkedHashMap<String,String>();
                                sentry_date = "";
                                sotherlines = "";
                                bEntryDone = false;
                            }

                            // now add each entity of new line
                            for (int j=0; j<hheads.size(); j++)
                            {
                                // Slices each line at the headline positions, clamped to the line
                                // length so short lines give empty values instead of an exception.
                                // E.g. with PORT at 0, NAME / ADDRESS at 6 and TELEPHONE at 30,
                                // chars 0-5 go to PORT, 6-29 to NAME / ADDRESS and 30 onward to
                                // TELEPHONE.
                                int i1 = Math.min(hpos.get(j), hel.length());
                                int i2 = j<hpos.size()-1 ? Math.min(hpos.get(j+1), hel.length()) : hel.length();

                                String key = hheads.get(j).trim();
                                String val = hel.substring(i1, i2).trim();

                                // if hline does not have this key yet (port number mostly)
                                // or if val is null, then take over val string as value, other wise append it after newline char..
                                String st = "";
                                if (hline.containsKey(key))
                                {
                                    st = hline.get(key);
                                }
                                
                                // Values of the same key across lines are joined with "\n"; empty
                                // slices add nothing.
                                if (!st.isEmpty() && !val.isEmpty()) st += "\n";
                                hline.put(key, st+val);
                            }
                            
                            // add this line to lined buffer for following entries within this month
                            if (sentry_date.isEmpty())
                            {
                                // look in line for port information
                                Pattern patpat = Pattern.compile("\\s*?([A-Z]{3})\\s+(.*)");
                                Matcher mat = patpat.matcher(hel);
                                if (mat.matches())
                                {
                                    // put port information into its variable instead of line temp buffer for better multi line collection
                                    sentry_date = mat.group(1);
                                    sotherlines = mat.group(2).trim();
                                }
                            }
                            else
                            {
                                // collect all other elements into one temporary storage - combine it 
                                sotherlines += "\n" + hel;
                            }
                        }
                        
                        
                    }

                    // print our data of hotels
                    for (int cc=0; cc<ProcessMain.Hotels.size(); cc++)
                    {
                        // numbering with leading zeros for current number of digits
                        int maxDigits = (int) (Math.log10(ProcessMain.Hotels.size())+1);
                        String sNumber = String.format("%0"+maxDigits+"d",cc )+") ";
                        
                        // writing content list to log
                        LinkedHashMap<String,String> hel = ProcessMain.Hotels.get(cc);
                        Set<String> keyset = hel.keySet();
                        String logmessage = "";
                        String sCreatingHotelDate = "";
                        for (String hk: keyset)
                        {
                            String hv = hel.get(hk);
                            if (hk.equals("date"))
                            {
                                sCreatingHotelDate = TimeTools.s_Long2ShortDate(Long.parseLong(hv), TimeTools.scheduleTimeZone);
                            }
                            else
                            {
                                if (!logmessage.isEmpty()) logmessage += "\n";
                                String stmp = hk + " -> " + hv.replace("\n", ", ");
                                logmessage += "   " + stmp;
                            }
                        }
                        ProcessRosterLog(sNumber + sCreatingHotelDate + ":\n" + logmessage);
                    }
                }
                else
                {
                    ProcessRosterLog("could not extract HOTEL INFORMATION: could not analyse headline or no entries found.");
                }
            } 
            catch (Exception e) 
            {
                ProcessRosterLog("error extracting HOTEL INFORMATION:\n" + e.getMessage());
            }
        }
        else
        {
            ProcessRosterLog("no detials found: HOTEL INFORMATION");
        }
        ProcessRosterLog("--- ----- ---\r\n");

        
        // ### extract HOTEL TRANSFER INFOS ###
        ProcessRosterLog("--- TRANSFER ---");
        if (!sTfrText.isEmpty())
        {
        	ProcessRosterLog("TRANSFER to be implemented in future..");
        }
        else
        {
            ProcessRosterLog("no details found: TRANSFER");
        }
        ProcessRosterLog("--- ----- ---\r\n");
        
        
        
        // ### extract DEADHEADING info ###
        ProcessRosterLog("--- DEADHEAD ---");
        ProcessMain.DeadHeading = new ArrayList<LinkedHashMap<String,String>>();
        if (!sDeadText.isEmpty())
        {
            try {
                // retrieve common headline and split entries into columns
                String[] tmplines = sDeadText.split("\n");
                String shl = tmplines[0];
                ArrayList<String> hheads = new ArrayList<String>();
                ArrayList<Integer> hpos = new ArrayList<Integer>();

                
                // look for pairs of text and position of these headlines..
                if (shl.toLowerCase().contains("code") && shl.toLowerCase().contains("description"))
                {
                    // Each headline word with its trailing spaces is one column, starting at the
                    // first position of that text in the headline. Keys are trimmed and
                    // lowercased, so "CODE DESCRIPTION DATE DEP FLT" gives code, description,
                    // date, dep, flt.
                    Matcher parser = Pattern.compile("([^\\s]+\\s*)").matcher(shl);
                    while (parser.find())
                    {
                        String hd = parser.group(1);
                        hheads.add(hd);
                        hpos.add(shl.indexOf(hd));
                    }
                }
                
                // check if there were enough headers found to proceed anyway..
                if (hpos.size() > 3 && tmplines.length > 1)
                {
                    // process following lines to get table data as fine identified ones..
                    for (int i=1; i<tmplines.length; i++)
                    {
                        String hel = tmplines[i];

                        //add each entity of line
                        LinkedHashMap<String,String> hline = new LinkedHashMap<String,String>(); 
                        for (int j=0; j<hheads.size(); j++)
                        {
                            int i1 = Math.min(hpos.get(j), hel.length());
                            int i2 = j<hheads.size()-1 ? Math.min(hpos.get(j+1), hel.length()) : hel.length();

                            hline.put(hheads.get(j).trim().toLowerCase(), hel.substring(i1, i2).trim());
                        }
                        
                        // check if this parsing was successful looking for valid date on date line, if not used fixed method
                        if (!hline.containsKey("date") || !ProcessTools.isDate(hline.get("date")))
                        {
                            // parsing format was not found in right way, so doing simple parser as classes seem to be always same order..
                        	ProcessRosterLog("extraction of DEAD-HEADING Info not successful. Trying other method..");
                            hline = new LinkedHashMap<String,String>(); 
                            String[] lineArr = hel.split(" ");
                            hline.put("code",lineArr[0]);
                            String descr = "";
                            int k=1;
                            while (k<lineArr.length && !ProcessTools.isDate(lineArr[k]))
                            {
                                 descr += lineArr[k++] + " ";
                            }
                            if (lineArr.length > k + 2)
                            {
                               hline.put("description",descr.trim());
                               hline.put("date", lineArr[k++].trim());
                               hline.put("dep", lineArr[k++].trim());
                               hline.put("flt", lineArr[k++].trim());
                            }
                            else
                            {
                                ProcessRosterLog("### unable to extract dead-head information: ###\n" + lineArr.toString());
                            }
                        }
                                
                        // store this line into dead-heading list..
                        if (!hline.isEmpty())
                            ProcessMain.DeadHeading.add(hline);
                    }
                }
                else
                {
                    ProcessRosterLog("could not extract DEADHEAD infos: could not analyse headline or no entries found.");
                }
            }
            catch (Exception e) {
            	ProcessRosterLog("error extracting DEADHEAD:\n" + e.getMessage());
            }
        }
        else
        {
        	ProcessRosterLog("no details found: DEADHEAD");
        }

        // print our data of dead-heading
        for (int cc=0; cc<ProcessMain.DeadHeading.size(); cc++)
        {
            LinkedHashMap<String,String> hel = ProcessMain.DeadHeading.get(cc);
            Set<String> keyset = hel.keySet();
            
            // writing content list to log
            String logmessage = String.format("DH %2d:",cc);
            for (String hk: keyset)
            {
                String hv = hel.get(hk);
                logmessage += "\n   " + hk + " -> " + hv.replace("\n", ", ");
            }
            ProcessRosterLog(logmessage);
          }
        ProcessRosterLog("--- ----- ---\r\n");
        
    
        // ### extract EXPIRIES ###
        ProcessRosterLog("--- EXPIRIES ---");
        ProcessMain.Expiries = new LinkedHashMap<String,String>();
        if (!sExpiryText.isEmpty())
        {
            try {
                // The key is the first 10 characters drawn from digits and the listed punctuation;
                // the value is the rest of the line. Several expiries on one key are joined with
                // "\n".
                Matcher GetExpiries = Pattern.compile("([\\d./-]{10})([^\n]+)").matcher(sExpiryText);
                while (GetExpiries.find())
                {
                    String key = GetExpiries.group(1).trim();
                    String val = GetExpiries.group(2).trim();
                    String st = "";
                    if (ProcessMain.Expiries.containsKey(key))
                    {
                        st = ProcessMain.Expiries.get(key);
                        val = st + "\n" + val;
                    }
                    ProcessMain.Expiries.put(key, val);
                    ProcessRosterLog(key + " -> " + ProcessMain.Expiries.get(key));
                }
            } catch (Exception e) {
                ProcessRosterLog("error extracting EXPITRIES:\r\n" + e.getMessage());
            }
        }
        else {
            ProcessRosterLog("no details found: EXPIRIES");
        }
        ProcessRosterLog("--- ----- ---\r\n");

        
        
        // ### extract CREWS ###
        ProcessRosterLog("--- CREW ---");
        ProcessMain.Crews = new LinkedHashMap<Long, LinkedHashMap<String, String>>();
        if (!sCrewText.isEmpty())
        {
            try 
            {
                String[] cPatterns = {"DATE", "RTES", "NAMES"};

                final ArrayList<String[]> crewList = myProcessTools.getDetailsTable(sCrewText, cPatterns);
                final Iterator<String[]> patternIterator = crewList.iterator();

                while (patternIterator != null && patternIterator.hasNext())
                {
                    ArrayList<LinkedHashMap<String, String>> alNamesList = new ArrayList<LinkedHashMap<String, String>>();
                    String[] tableRow = patternIterator.next();
                    String sDate = tableRow[0];
                    String sRoutes = tableRow[1];
                    // With newlines removed, names run together, each preceded by a rank and '>'.
                    // For example, "ABC>name one DE>name two" gives [{"Rank":"ABC","Name":"name
                    // one"},{"Rank":"DE","Name":"name two"}] as JSON.
                    String sNames = tableRow[2].replace("\n", "");
                    
                    //extract ranks and names
                    Matcher crewmatc = Pattern.compile("([A-Z]{2,3})>").matcher(sNames);
                    ArrayList<String> ranks = new ArrayList<String>();
                    while (crewmatc.find()) ranks.add(crewmatc.group());
                    String s = "Rank|Name|";
                    for (int i=0; i<ranks.size(); i++)
                    {
                        String rank = ranks.get(i);
                        
                        // sNames is cut after each name, so indexOf finds this rank's next
                        // occurrence rather than an earlier one.
                        String tmp = sNames.substring(sNames.indexOf(rank)+rank.length());
                        int iEndOfName =  tmp.length();
                        if (i < ranks.size() - 1) iEndOfName = tmp.indexOf(ranks.get(i+1));
                        String namestr = tmp.substring(0, iEndOfName);
                        sNames = tmp.substring(iEndOfName);
                        s += "\n" + rank.substring(0, rank.length()-1) + "|" + (namestr.trim()) + "|";
                        LinkedHashMap<String, String>hm = new LinkedHashMap<String, String>();
                        hm.put("Rank", rank.substring(0, rank.length()-1).trim());
                        hm.put("Name", namestr.trim());
                        alNamesList.add(hm);
                    }
                    
                    // The date is read with the DMY/MDY order found in go. All routes of one date
                    // share one map, and every route gets the same crew JSON, replacing any
                    // earlier list for that route.
                    Long lTS=  TimeTools.convertDateString(sDate, TimeTools.scheduleTimeZone, ProcessMain.bDateFormatDMY);
                    LinkedHashMap<String, String> luc;
                    if (ProcessMain.Crews.containsKey(lTS))
                        luc = ProcessMain.Crews.get(lTS);
                    else
                        luc = new LinkedHashMap<String, String>();
                    
                    Gson gson = new Gson();
                    String sJSON = gson.toJson(alNamesList); 
                    
                    String[] allroutes = sRoutes.split(",");
                    for (int i=0; i<allroutes.length; i++)
                    {
                        s = allroutes[i];
                        if (s != null && !s.isEmpty())
                            luc.put(s.trim(), sJSON);
                    }
                    
                    ProcessMain.Crews.put(lTS, luc);
                    ProcessRosterLog(sDate + ", " + sRoutes + " => " + sJSON.replace("\n", ", "));
                }

                if (ProcessMain.Crews.size() <= 0)
                    ProcessRosterLog("crew details empty");
            } catch (Exception e) {
                ProcessRosterLog("error extracting CREW:\n" + e.getMessage());
            }
        }
        else
            ProcessRosterLog("no details found: CREW");
        ProcessRosterLog("--- ----- ---\r\n");

    }

    
    void setPhase(String str)
    {
        ProcessMain.setPhaseWithLogTag(LOG_TAG, str);
    }

    void log(String str)
    {
        Activity_Main.writelog(LOG_TAG, str);
    }

    void ProcessRosterLog(String str)
    {
        ProcessMain.ProcessRosterLog(LOG_TAG, str);
    }

    /*********************************************************
     * throw exception with error message to main process
     * 
     * @throws ProcessMain.ProcessException
     */
    void SetErr(String str) throws ProcessMain.ProcessException
    {
        String exceptionErrMsg = LOG_TAG + "|" + ProcessMain.sPhase + ": Error Message:" + "\r\n" + str;
        throw new ProcessMain.ProcessException(exceptionErrMsg);
    }

}
