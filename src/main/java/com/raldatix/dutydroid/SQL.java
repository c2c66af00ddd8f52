/*
 * Keeps the duty roster in one SQLite table and turns stored rows back into EventData lists for
 * display and search. Parsed rows go through createCV or createCV_AIMS to become ContentValues,
 * and then through putDuty. putDuty uses searchDuty to find an older matching row, then updates
 * that row or inserts a new one, widens the static lRosterPeriod and can mirror the event to the
 * calendar. After an import has put all its duties with one shared timestamp, deleteDuties with
 * that same timestamp removes rows in the roster period that the import did not touch. Changes go
 * into each row's JSON modification tracker and into the sChangesLog text, which this class only
 * appends to.
 */
package com.raldatix.dutydroid;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.raldatix.dutydroid.DataClass.EventData;
import com.raldatix.dutydroid.DataClass.SqlDataAIMS;
import com.raldatix.dutydroid.aims.ProcessTools;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

public class SQL {

    /** Log strings */
    static String LOG_TAG = "SQL";
    /**
     * Sends every message through the main activity's log writer, tagged with LOG_TAG.
     */
    public static void log(String sLog) { Activity_Main.writelog(LOG_TAG,sLog); }

    /**
     * Column names of DUTY_TABLE, shared by the schema, the ContentValues builders, the queries
     * and cursor2event.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_TIMESTAMP = "Timestamp";
    public static final String KEY_TIMECREATED = "Created";
    public static final String KEY_TIMEMODIFIED = "Modified";
    public static final String KEY_DATE = "Date";

    public static final String KEY_DEP_TIME = "Dep_Time";
    public static final String KEY_ARR_TIME = "Arr_Time";
    public static final String KEY_DEP_PLACE = "Dep_Place";
    public static final String KEY_ARR_PLACE = "Arr_Place";

    public static final String KEY_REG = "Reg";
    public static final String KEY_TYPE = "Type";

    public static final String KEY_DETAILS = "Details";
    public static final String KEY_RANK = "Rank";
    public static final String KEY_REQ = "Req";

    public static final String KEY_INFO = "AddInfo";

    public static final String KEY_STAR = "star";

    public static final String KEY_AC = "AC";
    public static final String KEY_BH = "BH";
    public static final String KEY_ALLDAY = "AllDay";
    public static final String KEY_REMARK = "Remark";
    public static final String KEY_TRACKER = "ModificationTracker";

    public static final String KEY_EVENTID = "EventID";

    /**
     * Markers searched for inside the info column to tell whether it holds crew or hotel details.
     */
    static final String INFOTAG_CREW = "Rank";
    static final String INFOTAG_HOTEL_AIMS = "NAME / ADDRESS";
    static final String INFOTAG_HOTEL_AVIASO = "Hotel";

    /**
     * Event type codes compared against the type column; the list builders append TYPE_DEP or
     * TYPE_ARR to the stored type after a "~|~" separator.
     */
    public static final String TYPE_ARR = "ARR";
    public static final String TYPE_DEP = "DEP";
    public static final String TYPE_FLT = "FLT";
    public static final String TYPE_HX = "HTL";
    public static final String TYPE_DHF = "DHF";
    public static final String TYPE_TSP = "TSP";
    public static final String TYPE_GND = "GND";
    public static final String TYPE_SICK = "SICK";
    public static final String TYPE_SIM = "SIM";
    public static final String TYPE_ABS = "ABS";
    public static final String TYPE_FX = "FX";
    public static final String TYPE_PU = "P/U";
    public static final String TYPE_CO = "C/O";
    public static final String TYPE_CI = "C/I";
    public static final String TYPE_PART = "</>";
    public static final String TYPE_WRN = "WARN EVENT";
    public static final String TYPE_NN = "??";

    /** TimeZone strings */
    public static final String TIME_DEVICE = "Local FRA";
    public static final String TIME_UTC = "UTC";
    static final String TIME_LCL = "Local Dep/Arr";

    /**
     * Texts stored as values in the modification tracker map.
     */
    static final String TRACKER_ENTRY_CREATED = "entry created";
    static final String TRACKER_FLUSHED = "tracker flushed";
    static final String TRACKER_NOTHING_CHANGED = "nothing changed";
    static final String TRACKER_PREV_ERROR = "error reading previous entries";
    static final String TRACKER_FLUSHED_ERROR = "flushed due to error";

    // db related stuff
    public static final String DATABASE_NAME = "DUTY_DB";
    /**
     * Changing this value makes onUpgrade run on the next open, and onUpgrade drops the table with
     * all stored duties.
     */
    private static final int DATABASE_VERSION = 26;
    static final String DUTY_TABLE = "DutyTable";

    /**
     * The constructor sets up the helper and myDb through open(), so every query method needs the
     * constructor or open() to have run first.
     */
    private DbHelper myDbHelper;
    public SQLiteDatabase myDb;
    private final Context myCtxt;
    private final SharedPreferences savedData;
    private final SharedPreferences.Editor sp_editor;
    /**
     * Fixed to UTC in the constructor; plan dates are read in this zone and shifted to
     * TimeTools.outputTimeZone for display.
     */
    private final TimeZone planTimeZone;

    TimeTools myTimeTools = null;
    CalendarClass myCal;

    AirportsSQL_OpenFlights myAirportSQL = null;

    /**
     * Text of changes and deletions for a notification; ChangesLog appends to it on each call.
     */
    String sChangesLog = "";
    boolean calendarenabled = false;
    String sAirline = "";
    /**
     * True only when the saved airline equals Activity_Main.ICAO_CONDOR; it changes how the info
     * column is compared and copied.
     */
    boolean bCFG = false;
    String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Last time zone that addLocalTimeZones2Event resolved, used as the fallback when an airport
     * lookup fails.
     */
    TimeZone tzLastLocation = null;
    ArrayList<EventData> returnArrayList = new ArrayList<EventData>();

    /**
     * The table holds 22 columns; the TEXT columns are NOT NULL, so later code can call equals on
     * stored strings without null checks.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            log("DbCreateHelper");
        }      

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The statement is logged and then run as a separate copy, so both string builds must
            // be kept identical by hand.
            log("onCreate()");
            log("execSQL: " +
                    "CREATE TABLE " + DUTY_TABLE + 
                    " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_STAR + " TEXT NOT NULL, " +
                    KEY_DATE + " INTEGER, " +
                    KEY_ALLDAY + " INTEGER, " +
                    KEY_TYPE + " TEXT NOT NULL, " +
                    KEY_DETAILS + " TEXT NOT NULL, " +
                    KEY_REQ + " TEXT NOT NULL, " +
                    KEY_RANK + " TEXT NOT NULL, " +
                    KEY_DEP_PLACE + " TEXT NOT NULL, " +
                    KEY_DEP_TIME + " INTEGER, " +
                    KEY_ARR_PLACE + " TEXT NOT NULL, " +
                    KEY_ARR_TIME + " INTEGER, " +
                    KEY_REG + " TEXT NOT NULL, " +
                    KEY_AC + " TEXT NOT NULL, " +
                    KEY_BH + " TEXT NOT NULL, " +
                    KEY_REMARK + " TEXT NOT NULL, " +
                    KEY_INFO + " TEXT NOT NULL, " +
                    KEY_TIMESTAMP + " INTEGER, " +
                    KEY_TIMECREATED + " INTEGER, " +
                    KEY_TIMEMODIFIED + " INTEGER, " +
                    KEY_EVENTID + " INTEGER," +
                    KEY_TRACKER + " TEXT NOT NULL );" );
            db.execSQL(
                    "CREATE TABLE " + DUTY_TABLE + 
                    " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_STAR + " TEXT NOT NULL, " +
                    KEY_DATE + " INTEGER, " +
                    KEY_ALLDAY + " INTEGER, " +
                    KEY_TYPE + " TEXT NOT NULL, " +
                    KEY_DETAILS + " TEXT NOT NULL, " +
                    KEY_REQ + " TEXT NOT NULL, " +
                    KEY_RANK + " TEXT NOT NULL, " +
                    KEY_DEP_PLACE + " TEXT NOT NULL, " +
                    KEY_DEP_TIME + " INTEGER, " +
                    KEY_ARR_PLACE + " TEXT NOT NULL, " +
                    KEY_ARR_TIME + " INTEGER, " +
                    KEY_REG + " TEXT NOT NULL, " +
                    KEY_AC + " TEXT NOT NULL, " +
                    KEY_BH + " TEXT NOT NULL, " +
                    KEY_REMARK + " TEXT NOT NULL, " +
                    KEY_INFO + " TEXT NOT NULL, " +
                    KEY_TIMESTAMP + " INTEGER, " +
                    KEY_TIMECREATED + " INTEGER, " +
                    KEY_TIMEMODIFIED + " INTEGER, " +
                    KEY_EVENTID + " INTEGER," +
                    KEY_TRACKER + " TEXT NOT NULL );" );
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //an upgrade drops all entries
            log("onUpgrade()");
            // Any version change discards every row and rebuilds the empty table rather than
            // migrating it.
            db.execSQL("DROP TABLE IF EXISTS " + DUTY_TABLE);
            onCreate(db);
        }
    }

    /**
     * Constructor for the Database Class
     * @param ctx - Context usually passed from activity f.ex.
     */
    public SQL(Context ctx) 
    {
        // Reads the airline and calendar flag from shared preferences, resets the static roster
        // period, opens the calendar if enabled, and only then opens the database.
        myCtxt = ctx;
        myTimeTools = new TimeTools(ctx);
        savedData = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
        sAirline = savedData.getString("sAirline", "");
        bCFG = sAirline.equals(Activity_Main.ICAO_CONDOR);
        // lRosterPeriod is static, so creating any new SQL instance clears the period that other
        // instances collected through putDuty.
        lRosterPeriod[0] = lRosterPeriod[1] = (long)0;
        
        calendarenabled = savedData.getBoolean("calendar_enabled", false);
        // openCal can turn the flag back off when calendar setup fails, so the stored preference
        // and this field can differ.
        if(calendarenabled) calendarenabled = openCal();
        planTimeZone = TimeZone.getTimeZone("UTC");
        open();
    }

    /**
     * Builds a new helper on each call; getWritableDatabase creates or upgrades the table on first
     * use.
     */
    public SQL open() {
        myDbHelper = new DbHelper(myCtxt);
        myDb = myDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
    	myDbHelper.close();
    }


    //helpful ArrayList of the correct order of elements in the original parsed duty item
    static final ArrayList<String>  alStructure = new ArrayList<String>(Arrays.asList("star", //String[0]
            "date", //String[1]
            "type", //String[2]
            "details", //String[3]
            "req", //String[4]
            "rank", //String[5]
            "dep_place", //String[6]
            "dep_time", //String[7]
            "arr_place", //String[8] 
            "arr_time", //String[9]
            "reg", //String[10]
            "ac", //String[11]
            "bh", //String[12]
            "remark", //String[13]
            "info", //String[14]
            "command",//String[15]
            "timestamp") //String[16]
            );



