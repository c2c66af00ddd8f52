package com.raldatix.dutydroid;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.raldatix.dutydroid.tools.TimeTools;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

@SuppressWarnings("unused")
public class CalendarClass {
    static String LOG_TAG = "CalClass";
    /**
     * Also the start of the "(DutyDroid" marker that DeleteAllEvents checks in each description.
     */
    static String ORGANIZER = "DutyDroid";
    String sCalNameCol = null;
    /**
     * -1 means no calendar is selected; SQLcv2Calcv() then returns null for every entry.
     */
    int myCalId = -1;
    int iListPreferenceSelection = -1;    // initialise spinner (dropdown) position for Calendars

    final private Context myContext;
    final private SharedPreferences myPrefs;

    Uri uri_cal; Uri uri_event;

    TimeTools myTimeTools = null;
    private TimeZone timeformat;
    TimeZone tzUTC = TimeZone.getTimeZone("UTC");

    // read preference data settings in constructor
    boolean bExportABS = true;
    boolean bExportCICO = true;
    boolean bExportHotel = true;
    boolean bExportCrew = true;

    public CalendarClass(Context context) {
        myContext = context;
        myPrefs = myContext.getSharedPreferences(Activity_Main.PREFS_FILE,0);
        myTimeTools = new TimeTools(context);

        // read preference settings
        bExportABS = myPrefs.getBoolean("calendar_export_abs", true);
        bExportCICO = myPrefs.getBoolean("calendar_export_cico", true);
        bExportHotel = myPrefs.getBoolean("calendar_export_hotel", true);
        bExportCrew = myPrefs.getBoolean("calendar_export_crew", true);

        // FROYO and newer use the com.android.calendar authority; older releases use the plain
        // calendar authority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            uri_cal = Uri.parse("content://com.android.calendar/calendars");
            uri_event = Uri.parse("content://com.android.calendar/events");
        }
        else{
            uri_cal = Uri.parse("content://calendar/calendars");
            uri_event = Uri.parse("content://calendar/events");
        }
        // check if we can access the calendar provider, try to get calNameCol and find the user selected calendar's ID
        // 	return values:  1 = selected calendar found / 0 = no selected calendar (but access ok) / -1 = error accessing the calendar provider
        try{
            iInit = this.initialise();
        }
        catch (Exception e){
            iInit = -1; e.printStackTrace();
        }
    }

    /**
     * Although declared after the constructor, this initialiser runs before the constructor body,
     * so the value that initialise() sets there is not overwritten.
     */
    int iInit = -1;


    /**
     * Returns 1 when the saved calendar name matches a calendar's name or display name, 0 when the
     * provider is readable but nothing matches, and -1 when the provider cannot be read. The first
     * match in _id order sets myCalId.
     */
    public int initialise() {
        iInit = -1;
        // check if we can access the calendar provider
        sCalNameCol = getCalNameCol();
        if (sCalNameCol != null) {
            // try to get the user selected calendar's ID
            iInit = 0;   // if we could access the calendar provider, return error code 0
            String savedCalName = myPrefs.getString("CALSETUP_SELCAL_NAME", "");
            if (savedCalName.length() > 0) {
                // get list of available calendars
                ArrayList<LinkedHashMap<String, String>> cals = getGoogleCalendars();
                // Only calendars that pass the access-level and account filter of
                // getGoogleCalendars() are searched, so a saved calendar outside that filter
                // leaves iInit at 0.
                for(LinkedHashMap<String, String> hm: cals){
                    String sACname = hm.get("name");
                    String sACdispName = hm.get("calendar_displayName");
                    String _id = hm.get("_id");
                    // compare calName and display name with preferences setting
                    if (((sACname!=null)&&(sACname.length()>0) && (sACname.equals(savedCalName)))
                            || ((sACdispName!=null)&&(sACdispName.length()>0) && (sACdispName.equals(savedCalName)))){
                        myCalId = Integer.parseInt(_id);
                        iInit = 1;    // if we found the user selected calendar, return code 1
                        break;
                    } // if
                } // for
            } // if (savedCalName)
        } // if (sCalNameCol)

        return iInit;
    } // initialise()


    /**
     * return a list of hashmaps (each hashmap has name:value pairs) for google (and all other) calendars.
     * included fields: _id, name, calendar_displayName, account_name, account_type, calendar_color, calendar_access_level, ownerAccount, calendar_timezone
     * @return ArrayList(hashmap)
     */
    public ArrayList<LinkedHashMap<String, String>> getGoogleCalendars() {
        // read preference settings
        boolean bFilterCal = myPrefs.getBoolean("calendar_filter", true);

        ArrayList<LinkedHashMap<String, String>> result = new ArrayList<LinkedHashMap<String, String>>();
        String csCalNameCol = "calendar_displayName";
        final String[] CAL_COLS = new String[] {
                "_id"								// [0] Integer
                , "name"
                , csCalNameCol
                , "account_name"
                , "account_type"
                , "calendar_color"
                , "calendar_access_level"       // Integer
                , "ownerAccount"
                , "calendar_timezone"
        };
        final int iColCount = CAL_COLS.length;

        /*
         prepare conditional selection string - in case google calendar filter is active:
         build string: account_type: "com.google" or "LOCAL" or anything ending with "exchange"
         */
        String sCalFilter = "(";
        sCalFilter += "(";
        sCalFilter += "(calendar_access_level=?)";
        sCalFilter += " OR ";
        sCalFilter += "(calendar_access_level=?)";
        sCalFilter += " OR ";
        sCalFilter += "(calendar_access_level=?)";
        sCalFilter += " OR ";
        sCalFilter += "(calendar_access_level=?)";
        sCalFilter += ")";
        // The placeholders here and the values in selectionArg must stay in the same order and
        // number: four access levels, plus LOCAL, com.google and any type ending in "exchange"
        // when the filter is on.
        if (bFilterCal){
            sCalFilter += " AND ((account_type=?) OR (account_type=?) OR (account_type LIKE ?))";
        }
        sCalFilter += ")";

        // build the selection args for all accepted values of calendar_access_level
        String cal_access_level_500 = Integer.toString(500);
        String cal_access_level_600 = Integer.toString(600);
        String cal_access_level_700 = Integer.toString(700);
        String cal_access_level_800 = Integer.toString(800);
        String[] selectionArg = new String[] {cal_access_level_500, cal_access_level_600, cal_access_level_700, cal_access_level_800};
        if (bFilterCal){
            selectionArg = new String[] {cal_access_level_500, cal_access_level_600, cal_access_level_700, cal_access_level_800,
                    "LOCAL","com.google","%exchange"};
        }
        Cursor cCalendars = myContext.getContentResolver().query(uri_cal
                , CAL_COLS
                , sCalFilter
                , selectionArg
                , "_id ASC");	// sortOrder
        if (cCalendars.moveToFirst()){
            // evaluate column name and sort column
            int col_name = cCalendars.getColumnIndex("name");
            int col__id  = cCalendars.getColumnIndex("_id");
            do{
                LinkedHashMap<String, String> calData = new LinkedHashMap<String, String>();
                for (int jj=0; jj<iColCount; jj++){
                    // fill cal_data:
                    //   cCalendars.getColumnName(jj): column name
                    //   cCalendars.getString(jj): column content
                    calData.put(cCalendars.getColumnName(jj), cCalendars.getString(jj));
                }
                // provide mapping to map array
                result.add(calData);
                // check if this entry is the user selected calendar AND remember list selection position
                if (Integer.parseInt(calData.get("_id"))==myCalId){
                    iListPreferenceSelection = result.size()-1;
                }
            }
            while (cCalendars.moveToNext());
        } // if (cCalendars)
        cCalendars.close();
        return result;
    } // getGoogleCalendars()


    Long addTestEvent(){
        long lStart = System.currentTimeMillis();
        // set time-zone UTC for event
        ContentValues cv = new ContentValues();
        cv.put("eventTimezone", "UTC");		// timezone for event
        cv.put("calendar_id", myCalId);		// calendar id
        cv.put("title", "DutyDroid Test");
        cv.put("description", "Event created by DutyDroid to test calendar setup\n\n(DutyDroid - Calendar Test Event)");
        cv.put("dtstart", lStart);
        // The test event lasts one hour (3,600,000 ms) from now; null is returned when the insert
        // gives no URI.
        cv.put("dtend", lStart+3600000);
        cv.put("allDay", 0);
        Uri newevent = myContext.getContentResolver().insert(uri_event, cv);
        return (newevent!=null ? new Long(newevent.getLastPathSegment()) : null);
    } // addTestEvent

    /**
     * translate a line from crew_sql to a format which can be accepted by calendar.addEvent()
     *
     * @param cv_sql duty entry in SQL table entry format (field names)
     * @return calendar event values, or null if the entry is skipped or no calendar is selected
     */
    ContentValues SQLcv2Calcv(ContentValues cv_sql) {
        // prepare new calendar event
        ContentValues cv_cal = new ContentValues();

        String sType = cv_sql.getAsString("Type");
        String sDetails = cv_sql.getAsString("Details");
        String sRemark = cv_sql.getAsString("Remark");
        String sAddInfo = cv_sql.getAsString("AddInfo");
        String sDepSector = cv_sql.getAsString("Dep_Place");
        sDepSector = cv_sql.getAsString("Dep_Place");
        String sArrSector = cv_sql.getAsString("Arr_Place");
        Long lStart = cv_sql.getAsLong("Date");
        Long lDepTime = cv_sql.getAsLong("Dep_Time");
        Long lArrTime = cv_sql.getAsLong("Arr_Time");
        Long lTimestamp = cv_sql.getAsLong("Timestamp");
        String sAllDay = cv_sql.getAsString("AllDay");
        // Only the exact strings "true" or "1" mark an all-day entry, since matches() tests the
        // whole string.
        boolean bAllDay = ( (sAllDay!=null) && ( (sAllDay.matches("true")) || (sAllDay.matches("1")) ) );

        // check all time settings, if not set: use values from next available higher order data
        if (bAllDay){
            // All-day entries span exactly one day from the Date value, e.g. Date 1000 gives start
            // 1000 and end 86401000. Setting the departure time to Date keeps the next step from
            // moving the start.
            lArrTime = lStart + 86400000; lDepTime = lStart;
        }
        // A non-zero departure time replaces the date as start; a missing or zero arrival time
        // falls back to the start, giving a zero-length event.
        if ( (lDepTime!=null)&&(lDepTime!=0) ){lStart=lDepTime;}
        if ( (lArrTime==null)||(lArrTime==0) ){lArrTime=lStart;}

        String sDescription = "";
        // sRemark, sDetails, sType and sAddInfo must be non-null, as they are used without a
        // check. A remark that already contains the details text is taken as it is; any other
        // remark gets a "REMARKS: " prefix. An empty sDetails always counts as contained.
        if ((sRemark.length()>0)){
            if (sRemark.contains(sDetails)){
                sDescription += sRemark;
            }
            else{
                sDescription += "REMARKS: "+sRemark;
            }
        }
        String sTitle="?";
        String sEmoji="";
        boolean bSkip = false;

        if (sType.equals("C/I")||sType.equals("C/O")||sType.equals("P/U")){
            if (sType.equals("C/I")){
                sEmoji = myContext.getString(R.string.EMOJI_ALARM_CLOCK);
            }
            else if (sType.equals("P/U")){
                sEmoji = myContext.getString(R.string.EMOJI_MINIBUS);
            }
            sTitle = sType;
        }
        else if (sType.equals("DHF")||sType.equals("TSP")){
            String EMOJI_LUGGAGE = myContext.getString(R.string.EMOJI_LUGGAGE);
            String EMOJI_SEAT = myContext.getString(R.string.EMOJI_SEAT);
            if (!sDescription.isEmpty()){
                sDescription = sDetails+"\n"+sDescription;
            }
            else
                sDescription = sDetails;
            sTitle = sType;
            sTitle += " "+cv_sql.getAsString("Dep_Place")
                    +"-"+cv_sql.getAsString("Arr_Place");
            // shift the start time by +1 sec.
            lStart = lStart+1000;
        }
        else if (sType.equals("FLT")){
            String EMOJI_AIRPLANE = myContext.getString(R.string.EMOJI_AIRPLANE);
            sTitle = cv_sql.getAsString("Dep_Place")
                    + EMOJI_AIRPLANE
                    + cv_sql.getAsString("Arr_Place");
            if (!sDetails.isEmpty()){
                if (!sTitle.isEmpty()){
                    sTitle += " ";
                }
                sTitle += sDetails;
            }
        }
        else if (sType.equals("ABS")&&(!sDetails.isEmpty())){
            sEmoji = myContext.getString(R.string.EMOJI_HOUSE_WITH_GARDEN);
            sTitle = sDetails;
        }
        else if (sType.equals("SIM")&&(!sDetails.isEmpty())){
            sEmoji = myContext.getString(R.string.EMOJI_JOYSTICK);
            sTitle = sDetails;
        }
        else if (sType.equals("GND")&&(!sDetails.isEmpty())){
            if (sDetails.equals("DT")){
                sEmoji = myContext.getString(R.string.EMOJI_OFFICE);
                sTitle = sDetails;
            }
            else{
                sTitle = sDetails;
            }
        }
        else if ((sDetails.length()>0)&&(sType.length()>0)){

            if (sType.equals("FX")){
                sEmoji = myContext.getString(R.string.EMOJI_BEACH_WITH_UMBRELLA);
            }
            sTitle = sType + " - " + sDetails;
        }
        else if (sType.length()>0){
            // "??" is skipped like an entry without a type, so no event is created for it.
            if (sType.equals("??")){
                bSkip = true;
            }
            else if ( sType.equals("HTL") || sType.matches("H\\d{1,2}") ) {
                sEmoji = myContext.getString(R.string.EMOJI_PERSON_IN_BED);
            }
            sTitle = sType;
        }
        else{
            sTitle="?";
            bSkip = true;
        }

        // try to get additional info for airports:
        AirportsSQL_OpenFlights airports = new AirportsSQL_OpenFlights(myContext);             // establish connection to the AirportsSQL database
        // 1. check dep place for airport
        if ( (sDepSector!=null) && (!sDepSector.isEmpty()) ){
            TreeMap<String, String> AirportProps=airports.getAirportDetails(sDepSector);
            if (AirportProps!=null){
                sDescription += "\n"+sDepSector+": "+AirportProps.get("Name")+", "+AirportProps.get("Country");
            }
        }
        // 2. check arr place for airport
        if ( (sArrSector!=null) && (!sArrSector.isEmpty()) ){
            TreeMap<String, String> AirportProps=airports.getAirportDetails(sArrSector);
            if (AirportProps!=null){
                sDescription += "\n"+sArrSector+": "+AirportProps.get("Name")+", "+AirportProps.get("Country");
            }
        }
        airports.close();             // close AirportsSQL database


        // check for AddInfo in one of the following formats:
        // 		crew:   json list: '[{"Rank":"..","Name":"..","Homebase":".."},{...},...]'
        // 		crew:   csv:       "Rank|Name|Homebase|...\n..|..|..\n..", line -> LF, field -> "|"
        // 		layover hotels:    json map or "|"-separated text containing "Hotel" or "NAME / ADDRESS"
        String sHotel = "";
        String sCrew = "";
        if (sAddInfo.length()>0){
            if (sAddInfo.contains("Rank")){
                // definitely crew info hash-map
                if (sAddInfo.contains("|")){
                    // csv format [crew]
                    String[] sCrewArray = sAddInfo.split("\n");	// line-split -> array with 1 for header and all others for crew-data
                    // The first line is the header, and column positions are looked up by name, so
                    // Rank, Name and Homebase may come in any order. Homebase is optional.
                    List<String> sHeader = Arrays.asList(sCrewArray[0].split("\\|"));	// get header row
                    int iCol_Rank=sHeader.indexOf("Rank");
                    int iCol_Name=sHeader.indexOf("Name");
                    int iCol_HomeBase=sHeader.indexOf("Homebase");
                    if ( (iCol_Rank<0) || (iCol_Name<0) ){
                        // mandatory columns not found, ignore crew info
                    }
                    else{
                        // loop through the crew-table
                        for (int ii=1;ii<sCrewArray.length; ii++){
                            if ( sCrew.length()>0 ) sCrew+=",\r\n";
                            String[] sColArray = sCrewArray[ii].split("\\|");
                            if ( (sColArray.length>iCol_Rank)&&(sColArray.length>iCol_Name) ){
                                // For header "Rank|Name|Homebase" and row "CP|X|ABC" this adds
                                // "CP: X (ABC)"; entries are separated by ",\r\n".
                                sCrew += sColArray[iCol_Rank]+": "+sColArray[iCol_Name];
                                if ( (iCol_HomeBase>=0)&&(sColArray.length>iCol_HomeBase) ){
                                    sCrew += " ("+sColArray[iCol_HomeBase]+")";
                                }
                            }
                            else{
                                // incomplete row: add it unchanged
                                sCrew += sCrewArray[ii];
                            }
                        }
                    } // if (mandatory columns "Rank" and "Name" have a column index)
                }
                else{
                    // json
                    Gson gson = new Gson();
                    ArrayList<Map<String, String>> crew = new ArrayList<Map<String, String>>();
                    try{
                        // If parsing fails, crew keeps the empty list created above, and no crew
                        // lines are produced.
                        crew = gson.fromJson(sAddInfo, crew.getClass());
                    }
                    catch (Exception e) {
                        log("cought Exception for wrong json:\n"+sAddInfo);    // log wrong json format
                    }
                    for (Map<String, String> cm:crew){
                        String sRank = "";String sName = "";String sHome = "";
                        if (cm.containsKey("Rank")) {
                            sRank = cm.get("Rank");
                        }
                        if (cm.containsKey("Name")) {
                            sName = cm.get("Name");
                        }
                        if (cm.containsKey("Homebase")) {
                            sHome = cm.get("Homebase");
                        }
                        String sAdd = sRank + " " + sName;
                        if (!sHome.isEmpty()){
                            sAdd+= " ("+sHome+")";
                        }
                        if (!sAdd.isEmpty()){
                            if (!sCrew.isEmpty()){
                                sCrew += "\n";
                            }
                            sCrew += sAdd;
                        }
                    } // for crew
                } // if crew is json format
            }
            else if (sAddInfo.contains("Hotel") || sAddInfo.contains("NAME / ADDRESS")) {
                if (sAddInfo.contains("|")){
                    // Pipe-separated hotel text is kept as it is, with each "|" turned into a
                    // space.
                    sHotel+=sAddInfo.replace("|", " ");
                }
                else{
                    Gson gson = new Gson();
                    LinkedHashMap<String, String> hotelinfo = new LinkedHashMap<String, String>();
                    try{
                        hotelinfo = gson.fromJson(sAddInfo, LinkedHashMap.class);
                    }
                    catch (Exception e) {
                        log("cought Exception for wrong json:\n"+sAddInfo);    // log wrong json format
                        sHotel += sAddInfo;
                    }
                    for (String key:hotelinfo.keySet()){
                        String value = hotelinfo.get(key);
                        if (!sHotel.isEmpty()) sHotel += "\n";
                        // Every key gets a trailing colon, e.g. key "Phone" with value "1" gives
                        // "Phone: 1"; keys already ending in ":" are not doubled.
                        if (!key.endsWith(":")) key += ":";
                        sHotel += key+" "+value;
                    }
                }
            }
        }
        // Crew and hotel blocks are added only when the matching export setting is on, each after
        // a blank line.
        if ((!sCrew.isEmpty())&&(bExportCrew)){
            if (sDescription.length()>0){
                sDescription += "\n\n";
            }
            sDescription += "CREWLIST\n"+sCrew;
        }

        if ((!sHotel.isEmpty())&&(bExportHotel)){
            if (sDescription.length()>0){
                sDescription += "\n\n";
            }
            sDescription += "HOTELINFO\n"+sHotel;
        }

        // The whole conversion runs before this check. Without a selected calendar (iInit 0 or -1,
        // or myCalId below 0), the result is discarded and null is returned.
        if ((bSkip)||(iInit<=0)||(myCalId<0)){ return null; }
        else{
            // if end time is (null, or) smaller than the start time, set the end time to the start time
            if ( (lArrTime==null) || (lArrTime<lStart) ){
                lArrTime = lStart;
            }

            // set time-zone UTC for event
            cv_cal.put("eventTimezone", "UTC");		// timezone for event
            cv_cal.put("calendar_id", myCalId);		// calendar id
            if (sEmoji.isEmpty()) {
                cv_cal.put("title", sTitle);
            }
            else {
                cv_cal.put("title", sEmoji+" "+sTitle);
            }
            cv_cal.put("description", sDescription);
            cv_cal.put("dtstart", lStart);
            cv_cal.put("dtend", lArrTime);
            if (bAllDay) {
                cv_cal.put("allDay", 1);
            } else {
                cv_cal.put("allDay", 0);
            }
            return cv_cal;
        }
    } // SQLcv2Calcv()



    /**
     * addEvent - translate crewSQL column values to add a calendar event in the calendar provider.
     * an existing DutyDroid entry with identical title, times and description is updated instead of adding a new one.
     * @param DutyItem: ContentValues in SQL table entry format (field names)
     * @return Long event-id
     */
    Long addEvent(ContentValues DutyItem){
        Long newevent_id = null;

        ContentValues cv_cal = SQLcv2Calcv(DutyItem);
        if (cv_cal!=null){

            String sDutyType = DutyItem.getAsString("Type");
            // see if this entry needs to be skipped based on their type and the user setting.
            boolean bABSEtc = sDutyType.equals("ABS");
            // Only C/I and C/O follow the check-in/out setting; P/U is always exported.
            boolean bCIO = ( sDutyType.equals("C/I") || sDutyType.matches("C/O") );
            boolean bHotel = ( sDutyType.equals("HTL") || sDutyType.matches("H\\d{1,2}") );
            boolean bSkip = (!bExportABS&&bABSEtc)||(!bExportCICO&&bCIO)||(!bExportHotel&&bHotel);

            boolean bAllDay = DutyItem.getAsBoolean("AllDay");
            // get the user setting to find out if this event shall be exported to the calendar
            if (!bSkip) {

                // check if such an event was already entered in the calendar; if so, update it
                Long lStartTS = DutyItem.getAsLong("Timestamp");
                String sDescription = cv_cal.getAsString("description");
                String sDescSep = "";
                if (sDescription.length()>0) sDescSep += "\n\n";
                // The marker "(DutyDroid <timestamp>, <device model>)" tags every exported event;
                // deleteEntries() builds the same text to spare the current export, so both
                // formats must stay identical.
                String sDescExtra = "(DutyDroid "+myTimeTools.Long2CalTimeStamp(lStartTS)+", "+Build.MODEL+")";
                cv_cal.put("description", sDescription + sDescSep + sDescExtra);
                String selection = "((calendar_id=?) AND (title=?) AND (dtstart=?) AND (dtend=?)";
                // Matches earlier DutyDroid copies of the same event: the description must start
                // with the base description and hold a "(DutyDroid" marker, but must not end with
                // this run's marker, so an event written earlier in the same export is not matched
                // again. Any % or _ inside the description acts as a LIKE wildcard here.
                selection += " AND (description LIKE ?) AND (description NOT LIKE ?)";
                selection += ")";

                String[] selectionArgs = new String[]{String.valueOf(myCalId)
                        , cv_cal.getAsString("title")
                        , cv_cal.getAsString("dtstart")
                        , cv_cal.getAsString("dtend")
                        , sDescription + "%(DutyDroid%)"     // only DutyDroid generated entries with the same description
                        , "%" + sDescExtra};
                ContentResolver cr = myContext.getContentResolver();
                Cursor cIdenticalEvents = cr.query(uri_event
                        , null                    // projection
                        , selection                // selection
                        , selectionArgs
                        , "dtstart ASC");    // sort order

                int no_events = cIdenticalEvents.getColumnCount();
                no_events = cIdenticalEvents.getCount();

                // Only the first match is updated below; further duplicates stay in the calendar
                // and are only logged.
                if (no_events > 1) {
                    // multiple entries found matching the criteria.
                    log("found multiple entries (" + no_events + ") for: "+myTimeTools.Long2ddMMyyHHmm(cv_cal.getAsLong("dtstart"))
                            +" - "+cv_cal.getAsString("title"));

                } // if (no_events > 1)
                Uri eventUri = null;

                if (cIdenticalEvents.moveToFirst()){
                    // process the first item only
                    long lEvID = cIdenticalEvents.getLong(cIdenticalEvents.getColumnIndex("_id"));
                    eventUri = ContentUris.withAppendedId(uri_event, lEvID);
                    // Updating in place keeps the event id, while the new description carries this
                    // run's marker.
                    cr.update(eventUri, cv_cal, null, null);
                } // if (cIdenticalEvents.moveToFirst())
                else{
                    // insert the new event
                    eventUri = cr.insert(uri_event, cv_cal);
                } // if (cIdenticalEvents.moveToFirst()) {...} else {...}

                cIdenticalEvents.close();
                newevent_id = Long.parseLong(eventUri.getLastPathSegment());
            }
        }
        return newevent_id;
    } // addEvent()

    /**
     * Returns the number of calendars the provider deleted.
     */
    public int deleteCalendar(int iCal_ID){
        int result = -1;

        Uri deleteCal = ContentUris.withAppendedId(uri_cal, iCal_ID);
        result = myContext.getContentResolver().delete(deleteCal, null, null);

        return result;
    } // deleteCalendar

    /**
	 * delete Event
	 * @param eventId: event-ID
	 * @return int: number of deleted events
	 */
    public int deleteEvent(Long eventId){
        // Returns the number of events the provider deleted for this id.
        int result = -1;

        Uri deleteUri = ContentUris.withAppendedId(uri_event, eventId);
        result = myContext.getContentResolver().delete(deleteUri, null, null);

        return result;
    } // deleteEvent()

    // delete all DutyDroid calendar entries in the given time ranges, except entries carrying the given time-stamp
    public int deleteEntries(long lStartTimed, long lEndTimed, long lStartAllDay, long lEndAllDay, long lTS) {
        int result = -1;

        // timed entries: (NOT allDay) AND (dtstart>=?) AND (dtstart<?)
        // allDay entries: (allDay) AND (dtstart>=?) AND (dtstart<?)
        String sCalTmStamp = "(DutyDroid "+myTimeTools.Long2CalTimeStamp(lTS) + ", " + Build.MODEL + ")";
        String sSelection = "((calendar_id=" +	myCalId + ") AND (";
        sSelection += ("(");
        sSelection += ("(NOT allDay) AND ");
        sSelection += ("(dtstart>=?) AND ");
        sSelection += ("(dtstart<?)");
        sSelection += ") OR (";
        sSelection += ("(allDay) AND ");
        sSelection += ("(dtstart>=?) AND ");
        sSelection += ("(dtstart<?)");
        sSelection += ")";
        // Timed and all-day events each have their own half-open range [start, end) on dtstart.
        sSelection += ") AND ";
        sSelection += ("(description LIKE ?) AND ");
        sSelection += ("(description NOT LIKE ?)");
        sSelection += ")";
        String[] selectionArgs = new String[]{
                Long.toString(lStartTimed)	// (no_allDay) dtstart>=[value]
                , Long.toString(lEndTimed)	// (no_allDay) dtstart<[value]
                , Long.toString(lStartAllDay)	// (allDay) dtstart>=[value]
                , Long.toString(lEndAllDay)	// (allDay) dtstart<[value]
                , "%(DutyDroid%)"
                // skip entries carrying the given time-stamp
                , "%" + sCalTmStamp
        };
        ContentResolver cr = myContext.getContentResolver();
        Cursor c = cr.query(uri_event, null, sSelection, selectionArgs, "dtstart ASC"); // sort order
        int iCol_count = c.getColumnCount();

        log("cal - found " + c.getCount() + " calendar events to delete..");

        if (c.moveToFirst()) {
            ArrayList <String> sCols = new ArrayList <String>();
            for (int i = 0; i < iCol_count; i++) {
                String colname = c.getColumnName(i);
                sCols.add(colname);
            }
            do {
                ContentValues cv = new ContentValues();
                String sTitle;
                String sDescription;
                Long lStart;
                Long lEnd;
                Boolean bAllDay;
                Long lEventID;
                DatabaseUtils.cursorRowToContentValues(c, cv);
                sTitle = cv.getAsString("title");
                sDescription = cv.getAsString("description");
                lStart = cv.getAsLong("dtstart");
                lEnd = cv.getAsLong("dtend");
                // Every row must carry allDay, since it is unboxed without a null check.
                bAllDay = (cv.getAsInteger("allDay").intValue() > 0);
                lEventID = cv.getAsLong("_id");
                // classification of the event position relative to the range; every matched event is deleted below
                if ((!bAllDay) && (lEnd > 0) && (lStart >= lStartTimed) && (lEnd < lEndTimed)) {
                    // timed entry with end time inside the range
                }
                if ((!bAllDay) && (lEnd <= 0) && (lStart >= lStartTimed) && (lStart < lEndTimed)) {
                    // timed entry without end time inside the range
                }
                if (bAllDay) {
                    if ((lStart >= lStartTimed) && (lStart < lEndTimed)){
                        // AllDay event inside the range
                    }
                    else{
                        // AllDay event outside the range
                    }
                }
                log("cal - deleting: "
                        + myTimeTools.Long2CalTimeStamp(lStart)
                        + " - " + myTimeTools.Long2CalTimeStamp(lEnd)
                        + ": " + sTitle + " - " + sDescription);
                Uri deleteUri;
                deleteUri = ContentUris.withAppendedId(uri_event, lEventID);
                myContext.getContentResolver().delete(deleteUri, null, null);
            } while (c.moveToNext());

        }
        c.close();
        // Always returns 0; the number of matches only goes to the log.
        return 0;
    } // deleteEntries()



    static class DeleteAllEvents extends AsyncTask <Void, Integer, Void> {
        final ProgressDialog progressDialog;
        final Context myCtx;
        Cursor c;
        String sProgressText = "initialising..";
        String sErrorMsg = "";
        int iMaxProg = 100;
        int iProg = 0;
        volatile boolean bCancelled = false;
        int iNoEventsDeleted = 0;

        final CalendarClass myCal;


        /**
         * Must run on the UI thread, since it creates and shows the dialog. It uses its own
         * CalendarClass, so the selected calendar is read from the preferences again.
         */
        DeleteAllEvents(Context context){
            myCtx = context;
            myCal = new CalendarClass(myCtx);
            bCancelled = false;

            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("Deleting Calendar Entries..");
            progressDialog.setIcon(R.drawable.ic_delete_black_36dp);
            progressDialog.setCancelable(false);
            progressDialog.setMax(iMaxProg);
            progressDialog.setProgress(0);
            progressDialog.setMessage(sProgressText);
            // The dialog cannot be dismissed with back, so this button is the only way to stop.
            // AlertDialog buttons dismiss the dialog when clicked, so after a cancel onPostExecute
            // leaves it untouched.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bCancelled = true;
                }
            });
            progressDialog.show();

        } // DeleteAllEvents()

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setMax(iMaxProg);
            progressDialog.setProgress(values[0]);
            progressDialog.setMessage(sProgressText);
        }


        @Override
        protected Void doInBackground(Void... params) {

            // error check
            if (myCal.iInit<0){
                sErrorMsg = "Error accessing calendar. (init="+myCal.iInit+")";
                return null;
            }
            else if (myCal.iInit<1){
                sErrorMsg = "Error finding selected calendar. (init="+myCal.iInit+")";
                return null;
            }


            // getting all calendar entries created by DutyDroid
            String sEvFilter = "((calendar_id=?)";
            sEvFilter += "AND(description LIKE ?)";
            sEvFilter += ")";

            String[] asEvFilterArgs = new String[] {
                    String.valueOf(myCal.myCalId)
                    , "%(DutyDroid%)"
            };

            String[] asEvCols = new String[] {
                    "_id"
                    , "title"
                    , "description"
            };

            ContentResolver cr = myCtx.getContentResolver();
            c = cr.query(
                    myCal.uri_event
                    ,asEvCols                // projection
                    ,sEvFilter                // selection
                    ,asEvFilterArgs            // selection-args replacing "?" in sEvFilter
                    ,"_id ASC" // sort order
            );

            // The maximum must be set before the first progress update, since onProgressUpdate
            // copies iMaxProg into the dialog.
            iMaxProg = c.getCount();
            publishProgress(iProg);

            if ( (c==null) || ((c!= null)&&(c.getCount()<=0)) ){
                sErrorMsg = "No entries found.";
            }
            else{
                // start deleting..
                if (c.moveToFirst()){
                    do{
                        String sId = c.getString(0);
                        String sTitle = c.getString(1);
                        String sDesc = c.getString(2);
                        sProgressText = "deleting DutyDroid entries..";
                        // Progress counts rows from 1, e.g. the third row reports 3 of iMaxProg.
                        iProg = c.getPosition()+1;
                        publishProgress(iProg);

                        // SQLite's LIKE in the query ignores ASCII case, but contains() does not,
                        // so rows whose marker differs only in case are counted in progress but
                        // left in place.
                        if ( ( sDesc.contains("("+ORGANIZER) ) ){
                            // contains the DutyDroid marker: delete
                            Uri deleteUri = ContentUris.withAppendedId(myCal.uri_event, Long.parseLong(sId));
                            int result = myCtx.getContentResolver().delete(deleteUri, null, null);
                            iNoEventsDeleted += result;
                        }

                    }	// for each row..
                    while( (c.moveToNext()) &&	(!bCancelled) );
                } // if c.moveToFirst()

            } // if/(else) (c==null|c<=0)
            if (c != null) c.close();

            return null;
        } // doInBackground()


        @Override
        protected void onPostExecute(Void aVoid) {
            if (!bCancelled){
                String sMsg;
                if (!sErrorMsg.isEmpty()){
                    sMsg = sErrorMsg;
                }
                else{
                    sMsg = "..finished: "+iNoEventsDeleted + " events deleted.";
                    sMsg += "\n\n";
                    sMsg += "Note:\nIt will take some time until your device has synced all changes to your google account.";
                }
                progressDialog.setMessage(sMsg);
                // After a success or error message, the former cancel button reads OK and closes
                // the dialog.
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("OK");
            }
        } // onPostExecute()
    } // DeleteAllEvents



    // getCalNameCol - returns the first calendar column whose name contains "displayname", null if the provider is not accessible
    private String getCalNameCol() {
        String sDisplayName = null;
        Cursor cursor = myContext.getContentResolver().query(
                uri_cal,
                null,			// projection, the columns to include. all if null.
                null,				// selection
                null,        // selection-args
                null);        // sort-order
        if (cursor != null) {
            for (String columnName : cursor.getColumnNames()) {
                // The match ignores case, so "calendar_displayName" is found. The result is null
                // when the query gives no cursor or no such column exists.
                if (columnName.toLowerCase().contains("displayname")) {
                    sDisplayName = columnName;
                    break;
                } // if (name-able column found)
            } // for (column.names)
            cursor.close();
        } // if (cursor!=null)
        return sDisplayName;
    } // getCalNameCol()


    // get calendar ID of the local DutyDroid calendar
    public int getCalendarID(){
        int result = -1;
        String sCalName, sCalDisplayName, calendar__id;

        final String[] CAL_COLS = new String[] {
                "_id"								// [0] Integer
                , "name"
                , "calendar_displayName"
        };
        // Must stay in step with addDutyDroidCalendar(), which creates the calendar with name
        // "DutyDroid", access level 700 and account type LOCAL. The lowest matching _id wins, and
        // -1 means none was found.
        ContentResolver cr = myContext.getContentResolver();
        Cursor calendars = cr.query(
                uri_cal,
                CAL_COLS,      // projection
                "((name=? OR name=?) AND (calendar_access_level=?) AND (account_type=?))",                // selection
                new String[] {
                        "DutyDroid"
                        , "DutyDroid_Cal"
                        , Integer.toString(700)
                        , "LOCAL"
                },      // selection-args replacing "?" in the selection
                "_id ASC"); // sort order

        if (calendars.moveToFirst()){
            calendar__id = calendars.getString(0);
            sCalName = calendars.getString(1);
            sCalDisplayName = calendars.getString(2);
            log("found Calendar: "+sCalName+" under Id: "+calendar__id);
            result = Integer.parseInt(calendar__id);
        } // if calendars.moveToFirst()
        calendars.close();
        return result;
    } // getCalendarID()


    public SortedMap<String, String> getCalDetails(int calId) {
        SortedMap<String, String> result = new TreeMap<String, String>();

        // prepare filter
        String calendar_Filter = "";
        // All columns of that calendar are returned, sorted by column name; the map is empty when
        // no calendar has this id.
        calendar_Filter += "(_id=" + calId + ")";

        ContentResolver cr = myContext.getContentResolver();
        Cursor calendars = cr.query(
                uri_cal,
                null,
                calendar_Filter,
                null,
                null
        );

        if (calendars.moveToFirst()){
            int iNoColumns = calendars.getColumnCount();
            String cColName = null;

            String[] colNames = calendars.getColumnNames();
            for (int ii=0;ii<iNoColumns;ii++){
                cColName = colNames[ii];
                String colData = calendars.getString(ii);
                result.put(cColName, colData);
            }

        } // if (exists)
        calendars.close();
        return result;
    } // getCalDetails()



    public String addDutyDroidCalendar(Account account, String originalTimeZone) {
        log("adding DutyDroid calendar");
        Uri calUri = uri_cal;
        ContentValues cv = new ContentValues();
        cv.put("account_name", account.name);
        cv.put("account_type", "LOCAL");
        cv.put("name", "DutyDroid");
        cv.put("calendar_displayName", "DutyDroid");
        cv.put("calendar_color", -6737118);
        cv.put("calendar_access_level", 700);
        cv.put("ownerAccount", account.name);
        cv.put("sync_events", 1);
        cv.put("visible", 1);
        cv.put("calendar_timezone", originalTimeZone);

        log("building new calendar");
        Uri.Builder calendarUri = calUri.buildUpon();

        // the calendar is inserted as sync adapter for the given account
        calendarUri = calendarUri.appendQueryParameter("account_name", account.name);
        calendarUri = calendarUri.appendQueryParameter("account_type", account.type);
        calendarUri = calendarUri.appendQueryParameter("caller_is_syncadapter", "true");

        log("create calendar for "+account.name);
        Uri result = myContext.getContentResolver().insert(calendarUri.build(), cv);
        return ("calendar registered for:\n" +account.name+ "\n(path: " + result.getPath() +")");
    } // addDutyDroidCalendar()

    public void log(String s){
        Activity_Main.writelog(LOG_TAG, s);
    }

} // class CalendarClass
