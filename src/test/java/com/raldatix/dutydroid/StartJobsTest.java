/*
 * Drives the app through Robolectric from its launcher entry and checks what each start does: the
 * agreement gate in Disclaimer, the drawer and fragments that Activity_Main shows for the stored
 * airline, and the dialogs, preference changes and file work run at start-up. Every test first
 * seeds the shared preferences file through prefs(), then calls launch or startMain. startMain
 * builds Activity_Main from the intent that Disclaimer itself started, so it depends on the
 * agreement flag being stored first. Helpers that trigger work end with idle(), so that posted
 * dialogs, fragment commits and callbacks have run before the assertions.
 */
package com.raldatix.dutydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.raldatix.dutydroid.tools.StaticTools;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launch gate, the main screen per airline and the start-up housekeeping, each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Rule
    public final AppState appState = new AppState();

    /**
     * Opens the same preferences file as Activity_Main through the application context, so values
     * written here are the ones the activities read, and the assertions see what the activities
     * stored.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Runs the tasks queued on the paused main looper, so work the activities post (dialogs,
     * fragment transactions, callbacks) has happened before a test asserts on it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity as Android does (MAIN/LAUNCHER). */
    static Disclaimer launch() {
        // The explicit class name makes the intent resolve to Disclaimer, and the MAIN action with
        // the LAUNCHER category gives the activity the same intent a home-screen start would.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.raldatix.dutydroid", Disclaimer.class.getName());
        // setup drives the activity through create, start, resume and visible, so its start-up
        // decision has already been made when the looper is drained.
        Disclaimer d = Robolectric.buildActivity(Disclaimer.class, i).setup().get();
        idle();
        return d;
    }

    /** The next start after the agreement: Disclaimer passes straight on to Activity_Main. */
    static ActivityController<Activity_Main> startMain() {
        // commit writes synchronously, unlike apply, so the flag is on disk before Disclaimer
        // reads it during setup.
        prefs().edit().putBoolean("bAgreement", true).commit();
        Disclaimer d = launch();
        // With the agreement stored, Disclaimer starts Activity_Main itself; reusing that recorded
        // intent gives Activity_Main exactly what Disclaimer sent.
        Intent next = shadowOf(d).getNextStartedActivity();
        ActivityController<Activity_Main> c = Robolectric.buildActivity(Activity_Main.class, next).setup();
        idle();
        return c;
    }

    /**
     * Pops the next recorded activity start and returns its target class name, or null when
     * nothing was started; each call consumes one recorded start, so a second call sees the
     * following start or null.
     */
    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Reads the activity's nav_Menu field directly and keeps the ids of visible entries only, so
     * comparing with ids(...) checks both which entries are shown and that no others are.
     */
    static Set<Integer> visibleDrawerItems(Activity_Main m) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < m.nav_Menu.size(); i++) {
            MenuItem item = m.nav_Menu.getItem(i);
            if (item.isVisible()) ids.add(item.getItemId());
        }
        return ids;
    }

    static Set<Integer> ids(Integer... id) {
        return new HashSet<>(Arrays.asList(id));
    }

    /**
     * A fragment counts as on screen only if it exists under the tag, is added and is not hidden,
     * so a hidden fragment still held by the manager reads as false, and so does a removed one.
     */
    static boolean shows(Activity_Main m, String tag) {
        Fragment f = m.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() && !f.isHidden();
    }

    /**
     * Fires the drawer entry through the menu as a tap would, then drains the looper so the
     * resulting fragment transaction or activity start has completed.
     */
    static void drawerClick(Activity_Main m, int id) {
        m.nav_Menu.performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Searches every dialog shown so far for an AlertDialog whose title view text equals title
     * exactly; when none matches it throws an AssertionError, so callers use the result without a
     * null check and a missing dialog fails the test.
     */
    static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.alertTitle);
            if (d instanceof AlertDialog && t != null && t.getText().toString().equals(title)) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog \"" + title + "\"");
    }

    /**
     * Reads the message body of a dialog; a dialog without a message view makes the cast result
     * null and getText throws a NullPointerException.
     */
    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static File external(String path) {
        // The path is appended to the storage root as a plain string, so it must start with a
        // slash.
        File f = new File(Environment.getExternalStorageDirectory() + path);
        // Creating the parent folders lets the caller write or copy into the file at once.
        f.getParentFile().mkdirs();
        return f;
    }

    // ---- 1. launch gate ----

    @Test
    public void launchGateAsksOnceThenOpensMain() {
        // First start without agreement: declining must finish the activity, store no flag and
        // open nothing.
        Disclaimer d = launch();
        d.findViewById(R.id.binfo2).performClick();     // "No thanks"
        assertTrue(d.isFinishing());
        assertFalse(prefs().contains("bAgreement"));
        assertNull(started(d));

        // The second start still asks, because declining stored nothing; agreeing stores the flag
        // and opens Activity_Main.
        d = launch();
        assertEquals("I agree", ((TextView) d.findViewById(R.id.binfo1)).getText().toString());
        d.findViewById(R.id.binfo1).performClick();
        assertTrue(prefs().getBoolean("bAgreement", false));
        assertEquals(Activity_Main.class.getName(), started(d));

        d = launch();                                    // next start: no question
        // With the flag stored, Disclaimer finishes during setup without any tap.
        assertTrue(d.isFinishing());
        assertEquals(Activity_Main.class.getName(), started(d));
    }

    // ---- 2. main screen ----

    @Test
    public void withoutAirlineTheWelcomeLeadsToSettings() {
        // No sAirline is stored, so only the airline-independent entries are visible and the
        // welcome fragment is shown instead of a duty view.
        Activity_Main m = startMain().get();
        assertEquals(ids(R.id.idStats, R.id.idSettings), visibleDrawerItems(m));
        assertTrue(shows(m, "FragmentFirstStart"));
        m.getSupportFragmentManager().findFragmentByTag("FragmentFirstStart").getView()
                .findViewById(R.id.fab_firststart).performClick();
        assertEquals(Preferences.class.getName(), started(m));
    }

    @Test
    public void drawerFollowsTheAirlineAndBackTwiceExits() throws Exception {
        // The airline is stored before the start so the first drawer build already reflects it.
        prefs().edit().putString("sAirline", "XXX").commit();
        ActivityController<Activity_Main> c = startMain();
        Activity_Main m = c.get();
        assertEquals(ids(R.id.idDutyViewAIMS, R.id.idBrowserAIMS, R.id.idStats, R.id.idSettings), visibleDrawerItems(m));
        assertTrue(shows(m, "FragmentDutyViewAIMS"));

        drawerClick(m, R.id.idStats);
        assertTrue(shows(m, "FragmentStats"));
        assertFalse(shows(m, "FragmentDutyViewAIMS"));
        drawerClick(m, R.id.idDutyViewAIMS);
        assertTrue(shows(m, "FragmentDutyViewAIMS"));
        drawerClick(m, R.id.idSettings);
        assertEquals(Preferences.class.getName(), started(m));

        // the airline is changed in Settings; back on the main screen the drawer and the open screen follow
        prefs().edit().putString("sAirline", "CFG").putBoolean("bRefreshAirline", true).commit();
        // Pausing and resuming stands for the return from Settings; on resume the refresh flag is
        // read and cleared to false, and the drawer and the open duty view are rebuilt for the new
        // airline.
        c.pause().resume();
        idle();
        assertEquals(ids(R.id.idDutyViewAVIASO, R.id.idBrowserAVIASO, R.id.idDownloads, R.id.idStats, R.id.idSettings),
                visibleDrawerItems(m));
        assertFalse(prefs().getBoolean("bRefreshAirline", true));
        assertTrue(shows(m, "FragmentDutyViewAVIASO"));
        assertFalse(shows(m, "FragmentDutyViewAIMS"));

        // Downloads is offered only for the second airline; returning to the duty view removes the
        // Downloads fragment from the manager.
        drawerClick(m, R.id.idDownloads);
        assertTrue(shows(m, "FragmentDownloads"));
        assertFalse(shows(m, "FragmentDutyViewAVIASO"));
        drawerClick(m, R.id.idDutyViewAVIASO);
        assertTrue(shows(m, "FragmentDutyViewAVIASO"));
        assertNull(m.getSupportFragmentManager().findFragmentByTag("FragmentDownloads"));   // removed, not hidden

        // The first press arms the exit and leaves the activity running.
        m.onBackPressed();                               // one tap only asks for a second one
        assertFalse(m.isFinishing());
        // Each retry waits 150 ms and the loop stops once the activity finishes, so no press
        // reaches an already finishing activity; three tries are allowed.
        for (int i = 0; i < 3 && !m.isFinishing(); i++) { // the second tap must come within 2 s (a slow machine may miss it once)
            Thread.sleep(150);
            m.onBackPressed();
        }
        assertTrue(m.isFinishing());
    }

    // ---- 3. start-up housekeeping ----

    @Test
    public void crashReportPermissionsAndLicenceRecheckAreShown() {
        // Seeds a stored crash report and one stored licence purchase, so start-up has a crash to
        // report and a licence to recheck.
        prefs().edit().putString("crash_report", "java.lang.IllegalStateException: boom")
                .putStringSet("bProductLicensePurchases", new HashSet<>(Arrays.asList("aims_1y|1000")))
                .commit();
        Activity_Main m = startMain().get();

        AlertDialog crash = dialog("Previous Crash Detected");
        assertTrue(message(crash).contains("IllegalStateException: boom"));
        // Showing the crash dialog already clears the stored report to an empty string, before any
        // button is pressed.
        assertEquals("", prefs().getString("crash_report", null));
        crash.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();     // "email report"
        idle();
        // The report mail goes through a chooser, so the real send intent is the EXTRA_INTENT
        // inside the recorded start; its body is the full stored report text.
        Intent mail = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("java.lang.IllegalStateException: boom", mail.getStringExtra(Intent.EXTRA_TEXT));

        AlertDialog perm = dialog("App Permission(s) Required");
        assertTrue(message(perm).contains("Storage Access"));
        assertTrue(message(perm).contains("Calendar Access"));
        perm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();        // "grant"
        idle();
        // 200 is the request code the app passes with its permission request; the test answers
        // with that code and calendar denied to reach the follow-up dialog.
        assertEquals(200, shadowOf(m).getLastRequestedPermission().requestCode);
        m.onRequestPermissionsResult(200, new String[]{Manifest.permission.WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(message(dialog("Missing App Permission(s)")).contains("Calendar Access"));

        // the licence server stand-in refuses: stored, shown, and the gate then refuses updates
        assertFalse(prefs().getBoolean("bLicenseCheckOK", true));
        // The licence result arrives during start-up with no tap: the refusal is stored as a false
        // flag plus a log text, shown in a dialog, and reported by StaticTools.getSetupProblems as
        // a setup problem.
        assertTrue(prefs().getString("sLicenseCheckLog", "").contains("NOT_LICENSED"));
        assertTrue(message(dialog("Validation Problem")).contains("NOT_LICENSED"));
        assertTrue(StaticTools.getSetupProblems(m, null).getString(StaticTools.BUNDLE_MSG).contains("not validated"));
        // billing answers unpaid: the stored licence that expired long ago is dropped
        assertTrue(prefs().getStringSet("bProductLicensePurchases", null).isEmpty());
    }

    @Test
    public void firstStartWithABackupRestoresDutiesAndRosterFiles() throws Exception {
        // Storage permission is granted up front so the first-start restore may read the external
        // folders; the MIME mappings let MimeTypeMap recognise both roster extensions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("htm", "text/html");
        Files.copy(getClass().getResourceAsStream("/jobstart/DutyDroid_DataBase.CSV"),
                external("/DutyDroid/DataBase/DutyDroid_DataBase.CSV").toPath());
        // 1100 bytes keeps these files above the 1 KB minimum the restore applies, while the
        // 10-byte file falls below it.
        byte[] kb = new byte[1100];
        Files.write(external("/DutyDroid/Rosters/2026_03_roster.pdf").toPath(), kb);
        Files.write(external("/DutyDroid/Rosters/2026.04.01_schedule.htm").toPath(), kb);
        Files.write(external("/DutyDroid/Rosters/notes.txt").toPath(), kb);           // no roster name: skipped
        Files.write(external("/DutyDroid/Rosters/2026_05_roster.pdf").toPath(), new byte[10]); // under 1 KB: skipped

        Activity_Main m = startMain().get();
        // After start-up lastVersion is stored as 0 and FirstLaunch is the next activity started.
        assertEquals(0.0f, prefs().getFloat("lastVersion", -1), 0);
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(FirstLaunch.class.getName(), next.getComponent().getClassName());

        // AsyncTask work then runs inline on the calling thread, so the restores started by both
        // buttons have finished when idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FirstLaunch f = Robolectric.buildActivity(FirstLaunch.class, next).setup().get();
        f.findViewById(R.id.bDutyDB).performClick();
        f.findViewById(R.id.bRosterFiles).performClick();
        idle();

        SQL sql = new SQL(f);
        // The window runs from the epoch to 400 days ahead; 400L forces long arithmetic, as 400 ×
        // 24 × 3600 × 1000 = 34,560,000,000 would overflow an int. The backup CSV yields two
        // events.
        assertEquals(2, sql.getEventList(0L, new Date().getTime() + 400L * 24 * 3600 * 1000).size());
        sql.close();
        RostersSQL r = new RostersSQL(f);
        List<String> names = new ArrayList<>();
        for (RostersSQL.RosterData d : r.getRosters(0, new Date().getTime() + 400L * 24 * 3600 * 1000, "")) names.add(d.sFileName);
        r.close();
        // A null comparator sorts by natural String order, so the check does not depend on the
        // order getRosters returns.
        names.sort(null);
        assertEquals(Arrays.asList("2026.04.01_schedule.htm", "2026_03_roster.pdf"), names);
    }

    @Test
    public void upgradeShowsTheVersionHistoryAndRunsTheUpgradeSteps() {
        // An older stored version and two legacy settings make start-up run the upgrade steps
        // between that version and the current one.
        prefs().edit().putFloat("lastVersion", 2.45f).putString("sAirline", "PIA_OLD")
                .putBoolean("bUseEzyDirectLink", true).commit();
        startMain();

        // dialog throws when the title is absent, so this line fails on a missing upgrade dialog;
        // the title carries the old and the new version.
        assertTrue(ShadowDialog.getShownDialogs().contains(dialog("Updated v2.45 to v2.796")));
        // The current version is stored once the steps have run; the float is compared with a
        // tolerance.
        assertEquals(2.7957f, prefs().getFloat("lastVersion", 0), 0.00001);
        // The upgrade maps the legacy airline code onto its current one and switches off the
        // direct-link option.
        assertEquals("PIA", prefs().getString("sAirline", null));
        assertFalse(prefs().getBoolean("bUseEzyDirectLink", true));
        assertTrue(prefs().getBoolean("bDbUpdateComplete_09_2019_e", false));   // no duties: no maintenance to ask for
    }

    @Test
    public void theLogFileIsKeptToItsSizeLimit() throws Exception {
        File log = external("/DutyDroid/Debug/DutyDroid.LOG");
        StringBuilder sb = new StringBuilder();
        // 4000 lines numbered 0 to 3999, far over the size start-up keeps.
        for (int i = 0; i < 4000; i++) sb.append("line ").append(i).append('\n');
        Files.write(log.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));

        startMain();
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2047, lines.size());
        assertEquals("line 1953", lines.get(0));
        assertEquals("line 3999", lines.get(lines.size() - 1));
    }
}