    /**
     * The position of each name in this list is the index of that field in the String[] passed to
     * createCV, so the list and the parser output must keep the same order.
     */
    public ContentValues createCV(String[] sDuties) {
        //special transformation from the entry in duties to the database entry
        //from String[17] to ContentValues cvDuties. This is not a general translation matrix. 
        //Thus, if alStructure is set differently the code won't work properly!

        String sStar = sDuties[alStructure.indexOf("star")];
        // sDuties needs at least 17 elements, because the highest index read here is 16 for
        // timestamp.
        String sDate = sDuties[alStructure.indexOf("date")];
        String sType = sDuties[alStructure.indexOf("type")];
        String sDetails = sDuties[alStructure.indexOf("details")];
        String sReq = sDuties[alStructure.indexOf("req")];
        String sRank = sDuties[alStructure.indexOf("rank")];

        String sDepPlace = sDuties[alStructure.indexOf("dep_place")];
        String sDepTime = sDuties[alStructure.indexOf("dep_time")];
        String sArrPlace= sDuties[alStructure.indexOf("arr_place")];
        String sArrTime = sDuties[alStructure.indexOf("arr_time")];
        String sReg = sDuties[alStructure.indexOf("reg")];
        String sAC = sDuties[alStructure.indexOf("ac")];
        String sBH = sDuties[alStructure.indexOf("bh")];
        String sRemark = sDuties[alStructure.indexOf("remark")];
        String sCrewList = sDuties[alStructure.indexOf("info")];
        String sCommand = sDuties[alStructure.indexOf("command")];
        String sTimeStamp = sDuties[alStructure.indexOf("timestamp")];

        // Empty or null numbers become 0; text that is not a number makes Long.parseLong throw
        // NumberFormatException out of createCV.
        Long lDate = (long)0;
        if(sDate != null && !sDate.isEmpty()) lDate = Long.parseLong(sDate);
        Long lDepTime = (long)0;
        if(sDepTime!= null && !sDepTime.isEmpty()) lDepTime= Long.parseLong(sDepTime);
        Long lArrTime = (long)0;
        if(sArrTime!= null && !sArrTime.isEmpty()) lArrTime= Long.parseLong(sArrTime);
        Long lTimestamp = (long)0;
        if(sTimeStamp != null && !sTimeStamp.isEmpty()) lTimestamp = Long.parseLong(sTimeStamp);

        // An event with any positive time is all-day only if its type is H followed by one or two
        // digits, so "H12" with times is all-day and "FLT" is not; an event with no times is
        // always all-day.
        boolean isAllDayEvt = false;
        if(lDepTime > 0 || lArrTime > 0) if(!sType.matches("H\\d{1,2}")) isAllDayEvt = false; else isAllDayEvt = true;
        else isAllDayEvt = true; //or no departure time

        //if all are true -> create a unknown type event
        if(sType.isEmpty() && sDetails.isEmpty() && sDepPlace.isEmpty() && lDepTime<=0 && sArrPlace.isEmpty() && lArrTime<=0 && sCrewList.isEmpty())
        {
            // An element with no type, details, places, times or info is kept, with the
            // placeholder type TYPE_NN.
            log("empty element: " + sDuties.toString());
            sType = TYPE_NN;
        }

        //events without departure time
        if(lDepTime <= 0)
        {
            //the departure time is taken from the date (plan time zone) converted to the local time at the dep airport
            if(!sType.equals(TYPE_ABS))
            	log("wtf?!");
            // This branch runs whenever there is no departure time, including cases where only an
            // arrival time exists.
            if(!isAllDayEvt) log("warning: found event without departure time which is not allday?!");
            // With a departure place, the plan date is converted to that airport's local time and
            // the arrival is set one calendar day later in the airport zone.
            if(!sDepPlace.isEmpty())
            {
                TimeZone tzDep = ProcessTools.getAirportTimezone(myCtxt, sDepPlace);
                long lLclDate = ProcessTools.convertDatefromPlanToLocalTimezone(myCtxt, lDate, planTimeZone, sDepPlace);
                log("Date: " + TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(lDate) + 
                        " lLclDate: " + TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(lLclDate));
                lDepTime = lLclDate;
            	long lLclArr = lLclDate;
                //arrival is one day after departure
            	Calendar cal = Calendar.getInstance(tzDep == null ? TimeZone.getTimeZone("UTC"): tzDep);
                cal.setTimeInMillis(lLclArr);
                // Adding a calendar day instead of a fixed 24 hours keeps the arrival at the same
                // local clock time across a daylight saving change.
                cal.add(Calendar.DAY_OF_MONTH, 1);
                lLclArr = cal.getTimeInMillis();
            	log("Arr: " + TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(lLclArr));
                lArrTime = lLclArr;
            }
            else 
            {
                log("?!");
                // Without a place there is no zone to convert to, so the raw plan date is used and
                // the arrival time stays 0.
                lDepTime = lDate;
            }      
        }

        ContentValues cvDuty = new ContentValues();
        cvDuty.put(KEY_STAR, sStar);
        cvDuty.put(KEY_DATE, lDate);
        // Stored as a boolean, which the database keeps as an integer; cursor2event accepts both
        // that and the text "true".
        cvDuty.put(KEY_ALLDAY, isAllDayEvt);

        cvDuty.put(KEY_TYPE, sType);
        cvDuty.put(KEY_DETAILS, sDetails);
        cvDuty.put(KEY_REQ, sReq);
        cvDuty.put(KEY_RANK, sRank);

        cvDuty.put(KEY_DEP_PLACE, sDepPlace);
        cvDuty.put(KEY_DEP_TIME, lDepTime);
        cvDuty.put(KEY_ARR_PLACE, sArrPlace);
        cvDuty.put(KEY_ARR_TIME, lArrTime);
        
        cvDuty.put(KEY_REG, sReg);
        cvDuty.put(KEY_AC, sAC);
        cvDuty.put(KEY_BH, sBH);

        cvDuty.put(KEY_REMARK, sRemark);
        cvDuty.put(KEY_INFO, sCrewList);

        // The import timestamp fills all three time columns; putDuty and deleteDuties rely on
        // KEY_TIMESTAMP to tell which rows the current import touched.
        cvDuty.put(KEY_TIMESTAMP, lTimestamp);
        cvDuty.put(KEY_TIMECREATED, lTimestamp);
        cvDuty.put(KEY_TIMEMODIFIED, lTimestamp);

        return cvDuty;
    }
    
    public ContentValues createCV_AIMS(SqlDataAIMS sqlData)
    {
    	// Replaces null times directly on the passed object, so the caller sees the zeros
    	// afterwards.
    	if(sqlData.lDate == null) sqlData.lDate = (long)0;
        if(sqlData.lDepTime == null) sqlData.lDepTime = (long)0;
        if(sqlData.lArrTime == null) sqlData.lArrTime = (long)0;
        if(sqlData.lTimestamp == null) sqlData.lTimestamp = (long)0;

        Boolean isAllDayEvt = sqlData.bAllDay;
        // && binds tighter than ||, so the event is forced all-day either when both times are
        // missing or when the type is H plus digits.
        if(sqlData.lDepTime <= 0 && sqlData.lArrTime <= 0 || sqlData.sType.matches("H\\d{1,2}"))
        {
        	if(!isAllDayEvt) log("this all day event is not set to allay already?!");
        	isAllDayEvt = true;
        }

        ContentValues cvDuty = new ContentValues();
        
        String sBH = "";
        // Block hours are worked out only when both times are set; for example, 10:00 to 12:30
        // gives 9,000,000 ms, which s_Long2TimeSpanHHMM formats.
        if(sqlData.lArrTime > 0 && sqlData.lDepTime > 0)
        {
        	long lDurationHrs = sqlData.lArrTime - sqlData.lDepTime;
        	sBH = TimeTools.s_Long2TimeSpanHHMM(lDurationHrs);
        }
        String sStar = "";
        // A colour containing "#FFFF00" becomes the star mark "C"; sColour must not be null,
        // because isEmpty is called on it.
        if(!sqlData.sColour.isEmpty() && sqlData.sColour.contains("#FFFF00"))
        {
        	sStar = "C";
        }
        cvDuty.put(KEY_STAR, sStar);
        
        cvDuty.put(KEY_DATE, sqlData.lDate);
        cvDuty.put(KEY_ALLDAY, isAllDayEvt);

        cvDuty.put(KEY_TYPE, sqlData.sType);
        cvDuty.put(KEY_DETAILS, sqlData.sDetails);
        // AIMS records fill no requirement or registration, so those NOT NULL columns get empty
        // strings.
        cvDuty.put(KEY_REQ, "");
        cvDuty.put(KEY_RANK, sqlData.sRank);

        cvDuty.put(KEY_DEP_PLACE, sqlData.sDepPlace);
        cvDuty.put(KEY_DEP_TIME, sqlData.lDepTime);
        cvDuty.put(KEY_ARR_PLACE, sqlData.sArrPlace);
        cvDuty.put(KEY_ARR_TIME, sqlData.lArrTime);
        
        cvDuty.put(KEY_REG, "");
        cvDuty.put(KEY_AC, sqlData.sAC);
        cvDuty.put(KEY_BH, sBH);

        cvDuty.put(KEY_REMARK, sqlData.sRemark);
        cvDuty.put(KEY_INFO, sqlData.sInfo);

        cvDuty.put(KEY_TIMESTAMP, sqlData.lTimestamp);
        cvDuty.put(KEY_TIMECREATED, sqlData.lTimestamp);
        cvDuty.put(KEY_TIMEMODIFIED, sqlData.lTimestamp); 
        
        return cvDuty;
    }

