/*
 * Builds the popup dialogs that show one stored duty event and the crew, aircraft and
 * change-history views reachable from it. showDetails loads an event through SQL and turns its
 * times, places, aircraft, remarks, status flag and info text into rows made by oneDetail,
 * oneText, addLine and llCategory, then appends airport views and a record-history block. Tapping
 * rows opens showACDetails, showPersonDetails or showChangesTracker, and the history lists in
 * those popups call showDetails again, so dialogs can stack on each other. Crew and hotel info
 * text is parsed either as pipe-and-newline separated lines or as JSON through Gson. All views use
 * the context given to the constructor, along with the pixel margin and airline string it reads
 * once; the static myTimeTools is replaced by every new instance.
 */
package com.raldatix.dutydroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldatix.dutydroid.tools.StaticDialogs;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

public class SQL_View {

    /**
     * Colour codes for addLine's switch; a value matching none of them leaves the line view with
     * no background colour.
     */
    final static int LINE_GREY = 0;
    final static int LINE_BLACK = 1;
    final static int LINE_WHITE = 2;
    final static int LINE_BLUE = 3;
    final static int LINE_ORANGE = 4;
    /**
     * Tag passed with every message that log() forwards to Activity_Main.writelog.
     */
    final static String LOG_TAG = "SQLView";

    /**
     * Preferences file shared with Activity_Main; in this class only the airline value is read
     * from it, in the constructor.
     */
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    SQL_View myView;
    SQL mySQL;
    private final Context myCtx;
    /**
     * Static, so each constructor call replaces the TimeTools instance that every SQL_View object
     * then uses for its time formatting.
     */
    static TimeTools myTimeTools;
    Long lMonthModified = new Long(0);
    Long lMonthTimeStamp = new Long(0);
    /**
     * Platform line separator, used between entries in the JSON branch of showChangesTracker.
     */
    String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Left and right cell margin in pixels, computed once from 3dp in the constructor and used by
     * oneDetail and the crew table.
     */
    int iPxMargin = 0;
    /**
     * Airline setting from preferences, passed to EventView.getEventIcon so the title icon and
     * colour can depend on it.
     */
    String sAirline = "";
    /**
     * Column keys of the crew maps; they must match the header names in the crew info text or the
     * JSON keys exactly, since getCrewTable and showPersonDetails compare with equals.
     */
    public final static String CREW_NAME = "Name";
    public final static String CREW_RANK = "Rank";
    public final static String CREW_AVIASO_TLC = "TLC";
    public final static String CREW_AVIASO_BASE = "Homebase";
    public final static String CREW_AVIASO_SENIOTIRY = "Seniority";
    public final static String CREW_AVIASO_REMARKS = "Remarks";
    /**
     * Status codes compared against row.sStar in showDetails; only C, ? and U add a note row.
     */
    final static String STAR_UNPUBLISHED = "U";
    final static String STAR_PUBLISHED = "P";
    final static String STAR_CHANGED = "C";
    final static String STAR_UNCOMPLETE = "?";


