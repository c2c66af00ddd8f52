/*
 * Tests the main screen's downloads list. Each test puts files into the external
 * DutyDroid/Downloads folder and adds matching DownloadsSQL rows with saved(). It then opens the
 * list through the navigation drawer with openDownloads() and reads the ListView rows, clicks and
 * confirmation dialogs back. setUp stores the airline and the version before any activity is
 * built. After each action that posts UI work, idle() drains the main looper so the assertions see
 * the finished result.
 */
package com.raldatix.dutydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The downloads list of a CFG user (drawer item Downloads). */
@RunWith(RobolectricTestRunner.class)
public class DownloadsJobTest {

    /**
     * JUnit applies this rule around each test method; what it sets up or resets is defined in
     * AppState, which the other job tests use as well.
     */
    @Rule
    public final AppState appState = new AppState();

    /**
     * Robolectric's application context, used for the preferences and for every DownloadsSQL
     * helper opened in this class.
     */
    Context ctx;
    /**
     * Folder on the emulated external storage: saved() writes files here, and the tests check it
     * to see that deletions removed them.
     */
    File dir;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Stored before any activity is built, so both values are already there when Activity_Main
        // starts; commit() writes synchronously, unlike apply().
        ctx.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putString("sAirline", Activity_Main.ICAO_CONDOR).putFloat(Activity_Main.VERSION, 2.7957f).commit();
        dir = new File(Environment.getExternalStorageDirectory(), "DutyDroid/Downloads");
        // mkdirs creates both folder levels when missing; its result is ignored, so a folder that
        // could not be made shows up later as a failed write in saved().
        dir.mkdirs();
    }

    /** A file the browsers saved: in the Downloads folder and in DownloadsSQL. */
    void saved(String name, int size, String mime, long time) throws Exception {
        // Writes size zero bytes, so the file on disk has exactly the length recorded in the
        // database row.
        Files.write(new File(dir, name).toPath(), new byte[size]);
        // A fresh helper per call, closed right after the insert, so no database connection stays
        // open between seeding and the activity under test.
        DownloadsSQL sql = new DownloadsSQL(ctx);
        sql.addDownload(name, size, mime, time);
        sql.close();
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted list updates and dialog work have
        // finished before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity_Main openDownloads() {
        // setup() takes the activity through create, start, resume and visible; the idle() after
        // it lets work posted during startup run before the drawer is used.
        Activity_Main a = Robolectric.buildActivity(Activity_Main.class).setup().get();
        idle();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.idDownloads, 0);
        // Selecting the Downloads item is followed by idle() so the list is built and filled
        // before the caller reads it.
        idle();
        return a;
    }

    static String line(ListView lv, int pos, int id) {
        // Asks the adapter for a new row view with no view to recycle, so the text comes from the
        // adapter's current data rather than from what is on screen.
        View row = lv.getAdapter().getView(pos, null, lv);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listOpensDeletesOneAndDeletesAll() throws Exception {
        // Three entries with rising timestamps, so newest-first order puts crew.pdf in row 0,
        // memo.txt in row 1 and roster.pdf in row 2.
        saved("roster.pdf", 2048, "application/pdf", 1700000000000L);
        saved("memo.txt", 300, "text/plain", 1700000600000L);
        saved("crew.pdf", 5000, "application/pdf", 1700001200000L);
        Activity_Main a = openDownloads();
        ListView lv = a.findViewById(R.id.lvDownloads);

        // newest first, with the sizes
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("crew.pdf", line(lv, 0, R.id.firstLine));
        // 5000 bytes / 1024 = 4.88, shown with one decimal as 4.9 KB; roster.pdf's 2048 bytes give
        // exactly 2.0 KB.
        assertTrue(line(lv, 0, R.id.secondLine).endsWith("(4.9 KB)"));
        assertEquals("roster.pdf", line(lv, 2, R.id.firstLine));
        assertTrue(line(lv, 2, R.id.secondLine).endsWith("(2.0 KB)"));

        // tap: a viewer gets the file through the FileProvider
        lv.performItemClick(null, 1, 1);
        // Position 1 is memo.txt; the shadow records the started intent instead of launching a
        // viewer.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected URI carries the provider authority and a path ending in Downloads/memo.txt,
        // not a file path on storage.
        assertEquals("content://dutydroid.files.authority/dutydroid/Downloads/memo.txt", view.getData().toString());
        assertEquals("text/plain", view.getType());
        // Without the read-grant flag the receiving app could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // long press, YES: file and entry are gone
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        // Drains the looper so the confirmation dialog is showing before its positive button is
        // looked up.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After YES, the adapter, the folder and the table must each have dropped memo.txt,
        // leaving two entries.
        assertEquals(2, lv.getAdapter().getCount());
        assertFalse(new File(dir, "memo.txt").exists());
        DownloadsSQL sql = new DownloadsSQL(ctx);
        // A new helper reads the stored rows, so the check covers the database and not only what
        // the list shows.
        assertEquals(2, sql.getDownloads("Timestamp", false).size());
        sql.close();

        // menu: delete all
        shadowOf(a).clickMenuItem(R.id.action_DeleteAllDownloads);
        // Drains the looper so the delete-all confirmation dialog exists before
        // ShadowDialog.getLatestDialog() is read.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, lv.getAdapter().getCount());
        // dir.list() counts every name left in the folder, so any file the delete-all step missed
        // makes this non-zero.
        assertEquals(0, dir.list().length);
        sql = new DownloadsSQL(ctx);
        assertEquals(0, sql.getDownloads("Timestamp", false).size());
        sql.close();
    }

    @Test
    public void entryWhoseFileIsGoneIsDropped() throws Exception {
        saved("old.pdf", 100, "application/pdf", 1700000000000L);
        // The file is removed but its row is kept, leaving a database entry whose file no longer
        // exists.
        new File(dir, "old.pdf").delete();
        Activity_Main a = openDownloads();

        // Opening the list leaves no entry for the missing file, and the next lines check that its
        // row is gone from the table as well.
        assertEquals(0, ((ListView) a.findViewById(R.id.lvDownloads)).getAdapter().getCount());
        DownloadsSQL sql = new DownloadsSQL(ctx);
        assertEquals(0, sql.getDownloads("Timestamp", false).size());
        sql.close();
    }
}