    //inserts a SQL entry in the database & if calendar is enabled, in the google calendar as well
    public int putDuty(ContentValues cvDuty) {
        // Inserts or updates one duty row and returns 0 when a matching row was unchanged, 1 when
        // it changed, and 2 when a new row was inserted. Null values, the text "null" and
        // whitespace-only strings are replaced by "" first, because the columns are NOT NULL and
        // searchDuty compares the strings with equals.
        for (String name : cvDuty.keySet()) {
            //filter null entries
            Object obj = cvDuty.get(name);
            if(obj == null || obj instanceof String) { 
                String tmp = (String)obj;
                if (tmp == null || tmp.matches("null") || tmp.matches("\\s+")) cvDuty.put(name, "");
            }
            else if(obj instanceof Long) {
                if (obj == null) cvDuty.put(name, 0L);
            }
        }

        int iresult = -1;
        long lTimestamp = -1;
        String sType = cvDuty.getAsString(KEY_TYPE);
        String sDetails = cvDuty.getAsString(KEY_DETAILS);
        String sRank = cvDuty.getAsString(KEY_TYPE);
        // The date, departure, arrival and timestamp values are unboxed here, so each of them must
        // be present in cvDuty, as both createCV methods ensure.
        long lDate = cvDuty.getAsLong(KEY_DATE);
        long lDepTime = cvDuty.getAsLong(KEY_DEP_TIME);
        long lArrTime = cvDuty.getAsLong(KEY_ARR_TIME);
        lTimestamp = cvDuty.getAsLong(KEY_TIMESTAMP);
        
        // The period start is set to the event date when it is still 0 or when this departure is
        // earlier than the current start; the end grows to the latest date plus one day, so a date
        // of 1 March 00:00 makes the end at least 2 March 00:00.
        if(lDepTime < lRosterPeriod[0] || lRosterPeriod[0] == 0) 
        	lRosterPeriod[0] = lDate;
        if(lDate + 24*60*60*1000 > lRosterPeriod[1]) 
        	lRosterPeriod[1] = lDate + 24*60*60*1000;

        //check for any changes in existing events: always if sql entry exists
        Long lrowid = null;
        // An empty result means no older matching row exists; otherwise it holds _id, EventID, the
        // rebuilt tracker and only the fields that differ.
        ContentValues cvFilter =  searchDuty(cvDuty); //returns the sql entry with filled _id

        if(cvFilter.size() > 0){

        	if(bCFG)
        	{
        		// For the bCFG airline this only logs when the incoming info differs from the info
        		// returned by searchDuty.
        		if(!cvDuty.getAsString(KEY_INFO).equals(cvFilter.getAsString(KEY_INFO)))
        		{
        			log("break");
        		}
        	}

            boolean changed = false;
            // A found row always brings three keys, so any extra key means at least one field
            // changed; the changed values are logged to sChangesLog.
            if(cvFilter.size() > 3) { //more than _id, event id and tracker
                cvFilter.put(KEY_TIMEMODIFIED, lTimestamp);
                ChangesLog(cvDuty,cvFilter,"changed");
                changed = true;
            }

            //put timestamp for both changed/non-changed events - so that deleteDuties() deletes changed events correctly
            cvFilter.put(KEY_TIMESTAMP, lTimestamp);
            // The timestamp was written for changed and unchanged rows alike, so deleteDuties
            // keeps this row after the import; the update writes only the keys in cvFilter.
            String[] args = new String[] {cvFilter.getAsString(KEY_ROWID)}; 
            myDb.update(DUTY_TABLE, cvFilter, "(" + KEY_ROWID + "=?)", args);

            if(changed) iresult = 1; else iresult = 0;
        } //if

        else 
        {
            // A new row starts its tracker with a single "entry created" entry under the import
            // timestamp.
            try {
                //new entry, handles the modification tracker
                cvDuty.put(KEY_TRACKER, addChange2ChangesTrackger(lTimestamp, TRACKER_ENTRY_CREATED));

                lrowid = myDb.insertOrThrow(DUTY_TABLE, null, cvDuty);
                iresult = 2;
            } catch (Exception e) {
                // Any insert failure is rethrown as a RuntimeException that carries the timestamp,
                // row id and result code, so it stops the import.
                log(e.getStackTrace().toString());
                throw new RuntimeException("SQL.putDuty caught exception:" + "\n" + "timestamp=" + lTimestamp + "\n" +
                        "lrowid=" + lrowid + "\n" + "iresult=" + iresult);
            }
        }

        // add entry to Google Calendar
        if (calendarenabled ) { 

        	String sAddInfoCVDuty = cvDuty.getAsString(KEY_INFO);
        	String sAddInfoCVFilter = cvFilter.getAsString(KEY_INFO);
        	if(bCFG)
        	{
        		// For the bCFG airline, when an import brings no info and searchDuty kept the
        		// stored info, the stored crew or hotel info is copied into the calendar values so
        		// the calendar entry keeps it.
        		if(cvFilter.size() > 0 && sAddInfoCVDuty != null && sAddInfoCVDuty.isEmpty() && !cvFilter.containsKey(KEY_INFO)){
        			EventData event = getSQL_Event(cvFilter.getAsInteger(KEY_ROWID));
        			String s = event.sInfo;
        			if(s.contains(INFOTAG_HOTEL_AVIASO) || s.contains(INFOTAG_CREW)) cvDuty.put(KEY_INFO, s);
        		}
        	}
            // The calendar gets the incoming values, which for a new row include the tracker, and
            // not the database row.
            myCal.addEvent(cvDuty);

        }
        return iresult;
    }

    /**
     * Returns -1 for text that cannot be parsed, null included, and logs it instead of throwing.
     */
    Long lPaseLongWithException(String sLong){
    	//this is just a helper to catch
    	Long l = -1L;
    	try{
    		l = Long.parseLong(sLong);
    	}catch(Exception e){
    		log("error pargins long value: " + sLong);
    	}
    	return l;
    }

    /**
     * Adds one block to sChangesLog: the plan-zone date of cvDuty and the title, then one "name:
     * value" pair for each known key present in cvFilter. Because searchDuty puts only differing
     * fields in cvFilter, only changed values appear, plus eventid; deleteDuties passes the full
     * row twice so that every column is listed.
     */
    private void ChangesLog(ContentValues cvDuty, ContentValues cvFilter, String sTitle) {
        //Changes log for nice notification
        String sTime =  TimeTools.s_Long2Date(cvDuty.getAsLong(KEY_DATE), planTimeZone) + " " + sTitle + " "; 
        String sTmp = "";

        //coming from the filter => only if changed to save space
        if(cvFilter.containsKey("star")) sTmp = sTmp + "*: " + cvFilter.getAsString("star") + ", ";    
        if(cvFilter.containsKey(KEY_DATE)){
        	// Time values are read as strings and parsed, because deleteDuties passes cursor
        	// strings, not longs.
        	long lDate = lPaseLongWithException( cvFilter.getAsString(KEY_DATE));
        	sTmp = sTmp + "date: " + myTimeTools.Long2ddMMyyyyHHmm_Z(lDate) + ", ";
        }	
        if(cvFilter.containsKey(KEY_ALLDAY)) sTmp = sTmp + "allday: " + cvFilter.getAsString(KEY_ALLDAY) + ", ";     
        if(cvFilter.containsKey(KEY_TYPE)) sTmp = sTmp + "type: " + cvFilter.getAsString(KEY_TYPE) + ", ";     
        if(cvFilter.containsKey(KEY_DETAILS)) sTmp = sTmp + "details: " + cvFilter.getAsString(KEY_DETAILS) + ", ";
        if(cvFilter.containsKey(KEY_REQ)) sTmp = sTmp + "req: " + cvFilter.getAsString(KEY_REQ) + ", "; 
        if(cvFilter.containsKey(KEY_RANK)) sTmp = sTmp + "rank: " + cvFilter.getAsString(KEY_RANK) + ", ";    
        if(cvFilter.containsKey(KEY_DEP_PLACE)) sTmp = sTmp + "dep place: " + cvFilter.getAsString(KEY_DEP_PLACE) + ", ";  
        if(cvFilter.containsKey(KEY_DEP_TIME)){
        	long lTime = lPaseLongWithException( cvFilter.getAsString(KEY_DEP_TIME));
        	sTmp = sTmp + "dep time: " + myTimeTools.Long2ddMMyyyyHHmm_Z(lTime) + ", ";     
        }  
        if(cvFilter.containsKey(KEY_ARR_PLACE)) sTmp = sTmp + "arr place: " + cvFilter.getAsString(KEY_ARR_PLACE) + ", ";    
        if(cvFilter.containsKey(KEY_ARR_TIME)){
        	long lTime = lPaseLongWithException( cvFilter.getAsString(KEY_ARR_TIME));
        	sTmp = sTmp + "arr time: " + myTimeTools.Long2ddMMyyyyHHmm_Z(lTime) + ", ";   
        }      
        if(cvFilter.containsKey(KEY_REG)) sTmp = sTmp + "reg: " + cvFilter.getAsString(KEY_REG) + ", ";   
        if(cvFilter.containsKey(KEY_AC)) sTmp = sTmp + "ac: " + cvFilter.getAsString(KEY_AC) + ", ";      
        if(cvFilter.containsKey(KEY_BH)) sTmp = sTmp + "bh: " + cvFilter.getAsString(KEY_BH) + ", ";     
        if(cvFilter.containsKey(KEY_REMARK)) sTmp = sTmp + "remark:" + cvFilter.getAsString(KEY_REMARK) + ", ";  
        if(cvFilter.containsKey(KEY_INFO)) sTmp = sTmp + "info: "  + cvFilter.getAsString(KEY_INFO) + ", ";  
        if(cvFilter.containsKey(KEY_EVENTID)) sTmp = sTmp + "eventid: "  + cvFilter.getAsString(KEY_EVENTID) + ", ";  

        sChangesLog = sChangesLog + sTime + "\n" + sTmp + "\n" + "\n";
    }

