/*
 * Robolectric tests that drive Activity_Main and UpdateServiceAVIASO from stored settings, rows
 * put into the SQL duty table and roster PDFs written to external storage, with PdfRenderer
 * shadowed so any PDF opens as one blank page. The first test checks the month page's duty list,
 * the details dialog, the one-time code that changes after 30 s, and the file and archive views.
 * The update tests go through startUpdate and login, then play each portal page into the service's
 * WebView with page(), which fires the client's page hooks and hands the HTML to the injected
 * interface. Results are read back from the status preference, notifications, the duty table and
 * the month page.
 */
package com.raldatix.dutydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.raldatix.dutydroid.aviaso.AviasoTools;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * The AVIASO duty view of airline CFG and its update. The app's classes are instrumented so that
 * their clock is the one Robolectric moves: the one-time code steps every 30 s of that clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.raldatix.dutydroid", shadows = {AviasoJobsTest.PdfRendererStandIn.class,
        AviasoJobsTest.PdfPageStandIn.class})
public class AviasoJobsTest {
    /** Android's PDF renderer (native pdfium) does not run under Robolectric: this stand-in opens a file as one blank page. */
    @Implements(PdfRenderer.class)
    public static class PdfRendererStandIn {
        /**
         * Robolectric injects the renderer this shadow stands for, so openPage can pass it on to
         * the page constructor.
         */
        @RealObject PdfRenderer real;
        @Implementation protected void __constructor__(ParcelFileDescriptor input) { }
        @Implementation protected int getPageCount() { return 1; }
        @Implementation protected void close() { }
        @Implementation protected PdfRenderer.Page openPage(int index) {
            // Calls the real Page constructor by reflection, which PdfPageStandIn's empty
            // constructor replaces, so each opened page is 60 by 85 and renders as all white.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real),
                    ClassParameter.from(int.class, index));
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PdfPageStandIn {
        @Implementation protected void __constructor__(PdfRenderer renderer, int index) { }
        @Implementation protected int getWidth() { return 60; }
        @Implementation protected int getHeight() { return 85; }
        @Implementation protected void render(Bitmap page, Rect clip, Matrix transform, int mode) { page.eraseColor(Color.WHITE); }
        @Implementation protected void close() { }
    }

    // SEED is the base32 key stored encrypted under sSecret and fed to AviasoTools.computeOTP for
    // the expected codes; PORTAL is the first URL the update service must load.
    static final String SEED = "JBSWY3DPEHPK3PXP", PORTAL = "https://portal.airline.example";
    Context ctx;
    SharedPreferences prefs;

    /**
     * AsyncTasks run at once, the app's clock starts 5 s into the real time's next 30-s step (so a test's few
     * seconds never cross a one-time code's step by chance), storage is granted as at the app's first start.
     */
    @Before
    public void setUp() {
        // Runnable::run as executor runs each AsyncTask body on the calling thread before execute
        // returns, so its results are there for the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Integer division floors to the current 30-s step, plus one step, plus 5 s; for a real
        // time of 61000 ms: 61000 / 30000 = 2, (2 + 1) * 30000 + 5000 = 95000.
        SystemClock.setCurrentTimeMillis((System.currentTimeMillis() / 30000 + 1) * 30000 + 5000);
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the activity built later reads
        // these values.
        prefs = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        prefs.edit().putString("sAirline", "CFG").putString("sPKNumber", "100234")
                .putString("sSecret", new StaticTools.obfuscate2(ctx).encrypt(SEED)).commit();
        new TimeTools(ctx);
    }

