/*
 * Drives Activity_Main against one AIMS roster HTML file copied into the debug folder. start()
 * seeds the preferences (custom airline XXX, debug mode, licence passed, weather off) and builds
 * the activity. importRoster() walks the debug-roster menu, the file pick, ProcessLogView and the
 * return, which leaves the events in SQL and the file in RostersSQL for the later steps of each
 * test. AsyncTasks run inline, and idle() advances the main looper by 100 ms after every UI step
 * so that dialogs and rebuilt lists exist before the asserts. The debug flags are static, so they
 * are reset after each test.
 */
package com.raldatix.dutydroid.aims;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.AppState;
import com.raldatix.dutydroid.AutoUpdateWidgetTest;
import com.raldatix.dutydroid.R;
import com.raldatix.dutydroid.SQL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local AIMS jobs from the app's start: debug roster import (6), duty list (4), details (7), search (8),
 * schedule options (9) and roster files (10), all on src/test/resources/roster/roster_aims.html.
 */
@RunWith(RobolectricTestRunner.class)
public class AimsJobsTest {
    /**
     * Kept so a test can pause() and resume() the activity, which makes the duty view reload after
     * the log view closes or after REFRESHVIEW is set.
     */
    ActivityController<Activity_Main> controller;
    Activity_Main activity;
    @Rule
    public final AppState appState = new AppState();

