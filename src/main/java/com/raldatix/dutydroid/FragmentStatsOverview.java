/*
 * Computes duty and flight statistics for a chosen date period and plots the flown routes on a
 * map. A period comes from the date pickers, from the period dialog's onClickOK, or from the
 * default current month. Each of these ends in updatePeriod, which starts a new background
 * refreshOverviewTask. That task reads the period's events from the local database, joins them
 * into duty periods, totals block, simulator and dead-head time, counts sectors and landings, and
 * looks up airport coordinates to build map markers and lines. Each progress update copies the
 * running totals into the table and calls drawRoutes, which adds only routes not yet on the map.
 * The map arrives asynchronously in onViewCreated and then draws whatever the task has found so
 * far.
 */
package com.raldatix.dutydroid;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.raldatix.dutydroid.tools.TimeTools;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FragmentStatsOverview extends Fragment
        implements View.OnClickListener, View.OnTouchListener, Dialog_Stats_Period.DialogClickListener {

    /**
     * Bundle key under which newInstance stores the page number that onCreate reads back into
     * mPage.
     */
    public static final String ARG_PAGE = "ARG_PAGE";

    TimeTools myTimeTools=null;
    /**
     * Static so the background task and dialogs can reach it; set in onAttach before any view or
     * task exists, and used for the SQL helpers, TimeTools, alert dialogs and map style loading.
     */
    @SuppressLint("StaticFieldLeak") static Context mCtx;
    /**
     * Preferences file shared with the period dialog: onClickOK reads the chosen period from it
     * and resetPeriodDialog writes its spinner positions back to -1.
     */
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    /**
     * Flipped by toggleFullscreen; true means the stats pane has weight 0 and the map fills the
     * screen.
     */
    boolean bLargeMap=false;

    Button bPeriod,bDateFrom,bDateTo;
    /**
     * Period bounds whose millis updatePeriod passes to the task; a value of zero or less shows
     * the FROM or TILL placeholder, and for the end bound the task treats it as an open end.
     */
    Calendar calFrom=null, calTo=null;
    /**
     * Text for bPeriod, rendered through Html.fromHtml in updatePeriod; reset to "Period" whenever
     * a single date is picked.
     */
    String sPeriodButton="Period";
    /**
     * Filled by the running task and read by onClick to list the entries behind a total;
     * onPreExecute replaces them with fresh lists at the start of each load.
     */
    List<DataClass.EventData> aleSectors, aleLandings, aleBlockPeriods;
    List<DataClass.EventData> aleDeadHeadPeriods, aleSimPeriods;
    /**
     * Preformatted lines of the form "HH:MM - start (details)", mixed with warning lines for duty
     * periods that are too long or too short.
     */
    List<String> alsDutyPeriods;
    List<String> alsDistance;
    /**
     * Events of the last load; null until the first load runs, which onActivityCreated uses to
     * start the default month only once.
     */
    ArrayList<DataClass.EventData> events;
    TextView tvDatabase1, tvDatabase2, tvDutyHours, tvBlockHours, tvDeadHeadHours, tvSimHours, tvHoursOnType, tvSectors, tvLandings, tvTotalDistance, tvTypes;
    TableRow trDatabaseHead,trDatabaseTV,trHoursHead,trDutyHours,trBlockHours,trDeadHeadHours,trSimHours,trHoursOnTypeHead,trHoursOnType,trSectors,trLandings,trTotalDistance,trFlightsHead;
    TableLayout tlOverview;
    LinearLayout llMapFragmentContainer, llInitProgBar;
    RelativeLayout llStats;
    /**
     * Latest task started by updatePeriod; the date and period buttons cancel it, and onMapReady
     * asks it to draw its routes.
     */
    refreshOverviewTask refreshTask;
    static final String LOG_TAG="FrgStOv";
    /**
     * Static and null until onMapReady; every map call in this class checks it first, except
     * shareScreenshot, whose callers check it.
     */
    static GoogleMap googleMap;
    private int mPage;
    /**
     * Set to the most recent instance made by newInstance; the period button handler only logs it.
     */
    static FragmentStatsOverview fragment;
    /**
     * The parent fragment, cast in onCreate and told by toggleFullscreen when the map enters or
     * leaves full screen.
     */
    private removeTabLayoutListener callback;

    public interface removeTabLayoutListener {
        void removeTabLayout(boolean bLargeMap);
    }

    /**
     * Stores the page number as an argument and also remembers the instance in the static field.
     */
    public static FragmentStatsOverview newInstance(int page) {
        fragment = new FragmentStatsOverview();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCtx=context;
        // Prefs and editor are taken here so resetPeriodDialog, called from onActivityCreated, can
        // write without further lookup.
        savedData = this.getActivity().getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
        myTimeTools=new TimeTools(mCtx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is set only by newInstance; creating the fragment another way leaves it
        // null and this line fails.
        mPage = getArguments().getInt(ARG_PAGE);
        try {
            // A parent that does not implement the interface makes the cast throw, and it is
            // rethrown with a clearer message; with no parent fragment the cast of null succeeds
            // and callback stays null.
            callback = (removeTabLayoutListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement removeTabLayoutListener interface");
        }
    }

    /**
     * Background load with parameters (from millis, to millis); progress value 1 marks the last
     * event and 0 any other, and the result is 1 when events were found and 0 otherwise. Totals
     * are written on the worker thread and read on the UI thread in onProgressUpdate; the type map
     * and the route lists are each guarded by a synchronized block on the same object in both
     * places.
     */
    private class refreshOverviewTask extends AsyncTask<Long, Integer, Integer> {

        /**
         * iEntries counts only events that pass the filter in doInBackground, including
         * zero-length C/I entries; the two strings hold the labels of the first and last counted
         * non-C/I events.
         */
        int iEntries=0; String sDateFirstEntry="",sDateLastEntry="";
        long lDutyHours=0,lBlockHours=0,lDeadHeadHours=0,lSimHours=0;
        /**
         * TreeMap from aircraft type to summed block milliseconds, so onProgressUpdate lists the
         * types in sorted key order.
         */
        Map<String,Long> lhmHoursOnType=new TreeMap<>();
        int iSectors=0,iLandings=0;
        float fTotalDistanceKM=0;
        /**
         * Parallel lists: index i in the two marker lists, the polyline list and alPublished all
         * describe the same sector, and alPublished[i] false means that route is not yet on the
         * map.
         */
        List<MarkerOptions> alMarkerOptions1,alMarkerOptions2;
        List<PolylineOptions> alPolylineOptions;
        ArrayList<Boolean> alPublished;
        /**
         * Grows with both ends of every plotted route; drawRoutes builds the camera target from
         * it.
         */
        LatLngBounds.Builder bounds;
        boolean bCancelled=false;
        boolean bAirportsInitialised=false;
        String sProgress="";
        /**
         * 1000*60*30 = 1,800,000 ms added to a duty period whose last event was a flight.
         */
        long lCheckOutAfterFlightEvent=1000*60*30;//CHECK-OUT happens roughly 30min after last flight
        /**
         * 1000*60*60*6 = 21,600,000 ms; a gap longer than this after the current duty end starts a
         * new duty period.
         */
        long lMaxBreakTime=1000*60*60*6;

        @Override
        protected void onPreExecute() {
            // Fresh lists on each run so totals and detail lists of a previous period never mix
            // with the new one.
            alsDutyPeriods=new ArrayList<>();
            aleBlockPeriods=new ArrayList<>();
            aleDeadHeadPeriods=new ArrayList<>();
            aleSimPeriods=new ArrayList<>();
            aleSectors=new ArrayList<>();
            aleLandings=new ArrayList<>();
            alsDistance = new ArrayList<>();
            bounds = new LatLngBounds.Builder();
            alMarkerOptions1=new ArrayList<>();
            alMarkerOptions2=new ArrayList<>();
            alPolylineOptions=new ArrayList<>();
            alPublished=new ArrayList<>();
            // Row listeners are detached while the lists fill; onPostExecute re-attaches them once
            // the load completes, so a cancelled load leaves the rows unclickable until the next
            // one finishes.
            setListeners(null,null);
            // Routes of the previous period are removed from the map; any routes this run finds
            // are added back by drawRoutes.
            if (googleMap!=null) googleMap.clear();
            llInitProgBar.setVisibility(View.GONE);
            tlOverview.setVisibility(View.VISIBLE);
            // Every result row is hidden here, and onProgressUpdate only ever shows rows, so a row
            // appears once its total is above zero.
            trHoursHead.setVisibility(View.GONE);
            trDutyHours.setVisibility(View.GONE);
            trBlockHours.setVisibility(View.GONE);
            trHoursOnTypeHead.setVisibility(View.GONE);
            trHoursOnType.setVisibility(View.GONE);
            trDeadHeadHours.setVisibility(View.GONE);
            trSimHours.setVisibility(View.GONE);
            trFlightsHead.setVisibility(View.GONE);
            trSectors.setVisibility(View.GONE);
            trLandings.setVisibility(View.GONE);
            trTotalDistance.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(Long... millis) {
            // Progress 0 right away makes onProgressUpdate fill the table with zero totals and
            // placeholder dates before the query runs.
            sProgress="query db..";publishProgress(0);
            Integer iReturn=0;
            long lFrom=millis[0];
            long lTo=millis[1];
            // An end of zero or less means no end was chosen: lTo then becomes now plus
            // 1000L*60*60*24*365*100 ms, about 3.15e12 ms; the 1000L keeps that product in long
            // arithmetic.
            long lNow = (new Date()).getTime();
            // case 1: TILL not specified
            if (lTo<=0) lTo=lNow+(1000L*60*60*24*365*100);//100 years from now

            AirportsSQL_OpenFlights FlightAirportsSQL=new AirportsSQL_OpenFlights(mCtx);
            int iAirports=FlightAirportsSQL.nofAirports();
            // More than 1000 rows counts as a loaded airport table; otherwise onPostExecute shows
            // a snackbar, but the lookups below still run and may simply find nothing.
            if (iAirports>1000) {
                bAirportsInitialised=true;
            }else{
                bAirportsInitialised=false;
            }

            SQL sql=new SQL(mCtx);
            // The database is opened, read and closed before the loop, so only the airport helper
            // stays open while events are processed.
            events=sql.getEventListWithoutArrEvents(lFrom,lTo);
            sql.close();

            // With no events the loop is skipped, the airport helper is closed, and onPostExecute
            // shows the "no entries" text.
            if (events!=null && events.size()>0) iReturn=1;
            if (iReturn>0) {
                sProgress="working..";

                long lDutyStart=0;long lDutyEnd=0;
                String sDetails="";
                boolean bLastEntry=false;
                boolean bLastWasFlight=false;
                // Events are processed in list order, and duty periods join consecutive events, so
                // the grouping assumes the query returns them sorted by departure time.
                for (int iEvent=0;iEvent<events.size();iEvent++) {
                    // Cancellation is checked once per event; the break leaves the partial totals,
                    // and AsyncTask then calls onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        log("cancelling asyncTask..");
                        bCancelled=true;
                        break;
                    }

                    DataClass.EventData event=events.get(iEvent);
                    // Label of this event, used for the first/last entry dates and in the log
                    // lines for duty warnings.
                    String sValues=TimeTools.s_Long2Date(event.lDepTime, TimeTools.outputTimeZone)+": "+event.sType+" - "+event.sDetails;
                    // True only on the final index; that pass closes the still open duty period
                    // below.
                    bLastEntry = iEvent>=events.size()-1;
                    boolean bClipArrTime=false;
                    // An event counts if it has a positive duration or is a C/I, and its type is
                    // neither ABS nor H followed by one or two digits; for example "H7" and "H12"
                    // are skipped, while a FLT with equal departure and arrival times is skipped
                    // too.
                    if (((event.lArrTime-event.lDepTime>0 || event.sType.equals("C/I")) && (!event.sType.matches("H\\d{1,2}") && !event.sType.matches("ABS")))) {
                        iEntries++;
                        log("event: " + event.sType + " - " + event.sDetails);
                        if (event.sType.equals("C/I")) {//0 duration
                            // C/I is forced to zero length so it can open or extend a duty period
                            // without adding time of its own.
                            event.lArrTime=event.lDepTime;
                        }

                        //clip arrtime to lTo (e.g. today), if lArrTime is later than lTo
                        if (event.lDepTime<lFrom) event.lDepTime=lFrom;
                        // Times are clipped to the period and written back into the event object,
                        // so the detail dialogs later show clipped times; the flag stops the last
                        // duty period from getting the check-out allowance.
                        if (event.lArrTime>lTo) {
                            event.lArrTime=lTo;
                            bClipArrTime=true;
                        }
                        // Duration after clipping: an event from 22:00 to 02:00 with lTo at 00:00
                        // yields 2 h.
                        long lEventDuration = event.lArrTime - event.lDepTime;

                        if (!event.sType.equals("C/I")) {
                            // C/I entries never set the first or last entry label.
                            if (sDateFirstEntry.isEmpty()) sDateFirstEntry = sValues;
                            sDateLastEntry = sValues;
                        }

                        // Duty Period
                        if (event.lDepTime > (lDutyEnd + lMaxBreakTime)) {//if there is more than 6h between events start a new dutyperiod
                            // A new duty period starts when this event departs more than 6 h after
                            // the current duty end. Because lDutyEnd starts at 0, the first event
                            // always opens one, and this guard skips recording that empty previous
                            // period. For example, with a duty end at 14:00, an event at 19:00
                            // extends the duty, while one at 21:00 starts a new one.
                            if (lDutyEnd > 0) {
                                // Thresholds: 1000*60*60*16 = 57,600,000 ms and 1000*60*60*0.5 =
                                // 1,800,000 ms, the latter compared as a double; a warning line is
                                // added before the period line, not in place of it.
                                long lDuration = lDutyEnd - lDutyStart;

                                // test min/max DutyPeriod length
                                if (lDuration > (1000*60*60*16)) {
                                    log("DutyPeriod > 16h: "+sValues);
                                    alsDutyPeriods.add("warning: found duty period > 16h!");
                                } else if (lDuration < (1000*60*60*0.5) && lDutyEnd > 0) {
                                    log("DutyPeriod < 0.5h: "+sValues);
                                    alsDutyPeriods.add("warning: found duty period < 0.5h!");
                                }

                                // if last event was a flight: check-out takes approx 30min after on-blocks
                                if (bLastWasFlight) {
                                    // bLastWasFlight still refers to the previous event here,
                                    // because it is only updated for this event after the duty
                                    // step; a duty of 7:40 ending with a flight is recorded as
                                    // 8:10.
                                    lDuration = lDuration + lCheckOutAfterFlightEvent;
                                }

                                String sThisDPStartTime=TimeTools.s_Long2Date(lDutyStart, TimeTools.outputTimeZone);
                                // Recorded as duration, start label and the details gathered for
                                // this duty, e.g. "08:10 - <start date> (<details>)".
                                String sDP=TimeTools.s_Long2TimeSpanHHMM(lDuration)+" - "+sThisDPStartTime+" ("+sDetails+")";
                                log("recording dutyperiod: "+sDP);
                                alsDutyPeriods.add(sDP);
                                lDutyHours=lDutyHours + lDuration;
                            }
                            // This event opens the new duty period; its details, or its type when
                            // it has none, seed the summary.
                            lDutyStart=event.lDepTime;
                            lDutyEnd=event.lArrTime;
                            sDetails="";
                            if (!event.sDetails.isEmpty()) sDetails=event.sDetails;//only add short summary "details" instead of long one
                            if (sDetails.isEmpty()) sDetails=event.sType;
                        }else{
                            // A following event within 6 h only moves the end forward, even if it
                            // ends earlier than the current end.
                            lDutyEnd=event.lArrTime;//lDutyEnd as long as shift events follow each other
                            if (!event.sDetails.isEmpty()) sDetails+=", "+event.sDetails;//only add short summary "details" instead of long one
                            // The check reads sDetails after the append above, so in effect the
                            // type is appended only when this event has no details, e.g. adding ",
                            // C/I".
                            if (sDetails.isEmpty() || event.sDetails.isEmpty()) sDetails+=", "+event.sType;
                        }

                        // remember if last event was a flight
                        bLastWasFlight=event.sType.equals("FLT");


                        // if event is FLT|SIM|DHF|TSP
                        if (event.sType.equals("FLT") || event.sType.equals("SIM") || event.sType.equals("DHF") || event.sType.equals("TSP")) {
                            long lDauer = event.lArrTime - event.lDepTime;
                            String sDauer= TimeTools.s_Long2TimeSpanHHMM(lDauer);
                            // calc total hours
                            if (event.sType.equals("FLT")) {
                                // Only FLT, SIM, DHF and TSP add hours: FLT to block hours and its
                                // aircraft type, SIM to sim hours, DHF and TSP to dead-head hours.
                                // All three sums use the clipped duration.
                                lBlockHours = lBlockHours + lEventDuration;
                                aleBlockPeriods.add(event);
                                // An empty aircraft field is replaced in the event itself, so all
                                // such flights share one "(n/a)" entry in the type table.
                                if (event.sAC.isEmpty()) event.sAC="(n/a)";
                                // Locked because onProgressUpdate copies this map on the UI thread
                                // while the loop may be adding to it.
                                synchronized (lhmHoursOnType) {
                                // Accumulates per type: two 2 h flights on the same type give 4 h
                                // for that key.
                                if (lhmHoursOnType.containsKey(event.sAC)) {
                                    long lca = lhmHoursOnType.get(event.sAC);
                                    lca+=lEventDuration;
                                    lhmHoursOnType.put(event.sAC, lca);
                                }else {
                                    lhmHoursOnType.put(event.sAC, lEventDuration);
                                }
                                }
                            } else if (event.sType.equals("SIM")) {
                                lSimHours = lSimHours + lEventDuration;
                                aleSimPeriods.add(event);
                            } else if (event.sType.equals("DHF") || event.sType.equals("TSP")) {
                                lDeadHeadHours = lDeadHeadHours + lEventDuration;
                                aleDeadHeadPeriods.add(event);
                            }

                        }
                        // Sectors include dead-head flights, so a DHF counts as a sector and adds
                        // distance, but adds no block hours.
                        if (event.sType.equals("FLT") || event.sType.equals("DHF")) {
                            iSectors++;
                            aleSectors.add(event);
                            // Landings are counted from the remark text, case-insensitively, not
                            // from the event type.
                            if (event.sRemark.toLowerCase().contains("landing")) {
                                iLandings++;
                                aleLandings.add(event);
                            }

                            // Both airports must be found in the airport table; otherwise the
                            // sector is still counted but adds no distance, marker or line.
                            String sStartICAO=AirportInfo.removePrefix(event.sDepPlace);
                            String sEndICAO=AirportInfo.removePrefix(event.sArrPlace);
                            TreeMap tmStart=FlightAirportsSQL.getAirportDetails(sStartICAO);
                            TreeMap tmEnd=FlightAirportsSQL.getAirportDetails(sEndICAO);
                            if (tmStart!=null && tmStart.size()>0 && tmEnd!=null && tmEnd.size()>0) {
                                try {
                                    LatLng llPosCurrent;
                                    String sKey = (String) tmStart.get("Name");
                                    // Coordinates come back as strings; commas become dots so
                                    // values written with a decimal comma still parse, and a parse
                                    // failure or missing key falls to the catch below, dropping
                                    // only this sector's route and distance.
                                    llPosCurrent=new LatLng(Float.parseFloat(((String) tmStart.get("Latitude")).replace(",", ".")), Float.parseFloat(((String) (tmStart.get("Longitude"))).replace(",", ".")));

                                    LatLng llPosLast;
                                    String sKey2 = (String) tmEnd.get("Name");
                                    llPosLast=new LatLng(Float.parseFloat(((String) tmEnd.get("Latitude")).replace(",", ".")), Float.parseFloat(((String) (tmEnd.get("Longitude"))).replace(",", ".")));

                                    float[] results=new float[1];
                                    // distanceBetween writes the distance in metres into
                                    // results[0], so fTotalDistanceKM accumulates metres here;
                                    // onProgressUpdate divides by 1000 and 1852 for km and NM.
                                    Location.distanceBetween(llPosCurrent.latitude,llPosCurrent.longitude,llPosLast.latitude,llPosLast.longitude,results);
                                    fTotalDistanceKM+=results[0];

                                    // A detail line such as 5,556,000 m giving "5,556km/3,000NM -
                                    // <event>", grouped with the default locale's separator.
                                    String sDistance=String.format("%,.0f", results[0] / 1000)+"km/"+String.format("%,.0f", results[0] / 1852) +"NM"+" - "+event.toShortStringFormat(TimeTools.outputTimeZone);
                                    alsDistance.add(sDistance);

                                    Random rGeneratorR = new Random();
                                    Random rGeneratorG = new Random();
                                    Random rGeneratorB = new Random();
                                    int r= rGeneratorR.nextInt(256);
                                    int g= rGeneratorG.nextInt(256);
                                    int b= rGeneratorB.nextInt(256);
                                    // Each line gets a random opaque colour with red, green and
                                    // blue each drawn from 0 to 255.
                                    int color = Color.argb(255, r, g, b);

                                    // Both ends use the default marker at hue 210; the title is
                                    // the airport name from the lookup.
                                    MarkerOptions mCurrent = new MarkerOptions().position(llPosCurrent).title(sKey)
                                            .icon(BitmapDescriptorFactory.defaultMarker(210));
                                    MarkerOptions mLast = new MarkerOptions().position(llPosLast).title(sKey2)
                                            .icon(BitmapDescriptorFactory.defaultMarker(210));
                                    PolylineOptions polylineFinal = new PolylineOptions()
                                            .geodesic(true)
                                            .add(llPosCurrent, llPosLast)
                                            .width(5)
                                            .color(color);
                                    // All five updates happen under one lock, so drawRoutes on the
                                    // UI thread never sees lists of different lengths or bounds
                                    // without their route.
                                    synchronized (alPublished) {
                                    alMarkerOptions1.add(mCurrent);
                                    alMarkerOptions2.add(mLast);
                                    alPolylineOptions.add(polylineFinal);
                                    alPublished.add(false);
                                    bounds.include(llPosCurrent);
                                    bounds.include(llPosLast);
                                    }
                                }catch (Exception e) {
                                    log("caught Exception: "+e.getMessage());
                                    log("for "+iEvent+": "+event.sType+" - "+event.sDetails);
                                }
                            }


                        }
                    }
                    // The final event closes the open duty period even if that event itself failed
                    // the filter; unlike the in-loop case, the 30 min check-out is skipped when
                    // the last event was clipped at lTo.
                    if (bLastEntry) {
                        // Only logged; the end was already clipped to lTo when the event was
                        // counted.
                        if (lDutyEnd > lTo) log("Duty Period Ends later than lTo: " + myTimeTools.Long2ddMMyyHHmm(lDutyEnd));
                        if (lDutyEnd > 0) {
                            long lDuration = lDutyEnd - lDutyStart;

                            // test min/max DutyPeriod length
                            if (lDuration > (1000*60*60*16)) {
                                log("DutyPeriod > 16h: "+sValues);
                                alsDutyPeriods.add("warning: found duty period > 16h!");
                            } else if (lDuration < (1000*60*60*0.5) && lDutyEnd > 0) {
                                log("DutyPeriod < 0.5h: "+sValues);
                                alsDutyPeriods.add("warning: found duty period < 1h!");
                            }

                            // if last event was a flight: check-out takes approx 30min after on-blocks, except if event was clipped to activity-period, e.g. "today"
                            if (bLastWasFlight && !bClipArrTime) {
                                lDuration = lDuration + lCheckOutAfterFlightEvent;
                            }

                            String sThisDPStartTime=TimeTools.s_Long2Date(lDutyStart, TimeTools.outputTimeZone);
                            String sDP=TimeTools.s_Long2TimeSpanHHMM(lDuration)+" - "+sThisDPStartTime+" ("+sDetails+")";
                            log("recording dutyperiod: "+sDP);
                            alsDutyPeriods.add(sDP);
                            lDutyHours=lDutyHours + lDuration;
                        }
                        // Progress 1 tells onProgressUpdate to show the last entry date; every
                        // earlier event publishes 0, so the table refreshes once per event.
                        sProgress="";publishProgress(1);
                    }else{
                        publishProgress(0);
                    }
                }
            }
            FlightAirportsSQL.close();

            return iReturn;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Only the final event publishes 1, so a load cancelled earlier keeps the placeholder
            // last date.
            boolean bLastEntry=progress[0]>0;
            String sTempDateFirst = "--/--/----";
            String sTempDateLast = "--/--/----";
            if (!sDateFirstEntry.isEmpty()) sTempDateFirst = sDateFirstEntry;
            if (bLastEntry) sTempDateLast = sDateLastEntry;

            String sHoursOnType="";
            String sTypes="";
            Map<String,Long> lhmSorted;
            // The map is copied under its lock, so the loop that follows reads a stable snapshot.
            synchronized (lhmHoursOnType) {
                lhmSorted=new TreeMap<>(lhmHoursOnType);
            }
            // Builds two strings with one line per type, e.g. "A320:\nB737:" and "12:30\n04:10",
            // so the two text views line up row by row.
            for (Map.Entry<String, Long> entry : lhmSorted.entrySet()) {
                String sType=entry.getKey();
                Long lDuration = entry.getValue();
                if (!sTypes.isEmpty()) {
                    sTypes+="\n";
                    sHoursOnType+="\n";
                }
                sTypes+=sType+":";
                sHoursOnType+=TimeTools.s_Long2TimeSpanHHMM(lDuration);
            }

            tvDatabase1.setText("DB Entries:\nFirst Entry:\nLast Entry:");
            tvDatabase2.setText(""+iEntries+"\n"+sTempDateFirst+"\n"+sTempDateLast);
            tvDutyHours.setText(TimeTools.s_Long2TimeSpanHHMM(lDutyHours));
            tvBlockHours.setText(TimeTools.s_Long2TimeSpanHHMM(lBlockHours));
            tvTypes.setText(sTypes);
            tvHoursOnType.setText(sHoursOnType);
            tvDeadHeadHours.setText(TimeTools.s_Long2TimeSpanHHMM(lDeadHeadHours));
            tvSimHours.setText(TimeTools.s_Long2TimeSpanHHMM(lSimHours));
            tvSectors.setText(""+iSectors);
            tvLandings.setText(""+iLandings);
            // Metres are rounded to whole kilometres and nautical miles (1852 m each).
            tvTotalDistance.setText(String.format("%,d", Math.round(fTotalDistanceKM / 1000))+" km / "+String.format("%,d",Math.round(fTotalDistanceKM / 1852))+" NM");

            // Rows are shown as their totals turn positive; the hours-on-type rows depend on the
            // type string, so a single zero-length flight is enough to show them.
            if (lDutyHours>0 || lBlockHours>0 || lDeadHeadHours>0 || lSimHours>0) {
                trHoursHead.setVisibility(View.VISIBLE);
                if (lDutyHours>0) trDutyHours.setVisibility(View.VISIBLE);
                if (lBlockHours>0) trBlockHours.setVisibility(View.VISIBLE);
                if (!sHoursOnType.isEmpty()) {
                    trHoursOnTypeHead.setVisibility(View.VISIBLE);
                    trHoursOnType.setVisibility(View.VISIBLE);
                }
                if (lDeadHeadHours>0) trDeadHeadHours.setVisibility(View.VISIBLE);
                if (lSimHours>0) trSimHours.setVisibility(View.VISIBLE);
            }
            if (iSectors>0 || iLandings>0 || fTotalDistanceKM>0) {
                trFlightsHead.setVisibility(View.VISIBLE);
                if (iSectors > 0) trSectors.setVisibility(View.VISIBLE);
                if (iLandings > 0) trLandings.setVisibility(View.VISIBLE);
                if (fTotalDistanceKM > 0) trTotalDistance.setVisibility(View.VISIBLE);
            }

            // Drawing on every update lets routes appear while the load is still running;
            // drawRoutes skips routes already on the map.
            drawRoutes();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs only for a load that was not cancelled. Result 0 replaces the database lines
            // with the no-entries text; otherwise a final draw happens and the row listeners are
            // re-attached.
            if (result<=0) {
                String sNoData="0 (no entries found)";
                tvDatabase1.setText("DB Entries:");
                tvDatabase2.setText(sNoData);
            }else{
                drawRoutes();
                setListeners(onClickThis,onTouchThis);
            }
            // Shown whenever the airport table had 1000 rows or fewer, whether or not events were
            // found.
            if (!bAirportsInitialised) {
                final Snackbar bar = Snackbar.make(bPeriod, "Could not initialise the Airports Database", Snackbar.LENGTH_LONG).setAction("Action", null);
                bar.show();
            }
        }

        /**
         * Repeatedly takes the first unpublished index, adds its two markers and line, and marks
         * it published, then moves the camera to fit every route gathered so far. With the map
         * still null nothing is marked, so a later call from onMapReady draws the whole backlog.
         * The lock is held for the whole loop, so the worker waits here when it adds a route.
         */
        void drawRoutes() {
            int iIndex=-1;
            if (googleMap == null) log("drawRoutes: map==null!");
            if (googleMap != null) {
                synchronized (alPublished) {
                while (alPublished.indexOf(false)>=0) {
                    iIndex=alPublished.indexOf(false);
                    googleMap.addMarker(alMarkerOptions1.get(iIndex));
                    googleMap.addMarker(alMarkerOptions2.get(iIndex));
                    googleMap.addPolyline(alPolylineOptions.get(iIndex));
                    alPublished.set(iIndex,true);
                    // At least one route has just been added, so the builder holds points and
                    // build() has something to enclose.
                    if (bounds != null && alPublished.size()>0) {
                        LatLngBounds bound = bounds.build();
                        int width = getResources().getDisplayMetrics().widthPixels;
                        int height = getResources().getDisplayMetrics().heightPixels;
                        // Padding is 72 percent of the screen width in pixels: 1080 px wide gives
                        // (int) 777.6 = 777 px.
                        int padding = (int) (width * 0.72);
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bound, width, height, padding);
                        if (googleMap != null) {
                            // An exception from the camera call is only logged, and the remaining
                            // routes are still drawn.
                            try {
                                googleMap.animateCamera(cu);
                            }catch(Exception e) {
                                log(e.getMessage());
                                log(e.getLocalizedMessage());
                            }
                        }
                    }
                }
                }
            }
        }

        /**
         * The same listener pair is set on each detail row; passing null for both, as onPreExecute
         * does, detaches them.
         */
        void setListeners(View.OnClickListener onClickThis, View.OnTouchListener onTouchThis) {
            trDutyHours.setOnClickListener(onClickThis);
            trDutyHours.setOnTouchListener(onTouchThis);
            trBlockHours.setOnClickListener(onClickThis);
            trBlockHours.setOnTouchListener(onTouchThis);
            trDeadHeadHours.setOnClickListener(onClickThis);
            trDeadHeadHours.setOnTouchListener(onTouchThis);
            trSimHours.setOnClickListener(onClickThis);
            trSimHours.setOnTouchListener(onTouchThis);
            trSectors.setOnClickListener(onClickThis);
            trSectors.setOnTouchListener(onTouchThis);
            trLandings.setOnClickListener(onClickThis);
            trLandings.setOnTouchListener(onTouchThis);
            trTotalDistance.setOnClickListener(onClickThis);
            trTotalDistance.setOnTouchListener(onTouchThis);
        }
    }

    FloatingActionButton fabMenu,fab3;
    /**
     * True while the three small buttons stand raised above the menu button; openFabMenu and
     * closeFabMenu check and flip it.
     */
    boolean isFABOpen=false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_stats_overview, container, false);
        // With the options menu turned off, onCreateOptionsMenu and onOptionsItemSelected are not
        // called for this fragment.
        setHasOptionsMenu(false);

        llMapFragmentContainer=view.findViewById(R.id.mapFragmentContainer);
        llStats=view.findViewById(R.id.rlStats);
        llInitProgBar=view.findViewById(R.id.llInitProgBar);
        tlOverview=view.findViewById(R.id.tlOverview);
        bPeriod=view.findViewById(R.id.bPeriod);
        bDateFrom=view.findViewById(R.id.bDateFrom);
        bDateTo=view.findViewById(R.id.bDateTo);
        trDatabaseHead=view.findViewById(R.id.trDatabaseHead);
        trDatabaseTV=view.findViewById(R.id.trDatabaseTV);
        tvDatabase1=(TextView)view.findViewById(R.id.tvDatabase1);
        tvDatabase2=(TextView)view.findViewById(R.id.tvDatabase2);
        trHoursHead=view.findViewById(R.id.trHoursHead);
        trDutyHours=view.findViewById(R.id.trDutyHours);
        trBlockHours=view.findViewById(R.id.trBlockHours);
        trDeadHeadHours=view.findViewById(R.id.trDeadHeadHours);
        trSimHours=view.findViewById(R.id.trSimHours);
        tvDutyHours=(TextView)view.findViewById(R.id.tvDutyHours);
        tvBlockHours=(TextView)view.findViewById(R.id.tvBlockHours);
        tvDeadHeadHours=(TextView)view.findViewById(R.id.tvDeadHeadHours);
        tvSimHours=(TextView)view.findViewById(R.id.tvSimHours);
        trHoursOnTypeHead=view.findViewById(R.id.trHoursOnTypeHead);
        trHoursOnType=view.findViewById(R.id.trHoursOnType);
        tvTypes=(TextView)view.findViewById(R.id.tvTypes);
        tvHoursOnType=(TextView)view.findViewById(R.id.tvHoursOnType);
        trFlightsHead=view.findViewById(R.id.trFlightsHead);
        trSectors=view.findViewById(R.id.trSectors);
        trLandings=view.findViewById(R.id.trLandings);
        trTotalDistance=view.findViewById(R.id.trTotalDistance);
        tvSectors=(TextView)view.findViewById(R.id.tvSectors);
        tvLandings=(TextView)view.findViewById(R.id.tvLandings);
        tvTotalDistance=(TextView)view.findViewById(R.id.tvTotalDistance);
        fabMenu=view.findViewById(R.id.fab_menu);
        fabStyle=view.findViewById(R.id.fabStyle);
        fabShare=view.findViewById(R.id.fabShare);
        fab3=view.findViewById(R.id.fab3);

        // Saved so the task can hand this fragment to setListeners when it re-attaches the row
        // listeners.
        onClickThis=this;
        onTouchThis=this;
        return view;
        }
    FloatingActionButton fabStyle,fabShare;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both bounds start at the current time; the first-load block below replaces them with the
        // current month.
        calFrom=Calendar.getInstance(TimeTools.outputTimeZone);
        calTo=Calendar.getInstance(TimeTools.outputTimeZone);
        resetPeriodDialog();

        // The table stays hidden until the first load starts at the end of this method.
        tlOverview.setVisibility(View.GONE);
        trHoursHead.setVisibility(View.GONE);
        trDutyHours.setVisibility(View.GONE);
        trBlockHours.setVisibility(View.GONE);
        trDeadHeadHours.setVisibility(View.GONE);
        trSimHours.setVisibility(View.GONE);
        trFlightsHead.setVisibility(View.GONE);
        trSectors.setVisibility(View.GONE);
        trLandings.setVisibility(View.GONE);
        trTotalDistance.setVisibility(View.GONE);

        bDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the running load; cancel(true) also interrupts the worker thread, and the
                // new date then starts a fresh load via updatePeriod.
                if (refreshTask!=null) refreshTask.cancel(true);
                Calendar calTemp = Calendar.getInstance(TimeTools.outputTimeZone);
                calTemp.setTimeInMillis(calFrom.getTimeInMillis());
                // The picker opens on the current start date, pulled back to the end date when it
                // lies after it, so the dialog does not suggest a start past the end.
                if (calTemp == null || calTemp.getTimeInMillis()<=0) calTemp = Calendar.getInstance(TimeTools.outputTimeZone);
                if (calTo!=null && calTo.getTimeInMillis()>0) {
                    if (calTemp.getTimeInMillis()>calTo.getTimeInMillis()) {
                        calTemp.setTimeInMillis(calTo.getTimeInMillis());
                    }
                }
                // DatePickerDialog months are zero-based like Calendar.MONTH, so the fields pass
                // through unchanged.
                DatePickerDialog dpdTemp = new DatePickerDialog(getActivity(), odslFrom, calTemp.get(Calendar.YEAR),
                        calTemp.get(Calendar.MONTH), calTemp.get(Calendar.DAY_OF_MONTH));
                dpdTemp.setOnCancelListener(oclFrom);
                dpdTemp.show();
            }
        });

        bDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshTask!=null) refreshTask.cancel(true);
                Calendar calTemp = Calendar.getInstance(TimeTools.outputTimeZone);
                // The end picker opens on the current end date, moved forward to the start date
                // when that lies after it.
                calTemp.setTimeInMillis(calTo.getTimeInMillis());
                if (calTemp == null || calTemp.getTimeInMillis()<=0) calTemp = Calendar.getInstance(TimeTools.outputTimeZone);
                if (calFrom!=null) {
                    if (calFrom.getTimeInMillis()>calTemp.getTimeInMillis()) {
                        calTemp.setTimeInMillis(calFrom.getTimeInMillis());
                    }
                }
                DatePickerDialog dpdTemp = new DatePickerDialog(getActivity(), odslTo, calTemp.get(Calendar.YEAR),
                        calTemp.get(Calendar.MONTH), calTemp.get(Calendar.DAY_OF_MONTH));
                dpdTemp.setOnCancelListener(oclTo);
                dpdTemp.show();
            }
        });

        bPeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (refreshTask!=null) refreshTask.cancel(true);

                // Finds the page host by its tag, then this page through the ViewPager's default
                // child tag "android:switcher:<pager id>:<position>", so the dialog's target is
                // the page now on screen.
                FragmentManager fm=getActivity().getSupportFragmentManager();
                Fragment pageFragment = ((FragmentManager) (fm)).findFragmentByTag(Activity_Main.fragmentTAGS[5]);
                FragmentManager childFm = pageFragment.getChildFragmentManager();

                ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.viewpager);
                FragmentStatsOverview fragment2 = (FragmentStatsOverview) childFm.findFragmentByTag("android:switcher:" + R.id.viewpager + ":"+viewPager.getCurrentItem());//get Fragment
                if (fragment==null) {
                    log("fragment==null!");
                }else{
                    log(" fragment tag: " + fragment.getTag() + " id: " + fragment.getId());
                }
                log("childfrag tag: " + fragment2.getTag() + " id: " + fragment2.getId());

                Dialog_Stats_Period periodDialog = new Dialog_Stats_Period();
                // The dialog reports back through the target fragment's DialogClickListener, which
                // lands in onClickOK.
                periodDialog.setTargetFragment(fragment2, 0);
                periodDialog.show(childFm, "dialog");

            }
        });

        fabMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button toggles the menu open and shut.
                if(!isFABOpen){
                    openFabMenu();
                }else{
                    closeFabMenu();
                }
            }
        });

        fabStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap!=null) {
                    // Both small buttons need the map and close the menu whether or not the action
                    // could run.
                    dialogChooseMapStyle();
                }else{
                    Snackbar.make(getActivity().findViewById(R.id.mapFragmentContainer), "map not available yet..", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                closeFabMenu();
            }
        });

        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap!=null) {
                    shareScreenshot();
                }else{
                    Snackbar.make(getActivity().findViewById(R.id.mapFragmentContainer), "map not available yet..", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                closeFabMenu();
            }
        });

        // First load only. With no results yet, the period defaults to the current month. The
        // load does not wait for the map (where no map renderer is, the map never gets ready);
        // onMapReady draws the routes found so far.
        if (events == null) {

            // Start of the current month at 00:00:00.000 in the output time zone; adding one month
            // gives the exclusive end, and in December that rolls into January of the next year.
            Calendar calTemp = Calendar.getInstance(TimeTools.outputTimeZone);
            calTemp.set(Calendar.DAY_OF_MONTH,1);
            calTemp.set(Calendar.HOUR_OF_DAY,0);
            calTemp.set(Calendar.MINUTE,0);
            calTemp.set(Calendar.SECOND,0);
            calTemp.set(Calendar.MILLISECOND,0);
            calFrom=Calendar.getInstance(TimeTools.outputTimeZone);
            calFrom.setTimeInMillis(calTemp.getTimeInMillis());
            //we need to remember new period button (start) string:
            sPeriodButton=calFrom.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)+" "+calFrom.get(Calendar.YEAR);
            calTemp.add(Calendar.MONTH,1);
            calTo=Calendar.getInstance(TimeTools.outputTimeZone);
            calTo.setTimeInMillis(calTemp.getTimeInMillis());

            llInitProgBar.setVisibility(View.GONE);
            tlOverview.setVisibility(View.VISIBLE);
            // Starts the first load at once instead of waiting for the map.
            updatePeriod();
        }
    }

    /**
     * The three buttons rise by increasing dimension offsets so they stack above the menu button;
     * the guard stops repeated animations.
     */
    void openFabMenu(){
        if (!isFABOpen) {
            isFABOpen = true;
            fabStyle.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
            fabShare.animate().translationY(-getResources().getDimension(R.dimen.standard_105));
            fab3.animate().translationY(-getResources().getDimension(R.dimen.standard_155));
        }
    }

    /**
     * Returns all three buttons to their resting place; does nothing when the menu is already
     * shut.
     */
    void closeFabMenu(){
        if (isFABOpen) {
            isFABOpen = false;
            fabStyle.animate().translationY(0);
            fabShare.animate().translationY(0);
            fab3.animate().translationY(0);
        }
    }


    /**
     * Called by the period dialog after it has saved its choice in preferences; a missing bound
     * reads as 0, which shows the FROM or TILL placeholder and, for the end, an open period.
     */
    @Override
    public void onClickOK() {
        long lPeriodFrom=savedData.getLong("statsperiodfrom",0);
        long lPeriodTo=savedData.getLong("statsperiodto",0);
        sPeriodButton=savedData.getString("statsperiodbuttonstring","PERIOD");
        calFrom=Calendar.getInstance(TimeTools.outputTimeZone);
        calFrom.setTimeInMillis(lPeriodFrom);
        calTo=Calendar.getInstance(TimeTools.outputTimeZone);
        calTo.setTimeInMillis(lPeriodTo);
        updatePeriod();
    }

    /**
     * Clears the period dialog's remembered month and year positions with a synchronous commit and
     * restores the plain button text; called whenever a single date is picked by hand.
     */
    void resetPeriodDialog() {
        sp_editor.putInt("statsperiodspmonthposition", -1);
        sp_editor.putInt("statsperiodspyearposition", -1);
        sp_editor.commit();
        sPeriodButton="Period";
    }


    /**
     * Sets the start to midnight of the chosen day, changing calFrom in place, then reloads.
     */
    DatePickerDialog.OnDateSetListener odslFrom = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calFrom.set(Calendar.MILLISECOND, 0);
            calFrom.set(Calendar.YEAR, year);
            calFrom.set(Calendar.MONTH, monthOfYear);
            calFrom.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            calFrom.set(Calendar.HOUR_OF_DAY, 0);
            calFrom.set(Calendar.MINUTE, 0);
            calFrom.set(Calendar.SECOND, 0);

            resetPeriodDialog();

            updatePeriod();
        }
    };

    DialogInterface.OnCancelListener oclFrom=new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            //if pressing cancel nothing should happen
        }
    };

    /**
     * Sets the end to midnight of the chosen day, so lTo is the start of that day and later event
     * times are clipped to it by the task.
     */
    DatePickerDialog.OnDateSetListener odslTo = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calTo.set(Calendar.MILLISECOND, 0);
            calTo.set(Calendar.YEAR, year);
            calTo.set(Calendar.MONTH, monthOfYear);
            calTo.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            calTo.set(Calendar.HOUR_OF_DAY, 0);
            calTo.set(Calendar.MINUTE, 0);
            calTo.set(Calendar.SECOND, 0);

            resetPeriodDialog();

            updatePeriod();
        }
    };

    DialogInterface.OnCancelListener oclTo=new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            //if pressing cancel nothing should happen
        }
    };

    /**
     * Greys the row on ACTION_DOWN and clears it on any other action, moves included; returning
     * false lets the click still be delivered.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(getResources().getColor(R.color.grey300));
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
        }
        v.invalidate();
        return false;
    }

    /**
     * Maps the row id to either a list of text lines or a list of events; text lines are shown as
     * they are, events as "duration - short event text", with the duration left out when it is
     * zero or less.
     */
    @Override
    public void onClick(View view) { //called for the table rows registered in setListeners
        log("onClick: "+view.getId());
        int iTitle=view.getId();
        List<DataClass.EventData> aleWorking = null;
        List<String> alsWorking = null;
        String sTitle="";
        switch (iTitle) {
            case R.id.trDutyHours:
                alsWorking = alsDutyPeriods;
                sTitle = "DutyHours";
                break;
            case R.id.trBlockHours:
                aleWorking = aleBlockPeriods;
                sTitle = "BlockHours";
                break;
            case R.id.trHoursOnType:
                sTitle = "Hours On Type";
                break;
            case R.id.trDeadHeadHours:
                aleWorking = aleDeadHeadPeriods;
                sTitle = "DeadHead";
                break;
            case R.id.trSimHours:
                aleWorking = aleSimPeriods;
                sTitle = "SimHours";
                break;
            case R.id.trSectors:
                aleWorking = aleSectors;
                sTitle = "Sectors";
                break;
            case R.id.trLandings:
                aleWorking = aleLandings;
                sTitle = "Landings";
                break;
            case R.id.trTotalDistance:
                alsWorking = alsDistance;
                sTitle="TotalDistance";
                break;
        }

        String sAlDi="";
        if (alsWorking!=null && !alsWorking.isEmpty()) {
            for (String sel : alsWorking) {
                if (!sAlDi.isEmpty()) sAlDi=sAlDi+"\n";
                sAlDi=sAlDi+sel;
            }
        }else if (aleWorking!=null && !aleWorking.isEmpty()) {
            for (DataClass.EventData ed : aleWorking) {
                if (!sAlDi.isEmpty()) sAlDi=sAlDi+"\n";
                long lDauer = ed.lArrTime - ed.lDepTime;
                if (lDauer>0) sAlDi=sAlDi+TimeTools.s_Long2TimeSpanHHMM(lDauer);
                sAlDi=sAlDi+" - "+ed.toShortStringFormat(TimeTools.outputTimeZone);
            }
        }

        // With no entries no dialog is shown.
        if (sAlDi.isEmpty()) {
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(sTitle);
            builder.setMessage(sAlDi);
            builder.setIcon(R.drawable.ic_equalizer_black_36dp);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    View.OnClickListener onClickThis;
    View.OnTouchListener onTouchThis;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the stats menu only while the navigation drawer is closed.
        if(!Activity_Main.drawer.isDrawerOpen(GravityCompat.START)) {
            inflater.inflate(R.menu.stats, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The only item handled here opens the map style chooser; anything else goes to the
        // default handling.
        if (item.getItemId()==R.id.action_ChooseMapStlye) {
            dialogChooseMapStyle();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers nine choices: indexes 0 to 3 set the built-in map types, and 4 to 8 set the normal
     * type plus a style loaded from a raw resource.
     */
    void dialogChooseMapStyle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Choose Map Style");
        builder.setIcon(R.drawable.ic_layers_vector);
        builder.setIcon(getResources().getDrawable(R.drawable.ic_layers_vector));

        View title = getActivity().getLayoutInflater().inflate(R.layout.alertdialog_title, null);
        builder.setCustomTitle(title);
        TextView tvTitle=title.findViewById(R.id.tvTitle);
        tvTitle.setText("Choose Map Style");
        ImageView ivTitle=title.findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.drawable.ic_layers_vector);

        CharSequence[] items=new CharSequence[9];
        items[0]="Normal";
        items[1]="Satellite";
        items[2]="Terrain";
        items[3]="Hybrid";
        items[4]="Silver";
        items[5]="Retro";
        items[6]="Dark";
        items[7]="Night";
        items[8]="Aubergine";
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the selected item
                dialog.dismiss();
                // The map is checked again because it may still be null when the chooser is opened
                // from the options menu.
                if (googleMap!=null) {
                    switch (which) {
                        case 0:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            break;
                        case 1:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            break;
                        case 2:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                            break;
                        case 3:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            break;
                        case 4:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mCtx, R.raw.map_style_silver));
                            break;
                        case 5:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mCtx, R.raw.map_style_retro));
                            break;
                        case 6:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mCtx, R.raw.map_style_dark));
                            break;
                        case 7:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mCtx, R.raw.map_style_night));
                            break;
                        case 8:
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mCtx, R.raw.map_style_aubergine));
                            break;
                    }
                } else {
                    Snackbar.make(getActivity().findViewById(R.id.mapFragmentContainer), "map not available yet..", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        });
        builder.show();
    }



    /**
     * Full-screen map sets the stats pane weight to 0, hides the action bar and enters sticky
     * immersive mode; the other state restores weight 3, the action bar and a layout that extends
     * under the system bars. The parent is then told so it can hide or show its tabs; callback
     * must be set by then.
     */
    void toggleFullscreen() {
        bLargeMap=!bLargeMap;
        Window window = getActivity().getWindow();
        View decorView = window.getDecorView();
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llStats.getLayoutParams();

        if (bLargeMap) {
            //map
            params.weight = 0;
            if (supportActionBar != null) supportActionBar.hide();
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            int iVis = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(iVis);
        } else {
            //stats
            params.weight = 3;
            if (supportActionBar != null) supportActionBar.show();
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            int iVis = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(iVis);
        }
        llStats.setLayoutParams(params);

        callback.removeTabLayout(bLargeMap);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // Reuses the map fragment found by tag after a recreation, so it is not added twice.
        SupportMapFragment fragment = (SupportMapFragment) fm.findFragmentByTag("mapFragment");
        if (fragment == null) {
            fragment = new SupportMapFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.mapFragmentContainer, fragment, "mapFragment");
            ft.commit();
            // Runs the add at once so the fragment is attached before getMapAsync is called on it.
            fm.executePendingTransactions();
        }

        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Runs on the main thread once the map is ready; the map becomes available to
                // every path that checks googleMap.
                googleMap=map;
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setTiltGesturesEnabled(true);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Any tap on the map toggles between the stats layout and full screen.
                        toggleFullscreen();
                    }
                });
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {

                    }
                });
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {

                    }
                });

                // The routes found before the map was ready are drawn now.
                if (refreshTask != null) refreshTask.drawRoutes();
            }
        });

    }

    void updatePeriod() {
        log("updatePeriod");
        // A null calendar passes 0, which the task treats as no lower bound or as an open end.
        long lPeriodFrom=0;long lPeriodTo=0;
        if (calFrom!=null) lPeriodFrom=calFrom.getTimeInMillis();
        if (calTo!=null) lPeriodTo=calTo.getTimeInMillis();
        String sDateFrom="FROM";String sDateTo="TILL";
        if (calFrom!=null && calFrom.getTimeInMillis()>0) sDateFrom=TimeTools.s_Long2Date(lPeriodFrom, TimeTools.outputTimeZone);
        if (calTo!=null && calTo.getTimeInMillis()>0) sDateTo=TimeTools.s_Long2Date(lPeriodTo, TimeTools.outputTimeZone);
        bDateFrom.setText(sDateFrom);
        bDateTo.setText(sDateTo);
        // Html.fromHtml lets the saved period text carry simple markup.
        bPeriod.setText(Html.fromHtml(sPeriodButton));

        // An AsyncTask instance can run only once, so each period change creates a new one;
        // replacing refreshTask also makes onMapReady draw from the latest load.
        refreshTask=new refreshOverviewTask();
        refreshTask.execute(lPeriodFrom,lPeriodTo);
    }

    /**
     * Takes a map snapshot asynchronously, writes it as MapScreenshot.png under a DutyDroid folder
     * of external storage, replacing any earlier file, and shares it through a FileProvider
     * chooser. googleMap must be non-null; both callers check this.
     */
    void shareScreenshot() {
        log("");
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap;
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                bitmap = snapshot;
                String sDir_DutyDroid="/DutyDroid/";
                String sScreenshotFilename="MapScreenshot.png";
                String sDir=Environment.getExternalStorageDirectory().toString() + sDir_DutyDroid;
                File directory = new File(sDir);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                File file=new File(sDir,sScreenshotFilename);
                try {
                    FileOutputStream fout=new FileOutputStream(file);
                    // The text is drawn onto the snapshot bitmap itself, in the top-left corner at
                    // (25, 25), before it is written.
                    Canvas c = new Canvas(bitmap);

                    Paint paint2 = new Paint();
                    paint2.setColor(mCtx.getResources().getColor(R.color.colorPrimary));
                    paint2.setTextAlign(Paint.Align.LEFT);
                    paint2.setTextSize(20);
                    paint2.setTypeface(Typeface.DEFAULT_BOLD);
                    paint2.setShadowLayer(5.0f, 0.0f, 0.0f, mCtx.getResources().getColor(R.color.white));
                    paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

                    c.drawText("www.crewstats.example", 25, 25, paint2);

                    // PNG is lossless, so the quality value 85 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 85, fout);


                    fout.flush();fout.close();
                }catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(getActivity().findViewById(R.id.mapFragmentContainer), "error saving screenshot..", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                // Sharing depends only on a non-empty file being present at that path, not on
                // whether this write succeeded.
                if (file.exists() && file.length()>0) {
                    // The authority string must match a FileProvider declared in the app manifest,
                    // or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", file);

                    Intent shareIntent=new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/png");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(shareIntent,"Share Map"));
                }else{
                    Snackbar.make(getActivity().findViewById(R.id.mapFragmentContainer), "error loading screenshot..", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        };
        googleMap.snapshot(callback);
    }

    /**
     * Every message goes to the shared app log under the "FrgStOv" tag.
     */
    public void log(String s) {
        Activity_Main.writelog(LOG_TAG,s);
    }

}