    //looks for an older matching entry and returns its _id together with the changed fields and the updated tracker
    private ContentValues searchDuty(ContentValues cvSearchStuff) {
        // Finds the most similar older row of the same type and details whose times fall in a
        // tolerance window. It returns that row's _id and EventID, the incoming value of every
        // differing field, and a tracker JSON with one new entry describing the changes.
        ContentValues cvFilter = new ContentValues();

        Long lSearchDate = cvSearchStuff.getAsLong(KEY_DATE);
        Long lSearchDepTime = cvSearchStuff.getAsLong(KEY_DEP_TIME);
        Long lSearchArrTime = cvSearchStuff.getAsLong(KEY_ARR_TIME);
        // The timestamp string serves both as the upper bound in the query, so rows already
        // written by the same import are not matched again, and as the new tracker key.
        String sSearchTimestamp = String.valueOf(cvSearchStuff.getAsLong(KEY_TIMESTAMP)); //only search for older entries
        String sSearchType = cvSearchStuff.getAsString(KEY_TYPE);
        String sSearchDetails = cvSearchStuff.getAsString(KEY_DETAILS);
        String sSearchInfo = cvSearchStuff.getAsString(KEY_INFO);
        boolean IsAllDay = cvSearchStuff.getAsBoolean(KEY_ALLDAY);

        // Timed events match within plus or minus 3 hours, so a departure at 10:00 matches stored
        // departures from 07:00 to 13:00; all-day events must match their date within one second.
        Long lSearchEvtTypeHHMM = (long)(3*60*60*1000);
        if(IsAllDay) lSearchEvtTypeHHMM = (long)(1*1000);

        String s_1 = "0";
        String s_2 = "0";
        String s_3 = "0";
        String s_4 = "0";
        String s_5 = "0";
        String s_6 = "0";
        // A missing value leaves both bounds at "0", which only matches stored values of exactly
        // 0.
        if(lSearchDate > 0) { s_1 = String.valueOf(lSearchDate - lSearchEvtTypeHHMM); s_2 = String.valueOf(lSearchDate + lSearchEvtTypeHHMM); }
        if(lSearchDepTime > 0) { s_3 = String.valueOf(lSearchDepTime - lSearchEvtTypeHHMM); s_4= String.valueOf(lSearchDepTime + lSearchEvtTypeHHMM); }
        if(lSearchArrTime > 0) { s_5 = String.valueOf(lSearchArrTime - lSearchEvtTypeHHMM); s_6 = String.valueOf(lSearchArrTime + lSearchEvtTypeHHMM); }
        String[] sKeysToUse = {KEY_STAR,KEY_TYPE,KEY_DETAILS,KEY_REQ,KEY_RANK,KEY_DEP_PLACE,KEY_ARR_PLACE,KEY_REG,KEY_AC,KEY_BH,KEY_REMARK,KEY_INFO};
        String[] sKeysToUseBoolean = {KEY_ALLDAY};
        String[] sKeysToUseTime = {KEY_DATE,KEY_DEP_TIME,KEY_ARR_TIME};
        // For the bCFG airline an import without info leaves info out of the compared keys, so the
        // stored crew or hotel details are neither counted as a difference nor overwritten.
        if(bCFG && sSearchInfo.isEmpty()){
        	
        	sKeysToUse = new String[] {KEY_STAR,KEY_TYPE,KEY_DETAILS,KEY_REQ,KEY_RANK,KEY_DEP_PLACE,KEY_ARR_PLACE,KEY_REG,KEY_AC,KEY_BH,KEY_REMARK};

        	
        }

        // A match needs the same type and details and a departure or arrival inside the window,
        // or, for rows with neither time, a date inside the window; both its timestamp and
        // modified time must be older than the search timestamp.
        String selection = 
                "(" +
                        "((" + KEY_TYPE  + "=?)AND(" + KEY_DETAILS + "=?))" + 
                        "AND" +
                        "(" +    
                                    "(((" + KEY_DEP_TIME + ">0)AND(" + KEY_DEP_TIME + ">=?)AND(" + KEY_DEP_TIME + "<=?))" +
                                    "OR" +
                                    "((" + KEY_ARR_TIME + ">0)AND(" + KEY_ARR_TIME + ">=?)AND(" + KEY_ARR_TIME + "<=?)))" +
                        "OR" +
                        "(((" + KEY_DEP_TIME + "=0)AND(" + KEY_ARR_TIME + "=0))AND((" + KEY_DATE + ">=?)AND(" + KEY_DATE + "<=?)))" +
                ")" +
                "AND" +
                        "((" + KEY_TIMESTAMP + "<?)AND(" + KEY_TIMEMODIFIED + "<?))" +
                ")";

        //type, details, dep time range, arr time range, date range, timestamp twice
        String[] selectionArgs = {sSearchType,sSearchDetails, s_3,s_4,s_5,s_6,s_1,s_2,sSearchTimestamp,sSearchTimestamp };

        Cursor c = myDb.query(DUTY_TABLE, null, selection, selectionArgs, null, null, "Date ASC, Dep_Time ASC");

        int bestPos = -1;
        int fewestDiff = -1;
        ArrayList<String> alReturn = new ArrayList<String>();
        // With several candidates, each one scores one point for every time or compared text field
        // that differs, and the lowest score wins; on a tie the earlier row in date and departure
        // order is kept, because the test is strict.
        if(c.getCount()>1)
        {
        	log("#> found more than one entries: " + c.getCount()); 
        	c.moveToFirst();
    		while(!c.isAfterLast())
        	{
        		int iPosition = c.getPosition();
        		log("No.: " + iPosition + " Type: " + c.getString(c.getColumnIndex(KEY_TYPE)) + " Date: " + c.getString(c.getColumnIndex(KEY_DATE)));
        		int iDiff = 0;       		
        		for(int i = 0; i < 3; i++)
        		{
        			String sField = sKeysToUseTime[i];
        			long lValue1 = c.getLong(c.getColumnIndex(sField));
        			long lValue2 = cvSearchStuff.getAsLong(sField);
        			
        			if(lValue1 != lValue2)
        			{
        				log("Difference in " + sField + ": " + lValue1 + " != " + lValue2); 
        				iDiff++;
        			}
        		}
        		for(String sField : sKeysToUse)
        		{
        			
        			String sValue1 = c.getString(c.getColumnIndex(sField));
        			String sValue2 = cvSearchStuff.getAsString(sField);
        			
        			// Calling equals on the stored value is safe from null only because of the NOT
        			// NULL schema; the incoming value may be null without causing an error.
        			if(!sValue1.equals(sValue2))
        			{
        				log("Difference in " + sField + ": " + sValue1 + " <= " + sValue2); 
        				iDiff++;
        			}
        		}
        		log("--- found " + iDiff + " diffs ---");
        		if(iDiff < fewestDiff || fewestDiff < 0){
        			fewestDiff = iDiff;
        			bestPos = iPosition;
        		}
        		c.moveToNext();
        	}
        }


        if (c.moveToFirst()) {

        	// Position 0 is already current after moveToFirst, so a move is needed only for a
        	// later best row; bestPos stays -1 when there was a single match.
        	if(bestPos > 0){
        		log("found more than one similar db entry. Choosing position " + bestPos + " with only " + fewestDiff + " differences");
        		c.moveToPosition(bestPos);
        	}

            // _id and EventID are always copied, so the update in putDuty targets this row and
            // keeps its calendar link.
            int column_index = c.getColumnIndex(KEY_ROWID); //get column index for _id
            cvFilter.put("_id", c.getInt(column_index));

            column_index = c.getColumnIndex(KEY_EVENTID); //get column index for the event id
            cvFilter.put(KEY_EVENTID, c.getInt(column_index));

            String sChanges = ""; 

            //html code for arrow
            Spanned arrow = Html.fromHtml("&#8658;");

            //all keys which are strings
            for(String sField : sKeysToUse)
            {
            	String sValue1 = c.getString(c.getColumnIndex(sField));
            	String sValue2 = cvSearchStuff.getAsString(sField);
            	// A differing field is stored with its incoming value, and a readable "field: old
            	// ⇒ new" line is added to sChanges.
            	if(!sValue1.equals(sValue2)){
            		cvFilter.put(sField, sValue2);
            		
            		// Info differences are described by getInfoChanges; when it returns nothing,
            		// the fallback reports whether the info is new, was emptied, or changed as
            		// plain text.
            		if(sField.equals(KEY_INFO)){
            			try{
            				String sInfoChanges = getInfoChanges(sValue1, sValue2);
            				if(!sInfoChanges.isEmpty()) sChanges += sInfoChanges;
            				else if(sValue1.isEmpty()) sChanges += sField + ": " + sValue2 + "(new)" + LINE_SEPARATOR;
            				else if(sValue2.isEmpty()) sChanges += sField + ": load details deactivated" + LINE_SEPARATOR;
            				else sChanges += sField + ": " + sValue1 + " " + arrow + " " + sValue2 + LINE_SEPARATOR;
                        }catch(Exception e){
                            sChanges += "error tracking changes :(" + LINE_SEPARATOR + e.getMessage() + LINE_SEPARATOR;
                        }
            		}       
            		else sChanges += sField + ": " + sValue1 + " " + arrow + " " + sValue2 + LINE_SEPARATOR;
            	}

            }


            //all keys which are numbers saved as boolean but in SQL as integer
            for(String sField : sKeysToUseBoolean)
            {
            	boolean bValue1 = c.getInt(c.getColumnIndex(sField)) > 0;
            	boolean bValue2 = cvSearchStuff.getAsBoolean(sField);
            	// A change of the all-day flag is written to the row but adds no text to sChanges.
            	if(bValue1 != bValue2) cvFilter.put(sField, bValue2);                      
            }

            for(String sField : sKeysToUseTime)
            {
            	long lTime1 = c.getLong(c.getColumnIndex(sField));
            	long lTime2 = cvSearchStuff.getAsLong(sField);

            	// Despite the names, lTmpDeparture holds the stored value of the current time
            	// field and lTmpArrival holds the incoming one.
            	Long lTmpDeparture = lTime1;
            	Long lTmpArrival = lTime2;

            	String sTmpDeparture = " ";
            	if(lTmpDeparture != null){
            		if(lTmpDeparture > 0) sTmpDeparture = myTimeTools.Long2ddMMyyHHmm(lTmpDeparture);
            	}
            	String sTmpArrival = " ";

            	if(lTmpArrival != null){
            		if(lTmpArrival > 0) sTmpArrival = myTimeTools.Long2ddMMyyHHmm(lTmpArrival);    		
            	}
            	// The comparison uses Long.compareTo on values, not reference equality, so equal
            	// boxed times count as unchanged.
            	if(lTmpArrival.compareTo(lTmpDeparture) != 0)
            	{
            		cvFilter.put(sField, lTmpArrival); 
            		sChanges += sField + ": " + sTmpDeparture + " " +
                            arrow+ " " + sTmpArrival + LINE_SEPARATOR;  
            	}
            }

            //the ModificationTracker handling
            String sDBMaps = c.getString(c.getColumnIndex(KEY_TRACKER)); //get the old value
            Gson gson = new Gson();

            TreeMap<String, String> tm = null;

            try{
                // Gson reads the stored tracker as a map keyed by timestamp strings; a null or
                // empty tracker gives null, which fails at keySet and drops into the catch.
                tm = gson.fromJson(sDBMaps, TreeMap.class);

                if(sChanges.isEmpty()) {

                    //a previous "nothing changed" entry is replaced by the new one
                    Set set = tm.keySet();
                    // When nothing changed, a trailing "nothing changed" entry is removed before
                    // the new one is added, so repeated unchanged imports keep only one such
                    // entry.
                    boolean bNothingChangedEntry = !set.isEmpty();

                    if(bNothingChangedEntry) {
                        // TreeMap orders its String keys lexically, which is chronological order
                        // as long as all the millisecond timestamps have the same number of
                        // digits.
                        String lastKey = (String)tm.keySet().toArray()[tm.keySet().toArray().length-1];
                        String lastValue = tm.get(lastKey);

                        if(lastValue.equals(TRACKER_NOTHING_CHANGED)) tm.remove(lastKey);
                    }
                    sChanges =  TRACKER_NOTHING_CHANGED;
                }
                else {
                    //strip off the last line separator
                    if(sChanges.endsWith(LINE_SEPARATOR) && sChanges.length() > 4) sChanges = sChanges.substring(0, sChanges.length() - LINE_SEPARATOR.length());
                }

            }catch(Exception e){

                // When the old tracker cannot be read, the history starts over in a new map and
                // this import records only an error note.
                if(tm == null) tm = new TreeMap<String, String>();
                sChanges = TRACKER_PREV_ERROR;
            }

            //here the updates are handled to the sql entry
            tm.put(sSearchTimestamp, sChanges);                    
            // The new entry is keyed by the import timestamp, so a second search with the same
            // timestamp replaces that entry instead of adding another.
            cvFilter.put(KEY_TRACKER,  gson.toJson(tm));
           
        } //if (c.moveToFirst())

        c.close();

        return cvFilter;

    }
    
