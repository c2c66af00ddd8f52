/*
 * Checks the flight statistics screens end to end: each test writes a fixed roster into SQL, loads
 * the airport table through the settings dialog, opens Stats from the drawer and reads the
 * figures, tables and dialogs it renders. duty builds one row in the column order SQL.createCV
 * takes, with times in epoch milliseconds made from H, M, DAY and MAR1. Expected distances come
 * from the km great-circle formula and assertDistance compares them loosely. setUp runs before
 * every test; the static FragmentStatsOverview.googleMap is null unless a test sets a proxy-backed
 * GoogleMap to reach the map-style and share paths.
 */
package com.raldatix.dutydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Flight statistics: duties put into SQL as the AVIASO parser puts them (SQL.createCV, putDuty), airports
 * copied from the app's asset through AirportsSetup, then Stats from the drawer. The map renderer (Play services) is
 * missing here, so the figures must come without it; one test hands the screen a stand-in map to show the map-style
 * choice and the share.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsJobTest {

    @Rule
    public final AppState appState = new AppState();

    /**
     * One hour and one minute in milliseconds; DAY is 24 × 3,600,000 = 86,400,000 ms, and MAR1 is
     * a whole multiple of DAY.
     */
    static final long H = 3600_000L, M = 60_000L;
    /** 2024-03-01 00:00Z */
    static final long MAR1 = 1709251200000L, DAY = 24 * H;

    /**
     * Application context, set in setUp; prefs and putRoster depend on it.
     */
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Storage access is granted so the airport copy and the map screenshot can use external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTask work now runs inline, so loads the Stats screen starts have finished when idle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // googleMap is static and so outlives a test; clearing it makes each test start with no
        // map unless it sets one.
        FragmentStatsOverview.googleMap = null;
        // Stores a custom airline and the version that start-up stores after an upgrade, before
        // any activity is built.
        prefs().edit().putString("sAirline", Activity_Main.ICAO_CUSTOM_XXX).putFloat(Activity_Main.VERSION, 2.7957f).commit();
    }

    SharedPreferences prefs() {
        return ctx.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the crew JSON array: each entry's first two characters become Rank and everything
     * from index 3 becomes Name, so "XY A B" gives Rank "XY" and Name "A B". A comma is prepended
     * whenever the builder already holds more than "[", that is before every entry but the first;
     * an entry shorter than three characters throws.
     */
    static String crew(String... names) {
        StringBuilder s = new StringBuilder("[");
        for (String n : names) s.append(s.length() > 1 ? "," : "").append("{\"Rank\":\"").append(n, 0, 2).append("\",\"Name\":\"").append(n.substring(3)).append("\"}");
        return s.append("]").toString();
    }

    /** One roster line in the parser's order (SQL.alStructure). */
    static String[] duty(String type, String dep, long depTime, String arr, long arrTime, String reg, String ac, String remark, String info) {
        // Midnight UTC of the departure day: depTime minus its remainder modulo DAY, so MAR1 + 4
        // DAY + 5 H becomes MAR1 + 4 DAY, because MAR1 is itself a multiple of DAY.
        long date = depTime - depTime % DAY;
        // A FLT row's flight number is "XY" plus the departure's hour count since the epoch modulo
        // 1000; other types get none. An arrival time of 0 is written as an empty field, which is
        // what C/I rows use.
        return new String[]{"", "" + date, type, type.equals("FLT") ? "XY" + (depTime / H % 1000) : "", "", "", dep, "" + depTime,
                arr, arrTime > 0 ? "" + arrTime : "", reg, ac, "", remark, info, "", "1700000000000"};
    }

    /**
     * March 2024: C/I and a flight to JFK (5th), a deadhead back over midnight (7th-8th), a simulator (12th), a day
     * FRA-LPA-FRA (20th), C/I and a flight over the end of the month (31st-1st); two more flights in April.
     */
    void putRoster() {
        // Ten rows, eight in the first month (two C/I, four flights including the one past
        // midnight at month end, one deadhead, one simulator) and two flights in the next month.
        List<String[]> l = new ArrayList<>();
        l.add(duty("C/I", "FRA", MAR1 + 4 * DAY + 5 * H, "", 0, "", "", "", ""));
        l.add(duty("FLT", "FRA", MAR1 + 4 * DAY + 6 * H, "JFK", MAR1 + 4 * DAY + 14 * H + 30 * M, "D-AIKA", "333", "landing", crew("CP ME MYSELF", "FO ROE RICHARD")));
        l.add(duty("DHF", "JFK", MAR1 + 6 * DAY + 20 * H, "FRA", MAR1 + 7 * DAY + 3 * H + 30 * M, "", "", "", ""));
        l.add(duty("SIM", "FRA", MAR1 + 11 * DAY + 8 * H, "FRA", MAR1 + 11 * DAY + 12 * H, "", "", "", ""));
        l.add(duty("FLT", "FRA", MAR1 + 19 * DAY + 6 * H, "LPA", MAR1 + 19 * DAY + 10 * H + 30 * M, "D-AIKB", "320", "Landing", crew("CP ME MYSELF", "FO ROE RICHARD")));
        l.add(duty("FLT", "LPA", MAR1 + 19 * DAY + 11 * H + 30 * M, "FRA", MAR1 + 19 * DAY + 15 * H + 45 * M, "D-AIKC", "320", "", crew("CP ME MYSELF", "FO DOE JANE")));
        l.add(duty("C/I", "FRA", MAR1 + 30 * DAY + 21 * H, "", 0, "", "", "", ""));
        l.add(duty("FLT", "FRA", MAR1 + 30 * DAY + 22 * H, "HER", MAR1 + 31 * DAY + 2 * H + 30 * M, "D-AIKD", "320", "landing", crew("CP ME MYSELF", "FO DOE JANE")));
        l.add(duty("FLT", "HER", MAR1 + 32 * DAY + 8 * H, "MUC", MAR1 + 32 * DAY + 10 * H, "D-AIKE", "320", "landing", crew("CP ME MYSELF", "FO POE PAUL")));
        l.add(duty("FLT", "MUC", MAR1 + 32 * DAY + 11 * H, "FRA", MAR1 + 32 * DAY + 12 * H, "D-AIKA", "320", "landing", crew("CP ME MYSELF", "FO ROE RICHARD", "PU LOE LISA")));
        SQL sql = new SQL(ctx);
        for (String[] d : l) {
            ContentValues cv = sql.createCV(d);
            // putDuty returns 2 for each of these rows; any other result fails the test.
            assertEquals(2, sql.putDuty(cv));
        }
        sql.close();
    }

    /** Airports: Settings' airport database dialog, "copy from assets". */
    static void copyAirportsFromAssets(Activity_Main a) {
        // Opens the airport database dialog; its neutral button copies the bundled airport asset
        // into the table that supplies the coordinates for the distance figures.
        AirportsSetup.AirportDB_Dialog(a);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
    }

    Activity_Main openStats() {
        // Built directly rather than through Disclaimer, which the statistics checks do not need.
        Activity_Main a = Robolectric.buildActivity(Activity_Main.class).setup().get();
        idle();
        copyAirportsFromAssets(a);
        NavigationView nav = a.findViewById(R.id.nav_view);
        // Stats is selected through the drawer menu, so its fragments are created as a tap would
        // create them.
        nav.getMenu().performIdentifierAction(R.id.idStats, 0);
        idle();
        return a;
    }

    static String text(Activity_Main a, int id) {
        View v = a.findViewById(id);
        // The cast is unchecked, so id must name a TextView or a subclass such as a Button.
        return ((TextView) v).getText().toString();
    }

    static boolean shown(Activity_Main a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Great-circle distance in km on a sphere of radius 6371 km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        // Haversine form on the sphere: h = sin²(Δφ/2) + cos φ1 · cos φ2 · sin²(Δλ/2), and the
        // distance is 2R · asin(√h) with R = 6371 km.
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /**
     * Counted twice in the first month: out on the flight and back on the deadhead.
     */
    static final double FRA_JFK = km(50.033333, 8.570556, 40.639801, -73.7789);

    static void assertDistance(double expectedKm, String shown) {
        // "12,345 km / 6,666 NM"; the app measures on the WGS84 ellipsoid, the test on a sphere
        long kmShown = Long.parseLong(shown.substring(0, shown.indexOf(" km")).replace(",", ""));
        // The tolerance is 0.5 % of the expected value, so for 6200 km any gap under 31 km passes.
        assertTrue(shown + " vs " + expectedKm, Math.abs(kmShown - expectedKm) < expectedKm * 0.005);
    }

    @Test
    public void overviewShowsTheFiguresOfTheChosenPeriod() {
        putRoster();
        Activity_Main a = openStats();

        // first the current month, which has no duties: nothing but zero entries
        assertEquals("0 (no entries found)", text(a, R.id.tvDatabase2));
        // the shipped airport database (over 1000 airports) counts as initialised
        assertTrue(!DataJobsTest.text(a.getWindow().getDecorView()).contains("Could not initialise the Airports Database"));
        // The hours and flights header rows stay hidden while the period has no duties.
        assertTrue(!shown(a, R.id.trHoursHead) && !shown(a, R.id.trFlightsHead));

        // Period: March 2024
        a.findViewById(R.id.bPeriod).performClick();
        idle();
        AlertDialog period = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner year = period.findViewById(R.id.spYear), month = period.findViewById(R.id.spMonth);
        // The year spinner's position is the year minus 2010 plus one, here 15.
        year.setSelection(2024 - 2010 + 1);
        // Idling after each selection lets its listener run before the next one changes the
        // spinners.
        idle();
        month.setSelection(3);
        idle();
        period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Mar 2024", text(a, R.id.bPeriod));
        // Eight rows fall in the chosen month; the count is the text before the first line break.
        assertTrue(text(a, R.id.tvDatabase2).startsWith("8\n"));
        // duty: 05:00-14:30 + 0:30 check-out, 7:30 deadhead, 4:00 simulator, 06:00-15:45 + 0:30, 21:00 until the
        // end of the month (the last flight is cut at midnight, so no check-out)
        assertEquals("34:45", text(a, R.id.tvDutyHours));
        // block: 8:30 + 4:30 + 4:15 + 2:00 of the flight over the month's end; the deadhead is no block time
        assertEquals("19:15", text(a, R.id.tvBlockHours));
        assertEquals("07:30", text(a, R.id.tvDeadHeadHours));
        assertEquals("04:00", text(a, R.id.tvSimHours));
        assertEquals("320:\n333:", text(a, R.id.tvTypes));
        // Hours follow the type order: 320 is 4:30 + 4:15 + 2:00 (the flight cut at midnight) =
        // 10:45, and 333 is the single 8:30 sector.
        assertEquals("10:45\n08:30", text(a, R.id.tvHoursOnType));
        // Five sectors: the four flights plus the deadhead; the simulator and the C/I rows are not
        // sectors.
        assertEquals("5", text(a, R.id.tvSectors));
        // Three landings: the remark matches regardless of case, since "Landing" counts, while the
        // empty remark of the return leg does not.
        assertEquals("3", text(a, R.id.tvLandings));
        double fraLpa = km(50.033333, 8.570556, 27.9319, -15.3866), fraHer = km(50.033333, 8.570556, 35.339699, 25.1803);
        // Every sector with a destination: the Atlantic crossing out and back (flight and
        // deadhead), both legs to and from LPA, and the whole HER leg even though its block time
        // was cut at midnight.
        assertDistance(2 * FRA_JFK + 2 * fraLpa + fraHer, text(a, R.id.tvTotalDistance));

        // a row opens the list behind its total
        a.findViewById(R.id.trSectors).performClick();
        idle();
        TextView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The list holds one line per sector, five here.
        assertEquals(5, list.getText().toString().split("\n").length);
    }

    @Test
    public void sectorsOverTheEdgeOfThePeriodAreCutAndDeadheadsAreNoBlock() {
        putRoster();
        Activity_Main a = openStats();

        // From 8 March to 13 March (00:00) with the date pickers
        a.findViewById(R.id.bDateFrom).performClick();
        idle();
        DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 2 is the third month.
        from.updateDate(2024, 2, 8);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        a.findViewById(R.id.bDateTo).performClick();
        idle();
        DatePickerDialog to = (DatePickerDialog) ShadowDialog.getLatestDialog();
        to.updateDate(2024, 2, 13);
        to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // the deadhead of 7th 20:00 - 8th 03:30 counts from midnight on; the simulator follows
        assertEquals("03:30", text(a, R.id.tvDeadHeadHours));
        // 3:30 of the deadhead after midnight plus the 4:00 simulator gives 7:30 of duty.
        assertEquals("07:30", text(a, R.id.tvDutyHours));
        // Only the deadhead and the simulator fall in range and neither is block time, so the
        // block row is hidden and its text empty.
        assertTrue(!shown(a, R.id.trBlockHours));
        assertEquals("", text(a, R.id.tvBlockHours));
        // The deadhead is the only sector, and with no landing the landings row is hidden.
        assertEquals("1", text(a, R.id.tvSectors));
        assertTrue(!shown(a, R.id.trLandings));
        // the whole way JFK-FRA, from the airports' coordinates
        assertDistance(FRA_JFK, text(a, R.id.tvTotalDistance));
    }

    @Test
    public void analysisShowsLongestFurthestLandingsAndTheTopFive() {
        putRoster();
        Activity_Main a = openStats();
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Page 1 of the pager holds the analysis sections that section() reads in layout order.
        pager.setCurrentItem(1);
        idle();

        TableLayout flights = section(a, 0), landings = section(a, 1), destinations = section(a, 2),
                aircraft = section(a, 3), colleagues = section(a, 4);
        assertEquals("Longest Sector:", cell(flights, 0, 0));
        // 8:30 is the Atlantic flight, the longest sector of all ten rows.
        assertTrue(cell(flights, 0, 1).startsWith("08:30 - "));
        assertEquals("Furthest Sector:", cell(flights, 1, 0));
        // This cell separates km and NM with a bar, which is swapped for the slash assertDistance
        // expects.
        assertDistance(FRA_JFK, cell(flights, 1, 1).replace(" km |", " km /"));
        // five landings, newest first
        assertEquals(5, landings.getChildCount());
        assertTrue(((View) landings.getParent()).getVisibility() == View.VISIBLE);
        assertEquals("FRA", cell(destinations, 0, 0));
        // FRA counts 2, from LPA and from MUC; the deadhead into FRA and the simulator at FRA are
        // not counted, and the five rows are the five distinct destinations.
        assertEquals("2", cell(destinations, 0, 1));
        assertEquals(5, destinations.getChildCount());
        assertEquals("D-AIKA", cell(aircraft, 0, 0));
        // That registration flew twice, the Atlantic flight and the last sector; all other
        // registrations fly once.
        assertEquals("2", cell(aircraft, 0, 1));
        // the first colleague (on every flight: the crew member himself) is left out
        assertEquals(4, colleagues.getChildCount());
        // The top colleague sits on three flights, the next on two, and two more appear once each,
        // giving four rows.
        assertEquals("FO ROE RICHARD", cell(colleagues, 0, 0));
        assertEquals("3", cell(colleagues, 0, 1));
        assertEquals("FO DOE JANE", cell(colleagues, 1, 0));
    }

    static TableLayout section(Activity_Main a, int i) {
        // Each child of llBody is one section whose table is found inside it, so i follows the
        // layout order: flights, landings, destinations, aircraft, colleagues.
        android.widget.LinearLayout body = a.findViewById(R.id.llBody);
        return body.getChildAt(i).findViewById(R.id.tlSection);
    }

    static String cell(TableLayout t, int row, int col) {
        // Reads the text at column col of row row; it throws ClassCastException if the child is
        // not a TableRow of TextViews.
        return ((TextView) ((TableRow) t.getChildAt(row)).getChildAt(col)).getText().toString();
    }

    /** The map renderer as the test stands it in: records map types and styles, answers a snapshot with a bitmap. */
    static GoogleMap standInMap(List<Object> calls) {
        // A dynamic proxy implements the map delegate: setMapType and setMapStyle record their
        // first argument in calls, snapshot immediately calls back onSnapshotReady with a 40 × 30
        // bitmap, and every other method returns TRUE when its return type is boolean and null
        // otherwise.
        IGoogleMapDelegate d = (IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, m, args) -> {
                    if (m.getName().equals("setMapType") || m.getName().equals("setMapStyle")) calls.add(args[0]);
                    if (m.getName().equals("snapshot")) {
                        // The callback object's class may not be public, so onSnapshotReady is
                        // found by reflection and made accessible before it is invoked.
                        Method ready = args[0].getClass().getMethod("onSnapshotReady", Bitmap.class);
                        ready.setAccessible(true);
                        ready.invoke(args[0], Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
                    }
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // GoogleMap wraps the proxy, so every call the screen makes on the map reaches the handler
        // above.
        return new GoogleMap(d);
    }

    @Test
    public void mapStyleIsAppliedAndTheShareSendsTheSnapshotThroughTheFileProvider() {
        Activity_Main a = openStats();
        // without a map both buttons only say so
        a.findViewById(R.id.fab_menu).performClick();
        a.findViewById(R.id.fabShare).performClick();
        idle();
        // Without a map the share button starts no activity.
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        List<Object> calls = new ArrayList<>();
        // Setting the static field hands the already open screen a map.
        FragmentStatsOverview.googleMap = standInMap(calls);
        a.findViewById(R.id.fab_menu).performClick();
        a.findViewById(R.id.fabStyle).performClick();
        idle();
        AlertDialog styles = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 7 of the style list applies the normal map type and then a style object, recorded
        // in calls in that order.
        styles.getListView().performItemClick(null, 7, 7);
        idle();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, calls.get(0));
        assertTrue(calls.get(1) instanceof MapStyleOptions);

        a.findViewById(R.id.fab_menu).performClick();
        a.findViewById(R.id.fabShare).performClick();
        idle();
        // The snapshot is written to this file under external storage before it is shared.
        File png = new File(Environment.getExternalStorageDirectory(), "DutyDroid/MapScreenshot.png");
        assertTrue(png.length() > 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream extra is a content URI from the app's FileProvider, built from its authority
        // and the file name rather than from a file path.
        assertEquals("content://dutydroid.files.authority/dutydroid/MapScreenshot.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