    static void idle(int seconds) {
        // Moves the main looper's clock by the given seconds and runs each task due by then;
        // idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** What the month page on screen shows: the duty list, the file view, or a message line. */
    static View monthPage(Activity_Main a) {
        ViewPager pager = a.findViewById(R.id.pager);
        // The pager adapter's view for the current item is a LinearLayout whose first child is the
        // page content, a ListView in list mode or a WebView in file mode.
        return ((LinearLayout) ((MainPagerAdapter) pager.getAdapter()).getView(pager.getCurrentItem())).getChildAt(0);
    }

    static ListView monthList(Activity_Main a) {
        return (ListView) monthPage(a);
    }

    static String row(ListView lv, int i) {
        View r = lv.getAdapter().getView(i, null, lv);
        // Joins tv_1 and tv_3 with " | ", so the assertions compare both text fields in one
        // string.
        return ((TextView) r.findViewById(R.id.tv_1)).getText() + " | " + ((TextView) r.findViewById(R.id.tv_3)).getText();
    }

    @Test
    public void monthPageListsDutiesOpensDetailsAndShowsTheLiveCode() throws Exception {
        // day is the month's first value from s_laMonthTimeSpan plus 9 days of 86400000 ms; h is
        // one hour in ms, so an hour field of "6" gives a departure 21600000 ms after day, shown
        // as 06:00z.
        long day = TimeTools.s_laMonthTimeSpan(0)[0] + 9 * 86400000L, h = 3600000L;
        SQL sql = new SQL(ctx);
        for (String[] d : new String[][]{{"DE1402", "FRA", "HER", "6", "9"}, {"DE1403", "HER", "FRA", "11", "14"}}) {
            // The row array has one string per SQL.alStructure column, filled with empty strings
            // so that only the set positions carry values.
            String[] s = new String[SQL.alStructure.size()];
            Arrays.fill(s, "");
            s[1] = "" + day; s[2] = "FLT"; s[3] = d[0]; s[6] = d[1]; s[8] = d[2];
            // For DE1402, positions 7 and 9 become day + 6 h and day + 9 h, the times row(lv, 0)
            // shows as "06:00z - 09:00z".
            s[7] = "" + (day + Integer.parseInt(d[3]) * h); s[9] = "" + (day + Integer.parseInt(d[4]) * h); s[16] = "" + day;
            sql.putDuty(sql.createCV(s));
        }
        sql.close();
        // two PDF duty plans of this month, saved and registered as UpdateAVIASO's download does
        RostersSQL rosters = new RostersSQL(ctx);
        for (String name : new String[]{"Dutyplan (older).pdf", "Dutyplan.pdf"}) {
            File pdf = new File(Environment.getExternalStorageDirectory(), "DutyDroid/Rosters/" + name);
            pdf.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(pdf)) {
                // A PDF header, 1100 padding spaces and an end marker, so pdf.length() passed to
                // addRoster is more than 1100 bytes.
                out.write(("%PDF-1.4\n%" + String.join("", Collections.nCopies(1100, " ")) + "\n%%EOF\n").getBytes("UTF-8"));
            }
            // day += 1000 gives each roster a stamp 1000 ms later than the one before, so
            // Dutyplan.pdf, added second, is the newest and heads the archive list.
            rosters.addRoster(name, TimeTools.s_laMonthTimeSpan(0)[0], TimeTools.s_laMonthTimeSpan(0)[1], 30, pdf.length(), "application/pdf", day += 1000);
        }
        rosters.close();

        Activity_Main a = Robolectric.buildActivity(Activity_Main.class).setup().get();
        idle(1);
        ListView lv = monthList(a);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("DE1402\nFRA - HER | 06:00z - 09:00z", row(lv, 0));

        // Row 1 is DE1403; clicking its entry layout opens the details dialog that the next lines
        // read.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.llEntry).performClick();
        idle(0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Flight DE1403", ((TextView) details.findViewById(R.id.tvTitle)).getText().toString());
        details.dismiss();

        TextView otp = a.findViewById(R.id.mOtpTextView);
        String code = otp.getText().toString();
        assertEquals("otp: " + AviasoTools.computeOTP(SEED), code);
        // setUp left the clock 5 s into a step, so 30 s later it is 5 s into the next step and the
        // shown code must differ from the one read before.
        idle(30);
        assertEquals("otp: " + AviasoTools.computeOTP(SEED), otp.getText().toString());
        assertNotEquals(code, otp.getText().toString());

        // the month has PDF duty plans: the file view is offered and shows the newest in place of the list
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_ViewModeFile).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_ViewModeFile);
        idle(0);
        // The file view puts a WebView where the list was; the HTML it loads names the newest
        // roster followed by " (".
        assertTrue(shadowOf((WebView) monthPage(a)).getLastLoadDataWithBaseURL().data.contains("Dutyplan.pdf ("));
        // the file view offers the archive of the month's duty plans, newest first
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_Rosters).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_Rosters);
        idle(0);
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.lvSearch);
        assertEquals(2, files.getAdapter().getCount());
        assertEquals("Dutyplan.pdf", ((RostersSQL.RosterData) files.getAdapter().getItem(0)).sFileName);
        // the list view brings the duties back
        shadowOf(a).clickMenuItem(R.id.action_ViewModeList);
        idle(0);
        assertEquals(2, monthList(a).getAdapter().getCount());
    }

    /**
     * With a paid and validated app (set by this test), opens the duty view, scrolls to December 2020, leaves out the
     * details and the PDF, types the password and presses update.
     */
    WebView startUpdate() throws Exception {
        // The purchase entry is "cfg_1y|" plus an end time one day (86400000 ms) ahead;
        // load_pdf_dutyplan_enabled false keeps the PDF download out of the update.
        prefs.edit().putBoolean("bLicenseCheckOK", true).putLong("lLicenseTimeStamp", System.currentTimeMillis())
                .putStringSet("bProductLicensePurchases", Collections.singleton("cfg_1y|" + (System.currentTimeMillis() + 86400000L)))
                .putBoolean("load_pdf_dutyplan_enabled", false).commit();
        // Stores the activity in the field a, so the test can read the month page after the update
        // ends.
        a = Robolectric.buildActivity(Activity_Main.class).setup().get();
        idle(1);
        shadowOf(a).clickMenuItem(R.id.action_ScrollMonth);
        idle(0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.spMonth)).setSelection(11);
        ((Spinner) d.findViewById(R.id.spYear)).setSelection(2020 - 2008);
        // The positive button applies the month spinner at position 11 and the year spinner at
        // position 12.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ((CheckBox) a.findViewById(R.id.mCheckBox)).setChecked(false);
        ((EditText) a.findViewById(R.id.mPassEditText)).setText("s3cret");
        // Pressing update with the password typed starts UpdateServiceAVIASO; the test reads that
        // start intent and builds the service from it.
        a.findViewById(R.id.mImageButton).performClick();
        idle(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateServiceAVIASO.class.getName(), started.getComponent().getClassName());
        // Creates the service and delivers the intent with flags 0 and start id 1.
        service = Robolectric.buildService(UpdateServiceAVIASO.class, started).create().startCommand(0, 1).get();
        WebView wv = service.updAviaso.mWebView;
        // Sleeps 10 ms and runs due main-looper tasks each round until the WebView has loaded a
        // URL, for at most 200 rounds (about 2 s); if none comes, the assertion below fails.
        for (int i = 0; i < 200 && shadowOf(wv).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(PORTAL, shadowOf(wv).getLastLoadedUrl());
        return wv;
    }

    Activity_Main a;
    UpdateServiceAVIASO service;

    /** What the WebView does for a portal page: the page finishes, the injected script hands its HTML to jsUpdate. */
    static void page(WebView wv, String url, String html) throws Exception {
        // Plays a page as the WebView would: start, finish, then the injected script's callback;
        // page() hands the HTML in itself, since no script runs.
        WebViewClient client = shadowOf(wv).getWebViewClient();
        client.onPageStarted(wv, url, null);
        client.onPageFinished(wv, url);
        Object js = shadowOf(wv).getJavascriptInterface(UpdateAVIASO.jsInterface);
        // The interface object is looked up by UpdateAVIASO.jsInterface and its getHTML(String)
        // method is called by reflection.
        js.getClass().getMethod("getHTML", String.class).invoke(js, html);
        idle(0);
    }

    /** The portal's login pages (no JavaScript runs here, so the pages the login leads to are handed in). */
    static String login(WebView wv) throws Exception {
        // The logon URL is played twice with different HTML: a username prompt makes the service
        // fill in the number and password, a password field makes it fill in the one-time code.
        String logon = PORTAL + "/+CSCOE+/logon.html?a=0&auth_handle=7&status=0&username=&challenge_code=";
        page(wv, logon, "<p>Please enter your username and password.</p>");
        assertTrue(shadowOf(wv).getLastLoadedUrl().contains("etLogin.value = '100234';etPassword.value= 's3cret'"));
        page(wv, logon, "<input id=\"password\" name=\"password\">");
        assertTrue(shadowOf(wv).getLastLoadedUrl().contains("etOTP.value = '" + AviasoTools.computeOTP(SEED) + "'"));
        String home = PORTAL + "/+CSCO+0075676763733A2F2F++/cfg/leg/mainView";
        // The home page's note about duty plan changes is what the update later posts as the
        // notification title.
        page(wv, home, "<title>Condor Frankfurt Portal - Home</title><p>There are changes to your duty plan.</p><p>No new messages.</p>");
        String dutyView = home.replace("mainView", "dutyView");
        page(wv, dutyView, "<title>Condor Frankfurt Portal - Duty Plan</title>");
        return dutyView;
    }

    static String resource(String name) throws Exception {
        // The relative path resolves from the working directory, so the test must run from the
        // module's root.
        return new String(Files.readAllBytes(Paths.get("src/test/resources/aviaso/" + name)), "UTF-8");
    }

    @Test
    public void updateButtonLogsInWithTheCodeAndTheDutyPlanFillsTheMonthPage() throws Exception {
        // a flight of an earlier update (09-12-2020 10:00z-12:00z) that the plan no longer holds
        SQL sql = new SQL(ctx);
        String[] s = new String[SQL.alStructure.size()];
        Arrays.fill(s, "");
        // The old flight's times are 10 h and 12 h after its day value (36000000 and 43200000 ms
        // later).
        s[1] = "1607472000000"; s[2] = "FLT"; s[3] = "DE9999"; s[6] = "FRA"; s[8] = "PMI";
        s[7] = "1607508000000"; s[9] = "1607515200000"; s[16] = "1000";
        sql.putDuty(sql.createCV(s));
        sql.close();
        WebView wv = startUpdate();
        String dutyView = login(wv);
        page(wv, dutyView, resource("dutyplan.html"));
        // Once the duty plan page is read, the service loads the logout page next.
        assertEquals(dutyView.replace("dutyView", "logout"), shadowOf(wv).getLastLoadedUrl());
        page(wv, dutyView.replace("dutyView", "logout"), "<p>Goodbye</p>");

        assertEquals(UpdateAVIASO.STATUS_FINISHED, prefs.getString(UpdateAVIASO.SERVICE_STATUS, ""));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // the portal's changes note is passed on; the progress notification is gone
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Exactly one notification remains: the changes note, with no progress notification left.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("There are changes to your duty plan.", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        sql = new SQL(ctx);       // the plan's 12 duties; the earlier flight is deleted
        // The range 1606780800000 to 1609459200000 is 31 days of ms; it holds the plan's 12
        // duties, while DE9999, which the plan lacks, is gone.
        assertEquals(12, sql.getEventListWithoutArrEvents(1606780800000L, 1609459200000L).size());
        sql.close();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals("Dec '20", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        ListView lv = monthList(a);
        assertEquals("DE1402\nFRA - HER | 05:45z - 08:55z", row(lv, 0));
        assertEquals("up to date", ((TextView) a.findViewById(R.id.mTextView)).getText().toString());
    }

    @Test
    public void aPageThatIsNoDutyPlanEndsTheUpdateInItsError() throws Exception {
        WebView wv = startUpdate();
        // login returns the duty view URL; an unknown page there must end the update in its error
        // status.
        page(wv, login(wv), resource("unknown.html"));

        assertEquals(UpdateAVIASO.STATUS_ERROR, prefs.getString(UpdateAVIASO.SERVICE_STATUS, ""));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error with duty plan page.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shadowOf(service).isStoppedBySelf());
        SQL sql = new SQL(ctx);
        // After the error, no duty is stored in the queried range.
        assertTrue(sql.getEventListWithoutArrEvents(1606780800000L, 1609459200000L).isEmpty());
        sql.close();
    }
}