    /**
     * Describes how the info column changed from sInfo1 (stored) to sInfo2 (incoming) as text
     * lines. The first matching case wins: error text, crew newly present, crew in both (a
     * per-member diff), hotel newly present, hotel in either, and finally plain added, deleted or
     * changed text.
     */
    String getInfoChanges(String sInfo1, String sInfo2){

    	String sEntryChanges = "";

    	Gson gson = new Gson();
        if(sInfo2.contains("Error extracting details") || sInfo1.contains("Error extracting details"))
        {
        	sEntryChanges = "error with info string" + LINE_SEPARATOR;
        	
        }
    	else if(sInfo2.contains(INFOTAG_CREW) && (sInfo1.isEmpty() || !sInfo1.contains(INFOTAG_CREW))) //if new string which did not include crew previously
        {
            sEntryChanges = "crew details added" + LINE_SEPARATOR;
        }
        else if(sInfo2.contains(INFOTAG_CREW) && sInfo1.contains(INFOTAG_CREW)) //both have crew members 
        {

            // Both strings must be JSON arrays of objects here; crew members are matched only by
            // their "Name" value.
            ArrayList<Map<String, String>> baseCrew = gson.fromJson(sInfo2, ArrayList.class);
            ArrayList<Map<String, String>> baseCrewTmp = gson.fromJson(sInfo1, ArrayList.class);

            //for checking missing crew members
            String sInfoChange_CrewDeleted = "";
            String sInfoChange_CrewAdded = "";

            // A stored member whose name is missing from the new list is reported as deleted; for
            // example, old [{Rank:CP,Name:A}] and new [{Rank:CP,Name:B}] give "deleted: CP>A" here
            // and "added: CP>B" in the next loop.
            for(Map<String,String> crewF : baseCrewTmp)
            {
                String first = crewF.get("Rank");
                String second = crewF.get("Name");
                String third = crewF.get("TLC");
                if(second != null)
                {
                    String sRankName = first + ">" + second;
                    if(third != null && !third.isEmpty())  sRankName+= " (" + third + ")";   
                    boolean bFound = false;
                    for(Map<String,String> crewF2 : baseCrew)
                    {
                        String second2 = crewF2.get("Name");
                        if(second2 != null)
                            if(second2.equals(second))
                            {
                                bFound = true;
                            }
                    }
                    if(!bFound) sInfoChange_CrewDeleted+= "deleted: " + sRankName + LINE_SEPARATOR;
                }
            }

            for(Map<String,String> crewF : baseCrew)
            {
                String first = crewF.get("Rank");
                String second = crewF.get("Name");
                String third = crewF.get("TLC");
                if(second != null)
                {
                    String sRankName = first + ">" + second;
                    if(third != null && !third.isEmpty())  sRankName+= " (" + third + ")";   
                    boolean bFound = false;
                    for(Map<String,String> crewF2 : baseCrewTmp)
                    {
                        String second2 = crewF2.get("Name");
                        if(second2 != null)
                            if(second2.equals(second))
                            {
                                bFound = true;
                            }
                    }
                    if(!bFound) sInfoChange_CrewAdded+= "added: " + sRankName + LINE_SEPARATOR;
                }
            }

            //compares deeper - changes in the details of each crew member
            String sInfoChange_DetailsChanged = "";

            // For members present in both lists, each key of the new entry is compared; a key
            // found only in the old entry is not reported.
            for(Map<String,String> crewF : baseCrew)
            {
                String first = crewF.get("Rank");
                String second = crewF.get("Name");
                String third = crewF.get("TLC");
                if(second != null)
                {
                    String sRankName = first + ">" + second;
                    if(third != null && !third.isEmpty())  sRankName+= " (" + third + ")";   
                    for(Map<String,String> crewF2 : baseCrewTmp)
                    {
                        String second2 = crewF2.get("Name");
                        if(second2 != null) 
                            if(second2.equals(second))
                            {
                                //same crew member, objects are the same
                                Set<String> sKeySet = crewF.keySet();
                                for(String sKey : sKeySet)
                                {
                                    // A key missing from the old entry counts as "", so a new
                                    // value under it is reported as added.
                                    String value1 = crewF2.get(sKey);
                                    if(value1 == null) value1 = "";
                                    String value2 = crewF.get(sKey);

                                    if(!value1.equals(value2))
                                    {
                                        //something has changed!
                                        if(value1.isEmpty())
                                        {
                                            sInfoChange_DetailsChanged += sRankName + " added " + sKey + ": " + value2 + LINE_SEPARATOR;
                                        }
                                        else if(value2.isEmpty() )
                                        {
                                            sInfoChange_DetailsChanged += sRankName + " deleted " + sKey + ": " + value1 + LINE_SEPARATOR;
                                        }
                                        else
                                            sInfoChange_DetailsChanged += sRankName + " changed " + sKey + ": " + value1 + " " + 
                                                    Html.fromHtml("&#8658;") + " " + value2 + LINE_SEPARATOR;
                                    }
                                }
                            }
                    }
                }
            }
            
            if(!sInfoChange_CrewDeleted.isEmpty()) sEntryChanges+= sInfoChange_CrewDeleted;
            if(!sInfoChange_CrewAdded.isEmpty()) sEntryChanges+= sInfoChange_CrewAdded;
            if(!sInfoChange_DetailsChanged.isEmpty()) sEntryChanges+= "change of details:" + LINE_SEPARATOR + sInfoChange_DetailsChanged;
            // When member lists and details are equal but the strings differed, the text still
            // reports an unknown crew change.
            if(sEntryChanges.isEmpty()) sEntryChanges = "unknown change of crew composition";
            else sEntryChanges = "change of crew composition:" + LINE_SEPARATOR + sEntryChanges;

        }
        else if((sInfo2.contains(INFOTAG_HOTEL_AVIASO) || sInfo2.contains(INFOTAG_HOTEL_AIMS)) && (sInfo1.isEmpty() || !(sInfo1.contains(INFOTAG_HOTEL_AVIASO) || sInfo1.contains(INFOTAG_HOTEL_AIMS))) ) //if new string which did not include a hotel previously
        {
            sEntryChanges = "hotel details added" + LINE_SEPARATOR;
        }
        else if(sInfo2.contains(INFOTAG_HOTEL_AVIASO) || sInfo2.contains(INFOTAG_HOTEL_AIMS) || !(sInfo1.isEmpty() || !(sInfo1.contains(INFOTAG_HOTEL_AVIASO) || sInfo1.contains(INFOTAG_HOTEL_AIMS))) ) //hotel details in one of both
        {
        	// When hotel details appear in either version and the added case above did not match,
        	// the result is a fixed message that does not list fields.
        	TreeMap<String, String> mapNew = gson.fromJson(sInfo2, TreeMap.class);
        	TreeMap<String, String> mapOld = gson.fromJson(sInfo1, TreeMap.class);
            sEntryChanges = "Some changes were made to the hotel entry";
        }
        else //neither crew nor hotel details
        {
            if(sInfo1.isEmpty()) {
                //something has been added to the info string which wasn't there before
                sEntryChanges = "added: " + sInfo2 + LINE_SEPARATOR;

            }
            else if(sInfo2.isEmpty()) {
                //something that was in the info shall now be deleted
                sEntryChanges = "deleted: " + sInfo1 + LINE_SEPARATOR;
            }
            else {
                log("breakpoint for weired change: ");
                sEntryChanges = sInfo1 + " " + Html.fromHtml("&#8658;") + " " + sInfo2 + LINE_SEPARATOR;
            }
        }
        
        // One trailing separator is removed, so the caller can add its own.
        if(sEntryChanges.endsWith(Activity_Main.LINE_SEPARATOR))
        {
        	sEntryChanges = sEntryChanges.substring(0, sEntryChanges.length() - Activity_Main.LINE_SEPARATOR.length());
        }
        
        if(!sEntryChanges.isEmpty()){
    		log("found change: " + sEntryChanges);
    	}

    	return sEntryChanges;

    }

    //deletes all entries in the roster period which have not been updated with lTimestamp
    public int deleteDuties(Long lTimestamp) {

        // Deletes rows in the roster period collected by putDuty whose timestamp is not
        // lTimestamp, meaning rows the current import did not rewrite, and returns how many were
        // deleted. It logs each row and adds it to sChangesLog before deleting, and it does
        // nothing while the period is still 0.
        Long start = lRosterPeriod[0];
        Long end = lRosterPeriod[1];

        log("deleting duties: " + myTimeTools.Long2ddMMyyyyHHmmss_Z(start) + " - " + myTimeTools.Long2ddMMyyyyHHmmss_Z(end));

        int iRows = 0;
        if(start > 0 && end > 0) //a roster period has been set
        {
            // All-day rows are matched by date over whole plan-zone days: lFrom is the day of the
            // start, and lTo is the day of the period's last millisecond plus one day.
            Long lFrom = TimeTools.s_getDayMillis(start, planTimeZone); //all day events start from beginning of that day
            // Using end - 1 means an end exactly at midnight, such as 2 March 00:00, gives lTo of
            // 2 March 00:00 and does not take in the following day.
            Long lTo = TimeTools.s_getDayMillis(end - 1, planTimeZone) + 24*60*60*1000; //until the end of the day of the last millisecond of the period

            SimpleDateFormat s = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS");
            s.setTimeZone(planTimeZone);

            log("deleting all duties in the period");
            log("normal events: " + s.format(start) + "z" + " - " + s.format(end) + "z");
            log("allday events: " + s.format(lFrom) + "z" + " - " + s.format(lTo) + "z");
            log("which have not been updated on " + s.format(lTimestamp) + "z");
                    
            // Timed rows are matched by departure in [start, end) and all-day rows by date in
            // [lFrom, lTo); rows already carrying lTimestamp are left out.
            String sWhere = "((NOT(" + KEY_ALLDAY + ") AND (" + KEY_DEP_TIME + ">=?) AND (" + KEY_DEP_TIME + "<?)) OR (("  + KEY_ALLDAY + ") AND (" + KEY_DATE + ">=?) AND (" + KEY_DATE + "<?))) AND (NOT(" + KEY_TIMESTAMP + "=?))";

            String[] aWhere = new String[]{String.valueOf(start),String.valueOf(end),String.valueOf(lFrom),String.valueOf(lTo), String.valueOf(lTimestamp) };
            // This first query only reads the rows for logging; the delete below uses the same
            // clause and arguments, so both act on the same rows.
            Cursor cFound = myDb.query(DUTY_TABLE, null, sWhere, aWhere, null, null, "Date ASC, Dep_Time ASC");      

            if (cFound != null) {
                int iColumns = cFound.getColumnCount();
                int iRecords = cFound.getCount();

                log("found " + iRecords + " entries to delete in this time span in sql db");
                ArrayList<String> alColumns = new ArrayList<String>();

                for (int i = 0; i < iColumns; i++) {
                    String name = cFound.getColumnName(i);
                    alColumns.add(name);
                }

                cFound.moveToFirst();
                while (!cFound.isAfterLast()) {

                    Map<String,String> testEntry = new LinkedHashMap<String,String>();
                    ContentValues cvDuty = new ContentValues();

                    for(int i = 0; i < iColumns; i++){
                        String sValue = cFound.getString(i);
                        String sKey = alColumns.get(i);

                        testEntry.put(sKey , sValue);
                        cvDuty.put(sKey , sValue);
                    }

                    log("");
                    // The row is passed as both arguments, so ChangesLog lists every column of the
                    // deleted entry under the title "deleted".
                    ChangesLog(cvDuty,cvDuty,"deleted");

                    long lDate = lPaseLongWithException(testEntry.get("Date"));
                    long lDepTime = lPaseLongWithException(testEntry.get("Dep_Time"));
                    long lArrTime = lPaseLongWithException(testEntry.get("Arr_Time"));

                    EventData ED = cursor2event(cFound);
                    log("deleting: " + testEntry.get("Type") + ": " + testEntry.get("Details") + " " + testEntry.get("AddInfo") + " " + myTimeTools.Long2ddMMyyyyHHmmss_Z(lDate) + ": " + myTimeTools.Long2ddMMyyyyHHmmss_Z(lDepTime) + " - " + myTimeTools.Long2ddMMyyyyHHmmss_Z(lArrTime));
                    log("deleting: " + ED.toString());

                    cFound.moveToNext();
                } //while (!cFound.isAfterLast()) { 


                cFound.close();
            } //if (cFound != null) {

            //delete all entries in this time span in sql database
            iRows = myDb.delete(DUTY_TABLE, sWhere, aWhere);
            if (calendarenabled ) myCal.deleteEntries(start, end, lFrom, lTo, lTimestamp);

            log("deleted: " + iRows);
        }
        else
        {
            log("unknown roster period for 'deleteDuties()'");
        }


        return iRows; //number of rows which have been deleted
    }


