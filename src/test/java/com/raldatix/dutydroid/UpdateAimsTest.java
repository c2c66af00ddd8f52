package com.raldatix.dutydroid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.raldatix.dutydroid.tools.StaticTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import ecrew.EcrewPortalStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AIMS roster update from the e-Crew portal, here the stand-in portal on 127.0.0.1, reached as the
 * custom airline XXX with its custom e-Crew URL in URL-connection mode. Each test starts UpdateServiceAIMS as the
 * update button does once the licence gate has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAimsTest {

    static final String CREW_ID = "100234", PASSWORD = "s3cret";

    Context ctx;
    SharedPreferences prefs;
    EcrewPortalStandIn portal;
    String portalUrl;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // granted as the app asks at its start; the parser opens the airport database with it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Android's runtime sets the default user agent; the JVM under Robolectric does not.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        portal = new EcrewPortalStandIn(CREW_ID, PASSWORD);
        portalUrl = portal.start(0);
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /** The settings as the Preferences screen and EncryptedInputForm store them. */
    void settings(String crewId, String password) {
        prefs.edit().putString("sAirline", Activity_Main.ICAO_CUSTOM_XXX).putString("sSpecialServerUrl", portalUrl)
                .putBoolean("bUseHttpsUrlCon", true).putString("sAIMS_CrewID", crewId)
                .putString("sAIMS_Password", new StaticTools.obfuscate2(ctx).encrypt(password)).commit();
    }

    ServiceController<UpdateServiceAIMS> startUpdate() {
        Intent intent = new Intent(ctx, UpdateServiceAIMS.class).putExtra("bConfirmChanges", false).putExtra("sPassword", "");
        return Robolectric.buildService(UpdateServiceAIMS.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until the update reports the given progress message, or an end status. */
    String runUntil(String progressMsg) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String status = prefs.getString("service_status", "");
            if (status.equals("finished") || status.equals("error") || status.equals("cancelled")
                    || prefs.getString("progressmsg", "").equals(progressMsg)) return status;
            Thread.sleep(20);
        }
        throw new AssertionError("update did not end; phase " + UpdateAIMS.PHASE_STR);
    }

    List<String> flights() {
        List<String> list = new ArrayList<>();
        SQL sql = new SQL(ctx);
        for (DataClass.EventData ev : sql.getAllFlights()) list.add(ev.sDetails + " " + ev.sDepPlace + "-" + ev.sArrPlace);
        sql.close();
        return list;
    }

    List<String> rosters() {
        List<String> list = new ArrayList<>();
        new RostersSQL(ctx).close();
        try (Cursor c = ctx.openOrCreateDatabase("ROSTERS_DB", 0, null).rawQuery("SELECT FileName FROM Rosters", null)) {
            while (c.moveToNext()) list.add(c.getString(0));
        }
        return list;
    }

    /** An expired certificate met by the WebView; the result turns true once the handler is told to proceed. */
    static boolean[] certificateError(WebView wv) {
        boolean[] proceeded = {false};
        shadowOf(wv).getWebViewClient().onReceivedSslError(wv, new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { }
        }, new SslError(SslError.SSL_EXPIRED, new SslCertificate("CN=portal", "CN=portal CA", "", ""), "https://portal/"));
        shadowOf(Looper.getMainLooper()).idle();
        return proceeded;
    }

    @Test
    public void updateFromPortalStoresDuties() throws Exception {
        settings(CREW_ID, PASSWORD);
        // schedule option "local base time": the roster file keeps local times, an extra UTC request feeds the parser
        prefs.edit().putInt("iTimes", 3).commit();
        ServiceController<UpdateServiceAIMS> service = startUpdate();
        assertEquals(prefs.getString("progressmsg", ""), "finished", runUntil(null));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Intent last = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (UpdateAIMS.PROGRESS_BROADCAST.equals(sent.getAction())) last = sent;
        assertEquals(100, last.getIntExtra(UpdateAIMS.PROGRESS, 0));
        assertEquals("finished", last.getStringExtra(UpdateAIMS.SERVICE_STATUS));
        assertEquals(List.of("ZZ4711 FRA-PMI", "ZZ4712 PMI-FRA", "ZZ4730 FRA-LPA", "ZZ4731 LPA-FRA"), flights());
        assertEquals(List.of("Schedule.htm"), rosters());
        File saved = new File(Environment.getExternalStorageDirectory(), "DutyDroid/Rosters/Schedule.htm");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("All times in Local Base time"));
        assertEquals("", prefs.getString("processroster_error", null));

        // the button pressed again after "finished", before the service is gone: the update runs once more
        service.startCommand(0, 2);
        assertEquals(prefs.getString("progressmsg", ""), "finished", runUntil(null));
        assertEquals(4, flights().size());
    }

    @Test
    public void wrongPasswordEndsInLoginError() throws Exception {
        settings(CREW_ID, "wrong");
        startUpdate();
        assertEquals("error", runUntil(null));
        assertEquals("AIMS e-Crew login failed:\n\ne-Crew error message:\n"
                + "Login was unsuccessful - Please re-enter your Credentials and try again", prefs.getString("progressmsg", ""));
        assertTrue(flights().isEmpty());
    }

    @Test
    public void emptyCrewIdEndsInError() throws Exception {
        settings("", PASSWORD);
        startUpdate();
        assertEquals("error", runUntil(null));
        assertEquals("cannot start: Crew ID missing", prefs.getString("progressmsg", ""));
    }

    @Test
    public void cancelStopsTheRun() throws Exception {
        settings(CREW_ID, PASSWORD);
        ServiceController<UpdateServiceAIMS> service = startUpdate();
        assertEquals("working", runUntil("e-crew login.."));
        service.destroy();
        assertEquals("cancelled", runUntil(null));
        Thread.sleep(500);
        assertEquals("cancelled", runUntil(null));
        assertEquals("cancelled", UpdateAIMS.PHASE_STR);
        assertTrue(flights().isEmpty());
        assertTrue(rosters().isEmpty());
    }

    /**
     * QTR in the WebView: on the crew portal's home page the update puts the asset js/JsInjectQTR.js into the page
     * and asks for the roster PDF. The portal is a host these machines lack and no JavaScript runs here, so the test
     * hands the home page in as the WebView would.
     */
    @Test
    public void qatarHomePageGetsTheScript() throws Exception {
        prefs.edit().putString("sAirline", Activity_Main.ICAO_QATAR).putString("sPortal_CrewID", CREW_ID)
                .putString("sPortal_Password", new StaticTools.obfuscate2(ctx).encrypt(PASSWORD)).commit();
        WebView wv = startUpdate().get().updAims.mWebView;
        String home = "https://tops.qatarairways.com.qa/crewconnect/userHome";
        shadowOf(wv).getWebViewClient().onPageFinished(wv, home);
        ((UpdateAIMS.jsInterface) shadowOf(wv).getJavascriptInterface(UpdateAIMS.jsInterface)).getHTML("<head></head><body>home</body>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", UpdateAIMS.ERR_STR);
        String script = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/assets/js/JsInjectQTR.js")));
        String js = shadowOf(wv).getLastLoadedUrl();
        assertTrue(js, js.contains("window.atob('" + script + "')") && js.contains("getSchedule();"));
    }

    /** The update error dialog's "override" of a certificate error holds for the next run only. */
    @Test
    public void certificateOverrideHoldsForOneRun() throws Exception {
        prefs.edit().putString("sAirline", Activity_Main.ICAO_QATAR).putString("sPortal_CrewID", CREW_ID)
                .putString("sPortal_Password", new StaticTools.obfuscate2(ctx).encrypt(PASSWORD))
                .putBoolean("OverrideSSLError", true).commit();
        assertTrue(certificateError(startUpdate().get().updAims.mWebView)[0]);
        assertFalse(certificateError(startUpdate().get().updAims.mWebView)[0]);
        assertEquals("error", runUntil(null));
        assertTrue(prefs.getString("progressmsg", ""), prefs.getString("progressmsg", "").contains("SslError"));
    }
}