    @Before
    public void start() throws Exception {
        // Runs every AsyncTask body on the calling thread right away, so roster processing ends
        // inside the click that starts it rather than on an executor the looper would not drain.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup() so the activity can read and write the Debug and Rosters folders
        // and the calendar without a permission prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        // Uses commit() rather than apply() so the values are written before setup() below reads
        // this preferences file; debug_mode_enabled makes the debug-roster menu item visible, and
        // weather off is why the details test finds no METAR.
        app.getSharedPreferences(Activity_Main.PREFS_FILE, 0).edit().putString("sAirline", Activity_Main.ICAO_CUSTOM_XXX)
                .putFloat("lastVersion", 2.7957f).putBoolean("bDbUpdateComplete_09_2019_e", true).putBoolean("debug_mode_enabled", true)
                .putBoolean("bLicenseCheckOK", true).putLong("lLicenseTimeStamp", System.currentTimeMillis())
                .putBoolean("airport_weather_enabled", false).commit();
        File debug = new File(Environment.getExternalStorageDirectory(), "DutyDroid/Debug");
        debug.mkdirs();
        // The copied name is what the pick dialog must show at position 0 in importRoster().
        Files.copy(new File("src/test/resources/roster/roster_aims.html").toPath(), new File(debug, "roster_aims.htm").toPath());
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(Activity_Main.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void endDebugMode() {
        Activity_Main.DEBUG = Activity_Main.MenuItemDebugRoster = false;   // debug mode stays on for the process otherwise
    }

    void idle() {
        // idleFor also moves the clock forward by 100 ms, so posts delayed up to that long run as
        // well, not only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Duty view menu "debug roster" -> pick the file -> processing log -> back to the duty view. */
    String importRoster() {
        assertTrue(menuItem(R.id.action_DebugRoster).isVisible());       // debug mode is on
        shadowOf(activity).clickMenuItem(R.id.action_DebugRoster);
        idle();
        // The latest dialog is the file picker that the debug-roster menu item opened.
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("roster_aims.htm", pick.getListView().getAdapter().getItem(0));
        // A null view is enough, because performItemClick only needs to reach the dialog's item
        // listener.
        pick.getListView().performItemClick(null, 0, 0);
        idle();
        // Processing ends by starting ProcessLogView; Robolectric only records that intent, so the
        // test builds the log activity from it.
        Intent logIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessLogView.class.getName(), logIntent.getComponent().getClassName());
        ProcessLogView log = Robolectric.buildActivity(ProcessLogView.class, logIntent).setup().get();
        String text = ((TextView) log.findViewById(R.id.tvlog)).getText().toString();
        log.findViewById(R.id.bOK).performClick();
        // Brings the main activity back to the front as returning from the log would, so the duty
        // view is rebuilt with the new events.
        controller.pause().resume();
        idle();
        return text;
    }

    android.view.MenuItem menuItem(int id) {
        // The menu sits on the toolbar, so items are found there rather than in an options menu.
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    ListView dutyList() {
        // In list mode the duty ListView is the first child of llAIMS; in file view mode a WebView
        // takes the same place.
        ViewGroup ll = activity.findViewById(R.id.llAIMS);
        return (ListView) ll.getChildAt(0);
    }

    /**
     * Walks the tree depth first and adds '|' after every TextView's text, so a test can match
     * neighbouring texts such as "Block:|02:10|".
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void importsTheSavedRosterFile() {
        String log = importRoster();
        // The processing log must report no errors and 14 new events.
        assertTrue(log, log.contains("no errors") && log.contains(" 14 new events"));
        SQL sql = new SQL(activity);
        // There are 14 stored events, one fewer than the 15 list rows, because the overnight
        // flight fills a row on each of its two days.
        assertEquals(14, sql.getEventListWithoutArrEvents(0L, Long.MAX_VALUE).size());
        sql.close();
        // The debug import files the roster under the name DebugSchedule.htm.
        assertTrue(new com.raldatix.dutydroid.RostersSQL(activity).getRosters(0, Long.MAX_VALUE, ".htm").toString().contains("DebugSchedule.htm"));
    }

    @Test
    public void dutyListScrollsAndOpensTheLog() {
        importRoster();
        ListView list = dutyList();
        assertEquals(15, list.getAdapter().getCount());          // the overnight flight shows on both days
        assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("ZZ4711\nFRA - PMI"));
        SQL sql = new SQL(activity);     // duties 2 and 5 days from now, each after a "(gap>24h)" row of date 0
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        AutoUpdateWidgetTest.flight(sql, "ZZ100", "FRA", now + 2 * day, "PMI", now + 2 * day + 3600 * 1000L);
        AutoUpdateWidgetTest.flight(sql, "ZZ200", "FRA", now + 5 * day, "PMI", now + 5 * day + 3600 * 1000L);
        sql.close();
        // Without REFRESHVIEW set, resuming would not reload the list, and the two duties added
        // straight into SQL would not appear.
        activity.getSharedPreferences(Activity_Main.PREFS_FILE, 0).edit().putBoolean(Activity_Main.REFRESHVIEW, true).commit();
        controller.pause().resume();
        idle();
        // Fetched again because the reload puts a new ListView into llAIMS.
        list = dutyList();
        shadowOf(activity).clickMenuItem(R.id.action_ScrollToday);  // no duty today: the roster's last day, not a gap row
        idle();
        // Position 14 is the last of the roster's 15 rows (0 to 14); the gap rows and the two new
        // duties come after it.
        assertEquals(14, list.getSelectedItemPosition());
        shadowOf(activity).clickMenuItem(R.id.action_ScrollMonth);
        idle();
        AlertDialog month = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) month.findViewById(R.id.spMonth)).setSelection(11);
        android.widget.Spinner year = month.findViewById(R.id.spYear);
        year.setSelection(((android.widget.ArrayAdapter<String>) year.getAdapter()).getPosition("2020"));
        month.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getSelectedItemPosition());
        assertEquals("up to date", ((TextView) activity.findViewById(R.id.mTextViewAIMS)).getText().toString());
        // Tapping the status line opens the processing log again.
        activity.findViewById(R.id.mLinLayAIMS).performClick();
        assertEquals(ProcessLogView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailsShowDutyCrewAircraftTrackerAndAirports() {
        importRoster();
        ListView list = dutyList();
        // Row 1 is ZZ4711, as shown above; getView builds a fresh row, and clicking its llEntry
        // opens the details dialog.
        list.getAdapter().getView(1, null, list).findViewById(R.id.llEntry).performClick();
        idle();
        Dialog details = ShadowDialog.getLatestDialog();
        String shown = texts(details.getWindow().getDecorView());
        // Each expected part uses the '|' joins that texts() produces; 06:00z shows as 07:00lt
        // because FRA is UTC+1 in December.
        for (String part : new String[]{"Flight ZZ4711|", "FRA - PMI|06:00z - 08:10z|", "(07:00lt - 09:10lt)", "Block:|02:10|",
                "Aircraft:|(320)|", "CP|DOE JANE|FO|ROE RICHARD|", "Frankfurt am Main International Airport", "Palma De Mallorca Airport"})
            assertTrue(part + " in " + shown, shown.contains(part));
        assertTrue(shown, !shown.contains("METAR"));                     // weather switched off: not asked
        ((View) find(details.getWindow().getDecorView(), "Created: ").getParent().getParent()).performClick();
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("entry created"));
    }

    /**
     * Depth-first search for an exact text match; the first match wins, and null comes back when
     * nothing matches.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void searchFindsFlightAirportAndCrew() {
        importRoster();
        shadowOf(activity).clickMenuItem(R.id.action_Search);
        idle();
        Dialog search = ShadowDialog.getLatestDialog();
        android.widget.AutoCompleteTextView term = search.findViewById(R.id.actvSearch);
        ListView hits = search.findViewById(R.id.lvSearch);
        // The hit list's adapter is replaced on each text change, so it can be checked right after
        // setText.
        term.setText("4711");                                   // flight number
        assertEquals(1, hits.getAdapter().getCount());
        assertTrue(texts(hits.getAdapter().getView(0, null, hits)).contains("ZZ4711"));
        term.setText("LPA");                                    // airport: ZZ4720 out and in, hotel, day at LPA, ZZ4721
        assertEquals(5, hits.getAdapter().getCount());
        term.setText("ROE");                                    // crew name: ZZ4711, ZZ4712, ZZ4720
        assertEquals(3, hits.getAdapter().getCount());
        term.setText("");
        // An empty term leaves the list with no adapter at all, not with an empty one.
        assertEquals(null, hits.getAdapter());
    }

    @Test
    public void rosterOptionsAreStoredForTheRequest() {
        shadowOf(activity).clickMenuItem(R.id.action_RosterOptions);
        idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) options.findViewById(R.id.rbMonth)).setChecked(true);
        ((android.widget.Spinner) options.findViewById(R.id.spTimes)).setSelection(1);     // Local Station
        ((android.widget.Spinner) options.findViewById(R.id.splength)).setSelection(9);    // 10 days
        ((android.widget.Spinner) options.findViewById(R.id.spDateFormat)).setSelection(1); // U.S.
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // setDateOption turns the stored schedule options into the request bundle for the roster
        // download.
        android.os.Bundle b = AimsTools.setDateOption(activity, false);
        java.util.Calendar now = java.util.Calendar.getInstance();
        assertEquals(1, b.getInt("times_format"));
        // With "month" chosen, nDays is the length of the current month (31 in December, for
        // example) and cal1 is its first day in U.S. order, for example "12/01/2020".
        assertEquals(now.getActualMaximum(java.util.Calendar.DAY_OF_MONTH), b.getInt("nDays"));   // current month
        assertEquals(String.format("%02d/01/%04d", now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.YEAR)), b.getString("cal1"));
        // The second round changes only the radio button, so the 10-day length stored in the first
        // round must still hold.
        shadowOf(activity).clickMenuItem(R.id.action_RosterOptions);      // from today, 10 days as stored
        idle();
        options = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) options.findViewById(R.id.rbToday)).setChecked(true);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(10, AimsTools.setDateOption(activity, false).getInt("nDays"));
    }

    @Test
    public void rosterFileViewArchiveShareDeletePrint() throws Exception {
        File rosters = new File(Environment.getExternalStorageDirectory(), "DutyDroid/Rosters");
        rosters.mkdirs();       // a schedule saved by an earlier update (November)
        File earlier = new File(rosters, "Schedule.htm");
        Files.copy(new File("src/test/resources/roster/roster_aims.html").toPath(), earlier.toPath());
        // Registering the earlier file makes the archive list two schedules once the import adds
        // the debug one.
        new com.raldatix.dutydroid.RostersSQL(activity).addRoster("Schedule.htm", 1604188800000L, 1606780800000L, 30, earlier.length(), "text/html", 1604188800000L);
        importRoster();
        // File view mode replaces the duty list in llAIMS with a WebView that holds the latest
        // roster.
        shadowOf(activity).clickMenuItem(R.id.action_ViewModeFile);
        idle();
        ViewGroup ll = activity.findViewById(R.id.llAIMS);
        android.webkit.WebView web = (android.webkit.WebView) ll.getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("ZZ4711"));
        shadowOf(activity).clickMenuItem(R.id.action_printWebView);     // this host has no print service
        idle();
        // With no print service, PrintManager only logs the missing feature, and that log line is
        // the sign that printing was attempted.
        assertEquals("Feature android.software.print not available", org.robolectric.shadows.ShadowLog.getLogsForTag("PrintManager").get(0).msg);
        assertTrue(menuItem(R.id.action_Rosters).isVisible());          // two schedules stored
        shadowOf(activity).clickMenuItem(R.id.action_Rosters);
        idle();
        AlertDialog archive = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView files = archive.findViewById(R.id.lvSearch);
        assertEquals("[DebugSchedule.htm (4622 b), Schedule.htm (4622 b)]", items(files));
        // The filter set below keeps only rosters whose start is before the picked date.
        archive.findViewById(R.id.ibFilter).performClick();
        idle();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) filter.findViewById(R.id.cbEnable)).setChecked(true);
        ((android.widget.Spinner) filter.findViewById(R.id.spSelection)).setSelection(1);   // start
        ((android.widget.Spinner) filter.findViewById(R.id.spOperation)).setSelection(3);   // <
        filter.findViewById(R.id.bDate).performClick();
        idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 11 is December and the date is 1 Dec 2020.
        picker.updateDate(2020, 11, 1);
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        files = archive.findViewById(R.id.lvSearch);
        assertEquals("[Schedule.htm (4622 b)]", items(files));     // started before 1 Dec 2020
        files.showContextMenuForChild(files.getChildAt(0));
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);   // Share file
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing goes through a content URI under the files authority instead of a file path.
        assertEquals("content://dutydroid.files.authority/dutydroid/Rosters/Schedule.htm", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        files.showContextMenuForChild(files.getChildAt(0));
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);  // Delete file
        idle();
        // Delete removes the entry from the list and the file from storage.
        assertEquals(0, files.getAdapter().getCount());
        assertTrue(!earlier.exists());
    }

    /**
     * Joins the adapter's items with List.toString, so a test can compare the whole list to a
     * single string.
     */
    static String items(ListView list) {
        java.util.List<Object> l = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) l.add(list.getAdapter().getItem(i));
        return l.toString();
    }
}