    //Delete Duty completely from database
    public int deleteAll() {
        // Removes every row without touching the calendar, and returns the number of rows deleted.
        int iResult = myDb.delete(DUTY_TABLE, null, null);
        Log.d("SQL","deleteAll: " + iResult + " entries deleted.");
        return iResult;
    }

    //flushes the modification tracker of all entries
    public int deleteChangesTracker() {
        // Replaces every row's tracker with a new map holding only a "tracker flushed" entry at
        // the current time, and returns the number of rows updated.
        int iResult = 0;
        long lTimestamp = new Date().getTime();
        Cursor cFound = myDb.query(DUTY_TABLE, null, null, null, null, null, null);      

        cFound.moveToFirst();

        while (!cFound.isAfterLast()) {

            EventData ed = cursor2event(cFound);

            ContentValues cv = new ContentValues();         
            // The whole row is copied back, so the update rewrites each column with its current
            // value plus the new tracker.
            DatabaseUtils.cursorRowToContentValues(cFound, cv);

            cv.put(KEY_TRACKER, addChange2ChangesTrackger(lTimestamp, TRACKER_FLUSHED));

            String sName = cv.getAsString(KEY_ROWID);
            String sName2 = String.valueOf(ed._id);
            String[] args = new String[] {cv.getAsString(KEY_ROWID)}; 
            int rows = myDb.update(DUTY_TABLE, cv, "(" + KEY_ROWID + "=?)", args);   

            iResult +=   rows;

            cFound.moveToNext();
        }

        cFound.close();

        Log.d("SQL", "deleted: " + iResult + " tracker entries.");

        return iResult;
    }

    //the ModificationTracker methodology
    static String addChange2ChangesTrackger(long lKeyTimeStamp, String sValue)
    {
        // Builds a new one-entry map each call, so the returned JSON holds only this timestamp and
        // value; callers that store it replace any earlier history.
        TreeMap<String, String> tm = new TreeMap<String, String>();

        if(tm.containsKey(lKeyTimeStamp)){
            log("error: timestamp already exists in tracker: " + lKeyTimeStamp + ": " + sValue);
            tm.put(String.valueOf(lKeyTimeStamp + 1), "ERROR: previous entry overwritten?!");
        }
        tm.put(String.valueOf(lKeyTimeStamp), sValue);

        Gson gson = new Gson();
        return gson.toJson(tm);
    }

    /**
     * Returns the departure time column, read as a string, of the row with this id.
     */
    public String getName(long rowId) {
        String[] columns = new String[] { KEY_ROWID, KEY_DEP_TIME, KEY_ARR_TIME };
        Cursor c= myDb.query(DUTY_TABLE, columns, KEY_ROWID + "=" + rowId, null, null, null, null);
        if (c != null)  {
            c.moveToFirst();
            String name = c.getString(1);
            c.close();
            return name;
        }
        return null;
    }

    /**
     * Static, so every SQL instance shares it; index 0 is the earliest event date seen by putDuty
     * and index 1 is one day past the latest, both in ms.
     */
    public static final Long[] lRosterPeriod = {(long)0,(long)0}; //1st Element = start of the roster period, 2nd = end

    //returns all events in the period without splitting them into departure and arrival events
    public ArrayList<EventData> getEventListWithoutArrEvents(Long lFrom, Long lTo) 
    {
        // Lists events in [lFrom, lTo) as single rows; unlike getEventList, it does not split rows
        // across midnight or add gap warnings.
        return getEventListWithoutArrEvents(lFrom,lTo,"Date ASC, Dep_Time ASC");
    }
    public ArrayList<EventData> getEventListWithoutArrEvents(Long lFrom, Long lTo, String sOrderGroupBy) 
    {
        ArrayList<EventData> ev = new ArrayList<EventData>();

        // Shifts the range by the plan zone offset minus the output zone offset; with plan UTC and
        // output UTC+2, ld_Start becomes lFrom + 2h.
        Long ld_Start = lFrom - (planTimeZone.getOffset(lFrom) - TimeTools.outputTimeZone.getOffset(lFrom));
        Long ld_End = lTo - (planTimeZone.getOffset(lTo) - TimeTools.outputTimeZone.getOffset(lTo));

        // A row matches by departure in [from, to), by arrival in (from, to], or, with no
        // departure time, by the shifted date range.
        String sWhereClause = "((" + KEY_DEP_TIME + ">=?) AND (" + KEY_DEP_TIME + "<?)) OR ((" + KEY_ARR_TIME + ">?) AND (" + KEY_ARR_TIME + "<=?)) OR ((" + KEY_DEP_TIME + "<=0) AND (" + KEY_DATE + ">=?) AND (" + KEY_DATE + "<?))";
        String[] aWhereCompArg = new String[]{String.valueOf(lFrom),String.valueOf(lTo),String.valueOf(lFrom),String.valueOf(lTo),String.valueOf(ld_Start),String.valueOf(ld_End)};

        Cursor c = myDb.query(DUTY_TABLE, null, sWhereClause, aWhereCompArg, null, null, sOrderGroupBy);      

        c.moveToFirst();
        while (!c.isAfterLast()) {

            EventData EDBufferData = cursor2event(c);

            ev.add(EDBufferData);
            c.moveToNext();

        }//c  

        c.close();

        log("returning " + ev.size() + " events");

        return ev;
    }

    /**
     * Returns the smallest import timestamp among the month's events that start after the month's
     * first instant, or 0 if there are none; events that began before the month are skipped.
     */
    public long lGetMonthTimeStamp(int iMonth)
    {
        long lTimeStamp = 0;
        Long[] laTimeSpan = TimeTools.s_laMonthTimeSpan(iMonth);
        ArrayList<EventData> ev = getEventList(laTimeSpan[0],laTimeSpan[1]);

        for(EventData edData : ev)
        {
            if(edData.lTimestamp < lTimeStamp || lTimeStamp <= 0){
                // Rows without a departure time are judged by their local start day instead.
                if(edData.lDepTime > laTimeSpan[0] || (edData.lDepTime <= 0 && edData.lEventStartDateLcl > laTimeSpan[0]))
                {
                    lTimeStamp = edData.lTimestamp;
                }else{
                    log("break: skipping..");
                }
            }
        }


        return lTimeStamp;
    }

    /**
     * Returns the events of one duty period, searching from a day before lToday up to 31 days
     * ahead. Home-base, hotel, absence and warning events are skipped. A gap of more than 6 hours
     * between the last arrival and the next departure starts a new group, and the current group is
     * returned as soon as its last event ends after now.
     */
    public ArrayList<EventData> getEventListNextDutyPeriod() 
    {
        long lNow = (new Date()).getTime();
        long lDiffStartCurrentDay = 60*60*24*1000;
        long lDiffMonthFuture = (long)60*60*24*1000 * 31;
        long lStartOfNextDay = TimeTools.lToday - lDiffStartCurrentDay;
        Long laTimeSpan[] = {lStartOfNextDay, TimeTools.lToday + lDiffMonthFuture};
        ArrayList<EventData> evAll = getEventList(laTimeSpan[0],laTimeSpan[1]);
        ArrayList<EventData> evReduced = new ArrayList<EventData>();

        //skips all homebase, hotel, absence and warning events

        long lLastEventTime = 0;
        for(int i = 0; i < evAll.size(); i++){

            EventData evEvent = evAll.get(i);

            TimeTools.s_Long2Date(evEvent.lDepTime, TimeTools.outputTimeZone);
            String sType = evEvent.sType;
            String sDetails = evEvent.sDetails;
            long lArrTime = evEvent.lArrTime;
            long lDepTime = evEvent.lDepTime;

            if(!evEvent.sType.matches("H\\d{1,2}") && !evEvent.sType.matches(TYPE_HX) && !evEvent.sType.matches(TYPE_ABS) && !evEvent.sType.matches(TYPE_WRN)){
                log("event: " + evEvent.sType + " - " + evEvent.sDetails);

                // An event without an arrival uses its departure as its end for measuring the gap.
                if(lArrTime <= 0) lArrTime = lDepTime;
                if(lDepTime <= 0){
                    log("found dep time zero?");
                }
                // lLastEventTime starts at 0, so the first kept event always opens a group; for
                // example, 05:00–08:00 followed by 09:00 stays in one group, while a next
                // departure at 20:00 opens a new one.
                if(lDepTime > lLastEventTime + (long)6*60*60*1000) //more than 6h between two events starts a new duty period
                {
                    // A finished group that is still empty, or whose last event ended before now,
                    // is thrown away instead of returned.
                    if(lLastEventTime > lNow && !evReduced.isEmpty()) break;
                    evReduced = new ArrayList<EventData>();
                }
                // Only the first event of the returned group is flagged bNewDay.
                if(evReduced.isEmpty()) evEvent.bNewDay = true;
                evReduced.add(evEvent);

                lLastEventTime = lArrTime;
            }   
        }

        // If no break happens, the last group built is returned, which may lie in the past.
        return evReduced;
    }

