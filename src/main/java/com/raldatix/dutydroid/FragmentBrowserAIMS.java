/*
 * Drives an in-app WebView that logs a crew member into an airline web portal and then into the
 * e-crew roster site, using credentials read from shared preferences. A tap on the floating button
 * re-reads the settings (initVariables), checks app setup (checkAppSetup) and dispatches on the
 * airline code to one login routine. Each routine installs a HelloWebViewClient subclass whose
 * onPageReallyFinished inspects the URL reached, then injects JavaScript, posts a form or hands
 * the extracted base URL to login_ecrew and login_ecrew_execute. Page scripts report back through
 * the jsInterface bridge, and one flow also uses a broadcast that receiver handles. Popup windows
 * become stacked child WebViews managed by MyChromeClient, whose downloads run through
 * DownloadPDF, and the options menu is rebuilt from shared state (iProgress, blogout, child count)
 * whenever a load starts, finishes or a menu item is used.
 */
package com.raldatix.dutydroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.raldatix.dutydroid.tools.GooglePlayBilling;
import com.raldatix.dutydroid.tools.GooglePlayValidation;
import com.raldatix.dutydroid.tools.StaticTools;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Each instance runs one login attempt at a time. The fields below are shared by the click
 * listener, the menu callbacks and whichever page client is currently installed, so a new flow
 * overwrites the state of the previous one.
 */
