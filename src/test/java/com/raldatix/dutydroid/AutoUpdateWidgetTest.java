package com.raldatix.dutydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.raldatix.dutydroid.SettingsJobTest.app;
import static com.raldatix.dutydroid.SettingsJobTest.idle;
import static com.raldatix.dutydroid.SettingsJobTest.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ecrew.EcrewPortalStandIn;

/**
 * The background auto-update and the two home-screen widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateWidgetTest {

    static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;

    @Rule
    public final AppState appState = new AppState();

    /**
     * Android hands an explicit broadcast to the named receiver only; Robolectric also hands it to every receiver
     * whose filter takes the action (both widget providers take APPWIDGET_UPDATE). So the manifest receivers are
     * taken off and the app's broadcasts are delivered here as Android does: a new receiver of the named class each.
     */
    static void deliverBroadcasts() throws Exception {
        List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        for (Intent i : sent) {
            if (i.getComponent() == null) continue;
            ((BroadcastReceiver) Class.forName(i.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                    .onReceive(app(), i);
        }
        idle();
    }

    /** A flight in the order of SQL.alStructure, put through SQL.createCV and SQL.putDuty as the roster parser does. */
    public static void flight(SQL sql, String number, String dep, long depTime, String arr, long arrTime) {
        long date = TimeTools.s_getDayMillis(depTime, TimeTools.outputTimeZone);
        sql.putDuty(sql.createCV(new String[]{"", "" + date, SQL.TYPE_FLT, number, "", "CP", dep, "" + depTime, arr,
                "" + arrTime, "", "320", "", "", "", "", "" + System.currentTimeMillis()}));
    }

    /**
     * The list rows the system fetches for the widget (Robolectric binds no RemoteViewsService to a widget's list):
     * the widget's service, its factory, after a data change (notifyAppWidgetViewDataChanged); column tv_1.
     */
    static List<String> rows(Class<? extends RemoteViewsService> service, int widgetId, ListView lv) {
        Intent intent = new Intent(app(), service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app(), lv);
            rows.add(((TextView) row.findViewById(R.id.tv_1)).getText().toString());
        }
        return rows;
    }

    @Test
    public void widgetsShowTheDutiesOfSql() throws Exception {
        prefs().edit().putString("sAirline", "XXX").commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int big = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        int small = widgets.createWidget(WidgetProvider_Small.class, R.layout.widget_layout_small);
        StaticTools.refreshWidget(app());
        deliverBroadcasts();

        ListView bigList = widgets.getViewFor(big).findViewById(R.id.lvWidget);
        ListView smallList = widgets.getViewFor(small).findViewById(R.id.lvWidget);
        // no duties: the collections are empty, so their empty views show
        assertSame(widgets.getViewFor(big).findViewById(R.id.empty_view), bigList.getEmptyView());
        assertSame(widgets.getViewFor(small).findViewById(R.id.empty_view), smallList.getEmptyView());
        assertTrue(rows(WidgetService.class, big, bigList).isEmpty());
        assertTrue(rows(WidgetService_Small.class, small, smallList).isEmpty());

        new TimeTools(app());
        long tomorrow = TimeTools.lToday + DAY;
        SQL sql = new SQL(app());
        flight(sql, "ZZ100", "FRA", tomorrow + 6 * HOUR, "PMI", tomorrow + 8 * HOUR);
        flight(sql, "ZZ101", "PMI", tomorrow + 9 * HOUR, "FRA", tomorrow + 11 * HOUR);
        flight(sql, "ZZ200", "FRA", tomorrow + 4 * DAY + 6 * HOUR, "LPA", tomorrow + 4 * DAY + 10 * HOUR);
        flight(sql, "ZZ900", "FRA", tomorrow + 400 * DAY, "LPA", tomorrow + 400 * DAY + 4 * HOUR);
        sql.close();
        StaticTools.refreshWidget(app());
        deliverBroadcasts();

        // the next year's duties, and the next duty period
        String bigRows = String.join("|", rows(WidgetService.class, big, bigList)).replace('\n', ' ');
        assertEquals("ZZ100 FRA - PMI|ZZ101 PMI - FRA|(gap>24h) |ZZ200 FRA - LPA", bigRows);
        String smallRows = String.join("|", rows(WidgetService_Small.class, small, smallList)).replace('\n', ' ');
        assertEquals("ZZ100 FRA - PMI|ZZ101 PMI - FRA", smallRows);

        // the refresh button starts the update service
        widgets.getViewFor(big).findViewById(R.id.bRefresh).performClick();
        idle();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateServiceAIMS.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("bWidgetStart", false));

        // a row tap fills in the list's template intent: it opens the main screen
        ((PendingIntent) bigList.getTag()).send(app(), 0, new Intent());
        idle();
        deliverBroadcasts();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), open.getComponent().getClassName());
    }

    // ---- 21. auto-update ----

    static final String CREW_ID = "100234", PASSWORD = "s3cret";

    /** The job as JobScheduler hands it to UpdateJobService (no binder: jobFinished is recorded by Robolectric). */
    static JobParameters job(int id) {
        return new JobParameters(null, null, id, new PersistableBundle(), null, null, 0, false, false, false,
                null, null, null);
    }

    static Set<String> log() {
        return prefs().getStringSet("autoupdatelog", new HashSet<>());
    }

    static boolean logged(String text) {
        for (String entry : log()) if (entry.contains(text)) return true;
        return false;
    }

    @Test
    public void leavingTheMainScreenSchedulesTheJobWhichUpdatesTheDuties() throws Exception {
        // the device as the update expects it: storage mounted and granted, a default user agent
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EcrewPortalStandIn portal = new EcrewPortalStandIn(CREW_ID, PASSWORD);
        String portalUrl = portal.start(0);
        try {
            // the settings as Preferences and EncryptedInputForm store them
            prefs().edit().putBoolean("bAgreement", true).putString("sAirline", "XXX").putString("sSpecialServerUrl", portalUrl)
                    .putBoolean("bUseHttpsUrlCon", true).putString("sAIMS_CrewID", CREW_ID)
                    .putString("sAIMS_Password", new StaticTools.obfuscate2(app()).encrypt(PASSWORD))
                    .putBoolean("autoupdate_enabled", true).putString("autoupdate_interval", "8.0").commit();
            shadowOf(RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
            widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
            widgets.createWidget(WidgetProvider_Small.class, R.layout.widget_layout_small);

            Robolectric.buildActivity(Activity_Main.class).setup().pause();
            idle();
            deliverBroadcasts();
            JobInfo loop = shadowOf(app().getSystemService(JobScheduler.class)).getPendingJob(UpdateJobService.JOB_ID_LOOP);
            assertEquals(UpdateJobService.class.getName(), loop.getService().getClassName());
            assertEquals(2 * HOUR, loop.getIntervalMillis());   // four checks per interval

            // the start re-checked the installation and the licence server stand-in refused: the test sets the
            // validated state to start just behind the gate. The job is due (no update yet): it runs UpdateAIMS
            // in-process and finishes when the update calls back.
            assertFalse(prefs().getBoolean("bLicenseCheckOK", true));
            prefs().edit().putBoolean("bLicenseCheckOK", true).commit();
            UpdateJobService service = Robolectric.buildService(UpdateJobService.class).create().get();
            assertTrue(log().toString(), service.onStartJob(job(UpdateJobService.JOB_ID_LOOP)));
            for (int i = 0; i < 1500 && !shadowOf(service).getIsJobFinished(); i++) {
                idle();
                Thread.sleep(20);
            }
            assertTrue(prefs().getString("progressmsg", ""), shadowOf(service).getIsJobFinished());
            assertTrue(log().toString(), logged("JobSrv: - RunNow -"));
            assertTrue(logged("update: AutoStart.."));
            assertTrue(log().toString(), logged("JobSrv: <font color='green'>callback: successful (finished)</font>"));
            SQL sql = new SQL(app());
            assertEquals(4, sql.getAllFlights().size());
            sql.close();
            // UpdateAIMS refreshes both widgets
            Set<String> refreshed = new HashSet<>();
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) refreshed.add(sent.getComponent().getClassName());
            assertEquals(new HashSet<>(Arrays.asList(WidgetProvider.class.getName(), WidgetProvider_Small.class.getName())), refreshed);

            // the next check is not due: it only logs
            service = Robolectric.buildService(UpdateJobService.class).create().get();
            assertFalse(service.onStartJob(job(UpdateJobService.JOB_ID_LOOP)));
            assertTrue(logged("JobSrv: ..ping. next: "));

            // auto-update switched off in the settings: the next run cancels the schedule
            prefs().edit().putBoolean("autoupdate_enabled", false).commit();
            assertFalse(Robolectric.buildService(UpdateJobService.class).create().get().onStartJob(job(UpdateJobService.JOB_ID_LOOP)));
            assertNull(shadowOf(app().getSystemService(JobScheduler.class)).getPendingJob(UpdateJobService.JOB_ID_LOOP));
        } finally {
            portal.stop();
        }
    }

    @Test
    public void aRunIsRefusedByTheGateTooSoonAndOffline() {
        prefs().edit().putString("sAirline", "XXX").putString("sSpecialServerUrl", "http://127.0.0.1:9")
                .putString("sAIMS_CrewID", CREW_ID).putString("sAIMS_Password", new StaticTools.obfuscate2(app()).encrypt(PASSWORD))
                .putBoolean("autoupdate_enabled", true).commit();
        // the installation is not validated (the licence server stand-in refuses)
        assertFalse(Robolectric.buildService(UpdateJobService.class).create().get().onStartJob(job(UpdateJobService.JOB_ID_RUN)));
        assertTrue(log().toString(), logged("run: setup problem:<br>- app installation not validated"));

        // last try 10 minutes ago
        prefs().edit().putLong("lAutoUpdateServiceLastTimeStarted", System.currentTimeMillis() - 10 * 60 * 1000L).commit();
        assertFalse(Robolectric.buildService(UpdateJobService.class).create().get().onStartJob(job(UpdateJobService.JOB_ID_RUN)));
        assertTrue(log().toString(), logged("JobSrv: last try only 00:10"));

        prefs().edit().putLong("lAutoUpdateServiceLastTimeStarted", 0).commit();
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(Robolectric.buildService(UpdateJobService.class).create().get().onStartJob(job(UpdateJobService.JOB_ID_RUN)));
        assertTrue(logged("JobSrv: run: no con"));
        assertEquals(0L, prefs().getLong("lUpdateServiceLastTimeStarted", 0));   // no update was started
    }
}