    //returns all elements, events over a day break are split into a departure and an arrival part
    public ArrayList<EventData> getEventList(Long lFrom, Long lTo) 
    {

        // Lists events in [lFrom, lTo) for display, ordered by departure. An event that crosses a
        // local midnight is split into a departure part and an arrival part, an event already
        // under way at lFrom is shown as arrival only, and a "(gap>24h)" warning is added between
        // events more than one day apart.
        ArrayList<EventData> ev = new ArrayList<EventData>();

        Long ld_Start = lFrom - (planTimeZone.getOffset(lFrom) - TimeTools.outputTimeZone.getOffset(lFrom));
        Long ld_End = lTo - (planTimeZone.getOffset(lTo) - TimeTools.outputTimeZone.getOffset(lTo));

        // All-day rows are matched only by their shifted date, and timed rows only by departure or
        // arrival, so an all-day row with times is not picked up twice.
        String sWhereClause = "(((NOT " + KEY_ALLDAY + ") AND (" + KEY_DEP_TIME + ">=?) AND (" + KEY_DEP_TIME + "<?))" +
                       " OR ((NOT " + KEY_ALLDAY + ") AND (" + KEY_ARR_TIME + ">?) AND (" + KEY_ARR_TIME + "<=?))" +
                        " OR ((" + KEY_ALLDAY + ") AND (" + KEY_DATE + ">=?) AND (" + KEY_DATE + "<?)))";
        String[] aWhereCompArg = new String[]{String.valueOf(lFrom),String.valueOf(lTo),String.valueOf(lFrom),String.valueOf(lTo),String.valueOf(ld_Start),String.valueOf(ld_End)};

        Cursor c = myDb.query(DUTY_TABLE, null, sWhereClause, aWhereCompArg, null, null, "Dep_Time ASC");      

        c.moveToFirst();
        while (!c.isAfterLast()) {

            int iPosition = c.getPosition();
            
            EventData EDBufferData = cursor2event(c);
            boolean bFirstEntry = iPosition <= 0;

            // A day break means the local day of the arrival is after the local day of the
            // departure.
            EDBufferData.bDayBreak = EDBufferData.lEventEndDateLcl > EDBufferData.lEventStartDateLcl;

            if(bFirstEntry){
                EDBufferData.bNewDay = true;
                // For the first row, a departure before lFrom turns it into an arrival-only entry
                // on its arrival day with departure -1, so it is not split again.
                if(EDBufferData.lDepTime < lFrom){
                    //pure arrival event at the beginning
                    EDBufferData.lEventDateLcl = EDBufferData.lEventEndDateLcl;
                    EDBufferData.lEventStartDateLcl = EDBufferData.lEventEndDateLcl;

                    EDBufferData.lDepTime = -1L;
                    EDBufferData.sType = EDBufferData.sType + "~|~" + TYPE_ARR;
                    EDBufferData.bDayBreak = false;
                }
            }
            else{
                EventData EDLast = ev.get(ev.size()-1);
                // bNewDay marks a row whose start day is after the previous entry's end day, so a
                // list can draw a date header there.
                EDBufferData.bNewDay = EDBufferData.lEventStartDateLcl > EDLast.lEventEndDateLcl;

                // More than one day between the previous end and this start inserts a zero-time
                // warning entry, typed TYPE_WRN, before this row.
                int iDays = TimeTools.s_getNoOfDaysBetween(EDLast.lEventEndDateLcl, EDBufferData.lEventStartDateLcl, TimeTools.outputTimeZone);
                if(iDays > 1){
                    //add warning event for the gap
                    EventData ev_insert = new EventData(0,
                            "",
                            Long.valueOf(0),
                            Long.valueOf(0),
                            Long.valueOf(0),
                            null,
                            null,
                            true,
                            true,
                            false,
                            TYPE_WRN,
                            "(gap>24h)",
                            "",
                            "",
                            "",
                            Long.valueOf(0),
                            "",
                            Long.valueOf(0),
                            "", 
                            "", 
                            "", 
                            "",
                            "", 
                            Long.valueOf(0),
                            Long.valueOf(0),
                            Long.valueOf(0),
                            Long.valueOf(0),
                            "");

                    ev.add(ev_insert);
                }
            }

            if(EDBufferData.bDayBreak){

                Long l = EDBufferData.lArrTime;
                String s = EDBufferData.sType;

                // The departure part loses its arrival time; only a flight type gets the "~|~DEP"
                // suffix, other types keep their plain type.
                EDBufferData.lArrTime = -1L;

                if(EDBufferData.sType.equals(TYPE_FLT)){
                    EDBufferData.sType = EDBufferData.sType + "~|~" + TYPE_DEP;
                    ev.add(EDBufferData);
                }
                else ev.add(EDBufferData);

                // The arrival part is rebuilt from the cursor, because the first object is already
                // in the list; it sits on the arrival day with departure -1 and the original type
                // plus "~|~ARR".
                EDBufferData = cursor2event(c);
                EDBufferData.lEventDateLcl = EDBufferData.lEventEndDateLcl;
                EDBufferData.lEventStartDateLcl = EDBufferData.lEventEndDateLcl;
                EDBufferData.lArrTime = l;
                EDBufferData.lDepTime = -1L;
                EDBufferData.sType = s + "~|~" + TYPE_ARR;

                EDBufferData.bDayBreak = false;
                EDBufferData.bNewDay = true;

                // The arrival part is left out when the arrival falls after lTo.
                if(EDBufferData.lArrTime <= lTo)
                {
                    ev.add(EDBufferData);  
                }

            }

            else{
                ev.add(EDBufferData);
            }    


            c.moveToNext();

        }//c  

        c.close();

        log("returning " + ev.size() + " events");

        return ev;
    }

    /**
     * Builds an EventData from the current cursor row and works out its local start and end days
     * in TimeTools.outputTimeZone; the cursor must be on a valid row of DUTY_TABLE.
     */
    public EventData cursor2event(Cursor c){

        int iEventRowID = c.getInt(c.getColumnIndex(KEY_ROWID));

        String sStar = c.getString(c.getColumnIndex(KEY_STAR));

        int bInt = c.getInt(c.getColumnIndex(KEY_ALLDAY)); 
        // All-day counts as true for a positive integer or for the text "true", so both storage
        // forms are read the same way.
        boolean bAllDayEvent = bInt > 0 || c.getString(c.getColumnIndex(KEY_ALLDAY)).equals("true") ? true : false;
        String sType = c.getString(c.getColumnIndex(KEY_TYPE));
        String sDetails = c.getString(c.getColumnIndex(KEY_DETAILS));

        String sReq = c.getString(c.getColumnIndex(KEY_REQ));
        String sRank = c.getString(c.getColumnIndex(KEY_RANK));

        String sDepPlace = c.getString(c.getColumnIndex(KEY_DEP_PLACE));
        Long lDepTime = c.getLong(c.getColumnIndex(KEY_DEP_TIME));
        String sArrPlace = c.getString(c.getColumnIndex(KEY_ARR_PLACE));
        Long lArrTime = c.getLong(c.getColumnIndex(KEY_ARR_TIME));

        String sLD = c.getString(c.getColumnIndex(KEY_AC));
        String sReg = c.getString(c.getColumnIndex(KEY_REG));
        String sBH = c.getString(c.getColumnIndex(KEY_BH));
        String sRemark = c.getString(c.getColumnIndex(KEY_REMARK));
        String sCrewList = c.getString(c.getColumnIndex(KEY_INFO));
        Long lTimestamp = c.getLong(c.getColumnIndex(KEY_TIMESTAMP));

        Long lTimeCreated = c.getLong(c.getColumnIndex(KEY_TIMECREATED));
        Long lTimeModified = c.getLong(c.getColumnIndex(KEY_TIMEMODIFIED));
        Long lGCalEventID = c.getLong(c.getColumnIndex(KEY_EVENTID));
        String sMapString = c.getString(c.getColumnIndex(KEY_TRACKER));

        Long lDate = c.getLong(c.getColumnIndex(KEY_DATE));
        if(lDate <= 0) log("lDate == 0"); 
        if(lDepTime <= 0) log("no dep time set");

        Long lEventStartDateLcl = TimeTools.s_getDayMillis(lDepTime, TimeTools.outputTimeZone);
        Long lEventEndDateLcl = lEventStartDateLcl;
        // The end day is taken from the arrival minus one second, so an arrival at exactly 00:00
        // still belongs to the previous day; with no arrival, or an arrival not after departure,
        // the end equals the start.
        if(lArrTime > 0 && lArrTime > lDepTime){
            lEventEndDateLcl = TimeTools.s_getDayMillis(lArrTime-1000, TimeTools.outputTimeZone);
        }

        if(bAllDayEvent) {
            //all day events use the date shifted from the plan time zone to the output time zone
            int offset = TimeTools.outputTimeZone.getOffset(lDate);
            // All-day events ignore their times and use the plan date shifted by the plan offset
            // minus the output offset; with plan UTC and output UTC+2, a UTC midnight date becomes
            // 22:00 UTC, which is local midnight.
            int sub = planTimeZone.getOffset(lDate) - offset;
            lEventEndDateLcl = lEventStartDateLcl = lDate + sub;

        }

        //create EventData Object
        EventData ev_insert = new EventData(iEventRowID,
            sStar,
            lEventStartDateLcl,
            lEventStartDateLcl,
            lEventEndDateLcl,
            null,
            null,
            bAllDayEvent,
            false,
            false,
            sType,
            sDetails,
            sReq,
            sRank,
            sDepPlace,
            lDepTime,
            sArrPlace,
            lArrTime,
            sReg, 
            sLD, 
            sBH, 
            sRemark,
            sCrewList,
            lTimestamp,
            lTimeCreated,
            lTimeModified,
            lGCalEventID,
            sMapString);

        return ev_insert;

    }//cursor2event

