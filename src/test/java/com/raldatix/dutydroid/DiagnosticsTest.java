/*
 * Robolectric tests for the log viewer, the roster processing log, crash capture and the settings
 * backup agent. Each test builds activities from the intents earlier activities started, clicks
 * their views directly, and checks shared preferences, files under external storage and the
 * intents handed to a chooser. The idle, prefs and startMain helpers come from StartJobsTest. The
 * crash test swaps in a SecurityManager so that the handler's process exit becomes a catchable
 * exception.
 */
package com.raldatix.dutydroid;

import static com.raldatix.dutydroid.StartJobsTest.idle;
import static com.raldatix.dutydroid.StartJobsTest.prefs;
import static com.raldatix.dutydroid.StartJobsTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupDataInput;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldatix.dutydroid.aims.ProcessLogView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Diagnostics (log view, roster processing log, crash capture, analytics) and the settings backup agent.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Rule
    public final AppState appState = new AppState();

    /**
     * Takes the next started activity, asserts that it is a chooser, and returns the intent
     * wrapped inside it. Each call uses up one started intent.
     */
    static Intent chooserTarget(Activity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void logViewPicksTagsShowsClearsAndMailsTheLog() throws Exception {
        startMain();                                     // Settings is opened from the main screen
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference logview = p.findPreference("logview");
        logview.getOnPreferenceClickListener().onPreferenceClick(logview);
        // This one intent is reused to build LogView twice, so the second instance re-reads the
        // log file.
        Intent next = shadowOf(p).getNextStartedActivity();
        LogView v = Robolectric.buildActivity(LogView.class, next).setup().get();

        v.findViewById(R.id.bsettags).performClick();
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = tags.getListView();
        for (String tag : new String[]{"ActMain", "CuExcHdl"}) {
            // The position is the tag's index in LogView.saTags, which assumes the dialog lists
            // the tags in that same order. Each item click toggles that row.
            int pos = Arrays.asList(LogView.saTags).indexOf(tag);
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        }
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new HashSet<>(Arrays.asList("ActMain", "CuExcHdl")), prefs().getStringSet("sWriteLogTags", null));

        // Only picked tags reach the log file, while other tags go to logcat alone.
        Activity_Main.writelog("ActMain", "written to the file");
        Activity_Main.writelog("FrgStats", "tag not picked: logcat only");
        File log = new File(Environment.getExternalStorageDirectory(), "DutyDroid/Debug/DutyDroid.LOG");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("ActMain: written to the file"));
        assertFalse(text.contains("tag not picked"));

        v = Robolectric.buildActivity(LogView.class, next).setup().get();
        assertTrue(((TextView) v.findViewById(R.id.tvlog)).getText().toString().contains("ActMain: written to the file"));
        v.findViewById(R.id.bemail).performClick();
        Uri stream = chooserTarget(v).getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is shared through the file provider's authority, not as a raw file URI.
        assertEquals("dutydroid.files.authority", stream.getAuthority());

        v.findViewById(R.id.bclear).performClick();
        assertFalse(log.exists());
        assertEquals("nothing to load", ((TextView) v.findViewById(R.id.tvlog)).getText().toString());
    }

    @Test
    public void processingLogShowsTheResultsAndMailsTheRoster() throws Exception {
        // The seeded values cover the airline, the error text, the log, the roster HTML and the
        // import timestamp. No warnings value is stored.
        prefs().edit().putString("sAirline", "XXX").putString("processroster_error", "2 duties unreadable")
                .putString("processroster_log", "page 1 read").putString("AimsRosterUTC", "<html>roster</html>")
                .putLong("timestamp", 1773122400000L).commit();
        Activity_Main m = startMain().get();              // the duty view's status line opens the log
        // Clicking the duty view's status layout starts ProcessLogView, and that started intent is
        // used to build the activity.
        m.getSupportFragmentManager().findFragmentByTag("FragmentDutyViewAIMS").getView().findViewById(R.id.mLinLayAIMS).performClick();
        ProcessLogView v = Robolectric.buildActivity(ProcessLogView.class, shadowOf(m).getNextStartedActivity()).setup().get();
        String shown = ((TextView) v.findViewById(R.id.tvlog)).getText().toString();
        assertTrue(shown.contains("airline: XXX"));
        assertTrue(shown.contains("2 duties unreadable"));
        assertTrue(shown.contains("no warnings"));          // nothing stored: shown as none
        assertTrue(shown.endsWith("LOG:\npage 1 read"));

        v.findViewById(R.id.bSendLog).performClick();
        Intent mail = chooserTarget(v);
        assertEquals("DutyDroid XXX: roster processing log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Sending writes the stored roster HTML to a DebugRoster_XXX_ file in the Debug folder,
        // and exactly one such file is expected.
        File[] sent = new File(Environment.getExternalStorageDirectory(), "DutyDroid/Debug").listFiles((d, n) -> n.startsWith("DebugRoster_XXX_"));
        assertEquals(1, sent.length);
        assertEquals("<html>roster</html>", new String(Files.readAllBytes(sent[0].toPath()), "UTF-8"));
    }

    @Test
    public void anUncaughtExceptionIsStoredAndCrashInfoSendsIt() {
        Activity_Main m = startMain().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // startMain has installed the app's crash handler as the default handler.
        assertTrue(handler instanceof CustomExceptionHandler);

        SecurityManager sm = System.getSecurityManager();
        // This manager allows everything except exit, which it turns into a SecurityException. The
        // handler's System.exit is therefore caught here, and the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the handler ends the process");
        } catch (SecurityException expected) {
        } finally {
            // The earlier manager is restored even when the assertion fails, so later tests can
            // exit normally.
            System.setSecurityManager(sm);
        }
        String report = prefs().getString("crash_report", "");
        assertTrue(report.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("Validated: false"));

        // the app comes back with CrashInfo
        Intent next = shadowOf(m).getNextStartedActivity();
        // CrashInfo is built from the intent the handler started and shows the stored report under
        // a header.
        CrashInfo ci = Robolectric.buildActivity(CrashInfo.class, next).setup().get();
        assertEquals("CrashReport:\n\n" + report, ((TextView) ci.findViewById(R.id.tvWrapper)).getText().toString());
        ci.findViewById(R.id.bSendCrashReport).performClick();
        assertEquals(report, chooserTarget(ci).getStringExtra(Intent.EXTRA_TEXT));
        // OK finishes the activity and clears the stored report to an empty string.
        ci.findViewById(R.id.bOkCrashReport).performClick();
        assertTrue(ci.isFinishing());
        assertEquals("", prefs().getString("crash_report", null));

        // with nothing stored CrashInfo says so
        ci = Robolectric.buildActivity(CrashInfo.class, next).setup().get();
        // An empty stored report counts as none, and the same intent now shows the fallback
        // message.
        assertEquals("Unable to load crash report!", ((TextView) ci.findViewById(R.id.tvWrapper)).getText().toString());
    }

    @Test
    public void backupAgentBacksUpAndRestoresTheSettingsAndLogsIt() throws Exception {
        // SharedPreferencesBackupHelper moves the bytes in native code, which Robolectric leaves out:
        // this follows the agent's calls and its log
        DutyDroidBackupAgentHelper agent = Robolectric.buildBackupAgent(DutyDroidBackupAgentHelper.class).create().get();
        // A single temporary state file serves as the state descriptor for both backup and
        // restore.
        ParcelFileDescriptor state = ParcelFileDescriptor.open(File.createTempFile("state", null), ParcelFileDescriptor.MODE_READ_WRITE);
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
        // BackupAgentHelper routes each entity by the helper key before the colon; the part after
        // it names the preferences file.
        BackupDataInput data = BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("DutyDroid_Prefs_Backup:DutyDroid_Prefs", "<map />")).build();
        agent.onRestore(data, 27957, state);
        agent.onRestoreFinished();

        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference log = p.findPreference("backupagentlog");
        log.getOnPreferenceClickListener().onPreferenceClick(log);
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Each step is searched from where the previous one was found, which enforces the order
        // onCreate, onBackup, onRestore, onRestoreFinished. i > 0 fails both a missing step and a
        // match at position 0.
        int i = 0;
        for (String step : new String[]{"onCreate", "onBackup", "onRestore", "onRestoreFinished"}) {
            i = shown.indexOf(": BackupAgent: " + step + "\n", i);
            assertTrue(step, i > 0);
        }
    }
}
