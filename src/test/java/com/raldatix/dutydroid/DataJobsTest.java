/*
 * Robolectric tests that drive the Preferences screen's data jobs through their preference
 * listeners and dialog buttons. They check the results in the calendar provider, the duty
 * database, files under external storage and the airport database. put writes duty rows through
 * SQL, and deviceCalendar registers a calendar provider that already holds one user event. click,
 * change and press fire a listener or a button and then drain the main looper, so each job's
 * dialog or toast is present before the next assertion. setUp grants storage and calendar
 * permissions, removes the active network and makes AsyncTasks run inline, so background jobs
 * finish within the call that started them.
 */
package com.raldatix.dutydroid;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import calendarprovider.CalendarProviderStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calendar export, duty database backup and restore, airport database (from Preferences). */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    @Rule
    public final AppState appState = new AppState();

    /**
     * Content URIs of the calendar provider's calendars and events tables, which the helpers
     * insert into and query directly.
     */
    static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
    static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

    Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The calendar and storage permissions are granted up front so jobs run without a prompt.
        // Individual tests deny some of them again to reach the denied paths.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // no test reaches the network: the app sees no connection (weather, airport download)
        shadowOf((android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Runnable::run executes every AsyncTask on the calling thread at once. Together with
        // idle(), this makes a job's outcome visible right after the click that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static SharedPreferences prefs() {
        // This is the app's own preferences file, which is separate from the default shared
        // preferences written in databaseFileToolsAndRosterImport.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs all tasks queued on the paused main looper, such as posted dialogs and AsyncTask
        // completion callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes a 1-based month and converts it to Calendar's 0-based one. clear() zeroes seconds and
     * milliseconds, so utc(2026, 3, 10, 6, 0) is exactly 06:00 UTC on 10 March 2026.
     */
    static long utc(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m - 1, d, h, min);
        return c.getTimeInMillis();
    }

    /** A duty in the order of SQL.alStructure, put through SQL.createCV and SQL.putDuty. */
    static int put(SQL sql, long date, String type, String details, String dep, long depTime, String arr, long arrTime,
                   String info, long timestamp) {
        // The fields sit at fixed positions: date at 1, type 2, details 3, a fixed "CP" at 5,
        // departure place and time at 6 and 7, arrival place and time at 8 and 9, "320" at 11,
        // info at 14 and timestamp at 16. The remaining positions are empty strings, and times go
        // in as decimal strings.
        return sql.putDuty(sql.createCV(new String[]{"", "" + date, type, details, "", "CP", dep, "" + depTime, arr,
                "" + arrTime, "", "320", "", "", info, "", "" + timestamp}));
    }

    static File external(String path) {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        // Only the parent folders are created and never the file itself, so callers either write
        // the file or let the app find the folder.
        f.getParentFile().mkdirs();
        return f;
    }

    static Preferences preferences() {
        // setup() runs create, start and resume. idle() then flushes work those steps posted to
        // the main looper.
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        idle();
        return p;
    }

    static void click(Preferences p, String key) {
        Preference pref = p.findPreference(key);
        // Calls the listener directly instead of clicking the list row. A missing key or a missing
        // listener ends in a NullPointerException.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        idle();
    }

    static void change(Preferences p, String key, Object value) {
        Preference pref = p.findPreference(key);
        // Only the listener runs, and its boolean result is ignored, so the framework does not
        // store the new value here. Any value a test later reads from preferences must have been
        // written by the listener itself.
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
        idle();
    }

    static Dialog latest() {
        // After press() a job may open a new result dialog, so callers call latest() again instead
        // of keeping the old reference.
        return ShadowDialog.getLatestDialog();
    }

    /** All texts of a dialog's window. */
    static String text(Dialog d) {
        StringBuilder sb = new StringBuilder();
        // The decor view is the root of the dialog's whole window, so title, message, list rows
        // and button labels are all collected, since buttons are TextViews.
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Only a view's own visibility is checked. A visible TextView inside a hidden parent is
        // therefore still collected.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    static void press(Dialog d, String label) {
        // Buttons are tried in positive, negative, neutral order, and the first one whose label
        // matches ignoring case is clicked.
        for (int which : new int[]{Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
            // Any dialog that is not an appcompat AlertDialog is cast to the framework
            // AlertDialog, so a plain Dialog would throw ClassCastException.
            Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                    : ((android.app.AlertDialog) d).getButton(which);
            if (b != null && b.getText().toString().equalsIgnoreCase(label)) {
                b.performClick();
                idle();
                return;
            }
        }
        // The message carries every text of the dialog so a failing test shows which labels were
        // on offer.
        throw new AssertionError("no button \"" + label + "\" in: " + text(d));
    }

    static List<String> eventTitles(ContentResolver cr) {
        List<String> titles = new ArrayList<>();
        // Returns events from every calendar, including the user's own, in start-time order, so
        // "Dentist" on 9 March always comes first.
        try (Cursor c = cr.query(EVENTS, new String[]{"title"}, null, null, "dtstart ASC")) {
            while (c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }

    static List<String> duties(Context ctx) {
        SQL sql = new SQL(ctx);
        List<String> list = new ArrayList<>();
        // The range from 0 to 1 January 2030 covers every duty the tests write. Joining the fields
        // into one pipe-separated string lets whole lists be compared with equals, including the
        // tracker field.
        for (DataClass.EventData e : sql.getEventList(0L, utc(2030, 1, 1, 0, 0)))
            list.add(e.sType + "|" + e.sDetails + "|" + e.sDepPlace + "|" + e.lDepTime + "|" + e.sArrPlace + "|" + e.lArrTime
                    + "|" + e.bAllDay + "|" + e.sInfo + "|" + e.lTimestamp + "|" + e.sTracker);
        sql.close();
        return list;
    }

    /** Registers the calendar provider stand-in with a local calendar "Crew" that holds one event of the user's. */
    static ContentResolver deviceCalendar(Context ctx) {
        // Registers the provider under its AUTHORITY so the resolver queries on CALENDARS and
        // EVENTS reach it.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
        ContentResolver cr = ctx.getContentResolver();
        ContentValues cal = new ContentValues();
        cal.put("account_name", "crew@example.org");
        cal.put("account_type", "LOCAL");
        cal.put("name", "Crew");
        cal.put("calendar_displayName", "Crew");
        cal.put("calendar_access_level", 700);
        cal.put("calendar_timezone", "UTC");
        // A provider insert returns the new row's URI, whose last path segment is the row id that
        // the event needs as calendar_id.
        long calId = Long.parseLong(cr.insert(CALENDARS, cal).getLastPathSegment());
        ContentValues own = new ContentValues();
        own.put("calendar_id", calId);
        own.put("title", "Dentist");
        own.put("description", "bring the card");
        // The user's event lies before every duty date. It must survive "delete all" and "rebuild
        // all", which only concern the app's own events.
        own.put("dtstart", utc(2026, 3, 9, 8, 0));
        own.put("dtend", utc(2026, 3, 9, 9, 0));
        cr.insert(EVENTS, own);
        return cr;
    }

    /** The calendar chosen and enabled in Preferences follows every import; test, rebuild and delete all. */
    @Test
    public void calendarExportFollowsTheDutyDatabase() {
        ContentResolver cr = deviceCalendar(ctx);
        String[] calendarPermissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        // With calendar access denied, the enable switch must start disabled.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(calendarPermissions);
        Preferences p = preferences();
        assertFalse(p.findPreference(Preferences.PREF_CALENDARENABLED).isEnabled());
        click(p, Preferences.PREF_CALENDARPERMISSION);
        // The permission preference is expected to request access with request code 200.
        assertEquals(200, shadowOf(p).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(calendarPermissions);
        // Robolectric shows no system permission prompt, so the grant is made first and the result
        // is delivered by hand; 0 is PackageManager.PERMISSION_GRANTED.
        p.onRequestPermissionsResult(200, calendarPermissions, new int[]{0, 0});
        assertTrue(p.findPreference(Preferences.PREF_CALENDARENABLED).isEnabled());
        // A calendar is selected before sync is enabled, so that enabling has a target calendar.
        change(p, Preferences.PREF_CALENDARSELECTION, "Crew");
        change(p, Preferences.PREF_CALENDARENABLED, true);
        assertEquals("calendar sync enabled", p.findPreference(Preferences.PREFSCR_CALENDAR).getSummary());
        assertTrue(prefs().getBoolean("calendar_enabled", false));

        long ts1 = utc(2026, 3, 1, 12, 0), ts2 = utc(2026, 3, 2, 12, 0);
        SQL sql = new SQL(p);
        put(sql, utc(2026, 3, 10, 0, 0), "FLT", "DE1234", "FRA", utc(2026, 3, 10, 6, 0), "LPA", utc(2026, 3, 10, 10, 40), "", ts1);
        put(sql, utc(2026, 3, 11, 0, 0), "FLT", "DE1235", "LPA", utc(2026, 3, 11, 11, 40), "FRA", utc(2026, 3, 11, 16, 0), "", ts1);
        sql.close();
        // Three events are expected: the user's event plus one per duty, because duties written
        // through SQL reach the enabled calendar at once.
        assertEquals(3, eventTitles(cr).size());

        // the next import has DE1237 for DE1235: that duty and its event go, DE1234's event is updated in place
        sql = new SQL(p);
        put(sql, utc(2026, 3, 10, 0, 0), "FLT", "DE1234", "FRA", utc(2026, 3, 10, 6, 0), "LPA", utc(2026, 3, 10, 10, 40), "", ts2);
        put(sql, utc(2026, 3, 11, 0, 0), "FLT", "DE1237", "LPA", utc(2026, 3, 11, 12, 0), "FRA", utc(2026, 3, 11, 16, 20), "", ts2);
        // DE1234 was put again with ts2, so only DE1235 still carries the older ts1, and exactly
        // that one duty is expected to be removed.
        assertEquals(1, sql.deleteDuties(ts2));
        sql.close();
        // Titles read departure, a separator character, arrival, a space and the flight number.
        assertEquals("[Dentist, FRA\u2708LPA DE1234, LPA\u2708FRA DE1237]", eventTitles(cr).toString());

        click(p, Preferences.PREF_CALENDARTEST);
        assertTrue(text(latest()).contains("calendar test successful"));

        click(p, Preferences.PREF_CALENDARDELETEALL);
        press(latest(), "delete all");
        // Only the two duty events are removed, and the user's event stays.
        assertTrue(text(latest()).contains("finished: 2 events deleted."));
        assertEquals("[Dentist]", eventTitles(cr).toString());

        click(p, Preferences.PREF_CALENDARREBUILD);
        press(latest(), "rebuild all");
        // Rebuild recreates one event per duty from the duty database, which here gives 2.
        assertTrue(text(latest()).contains("2 calendar events created or updated"));
        assertEquals("[Dentist, FRA\u2708LPA DE1234, LPA\u2708FRA DE1237]", eventTitles(cr).toString());
    }

    /** What a calendar entry says (title, airports, crew, hotel, all-day span and the DutyDroid marker). */
    @Test
    public void calendarEntryText() {
        ContentResolver cr = deviceCalendar(ctx);
        // The calendar name and enabled flag are written straight into the app's preferences,
        // skipping the Preferences screen, so duty writes go into "Crew".
        prefs().edit().putString("CALSETUP_SELCAL_NAME", "Crew").putBoolean("calendar_enabled", true).commit();
        long ts = utc(2026, 3, 1, 12, 0), day = utc(2026, 3, 10, 0, 0);
        SQL sql = new SQL(ctx);
        // Pipe-separated crew info: a header row, a full row, and a row with only rank and name,
        // which must come out without a homebase.
        put(sql, day, "FLT", "DE1234", "FRA", utc(2026, 3, 10, 6, 0), "LPA", utc(2026, 3, 10, 10, 40),
                "Rank|Name|Homebase\nCP|MILLER ANN|FRA\nFO|KENT", ts);
        // JSON hotel info whose key already ends in a colon. It is expected as "Phone: 123", with
        // no doubled colon.
        put(sql, day, "HTL", "", "LPA", 0, "", 0, "{\"Hotel\":\"Sea View\",\"Phone:\":\"123\"}", ts);
        // hotel info as plain text, neither pipe-separated nor JSON
        put(sql, utc(2026, 3, 11, 0, 0), "HTL", "", "LPA", 0, "", 0, "Hotel Sea View, Playa del Ingles", ts);
        sql.close();

        // The marker formats the duty's import timestamp and the device model. ts is 1 March 2026
        // 12:00 UTC, which gives "01/03/2026 12:00z".
        String marker = "(DutyDroid 01/03/2026 12:00z, " + Build.MODEL + ")";
        // The user's event is excluded. Sorting by title puts the flight, whose title starts with
        // "F", before the hotel titles, and the two hotel entries share a title, so they follow in
        // date order.
        try (Cursor c = cr.query(EVENTS, new String[]{"title", "description", "dtstart", "dtend", "allDay"},
                "title<>?", new String[]{"Dentist"}, "title ASC, dtstart ASC")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("FRA\u2708LPA DE1234", c.getString(0));
            // The duty holds only airport codes, so the airport names come from the app's airport
            // database. Crew rows are joined by ",\r\n", with the homebase in brackets only when
            // present.
            assertEquals("\nFRA: Frankfurt am Main International Airport, Germany\nLPA: Gran Canaria Airport, Spain"
                    + "\n\nCREWLIST\nCP: MILLER ANN (FRA),\r\nFO: KENT\n\n" + marker, c.getString(1));
            assertEquals(0, c.getInt(4));
            c.moveToNext();
            assertEquals("\uD83D\uDECC HTL", c.getString(0));
            assertEquals("\nLPA: Gran Canaria Airport, Spain\n\nHOTELINFO\nHotel: Sea View\nPhone: 123\n\n" + marker, c.getString(1));
            // The hotel entry is all-day and spans exactly one day of 86,400,000 ms.
            assertEquals(24 * 3600 * 1000L, c.getLong(3) - c.getLong(2));
            assertEquals(1, c.getInt(4));
            c.moveToNext();
            // Plain-text hotel info is passed through unchanged under HOTELINFO.
            assertEquals("\nLPA: Gran Canaria Airport, Spain\n\nHOTELINFO\nHotel Sea View, Playa del Ingles\n\n" + marker, c.getString(1));
        }
    }

    /** Save and load the SQLite file, flush duties and changes tracker, maintenance, roster file import. */
    @Test
    public void databaseFileToolsAndRosterImport() throws Exception {
        SQL sql = new SQL(ctx);
        put(sql, utc(2026, 3, 10, 0, 0), "FLT", "DE1234", "FRA", utc(2026, 3, 10, 6, 0), "LPA", utc(2026, 3, 10, 10, 40), "", 1000L);
        put(sql, utc(2026, 3, 11, 0, 0), "FLT", "DE1235", "LPA", utc(2026, 3, 11, 11, 40), "FRA", utc(2026, 3, 11, 16, 0), "", 1000L);
        sql.close();
        // Snapshot of the two duties, used to prove that loading the saved file restores them
        // exactly.
        List<String> before = duties(ctx);
        // the roster file settings (with their import) are shown for CFG
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(Preferences.PREF_AIRLINE, "CFG").commit();
        Preferences p = preferences();
        ShadowActivity sp = shadowOf(p);

        click(p, Preferences.PREF_SAVELOAD_DB);
        press(latest(), "save");
        // Save writes DutyDroid/DataBase/DUTY_DB.SQL under external storage.
        File saved = external("DutyDroid/DataBase/DUTY_DB.SQL");
        assertTrue(text(latest()).contains("file saved:\n" + saved.getAbsolutePath()));
        assertTrue(saved.length() > 0);
        press(latest(), "share");
        // Share starts a chooser whose EXTRA_INTENT carries a file-provider URI for the saved
        // file, not a file path.
        Intent share = sp.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://dutydroid.files.authority/dutydroid/DataBase/DUTY_DB.SQL",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        click(p, Preferences.PREF_FLUSH_SQL);
        press(latest(), "delete");
        assertEquals("deleted 2 entries.", ShadowToast.getTextOfLatestToast());
        assertTrue(duties(ctx).isEmpty());

        click(p, Preferences.PREF_SAVELOAD_DB);
        press(latest(), "load");
        // Load starts a picker for a result, and the test answers it with the saved file's URI.
        sp.receiveResult(sp.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        idle();
        assertEquals("file loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(before, duties(ctx));

        click(p, Preferences.PREF_FLUSH_TRACKER);
        press(latest(), "delete");
        assertEquals("deleted 2 entries.", ShadowToast.getTextOfLatestToast());
        // Flushing the tracker keeps both duties but rewrites their tracker field, which is the
        // last field of each string built by duties().
        assertTrue(duties(ctx).get(0).endsWith("\"tracker flushed\"}"));

        click(p, Preferences.PREF_DB_MAINTENANCE);
        press(latest(), "yes, do it");
        assertTrue(text(latest()).contains("backup copy saved."));
        assertTrue(text(latest()).contains("all finished."));
        // Maintenance must leave exactly one Backup_DUTY_DB_ copy in the DataBase folder.
        assertTrue(external("DutyDroid/DataBase").list((dir, name) -> name.startsWith("Backup_DUTY_DB_")).length == 1);

        // Robolectric's MimeTypeMap starts empty, so the .htm extension is mapped here to let the
        // import recognise the roster file.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("htm", "text/html");
        Files.copy(getClass().getResourceAsStream("/roster/roster_aims.html"), external("DutyDroid/Rosters/2020.12.01_roster.htm").toPath());
        click(p, Preferences.PREF_PDF_IMPORT_FILES);
        press(latest(), "import");
        assertTrue(text(latest()).contains("imported 1 roster files."));
        RostersSQL rosters = new RostersSQL(ctx);
        // A positive row number means the roster file was recorded in the rosters database.
        assertTrue(rosters.getRowOfRosterFile("2020.12.01_roster.htm") > 0);
        rosters.close();
    }

    /** Export to CSV, share, import through the file picker's result; a broken CSV is refused and keeps the duties. */
    @Test
    public void csvExportImportRoundTrip() throws Exception {
        SQL sql = new SQL(ctx);
        // The crew name holds a comma and quotes, so the CSV writer must quote and escape the
        // field for the round trip to match.
        put(sql, utc(2026, 3, 10, 0, 0), "FLT", "DE1234", "FRA", utc(2026, 3, 10, 6, 0), "LPA", utc(2026, 3, 10, 10, 40),
                "Rank|Name|Homebase\nCP|MILLER, \"ANN\"|FRA", 1000L);
        // An absence duty with empty places and zero times, which checks that zero values survive
        // the CSV round trip.
        put(sql, utc(2026, 3, 12, 0, 0), "ABS", "OFF", "", 0, "", 0, "", 1000L);
        sql.close();
        List<String> before = duties(ctx);
        Preferences p = preferences();
        ShadowActivity sp = shadowOf(p);

        external("DutyDroid/DataBase/").mkdirs();  // the app's first start makes its folders
        click(p, Preferences.PREF_EXPORT_SQL);
        press(latest(), "export");
        String result = text(latest());
        assertTrue(result, result.contains("database file with 2 entries created."));
        // Pulls the path that follows "File Path: " up to the next whitespace. (?s) lets .* cross
        // newlines, and if the label is absent the whole text is returned unchanged.
        File csv = new File(result.replaceAll("(?s).*File Path: (\\S+).*", "$1"));
        assertEquals(external("DutyDroid/DataBase").getAbsolutePath(), csv.getParent());
        press(latest(), "share");
        Intent send = sp.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://dutydroid.files.authority/dutydroid/DataBase/" + csv.getName(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        click(p, Preferences.PREF_IMPORT_SQL);
        press(latest(), "import");
        Intent picker = sp.getNextStartedActivityForResult().intent;
        sp.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        idle();
        // The following equality shows that the import replaced the duties instead of adding
        // copies.
        assertTrue(text(latest()).contains("import complete.\ndatabase file with 2 entries created"));
        assertEquals(before, duties(ctx));

        File broken = external("DutyDroid/DataBase/broken.csv");
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // A header plus a line with an unclosed quote. The import must fail with an IOException
        // before it touches the existing duties.
        Files.write(broken.toPath(), (lines.get(0) + "\n\"FLT,2\n").getBytes(StandardCharsets.UTF_8));
        click(p, Preferences.PREF_IMPORT_SQL);
        press(latest(), "import");
        sp.receiveResult(sp.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        idle();
        assertTrue(text(latest()).contains("Caught IOException"));
        assertEquals(before, duties(ctx));

        // a file whose last line was cut short (its last field is missing)
        Files.write(broken.toPath(), String.join("\n", lines).replaceAll(",[^,]*$", "").getBytes(StandardCharsets.UTF_8));
        // Without MULTILINE, $ matches only at the end of the text, so just the last line loses
        // its final field. The import must refuse it and keep the duties.
        click(p, Preferences.PREF_IMPORT_SQL);
        press(latest(), "import");
        sp.receiveResult(sp.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        idle();
        assertTrue(text(latest()), text(latest()).contains("has fewer fields than the header."));
        assertEquals(before, duties(ctx));
    }

    /** The airport database from the assets, rebuilt from a local OpenFlights file, looked up by AirportInfo. */
    @Test
    public void airportDatabaseBuildCopyAndLookup() throws Exception {
        prefs().edit().putBoolean("airport_weather_enabled", false).commit();
        Preferences p = preferences();
        click(p, Preferences.PREF_AIRPORTS);
        // The dialog reports the entry count of the airport database in use, which at this point
        // is the one bundled with the app.
        assertTrue(text(latest()).contains("Found 7184 entries"));

        // Two lines in OpenFlights format. JFK's time zone name is \N, so its zone has to come
        // from the numeric offset -5, and the test expects "UTC -5".
        Files.write(external("DutyDroid/DataBase/airports.dat").toPath(), (
                "340,\"Frankfurt am Main Airport\",\"Frankfurt\",\"Germany\",\"FRA\",\"EDDF\",50.033333,8.570556,364,1,\"E\",\"Europe/Berlin\",\"airport\",\"OurAirports\"\n"
                + "3797,\"John F Kennedy International Airport\",\"New York\",\"United States\",\"JFK\",\"KJFK\",40.63980103,-73.77890015,13,-5,\"A\",\"\\N\",\"airport\",\"OurAirports\"\n")
                .getBytes(StandardCharsets.UTF_8));
        // The first button picks rebuilding, and the second picks the local airports.dat as the
        // source.
        press(latest(), "rebuild new");
        press(latest(), "airports.dat");
        assertEquals("Database successfully created.\r\n(comprising now 2 airports)", ShadowToast.getTextOfLatestToast());

        AirportInfo info = new AirportInfo(p);
        String shown = text(info.getAirportInfo("EDDF", utc(2026, 7, 1, 12, 0), "DEP"));
        // 1 July 2026 falls in Europe/Berlin summer time, hence UTC+2 (DST). Coordinates are
        // signed and rounded to three decimals, so 50.033333 becomes +50.033 and 8.570556 becomes
        // +8.571.
        assertTrue(shown, shown.startsWith("DEP: FRA / EDDF\nFrankfurt am Main Airport, Frankfurt, Germany\nUTC+2 (DST)"));
        assertTrue(shown, shown.contains("Lat: +50.033 Long: +8.571"));
        assertEquals("UTC -5", info.getAirportTimeZone("JFK").getID());
        // A code missing from the database still yields a view, one that says so.
        assertTrue(text(info.getAirportInfo("LPA", 0, "ARR")).contains("(LPA not in database)"));
        info.close();

        // offline the download fails at once and the database stays as it is
        click(p, Preferences.PREF_AIRPORTS);
        press(latest(), "rebuild new");
        press(latest(), "download");
        assertTrue(text(latest()).contains("Error: No internet con."));
        click(p, Preferences.PREF_AIRPORTS);
        // The failed download left the two-airport database in place.
        assertTrue(text(latest()).contains("Found 2 entries"));

        // Copying from the assets brings back the bundled database, which knows codes that the
        // two-line file lacks.
        press(latest(), "copy from assets");
        info = new AirportInfo(p);
        assertEquals("Europe/Madrid", info.getAirportTimeZone("LEPA").getID());
        info.close();

        // a normal install is not granted READ_EXTERNAL_STORAGE (the app never asks for it)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        info = new AirportInfo(p);
        String fra = text(info.getAirportInfo("EDDF", utc(2026, 7, 1, 12, 0), "DEP"));
        // This airport name differs from the rebuilt one, so the bundled database answers even
        // without storage read access.
        assertTrue(fra, fra.startsWith("DEP: FRA / EDDF\nFrankfurt am Main International Airport, Frankfurt, Germany"));
        info.close();
    }

    /**
     * Overload for views that are not dialogs, such as the ones getAirportInfo returns.
     */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }
}