    /**
     * Fills the start and end time zones from the airport lookup; a failed lookup falls back to
     * the last zone resolved on this instance, which stays null until one lookup succeeds.
     */
    public void addLocalTimeZones2Event(EventData ev){
        // Opens and closes its own airport database for each call, and this local variable hides
        // the field of the same name.
        AirportsSQL_OpenFlights myAirportSQL = new AirportsSQL_OpenFlights(myCtxt);
        if(!ev.sDepPlace.isEmpty()) {
            String[] s = myAirportSQL.getAirportTimeZoneDetails(ev.sDepPlace);
            ev.tzStart = AirportInfo.s_getAirportTimeZone(s);
            if(ev.tzStart == null) ev.tzStart = tzLastLocation;
            else tzLastLocation = ev.tzStart;
        }
        if(!ev.sArrPlace.isEmpty()) {
            String[] s2 = myAirportSQL.getAirportTimeZoneDetails(ev.sArrPlace);
            ev.tzEnd = AirportInfo.s_getAirportTimeZone(s2);
            if(ev.tzEnd == null) ev.tzEnd = tzLastLocation;
            else tzLastLocation = ev.tzEnd;
        }
        myAirportSQL.close();
    }

    /**
     * Returns null when no row has this id.
     */
    public EventData getSQL_Event(int iRowID){

        String WHERE = KEY_ROWID + "=?"; 
        String[] args = new String[]{String.valueOf(iRowID)};

        Cursor c = myDb.query(DUTY_TABLE, null, WHERE, args, null, null, KEY_ROWID); 

        EventData ev = null;
        if (c.moveToFirst()) {
            ev = cursor2event(c);
        }

        c.close();

        return ev;

    }

    //returns all events whose info contains the given name
    public ArrayList<EventData> getFlightsWithCrew(String sName)
    {
        // Returns every row whose info contains sName, by date and departure; % and _ inside sName
        // act as LIKE wildcards.
        ArrayList<EventData> returnArrayList = new ArrayList<EventData>();

        String[] args = new String[] {"%" + sName + "%"};

        Cursor Flights = myDb.query(DUTY_TABLE,null,KEY_INFO + " LIKE ?",      
                args, null, null, "Date ASC" + ", " +  "Dep_Time ASC");

        Flights.moveToFirst(); 

        while (!Flights.isAfterLast()) {

            returnArrayList.add(cursor2event(Flights));
            Flights.moveToNext();

        }

        Flights.close();

        return returnArrayList;
    }

    public ArrayList<EventData> searchAll(String sName){

        ArrayList<EventData> returnArrayList = new ArrayList<EventData>();

        sName = "%" + sName + "%";
        // Each placeholder in the LIKE clause below needs one argument, so the six copies must
        // match the six searched columns.
        String[] args = new String[] {sName, sName,sName,sName,sName,sName}; //must be same order as query


        Cursor c = myDb.query(DUTY_TABLE, null, 
                KEY_DETAILS + " LIKE ?" + " OR " + KEY_DEP_PLACE + " LIKE ?" + " OR " + KEY_ARR_PLACE + " LIKE ?" + " OR " +
                        KEY_AC + " LIKE ?" + " OR " + KEY_REMARK + " LIKE ?" + " OR " + KEY_INFO + " LIKE ?",      
                args, null, null, "Date ASC" + ", " +  "Dep_Time ASC");

        c.moveToFirst(); 

        while (!c.isAfterLast()) {

            EventData insertElement = cursor2event(c);

            int iPosition = c.getPosition();

            // Home-base types (H plus digits) are never split across midnight in search results.
            insertElement.bDayBreak = insertElement.lEventEndDateLcl > insertElement.lEventStartDateLcl;
            insertElement.bDayBreak &= !insertElement.sType.matches("H\\d{1,2}");

            // A home-base entry on the same day right after another home-base entry, plain or
            // arrival part, is not listed again.
            boolean bSkipEntry = false; //consecutive homebase events on the same day are shown only once

            if (iPosition <= 0) {
                insertElement.bNewDay = true;
            }

            else{ 
                EventData EDLast = returnArrayList.get(returnArrayList.size()-1);
                // A row also gets a new day when the previous entry was a home-base event that
                // spans more than one day.
                insertElement.bNewDay = EDLast.lEventEndDateLcl < insertElement.lEventStartDateLcl;

                if(!insertElement.bNewDay){
                    boolean b1 = EDLast.sType.matches("H\\d{1,2}");
                    boolean b2 = EDLast.lEventStartDateLcl < EDLast.lEventEndDateLcl;
                    insertElement.bNewDay = b1 && b2;
                }

                if(!insertElement.bNewDay){
                    if(insertElement.sType.matches("H\\d{1,2}")){
                        if(EDLast.sType.matches("H\\d{1,2}") || EDLast.sType.matches("H\\d{1,2}~\\|~ARR")) bSkipEntry = true;
                    }
                }
            }


            if(insertElement.bDayBreak){

                long lArrTime = insertElement.lArrTime;
                insertElement.lArrTime = -1L;
                returnArrayList.add(insertElement);

                // The arrival part is rebuilt from the cursor row with type plus "~|~ARR" and
                // departure -1; it is not added for the last row of the result.
                insertElement = cursor2event(c);
                insertElement.lEventStartDateLcl = insertElement.lEventEndDateLcl;
                insertElement.lArrTime = lArrTime;
                insertElement.lDepTime = -1L;
                insertElement.sType = insertElement.sType + "~|~" + TYPE_ARR;
                insertElement.bNewDay = true;
                if(iPosition < c.getCount() -1) returnArrayList.add(insertElement);
            }
            else{
                if(!bSkipEntry) returnArrayList.add(insertElement);
            }

            c.moveToNext();

        }

        c.close();

        return returnArrayList;
    }

    /**
     * Looks up rows dated before now whose info contains sName and checks only the earliest one:
     * its arrival, else its departure, else its local start day must be positive and before now.
     */
    public boolean bPreviousFlightWithCrew(String sName)
    {
        boolean bFound = false;
        long lTime = new Date().getTime();

        String[] args = new String[] {String.valueOf(lTime),"%" + sName + "%"};

        Cursor c = myDb.query(DUTY_TABLE, null, "(" + KEY_DATE + "<?" + ") AND (" + KEY_INFO + " LIKE ?)", args, null, null, "Date ASC, Dep_Time ASC, Arr_Time ASC") ;
        if (c.moveToFirst()) { //cursor starts at -1 pos. so, the first call moves it to 0

            long lLastTime = 0;
            EventData ev = cursor2event(c);

            if(ev.lArrTime != null && ev.lArrTime > 0) lLastTime = ev.lArrTime;
            else if(ev.lDepTime != null && ev.lDepTime > 0) lLastTime = ev.lDepTime;
            else if(ev.lEventStartDateLcl != null && ev.lEventStartDateLcl > 0) lLastTime = ev.lEventStartDateLcl;

            if(lLastTime > 0 && lLastTime < lTime) bFound = true;

        }

        c.close();

        return bFound;
    }

    public ArrayList<EventData> getFlightsWithAC(String sAC)
    {
        ArrayList<EventData> returnArrayList = new ArrayList<EventData>();

        String[] args = new String[] {sAC};

        // Matches the registration column exactly; rows saved by createCV_AIMS hold "" there.
        Cursor c = myDb.query(DUTY_TABLE, null, KEY_REG + "=?", args, null, null, "Date ASC" + ", " +  "Dep_Time ASC");      
        c.moveToFirst();

        while (!c.isAfterLast()) {

            EventData insertElement = cursor2event(c);
            returnArrayList.add(insertElement);

            c.moveToNext();

        }

        c.close();

        return returnArrayList;
    }

    public ArrayList<EventData> getAllFlights()
    {
        ArrayList<EventData> returnArrayList = new ArrayList<EventData>();

        String[] args = new String[] {TYPE_FLT};


        // Only rows whose stored type is exactly FLT are returned.
        Cursor Flights = myDb.query(DUTY_TABLE,null,KEY_TYPE + "=?", args , null, null, "Date ASC" + ", " +  "Dep_Time ASC");
        Flights.moveToFirst(); 

        while (!Flights.isAfterLast()) {

            EventData insertElement = cursor2event(Flights);
            returnArrayList.add(insertElement);

            Flights.moveToNext();

        }

        Flights.close();

        return returnArrayList;
    }

    //** Cursor next duty
    public Cursor getnextDuty() {
    	// Returns an open cursor, already moved to its first row, over rows dated from today's
    	// local midnight on or arriving from now on; the caller must close it.
    	log("renewing cursor");
        SimpleDateFormat s = new SimpleDateFormat("dd/MM/yy HH:mm");
        s.setTimeZone(TimeTools.outputTimeZone);
        Long lNow = (new Date()).getTime();

        Cursor c = null;
        // With output UTC+2 and now 10:00 local, rows dated from 00:00 local today qualify, as do
        // earlier-dated rows whose arrival is still ahead.
        long lToday0000 = TimeTools.s_getDayMillis(lNow, TimeTools.outputTimeZone);

        String value = String.valueOf(lToday0000);
        String s_now = String.valueOf(lNow);
        String query = 
                KEY_DATE 
                + ">=?"
                + " OR " +
                KEY_ARR_TIME
                + ">=?";
        String[] args = new String[] {value,s_now};
        c = myDb.query(DUTY_TABLE, null, query, args, null, null, "Date ASC" + ", " +  "Dep_Time ASC");      
        if (c.moveToFirst()) { //cursor starts at -1 pos. so, the first call moves it to 0
            log("Cursor2 works :o)");
        }
        else{
        	log("Cursor2 does not work :'(");
        }
        return c;
    }

    //** Cursor (ArrayList) for FlightView
    public ArrayList<EventData> getSQL_View(Long lFrom, Long lTo) {

        // Lists rows with departure in [lFrom, lTo), or with no departure and a date in that
        // range; unlike the other lists, the date range is not shifted between zones.
        ArrayList<EventData> returnArrayList = new ArrayList<EventData>();

        String WHERE = "((" + KEY_DEP_TIME + ">=?) AND (" + KEY_DEP_TIME + "<?)) OR ((" + KEY_DEP_TIME + "=0) AND (" + KEY_DATE + ">=?) AND (" + KEY_DATE + "<?))";
        String[] args = new String[]{String.valueOf(lFrom),String.valueOf(lTo), String.valueOf(lFrom),String.valueOf(lTo)};

        Cursor c = myDb.query(DUTY_TABLE, null, WHERE, args, null, null, KEY_DATE + " ASC" + ", " +  KEY_DEP_TIME + " ASC");     

        c.moveToFirst(); 

        while (!c.isAfterLast()) 
        {
            EventData insertElement = cursor2event(c);
            returnArrayList.add(insertElement);
            c.moveToNext();
        }

        c.close();

        return returnArrayList;

    }

    //opens the calendar; disables the calendar if its initialisation failed
    private boolean openCal() {
        // Only a positive init result leaves the calendar enabled; zero or a negative value turns
        // it off, and the method returns the resulting flag.
        myCal = new CalendarClass(myCtxt);
        if(myCal.iInit < 0){
            log("CalInit = " + myCal.iInit);
            calendarenabled = false;
        }
        else
            if(myCal.iInit == 0){
                log("CalInit = " + myCal.iInit);
                calendarenabled = false;
            }
        

        return calendarenabled;
    }

}
