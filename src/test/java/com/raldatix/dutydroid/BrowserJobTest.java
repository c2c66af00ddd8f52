package com.raldatix.dutydroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.navigation.NavigationView;
import com.raldatix.dutydroid.aviaso.AviasoTools;
import com.raldatix.dutydroid.tools.StaticTools;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The AIMS and AVIASO portal browsers, opened from the drawer. Robolectric's WebView loads no page
 * and runs no JavaScript, so the tests check the URL the browser computes and hands to its WebView, and hand a
 * download from a pop-up window to the browser's saving code. The file comes from an HTTPS server on 127.0.0.1
 * with a certificate made for the test. The login tests start behind the setup gate: the test puts a recent
 * validation into the settings, as a licence server's answer leaves it on a device (the stand-in here refuses).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BrowserJobTest {

    @Rule
    public final AppState appState = new AppState();

    static final byte[] PDF = "%PDF-1.4 roster of the portal\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    static HttpsServer server;
    static SSLSocketFactory oldFactory;

    @BeforeClass
    public static void startServer() throws Exception {
        File ks = File.createTempFile("portal", ".p12");
        ks.delete();
        java.lang.Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "portal",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "secret1".toCharArray()); }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, "secret1".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(store);
        // the JDK's own TLS on both ends (other test classes may have put Conscrypt first among the providers)
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", x -> {
            x.getResponseHeaders().add("Content-Type", "application/pdf");
            x.getResponseHeaders().add("Connection", "close");
            x.sendResponseHeaders(200, PDF.length);
            try (OutputStream o = x.getResponseBody()) { o.write(PDF); }
        });
        // a download the portal refuses, as after its session has expired
        server.createContext("/expired/", x -> {
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.start();
        // a device trusts the portal's certificate; here the certificate made above is trusted
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
    }

    @Before
    public void setUp() {
        // the downloads run in the background as in the app, on a thread of this test (not behind tasks of others)
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }

    static String portal() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Activity_Main and picks a drawer item, as the user does. */
    static Activity_Main openFromDrawer(int item) {
        prefs().edit().putFloat(Activity_Main.VERSION, 2.7957f).commit();
        Activity_Main a = Robolectric.buildActivity(Activity_Main.class).setup().get();
        idle();
        NavigationView nav = a.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(item).isVisible());
        nav.getMenu().performIdentifierAction(item, 0);
        idle();
        return a;
    }

    /** The page opens a pop-up window and the portal answers it with a file; returns where it is saved. */
    static File downloadThroughPopUp(Activity_Main a, String url) throws Exception {
        WebView main = a.findViewById(R.id.webview);
        LinearLayout children = a.findViewById(R.id.linlayWebViewChilds);
        WebView.WebViewTransport transport = main.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = transport;
        assertTrue(shadowOf(main).getWebChromeClient().onCreateWindow(main, false, true, msg));
        idle();
        WebView child = (WebView) children.getChildAt(children.getChildCount() - 1);
        assertTrue(transport.getWebView() == child);
        shadowOf(child).getDownloadListener().onDownloadStart(url, "agent",
                "attachment; filename=\"Roster March.pdf\"", "application/pdf", PDF.length);
        File file = new File(Environment.getExternalStorageDirectory(), "DutyDroid/Downloads/Roster March.pdf");
        // the saving runs in the background and ends by offering the file to a viewer
        // (the clock moves on too, so the frames the dialogs ask for are drawn and the looper goes on)
        for (int i = 0; i < 400 && shadowOf(a).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return file;
    }

    static List<DownloadsSQL.FileData> downloads() {
        DownloadsSQL sql = new DownloadsSQL(RuntimeEnvironment.getApplication());
        List<DownloadsSQL.FileData> l = sql.getDownloads("Timestamp", true);
        sql.close();
        return l;
    }

    static void assertSavedAndRegistered(Activity_Main a, File file) throws Exception {
        assertEquals(new String(PDF, StandardCharsets.US_ASCII), new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        List<DownloadsSQL.FileData> rows = downloads();
        assertEquals(1, rows.size());
        assertEquals("Roster March.pdf", rows.get(0).sFileName);
        assertEquals(PDF.length, rows.get(0).lFileSize);
        assertEquals("application/pdf", rows.get(0).mimeType);
        // then the saved file is offered to a viewer through the FileProvider
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://dutydroid.files.authority/dutydroid/Downloads/Roster%20March.pdf", view.getData().toString());
    }

    @Test
    public void aimsBrowserLogsInAtTheCustomServerAndSavesADownload() throws Exception {
        StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(RuntimeEnvironment.getApplication());
        prefs().edit().putString("sAirline", Activity_Main.ICAO_CUSTOM_XXX).putString("sSpecialServerUrl", portal() + "/")
                .putString("sAIMS_CrewID", "12345").putString("sAIMS_Password", ob.encrypt("pw one"))
                .putBoolean(Activity_Main.APP_VALIDATION_CHECK, true)
                .putLong(Activity_Main.APP_VALIDATION_SUCCESSFUL_TIMESTAMP, System.currentTimeMillis()).commit();
        Activity_Main a = openFromDrawer(R.id.idBrowserAIMS);
        WebView web = a.findViewById(R.id.webview);

        a.findViewById(R.id.fab).performClick();
        idle();
        // the e-Crew login page of the custom server; once it has loaded, the scripted login fills in the form
        assertEquals(portal() + FragmentBrowserAIMS.MOBILE_VIEW_URL, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, portal() + FragmentBrowserAIMS.MOBILE_VIEW_URL);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("etId.value = '12345';"));
        // a certificate error: "continue and don't ask again" holds in this browser, and is not stored for the update
        boolean[] proceeded = UpdateAimsTest.certificateError(web);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(proceeded[0]);
        assertTrue(UpdateAimsTest.certificateError(web)[0]);
        assertFalse(prefs().getBoolean("OverrideSSLError", false));

        // back key and the browser menu move through the pages the WebView has shown
        shadowOf(web).pushEntryToHistory(portal() + FragmentBrowserAIMS.MOBILE_VIEW_URL);
        shadowOf(web).pushEntryToHistory(portal() + "/wtouch/perinfo.exe/index");
        a.onBackPressed();
        idle();
        assertEquals(portal() + FragmentBrowserAIMS.MOBILE_VIEW_URL, web.getUrl());
        shadowOf(a).clickMenuItem(R.id.action_forward);
        assertEquals(portal() + "/wtouch/perinfo.exe/index", web.getUrl());
        shadowOf(a).clickMenuItem(R.id.action_back);
        assertEquals(portal() + FragmentBrowserAIMS.MOBILE_VIEW_URL, web.getUrl());
        // stop (no page is loading, so it counts as stopped), then reload
        shadowOf(a).clickMenuItem(R.id.action_stop_reload);
        shadowOf(a).clickMenuItem(R.id.action_stop_reload);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        File file = downloadThroughPopUp(a, portal() + "/roster?id=7");
        assertSavedAndRegistered(a, file);

        // the pop-up was only there for the file: it is asked to close, and closes
        LinearLayout children = a.findViewById(R.id.linlayWebViewChilds);
        WebView child = (WebView) children.getChildAt(0);
        assertEquals("javascript:window.close();", shadowOf(child).getLastLoadedUrl());
        shadowOf(child).getWebChromeClient().onCloseWindow(child);
        assertEquals(0, children.getChildCount());
        // log out through the portal's script, then force the browser closed
        shadowOf(a).clickMenuItem(R.id.action_close_logout);
        assertEquals("javascript:logmeout()", shadowOf(web).getLastLoadedUrl());
        shadowOf(a).clickMenuItem(R.id.action_close_logout);
        assertEquals(FragmentBrowserAIMS.HTML_SMILEY, shadowOf(web).getLastLoadData().data);
    }

    @Test
    public void aimsBrowserStopsAtTheSetupCheckWhileTheAppIsNotValidated() {
        StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(RuntimeEnvironment.getApplication());
        prefs().edit().putString("sAirline", Activity_Main.ICAO_CUSTOM_XXX).putString("sSpecialServerUrl", portal())
                .putString("sAIMS_CrewID", "12345").putString("sAIMS_Password", ob.encrypt("pw one")).commit();
        Activity_Main a = openFromDrawer(R.id.idBrowserAIMS);
        WebView web = a.findViewById(R.id.webview);
        String before = shadowOf(web).getLastLoadedUrl();

        a.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(before, shadowOf(web).getLastLoadedUrl());
        assertTrue(a.findViewById(R.id.fab).isEnabled());
    }

    @Test
    public void aviasoBrowserLogsInWithTheTypedPasswordAndSavesADownload() throws Exception {
        StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(RuntimeEnvironment.getApplication());
        prefs().edit().putString("sAirline", Activity_Main.ICAO_CONDOR).putString("sSpecialServerUrl", portal())
                .putString("sPKNumber", "P4711").putString("sSecret", ob.encrypt("JBSWY3DPEHPK3PXP"))
                .putBoolean(Activity_Main.APP_VALIDATION_CHECK, true)
                .putLong(Activity_Main.APP_VALIDATION_SUCCESSFUL_TIMESTAMP, System.currentTimeMillis()).commit();
        Activity_Main a = openFromDrawer(R.id.idBrowserAVIASO);
        WebView web = a.findViewById(R.id.webview);
        EditText pw = a.findViewById(R.id.etPassword);

        pw.setText("typed secret");
        a.findViewById(R.id.bLogin).performClick();
        idle();
        assertEquals(portal(), shadowOf(web).getLastLoadedUrl());
        assertFalse(a.findViewById(R.id.bLogin).isEnabled());
        // the portal's logon page, then its one-time-code page: the script enters the current code
        shadowOf(web).getWebViewClient().onPageFinished(web, portal() + "/+CSCOE+/logon.html");
        String code = AviasoTools.computeOTP("JBSWY3DPEHPK3PXP");
        shadowOf(web).getWebViewClient().onPageFinished(web, portal() + "/+CSCOE+/logon.html?reason=13&a0=15");
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.contains("etOTP.value = '" + code + "'")
                || js.contains("etOTP.value = '" + AviasoTools.computeOTP("JBSWY3DPEHPK3PXP") + "'"));

        File file = downloadThroughPopUp(a, portal() + "/files/x?a=1");
        assertSavedAndRegistered(a, file);
        // the same file again, refused by the portal: the saved file and its entry stay, no viewer opens
        downloadThroughPopUp(a, portal() + "/expired/x?a=2");
        assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));
        assertEquals(1, downloads().size());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