public class FragmentBrowserAIMS extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set only by newInstance and read only by onResume's log line; with several instances it
     * holds whichever was created last, not necessarily the instance running.
     */
    static FragmentBrowserAIMS fragment;
    /**
     * Name under which the bridge object is exposed to page JavaScript; every injected script
     * reaches Java as window.jsBrowser.<method>, so this value and the scripts built below must
     * stay in step.
     */
    static String jsInterface = "jsBrowser";

    /**
     * Factory used by the host: the section number goes into the argument bundle, which the system
     * restores when it recreates the fragment through the empty constructor. It also overwrites
     * the static fragment field.
     */
    public static FragmentBrowserAIMS newInstance(int sectionNumber) {
        fragment = new FragmentBrowserAIMS();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    final static String LOG_TAG = "FrgBrowserAIMS";
    /**
     * Path suffixes appended to an e-crew base URL. initVariables picks the MAC=2 or MAC=0 variant
     * from the mobile-view preference; TEST_VIEW_URL is the perinfo page, and a current URL
     * containing perinfo.exe is treated by every login routine as an active session.
     */
    final static String MOBILE_VIEW_URL = "/wtouch/wtouch.exe/index?MAC=2&VER=1";
    final static String NORMAL_VIEW_URL = "/wtouch/wtouch.exe/index?MAC=0&VER=1";
    final static String TEST_VIEW_URL = "/wtouch/perinfo.exe/index";

    /**
     * Icons swapped onto the stop/reload and close/logout menu items by onCreateOptionsMenu
     * according to load progress, logout state and the number of open child windows.
     */
    final static int ICON_RELOAD = R.drawable.ic_action_refresh_white_24dp;
    final static int ICON_STOP = R.drawable.ic_stop_white_24dp;
    final static int ICON_FORCECLOSE = R.drawable.ic_cancel_white_24dp;
    final static int ICON_LOGOUT = R.drawable.ic_clear_white_24dp;
    final static int ICON_CLOSECHILD = R.drawable.ic_arrow_drop_down_white_24dp;

    /**
     * Content of the placeholder page loaded at start and on force close; getHTML, ezy_continue
     * and the aee second stage check for it to tell that placeholder apart from a real portal
     * page.
     */
    final static String HTML_SMILEY = "\u30c3";

    /**
     * The WebView's own cookie store; background HTTP code below reads its cookie header so
     * URLConnection requests carry the browser session.
     */
    android.webkit.CookieManager cookieManager;
    /**
     * java.net store installed as the process-wide default CookieHandler in onActivityCreated. It
     * is separate from the WebView store, which is why the URLConnection requests below copy the
     * WebView cookie header by hand.
     */
    CookieManager UrlConCookieManager;
    /**
     * Opened from Activity_Main.PREFS_FILE in onActivityCreated; initVariables, getEzyHTML and
     * ezy_continue read credentials and switches from it.
     */
    static SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    Context myCtx;
    ProgressBar progBar;
    FloatingActionButton faButton;
    LinearLayout linlayWebView,linlayWebViewChilds;

    WebView mWebView;
    WebSettings webSettings;
    /**
     * Used for 20 ms haptic ticks on the login button, menu items and force close.
     */
    Vibrator vibe;
    UpdateAIMS updAims;
    /**
     * Composed once in onActivityCreated and reused for child windows and URLConnection requests,
     * so every request from this screen presents the same agent string.
     */
    static String sUserAgent;
    /**
     * Last progress reported by MyChromeClient; -1 means nothing tracked yet or a force close.
     * Values 1 to 99 are read as loading by the menu, and the stop/reload item reloads only when
     * the value is exactly 100.
     */
    int iProgress = -1;
    /**
     * Chosen by initVariables and appended to the base URL by login_ecrew to form the login page
     * address that is loaded before logging in.
     */
    String portal_url_appendix = MOBILE_VIEW_URL;
    /**
     * Airline code from preferences; compared with the Activity_Main ICAO constants to pick the
     * login routine and the airline-specific tweaks throughout.
     */
    String sAirline = "";
    String sPortalID, sPortalPassword;
    String sAimsID, sAimsPassword;
    /**
     * sPortalURL is the first page of an airline portal flow; sBaseURL is the e-crew root that
     * /wtouch/... paths are appended to, set by login_ecrew and by the flows that cut it out of a
     * redirect URL.
     */
    String sPortalURL, sBaseURL;
    boolean bUseMobileView = true;
    /**
     * True after a logout script was sent; the next logout press then force-clears the view
     * instead. onCreateOptionsMenu resets it once the e-crew login page reappears, and while true
     * the menu shows the force close icon.
     */
    boolean blogout = false;
    boolean bOverrideSslErrors = false; // "don't ask again" holds while this browser is open
    /**
     * Current MFA spinner, created by showWaiting4MFADialog(true) from the password script and
     * dismissed on the next settled page of the ICAO_DHL_MFA flow.
     */
    ProgressDialog progdialogWait4MFA = null;
    public String html = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FragmentBrowserAIMS() {
        log("FragmentBrowserAVIASO() (no newInstance)");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log("onAttach()");
        // The context kept here serves preferences, dialogs, toasts and broadcasts;
        // onActivityCreated relies on it, which holds because onAttach always precedes it in the
        // fragment lifecycle.
        myCtx = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log("onCreateView");
        // Only inflation and view lookup happen here; WebView configuration needs the preferences
        // and is done in onActivityCreated.
        View rootView = inflater.inflate(R.layout.frag_browser_aims,
                container, false);
        progBar = (ProgressBar) rootView.findViewById(R.id.progBar);
        linlayWebView = (LinearLayout) rootView.findViewById(R.id.linlayWebView);
        linlayWebViewChilds = (LinearLayout) rootView.findViewById(R.id.linlayWebViewChilds);
        // The child container starts hidden; onCreateWindow shows it when a page opens a popup,
        // and onCloseWindow hides it again when the last child goes.
        linlayWebViewChilds.setVisibility(View.GONE);


        mWebView = (WebView) rootView.findViewById(R.id.webview);
        faButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("onActivityCreated");
        setHasOptionsMenu(true);
        savedData = myCtx.getSharedPreferences(Activity_Main.PREFS_FILE,
                Context.MODE_PRIVATE);
        sp_editor = savedData.edit();
        // Start on the placeholder page so the view has content before any login; the page
        // handlers and getHTML recognise it by HTML_SMILEY.
        mWebView.loadData(HTML_SMILEY, "text/html", "UTF-8");
        cookieManager = (android.webkit.CookieManager.getInstance());
        // Cookies must be accepted for the session set during the portal redirects to reach the
        // e-crew pages.
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is a per-WebView setting available only from API 21, hence
        // the guard; older versions keep their default.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
        // setDefault is process-wide: every HttpURLConnection opened in the app afterwards,
        // including the background downloads below, stores response cookies here.
        UrlConCookieManager = new CookieManager();
        CookieHandler.setDefault(UrlConCookieManager);
        // Tag printed in HelloWebViewClient logs to tell the main view apart from child windows,
        // which are tagged childN.
        mWebView.setTag("main");

        vibe = (Vibrator) myCtx
                .getSystemService(Context.VIBRATOR_SERVICE);
        System.getProperty("http.agent");
        webSettings = mWebView.getSettings();
        String sDefaultUserAgent = webSettings.getUserAgentString();
        // Keeps the platform part up to the first closing parenthesis after Android and the part
        // from Chrome on, inserting the app marker between them. Example: Mozilla/5.0 (Linux;
        // Android 10; X) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90 Mobile Safari/537.36
        // becomes Mozilla/5.0 (Linux; Android 10; X) DutyDroid/<version> Chrome/90 Mobile
        // Safari/537.36; the AppleWebKit section is dropped. Without a match the default agent is
        // used unchanged.
        Pattern pattern = Pattern.compile("(.*?Android[^\\)]*?\\)).*?(Chrome.*)");
        Matcher matcher = pattern.matcher(sDefaultUserAgent);
        if (matcher.matches()) {
            sUserAgent = matcher.group(1) + " DutyDroid/" + Activity_Main.curVersion + " " + matcher.group(2);
        } else {
            sUserAgent = sDefaultUserAgent;
        }
        sAirline = savedData.getString("sAirline", "");
        // For these two airline codes the composed agent is replaced outright by a fixed string,
        // so the DutyDroid marker is not sent to them.
        if (sAirline.equals(Activity_Main.ICAO_QATAR)) {
            sUserAgent = "Mozilla/5.0 (Linux; Android 8.0; Pixel 2 Build/OPD3.170816.012) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Mobile Safari/537.36";
        }
        if (sAirline.equals(Activity_Main.ICAO_OMNIAIR)) {
            sUserAgent = "Mozilla/5.0 (Linux; Android 5.0.2; HTC One Build/LRX22G; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/44.0.2403.90 Mobile Safari/537.36";
        }
        // The http.agent property is process-wide, so URLConnection requests that set no
        // User-Agent of their own also present this agent.
        System.setProperty("http.agent", sUserAgent);
        webSettings.setUserAgentString(sUserAgent);
        // Pinch zoom without on-screen controls; the wide viewport with overview mode fits
        // desktop-width portal pages to the screen.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setGeolocationEnabled(false);
        // DOM storage, database and app cache stay enabled so portal scripts can keep client-side
        // state across the pages of a login chain.
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Popups stay off during login; login_ecrew_execute turns them on after a successful
        // e-crew login, except for the two EASYJET codes, and onCreateWindow then hosts each popup
        // as a child WebView.
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setJavaScriptEnabled(true);
        // Registered before any page loads, since every injected script reports through
        // window.jsBrowser.
        mWebView.addJavascriptInterface(new jsInterface(), jsInterface);
        // MyChromeClient feeds the progress bar and iProgress and hosts popups; its progress
        // reports trigger most menu rebuilds.
        mWebView.setWebChromeClient(new MyChromeClient());
        faButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so repeated taps cannot start overlapping logins; it is
                // re-enabled here only when setup checks fail, otherwise by showLoginButton(true)
                // when the menu is rebuilt on a later page event.
                faButton.setEnabled(false);
                vibe.vibrate(20);
                // Credentials and switches are re-read on each tap so edits made in settings take
                // effect without recreating the fragment.
                initVariables();
                // Each branch starts a different chain of page handlers; an airline code without a
                // branch falls through to a plain e-crew login at the base URL
                // StaticTools.getBaseURL returns for it.
                if (checkAppSetup()) {
                    if (sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
                        dhl_loadLogin_MFA();
                    } else if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON)) {
                        ezy_login();
                    } else if (sAirline.equals(Activity_Main.ICAO_AEGEAN)) {
                        aee_login();
                    } else if (sAirline.equals(Activity_Main.ICAO_AERLINGUS)) {
                        ein_login();
                    } else if (sAirline.equals(Activity_Main.ICAO_QATAR)) {
                        qtr_login();
                    } else if (sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {
                        eurowings_login(null);
                    } else if (sAirline.equals(Activity_Main.ICAO_AIRTRANSAT)) {
                        MsForefront_login();
                    } else if (sAirline.equals(Activity_Main.ICAO_AIRASTANA)) {
                        HttpAuthLogin();
                    } else {
                        // This local shadows the sBaseURL field; login_ecrew copies the value into
                        // the field.
                        String sBaseURL = StaticTools.getBaseURL(getActivity(), sAirline);
                        login_ecrew(sBaseURL);
                    }
                } else {
                    faButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Called on every login tap. For ICAO_DHL_MFA the portal password is taken from the e-crew
     * password slot, so that airline needs only one stored password.
     */
    public void initVariables() {
        sAirline = savedData.getString("sAirline", "");

        sPortalID = savedData.getString("sPortal_CrewID", "");
        sPortalPassword = savedData.getString("sPortal_Password", "");

        sAimsID = savedData.getString("sAIMS_CrewID", "");
        sAimsPassword = savedData.getString("sAIMS_Password", "");
        if (sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
            sPortalPassword = sAimsPassword;
        }
        bUseMobileView = savedData.getBoolean("ecrew_browser_usemobileview",
                true);
        // Example: with the preference unset the default true applies, so login_ecrew later loads
        // base + /wtouch/wtouch.exe/index?MAC=2&VER=1.
        if (bUseMobileView) {
            portal_url_appendix = MOBILE_VIEW_URL;
        } else {
            portal_url_appendix = NORMAL_VIEW_URL;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart");
    }

    /**
     * Registration pairs with the unregister in onPause; unregistering a receiver that is not
     * registered throws IllegalArgumentException, so both calls must stay in these matching
     * lifecycle callbacks.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.fragment != null) {
            log("OnResume: " + this.fragment.toString());
        } else {
            log("### fragment==null! ###");
        }
        // From API 33 a runtime-registered receiver must state whether other apps may reach it;
        // RECEIVER_NOT_EXPORTED limits it to this app, matching getEzyHTML, which sets its own
        // package on the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            myCtx.registerReceiver(this.receiver, new IntentFilter(JS_BROADCAST), Context.RECEIVER_NOT_EXPORTED);
        } else {
            myCtx.registerReceiver(this.receiver, new IntentFilter(JS_BROADCAST));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
        myCtx.unregisterReceiver(this.receiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        log("onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Rebuilt on every invalidateOptionsMenu call, which happens on page start, page finish,
     * finished progress and menu use, so it is also where the login button is shown or hidden for
     * the current page.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        /*
		 * only inflate menu when drawer (nav) isn't open
		 */
        if (!Activity_Main.drawer.isDrawerOpen(Gravity.START)) {
            inflater.inflate(R.menu.browser, menu);
            MenuItem miForth = (MenuItem) menu.findItem(R.id.action_forward);
            MenuItem miBack = (MenuItem) menu.findItem(R.id.action_back);
            MenuItem miRefresh = (MenuItem) menu
                    .findItem(R.id.action_stop_reload);
            MenuItem miLogout = (MenuItem) menu
                    .findItem(R.id.action_close_logout);
            // The decision below reads the main view's URL; null or empty means nothing real has
            // been loaded.
            String url = mWebView.getUrl();
            int iChildCount = 0;
            if (linlayWebViewChilds != null) {
                iChildCount = linlayWebViewChilds.getChildCount();
            }
            // Forward and back are removed rather than disabled when the main view has no history
            // that way; child windows are not consulted here.
            if (!mWebView.canGoForward()) {
                menu.removeItem(R.id.action_forward);
            }
            if (!mWebView.canGoBack()) {
                menu.removeItem(R.id.action_back);
            }
            // Icon priority: a pending logout shows force close, otherwise open children show the
            // close-child icon, otherwise plain logout.
            if (blogout) {
                miLogout.setIcon(ICON_FORCECLOSE);
                miLogout.setTitle("force close");
            } else if (iChildCount > 0) {
                miLogout.setIcon(ICON_CLOSECHILD);
            } else {
                miLogout.setIcon(ICON_LOGOUT);
                miLogout.setTitle("logout");
            }
            // Progress strictly between 0 and 100 counts as loading; 0, 100 and the initial -1
            // show reload.
            if (iProgress > 0 && iProgress < 100) {
                miRefresh.setIcon(ICON_STOP);
                miRefresh.setTitle("stop");

            } else {
                miRefresh.setIcon(ICON_RELOAD);
                miRefresh.setTitle("reload");
            }
            // Order matters: while loading nothing changes; next an empty URL; next the e-crew
            // login page, which also ends any pending logout and resets progress so the next load
            // starts clean. menu.clear in those two cases removes every item, including the ones
            // set up above.
            if (iProgress > 0 && iProgress < 100) {
                // do nothing (wait for page to load)
            } else if (url == null || url.isEmpty()) {
                menu.clear();
                showLoginButton(true);
            } else if (url.contains("wtouch.exe")) {
                blogout = false;
                iProgress = -1;
                menu.clear();
                showLoginButton(true);
            } else if (url.contains("perinfo.exe")) {
                // perinfo.exe is the page reached after a successful login, so the login button is
                // hidden there.
                showLoginButton(false);
            } else if (url.contains("avilogon.aviweb.dhl.com") ||
                    url.contains("avilogonpoint.aviweb.dhl.com")) {
					/*
					 * on first page (with email + pw only), don't allow login
					 * (we don't need it)
					 */
                showLoginButton(false);
            } else if (sAirline.equals(Activity_Main.ICAO_EUROWINGS) && url.matches(sBaseURL + ".+$$/")) {
					/*
					 * hide the login button on the e-crew page itself
					 */
                showLoginButton(false);
            } else {
                // Any other page keeps the button available so a login can be restarted from
                // wherever the chain stopped.
                showLoginButton(true);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Visibility is judged from translationY: 0 or less counts as shown. Example: a 150 px button
     * with 12 px bottom padding hides by sliding to translationY 162, and shows by jumping there
     * and animating back to 0.
     */
    public void showLoginButton(boolean bShow) {
        faButton.getTranslationY();
        int height = faButton.getHeight();
        int marginB = faButton.getPaddingBottom();
        boolean bIsVisible = false; // fab von unten hoch
        if (Build.VERSION.SDK_INT > 11) {
            // android 3.0 = API LEVEL 11
            if (faButton.getTranslationY() <= 0) {
                bIsVisible = true;
            }
        } else {
            if (faButton.getVisibility() == View.VISIBLE) {
                bIsVisible = true;
            }
        }
        if (bShow) {
            // Showing also re-enables the button the click listener disabled, which is what allows
            // a new login after a flow ends.
            faButton.setEnabled(true);
            faButton.setSelected(false);
            if (bIsVisible == false) {
                if (Build.VERSION.SDK_INT >= 12) {
                    faButton.setTranslationY(height + marginB);
                    faButton.animate().translationY(0);
                } else {
                    faButton.setTranslationY(0);
                    faButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Hiding leaves the enabled state untouched; the button is only moved off screen.
            if (bIsVisible) {
                if (Build.VERSION.SDK_INT > 11) {
                    faButton.animate().translationY(height + marginB);
                } else {
                    faButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Every selection vibrates, acts, then rebuilds the menu so the icons match the new state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        vibe.vibrate(20);
        int iChildCount = 0;
        if (linlayWebViewChilds != null) {
            iChildCount = linlayWebViewChilds.getChildCount();
        }
        switch (item.getItemId()) {
            case R.id.action_close_logout:
                // logout button
                if (iChildCount > 0) {
                    log("closing child " + iChildCount);
                    View mLastChild = linlayWebViewChilds.getChildAt(linlayWebViewChilds.getChildCount() - 1);
                    if (mLastChild != null) {
                        WebView lastChild = (WebView) mLastChild;
                        lastChild.loadUrl("javascript:window.close();");
                    }
                } else if (blogout) {
                    // Second press while a logout is pending: the placeholder replaces the page
                    // and progress resets to -1, so the login button becomes usable again.
                    vibe.vibrate(20);
                    log("force close browser");
                    mWebView.loadData(HTML_SMILEY, "text/html", "UTF-8");
                    iProgress = -1;
                    blogout = false;
                } else {
                    // First press calls the page's own logmeout() function, which must exist on
                    // the current page; blogout turns the next press into a force close if the
                    // page does not move on.
                    blogout = true;
                    log("logging out..");
                    mWebView.getSettings().setSupportMultipleWindows(false);
                    mWebView.loadUrl("javascript:logmeout()");
                }
                break;
            case R.id.action_stop_reload:
                // iProgress below 100, including -1 after a force close, stops loading and marks
                // it done; only a completed page is reloaded.
                if (iProgress < 100) {
                    mWebView.stopLoading();
                    iProgress = 100;
                } else {
                    mWebView.reload();
                }
                break;
            case R.id.action_forward:
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                } else {
                    Snackbar.make(faButton, "cannot go forward.." , Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
                break;
            case R.id.action_back:
                backpressed();
                break;
        }
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back walks the window stack: the topmost child goes back in its own history or closes when
     * it has none, and only with no children does the main view go back.
     */
    public void backpressed() {
        // In DEBUG builds the back action loads one fixed page by GET instead of navigating.
        if (Activity_Main.DEBUG) {
            String sAimsUrl = "https://tops.qatarairways.com.qa/crewconnect/otpHome?a=app";
            String j_id14 = "";
            String j_id15 = "";
            String roasterDays = "17";
            String showLove = "2";
            String EXITBTN = "";
            String VER = "";
            String Published = "0";
            String nDaysmobile = "17";
            String times_formatmobile = "2";
            String cal1 = "15/01/2019";
            String nDaysnormal = "17";
            String times_formatnormal = "2";

            String postData = "CHK=" + j_id14 + "&CR=" + j_id15 + "&UNO=" + "&nDays=" + roasterDays + "&times_format=" + showLove + "&EXITBTN=" + EXITBTN + "&VER=" + VER + "&Published=" + Published;
            postData += "&nDaysmobile=" + nDaysmobile;
            postData += "&times_formatmobile=" + times_formatmobile;
            postData += "&cal1=" + cal1;
            postData += "&nDaysnormal=" + nDaysnormal;
            postData += "&times_formatnormal=" + times_formatnormal;

            EncodingUtils.getBytes(postData, "utf-8");
            mWebView.loadUrl(sAimsUrl);
        } else {
            log("KEY BACK PRESSED:");
            int iChildCount = 0;
            if (linlayWebViewChilds != null) {
                iChildCount = linlayWebViewChilds.getChildCount();
            } else {
                Snackbar.make(faButton, "linlayWebViewChilds == null!", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                log("linlayWebViewChilds == null !!!!");
            }
            log("KEY BACK PRESSED: Childcount: " + iChildCount);

            if (iChildCount > 0) {
                View mLastChild = linlayWebViewChilds.getChildAt(linlayWebViewChilds.getChildCount() - 1);
                if (mLastChild != null) {
                    WebView lastChild = (WebView) mLastChild;
                    if (lastChild.canGoBack()) {
                        lastChild.goBack();
                    } else {
                        lastChild.loadUrl("javascript:window.close();");
                    }
                }
            } else if (mWebView.canGoBack()) {
                log("Backarrow: going back.");
                mWebView.goBack();
            } else {
                log("Backarrow: cannot go back.");
                Snackbar.make(faButton, "cannot go further back..", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
            // Rebuilt so the forward and back items match the new history.
            invalidateOptionsMenu();
        }
    }

    /**
     * Returns false and shows a dialog when StaticTools.getSetupProblems reports any message; the
     * click listener then re-enables the login button.
     */
    private boolean checkAppSetup() {
        boolean bReturn = true;
        Bundle fmBundle = StaticTools.getSetupProblems(getActivity(), null);
        String sMessage = fmBundle.getString(StaticTools.BUNDLE_MSG);
        boolean bValidate = fmBundle.getBoolean(StaticTools.BUNDLE_VALIDATION_CHECK);
        boolean bLicense = fmBundle.getBoolean(StaticTools.BUNDLE_USER_LICENSE);
        if (sMessage.length() > 0) {
            bReturn = false;
            // Drops the final character before display; an empty message never reaches this point
            // because of the length check.
            sMessage = sMessage.substring(0, sMessage.length() - 1);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAppCompatAlertDialogStyle);
            // set title
            alertDialogBuilder.setTitle("Problems Found:");

            // set dialog message
            alertDialogBuilder.setMessage(sMessage);
            alertDialogBuilder.setIcon(R.drawable.ic_info_outline_black_36dp);
            // set positive button
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            // A failed validation takes precedence: only when validation passes are the licence
            // buttons offered instead.
            if (!bValidate) {
                alertDialogBuilder.setNegativeButton("VALIDATE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GooglePlayValidation myValidation = new GooglePlayValidation(myCtx);
                        myValidation.validateApp();
                        dialog.cancel();
                    }
                });
            } else if (!bLicense) {
                alertDialogBuilder.setNegativeButton("CHECK LICENCE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GooglePlayBilling myBilling = new GooglePlayBilling(getActivity());
                        myBilling.runCheck();
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.setNeutralButton("BUY LICENCE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the InAppBilling screen with dialog_theme set, after which this
                        // dialog closes.
                        Intent new_iab_i = new Intent(getActivity(), InAppBilling.class);
                        new_iab_i.putExtra("dialog_theme", true);
                        startActivity(new_iab_i);
                        dialog.cancel();
                    }
                });
            }
            alertDialogBuilder.show();
        }
        return bReturn;
    }

    /**
     * Runs the same transformations login_ecrew will apply (decrypt, b64, md5, URL encoding) on
     * the stored credentials, so a failure is reported in one dialog before any page loads. All
     * problems are collected first and shown together.
     */
    boolean bLoginDataOK() {
		/*
		 * checks if the necessary login data are set correctly,
		 * shows a problems dialog otherwise
		 */

        boolean bHasPortalLogin = StaticTools.hasPortalLoin(myCtx, sAirline);

        boolean bReturn = false;
        String sErrorMessage = "";
        StaticTools.obfuscate2 myObfuscator = new StaticTools.obfuscate2(myCtx);

        // For ICAO_EUROWINGS only the staff number is required here; neither the portal password
        // nor the e-crew data is checked.
        if (sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {
            if (sPortalID.isEmpty()) {
                sErrorMessage += "- " + sAirline + " Staff number missing\r\n";
            }
        } else {
            // Portal checks apply only when StaticTools.hasPortalLoin reports a portal login for
            // this airline.
            if (bHasPortalLogin) {
                if (sPortalID.isEmpty()) {
                    sErrorMessage += "- " + sAirline + " airline portal login id missing\r\n";
                }
                if (sPortalPassword == null || sPortalPassword.isEmpty()) {
                    sErrorMessage += "- " + sAirline + " airline portal password missing\n";
                }
                // Decryption is tried only when the ID and password checks above added nothing, so
                // a missing value is not also reported as a decrypt failure.
                if (sErrorMessage.isEmpty()) {
                    String sDecryptedPortalPassword = myObfuscator.decrypt(sPortalPassword);
                    if (sDecryptedPortalPassword == null || sDecryptedPortalPassword.isEmpty()) {
                        sErrorMessage += "- error decrypting " + sAirline + " airline portal password\r\n";
                    }
                }
            }

            if (sAimsID == null || sAimsID.isEmpty()) {
                sErrorMessage += "- AIMS e-Crew login id missing\n";
            } else {
                // An empty b64 result adds the encoding error and skips URL encoding; otherwise
                // the result is URL-encoded as UTF-8, a charset every Java platform must support,
                // so the catch below is not expected to run.
                String sEncodedId = StaticTools.b64(sAimsID);
                String sUrlEncodedId = "";
                if (sEncodedId == null || sEncodedId.isEmpty()) {
                    sErrorMessage += "- error encoding AIMS e-Crew login id\n";
                } else {
                    try {
                        sUrlEncodedId = URLEncoder.encode(sEncodedId, "UTF-8");
                        if (sUrlEncodedId == null || sUrlEncodedId.isEmpty()) {
                            sErrorMessage += "- error url-encoding AIMS e-Crew login id\r\n";
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        sErrorMessage += "- error url-encoding AIMS e-Crew login id:\n" + e.getMessage() + "\r\n";
                    }
                }
            }

            if (sAimsPassword == null || sAimsPassword.isEmpty()) {
                sErrorMessage += "- AIMS e-Crew password missing\n";
            } else {
                String sDecryptedAimsPassword = myObfuscator.decrypt(sAimsPassword);
                if (sDecryptedAimsPassword == null || sDecryptedAimsPassword.isEmpty()) {
                    sErrorMessage += "- error decrypting AIMS e-Crew password\r\n";
                } else {
                    // An md5 failure does not stop the URL-encoding check, so both messages can
                    // appear for the same password.
                    String sMD5Password = StaticTools.md5(sDecryptedAimsPassword, false);
                    String sUrlEncodedPassword = "";
                    if (sMD5Password == null || sMD5Password.isEmpty()) {
                        sErrorMessage += "- error encoding AIMS e-Crew password\r\n";
                    }
                    try {
                        sUrlEncodedPassword = URLEncoder.encode(sDecryptedAimsPassword, "UTF-8");
                        if (sUrlEncodedPassword == null || sUrlEncodedPassword.isEmpty()) {
                            sErrorMessage += "- error url-encoding AIMS e-Crew password\r\n";
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        sErrorMessage += "- error url-encoding AIMS e-Crew password:\n" + e.getMessage() + "\r\n";
                    }
                }
            }
        }

        // True only when no problem line was added.
        if (!sErrorMessage.isEmpty()) {
            ProblemsAlertDialog(sErrorMessage);
        } else {
            bReturn = true;
        }
        return bReturn;
    }

    /**
     * Shared by bLoginDataOK and login_ecrew to show the collected problem lines with a single OK
     * button.
     */
    void ProblemsAlertDialog(String sErrorMessage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                myCtx, R.style.MyAppCompatAlertDialogStyle);
        // set title
        alertDialogBuilder.setTitle("Problems Found:");

        // set dialog message
        alertDialogBuilder.setMessage(sErrorMessage);
        alertDialogBuilder.setIcon(R.drawable.ic_cancel_grey600_36dp);
        // set positive button
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Starts the ICAO_DHL_MFA chain: crew portal, redirect to the logon point, email page,
     * password page with an MFA wait, then the e-crew login page, which hands over to login_ecrew.
     */
    private void dhl_loadLogin_MFA() {
        final String sDHL_CrewPortal_URL = "https://ecrew.aviweb.dhl.com";
        String sDHL_LogonPoint_URL = "https://avilogonpoint.aviweb.dhl.com";
        sPortalURL = sDHL_CrewPortal_URL;
        cookieManager.getCookie(sDHL_CrewPortal_URL);
        cookieManager.getCookie(sDHL_LogonPoint_URL);
        String sUrl = mWebView.getUrl();
        // Already on perinfo means a session is active: only the plain client is restored and
        // nothing is reloaded.
        if (sUrl != null && sUrl.contains("perinfo.exe")) {
            mWebView.setWebViewClient(new HelloWebViewClient());
        } else if (bLoginDataOK()) {
            // This client reacts once per settled page; each branch matches a URL that the
            // redirect chain can reach.
            mWebView.setWebViewClient(new HelloWebViewClient() {
                @Override
                public void onPageReallyFinished(WebView view, String url) {
                    log(sAirline + ": onPageFinished 1. url: " + url);
                    // Any settled page dismisses the MFA spinner shown by the password script.
                    showWaiting4MFADialog(false);
                    // The bare portal root settling without a redirect is only logged.
                    if (url.equals(sDHL_CrewPortal_URL) || url.equals(sDHL_CrewPortal_URL + "/")) {
                        log("No redirect, 404 error?");
                    } else if (url.contains("LoginBypass.aspx") || url.contains("aviweb.dhl.com/?")) {
                        // bypass page, do nothing, wait for redirect
                        log("already logged in, aiting for redirect..");
                    } else if (url.contains("/wtouch/wtouch.exe/index?MAC")) {
                        // e-crew login page loaded
                        sBaseURL = url.substring(0, url.indexOf("/wtouch/wtouch.exe/"));
                        log("aims login loaded. exctracted baseurl: " + sBaseURL + ", continue with ecrew login..");
                        login_ecrew(sBaseURL);
                    } else if (url.contains("/logon/LogonPoint/tmindex.html")) {
                        // we ar at login page
                        log("filling dhl email address..");
                        StaticTools.obfuscate2 myObfuscator = new StaticTools.obfuscate2(myCtx);
                        // The password is decrypted only here and placed into a single-quoted
                        // JavaScript literal after formatJsCharAndUrlEncode; a difference between
                        // the two strings is only logged.
                        String sPass = myObfuscator.decrypt(sPortalPassword);
                        String sFormattedPass = StaticTools
                                .formatJsCharAndUrlEncode(sPass);
                        if (!sFormattedPass.equals(sPass)) {
                            log("caution: password contains control characters!");
                        }
                        // Second-page script: with email, password and button present it fills the
                        // password, asks Java to show the MFA spinner, then clicks; otherwise it
                        // reports through jsError.
                        String jsSecondPageFillPassword = "console.log('jsSecondPageFillPassword..');"
                                + "etEmail = document.getElementById('login');"
                                + "etPassword = document.getElementById('passwd');"
                                + "bLogin = document.getElementById('loginBtn');"
                                + "if (etEmail!=null && etPassword!=null && bLogin!=null) {"
                                + "sMsg = '2nd login page loaded..';"
                                + "window."
                                + jsInterface
                                + ".jsSnackbar(sMsg);"
                                + "console.log(sMsg);"
                                + "etPassword.value = '"
                                + sFormattedPass
                                + "';"
                                + "window."
                                + jsInterface
                                + ".jsWaiting4MFAConfirmation(true);"
                                + "bLogin.click();"
                                + "} else {"
                                + "sMsg = 'could not find login elements on 2nd login webpage';"
                                + "window." + jsInterface
                                + ".jsError(sMsg);" + "};";
                        // Fallback for when the passwd field never appears after the email was
                        // submitted.
                        String jsSecondPageFillPassword_ifNoElementFound = "window."
                                + jsInterface
                                + ".jsError('could not find login elements on 1st login webpage');";
                        // First-page script: fills the email, clicks, then uses jsWaitForElement
                        // to wait for the passwd field before running the second-page script.
                        String jsFirstPageFillEmail = "console.log('jsFirstPageFillEmail..');"
                                + "etEmail.value = '"
                                + sPortalID
                                + "';"
                                + "bLogin.click();"
                                + StaticTools.jsWaitForElement("jWaitFun2",
                                jsSecondPageFillPassword, jsSecondPageFillPassword_ifNoElementFound,
                                "passwd", 40, 250);
                        // Decides which page is showing: a password field means the second page
                        // loaded directly; only the email field means the first page.
                        String jsDecide = "console.log('jsDecide..');"
                                + "etEmail = document.getElementById('login');"
                                + "etPassword = document.getElementById('passwd');"
                                + "bLogin = document.getElementById('loginBtn');"
                                + "if (etEmail!=null && bLogin!=null) {"
                                + "console.log('found etEmail and bLogin');"
                                + "if (etPassword!=null) {"
                                + "sMsg = '2nd login page loaded (directly)..';"
                                + "console.log(sMsg);"
                                + jsSecondPageFillPassword
                                + "} else {"
                                + "sMsg = '1st login page loaded..';"
                                + "window."
                                + jsInterface
                                + ".jsSnackbar(sMsg);"
                                + "console.log(sMsg);"
                                + jsFirstPageFillEmail
                                + "}"
                                + "} else {"
                                + "sMsg = 'could not find login elements on 1st login webpage';"
                                + "window." + jsInterface
                                + ".jsError(sMsg);" + "};";
                        String jsDecide_ifNotElementFound = "window."
                                + jsInterface
                                + ".jsError('could not find sEtEmailID element on 1st login webpage');";
                        // The decision runs only after jsWaitForElement sees the element with id
                        // login; otherwise the fallback error is reported.
                        String jsWaitDecide = StaticTools.jsWaitForElement(
                                "jWaitFun1", jsDecide,
                                jsDecide_ifNotElementFound, "login", 40, 250);
                        mWebView.loadUrl(StaticTools.jsFunction(jsWaitDecide));
                    } else if (url.contains("&#12483;")) {
                        // empty page, do nothing
                    } else {
                        log("dhl_loadLogin: unkown url loaded: " + url);
                    }
                }
            });
            // Loading the portal root starts the redirect chain handled above.
            mWebView.loadUrl(sDHL_CrewPortal_URL);
        }
    }

    /**
     * Called from the password script through the bridge and from the next settled page; each show
     * call creates a fresh dialog and replaces the stored reference, and hide dismisses the one
     * referenced.
     */
    void showWaiting4MFADialog(boolean bShow) {
        if (bShow) {
            progdialogWait4MFA = new ProgressDialog(getActivity());
            progdialogWait4MFA.setTitle("MFA confirmation..");
            progdialogWait4MFA.setMessage("waiting for confirmation via authenticator app..");
            progdialogWait4MFA.setCancelable(true);
            progdialogWait4MFA.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progdialogWait4MFA.show();
        } else {
            if (progdialogWait4MFA != null) {
                progdialogWait4MFA.dismiss();
            }
        }
    }

    /**
     * Each flag lets one step of the ezy flow run at most once per ezy_login call, which resets
     * them; bEzyPortalForceLoaded is also reused by MsForefront_login to mark that credentials
     * were submitted.
     */
    boolean bEzyPortalLoginSubmitted = false;
    boolean bEzyRoleDialogSubmitted = false;
    boolean bEzyPortalForceLoaded = false;
    /**
     * Records each settled page's decoded HTML in arrival order; keys take the form count+1, a
     * parenthesis and the URL, so the first page is stored as 1) followed by its URL.
     */
    LinkedHashMap<String, String> lhmHTML = new LinkedHashMap();

    class jsInterface {
        @JavascriptInterface
        public void getHTML(String html) {
            String sMsg = "";
            if (html.contains("re-enter your Crew ID and Password")) {
                sMsg = "login failed - please check Crew-ID and Password!";
            } else if (html.contains("re-enter your Credentials and try again")) {
                sMsg = "login was unsuccessful - Please re-enter your Credentials and try again";
            } else if (html.contains("Please log out and try again")) {
                sMsg = "please log out of active session first";
            } else if (html.contains("general_text_error")) {
                sMsg = "login failed";
            } else if (html.contains("Incorrect credentials")) {
                sMsg = "Incorrect credentials. Try again.";
            } else if (html.contains("Please Wait")) {
                log("Please Wait.. loaded.");
            } else if (html.contains("e-Crew")) {
                log("e-crew portal loaded.");
            } else if (html.contains(HTML_SMILEY)) {
                log("webview did not load");
            } else {
                log("unknown page loaded!");
                log("###################");
                log("### HTML SOURCE ###");
                log(html);
                log("###################");
            }
            if (!sMsg.isEmpty()) {
                log("getHTML: " + sMsg);
                // A Toast is the fallback when there is no button to anchor a Snackbar.
                if (faButton != null) {
                    Snackbar.make(faButton, sMsg,
                            Snackbar.LENGTH_LONG).setAction("Action", null)
                            .show();
                } else {
                    android.widget.Toast toast = android.widget.Toast.makeText(
                            myCtx, sMsg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }

        @JavascriptInterface
        public void jsError(String sMsg) {
            Snackbar.make(faButton, "Error: " + sMsg,
                    Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }

        @JavascriptInterface
        public void jsSnackbar(String sMsg) {
            log("jsSnackbar: " + sMsg);
            Snackbar.make(faButton, sMsg,
                    Snackbar.LENGTH_SHORT).setAction("Action", null)
                    .show();
        }

        @JavascriptInterface
        public void jsLog(String sMsg) {
            log("jsLog: " + sMsg);
        }

        @JavascriptInterface
        public void jsLogIntercept(String json) {
            log("jsLogIntercept: ");

            try {
                new JSONObject(json);
                log("extracted JSON!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void jsWaiting4MFAConfirmation(boolean bShow) {
            showWaiting4MFADialog(bShow);
        }

        @JavascriptInterface
        public void getEzyHTML(String html) {
            boolean bUseEzyDirectLink = savedData.getBoolean("bUseEzyDirectLink", true);
            String strJsClick = "";

            // Direct mode clicks the news title containing Check-In, the other mode the eCrew Link
            // item; both use jQuery's :contains selector and log whether an element was found.
            if (bUseEzyDirectLink) {
                strJsClick += "";
                strJsClick += "directLink = jQuery('.news-title:contains(\"Check-In\")');";
                strJsClick += "if (directLink.length) {";
                strJsClick += "window."+ jsInterface + ".jsLog('clicking: Check-In');";
                strJsClick += "directLink.click();";
                strJsClick += "} else {";
                strJsClick += "window."+ jsInterface + ".jsLog('error: did not find Check-In link!');";
                strJsClick += "}";
            } else {
                log("ezy direct link is disabled by preference");
                strJsClick += "";
                strJsClick += "ecrewLink = jQuery('.s4a-font-color-primary-light.standalone:contains(\"eCrew Link\")');";
                strJsClick += "if (ecrewLink.length) {";
                strJsClick += "window."+ jsInterface + ".jsLog('clicking: eCrew Link');";
                strJsClick += "ecrewLink.click();";
                strJsClick += "} else {";
                strJsClick += "window."+ jsInterface + ".jsLog('error: did not find eCrew Link!');";
                strJsClick += "}";
            }

            String js = "";
            // The script returns through a broadcast to this fragment's receiver, whose onReceive
            // runs on the main thread, where WebView calls must be made. setPackage keeps the
            // broadcast inside this app.
            Intent mIntent = new Intent(JS_BROADCAST);
            mIntent.setPackage(myCtx.getPackageName());
            // The click is wrapped in jQuery(document).ready so it waits for the DOM; an intent
            // with no script carries no extras, and the receiver then does nothing.
            if (!strJsClick.isEmpty()) {
                js = "window."+ jsInterface + ".jsLog('waiting for document to load..');";
                js += "jQuery(document).ready(function() { ";
                    js += "window."+ jsInterface + ".jsLog('document is ready.');";
                    js += strJsClick;
                js += "});";
                mIntent.putExtra(JS_DIRECT_LINK, js);
            }

            myCtx.sendBroadcast(mIntent);
        }
    }

    /**
     * Routes each settled ezy page by URL, testing in order; the first match decides, so the
     * specific suffixes are tested before the general /portal/ check.
     */
    void ezy_continue(String sPageURL, String sPageHtml) {
        boolean bUseEzyDRLink = savedData.getBoolean("bUseEzyDirectLink", true);
        // The portal root settling is only logged; its redirect leads on.
        if (sPageURL.equals(sPortalURL + "/")) {
            log("ezy portal url loaded");
        } else if (sPageURL.endsWith("/my.policy")) {
            if (sPageHtml.contains("Please try again")) {
                Snackbar.make(faButton, "ezy portal login failed. Please check your login data", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            } else if (sPageHtml.contains("Your password expires")) {
                Snackbar.make(faButton, "Portal Message: Your password expires.\nunable to go beyond this page.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            } else if (!bEzyPortalLoginSubmitted) { // never went through
                // login procedure
                log("this is page 1)");
                Snackbar.make(faButton, "easyJet portal login..", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                bEzyPortalLoginSubmitted = true;
                StaticTools.obfuscate2 myObfuscator = new StaticTools.obfuscate2(myCtx);
                String sPass = myObfuscator.decrypt(sPortalPassword);
                String sFormattedPass = StaticTools.formatJsCharAndUrlEncode(sPass);

                if (!sFormattedPass.equals(sPass)) {
                    log("caution: password contains control characters!");
                }
                String sEzyUsernameID = "input_1";
                String sEzyPasswordID = "input_2";
                // When the page carries a g-recaptcha-response field, credentials are filled but
                // the form is not submitted, leaving captcha and submit to the user; otherwise the
                // form is submitted through jsExecuteWithDelay.
                boolean bCaptchaLogin = sPageHtml.contains("g-recaptcha-response");
                String js = "";
                js += "console.log('jsEzyLogin..');";
                js += "etUsername = document.getElementById('" + sEzyUsernameID + "');";
                js += "etPassword = document.getElementById('" + sEzyPasswordID + "');";
                js += "funGlobalFormId = document.getElementById('auth_form');";
                js += "captcha = document.getElementsByClassName('g-recaptcha');";
                if (bCaptchaLogin) {
                    js += "bCaptchaEnabled = true;";
                } else {
                    js += "bCaptchaEnabled = false;";
                }
                js += "if (etUsername!=null && etPassword!=null && funGlobalFormId!=null) {";
                    js += "window."+ jsInterface +".jsLog('found all required login elements');";
                    js += "etUsername.value='" + sPortalID + "';";
                    js += "etPassword.value='" + sFormattedPass + "';";
                    js += "if (bCaptchaEnabled) {";
                        js += "window."+ jsInterface +".jsLog('captcha login enabled..');";
                    js += "} else {";
                        js += "window."+ jsInterface +".jsLog('captcha login disabled..');";
                        js += StaticTools.jsExecuteWithDelay("funGlobalFormId.submit();", 250);
                    js += "}";
                js += "} else {";
                    js += "window."+ jsInterface +".jsError('could not find all required login elements on login webpage');";
                js += "};";
                mWebView.loadUrl(StaticTools.jsFunction(js));
                if (bCaptchaLogin) {
                    Snackbar.make(faButton, "please complete captcha input..", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            } else {
                Snackbar.make(faButton, "/my.policy loaded", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        } else if (!bUseEzyDRLink && sPageURL.contains(sPortalURL + "/f5")) {
            // already logged in at ezy F5 level, skip ezy portal, directly go to e-crew
            mWebView.stopLoading();
            // Only with direct links off: a URL under the /f5 prefix means an existing session, so
            // loading stops and login_ecrew starts from this fixed base URL.
            sBaseURL = "https://connected.easyjet.com/f5-w-687474703a2f2f746f756368676f2e6575726f70652e656173796a65742e6c6f63616c$$";
            login_ecrew(sBaseURL);
        } else if (sPageURL.endsWith("$$/")) {
            // These $$ suffixes are intermediate hops of the sign-on; each is only announced by
            // number so progress is visible.
            log("this is page 2)..");
            Snackbar.make(faButton, "waiting (2)..", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        } else if (sPageURL.endsWith("$$/shell/")) {
            log("this is page 3)..");
            Snackbar.make(faButton, "waiting (3)..", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        } else if (sPageURL.endsWith("$$/afds/ls/")) {
            log("this is page 4)..");
            Snackbar.make(faButton, "waiting (4)..", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }  else if (sPageURL.endsWith("$$/shell/saml/SSO/alias/defaultAlias")) {
            log("this is page 5)..");
            Snackbar.make(faButton, "waiting (5)..", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        } else if (sPageURL.endsWith("$$/shell/index.jsp")) {
            log("this is page 6)..");
            Snackbar.make(faButton, "waiting (6)..", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        } else if (sPageURL.endsWith("shell/index.jsp#//portal")) {
            // portal shell loaded, nothing to do
        } else if (sPageURL.contains("/portal/cms/index.html") ||
                sPageURL.contains("shell/index.jsp#//portal//")) {
            // Main page reached: its HTML is sent to getEzyHTML, which answers with the link-click
            // script through the broadcast receiver.
            log("this is easyJet portal main page :o)");
            Snackbar.make(faButton, "main page loaded..", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();

            String sPortalHtmlJs = "javascript:window."+ jsInterface + ".getEzyHTML('<head>'+document." +
                    "getElementsByTagName('html')[0].innerHTML+'</head>');";
            mWebView.loadUrl(sPortalHtmlJs);
        } else if (sPageURL.contains("/portal/")) {
            // might be a role dialog
            if (sPageHtml.contains("userRoles") && !bEzyRoleDialogSubmitted) {
                // Role dialog: clicked once per login, guarded by bEzyRoleDialogSubmitted so a
                // reappearing dialog is not submitted again.
                log("this is page 4b) easyJet role dialog");
                log("submitting role dialog..");
                Snackbar.make(faButton, "submitting role dialog (4b)..", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
                bEzyRoleDialogSubmitted = true;

                // click the enter button of the role form
                String sRoleDialogClickEnter = "logform = document.getElementById('logform');"
                        + "bEnter = document.getElementById('sub');"
                        + "bEnter.click();";

                String js = "";
                js = StaticTools.jsFunction(sRoleDialogClickEnter);
                StaticTools.jsFunction(StaticTools.jsExecuteWithDelay(sRoleDialogClickEnter, 500));
                StaticTools.jsExecuteWhenPageLoaded(sRoleDialogClickEnter, 500);
                // The view loads js, the immediate click wrapped by jsFunction.
                mWebView.loadUrl(js);
            } else if (sPageHtml.contains("easyJet Connected Portal") && sPageHtml.contains("JavaScript")
                    && !bEzyPortalForceLoaded) {
				/*
				 * portal page asks for JavaScript, force loading the portal
				 * index once
				 */
                bEzyPortalForceLoaded = true;
                String sRegex = "(https://.*?)/portal/.*";
                Pattern mPattern = Pattern.compile(sRegex);
                Matcher mMatcher = mPattern.matcher(sPageURL);
                if (mMatcher.matches()) {
                    String sTOPSBaseUrl = mMatcher.group(1);
                    String sTOPSForceUrl = sTOPSBaseUrl + "/portal/cms/index.html";
                    log("forecloading portal: " + sTOPSForceUrl);

                    mWebView.loadUrl(sTOPSForceUrl);
                } else {
                    Snackbar.make(faButton, "error extracting portal url",
                            Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }

            } else {
                Snackbar.make(faButton, "don't know which page this is", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        } else if (sPageURL.contains("wtouch/wtouch.exe/autologin")) {
            log("found eCrew autologin..");
            String sRegex = "(https.*?)\\/wtouch\\/wtouch.exe\\/";
            Pattern mPattern = Pattern.compile(sRegex);
            Matcher mMatcher = mPattern.matcher(sPageURL);
            if (mMatcher.find()) {
                sBaseURL = mMatcher.group(1);
                // stop going into infinite loop
                mWebView.setWebViewClient(new HelloWebViewClient());
                String sPerinfoURL = sBaseURL + TEST_VIEW_URL;
                mWebView.loadUrl(sPerinfoURL);
            } else {
                Snackbar.make(faButton, "error extracting baseUrl",
                        Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        } else if (sPageURL.contains(HTML_SMILEY)) {
            Snackbar.make(faButton, "webview cleared", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        } else {
            // Anything unmatched is shown with its URL so the user sees where the chain stopped.
            log("ezy: unknown page loaded?!");
            Html.escapeHtml(HTML_SMILEY);
            Snackbar.make(faButton, "wrong page loaded: " + sPageURL,
                    Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * Reads each settled page's HTML through evaluateJavascript, which exists from API 19 only; on
     * older versions this client does nothing after a page settles.
     */
    class ezy_WebViewClient extends HelloWebViewClient {
        @Override
        public void onPageReallyFinished(WebView view, final String url) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // in KitKat or later
                mWebView.evaluateJavascript(
                        "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String html) {
                                // decode \\uXXXX escapes of the returned JSON string
                                Pattern regex = Pattern.compile("\\\\u(\\p{XDigit}{4})");
                                Matcher regexm = regex.matcher(html);
                                StringBuffer unicodeBuffer = new StringBuffer(html.length());
                                while (regexm.find())
                                    regexm.appendReplacement(unicodeBuffer,
                                            Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(regexm.group(1), 16))));
                                regexm.appendTail(unicodeBuffer);
                                String result = unicodeBuffer.toString();
                                // Logged in arrival order, then routed by URL.
                                lhmHTML.put(lhmHTML.size() + 1 + ") " + url, result);
                                ezy_continue(url, result);
                            }
                        });
            }
        }
    }

    /**
     * Starts a fresh ezy flow: clears the per-login flags and the HTML record, then either skips
     * ahead when the view already shows perinfo or the portal main page, or checks credentials and
     * loads the portal.
     */
    void ezy_login() {
        sBaseURL = null;
        sPortalURL = StaticTools.getBaseURL(getActivity(), sAirline);
        bEzyPortalLoginSubmitted = false;
        bEzyRoleDialogSubmitted = false;
        bEzyPortalForceLoaded = false;
        lhmHTML = new LinkedHashMap();
        String sPageURL = mWebView.getUrl();
        if (sPageURL != null && sPageURL.contains("perinfo.exe")) {
            mWebView.setWebViewClient(new HelloWebViewClient());
        } else if (sPageURL.contains("/portal/cms/index.html")) {
            String sPortalHtmlJs = "javascript:window."+ jsInterface + ".getEzyHTML('<head>'+document." +
                    "getElementsByTagName('html')[0].innerHTML+'</head>');";
            mWebView.loadUrl(sPortalHtmlJs);
        } else if (bLoginDataOK()) {
            mWebView.setWebViewClient(new ezy_WebViewClient());
            // ezy_WebViewClient takes over from here, so every settled page of the chain reaches
            // ezy_continue.
            mWebView.loadUrl(sPortalURL);
            Snackbar.make(faButton, "loading easyJet portal..",
                    Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    /**
     * Two-phase login. Called with null from the button, it loads the portal and waits for
     * /my.policy to ask for a token code; called again by token_code_input_dialog with that code,
     * it fills the form with password plus code.
     */
    void eurowings_login(final String otpCode) {
        sPortalURL = StaticTools.getBaseURL(getActivity(), sAirline);
        String sPortalPostUrl = sPortalURL + "/my.policy";
        String sPageUrl = mWebView.getUrl();
        // Reset so the error handling below may reload the portal once per call.
        bRenewSession = false;
        if (otpCode == null) {
            if (sPageUrl != null && sPageUrl.contains("perinfo.exe")) {
                mWebView.setWebViewClient(new HelloWebViewClient());
            } else if (bLoginDataOK()) {
                mWebView.setWebViewClient(new HelloWebViewClient() {
                    @Override
                    public void onPageReallyFinished(WebView view, String url) {
                        log(sAirline + ": onPageReallyFinished 1. url: " + url);
                        // Error pages trigger one reload of the portal; a second error page within
                        // the same call is reported as a failure.
                        if (url.contains("/my.logout.php3") || url.contains("errorcode=") || url.contains("hangup_error")) {
                            if (bRenewSession) {
                                log("failed to load flyBase login page.");
                                Snackbar.make(faButton, "failed to load flyBase login page", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else {
                                bRenewSession = true;
                                log("reloading flyBase login..");
                                Snackbar.make(faButton, "renew flyBase session..", Snackbar.LENGTH_SHORT)
                                        .setAction("Action", null).show();
                                mWebView.loadUrl(sPortalURL);
                            }
                        } else if (url.equals(sPortalURL + "/")) {
                            log("first page loaded, waiting for redirect..");
                        } else if (url.equals(sPortalPostUrl)) {
                            // The policy page is where the token code is needed, so the dialog
                            // opens here.
                            token_code_input_dialog();
                        } else {
                            Snackbar.make(faButton, "wrong page loaded: " + url,
                                    Snackbar.LENGTH_LONG).setAction("Action", null)
                                    .show();
                        }
                    }
                });
            }
            log(sAirline + " loading flyBase login page..");
            mWebView.loadUrl(sPortalURL);
            Snackbar.make(faButton, "loading flyBase login..",
                    Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        } else {
            log("continue with otp code..");
            mWebView.setWebViewClient(new HelloWebViewClient() {
                @Override
                public void onPageReallyFinished(WebView view, String url) {
                    log(sAirline + ": onPageReallyFinished 2. url: " + url);
                    // Success is recognised by a regular-expression match built from sBaseURL; a
                    // match restores the plain client.
                    if (url.matches(sBaseURL + ".+$$/")) {
                        Snackbar.make(faButton, "login successful", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        mWebView.setWebViewClient(new HelloWebViewClient());
                    } else if (url.contains("my.policy")) {
                        Snackbar.make(faButton, "login failed", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }
            });
            StaticTools.obfuscate2 myObfuscator = new StaticTools.obfuscate2(myCtx);
            String sPass = myObfuscator.decrypt(sPortalPassword);
            // With no stored password the decrypt result is replaced by an empty string, so the
            // code alone is sent.
            if (sPortalPassword.isEmpty()) {
                sPass = "";
            }
            // password and token code are entered together
            String sPassWithOtp = sPass + otpCode;
            // The code is appended directly to the password, e.g. secret and 123456 give
            // secret123456, and the combination is escaped for the JavaScript literal.
            String sFormattedPass = StaticTools.formatJsCharAndUrlEncode(sPassWithOtp);
            if (!sFormattedPass.equals(sPassWithOtp)) {
                log("caution: password contains control characters!");
            }
            String postData = "username=" + sPortalID + "&password=" + sPass + "&vhost=standard";
            EncodingUtils.getBytes(postData, "utf-8");
            Snackbar.make(faButton, "flyBase login..",
                    Snackbar.LENGTH_LONG).setAction("Action", null).show();

            String sEzyUsernameID = "input_1";
            String sEzyPasswordID = "input_2";

            // The username field gets the staff number with a fixed mail domain appended.
            String sUserName = sPortalID + "@eurowings-group.com";
            String jsLoginGoogleNG = "";
            jsLoginGoogleNG = "etUsername = document.getElementById('input_1');";
            jsLoginGoogleNG += "etPassword = document.getElementById('"
                    + sEzyPasswordID + "');";
            jsLoginGoogleNG += "form       = document.getElementById('auth_form');";
            jsLoginGoogleNG += "bLogon     = document.getElementsByClassName('credentials_input_submit');";
            jsLoginGoogleNG += "if (etUsername == null || etPassword == null || form == null || bLogon == null) {";
            jsLoginGoogleNG += "window." + jsInterface + ".jsError('failed to find required input elements on extranet login page');";
            jsLoginGoogleNG += "window." + jsInterface + ".jsError('etUsername=' + (etUsername!=null) + ' etPassword=' + (etPassword!=null) + ' form=' + (form!=null));";
            jsLoginGoogleNG += "} else {";
            jsLoginGoogleNG += "etUsername.value = '" + sUserName + "';";
            jsLoginGoogleNG += "etPassword.value = '" + sFormattedPass + "';";
            jsLoginGoogleNG += "form.submit();";
            jsLoginGoogleNG += "console.log('form submitted!');";
            jsLoginGoogleNG += "}";
            // The filling script runs once jsWaitForElement sees input_1; otherwise the fallback
            // error is reported.
            jsLoginGoogleNG = StaticTools.jsWaitForElement("jsExtranetLogin",
                    jsLoginGoogleNG, "window." + jsInterface + ".jsError('failed to load extranet login');",
                    sEzyUsernameID, 10, 250);
            log(sAirline + " executing " + sAirline + " portal login..");
            jsLoginGoogleNG = StaticTools.jsFunction(jsLoginGoogleNG);
            mWebView.loadUrl(jsLoginGoogleNG);
        }
    }

    void token_code_input_dialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(),
                R.style.MyAppCompatAlertDialogStyle);

        alertDialog.setTitle("Token Code");

        // Setting Custom Title
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A custom title view from alertdialog_title carries the key icon and text; the input
        // accepts digits only.
        View alertDialogView = inflater.inflate(R.layout.alertdialog_title, null);
        alertDialog.setCustomTitle(alertDialogView);
        // Initizlizing the view of the dialog box
        TextView tv = (TextView) alertDialogView.findViewById(R.id.tvTitle);
        ImageView iv = (ImageView) alertDialogView.findViewById(R.id.ivTitle);
        String sMsg = "Token Code";
        tv.setText(sMsg);
        iv.setImageResource(R.drawable.ic_vpn_key_white_24dp);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        alertDialog.setView(input);

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Whatever was typed, including an empty string, is passed on, so OK always starts
                // phase two.
                String srt = input.getText().toString();
                eurowings_login(srt);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * qtr flow: the first settled page decides whether a session already exists; if not, a
     * second-stage client is installed before the login script is injected, so the page after
     * submission is judged by it. Every path ends on qtrClient.
     */
    void qtr_login() {
        sPortalURL = "https://tops.qatarairways.com.qa/crewconnect/userLogin";
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // Downloads are only logged in this flow; nothing is saved.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                log("download!");
            }
        });
        // Final client after login: it logs requests and warns when a report export is requested,
        // which this screen does not download.
        HelloWebViewClient qtrClient = new HelloWebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                log("shouldInterceptRequest");

                String requestUrl = request.getUrl().toString();
                String requestMethod = request.getMethod();    // GET or POST
                request.getRequestHeaders();
                // Both overloads check for exportReport?: the request form also requires POST, the
                // older string form checks the URL only.
                if (requestMethod.equals("POST") && requestUrl.contains("exportReport?")) {
                    Snackbar.make(faButton, "sorry: roster download not supported",
                            Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                return (super.shouldInterceptRequest(view, request));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                log("WebResourceResponse");
                if (url.contains("exportReport?")) {
                    Snackbar.make(faButton, "sorry: roster download not supported",
                            Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                return super.shouldInterceptRequest(webView, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                log("loadResource: " + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                log("receiveError: " + request.toString());
                log("error: " + error.toString());
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        };

        WebChromeClient debugChromeClient = new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                log("onJsAlert: " + message);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                log("onConsoleMessage: " + cm.message());
                return super.onConsoleMessage(cm);
            }
        };
        mWebView.setWebViewClient(new HelloWebViewClient() {
            @Override
            public void onPageReallyFinished(WebView view, String url) {
                log(sAirline + ": onPageReallyFinished 1. url: " + url);
                // userHome at the first settled page means the user is already logged in.
                if (url.contains("/crewconnect/userHome")) {
                    log("already logged in");
                    mWebView.setWebViewClient(qtrClient);
                } else {
                    mWebView.setWebViewClient(new HelloWebViewClient() {
                        @Override
                        public void onPageReallyFinished(WebView view, String url) {
                            log(sAirline + ": onPageReallyFinished 2. url: " + url);
                            if (url.contains("/crewconnect/userHome")) {
                                log("login successful");
                                mWebView.setWebViewClient(qtrClient);
                            } else if (url.contains("otpHome")) {
                                Snackbar.make(faButton, "please enter Passcode manually", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                mWebView.setWebViewClient(qtrClient);
                            } else if (url.contains("&error=")) {
                                log("login errror: " + url);
                                Snackbar.make(faButton, "login failed", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else if (url.contains("j_spring_security_check")) {
                                log("login page: " + url);
                            } else {
                                log("unknown page: " + url);
                            }
                        }
                    });
                    StaticTools.obfuscate2 myObfuscator = new StaticTools.obfuscate2(myCtx);
                    String sPass = myObfuscator.decrypt(sPortalPassword);
                    String sFormattedPass = StaticTools.formatJsCharAndUrlEncode(sPass);
                    if (!sFormattedPass.equals(sPass)) {
                        log("caution: password contains control characters!");
                    }

                    // Script: fill username and password and submit the first form when those
                    // fields exist; on the passcode page only prompt the user; otherwise report
                    // missing elements.
                    String js = "window." + jsInterface + ".jsLog('jsQtrPortalInit..');";
                    js += "etUsername = document.getElementById('loginUser');";
                    js += "etPassword = document.getElementById('password');";
                    js += "bLogin = document.getElementById('login');";

                    js += "etPasscode = document.getElementById('otptxt');";
                    js += "bLoginOtp = document.getElementById('otpToken');";

                    String javaScript = "window." + jsInterface + ".jsLog('jsQtrLogin..');";
                    javaScript += "if (etUsername!=null && etPassword!=null && bLogin!=null) {";
                    javaScript += "window." + jsInterface + ".jsLog('found required portal input fields');";
                    javaScript += "etUsername.value='" + sPortalID + "';";
                    javaScript += "etPassword.value='" + sFormattedPass + "';";
                    javaScript += "document.forms[0].submit();";
                    javaScript += "}";
                    javaScript += " else ";
                    javaScript += "if (etPasscode!=null && bLoginOtp!=null) {";
                    javaScript += "window." + jsInterface + ".jsLog('found required passcode input fields');";
                    javaScript += "window." + jsInterface + ".jsSnackbar('please enter passcode manually');";
                    javaScript += "}";
                    javaScript += " else {";
                    javaScript += "window." + jsInterface + ".jsError('jsQTR error: could not find required login elements!');";
                    javaScript += "}";
                    js += javaScript;
                    js = StaticTools.jsFunction(js);
                    mWebView.loadUrl(js);
                    Snackbar.make(faButton, "qtr tops login..", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });
        log(sAirline + " loading " + sAirline + " portal login page..");
        // In DEBUG builds both clients are replaced before the load, so no automatic login runs
        // and console output is logged by debugChromeClient, which also displaces MyChromeClient.
        if (Activity_Main.DEBUG) {
            mWebView.setWebViewClient(qtrClient);
            mWebView.setWebChromeClient(debugChromeClient);
        }
        mWebView.loadUrl(sPortalURL);
        Snackbar.make(faButton, "loading qtr tops login..",
                Snackbar.LENGTH_SHORT).setAction("Action", null).show();
    }

    /**
     * Shared by aee_login and eurowings_login: false allows exactly one reload of the portal after
     * an error page; each call resets it.
     */
    boolean bRenewSession = false;

    /**
     * aee flow in two stages: the first client handles the portal's policy page plus error or
     * direct e-crew pages; the second handles what follows credential submission and ends in
     * login_ecrew.
     */
    void aee_login() {
        bRenewSession = false; // if ecrew fails, try extranet login at least once
        sPortalURL = StaticTools.getBaseURL(getActivity(), sAirline);
        String sPageUrl = mWebView.getUrl();
        if (sPageUrl != null && sPageUrl.contains("perinfo.exe")) {
            mWebView.setWebViewClient(new HelloWebViewClient());
        } else if (bLoginDataOK()) {
            mWebView.setWebViewClient(new HelloWebViewClient() {
                @Override
                public void onPageReallyFinished(WebView view, String url) {
                    log(sAirline + ": onPageReallyFinished 1. url: " + url);
                    // An error-code logout page triggers one renewal; a second one in the same
                    // call is reported.
                    if (url.contains("/my.logout.php3?errorcode=")) {
                        if (bRenewSession) {
                            log("failed to load extranet login page.");
                            Snackbar.make(faButton, "failed to load extranet login page", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else {
                            bRenewSession = true;
                            log("reloading extranet login..");
                            Snackbar.make(faButton, "renew session..", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                            mWebView.loadUrl(sPortalURL);
                        }
                    } else if (url.equals("https://extranet.aegeanair.com/my.policy")) {
                        // first page
                        mWebView.setWebViewClient(new HelloWebViewClient() {
                            @Override
                            public void onPageReallyFinished(WebView view, String url) {
                                // Stage two: redirect pages are only logged, an e-crew page hands
                                // its base URL to login_ecrew, a /vdesk/ page gets its e-crew link
                                // clicked, and any other non-placeholder page counts as a failed
                                // portal login.
                                log(sAirline + ": onPageReallyFinished 2. url: " + url);
                                if (url.equals("https://extranet.aegeanair.com/f5-w-68747470733a2f2f77656261696d732e68712e61656765616e6169722e636f6d$$/")) {
                                    log(sAirline + "webaims redirect..");
                                } else if (url.contains("wtouch/wtouch.exe")) {
                                    log(sAirline + " e-crew login loaded. continue e-crew login..");
                                    Snackbar.make(faButton, "extranet login successful\ncontinue e-crew login..", Snackbar.LENGTH_SHORT)
                                            .setAction("Action", null).show();
                                    sBaseURL = url.substring(0, url.indexOf("/wtouch/wtouch.exe/"));
                                    login_ecrew(sBaseURL);
                                } else if (url.contains("/vdesk/")) {
                                    // The link is found by element id; the script waits for it
                                    // first and reports if it never appears.
                                    String jsWaitFor = "";
                                    String js = "";
                                    jsWaitFor = "lEcrew = document.getElementById('/AEGEAN/Portal_Webaims');";
                                    jsWaitFor += "if (lEcrew == null) {";
                                    jsWaitFor += "console.log('failed to find webaims link');";
                                    jsWaitFor += "window." + jsInterface + ".jsError('failed to catch webaims link');";
                                    jsWaitFor += "} else {";
                                    jsWaitFor += "console.log('clicking webaims link..');";
                                    jsWaitFor += "lEcrew.click();";
                                    jsWaitFor += "}";
                                    String ifEleNotFound = "window." + jsInterface + ".jsError('failed to wait for webaims link');";
                                    js = StaticTools.jsWaitForElement("jsWaitFun2", jsWaitFor, ifEleNotFound,
                                            "/AEGEAN/Portal_Webaims", 10, 250);
                                    mWebView.loadUrl(StaticTools.jsFunction(js));
                                } else if (!url.contains(HTML_SMILEY)) {
                                    log("current  url: " + url);
                                    Snackbar.make(faButton, "extranet login failed", Snackbar.LENGTH_SHORT)
                                            .setAction("Action", null).show();
                                }
                            }
                        });

                        // Credentials go into input_1, input_2 and auth_form only after
                        // jsWaitForElement sees input_1.
                        StaticTools.obfuscate2 myObfuscator = new StaticTools.obfuscate2(myCtx);
                        String sPass = myObfuscator.decrypt(sPortalPassword);
                        String sFormattedPass = StaticTools.formatJsCharAndUrlEncode(sPass);
                        if (!sFormattedPass.equals(sPass)) {
                            log("caution: password contains control characters!");
                        }
                        String jsUsername = sPortalID;
                        String jsPassword = sFormattedPass;

                        String postData = "username=" + jsUsername + "&password=" + sPass + "&vhost=standard";
                        EncodingUtils.getBytes(postData, "utf-8");
                        Snackbar.make(faButton, "extranet login..", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        String sEzyUsernameID = "input_1";
                        String sEzyPasswordID = "input_2";
                        String jsLoginGoogleNG = "";
                        jsLoginGoogleNG = "etUsername = document.getElementById('input_1');";
                        jsLoginGoogleNG += "etPassword = document.getElementById('"
                                + sEzyPasswordID + "');";
                        jsLoginGoogleNG += "form       = document.getElementById('auth_form');";
                        jsLoginGoogleNG += "if (etUsername == null || etPassword == null || form == null) {";
                        jsLoginGoogleNG += "window." + jsInterface + ".jsError('failed to find required input elements on extranet login page');";
                        jsLoginGoogleNG += "window." + jsInterface + ".jsError('etUsername=' + (etUsername!=null) + ' etPassword=' + (etPassword!=null) + ' form=' + (form!=null));";
                        jsLoginGoogleNG += "} else {";
                        jsLoginGoogleNG += "etUsername.value = '" + jsUsername + "';";
                        jsLoginGoogleNG += "etPassword.value = '" + jsPassword + "';";
                        jsLoginGoogleNG += "form.submit();";
                        jsLoginGoogleNG += "console.log('form submitted!');";
                        jsLoginGoogleNG += "}";
                        jsLoginGoogleNG = StaticTools.jsWaitForElement("jsExtranetLogin",
                                jsLoginGoogleNG, "window." + jsInterface + ".jsError('failed to load extranet login');",
                                sEzyUsernameID, 10, 250);
                        log(sAirline + "executing " + sAirline + " portal login..");
                        jsLoginGoogleNG = StaticTools.jsFunction(jsLoginGoogleNG);
                        mWebView.loadUrl(jsLoginGoogleNG);
                    } else if (url.contains("wtouch/wtouch.exe")) {
                        log(sAirline + " e-crew login directly loaded. continue e-crew login..");
                        Snackbar.make(faButton, "portal login loaded\ncontinue e-crew login..", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                        sBaseURL = url.substring(0, url.indexOf("/wtouch/wtouch.exe/"));
                        login_ecrew(sBaseURL);
                    } else {
                        Snackbar.make(faButton, "wrong page loaded: " + url,
                                Snackbar.LENGTH_LONG).setAction("Action", null)
                                .show();
                    }
                }
            });
            log(sAirline + " loading airline portal login page..");
            mWebView.loadUrl(sPortalURL);
            Snackbar.make(faButton, "loading Aegenan extranet..",
                    Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    // region: ein_login
    void ein_login() {
        sPortalURL = StaticTools.getBaseURL(getActivity(), sAirline);
        String sPageUrl = mWebView.getUrl();
        if (sPageUrl != null && sPageUrl.contains("perinfo.exe")) {
            mWebView.setWebViewClient(new HelloWebViewClient());
        } else if (bLoginDataOK()) {
            mWebView.setWebViewClient(new HelloWebViewClient() {
                @Override
                public void onPageReallyFinished(WebView view, String url) {
                    log(sAirline + ": onPageReallyFinished 1. url: " + url);
                    if (url.contains("/tmindex.html")) {
                        mWebView.setWebViewClient(new HelloWebViewClient() {
                            @Override
                            public void onPageReallyFinished(WebView view, String url) {
                                log(sAirline + ": onPageReallyFinished 2. url: " + url);
                                if (url.contains("wtouch/wtouch.exe")) {
                                    log(sAirline + " e-crew login dloaded. continue e-crew login..");
                                    Snackbar.make(faButton, "portal login successful\ncontinue e-crew login..", Snackbar.LENGTH_SHORT)
                                            .setAction("Action", null).show();

                                    sBaseURL = url.substring(0, url.indexOf("/wtouch/wtouch.exe/"));
                                    login_ecrew(sBaseURL);
                                } else {
                                    log("current  url: " + url);
                                    Snackbar.make(faButton, "Aer Lingus portal login failed", Snackbar.LENGTH_SHORT)
                                            .setAction("Action", null).show();
                                }
                            }
                        });

                        StaticTools.obfuscate2 myObfuscator = new StaticTools.obfuscate2(myCtx);
                        String sPass = myObfuscator.decrypt(sPortalPassword);
                        String sFormattedPass = StaticTools.formatJsCharAndUrlEncode(sPass);
                        if (!sFormattedPass.equals(sPass)) {
                            log("caution: password contains control characters!");
                        }
                        String postData = "login=" + sPortalID + "&passwd=" + sPass;
                        EncodingUtils.getBytes(postData, "utf-8");

                        log(sAirline + " airline portal login..");
                        Snackbar.make(faButton, "Aer Lingus portal login..",
                                Snackbar.LENGTH_LONG).setAction("Action", null).show();

                        String jsLogin = "";
                        jsLogin += "document.getElementsByName('login')[0].value = '" + sPortalID + "';";
                        jsLogin += "document.getElementsByName('passwd')[0].value = '" + sFormattedPass + "';";
                        jsLogin += "document.getElementById('Log_On').click();";
                        jsLogin = StaticTools.jsFunction(jsLogin);
                        mWebView.loadUrl(jsLogin);
                    } else if (url.contains("wtouch/wtouch.exe")) {
                        log(sAirline + " e-crew login directly loaded. continue e-crew login..");
                        Snackbar.make(faButton, "portal login loaded\ncontinue e-crew login..", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                        sBaseURL = url.substring(0, url.indexOf("/wtouch/wtouch.exe/"));
                        login_ecrew(sBaseURL);
                    } else if (url.equals("https://ecrew.aerlingus.com/")) {
                        log("waiting for redirect: " + url);
                        Snackbar.make(faButton, "waiting for redirect..", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    } else {
                        Snackbar.make(faButton, "wrong page loaded: " + url,
                                Snackbar.LENGTH_LONG).setAction("Action", null)
                                .show();
                    }
                }
            });
            log(sAirline + " loading airline portal login page..");
            mWebView.loadUrl(sPortalURL);
            Snackbar.make(faButton, "loading Aer Lingus portal..",
                    Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }
    // endregion: ein_login

    void HttpAuthLogin() {
        // Portal with HTTP authentication: loads the base URL and answers each authentication
        // challenge with the portal ID and decrypted password; once a finished URL contains
        // wtouch, login_ecrew continues from the same base URL.
        sBaseURL = StaticTools.getBaseURL(getActivity(), sAirline);
        StaticTools.obfuscate2 myObfuscator = new StaticTools.obfuscate2(myCtx);
        // Decrypted once up front into a final local so the anonymous client can use it in every
        // challenge.
        final String sDecryptedPortalPassword = myObfuscator.decrypt(sPortalPassword);
        mWebView.setWebViewClient(new HelloWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                log("HelloWebViewClient @Override - onPageFinished:" + url);
                if (url.contains("wtouch")) {
                    Snackbar.make(faButton, "continue AIMS e-crew login..", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    log("portal login successful, continue login_ecrew..");
                    login_ecrew(sBaseURL);
                } else {
                    log("waiting for redirect..");
                    Snackbar.make(faButton, "waiting for redirect..", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(
                    WebView view, HttpAuthHandler handler,
                    String host, String realm) {
                log("HelloWebViewClient @Override - onReceivedHttpAuthRequest:" + host);
                handler.proceed(sPortalID, sDecryptedPortalPassword);
            }
        });
        mWebView.loadUrl(sBaseURL);
        Snackbar.make(faButton, "start with http(s) authentication..", Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    /**
     * Starts from the perinfo page under the base URL and expects the CookieAuth.dll login page;
     * bEzyPortalForceLoaded marks that credentials were submitted, after which a /wtouch/ page
     * starts login_ecrew.
     */
    private void MsForefront_login() {
        sBaseURL = StaticTools.getBaseURL(getActivity(), sAirline);
        StaticTools.obfuscate2 myObfuscator = new StaticTools.obfuscate2(myCtx);
        final String sDecryptedPortalPassword = myObfuscator.decrypt(sPortalPassword);
        bEzyPortalForceLoaded = false;
        mWebView.setWebViewClient(new HelloWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                log("onPageFinished: " + url);
                if (!bEzyPortalForceLoaded) {
                    if (url.contains("CookieAuth.dll")) {
                        log("Ms Forefront login page loaded");
                        String jsPortalUsername = sPortalID.replace("\\", "\\\\");
                        String jsPortalPassword = sDecryptedPortalPassword;
                        String js = "";
                        js += "etUsername = document.getElementById('username');";
                        js += "etPassword = document.getElementById('password');";
                        js += "bSubmit = document.getElementById('SubmitCreds');";
                        js += "if (etUsername == null) {";
                        js += "window." + jsInterface + ".jsError('failed to find element: username');";
                        js += "} else if (etPassword == null) {";
                        js += "window." + jsInterface + ".jsError('failed to find element: password');";
                        js += "} else if (bSubmit == null) {";
                        js += "window." + jsInterface + ".jsError('failed to find element: SubmitCreds');";
                        js += "} else {";
                        js += "console.log('found all login forefront elements');";
                        js += "etUsername.value = '" + jsPortalUsername + "';";
                        js += "etPassword.value = '" + jsPortalPassword + "';";
                        js += "bSubmit.click();";
                        js += "}";
                        Snackbar.make(faButton, "portal login..", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        // Set before injecting, so the page that follows submission is judged by
                        // the second branch.
                        bEzyPortalForceLoaded = true;
                        mWebView.loadUrl(StaticTools.jsFunction(js));
                    } else {
                        // Pages before the login form are ignored.
                        log("waiting for next page to laod..");
                    }
                } else {
                    if (url.contains("/wtouch/")) {
                        Snackbar.make(faButton, "e-crew login..", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        login_ecrew(sBaseURL);
                    } else {
                        Snackbar.make(faButton, "unknown page loaded", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
            }
        });
        String sAimsUrl = sBaseURL + "/wtouch/perinfo.exe/index";
        mWebView.loadUrl(sAimsUrl);
    }

    /**
     * Builds one script for the e-crew login form that handles both layouts: it looks up desktop
     * fields (Id, Pass) and mobile fields (mId, mPass), requires at least one of each plus
     * login_button, fills whichever exist, and fires a click event.
     */
    private String login_ecrewJS(String id, String password) {
        // The password goes through formatJsCharAndUrlEncode before landing in single-quoted
        // literals; the ID is inserted unchanged.
        String sFormattedPass = StaticTools.formatJsCharAndUrlEncode(password);
        if (!sFormattedPass.equals(password)) {
            log("caution: password contains control characters!");
        }
        String jsClick = "";
        jsClick += "console.log('clicking button..');";
        // A bubbling, cancelable click event made with createEvent is dispatched on the button
        // rather than calling click().
        jsClick += "ev=document.createEvent('HTMLEvents');";
        jsClick += "ev.initEvent('click', true, true);";
        jsClick += "bLogin.dispatchEvent(ev);";

        String jsFillLoginForms = "";
        jsFillLoginForms += "if (etId!=null)";
        jsFillLoginForms += "etId.value = '" + id + "';";
        jsFillLoginForms += "if (etmId!=null)";
        jsFillLoginForms += "etmId.value = '" + id + "';";
        jsFillLoginForms += "if (etPass!=null)";
        jsFillLoginForms += "etPass.value = '" + sFormattedPass + "';";
        jsFillLoginForms += "if (etmPass!=null)";
        jsFillLoginForms += "etmPass.value = '" + sFormattedPass + "';";

        String js = "";
        js += jsFillLoginForms;
        js += "console.log('filling login form data..');";
        js += jsClick;

        String jsLogin = "";
        // sErr collects every missing part; example: with no button it becomes ' - did not find
        // login button,', which jsError shows.
        jsLogin += "sErr = '';";
        jsLogin += "etId    = document.getElementById('Id');";
        jsLogin += "etmId   = document.getElementById('mId');";
        jsLogin += "etPass  = document.getElementById('Pass');";
        jsLogin += "etmPass = document.getElementById('mPass');";
        jsLogin += "bLogin  = document.getElementById('login_button');";
        jsLogin += "if (etId==null && etmId==null)";
        jsLogin += "sErr+=' - did not find input form: Id,';";
        jsLogin += "if (etPass==null && etmPass==null)";
        jsLogin += "sErr+=' - did not find input form: Pass,';";
        jsLogin += "if (bLogin==null)";
        jsLogin += "sErr+=' - did not find login button,';";
        jsLogin += "if (sErr=='') {";
        jsLogin += "console.log('found all input elements');";
        jsLogin += js;
        jsLogin += "} else { ";
        jsLogin += "console.log(sErr);";
        jsLogin += "window." + jsInterface + ".jsError(sErr);";
        jsLogin += "};";

        String jsLoginSimple = "";
        jsLoginSimple += "document.getElementById('Id').value = '" + id + "';";

        return StaticTools.jsFunction(jsLogin);
    }

    /**
     * Central e-crew login. It prepares both a JavaScript form fill and a POST body, then either
     * loads the login page first and logs in when it finishes, or logs in at once when the view
     * already shows that page or no page is to be preloaded.
     */
    private void login_ecrew(String sEcrewBaseUrl) {
        String sErrorMessage = "";
        sBaseURL = sEcrewBaseUrl;
        String sCameFromUrl = mWebView.getUrl();
        log("login e.crew: current url: " + sCameFromUrl);
        log("login e.crew: transmitted baseurl: " + sBaseURL);
        // perinfo in the current URL means already logged in; only the plain client is restored.
        if (sCameFromUrl != null && sCameFromUrl.contains("perinfo.exe")) {
            mWebView.setWebViewClient(new HelloWebViewClient());
        } else if (bLoginDataOK()) {
            String jsLogin = "";
            byte[] postBytes = null;
            String sPostUrl = "";
            String sDirectUrl = "";
            try {
                // The verify endpoint under the base URL receives the POST body.
                sPostUrl = sBaseURL + "/wtouch/wtouch.exe/verify";
                String sEcrewUsername = StaticTools.b64(sAimsID);
                StaticTools.obfuscate2 myObfuscator = new StaticTools.obfuscate2(myCtx);
                String sDecrypted = myObfuscator.decrypt(sAimsPassword);
                String sPasswordMD5 = StaticTools.md5(sDecrypted, false);

                String sUrlEncodedId = URLEncoder.encode(sEcrewUsername, "UTF-8");
                String sUrlEncodedPassword = URLEncoder.encode(sDecrypted, "UTF-8");
                // Default page to preload before logging in; some airline branches below replace
                // or clear it.
                sDirectUrl = sBaseURL + portal_url_appendix;
                jsLogin = login_ecrewJS(sAimsID, sDecrypted);
                String postData;

                // Body variants: the default sends Crew_Psw=0 with the URL-encoded b64 ID and the
                // md5 helper result in Crm, leaving AD empty; BER sends the URL-encoded plain
                // password in AD; ICAO_DHL_MFA sends both AD and Crm and preloads its own page;
                // ICAO_LEVEL sends no body and relies on the script.
                if (sAirline.equals("BER")) {
                    postData = "Crew_Psw=NaN";
                    postData += "&Crew_Id=" + sUrlEncodedId + "&AD=" + sUrlEncodedPassword;
                } else if (sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
                    if (bUseMobileView) {
                        sDirectUrl = sBaseURL + "/wtouch/wtouch.exe/index?MAC=2&&VER=1";
                    } else {
                        sDirectUrl = sBaseURL + "/wtouch/wtouch.exe/index?MAC=1&&VER=2";
                    }

                    postData = "Crew_Psw=NaN";
                    postData += "&Crew_Id=" + sUrlEncodedId;
                    postData += "&CHK=&CR=&UNO=&EXITBTN=&VER=&LANG_CODE=&LANG_ISO=&UserAgent=Firefox&AD=" + sUrlEncodedPassword + "&Crm=" + sPasswordMD5 + "&Ids=";
                } else if (sAirline.equals(Activity_Main.ICAO_LATAM)) {
                    if (!bUseMobileView) {
                        // Without mobile view no page is preloaded for ICAO_LATAM, so unless the
                        // view already shows the login page, login_ecrew_execute drops the script
                        // and sends the POST.
                        sDirectUrl = null;
                    }

                    postData = "Crew_Psw=NaN";
                    postData += "&Crew_Id=" + sUrlEncodedId;
                    postData += "&CHK=&CR=&UNO=&EXITBTN=&VER=&LANG_CODE=&LANG_ISO=&UserAgent=Firefox&AD=" + "&Crm=" + sPasswordMD5;
                } else if (sAirline.equals(Activity_Main.ICAO_LEVEL)) {
                    jsLogin = login_ecrewJS(sAimsID, sDecrypted);
                    postData = null;
                } else {
                    postData = "Crew_Psw=0";
                    postData += "&Crew_Id=" + sUrlEncodedId;
                    postData += "&CHK=&CR=&UNO=&EXITBTN=&VER=&LANG_CODE=&LANG_ISO=&UserAgent=Firefox&AD=" + "&Crm=" + sPasswordMD5;
                }
                // At least one method must exist: neither body nor script is an error, and so is a
                // body that EncodingUtils cannot turn into bytes.
                if (postData == null || postData.isEmpty()) {
                    if (jsLogin == null || jsLogin.isEmpty()) {
                        sErrorMessage += "- error generating loginJs\r\n";
                    }
                } else {
                    postBytes = EncodingUtils.getBytes(postData, "utf-8");
                    if (postBytes == null) {
                        sErrorMessage += "- error generating postByte\r\n";
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                sErrorMessage += "- caught UnsupportedEncodingException:\n" + e.getMessage();
            }

            if (!sErrorMessage.isEmpty()) {
                ProblemsAlertDialog(sErrorMessage);
            } else if (sDirectUrl != null && !sDirectUrl.equals(sCameFromUrl)) {
                final String finalPostUrl = sPostUrl;
                final byte[] finalPostByte = postBytes;
                final String sJsLogin = jsLogin;

                // load the e-crew login page first, then log in once it is loaded
                mWebView.setWebViewClient(new HelloWebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        log("onPageFinished: " + url);
                        login_ecrew_execute(finalPostUrl, finalPostByte, sJsLogin, url);
                    }
                });
                log("loading init url: " + sDirectUrl);
                mWebView.loadUrl(sDirectUrl);
            } else {
                log("doing direct login: " + sPostUrl);
                // Direct path: the current URL decides in login_ecrew_execute whether the script
                // may run.
                login_ecrew_execute(sPostUrl, postBytes, jsLogin, sCameFromUrl);
            }
        }
    }

    /**
     * Installs the client that judges the result, then logs in: by script when the given URL is
     * the e-crew index page, otherwise by POST to sPostUrl, otherwise an error.
     */
    void login_ecrew_execute(final String sPostUrl, final byte[] postBytes, String jsLogin, String url) {
        mWebView.setWebViewClient(new HelloWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                log("onPageFinished 1: " + url);
                // verify settling means the server answered the login with a page, so its HTML
                // goes to getHTML, which recognises the failure messages.
                if (url.contains("wtouch/wtouch.exe/verify")) {
                    // logged in, we're on front page
                    log("1) onRightPageFinished: " + url);
                    mWebView.loadUrl("javascript:window." + jsInterface
                            + ".getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                } else if (url.contains("wtouch/perinfo.exe/index")) {
                    // login successful
                    log("2) onRightPageFinished: " + url);
                    // perinfo means success: its HTML is still logged through getHTML, the plain
                    // client returns, and popups are allowed so the site's windows open as child
                    // views, except for the two EASYJET codes.
                    mWebView.loadUrl("javascript:window." + jsInterface
                            + ".getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    mWebView.setWebViewClient(new HelloWebViewClient());

                    Snackbar.make(faButton, "login successful.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    if (!sAirline.equals(Activity_Main.ICAO_EASYJET_CON) && !sAirline.equals(Activity_Main.ICAO_EASYJET_F5)) {
                        mWebView.getSettings().setSupportMultipleWindows(true);
                        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    }
                } else {
                    // Any other settled page is shown as wrong together with its URL.
                    log("onWrongPageFinished: " + url);
                    Snackbar.make(faButton, "wrong page loaded:\n" + url, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        // Example: a URL ending in /wtouch/wtouch.exe/index?MAC=2&VER=1 keeps the script; a portal
        // URL without that path cancels it, and the POST is used if a body exists.
        if (!url.contains("/wtouch/wtouch.exe/index?")) {
            // cancel javascript login (we're not on correct page)
            log("no login page loaded yet, so cancel Js Login (cur url: " + url + ")");
            jsLogin = null;
        }

        if (jsLogin != null && !jsLogin.isEmpty()) {
            log("making Js login..");
            mWebView.loadUrl(jsLogin);
            Snackbar.make(faButton, "AIMS e-Crew login JS..", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        } else if (postBytes != null) {
            log("firing login post..");
            mWebView.postUrl(sPostUrl, postBytes);
            Snackbar.make(faButton, "AIMS e-Crew login post..", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        } else {
            log("don't know what login method to use");
            Snackbar.make(faButton, "error: no login method defined!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * Posts the schedule form to crwsche under sBaseURL through the WebView, so the browser
     * session cookies go along; if the installed client uses the base onPageReallyFinished, the
     * settled crwsche page leads to waMin1Body.
     */
    void requestSchedule() {
        String j_id14, j_id15, roasterDays, showLove, EXITBTN, VER, Published, times_formatmobile, cal1, times_formatnormal;
        j_id14 = j_id15 = EXITBTN = VER = "";
        showLove = "2";
        Published = "0";

        roasterDays = "8";
        times_formatmobile = "2";
        cal1 = "01/12/2018";
        times_formatnormal = "2";

        // nDays, nDaysmobile and nDaysnormal all take roasterDays; the start date in cal1 is fixed
        // text.
        String postData = "CHK=" + j_id14 + "&CR=" + j_id15 + "&UNO=" + "&nDays=" + roasterDays + "&times_format=" + showLove + "&EXITBTN=" + EXITBTN + "&VER=" + VER + "&Published=" + Published;
        postData += "&nDaysmobile=" + roasterDays;
        postData += "&times_formatmobile=" + times_formatmobile;
        postData += "&cal1=" + cal1;
        postData += "&nDaysnormal=" + roasterDays;
        postData += "&times_formatnormal=" + times_formatnormal;

        String sAimsUrl = sBaseURL + "/wtouch/perinfo.exe/crwsche";
        byte[] postBytes = EncodingUtils.getBytes(postData, "utf-8");
        mWebView.postUrl(sAimsUrl, postBytes);
    }

    void requestScheduleUrlCon() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String j_id14, j_id15, roasterDays, showLove, EXITBTN, VER, Published, times_formatmobile, cal1, times_formatnormal;
                j_id14 = j_id15 = EXITBTN = VER = "";
                showLove = "2";
                Published = "0";

                roasterDays = "8";
                times_formatmobile = "2";
                cal1 = "01/12/2018";
                times_formatnormal = "2";

                String postData = "CHK=" + j_id14 + "&CR=" + j_id15 + "&UNO=" + "&nDays=" + roasterDays + "&times_format=" + showLove + "&EXITBTN=" + EXITBTN + "&VER=" + VER + "&Published=" + Published;
                postData += "&nDaysmobile=" + roasterDays;
                postData += "&times_formatmobile=" + times_formatmobile;
                postData += "&cal1=" + cal1;
                postData += "&nDaysnormal=" + roasterDays;
                postData += "&times_formatnormal=" + times_formatnormal;

                String sAimsUrl = sBaseURL + "/wtouch/perinfo.exe/crwsche";
                try {
                    URL mURL = new URL(sAimsUrl);
                    String sProtocol = mURL.getProtocol();
                    String sHost = mURL.getHost();
                    String sUrlConCookie = android.webkit.CookieManager.getInstance().getCookie(sProtocol + "://" + sHost);

                    HttpsURLConnection urlConnection = null;
                    HttpURLConnection urlConnectionNoTLS = null;
                    URLConnection urlConnection1;
                    boolean bIsHTTPS = sProtocol.equals("https");
                    if (bIsHTTPS) {
                        urlConnection = (HttpsURLConnection) mURL.openConnection();
                        // Hostname checks delegate to the default verifier through
                        // getHostnameVerifier.
                        urlConnection.setHostnameVerifier(getHostnameVerifier(sHost));
                        urlConnection1 = urlConnection;
                    } else {
                        urlConnectionNoTLS = (HttpURLConnection) mURL.openConnection();
                        urlConnection1 = urlConnectionNoTLS;
                    }
                    urlConnection1.setRequestProperty("User-Agent", sUserAgent);
                    urlConnection1.setRequestProperty("Cookie", sUrlConCookie);

                    // Connection: close from API 14 keeps this request off pooled connections;
                    // identity encoding asks for an uncompressed body.
                    if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
                        urlConnection1.setRequestProperty("Connection", "close");
                    }
                    urlConnection1.setRequestProperty("Accept-Encoding", "identity");
                    urlConnection1.setRequestProperty("Accept-Charset", "UTF-8");

                    // setDoOutput must precede getOutputStream, which opens the connection itself,
                    // so the body is written before connect is reached.
                    urlConnection1.setDoOutput(true);

                    if (bIsHTTPS) {
                        urlConnection.setRequestMethod("POST");
                    } else {
                        urlConnectionNoTLS.setRequestMethod("POST");
                    }

                    try {
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection1.getOutputStream());
                    out.write(postData);
                    out.flush();
                    out.close();
                    // ### ### ### ### ###
                    urlConnection1.connect();
                    // ### ### ### ### ###
                    int responseCode = -1;
                    if (bIsHTTPS) {
                        responseCode = urlConnection.getResponseCode();
                        urlConnection.getResponseMessage();
                    } else {
                        responseCode = urlConnectionNoTLS.getResponseCode();
                        urlConnectionNoTLS.getResponseMessage();
                    }
                    String sContentEncoding = urlConnection1.getContentEncoding();
                    urlConnection1.getContentType();
                    // Only an HTTP 200 body is read; other codes end without output apart from the
                    // final log line.
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        InputStream mInputStream = urlConnection1.getInputStream();
                        UpdateAIMS.readStream(mInputStream, sContentEncoding);
                        urlConnection1.getURL().toString();
                        mInputStream.close();
                        if (bIsHTTPS) {
                            urlConnection.disconnect();
                        } else {
                            urlConnectionNoTLS.disconnect();
                        }
                    }
                    } finally {
                        ((HttpURLConnection) urlConnection1).disconnect();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Logged after both success and caught errors.
                log("finished");
            }
        }).start();
    }

    /**
     * Page callbacks can arrive after the fragment is detached, so the rebuild is requested only
     * while it is added and has an activity.
     */
    private void invalidateOptionsMenu() {
        if (isAdded()) {
            FragmentActivity act = getActivity();
            if (act != null) {
                act.supportInvalidateOptionsMenu();
            } else {
                log("invalidateOptionsMenu: act==null !!!!!");
            }
        }
    }

    /**
     * Downloads a file announced by a child window into external storage under DutyDroid/Downloads
     * with a cancellable progress dialog, records it in DownloadsSQL and tries to open it. Fields
     * set on the main thread in onPreExecute are read by doInBackground afterwards.
     */
    private class DownloadPDF extends AsyncTask<Void, Integer, String> {
        protected ProgressDialog progdialog;
        /**
         * volatile because the dialog's Cancel button sets it on the main thread while the
         * download loop reads it on the worker thread.
         */
        protected volatile boolean abort;
        protected String errorstring;
        protected String absolutepath;
        protected String filename = null;
        protected String url, contentDisposition, mimetype;
        protected long contentLength;

        /**
         * Expects exactly four entries: URL, Content-Disposition, MIME type and length as text; a
         * length of zero or below selects the spinner style in onPreExecute.
         */
        public DownloadPDF(String[] sDownloadData) {
            url = sDownloadData[0];
            contentDisposition = sDownloadData[1];
            mimetype = sDownloadData[2];
            contentLength = Long.parseLong(sDownloadData[3]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            errorstring = "";
            progdialog = new ProgressDialog(myCtx);
            progdialog.setTitle("Download");
            progdialog.setMessage("preparing download..");
            progdialog.setCancelable(true);
            if (contentLength <= 0) {
                progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            } else {
                progdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Example: contentLength 2,345,678 bytes gives a bar maximum of 2346, in rounded
                // kB.
                int iBytes2Download = Math.round(contentLength / 1000.0F);
                progdialog.setMax(iBytes2Download);
            }
            progdialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            abort = true;
                            progdialog.dismiss();

                        }
                    });
            progdialog.show();
            abort = false;
            try {
                String sPlainUrl = url;
                // The URL is percent-decoded only when it contains an escape such as %20.
                Pattern r = Pattern.compile("%[0-9a-fA-F]{2}");
                Matcher m = r.matcher(url);
                if (m.find()) {
                    sPlainUrl = Uri.decode(url);
                }
                Pattern pattern = Pattern
                        .compile("&filename=(.+\\.\\w+)&\\w");
                Matcher mRGXfilename = pattern.matcher(sPlainUrl);

                Pattern pCD = Pattern.compile("filename=\"([^\"]+?)\"");
                Matcher mRGXfilenameCD = pCD.matcher(contentDisposition);

                Pattern pFilenameNoCD = Pattern.compile("filename=\"([^&]+?)&");
                Matcher mRGXfilenameNoCD = pFilenameNoCD.matcher(sPlainUrl);
                // Name sources by priority: a &filename=name.ext parameter followed by another
                // parameter in the URL, then filename="..." in Content-Disposition, then
                // filename=" up to & in the URL. Example: ...&filename=Roster+May.pdf&x=1 gives
                // Roster+May.pdf. The fallback is unknown_file.pdf, or crwsche when the URL names
                // that page.
                filename = "unknown_file.pdf";
                if (url.contains("crwsche")) {
                    filename = "crwsche";
                }
                if (mRGXfilename.find()) {
                    filename = mRGXfilename.group(1);
                } else if (mRGXfilenameCD.find()) {
                    filename = mRGXfilenameCD.group(1);
                } else if (mRGXfilenameNoCD.find()) {
                    filename = mRGXfilenameNoCD.group(1);
                }
                // Plus signs count as spaces only when no literal space exists: Roster+May.pdf
                // becomes Roster May.pdf, while A+B C.pdf is kept.
                if (filename.contains("+") && !filename.contains(" ")) {
                    filename = filename.replace("+", " ");
                }
                // getName strips directories, e.g. a/b/report.pdf becomes report.pdf, so the file
                // lands directly in the download folder.
                filename = new File(filename).getName();
                // Appends .pdf when the name lacks a three-letter extension and the MIME type
                // mentions pdf: crwsche becomes crwsche.pdf, and a four-letter name such as x.jpeg
                // also gets .pdf in that case.
                pattern = Pattern.compile(".*\\.[a-zA-Z]{3}");
                Matcher mm = pattern.matcher(filename);
                if (!(mm.matches()) && (mimetype.contains("pdf"))) {
                    filename += ".pdf";
                }
            } catch (Exception e) {
                // With a null Content-Disposition the matcher call throws before the fallback name
                // is assigned, leaving filename null, which doInBackground reports as no file
                // name.
                errorstring += "- Exception: " + e.getCause() + " - "
                        + e.getMessage() + "\r\n";
                e.printStackTrace();
            }
            log("extracted filename: " + filename);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Example: 1536 bytes shows as 2 kB, since 1.536 rounds to 2. With an unknown length
            // only the message changes; otherwise the bar moves too.
            for (Integer currProgr : progress) {
                int iBytesDownloaded = currProgr;
                iBytesDownloaded = Math.round(iBytesDownloaded / 1000.0F);
                if (contentLength <= 0) {
                    progdialog.setMessage("downloading file:\r\n" + filename
                            + "\r\n(" + iBytesDownloaded + " kB loaded)");
                } else {
                    progdialog.setProgress(iBytesDownloaded);
                    progdialog.setMessage("downloading file ("
                            + iBytesDownloaded + "kB):\r\n" + filename);
                }
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            if (filename != null && !filename.isEmpty()) {
                HttpsURLConnection urlConnection = null;
                try {
                    // An initial 0 switches the dialog message from preparing to downloading
                    // before the connection opens.
                    publishProgress(0);
                    File dir = new File(Environment.getExternalStorageDirectory(), "/DutyDroid/Downloads/");
                    dir.mkdirs();

                    File file = new File(dir, filename);
                    absolutepath = file.getAbsolutePath();

                    URL mURL = new URL(url);
                    String sProtocol = mURL.getProtocol();
                    String sHost = mURL.getHost();
                    String sUrlConCookie = android.webkit.CookieManager.getInstance().getCookie(sProtocol + "://" + sHost);
                    cookieManager.getCookie(sProtocol + "://" + sHost);
                    UrlConCookieManager.getCookieStore().getCookies();
                    // The cast to HttpsURLConnection means an http URL throws ClassCastException,
                    // caught below and reported in errorstring.
                    urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                    urlConnection.setHostnameVerifier(getHostnameVerifier(sHost));
                    // make web log in
                    urlConnection.setRequestProperty("Cookie", sUrlConCookie);
                    if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
                        urlConnection.setRequestProperty("Connection", "close");
                    }
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");
                    // ### ### ### ### ###
                    urlConnection.connect();
                    // ### ### ### ### ###
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        FileOutputStream fileOutput = new FileOutputStream(file);
                        int totalSize = urlConnection.getContentLength();
                        byte[] buffer = new byte[1024];
                        int bufferLength = 0;
                        log("### ### ### ### ### ###");
                        log("=>Bytes2Download: " + totalSize);
                        log("=>contentLength: " + contentLength);
                        // Announced and reported lengths are compared only for the log.
                        if ((int) contentLength == totalSize) {
                            log("same same");
                        } else {
                            log("not same");
                        }
                        log("### ### ### ### ### ###");
                        int downloadedSize = 0;
                        try {
                            // Reads 1 KB chunks until the stream ends or abort is set; each chunk
                            // publishes the running byte total.
                            while ((bufferLength = inputStream.read(buffer)) > 0) {
                                if (abort) {
                                    break;
                                }
                                fileOutput.write(buffer, 0, bufferLength);
                                downloadedSize += bufferLength;
                                publishProgress(downloadedSize);
                            }
                        } catch (IOException e) {
                            // On a read error the partial file is deleted and both streams closed
                            // before rethrowing into the outer handler, which fills errorstring.
                            file.delete();
                            fileOutput.close();
                            inputStream.close();
                            throw e;
                        }
                        inputStream.close();
                        fileOutput.close();
                        // A cancelled download deletes the partial file; the path is still
                        // returned, but onPostExecute reports the cancellation.
                        if (abort) {
                            file.delete();
                            return absolutepath;
                        }
                        // Only completed downloads are recorded, with name, size in bytes, MIME
                        // type and the current time in milliseconds.
                        DownloadsSQL mDownloadsSQL = new DownloadsSQL(myCtx);
                        mDownloadsSQL.addDownload(filename, downloadedSize, mimetype, (new Date()).getTime());
                        mDownloadsSQL.close();
                    } else { // !=HTTP_OK
                        errorstring += "connection error: \r\n"
                                + urlConnection.getResponseMessage()
                                + "\r\ncode: "
                                + urlConnection.getResponseCode() + "\r\n";
                    }
                } catch (MalformedURLException e1) {
                    errorstring += "PDF Roster Download\r\n"
                            + "\r\n- MalformedURLException: " + e1.toString()
                            + "\r\n\r\n- Cause: " + e1.getCause()
                            + "\r\n\r\n- Message: " + e1.getMessage() + "\r\n";
                    e1.printStackTrace();
                } catch (Exception e) {
                    errorstring += "PDF Roster Download\r\n"
                            + "\r\n- Exception: " + e.toString()
                            + "\r\n\r\n- Cause: " + e.getCause()
                            + "\r\n\r\n- Message: " + e.getMessage() + "\r\n";
                    e.printStackTrace();
                } finally {
                    try {
                        // If the connection was never created this throws NullPointerException,
                        // which is caught here.
                        urlConnection.disconnect();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                errorstring += "- Could not extract file name.\r\n";
            }
            return absolutepath;
        }

        @Override
        protected void onPostExecute(String imgSrc) {
            // Outcome priority: any error text, then cancellation, then success, which tries to
            // open the file.
            super.onPostExecute(imgSrc);
            if (progdialog != null && progdialog.isShowing()) {
                progdialog.dismiss();
            }
            if (!errorstring.isEmpty()) {
                Snackbar.make(faButton, "Error downloading file:\r\n" + errorstring, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else if (abort) {
                Snackbar.make(faButton, "Download canceled", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                Snackbar.make(faButton, "File saved to:\r\n" + absolutepath, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                try {
                    File newFile = new File(absolutepath);
                    // FileProvider turns the path into a content URI under the
                    // dutydroid.files.authority authority, and the read-permission flag lets the
                    // viewing app open it.
                    Uri uri = FileProvider.getUriForFile(myCtx, "dutydroid.files.authority", newFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, mimetype);
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    // No application to view the file
                    Snackbar.make(faButton, "No application found to open this file type: " + mimetype, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } catch (Exception e) {
                    Snackbar.make(faButton, "caught exception when trying to open downloaded file: " + e.getMessage(), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        }
    }

    /**
     * Chrome client for the main view and every child: it filters console output, drives the
     * progress bar and iProgress, hosts popups as stacked child WebViews and closes them again.
     */
    final class MyChromeClient extends WebChromeClient {
        /**
         * Last download started from a child window; each new download replaces it.
         */
        DownloadPDF downloadPDF;

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String sMessage = consoleMessage.message();
            String sSourceID = consoleMessage.sourceId();
            int lineNumber = consoleMessage.lineNumber();
            ConsoleMessage.MessageLevel messageLevel = consoleMessage
                    .messageLevel();
            boolean bLogConsoleMessage = true;

            // Known noisy messages and scripts from one host are not logged; returning true marks
            // every message handled, filtered or not.
            if (sMessage != null
                    && (sMessage.contains("Synchronous XMLHttpRequest")
                    || sMessage.contains("Error parsing a meta element")
                    || sMessage.contains("CDN"))) {
                bLogConsoleMessage = false;
            }

            if (sSourceID != null && sSourceID.contains("qatarairways.com.qa")) {
                bLogConsoleMessage = false;
            }
            if (bLogConsoleMessage) {
                log("WebConsole " + messageLevel.name() + ":" + sMessage + "\n" + "from line "
                        + lineNumber + " of " + sSourceID);
            }

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progBar.setProgress(newProgress);
            iProgress = newProgress;
            // Progress from 1 to 99 shows the bar; 0 or 100 hides it and rebuilds the menu, since
            // the load state has changed.
            if (newProgress < 100 && newProgress > 0) {
                progBar.setVisibility(View.VISIBLE);
            } else {
                progBar.setVisibility(View.GONE);
                invalidateOptionsMenu();
            }
        }

        /**
         * Popup hosting: the new WebView gets the same agent and popup settings, is appended to
         * the child container and becomes the only visible child; the transport hands it to the
         * engine as the popup's target.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            log("MyChromeClient: onCreateWindow: " + view.getUrl());
            final WebView childView = new WebView(getActivity());
            WebSettings childWebSettings = childView.getSettings();
            childWebSettings.setUserAgentString(sUserAgent);
            childWebSettings.setJavaScriptEnabled(true);
            childWebSettings.setSupportZoom(true);
            childWebSettings.setBuiltInZoomControls(true);
            childWebSettings.setDisplayZoomControls(false);
            childWebSettings.setUseWideViewPort(true);
            childWebSettings.setLoadWithOverviewMode(true);
            childWebSettings.setGeolocationEnabled(false);
            childWebSettings.setSupportMultipleWindows(true);
            childWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            // The child navigates in place; returning false lets the engine load the URL itself.
            childView.setWebViewClient(new HelloWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        WebResourceRequest request) {
                    // let the child view load the url itself
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    log("WvChild onPageStarted: " + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    log("WvChild onPageFinished: " + url);
                }
            });
            childView.setWebChromeClient(new MyChromeClient());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            childView.setLayoutParams(lp);
            // Example: with two children present the new one is tagged child3, and the child at
            // index 1, the previous top, is hidden.
            int iChildNumber = linlayWebViewChilds.getChildCount() + 1;
            childView.setTag("child" + iChildNumber);
            log("## adding childview: " + iChildNumber);
            int iCurrentLastWebView = iChildNumber - 1;
            if (iCurrentLastWebView > 0) {
                linlayWebViewChilds.getChildAt(iCurrentLastWebView - 1).setVisibility(View.GONE);
            }
            linlayWebViewChilds.addView(childView);
            linlayWebViewChilds.setVisibility(View.VISIBLE);

            // resultMsg.obj carries the WebViewTransport; setting the view and sending the message
            // is what connects the popup to this child.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childView);
            resultMsg.sendToTarget();
            childView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    // When the child has no history, backpressed closes it as the topmost child,
                    // so a popup that only delivered a download disappears.
                    if (!childView.canGoBack()) {
                        backpressed();
                    }
                    log("downloading file:\r\n" +
                            "Agent: " + userAgent + "\r\n" +
                            "Content: " + contentDisposition);
                    String[] sDownloadData = {url, contentDisposition,
                            mimetype, String.valueOf(contentLength)};
                    if (downloadPDF != null) {
                        downloadPDF = null;
                    }
                    downloadPDF = new DownloadPDF(sDownloadData);
                    downloadPDF.execute();
                }
            });
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Counts children before removal: the window is removed and destroyed unless it is the
            // main view, and the child at index count-2 is shown again. Example: 3 children leave
            // index 1 visible. With one or none before removal the container is hidden.
            int iChildCount = 0;
            iChildCount = linlayWebViewChilds.getChildCount();
            log("MyChromeClient: onCloseWindow childcound: " + iChildCount);
            if (iChildCount > 0) {
                linlayWebViewChilds.removeView(window);
                if (window != mWebView)
                    window.destroy();
                if (iChildCount > 1) {
                    linlayWebViewChilds.getChildAt(iChildCount - 2).setVisibility(View.VISIBLE);
                }
            }
            if (iChildCount<=1) {
                linlayWebViewChilds.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   JsResult result) {
            log("onJsConfirm" + message);
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            log("MyChromeClient: onJsAlert");
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Base client for every flow. It keeps navigation inside the same view and, with the
     * loadingFinished/redirect pair, calls onPageReallyFinished only for a page that settles with
     * no redirect pending; flow-specific subclasses override that hook.
     */
    class HelloWebViewClient extends WebViewClient {
        /**
         * loadingFinished is false between a page start and its settled finish; redirect marks
         * that a new navigation began before the previous one finished.
         */
        boolean loadingFinished = true;
        boolean redirect = false;

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            log("HelloWebViewClient - onReceivedError: " + error.toString());
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            log("onReceivedHttpError - onReceivedError.");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            log("HelloWebViewClient - onReceivedSslError:" + error);
            // Prompts unless continue and don't ask again was chosen earlier in this fragment;
            // each choice ends in proceed or cancel on the handler, which holds the load until
            // then.
            boolean bIgnoreSSLErrors = bOverrideSslErrors;
            if (bIgnoreSSLErrors) {
                handler.proceed();
            } else {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(myCtx, R.style.MyAppCompatAlertDialogStyle);
                String sErrorMessage = "unknown ssl error";
                int errorType = error.getPrimaryError();
                // Only the primary error is described; other types keep the generic text.
                switch (errorType) {
                    case SslError.SSL_NOTYETVALID:
                        sErrorMessage = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        sErrorMessage = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        sErrorMessage = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        sErrorMessage = "The certificate authority is not trusted.";
                        break;
                    default:
                        break;
                }
                sErrorMessage += "\r\n\r\nDo you want to continue anyway?";
                alertDialog.setTitle("SSL Certificate Error");
                alertDialog.setMessage(sErrorMessage);
                alertDialog.setPositiveButton("continue",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ignore SSL certificate errors
                                handler.proceed();
                            }
                        });

                alertDialog.setNeutralButton("continue and don't ask again",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ignore SSL certificate errors
                                bOverrideSslErrors = true;
                                handler.proceed();
                            }
                        });
                alertDialog.setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                final AlertDialog dialog = alertDialog.create();

                Activity act = FragmentBrowserAIMS.this.getActivity();
                // Without a live activity no dialog can be shown, so the load is cancelled.
                if (act != null && !act.isFinishing()) {
                    // only show the dialog while an activity window is available
                    dialog.show();
                } else {
                    handler.cancel();
                }
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(
                WebView view, HttpAuthHandler handler,
                String host, String realm) {
            log("HelloWebViewClient - onReceivedHttpAuthRequest:" + host);
            // Refuses HTTP authentication by default; HttpAuthLogin's client answers challenges
            // instead.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks a load in progress for the redirect check.
            loadingFinished = false;
            super.onPageStarted(view, url, favicon);
            invalidateOptionsMenu();
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            // Example: page A starts, then a navigation to B arrives before A finishes: redirect
            // becomes true and B loads here; A's finish clears redirect without calling
            // onPageReallyFinished, and B's finish calls it.
            if (!loadingFinished) {
                redirect = true;
            }
            loadingFinished = false;
            view.loadUrl(urlNewString);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Same logic for the request-based callback; returning true after loading the URL
            // keeps every navigation, link clicks included, inside this view.
            String url = request.getUrl().toString();
            if (!loadingFinished) {
                redirect = true;
            }
            loadingFinished = false;
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            log("HelloWebViewClient - onPageFinished (" + view.getTag() + "). Url: "
                    + url);
            try {
                URL mURL = new URL(url);
                String sProtocol = mURL.getProtocol();
                String sHost = mURL.getHost();
                cookieManager.getCookie(sProtocol + "://" + sHost);
                UrlConCookieManager.getCookieStore().getCookies();
                log("break");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Settled only when no redirect was flagged; a flagged finish resets the flag and
            // waits for the next finish.
            if (!redirect) {
                loadingFinished = true;
            }
            if (loadingFinished && !redirect) {
                log("wvClient - finished: " + url);
                super.onPageFinished(view, url);
                onPageReallyFinished(view, url);
            } else {
                log("wvClient - loading.. " + url);
                redirect = false;
            }
            invalidateOptionsMenu();
        }

        /**
         * Default hook: once the crwsche page settles it loads waMin1Body under the same base URL.
         * The subclasses in this class replace it without calling it.
         */
        public void onPageReallyFinished(WebView view, String url) {
            log("HelloWebViewClient - onPageReallyFinished (" + view.getTag() + "). Url: "
                    + url);
            if (url.equals(sBaseURL + "/wtouch/perinfo.exe/crwsche")) {
                mWebView.loadUrl(sBaseURL + "/wtouch/perinfo.exe/waMin1Body");
            }
        }
    }

    /**
     * Each check is delegated to HttpsURLConnection's default verifier with the hostname the
     * connection supplies.
     */
    HostnameVerifier getHostnameVerifier(final String host) {
        HostnameVerifier hv =
                new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };
        return hv;
    }

    /**
     * Extra keys and action of the broadcast handled by receiver: JS_DIRECT_LINK carries a script,
     * JS_BASE_URL an e-crew base URL.
     */
    public static final String JS_DIRECT_LINK = "js_DirectLink";
    public static final String JS_BASE_URL = "js_BaseUrl";
    public static final String JS_BROADCAST = "com.raldatix.DutyDroid.js_receiver";
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while paused are not
     * received. A script runs in the main view, a non-empty base URL starts login_ecrew, extras
     * with neither key show an error, and an intent with no extras is ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey(JS_DIRECT_LINK)) {
                    String link = bundle.getString(JS_DIRECT_LINK);
                    log("clicking direct e-crew Link");
                    Snackbar.make(faButton, "following direct e-crew link..", Snackbar.LENGTH_LONG).
                            setAction("Action", null).show();
                    mWebView.loadUrl(StaticTools.jsFunction(link));
                } else if (bundle.containsKey(JS_BASE_URL)) {
                    String link = bundle.getString(JS_BASE_URL);
                    if (link != null && !link.isEmpty()) {

                        login_ecrew(link);
                    } else {
                        Snackbar.make(faButton, "error catching e-Crew link!", Snackbar.LENGTH_LONG).
                                setAction("Action", null).show();
                    }
                } else {
                    log("neither JS_DIRECT_LINK nor JS_BASE_URL contained :(");
                    Snackbar.make(faButton, "error finding e-Crew directions!", Snackbar.LENGTH_LONG).
                            setAction("Action", null).show();
                }
            }
        }
    };

    /**
     * All logging goes through Activity_Main.writelog under the FrgBrowserAIMS tag.
     */
    public void log(String sMsg) {
        Activity_Main.writelog(LOG_TAG, sMsg);
    }
}