    /**
     * Caches the context, preferences and airline, and converts 3dp to pixels; applyDimension
     * returns a float that the cast truncates, e.g. 3dp at density 2.75 is 8.25 and becomes 8px.
     */
    public SQL_View(Context context){
        this.myCtx = context;
        myTimeTools = new TimeTools(myCtx);
        savedData = myCtx.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE); // SharedPreferences for later saving data
        sp_editor = savedData.edit(); // Editor to update Shared Preferences
        sAirline = savedData.getString("sAirline", "");
        iPxMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, myCtx.getResources().getDisplayMetrics());
    }


    /**
     * Builds a full-size placeholder table, tagged with a Long of 0 and vertically centred, whose
     * only child is the loop icon.
     */
    public TableLayout noentries(){
        TableLayout tbl_noEntries = new TableLayout(myCtx);
        TableLayout.LayoutParams tbll_params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        tbl_noEntries.setLayoutParams(tbll_params);
        tbl_noEntries.setTag(new Long("0"));
        tbl_noEntries.setGravity(Gravity.CENTER_VERTICAL);
        ImageView iv_loading = new ImageView(myCtx);
        iv_loading.setImageResource(R.drawable.ic_loop_black_36dp);
        TextView tv_loading = new TextView(myCtx);
        //noinspection deprecation
        tv_loading.setTextAppearance(myCtx, android.R.style.TextAppearance_Small);
        tv_loading.setTextColor(myCtx.getResources().getColor(android.R.color.primary_text_light));
        tv_loading.setGravity(Gravity.CENTER);
        TableRow.LayoutParams wrapWrapParams = new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 0.25F);
        tv_loading.setLayoutParams(wrapWrapParams);
        tbl_noEntries.addView(iv_loading);
        return tbl_noEntries;
    }


    /**
     * Shows the detail dialog for the event with this _id; if SQL returns no row an alert is shown
     * and nothing else is built. Rows are added to one table in a fixed order: date, place and
     * times, local times, description, block, distance, rank, aircraft, remarks and status note,
     * followed by the info section, the airport views and the Duty Entry block.
     */
    void showDetails(int _id){
        DataClass.EventData row;
        // The database helper is opened and closed around the single read, so no connection is
        // held while the dialog is built.
        SQL sql = new SQL(myCtx);
        row = sql.getSQL_Event(_id);
        sql.close();
        if(row == null){
            StaticDialogs.SimpleAlertDialog(myCtx, "Event not found", "Unable to display event\n(event==null)", R.drawable.ic_error_black_36dp);
            return;
        }

        // Both dates are formatted in outputTimeZone and compared as strings, so any time on the
        // same calendar day in that zone is labelled "Today".
        String sDate = TimeTools.s_Long2Date(row.lEventDateLcl, TimeTools.outputTimeZone);
        if(sDate.equals(TimeTools.s_Long2Date(TimeTools.lToday, TimeTools.outputTimeZone)))
            sDate = "Today";

        AppCompatDialog popup_details = new AppCompatDialog(myCtx, R.style.Theme_AppCompat_Light_Dialog_Alert);
        // Window features must be requested before setContentView, so this order cannot be
        // swapped.
        popup_details.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        popup_details.setContentView(R.layout.sqldetails);

        TextView tv_title = (TextView) popup_details.findViewById(R.id.tvTitle);
        ImageView iv_Icon = (ImageView) popup_details.findViewById(R.id.ivIcon);

        tv_title.setText(EventView.getEventName(row.sType, row.sDetails, row.sDepPlace));

        LinearLayout llTitleBar = (LinearLayout) popup_details.findViewById(R.id.llTitleBar);
        // Only elements 0 (icon drawable) and 2 (title bar colour) of the returned array are used
        // here.
        int[] iEventIcon = EventView.getEventIcon(row.sType, row.sDetails, false, false, sAirline);
        iv_Icon.setImageResource(iEventIcon[0]);
        llTitleBar.setBackgroundColor(iEventIcon[2]);

        // Get the layout to where views are added
        LinearLayout linlay_details = (LinearLayout)popup_details.findViewById(R.id.linlay_details);

        // Create TableLayout for single entries as text
        TableLayout tableDetails = new TableLayout(myCtx);
        tableDetails.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        linlay_details.addView(tableDetails);

        tableDetails.addView(oneDetail("Date:", sDate, 2, false));


        // The "#" placeholders stay whenever a time or an airport time zone is missing; the
        // local-time row further down is dropped if any "#" remains in it.
        String sDepUTC="##:##z", sDepLT="##:##lt", sArrUTC="##:##z", sArrLT="##:##lt";
        // This AirportInfo serves only the time-zone lookups and is closed before the later
        // airport sections create their own instances.
        AirportInfo airportInfo = new AirportInfo(myCtx);
        // hasValue(Long) treats null and any value of zero or less as no time, so an epoch of 0
        // shows as missing.
        if(hasValue(row.lDepTime)){
            sDepUTC = myTimeTools.Long2Time(row.lDepTime);
            if(hasValue(row.sDepPlace)){
                // A null zone from the lookup leaves the local-time placeholder in place rather
                // than guessing a zone.
                TimeZone myTZ = airportInfo.getAirportTimeZone(row.sDepPlace);
                if(myTZ != null){
                    sDepLT = TimeTools.Long2Time(row.lDepTime, myTZ);
                }
            }
        }
        if(hasValue(row.lArrTime)){
            sArrUTC = myTimeTools.Long2Time(row.lArrTime);
            if(hasValue(row.sArrPlace)){
                TimeZone myTZ = airportInfo.getAirportTimeZone(row.sArrPlace);
                if(myTZ != null){
                    sArrLT = TimeTools.Long2Time(row.lArrTime, myTZ);
                }
            }
        }
        airportInfo.close();



        String sTimeDetails = "";
        String sTimeDetailsLT = "";
        String sLocation = "";
        // Chooses the label column: both places give "DEP - ARR"; only a departure place with some
        // time gives just that place; only a departure place and no times gives the label "Place:"
        // with the place as the value text; only an arrival gives the place behind an HTML entity
        // prefix; no place gives "Time:". The value text is kept because no time branch below
        // overwrites it.
        if(hasValue(row.sDepPlace) && hasValue(row.sArrPlace))
            sLocation = row.sDepPlace + " - " + row.sArrPlace;
        else if(hasValue(row.sDepPlace))
            if(hasValue(row.lDepTime) || hasValue(row.lArrTime))
                sLocation = row.sDepPlace;
            else {
                sLocation = "Place:";
                sTimeDetails = row.sDepPlace;
            }
        else if(hasValue(row.sArrPlace))
            sLocation = Html.fromHtml("&#8594;") + row.sArrPlace;
        else
            sLocation = "Time:";
        // For timed events: both times give a UTC range plus a separate local range, a departure
        // alone gives UTC with its local time in brackets, and an arrival alone gets the entity
        // prefix on both parts; all-day events keep only the place text set above.
        if (!row.bAllDay){
            if (hasValue(row.lDepTime) && hasValue(row.lArrTime)){
                sTimeDetails = sDepUTC + " - " + sArrUTC;
                sTimeDetailsLT = sDepLT + " - " + sArrLT;
            } else if(hasValue(row.lDepTime)) {
                sTimeDetails = sDepUTC + " (" + sDepLT + ")";
            } else if(hasValue(row.lArrTime)){
                sTimeDetails = Html.fromHtml("&#8594;") + sArrUTC + " (" + Html.fromHtml("&#8594;") + sArrLT + ")";
            }
        }
        // The main row appears only when there is value text; the extra local-time row needs both
        // local times resolved, while the single-time cases show the local part inline even when
        // it is still a placeholder.
        if(!sTimeDetails.isEmpty()){
            tableDetails.addView(oneDetail(sLocation, sTimeDetails, 2, false));
            if(!sTimeDetailsLT.isEmpty() && !sTimeDetailsLT.contains("#"))
                tableDetails.addView(oneDetail("", "(" + sTimeDetailsLT + ")", 2, false));
        }

        // When the info text contains "<details>: ", the piece after the first ": " becomes the
        // description, e.g. details "SBY" and info "SBY: Home standby" give "Home standby"; info
        // is then cleared so the info section below is skipped. Both strings must be non-null
        // here, and text after a second ": " is not shown.
        if(!row.sDetails.isEmpty() && !row.sInfo.isEmpty() && row.sInfo.contains(row.sDetails + ": ")){
            tableDetails.addView(oneDetail("Description:", row.sInfo.split(": ")[1], 2, false));
            row.sInfo = "";
        }
        // Block time is shown only for events that are not all-day.
        if(row.bAllDay == false){
            if(hasValue(row.sBH))
                tableDetails.addView(oneDetail("Block:", row.sBH, 2, false));
        }
        // Distance needs both places found in the AirportsSQL_OpenFlights lookup; coordinates are
        // stored as text and a comma is changed to a dot before parsing.
        if(hasValue(row.sDepPlace) && hasValue(row.sArrPlace)) {
            TreeMap<String,String> departure, arrival;
            AirportsSQL_OpenFlights tools = new AirportsSQL_OpenFlights(myCtx);
            departure = tools.getAirportDetails(row.sDepPlace);
            arrival = tools.getAirportDetails(row.sArrPlace);
            tools.close();
            if(departure != null && departure.size()>0 && arrival != null && arrival.size()>0) {
                try {
                    String sDepAirport = departure.get("Name");
                    float dep_lat = Float.parseFloat(departure.get("Latitude").replace(",", "."));
                    float dep_lon = Float.parseFloat(departure.get("Longitude").replace(",", "."));
                    LatLng depLatLng = new LatLng(dep_lat, dep_lon);
                    String sArrAirport = arrival.get("Name");
                    float arr_lat = Float.parseFloat(arrival.get("Latitude").replace(",", "."));
                    float arr_lon = Float.parseFloat(arrival.get("Longitude").replace(",", "."));
                    LatLng arrLatLng = new LatLng(arr_lat, arr_lon);
                    float[] results = new float[1];
                    // distanceBetween writes metres into results[0]; dividing by 1000 and 1852
                    // gives km and nautical miles, e.g. 1,000,000 m shows as "1,000 km / 540 NM".
                    // Any missing key or parse error drops only this row.
                    Location.distanceBetween(depLatLng.latitude, depLatLng.longitude, arrLatLng.latitude, arrLatLng.longitude, results);
                    TableRow distanceRow = oneDetail("Distance:", String.format("%,.0f km / %,.0f NM", results[0]/1000, results[0]/1852), 2, false);
                    // The divider colour with alpha 0 is invisible; the same pattern lets touch
                    // listeners elsewhere reveal it at alpha 128 while pressed.
                    distanceRow.setBackgroundColor(myCtx.getResources().getColor(R.color.colorDivider));
                    distanceRow.getBackground().setAlpha(0);
                    tableDetails.addView(distanceRow);
                } catch (Exception e) {
                }
            }
        }
        if(hasValue(row.sRank)){
            TableRow distanceRow = oneDetail("Rank:", row.sRank, 2, false);
            distanceRow.setBackgroundColor(myCtx.getResources().getColor(R.color.colorDivider));
            distanceRow.getBackground().setAlpha(0);
            tableDetails.addView(distanceRow);
        }
        // With a registration the aircraft row opens showACDetails; without one it shows the type
        // only and is not tappable.
        if(hasValue(row.sAC)){
            TableRow dataRow;
            if (hasValue(row.sReg)) {
                // Instantiate new row
                dataRow = oneDetail("Aircraft:", row.sReg + " (" + row.sAC + ")", 2, false);
                // The listener captures row, so it must stay effectively final and cannot be
                // reassigned after it is loaded.
                dataRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity_Main.vibe.vibrate(20);
                        showACDetails(row.sReg, row.sAC);
                    }});
                dataRow.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Any action other than ACTION_DOWN, including up and cancel, hides the
                        // highlight again; returning false leaves the event unconsumed so the
                        // click listener still fires.
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                            v.getBackground().setAlpha(128); // 50% transparent
                        else
                            v.getBackground().setAlpha(0); // 0% transparent
                        return false;
                    }
                });
            } else {
                dataRow = oneDetail("Aircraft:", row.sAC, 2, false);
            }
            dataRow.setBackgroundColor(myCtx.getResources().getColor(R.color.colorDivider));
            dataRow.getBackground().setAlpha(0);
            tableDetails.addView(dataRow);
        }

        // Remarks
        if(hasValue(row.sRemark)) {
            // The remark row spans both columns, is selectable and starts with an HTML entity
            // symbol.
            TableRow sheetRemarks = oneText(Html.fromHtml("&#128206; ") + row.sRemark, 2, 0, true);
            tableDetails.addView(sheetRemarks);
        }
        if(hasValue(row.sStar)) {
            // C, ? and U add a coloured note with the remark appended; P and any other value add
            // nothing.
            if(row.sStar.equals(STAR_CHANGED))
                tableDetails.addView(oneText("Event marked as changed!" + row.sRemark, 2, R.color.bgChanged, true));
            else if(row.sStar.equals(STAR_PUBLISHED)) {
                // published events get no extra note
            }
            else if(row.sStar.equals(STAR_UNCOMPLETE))
                tableDetails.addView(oneText("Event marked as incomplete" + row.sRemark, 2, R.color.bgUncomplete, true));
            else if(row.sStar.equals(STAR_UNPUBLISHED))
                tableDetails.addView(oneText("Event marked as unpublished" + row.sRemark, 2, R.color.bgUnpublished, true));
        }



        // Crew details as <TableLayout>
        if (row.sInfo != null){
            if (row.sInfo.length() > 0){
                // Raw info text is shown in red when it carries the error marker or none of the
                // markers "Rank", "Hotel" and "NAME / ADDRESS". Otherwise the first marker found,
                // checked in that order, picks the parser, so text containing both "Rank" and
                // "Hotel" is shown as a crew table.
                if (row.sInfo.contains("Error extracting details") ||(!row.sInfo.contains("Rank") && !row.sInfo.contains("Hotel") && !row.sInfo.contains("NAME / ADDRESS"))){
                    TextView eventInfos = new TextView(myCtx);
                    eventInfos.setText("Event Details:\r\n" + row.sInfo);
                    eventInfos.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body1);
                    eventInfos.setTextColor(myCtx.getResources().getColor(android.R.color.holo_red_light));
                    linlay_details.addView(eventInfos);
                } else {
                    if(row.sInfo.contains("Rank")){
                        LinearLayout llCrew = llCategory("Crew");
                        llCrew.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                        llCrew.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout llCrewTable = getCrewTable(row.sInfo);
                        linlay_details.addView(llCrew);
                        linlay_details.addView(llCrewTable);
                    }
                    else if(row.sInfo.contains("Hotel")){
                        LinearLayout llHotel = llCategory("Info");
                        llHotel.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                        llHotel.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout llHotelTable = getHotelTableAVIASO(row.sInfo);
                        linlay_details.addView(llHotel);
                        linlay_details.addView(llHotelTable);
                    }
                    else if(row.sInfo.contains("NAME / ADDRESS")){
                        LinearLayout llHotel = llCategory("Info");
                        llHotel.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                        llHotel.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout llHotelTable = getHotelTableAIMS(row.sInfo);
                        linlay_details.addView(llHotel);
                        linlay_details.addView(llHotelTable);
                    }
                }
            }
        }


        // Airport details
        if(hasValue(row.sDepPlace)){
            // The label is "Place" for a single location and "Departure" when an arrival exists;
            // the airport view is built for the departure time, or for the current time if there
            // is none.
            String type = "Place";
            if(row.sArrPlace!=null && row.sArrPlace.length()>0)
                type = "Departure";
            long lTime; Date date = new Date();
            if(hasValue(row.lDepTime))
                lTime = row.lDepTime;
            else
                lTime = date.getTime();
            airportInfo = new AirportInfo(myCtx);
            linlay_details.addView(airportInfo.getAirportInfo(row.sDepPlace, lTime, type));
        }
        if(hasValue(row.sArrPlace)){
            // The arrival view uses the arrival time, or the current time when the arrival time is
            // missing.
            long lTime; Date date = new Date();
            if(hasValue(row.lArrTime))
                lTime = row.lArrTime;
            else
                lTime = date.getTime();
            airportInfo = new AirportInfo(myCtx);
            linlay_details.addView(airportInfo.getAirportInfo(row.sArrPlace, lTime, "Arrival"));
        }


        // Record history of the database entry; tapping anywhere in this table opens
        // showChangesTracker with the event's tracker text.
        LinearLayout llCategory = llCategory("Duty Entry");
        llCategory.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        linlay_details.addView(llCategory);
        TableLayout tableModified = new TableLayout(myCtx);
        tableModified.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        tableModified.addView(oneDetail("Created: ", myTimeTools.Long2ddMMyyHHmm(row.lTimecreated), 1, false));
        tableModified.addView(oneDetail("Updated: ", myTimeTools.Long2ddMMyyHHmm(row.lTimestamp), 1, false));
        // Size code 9 shows the Modified row in red when the modification is at or after the last
        // update and creation came before that update, e.g. created 100, updated 200 and modified
        // 250 turn red, while modified 150 does not.
        if(row.lTimemodified >= row.lTimestamp && row.lTimecreated < row.lTimestamp) {// Added in DataBase before Modified
            tableModified.addView(oneDetail("Modified: ", myTimeTools.Long2ddMMyyHHmm(row.lTimemodified), 9, false));
        }else {
            tableModified.addView(oneDetail("Modified: ", myTimeTools.Long2ddMMyyHHmm(row.lTimemodified), 1, false));
        }
        tableModified.addView(addLine(LINE_GREY, 1));
        llCategory.addView(tableModified);
        tableModified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_Main.vibe.vibrate(20);
                showChangesTracker(row.sTracker);
            }});

        popup_details.show();
    }


    /**
     * Builds a titled section: a title text followed by a 2px black line. Callers add their
     * content after it so it appears below the line, and several callers replace these layout
     * params with TableLayout params. The 10 top padding is in raw pixels.
     */
    private LinearLayout llCategory(String name) {
        LinearLayout llCategory = new LinearLayout(myCtx);
        llCategory.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        llCategory.setLayoutParams(llParams);
        llCategory.setPadding(0, 10, 0, 0);
        TextView tv_Category = new TextView(myCtx);
        tv_Category.setText(name);
        tv_Category.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Title);
        tv_Category.setGravity(Gravity.LEFT);
        llCategory.addView(tv_Category);
        llCategory.addView(addLine(LINE_BLACK, 2));
        return llCategory;
    }


    /**
     * Check if string is not null and has data
     * @param sValue    String to check
     * @return          TRUE if there are data, FALSE if empty or null
     */
    private boolean hasValue(String sValue ){
        // matches needs the whole string to be whitespace, so "  " counts as empty while " A" has
        // a value.
        if( sValue != null && sValue.length() > 0 && !sValue.matches("\\s+") )
            return true;
        else
            return false;
    }


    /**
     * Check if Long is not null and has data
     * @param lValue   Long to check
     * @return         TRUE if there are data, FALSE if zero or null
     */
    private boolean hasValue(Long lValue){
        // Negative values count as missing just like null and zero.
        if(lValue!=null && lValue>0)
            return true;
        else
            return false;
    }


    /**
     * Creates a TableRow with two TextViews weighted 2/3
     * @param sText1       Text to display in the first TextView
     * @param sText3       Text to display in the second TextView
     * @param iTextSize    Integer of the size of text
     *                     2 = Subhead
     *                     3 = Title (used for categories)
     *                     9 = Caption in red
     *                     other = Caption
     * @param bEditable    TRUE if the second text can be selected
     * @return             Returned TableRow with indented second TextView
     */
    private TableRow oneDetail(String sText1, String sText3, int iTextSize, boolean bEditable){
        // The row has a weight sum of 5, with the label at weight 2 and the value at weight 3,
        // both with zero width, so they always split 40/60 whatever the text length. The label is
        // single-line, and code 9 uses the caption style but turns both texts red.
        int iAppearance = 0;
        if(iTextSize == 2)
        	iAppearance = android.R.style.TextAppearance_Material_Subhead;
        else if(iTextSize == 3)
        	iAppearance = android.R.style.TextAppearance_Material_Title;
        else
        	iAppearance = android.R.style.TextAppearance_Material_Caption;
        TableRow dutyArrBlock = new TableRow(myCtx);
        TableLayout.LayoutParams tblRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        dutyArrBlock.setWeightSum(5f);
        dutyArrBlock.setLayoutParams(tblRowParams);
        TextView tv_text1 = new TextView(myCtx);
        tv_text1.setText(sText1);
        tv_text1.setTextAppearance(myCtx, iAppearance);
        tv_text1.setGravity(Gravity.LEFT);
        TableRow.LayoutParams tblRParams1 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2f);
        tv_text1.setLayoutParams(tblRParams1);
        tv_text1.setSingleLine(true);
        TextView tv_text3 = new TextView(myCtx);
        tv_text3.setText(sText3);
        tv_text3.setTextAppearance(myCtx, iAppearance);
        tv_text3.setGravity(Gravity.LEFT);
        TableRow.LayoutParams tblRParams3 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 3f);
        tblRParams3.setMargins(iPxMargin, 0, 0, 0);
        tv_text3.setLayoutParams(tblRParams3);
        tv_text3.setTextIsSelectable(bEditable);
        if(iTextSize == 9){
            tv_text1.setTextColor(myCtx.getResources().getColor(android.R.color.holo_red_light));
            tv_text3.setTextColor(myCtx.getResources().getColor(android.R.color.holo_red_light));
        }
        dutyArrBlock.addView(tv_text1);
        dutyArrBlock.addView(tv_text3);
        return dutyArrBlock;
    }


    /**
     * Creates a TableRow with one TextView spanning 2 columns
     * @param sText1       Text to display in TextView
     * @param iTextSize    Integer of the size of text
     *                     2 = Subhead
     *                     3 = Title
     * @param iTextColor   Color resource of the text, 0 for default
     * @return             TableRow with one TextView
     */
    private TableRow oneText(String sText1, int iTextSize, int iTextColor, Boolean bEditable){
        // iTextColor is a colour resource id and is applied only when positive. span 2 lets this
        // single text cover both columns of tables that also hold oneDetail rows.
        int iAppearance = 0;
        if(iTextSize == 2)
        	iAppearance = android.R.style.TextAppearance_Material_Subhead;
        else if(iTextSize == 3)
        	iAppearance = android.R.style.TextAppearance_Material_Title;
        else
        	iAppearance = android.R.style.TextAppearance_Material_Caption;
        TableRow dutyArrBlock = new TableRow(myCtx);
        dutyArrBlock.setPadding(0, 10, 0, 0);
        TextView tvComment = new TextView(myCtx);
        tvComment.setText(sText1);
        tvComment.setTextAppearance(myCtx, iAppearance);
        tvComment.setTextIsSelectable(bEditable);
        if(iTextColor > 0)
            tvComment.setTextColor(myCtx.getResources().getColor(iTextColor));
        TableRow.LayoutParams tblRParams1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        tblRParams1.span = 2;
        tvComment.setLayoutParams(tblRParams1);
        dutyArrBlock.addView(tvComment);
        return dutyArrBlock;
    }


    /**
     * Creates a TableLayout for Infos in form of AVIASOft:
     *     Name        Flight Attendant|
     *     Adress      C1 Hotel Brand|C2 Hotel Address|C3 Hotel Phone|
     *     Transp1     Bus|
     *     Transp2     Bus|
     * @param sDetails      String with the details from the database
     * @return              LinearLayout
     */
    private LinearLayout getHotelTableAVIASO(String sDetails){
        // Pipe format: each line is split on "|", the first piece becomes the label and the other
        // non-empty pieces are joined with no separator, e.g. "Transp1|Bus|" gives "Transp1" and
        // "Bus". A line without "|" becomes a label with an empty value. Text with no pipe at all
        // goes through hotelInfo, and entries with empty values are skipped.
        LinearLayout ll = new LinearLayout(myCtx);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TableLayout.LayoutParams tblLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        TableLayout tblHotel = new TableLayout(myCtx);
        tblHotel.setLayoutParams(tblLayoutParams);
        ll.addView(tblHotel);
        if(sDetails.contains("|")){
            String[] sLines = sDetails.split("\n");
            for (String sLine : sLines){
                String[] sSplitLine = sLine.split("\\|");
                String sHeader = sSplitLine[0].toString();
                String sValues = "";
                for(int i=1; i<sSplitLine.length; i++){
                    String sSplitValue = sSplitLine[i].toString();
                    if(!sSplitValue.isEmpty()) sValues = sValues + sSplitValue;
                }
                tblHotel.addView(oneDetail(sHeader, sValues, 1, true));
            }
        } else {
            LinkedHashMap<String, String> info = hotelInfo(sDetails);
            Set<String> keys = info.keySet();
            for (String key : keys) {
                String jValue = info.get(key);
                if(!jValue.isEmpty())
                    tblHotel.addView(oneDetail(key, jValue, 1, true));
            }
        }
        return ll;
    }


    /** Hotel info as a JSON object of label to value; text that is no JSON is shown as it is. */
    private static LinkedHashMap<String, String> hotelInfo(String sDetails) {
        LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
        try {
            info = new Gson().fromJson(sDetails, LinkedHashMap.class);
        } catch (Exception e) {
            info.put("", sDetails);
        }
        return info;
    }

    /**
     * Creates a TableLayout for Infos in form of AIMS:
     *     Name/Address      Value1|Value2<br>
     *     Other line        Value3<br>
     *     Other line        Value4
     *
     * @param sDetails      String with the details from the database
     * @return              LinearLayout
     */
    private LinearLayout getHotelTableAIMS(String sDetails){
        // Same two formats as getHotelTableAVIASO, except that value pieces are joined with
        // newlines, e.g. "NAME / ADDRESS|Hotel X|Street 1" gives the value "Hotel X" above "Street
        // 1".
        LinearLayout ll = new LinearLayout(myCtx);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        TableLayout.LayoutParams tblLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        TableLayout tblHotel = new TableLayout(myCtx);
        tblHotel.setLayoutParams(tblLayoutParams);
        ll.addView(tblHotel);
        if(sDetails.contains("|")){
            String[] sLines = sDetails.split("\n");
            for (String sLine : sLines) {
                String[] sSplitLine = sLine.split("\\|");
                String sHeader = sSplitLine[0].toString();
                String sValues = "";
                for (int i = 1; i < sSplitLine.length; i++){
                    String sSplitValue = sSplitLine[i].toString();
                    if(!sSplitValue.isEmpty()){
                        if(!sValues.isEmpty()) sValues = sValues + "\n";
                        sValues = sValues + sSplitValue;
                    }
                }
                tblHotel.addView(oneDetail(sHeader, sValues, 1, true));
            }
        } else {
            LinkedHashMap<String, String> info = hotelInfo(sDetails);
            Set<String> keys = info.keySet();
            for (String key : keys) {
                String jValue = info.get(key);
                if(!jValue.isEmpty())
                    tblHotel.addView(oneDetail(key, jValue, 1, true));
            }
        }
        return ll;
    }
    
    
    /**
     * Creates a TableLayout for Infos in form of AVIASOft:
     * 
     * 
     *     TLC         Rank                Name                         <br>
     *     Value1      HL                  Value3                       <br>
     *     Value2      FR                  Val5                         
     *     
     * @param sInfoCrew      String with the details from the database
     * @return               LinearLayout
     */
    @SuppressWarnings("unchecked")
    private LinearLayout getCrewTable(String sInfoCrew){
        // Builds the crew table inside a HorizontalScrollView so wide rows can scroll. Text
        // containing "|\n" is read as a header line followed by value lines; anything else is
        // parsed by Gson as a JSON array of objects. The table then shows only columns that have a
        // non-empty value for at least one crew member.
        LinearLayout linlay = new LinearLayout(myCtx);
        linlay.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView scrollView = new HorizontalScrollView(myCtx);
        scrollView.setFillViewport(true);
        linlay.addView(scrollView);
        TableLayout tblLayout = new TableLayout(myCtx);
        TableLayout.LayoutParams tblLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tblLayout.setLayoutParams(tblLayoutParams);
        scrollView.addView(tblLayout);
        ArrayList<Map<String, String>> crew = new ArrayList();
        // New
        if(sInfoCrew.contains("|\n")) {
            String[] sCrew = sInfoCrew.split("\n");
            String[] sHeader = sCrew[0].split("\\|");
            // Values are matched to header names by position; values beyond the header count are
            // dropped, and trailing empty fields vanish in split, so those keys are missing from
            // that member's map.
            for (int i = 1; i < sCrew.length; i++) {
                Map<String, String> map = new LinkedHashMap();
                String[] sSplit = sCrew[i].split("\\|");
                for (int i2 = 0; i2 < sSplit.length; i2++) {
                    String splitValue = sSplit[i2].toString();
                    if (sHeader.length > i2) {
                        String name = sHeader[i2];
                        String content = splitValue;
                        map.put(name, content);
                    }
                }
                crew.add(map);
            }
        }
        // Old
        else {
            Gson gson = new Gson();
            crew = gson.fromJson(sInfoCrew, ArrayList.class);
        }
        // Each key maps to whether any member has a non-empty value for it; keys are kept in
        // first-seen order, which sets the header order.
        Map<String, Boolean> columns = new LinkedHashMap();
        for(Map<String, String> line : crew){
            Set<String> keys = line.keySet();
            for (String key : keys) {
                String value = line.get(key);
                if(!columns.containsKey(key))
                    columns.put(key, false);
                if(!value.isEmpty())
                    columns.put(key, true);
            }
        }
        TableRow trHeader = new TableRow(myCtx);
        Set<String> keys = columns.keySet();
        boolean first = true;
        for (String key : keys) {
            if (columns.get(key)) {
                TextView textView = new TextView(myCtx);
                textView.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body1);
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(iPxMargin, 0, iPxMargin, iPxMargin);
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                // Remarks is never a column of its own because remarks are shown inside the name
                // cell; Name, Seniority and Homebase get shorter or combined header labels.
                if (key.equals(CREW_AVIASO_REMARKS)){
                    // remarks are shown together with the name
                } else if(key.equals(CREW_NAME)){
                    textView.setGravity(Gravity.LEFT);
                    key = "Name / Remarks";
                } else if(key.equals(CREW_AVIASO_SENIOTIRY)){
                    key = "Sen.";
                } else if(key.equals(CREW_AVIASO_BASE)){
                    key = "Base";
                }
                textView.setText(key);
                log("Name: " + key);
                if(!key.equals(CREW_AVIASO_REMARKS)){
                    // A vertical separator goes before every header cell except the first handled
                    // one.
                    if (!first){
                        trHeader.addView(addVerticalLine());
                    }
                    trHeader.addView(textView);
                }
                first=false;
            }
        }
        tblLayout.addView(trHeader);
        tblLayout.addView(addLine(LINE_BLACK,1));
        tblLayout.setPadding(0, 12, 0, 12);
        for (final Map<String, String> rows : crew) {
            TableRow tableRow = new TableRow(myCtx);
            String sRemarks = "";
            if (rows.containsKey(CREW_AVIASO_REMARKS)){
                sRemarks = rows.get(CREW_AVIASO_REMARKS);
            }
            boolean bFirst = true;
            boolean bFlightTogether = false;
            Set<String> columnNames = rows.keySet();
            // Cells follow each map's own key order while the header follows first-seen order, so
            // the columns line up only when all maps share that order. Every key was put into
            // columns above, so the lookup is never null.
            for (String columnName : columnNames) {
                String value = rows.get(columnName);
                if (columns.get(columnName)) {
                    TextView textView = new TextView(myCtx);
                    textView.setText(value);
                    textView.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body1);
                    textView.setGravity(Gravity.CENTER);
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
                    params.setMargins(iPxMargin, iPxMargin, iPxMargin, 0);
                    textView.setLayoutParams(params);
                    // The TLC value tags the row and is checked in SQL against previous flights.
                    // The flag affects the name only when TLC comes before Name in the map's
                    // order; otherwise it is still false when the name cell is built.
                    if (columnName.equals(CREW_AVIASO_TLC)){
                        // Add a Tag to the TableRow with TLC Name
                        tableRow.setTag(value);
                        // Check if was also in previous flight
                        mySQL = new SQL(myCtx);
                        bFlightTogether = mySQL.bPreviousFlightWithCrew(value);
                        mySQL.close();
                    } else if (columnName.equals(CREW_NAME)) {
                        textView.setGravity(Gravity.LEFT);
                        textView.setHorizontallyScrolling(true);
                        if (bFlightTogether)
                            value = "&#9992; " + value;
                        // The remark goes on a new line after an HTML break, and the whole name
                        // text is rendered through Html.fromHtml, so markup inside names or
                        // remarks is interpreted too.
                        if (sRemarks.length()>0)
                            value = value + "<br>&#128206;" + sRemarks;
                        textView.setText(Html.fromHtml(value));
                    }
                    if (!columnName.equals(CREW_AVIASO_REMARKS)){
                        if (!bFirst){
                            tableRow.addView(addVerticalLine());
                        }
                        tableRow.addView(textView);
                    }
                    bFirst = false;
                }
            }
            tblLayout.addView(tableRow);
            tableRow.setBackgroundColor(myCtx.getResources().getColor(R.color.colorDivider));
            tableRow.getBackground().setAlpha(0);
            // Tapping a crew row opens showPersonDetails with that member's full map, including
            // columns hidden from the table.
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity_Main.vibe.vibrate(20);
                    showPersonDetails(rows);
                }});
            tableRow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                        v.getBackground().setAlpha(128); // 50% transparent
                    else
                        v.getBackground().setAlpha(0); // 0% transparent
                    return false;
                }
            });
        }
        return linlay;
    }
    
    
    /**
     * Open an alert dialog with the details of the selected person <br>
     * Method needed for click on row of the crew table
     * @param details      Map with detail names and values
     */
    private void showPersonDetails(final Map<String, String> details){
        Set<String> keys = details.keySet();
        AppCompatDialog popup_details = new AppCompatDialog(myCtx, R.style.Theme_AppCompat_Light_Dialog);
        popup_details.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        popup_details.setContentView(R.layout.sqldetails);
        TextView tv_title = (TextView) popup_details.findViewById(R.id.tvTitle);
        ImageView iv_Icon = (ImageView) popup_details.findViewById(R.id.ivIcon);
        // Get the layout to where views are added
        LinearLayout linlay_details = (LinearLayout)popup_details.findViewById(R.id.linlay_details);
        // Create TableLayout for single entries as text
        TableLayout tableDetails = new TableLayout(myCtx);
        tableDetails.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        linlay_details.addView(tableDetails);
        String sName = "Name";
        if(details.containsKey(CREW_NAME))
            sName = details.get(CREW_NAME);
        tv_title.setText(sName);
        iv_Icon.setImageResource(R.drawable.ic_person_black_36dp);
        String sTLC = "";
        for(String key : keys){
            String val = details.get(key);
            if(!val.isEmpty() && !key.equals(CREW_NAME))
                tableDetails.addView(oneDetail(key + ":", val, 2, false));
        }
        if(details.containsKey(CREW_AVIASO_TLC)){
            sTLC = details.get(CREW_AVIASO_TLC);
        }else if(details.containsKey(CREW_NAME)){
            sTLC = details.get(CREW_NAME);
        }
        ArrayList<DataClass.EventData> arrTLC = new ArrayList();
        if(sTLC != null && !sTLC.isEmpty()){
            SQL sql = new SQL(myCtx);
            arrTLC = sql.getFlightsWithCrew(sTLC);
            sql.close();
        }
        LinearLayout llHistory = llCategory("Common Events: " + arrTLC.size());
        linlay_details.addView(llHistory);
        TableLayout tl_entries = new TableLayout(myCtx);
        llHistory.addView(tl_entries);
        Long lNow = new Date().getTime();
        boolean bUpcoming = false;
        for (final DataClass.EventData row : arrTLC) {
            String sDate = TimeTools.s_Long2Date(row.lEventDateLcl, TimeTools.outputTimeZone);
            String sText2 = "";
            // Row text leaves out the type "FLT", e.g. type FLT, details AB123, places AAA and BBB
            // give "AB123 AAA-BBB".
            if(row.sType != null && row.sType.length()>0 && !row.sType.equals("FLT"))
                sText2 = row.sType + " ";
            if(row.sDetails != null && row.sDetails.length()>0)
                sText2 = sText2 + row.sDetails + " ";
            if(row.sDepPlace != null && row.sDepPlace.length()>0) {
                sText2 = sText2 + row.sDepPlace;
                if (row.sArrPlace != null && row.sArrPlace.length()>0)
                    sText2 = sText2 + "-" + row.sArrPlace;
            }
            boolean bEventInFuture = false;
            // An event counts as past when its departure is not after now and it either has a
            // departure time or its local event date is not after now; e.g. no departure time and
            // an event date of tomorrow count as future.
            if (row.lDepTime <= lNow && (row.lDepTime > 0 || row.lEventDateLcl <= lNow))
                bEventInFuture = false;
            else
                bEventInFuture = true;
            // Only the first future event, in the order SQL returns them, gets the blue marker,
            // with a white 5px spacer first if no rows have been added yet.
            if(!bUpcoming && bEventInFuture){
                if(tl_entries.getChildCount()<=0){ // Add some space
                    tl_entries.addView(addLine(LINE_WHITE, 5));
                }
                // Add a line to show upcoming lines will be in future
                tl_entries.addView(addLine(LINE_BLUE, 3));
                bUpcoming = true;
            }
            TableRow trow1 = oneDetail(sDate, sText2, 1, false);
            tl_entries.addView(trow1);
            trow1.setBackgroundColor(myCtx.getResources().getColor(R.color.colorDivider));
            trow1.getBackground().setAlpha(0);
            // Tapping a history row opens another showDetails dialog on top of this one.
            trow1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_Main.vibe.vibrate(20);
                showDetails(row._id);
            }});
            trow1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.getBackground().setAlpha(128); // 50% transparent
                else
                    v.getBackground().setAlpha(0); // 0% transparent
                return false;
            }
            });
        }
        popup_details.show();
    }
    
    
    /**
     * Open an alert dialog with the details of the selected aircraft <br>
     * Method needed for click on aircraft registration
     */
    private void showACDetails(String reg, String sAC){
        AppCompatDialog popup_details = new AppCompatDialog(myCtx, R.style.Theme_AppCompat_Light_Dialog);
        popup_details.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        popup_details.setContentView(R.layout.sqldetails);
        // Get the layout to where views are added
        LinearLayout linlay_details = (LinearLayout) popup_details.findViewById(R.id.linlay_details);
        TextView tv_title = (TextView) popup_details.findViewById(R.id.tvTitle);
        ImageView iv_Icon = (ImageView) popup_details.findViewById(R.id.ivIcon);
        tv_title.setText(reg + " (" + sAC + ")");
        iv_Icon.setImageResource(R.drawable.ic_local_airport_black_36dp);
        // Create TableLayout for single entries as text
        TableLayout tableDetails = new TableLayout(myCtx);
        tableDetails.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        linlay_details.addView(tableDetails);
        SQL sql = new SQL(myCtx);
        ArrayList<DataClass.EventData> arrHistoryAC = sql.getFlightsWithAC(reg);
        sql.close();
        LinearLayout llHistory = llCategory("Common Events: " + arrHistoryAC.size());
        linlay_details.addView(llHistory);
        TableLayout tl_entries = new TableLayout(myCtx);
        llHistory.addView(tl_entries);
        Long lNow = new Date().getTime();
        boolean bFuture = false;
        for (final DataClass.EventData row : arrHistoryAC) {
            String sDate = TimeTools.s_Long2Date(row.lEventDateLcl, TimeTools.outputTimeZone);
            String sText2 = "";
            if(row.sType != null && row.sType.length()>0 && !row.sType.equals("FLT"))
                sText2 = row.sType + " ";
            if(row.sDetails != null && row.sDetails.length()>0)
                sText2 = sText2 + row.sDetails + " ";
            if(row.sDepPlace != null && row.sDepPlace.length()>0) {
                sText2 = sText2 + row.sDepPlace;
                if (row.sArrPlace != null && row.sArrPlace.length()>0)
                    sText2 = sText2 + "-" + row.sArrPlace;
            }
            // Here only the local event date is compared with now, and the orange 2px line goes
            // before the first row whose date is later, with no spacer.
            if(!bFuture && row.lEventDateLcl > lNow){
                tl_entries.addView(addLine(LINE_ORANGE, 2));
                bFuture = true;
            }
            TableRow trow1 = oneDetail(sDate, sText2, 1, false);
            tl_entries.addView(trow1);
            trow1.setBackgroundColor(myCtx.getResources().getColor(R.color.colorDivider));
            trow1.getBackground().setAlpha(0);
            trow1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity_Main.vibe.vibrate(20);
                    showDetails(row._id);
                }});
            trow1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                        v.getBackground().setAlpha(128); // 50% transparent
                    else
                        v.getBackground().setAlpha(0); // 0% transparent
                    return false;
                }
            });
        }
        popup_details.show();
    }



    /**
     * Builds the tracker text. Delimited format: entries are separated by "|~|" and each entry is
     * "millis~|~text", e.g. "123~|~Time changed". Otherwise the text is read by Gson as a JSON
     * object from millis strings to text. Null or empty input adds only the database error message
     * to the heading.
     */
    private void showChangesTracker(String sJSON){
        // Read Changes tracker
        String sInfo = "history of recognised modifications:";
        if(sJSON != null && !sJSON.isEmpty()){
            if(sJSON.contains("~|~")){
                String[] split = sJSON.split("\\|~\\|");
                for(String entry : split){
                    String[] entries = entry.split("~\\|~");
                    // Entries that do not split into exactly two parts, or whose first part has
                    // anything other than digits, are replaced by an error line and the loop goes
                    // on.
                    if(entries.length == 2 && entries[0].matches("\\d+")){
                        Long lDate = Long.parseLong(entries[0]);
                        String sEntry = entries[1];
                        String sDate = myTimeTools.Long2ddMMyyyyHHmmss(lDate);
                        // Since sInfo starts with the heading, it is never empty here, so the
                        // blank-line separator comes before every entry, including the first.
                        if(!sInfo.isEmpty()) sInfo = sInfo + "\n\n";
                        sInfo = sInfo +  sDate + ":\n" + sEntry;
                    }else {
                        sInfo = sInfo + "\nerror reading entry\n";
                    }
                }
            }else{
                Gson gson = new Gson();
                // TreeMap sorts the keys as strings, which matches time order only while all keys
                // have the same number of digits; a key that is not numeric makes parseLong throw.
                TreeMap<String,String> tracker = gson.fromJson(sJSON, TreeMap.class);
                Set<String> keys = tracker.keySet();
                for (String key : keys) {
                    Long lDate = Long.parseLong(key);
                    String sEntry = tracker.get(key);
                    String sDate = myTimeTools.Long2ddMMyyyyHHmmss(lDate);
                    if(!sInfo.isEmpty()) sInfo = sInfo + LINE_SEPARATOR + LINE_SEPARATOR;
                    sInfo = sInfo +  sDate + ":" + LINE_SEPARATOR + sEntry;
                }
            }
        } else {
            sInfo = sInfo + "error reading database";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(myCtx, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Changes Tracker");
        builder.setMessage(sInfo);
        builder.setIcon(R.drawable.ic_track_changes_black_36dp);
        builder.setPositiveButton("OK",
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                di.cancel();
            }
        });
        builder.show();
    }


    /**
     * Returns a table row holding one full-width view, iHeight raw pixels tall, coloured by the
     * LINE_ code.
     */
    private TableRow addLine(int iColor, int iHeight){
        TableRow rowLine = new TableRow(myCtx);
        TableRow.LayoutParams tlparamsLine= new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, iHeight, 1);
        View viewLine = new View(myCtx);
        switch (iColor){
            case LINE_GREY:
                viewLine.setBackgroundColor(myCtx.getResources().getColor(R.color.colorDivider));
                break;
            case LINE_BLACK:
                viewLine.setBackgroundColor(myCtx.getResources().getColor(android.R.color.black));
                break;
            case LINE_WHITE:
                viewLine.setBackgroundColor(myCtx.getResources().getColor(android.R.color.white));
                break;
            case LINE_BLUE:
                viewLine.setBackgroundColor(myCtx.getResources().getColor(R.color.blue500));
                break;
            case LINE_ORANGE:
                viewLine.setBackgroundColor(myCtx.getResources().getColor(R.color.bgToday));
                break;
        }
        viewLine.setLayoutParams(tlparamsLine);
        rowLine.addView(viewLine);
        return rowLine;
    }

    
    private View addVerticalLine(){
        // 1px wide and as tall as the row; weight 0 keeps it out of the share of extra width the
        // weighted cells receive.
        TableRow.LayoutParams verticalLineParam = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT, 0);
        View viewVerticalLine = new View(myCtx);
        viewVerticalLine.setBackgroundColor(myCtx.getResources().getColor(R.color.colorDivider));
        viewVerticalLine.setLayoutParams(verticalLineParam);
        return viewVerticalLine;
    }
    

    /**
     * Accepts only exactly 13 digits, e.g. "1234567890123" is parsed and "123" gives null.
     */
    private Long LongString2Long(String sDate){
        if(sDate != null && sDate.matches("\\d{13}"))
            return Long.parseLong(sDate);
        else
        return null;
    }


    /**
     * Formats both times as day-of-year and year in outputTimeZone. Returns true only when they
     * fall on different calendar days and the first argument is later than the second; a null or
     * non-positive first argument or a null second argument gives false. E.g. first = day 101
     * 00:30 and second = day 100 23:50 gives true, and swapping them gives false.
     */
    static boolean checkNextDay(Long lDepartureEntry, Long lArrivalEntry){
        SimpleDateFormat dayFormatUTC = new SimpleDateFormat("D");
        dayFormatUTC.setTimeZone(TimeTools.outputTimeZone);
        SimpleDateFormat yearFormatUTC = new SimpleDateFormat("yyyy");
        yearFormatUTC.setTimeZone(TimeTools.outputTimeZone);
        if(lDepartureEntry != null && lDepartureEntry > 0 && lArrivalEntry != null){
            int iDepartureYear = Integer.parseInt(yearFormatUTC.format(lDepartureEntry));
            int iArrivalYear = Integer.parseInt(yearFormatUTC.format(lArrivalEntry));
            int iDepartureDay = Integer.parseInt(dayFormatUTC.format(lDepartureEntry));
            int iArrivalDay = Integer.parseInt(dayFormatUTC.format(lArrivalEntry));
            if(iDepartureDay != iArrivalDay || iDepartureYear != iArrivalYear){
                if(lDepartureEntry > lArrivalEntry)
                    return true;
            }
        }
        return false;
    }

    /**
     * Passes arrival first, so the result is true when the arrival is on a later calendar day than
     * the departure and its time of day in outputTimeZone is not exactly 00:00. E.g. departure day
     * 100 22:00 and arrival day 101 01:15 give true, while an arrival at 00:00 on day 101 gives
     * false.
     */
    private boolean checkMidNightBreak(Long lDepartureEntry, Long lArrivalEntry){
        SimpleDateFormat hourFormatUTC = new SimpleDateFormat("H");
        hourFormatUTC.setTimeZone(TimeTools.outputTimeZone);
        SimpleDateFormat minuteFormatUTC = new SimpleDateFormat("m");
        minuteFormatUTC.setTimeZone(TimeTools.outputTimeZone);
        if(lDepartureEntry != null && lDepartureEntry > 0 && lArrivalEntry != null && lArrivalEntry > 0){
            int iArrivalHour = Integer.parseInt(hourFormatUTC.format(lArrivalEntry));
            int iArrivalMinute = Integer.parseInt(minuteFormatUTC.format(lArrivalEntry));
            if(checkNextDay(lArrivalEntry, lDepartureEntry) && (iArrivalHour > 0 || iArrivalMinute > 0))
                return true;
        }
        return false;
    }


    /**
     * Write to LogCat
     * 
     * @param sLogText      String with log text
     */
    public void log(String sLogText){
        // All logging goes through Activity_Main.writelog with this class's tag.
        Activity_Main.writelog(LOG_TAG, sLogText);
    }

}
