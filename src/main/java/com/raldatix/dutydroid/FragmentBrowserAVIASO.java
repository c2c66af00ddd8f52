/*
 * Runs an in-app WebView browser that logs into a portal at the saved airline's base URL, fills in
 * a one-time code, shows pop-up windows as stacked child WebViews and saves downloads under
 * external storage. A login tap runs setupOK and then login_cfg, which loads the base URL and
 * installs a chain of WebViewClients; each one's onPageFinished checks the URL and installs the
 * next, so the steps run in order: post the credentials, inject the code, confirm the main view.
 * Page and progress callbacks call invalidateOptionsMenu, which reruns onCreateOptionsMenu; that
 * method reads the current URL and iProgress to pick icons and to show or hide the bottom bar. A
 * Handler-posted runnable refreshes the code display between onResume and onPause. The static
 * etPassword and sSavedPassword let setPassword be called before the view exists.
 */
package com.raldatix.dutydroid;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.raldatix.dutydroid.aviaso.AviasoTools;
import com.raldatix.dutydroid.tools.GooglePlayBilling;
import com.raldatix.dutydroid.tools.GooglePlayValidation;
import com.raldatix.dutydroid.tools.StaticTools;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.EncodingUtils;

public class FragmentBrowserAVIASO extends Fragment {

    /**
     * Tag passed with every message to Activity_Main.writelog by log().
     */
    static final String LOG_TAG = "FrgBrowser";
    /**
     * Placeholder content for the main WebView, loaded as inline HTML when the view is first set
     * up. The logged-out branch in onCreateOptionsMenu matches the resulting "data:text/html" URL.
     */
    static final String HTML_SMILEY = "\u30c3";
    /**
     * Icon resources for the two dynamic menu items: stop/reload follows iProgress, close/logout
     * follows blogout and the child count.
     */
    static final int ICON_STOP = R.drawable.ic_stop_white_24dp;
    static final int ICON_RELOAD = R.drawable.ic_action_refresh_white_24dp;
    static final int ICON_CLOSECHILD = R.drawable.ic_arrow_drop_down_white_24dp;
    static final int ICON_LOGOUT = R.drawable.ic_clear_white_24dp;
    static final int ICON_FORCECLOSE = R.drawable.ic_cancel_white_24dp;

    Vibrator vibe;
    /**
     * Static so the runnable and listeners can read it; assigned in onActivityCreated, so anything
     * reading it before then sees null.
     */
    static SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    /**
     * Set after a successful login to the main view URL with "/mainView" replaced by "/", e.g.
     * ".../cfg/leg/mainView" becomes ".../cfg/leg/".
     */
    static String sPortalURL;
    /**
     * Holds a password given to setPassword while no view exists; onActivityCreated copies it into
     * the field and sets it back to null.
     */
    static String sSavedPassword;
    /**
     * Assigned only by newInstance, so an instance the system recreates through the no-argument
     * constructor leaves it unchanged; onResume logs when it is null.
     */
    static FragmentBrowserAVIASO fragment;
    /**
     * Static handle on the current view's password field, cleared in onDestroyView so setPassword
     * can tell whether a view exists.
     */
    static EditText etPassword;

    String sAirline;
    /**
     * Base URL for the saved airline from StaticTools.getBaseURL. Every portal URL test in the
     * menu and login code appends a path to it, so those tests depend on it being set in
     * onActivityCreated first.
     */
    String sBaseURL = null;

    Context myCtx;

    ImageButton bLogin;
    TextView tvStatus;
    TextView tvOTP;
    ProgressBar progBar;
    LinearLayout linlayBottomBar;
    LinearLayout linlayWebViewChilds;
    LinearLayout linlayWebView;
    /**
     * Last progress value from the WebView: 1 to 99 means a page is loading and selects the stop
     * icon; 0, 100 and the reset value -1 select reload and allow the URL-based state checks.
     */
    int iProgress=-1;
    CookieManager cookieManager;
    /**
     * True from the first logout tap until a logged-out page is seen. While true, onJsConfirm
     * accepts confirm dialogs and a second tap on the same item force-closes instead of logging
     * out again.
     */
    boolean blogout=false;
    boolean bButtonBarHidden =false;
    WebSettings webSettings;

    // otp state shown in tvOTP
    long otpCount=0L;
    String sOtpCode ="";

    private static final String ARG_SECTION_NUMBER = "section_number";

    static String sUserAgent;

    /**
     * Name under which the jsInterface object is exposed to page scripts; the injected scripts
     * call window.jsBrowser.getHTML and window.jsBrowser.jsError through it.
     */
    static String jsInterface = "jsBrowser";

    // this class is injected into the Webview to parse the HTML code
    class jsInterface {

        /**
         * Called by the injected code script when the page has no element with id 'password';
         * shows the text with an "Error: " prefix.
         */
        @JavascriptInterface
        public void jsError(String sText)
        {
            Snackbar.make(getView().findViewById(R.id.llBottomBar), "Error: "+sText, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

        /**
         * Shows text from the page as a short snackbar; the empty-string concatenation turns a
         * null argument into "null" instead of failing.
         */
        @JavascriptInterface
        public void jsSnackbar(String sText)
        {
            log("jsSnackbar: " + sText);
            Snackbar.make(getView().findViewById(R.id.llBottomBar), ""+sText, Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }

        @JavascriptInterface
        public void jsLog(String sMsg)
        {
            log("jsLog: " + sMsg);
        }

        /**
         * Receives the page markup that login steps 2 and 3 send when a page finishes at an
         * unexpected URL. Only two literal phrases are recognised, one meaning wrong credentials
         * and one meaning a wrong code; any other markup is ignored.
         */
        @JavascriptInterface
        public void getHTML(String html)
        {
            if (html.contains("Invalid username or password"))
            {
                //show Snackbar info on login failed
                Snackbar.make(getView().findViewById(R.id.llBottomBar), "login failed - please check username and password!", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
            else if (html.contains("OTP code incorrect"))
            {
                //show Snackbar info for wrong otp
                Snackbar.make(getView().findViewById(R.id.llBottomBar), "login failed - please check otp seed code!", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }



        }

    }

    public String html = null;

    /**
     * No-argument constructor, needed when the system recreates the fragment; it does not touch
     * the static fragment field.
     */
    public FragmentBrowserAVIASO() {
        log("FragmentBrowserAVIASO() (no newInstance)");
    }

    /**
     * Stores the section number as an argument and records the new instance in the static fragment
     * field, which onResume later logs.
     */
    public static FragmentBrowserAVIASO newInstance(int sectionNumber) {
        fragment = new FragmentBrowserAVIASO();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        log("onAttach()");

        // Kept for preference access, system services, dialogs and the download task, all of which
        // run after attachment.
        myCtx = ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;

        log("onCreateView");

        // The layout has to supply every id looked up below; a missing one leaves the field null
        // and fails later, not here.
        rootView = inflater.inflate(R.layout.frag_browser_aviaso, container, false);

        // get password: "password" is default text in xml file which is cleared an set to transformation method password
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);
        String strPass = etPassword.getText().toString();

        bLogin = (ImageButton) rootView.findViewById(R.id.bLogin);
        tvOTP = (TextView) rootView.findViewById(R.id.tvOTP);
        tvStatus = (TextView) rootView.findViewById(R.id.tvStatus);
        progBar = (ProgressBar) rootView.findViewById(R.id.progBar);
        linlayBottomBar = (LinearLayout) rootView.findViewById(R.id.llBottomBar);
        linlayWebView = (LinearLayout) rootView.findViewById(R.id.linlayWebView);
        linlayWebViewChilds = (LinearLayout) rootView.findViewById(R.id.linlayWebViewChilds);
        // Child container stays hidden until onCreateWindow adds the first pop-up and is hidden
        // again when onCloseWindow removes the last one.
        linlayWebViewChilds.setVisibility(View.GONE);
        mWebView = (WebView) rootView.findViewById(R.id.webview);


        // Must follow the etPassword assignment above, because setTransformationMethod reads the
        // static field.
        setTransformationMethod();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        log("onActivityCreated");

        // Without this call the host never asks the fragment for onCreateOptionsMenu, so no
        // browser items would appear.
        setHasOptionsMenu(true);

        String sPrefsFile = Activity_Main.PREFS_FILE;
        // Mode 0 is private mode; the editor is kept but every read in this class goes through
        // savedData.
        savedData = myCtx.getSharedPreferences(sPrefsFile,0);
        sp_editor = savedData.edit();

        // Gives the main view a non-empty starting page. Because no WebViewClient is attached
        // until login_cfg, page start and finish callbacks for the main view only begin after the
        // first login tap.
        mWebView.loadData(HTML_SMILEY, "text/html", "UTF-8");

        // Reads the cookies for one fixed host only to log whether any exist; the cookie values
        // themselves are never logged.
        cookieManager = CookieManager.getInstance();
        URL url2=null;
        try {
            url2 = new URL("https://portal.airline.example");
            String protocol = url2.getProtocol();
            String host = url2.getHost();
            String cookies = cookieManager.getCookie(protocol + "://" + host);
            log("Cookies: " + ((cookies != null && !cookies.isEmpty()) ? "present" : "none"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Main view tag; pop-ups are tagged "child1", "child2" and so on in onCreateWindow.
        mWebView.setTag("main");
        vibe = (Vibrator) myCtx.getSystemService(Context.VIBRATOR_SERVICE);

        String sTemp;

        webSettings = mWebView.getSettings();
        sTemp = webSettings.getUserAgentString();


        // Empty default when no airline was saved; getBaseURL then decides what base URL that
        // yields.
        sAirline = savedData.getString("sAirline", "");
        sBaseURL = StaticTools.getBaseURL(myCtx, sAirline);


        // Locale.ENGLISH keeps the decimal point a dot on every device, e.g. version 1.5 on
        // Android 12 gives "DutyDroid Browser/v1.500 (Android 12)". The same string is reused for
        // pop-up views.
        sUserAgent = "DutyDroid Browser/v" + String.format(Locale.ENGLISH,"%.3f",Activity_Main.curVersion)+" (Android "+ Build.VERSION.RELEASE+")";
        webSettings.setUserAgentString(sUserAgent);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Multiple-window support plus automatic window opening make window.open in a page call
        // MyChromeClient.onCreateWindow instead of replacing the current page.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);

        // The interface has to be added before the pages that call window.jsBrowser load; pop-ups
        // add their own copy in onCreateWindow.
        mWebView.addJavascriptInterface(new jsInterface(), jsInterface);
        mWebView.setWebChromeClient(new MyChromeClient());

        // A login tap vibrates, hides the keyboard and starts login only when setupOK reports no
        // setup problems.
        bLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // vibrate!
                vibe.vibrate(20);
                // hide keyboard
                InputMethodManager imm = (InputMethodManager)myCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

                // login to portal
                if (setupOK())
                {
                    // The button stays disabled until showBottomBar(true) re-enables it, which
                    // happens when a page the menu code treats as logged out or empty finishes.
                    bLogin.setEnabled(false);
                    login_cfg();
                }
            }
        });

        // Only the pressed look of the login button changes: pressed while the field holds any
        // text, released when it is empty.
        etPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                if (etPassword.getText().toString().length() > 0) {
                    log("length >0");
                    bLogin.setPressed(true);
                } else {
                    bLogin.setPressed(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // On focus, the literal placeholder "password" is cleared and masking is turned on so
        // typing starts in a hidden, empty field; losing focus hides the soft keyboard.
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditText et = (EditText)v;
                    String s = et.getText().toString();

                    if (s.equals("password")) {
                        et.setText("");
                        et.setTransformationMethod(new PasswordTransformationMethod());
                    }
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager)myCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                }
            }
        });

        // The Done key runs the same path as a tap on the login button. Returning false leaves the
        // event unconsumed, so the default editor handling still runs.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                log("onEditorAction");
                if (actionId==EditorInfo.IME_ACTION_DONE) {
                    bLogin.performClick();
                }
                return false;
            }
        });

        // password set via setPassword before the view was ready
        if (sSavedPassword !=null)
        {
            etPassword.setText(sSavedPassword);
            sSavedPassword=null;
            setTransformationMethod();
            etPassword.clearFocus();
        }

        // copy otp code to clipboard on long click
        tvOTP.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                TextView tv =(TextView) view;
                String sText = tv.getText().toString();
                Matcher matcher = Pattern.compile(".*?(\\d+)").matcher(sText);
                if (matcher.find())
                {
                    sText = matcher.group(1);

                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) myCtx.getSystemService(Context.CLIPBOARD_SERVICE);

                    android.content.ClipData clip = android.content.ClipData.newPlainText("otp code", sText);

                    clipboard.setPrimaryClip(clip);

                    // vibrate
                    Activity_Main.vibe.vibrate(100);

                    Snackbar.make(tv, "code copied to clipboard", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();

                }
                // Returning false reports the long click as unhandled, so the view's normal
                // long-click handling can still run.
                return false;
            }
        });

        // Starting text has no digits, so a long click copies nothing until the timer writes the
        // first code.
        tvOTP.setText("OTP Code");
        tvStatus.setText("");

    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (fragment!=null)
            log("OnResume: "+ fragment.toString());
        else
            log("### fragment==null! ###");

        // Starts the code timer after 300 ms; onPause removes it, so the display never updates
        // while the fragment is paused.
        timerHandler.postDelayed(otpTimeThread, 300);
    }

    @Override
    public void onPause() {
        super.onPause();

        log("onPause");

        timerHandler.removeCallbacks(otpTimeThread);
    }

    @Override
    public void onStop() {
        super.onStop();

        log("onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the field cleared, any later setPassword call stores the value in sSavedPassword
        // for the next onActivityCreated.
        etPassword = null;
    }

    //used when set from another activity as the activity is not initialized before the show/hide is called
    static void setPassword(String sPass)
    {
        if (etPassword!=null)
        {
            etPassword.setText(sPass);
            setTransformationMethod();
        }
        else
        sSavedPassword=sPass;
    }

    /**
     * The literal placeholder "password" is shown in plain text and loses focus; any other
     * content, empty included, is masked. Requires etPassword to be non-null.
     */
    static void setTransformationMethod()
    {
        String strPass = etPassword.getText().toString();
        if (strPass.equals("password"))
        {
            etPassword.setTransformationMethod(null);
            etPassword.clearFocus();
        }
        else
            etPassword.setTransformationMethod(new PasswordTransformationMethod());
    }

    //------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------
    // custom menu methods
    //------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------

    public void showBottomBar(boolean bShow)
    {
        float y_orig = linlayBottomBar.getTranslationY();
        float y = linlayBottomBar.getHeight();
        float y_padding = linlayBottomBar.getPaddingBottom();
        boolean bVisible;

        if (Build.VERSION.SDK_INT > 11)
        {
            bVisible = (linlayBottomBar.getTranslationY()<=0);
        }
        else
        {
            bVisible = (linlayBottomBar.getVisibility()==View.VISIBLE);
        }

        if (bShow)
        {
            bLogin.setEnabled(true);
            bLogin.setSelected(false);

            if (!bVisible)
            {
                if (Build.VERSION.SDK_INT >= 12)
                {
                    // was hidden - set to bottom first (0+height+bottompadding) then animate...
                    linlayBottomBar.setTranslationY(y + y_padding);
                    linlayBottomBar.animate().translationY(0);
                }
                else // api<12
                {
                    linlayBottomBar.setTranslationY(0);
                    linlayBottomBar.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            if (bVisible)
            {
                if (Build.VERSION.SDK_INT > 11)
                    linlayBottomBar.animate().translationY(y);
                else
                    linlayBottomBar.setVisibility(View.GONE);
            }
        }
    }


    //main menu for the action bar at the top
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (!Activity_Main.drawer.isDrawerOpen(Gravity.START))
        {
            inflater.inflate(R.menu.browser, menu);
            MenuItem item_forward = menu.findItem(R.id.action_forward);
            MenuItem item_back = menu.findItem(R.id.action_back);
            MenuItem item_stopreload = menu.findItem(R.id.action_stop_reload);
            MenuItem item_close_logout = menu.findItem(R.id.action_close_logout);

            String url = mWebView.getUrl();

            // Counts the stacked pop-up views; the null check yields 0 when the container is
            // absent.
            int iWebViewChildCount = (linlayWebViewChilds!=null?linlayWebViewChilds.getChildCount():0);

            if (!mWebView.canGoForward()) menu.removeItem(R.id.action_forward);
            if (!mWebView.canGoBack()) menu.removeItem(R.id.action_back);

            if (blogout)
            {
                item_close_logout.setIcon(ICON_FORCECLOSE);
                item_close_logout.setTitle("force close");
            }
            else if (iWebViewChildCount>0)
            {
                item_close_logout.setIcon(ICON_CLOSECHILD);
                // Status shows the count appended directly, e.g. "close pop-up2"; the item title
                // is not changed in this branch.
                tvStatus.setText("close pop-up" + iWebViewChildCount);
            }
            else
            {
                item_close_logout.setIcon(ICON_LOGOUT);
                item_close_logout.setTitle("logout");
            }

            // Example: iProgress 45 gives the stop item; 100, 0 or the reset value -1 give reload.
            if ((iProgress > 0) && (iProgress < 100))
            {
                item_stopreload.setIcon(ICON_STOP);
                item_stopreload.setTitle("stop");

            }
            else
            {
                item_stopreload.setIcon(ICON_RELOAD);
                item_stopreload.setTitle("reload");
            }

            // URL checks run only when no load is in progress, so a page in mid-load keeps its
            // previous bar and status until progress reaches 100.
            if ((iProgress <= 0) || (iProgress >= 100))
            {
                if ((url==null) || (url.isEmpty()))
                {
                    tvStatus.setText("boring..");
                    // Clearing after inflating removes every item, so the empty and logged-out
                    // states show no browser actions and only the bottom bar with the login
                    // button.
                    menu.clear();
                    showBottomBar(true);
                }
                else if (url.contains("data:text/html"))
                {
                    blogout=false;
                    iProgress=-1;
                    tvStatus.setText("logged out");
                    menu.clear();
                    showBottomBar(true);
                }
                else if (url.contains("/webvpn_logout.html"))
                {
                    blogout=false;
                    iProgress=-1;
                    tvStatus.setText("logged out");
                    menu.clear();
                    showBottomBar(true);
                }
                else if (url.contains("logon.html?reason"))
                {
                    blogout=false;
                    iProgress=-1;
                    tvStatus.setText("logged out");
                    menu.clear();
                    showBottomBar(true);
                }
                // portal logout
                else if (url.contains(sBaseURL + "/+CSCOE+/logon.html"))
                {
                    blogout=false;
                    iProgress=-1;
                    tvStatus.setText("logged out");
                    menu.clear();
                    showBottomBar(true);
                }
                // logged on portal
                else if (url.contains(sBaseURL + "/+CSCO"))
                {
                    showBottomBar(false);
                }
                else
                {
                    log("dont know what to do... = " + url);
                    tvStatus.setText("loading..");
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Every action ends with invalidateOptionsMenu, so icons and titles follow the new state at
     * once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // vibrate all touches except menu open/close
        vibe.vibrate(20);

        // let's see if we have any childs
        int iWebViewChildCount = (linlayWebViewChilds!=null?linlayWebViewChilds.getChildCount():0);

        switch (item.getItemId())
        {
            case R.id.action_back:
                backpressed();
                break;

            case R.id.action_forward:
                if (mWebView.canGoForward())
                    mWebView.goForward();
                else
                    Snackbar.make(getView().findViewById(R.id.llBottomBar), "cannot go forward..", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                break;

            // Any progress below 100, including the reset value -1, takes the stop branch and sets
            // iProgress to 100, so the next menu shows reload.
            case R.id.action_stop_reload:
                if (iProgress<100)
                {
                    mWebView.stopLoading();
                    iProgress=100;
                }
                else
                    mWebView.reload();
                break;

            // The close/logout item first closes the topmost pop-up; only with no pop-ups open
            // does it act on the main session.
            case R.id.action_close_logout:
                if (iWebViewChildCount>0) // child pad open
                {
                    log("closing child " + iWebViewChildCount);

                    View view = linlayWebViewChilds.getChildAt(linlayWebViewChilds.getChildCount()-1);
                    if (view!=null)
                    {
                        WebView myWebView = (WebView)view;
                        String s = myWebView.getUrl();
                        // getWebChromeClient exists from API 26, so newer devices call the child's
                        // onCloseWindow directly; older ones ask the page to close itself, and the
                        // WebView then calls onCloseWindow.
                        if (Build.VERSION.SDK_INT>=26)
                        {
                            myWebView.getWebChromeClient().onCloseWindow(myWebView);
                        }
                        else
                            myWebView.loadUrl("javascript:window.close();");
                    }
                }
                else
                {
                    // a second click on logout force-closes the browser
                    if (blogout) // second click on logut
                    {
                        vibe.vibrate(20);
                        log("force close browser");

                        // Replaces the session page with a small inline page; its data: URL then
                        // matches the logged-out branch in onCreateOptionsMenu.
                        mWebView.loadData("<b>&#12483;</b>", "text/html", "UTF-8");

                        iProgress=-1;
                        blogout=false;
                    }
                    else
                    {
                        // Setting the flag before the script runs lets onJsConfirm accept any
                        // confirm dialog the portal's logout function opens.
                        blogout=true;
                        log("logging out..");
                        // Calls the portal page's own logout function on the top window; the
                        // logged-out URL branches in onCreateOptionsMenu then restore the bottom
                        // bar.
                        mWebView.loadUrl("javascript:window.CSCO_ITB_logout(window.top);");
                    }
                }
                break;
        }

        // force reload menu
        invalidateOptionsMenu();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back acts on the topmost pop-up when one exists: it goes back in that pop-up's history, or
     * closes it through window.close() when it has none. With no pop-ups it goes back in the main
     * view or shows a snackbar.
     */
    public void backpressed()
    {
        log("KEY BACK PRESSED:");
        int iWebViewChildCount=0;

        if (linlayWebViewChilds!=null)
        {
            iWebViewChildCount = linlayWebViewChilds.getChildCount();
        }
        else
        {
            // Reached only when the container was never found in the layout; the code continues
            // with a child count of 0 and treats the press as a back in the main view.
            Snackbar.make(getView().findViewById(R.id.llBottomBar), "linlayWebViewChilds == null!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            log("linlayWebViewChilds == null !!!!");
        }



        log("KEY BACK PRESSED: Childcount: "+iWebViewChildCount );

        if (iWebViewChildCount>0) // swipe close child pad
        {
            View view = linlayWebViewChilds.getChildAt(linlayWebViewChilds.getChildCount()-1);

            if (view!=null)
            {
                WebView myWebView = (WebView)view;
                if (myWebView.canGoBack())
                    myWebView.goBack();
                else
                    myWebView.loadUrl("javascript:window.close();");
            }
        }
        else // swipe back in main
        {
            if (mWebView.canGoBack())
            {
                log("Backarrow: going back.");

                mWebView.goBack();

            }
            else
            {
                log("Backarrow: cannot go back.");

                Snackbar.make(getView().findViewById(R.id.llBottomBar), "cannot go further back..", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        }

        invalidateOptionsMenu();
    }

    //------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------
    //-------- WEBVIEW BROWSER ---------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------
    private final Handler timerHandler = new Handler();


    /**
     * Main WebView from the layout, assigned in onCreateView; pop-ups are separate views created
     * in onCreateWindow.
     */
    WebView mWebView;

    /**
     * One instance is attached to the main view and a new one to every pop-up. downloadPDF holds
     * the last download task started from a pop-up of this instance.
     */
    final class MyChromeClient extends WebChromeClient {

        DownloadPDF downloadPDF;

        /**
         * Builds a pop-up WebView with the same settings as the main view plus geolocation turned
         * off, hides the current top pop-up and appends the new one, so only the newest is
         * visible. Example: with two children present, the new view is tagged "child3" and
         * "child2" is hidden. Each pop-up gets its own HelloWebViewClient and MyChromeClient, so
         * nested pop-ups stack the same way.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            log("MyChromeClient: onCreateWindow");

            final WebView childView = new WebView (getActivity());

            WebSettings webSettings = childView.getSettings();
            webSettings.setUserAgentString(sUserAgent);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setGeolocationEnabled(false);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            childView.addJavascriptInterface(new jsInterface(), jsInterface);
            childView.setWebViewClient(new HelloWebViewClient());
            childView.setWebChromeClient(new MyChromeClient());

            childView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

            int iWebViewChildCount = linlayWebViewChilds.getChildCount();

            childView.setTag("child" +(iWebViewChildCount+1));

            log("## adding childview: "+(iWebViewChildCount+1));

            if (iWebViewChildCount>0)
                linlayWebViewChilds.getChildAt(iWebViewChildCount-1).setVisibility(View.GONE);

            linlayWebViewChilds.addView(childView);
            linlayWebViewChilds.setVisibility(View.VISIBLE);

            // The new window only receives content after the transport holds childView and the
            // message is sent back; returning true tells the WebView a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childView);
            resultMsg.sendToTarget();

            childView.setDownloadListener(new DownloadListener()
            {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
                {

                    // A pop-up with no history was opened only to fetch the file; backpressed acts
                    // on the topmost child, and for a freshly opened download window that is this
                    // one, which it closes with window.close().
                    if (!childView.canGoBack())
                        backpressed();

                    log("downloading file:\r\nAgent: "+userAgent+"\r\nContent: " + contentDisposition);

                    // Array order must match the indices DownloadPDF's constructor reads: URL,
                    // content disposition, MIME type, then length as a decimal string.
                    String[] arrInfo = new String[] {url, contentDisposition, mimetype, String.valueOf(contentLength)};

                    // Only the reference is dropped; a task already running carries on
                    // independently of the new one.
                    if (downloadPDF!=null)
                    {
                        downloadPDF = null;
                    }

                    downloadPDF = new DownloadPDF(arrInfo);
                    downloadPDF.execute();
                }
            });

            return true;
        }

        /**
         * Stores the value the menu logic reads. The bar is shown only between 1 and 99; at 0 or
         * 100 the menu is rebuilt, which is when the logged-in or logged-out state gets evaluated.
         */
        public void onProgressChanged(WebView view, int pr) {
            super.onProgressChanged(view, pr);


            progBar.setProgress(pr);
            iProgress = pr;



            if ((pr>0) && (pr<100))
                progBar.setVisibility(View.VISIBLE);
            else
            {
                progBar.setVisibility(View.GONE);
                invalidateOptionsMenu();
            }
        }

        /**
         * While a logout is pending, every confirm dialog is accepted without being shown;
         * returning false otherwise lets the WebView show its default dialog.
         */
        public boolean onJsConfirm (WebView view, String url, String message, JsResult result)
        {
            // skip the confirmation dialog while logging out (by hitting ok)
            if (blogout)
            {
                result.confirm();
                return true;
            }
            else
                return false;
        }

        /**
         * Removes the closing view, destroys it unless it is the main view, and reveals the pop-up
         * below it. Example: with 3 children, removing "child3" makes index 1 ("child2") visible;
         * with 1 child, the container is hidden afterwards.
         */
        public void onCloseWindow(WebView window)
        {
            int iChildCount = linlayWebViewChilds.getChildCount();

            log("MyChromeClient: onCloseWindow childcound: " + iChildCount);

            if (iChildCount>0)
            {
                linlayWebViewChilds.removeView(window);
                if (window != mWebView)
                    window.destroy();

                if (iChildCount>1) linlayWebViewChilds.getChildAt(iChildCount-2).setVisibility(View.VISIBLE);
            }
            if (iChildCount<=1)
            {
                linlayWebViewChilds.setVisibility(View.GONE);
            }
        }

    }

    /**
     * HTTP authentication requests are always cancelled, and page start and finish rebuild the
     * menu. Returning false from shouldOverrideUrlLoading keeps every navigation inside the
     * WebView; the remaining overrides only log and call the defaults.
     */
    private class HelloWebViewClient extends WebViewClient {

        public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm)
        {
            log("HelloWebViewClient - onReceivedHttpAuthRequest:"+host);
            handler.cancel();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            log("HelloWebViewClient - onPageStarted: "+ url);
            super.onPageStarted(view, url, favicon);
            invalidateOptionsMenu();
        }

        public void onPageFinished(WebView view, String url) {
            log("HelloWebViewClient - onPageFinished. Progress: "+iProgress+"("+url+")");
            super.onPageFinished(view, url);
            invalidateOptionsMenu();
        }

        public void onUnhandledKeyEvent(WebView view, KeyEvent event)
        {
            log("HelloWebViewClient - onUnhandledKeyEvent");
            super.onUnhandledKeyEvent(view, event);
        }

        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url)
        {
            return false;
        }

        public void onFormResubmission (WebView view, Message dontResend, Message resend)
        {
            log("HelloWebViewClient - onFormResubmission");
            super.onFormResubmission(view, dontResend, resend);
        }

        public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request)
        {
            log("HelloWebViewClient - WebResourceResponse");
            return super.shouldInterceptRequest(view,request);
        }

        public void onPageCommitVisible (WebView view, String url)
        {
            log("HelloWebViewClient - onPageCommitVisible");
            super.onPageCommitVisible(view, url);
        }

    }

    /**
     * onPreExecute runs on the UI thread, shows the dialog and derives the file name;
     * doInBackground streams the body to disk; onPostExecute closes the dialog, reports the result
     * and opens the file.
     */
    private class DownloadPDF extends AsyncTask<Void, Integer, String>
    {
        protected String url;
        protected String contentDisposition;
        protected String mimetype;
        protected long contentLength;
        protected String filename=null;

        protected String absolutepath;
        protected String errorstring;
        protected ProgressDialog progdialog;
        /**
         * Volatile because the dialog button sets it on the UI thread while the download loop
         * reads it in the background.
         */
        protected volatile boolean abort;

        /**
         * Expects the four-element array built in onDownloadStart; a length string that is not a
         * number makes Long.parseLong throw here.
         */
        public DownloadPDF(String[] info)
        {
            url = info[0];
            contentDisposition = info[1];
            mimetype = info[2];
            contentLength = Long.parseLong(info[3]);
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            errorstring="";

            progdialog = new ProgressDialog(myCtx);
            progdialog.setTitle("Download");
            progdialog.setMessage("preparing download..");
            progdialog.setCancelable(true);
            // A length of 0 or less means unknown size, so a spinner is used; otherwise the
            // maximum is in units of 1000 bytes, e.g. 2,500,000 bytes gives 2500.
            if (contentLength<=0)
            {
                progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            else
            {
                progdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progdialog.setMax(Math.round(contentLength/1000.0f));

            }
            // The positive button is labelled "Cancel" and sets abort; the download loop stops at
            // its next read, and the partial file is deleted.
            progdialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    abort=true;
                    progdialog.dismiss();
                }
            });
            progdialog.show();

            abort = false;

            //remove url encoding, if present (%xx)
            Pattern p;
            Matcher m;

            try
            {
                String sPlainUrl = url;
                // Percent-decoding runs only when at least one %xx escape is present, so a URL
                // without escapes is used unchanged.
                p = Pattern.compile("%[0-9a-fA-F]{2}");
                m = p.matcher(url);
                if (m.find())
                {
                    sPlainUrl = Uri.decode(url);
                }

                // Four name sources are tried in order. First, a filename parameter with an
                // extension that is followed by another parameter, e.g.
                // "&filename=roster.pdf&id=1" gives "roster.pdf".
                p = Pattern.compile("&filename=(.+\\.\\w+)&\\w");
                Matcher m_url = p.matcher(sPlainUrl);

                // Second, a quoted name in the Content-Disposition header, e.g. attachment;
                // filename="roster.pdf" gives roster.pdf.
                p = Pattern.compile("filename=\"([^\"]+?)\"");
                Matcher m_contentDisposition = p.matcher(contentDisposition);

                p = Pattern.compile("filename=\"([^&]+?)&");
                Matcher m_secondTry = p.matcher(sPlainUrl);

                // Fourth, the last path segment with exactly one dot and a three-letter extension,
                // e.g. ".../files/roster.pdf" gives "roster.pdf"; when no source matches, the name
                // stays "unknown_file".
                p = Pattern.compile(".*[\\/]([^\\/^\\\\^.]+\\.[a-zA-Z]{3})");
                Matcher m_thirdTry = p.matcher(sPlainUrl);

                filename="unknown_file";

                if (m_url.find())
                {
                    filename = m_url.group(1);
                }
                else if (m_contentDisposition.find())
                {
                    filename = m_contentDisposition.group(1);
                }
                else if (m_secondTry.find())
                {
                    filename = m_secondTry.group(1);
                }
                else if (m_thirdTry.find())
                {
                    filename = m_thirdTry.group(1);
                }

                // A plus sign becomes a space only when the name has no spaces, e.g.
                // "my+roster.pdf" becomes "my roster.pdf".
                if (filename.contains("+") && !filename.contains(" "))
                {
                    filename = filename.replace("+", " ");
                }
                // Keeps only the last path segment, e.g. "a/b/c.pdf" becomes "c.pdf", so a name
                // taken from a URL cannot carry directories.
                filename = new File(filename).getName();

                // The pattern has to match the whole name and ends in a dot plus three letters. A
                // name without that ending gets ".pdf" only when the MIME type mentions pdf, e.g.
                // "unknown_file" with "application/pdf" becomes "unknown_file.pdf".
                p = Pattern.compile(".*\\.[a-zA-Z]{3}");
                m = p.matcher(filename);
                if (!m.matches())
                {
                    //lets see if not just this is missing and we can add .pdf
                    if (mimetype.contains("pdf")) filename += ".pdf";
                }
            }
            catch (Exception e)
            {
                // Recorded errors make onPostExecute report a failure even if the download itself
                // later succeeds.
                errorstring += "- Exception: " + e.getCause() + " - " + e.getMessage()  + "\r\n";
                e.printStackTrace();
            }

            log("extracted filename: " + filename);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Converts the byte count to units of 1000, e.g. 1,536,000 bytes shows as 1536 kB.
            // With an unknown total only the message changes; otherwise the bar moves as well.
            for (Integer i : values)
            {
                int inKb = Math.round(i/1000.0f);

                if (contentLength<=0)
                    progdialog.setMessage("downloading file:\r\n"+filename+"\r\n("+inKb+" kB loaded)");
                else
                {
                    progdialog.setProgress(inKb);
                    progdialog.setMessage("downloading file ("+inKb+"kB):\r\n"+filename);
                }
            }
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // With no name the task returns the still-null path and reports the error; no
            // connection is made.
            if ((filename==null) || (filename.isEmpty()))
            {
                errorstring += "- Could not extract file name.\r\n";
                return absolutepath;
            }

            int bytesRead;
            byte[] Buffer = new byte[1024];
            HttpsURLConnection urlConnection = null;
            FileOutputStream fileOutput = null;
            InputStream inputStream = null;

            try
            {
                publishProgress(0);
                // The folder is created under the external storage root if it does not exist; an
                // existing folder is reused.
                File rootfile = new File(Environment.getExternalStorageDirectory(), "/DutyDroid/Downloads/");
                rootfile.mkdirs();
                File output = new File(rootfile, filename);
                // Compares canonical paths so that a name which resolves outside the downloads
                // folder is rejected before any file is opened.
                if (!isInsideFolder(rootfile, output))
                {
                    errorstring += "- Invalid file name: " + filename + "\r\n";
                    return absolutepath;
                }
                absolutepath = output.getAbsolutePath();

                URL u = new URL(url);
                String protocol = u.getProtocol();
                String host = u.getHost();
                // Sends the WebView's cookies for the URL's scheme and host, so the download runs
                // in the same session as the browser.
                String cookies = CookieManager.getInstance().getCookie(protocol + "://" + host);

                urlConnection = (HttpsURLConnection) (new URL(url).openConnection());
                urlConnection.setRequestProperty("Cookie", cookies);
                if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > 13))
                {
                    urlConnection.setRequestProperty("Connection", "close");
                }
                // Asks for an uncompressed body, so the bytes written are the file itself and the
                // reported length refers to them.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                urlConnection.connect();

                if (urlConnection.getResponseCode()==HttpsURLConnection.HTTP_OK)
                {
                    fileOutput = new FileOutputStream(output);
                    inputStream = urlConnection.getInputStream();
                    int totalSize = urlConnection.getContentLength();
                    int downloadedSize = 0;

                    log("### ### ### ### ### ###");
                    log("=>Bytes2Download: "+totalSize);
                    log("=>contentLength: "+contentLength);
                    // The two lengths are only compared for the log; neither decides how many
                    // bytes are read.
                    if ((int)contentLength == totalSize)
                        log("same same");
                    else
                        log("not same");
                    log("### ### ### ### ### ###");


                    // Stops when read returns -1 at end of stream. The abort flag is checked after
                    // each read, so up to one more 1024-byte block is read after Cancel.
                    while ((bytesRead = inputStream.read(Buffer)) > 0)
                    {
                        if (abort) break;

                        fileOutput.write(Buffer, 0, bytesRead);
                        downloadedSize += bytesRead;
                        publishProgress(downloadedSize);
                    }
                    // Streams are closed before an aborted file is deleted; the finally block
                    // closes them again and catches any error from that.
                    inputStream.close();
                    fileOutput.close();

                    if (abort)
                    {
                        output.delete();
                        return absolutepath;
                    }

                    //update sqlite db
                    DownloadsSQL sql = new DownloadsSQL(myCtx);
                    sql.addDownload(filename, downloadedSize, mimetype, new Date().getTime());
                    sql.close();
                }
                else
                {
                    // Any status other than 200 records the code; the output file is only created
                    // in the 200 branch, so nothing is written here.
                    errorstring += "- Server response: " + urlConnection.getResponseCode() + "\r\n";
                }
            }
            catch (final MalformedURLException e)
            {
                errorstring += "PDF Roster Download\r\n" + "\r\n- MalformedURLException: " + e.toString() + "\r\n"+ "\r\n- Cause: " + e.getCause() + "\r\n"+ "\r\n- Message: " + e.getMessage() + "\r\n";
                e.printStackTrace();
            }
            catch (final Exception e)
            {
                errorstring += "PDF Roster Download\r\n" + "\r\n- Exception: " + e.toString() + "\r\n"+ "\r\n- Cause: " + e.getCause() + "\r\n"+ "\r\n- Message: " + e.getMessage() + "\r\n";
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (fileOutput!=null)
                        fileOutput.close();
                    if (inputStream!=null)
                        inputStream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    // Disconnect runs in its own try so that a failure while closing the streams
                    // does not skip it.
                    if (urlConnection!=null)
                        urlConnection.disconnect();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return absolutepath;
        }

        /**
         * Appending the separator stops sibling folders that share a prefix from passing, e.g.
         * ".../Downloads2/x.pdf" does not start with ".../Downloads/". A name such as "../x.pdf"
         * resolves to ".../DutyDroid/x.pdf" and returns false.
         */
        private boolean isInsideFolder(File folder, File file) throws IOException
        {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (progdialog!=null)
            {
                if (progdialog.isShowing())
                    progdialog.dismiss();
            }

            String msg="";

            if (!errorstring.isEmpty())
            {
                msg = "Error downloading file:\r\n"+errorstring;
            }
            else if (abort)
            {
                msg = "Download canceled";
            }
            else
            {
                msg="File saved to:\r\n"+absolutepath;

                try
                {
                    File file = new File(absolutepath);
                    Uri uri = FileProvider.getUriForFile(myCtx, "dutydroid.files.authority", file);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    intent.setDataAndType(uri, mimetype);

                    startActivity(intent);

                }
                catch (ActivityNotFoundException ex)
                {
                    msg = "No application found to open this file type: " + mimetype;
                }
                catch (Exception ex2)
                {
                    msg = "caught exception when trying to open downloaded file: " + ex2.getMessage();
                }
            }

            if (!msg.isEmpty())
            {
                if ((getView()!=null)&&(getView().findViewById(R.id.llBottomBar)!=null))
                    Snackbar.make(getView().findViewById(R.id.llBottomBar), msg, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                else
                    Toast.makeText(myCtx, msg, Toast.LENGTH_LONG).show();
            }
        }

    }

    //------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------
    // HELPER TOOLS
    //------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------

    private boolean setupOK()
    {
        // show messages with problems and, if possible and the info extracted is not null, points to solutions
        boolean bOK = true;
        String pass = etPassword.getText().toString();
        Bundle b = StaticTools.getSetupProblems(getActivity(), pass);

        String msg = b.getString(StaticTools.BUNDLE_MSG);
        boolean validationCheck = b.getBoolean(StaticTools.BUNDLE_VALIDATION_CHECK);
        boolean userLicense = b.getBoolean(StaticTools.BUNDLE_USER_LICENSE);

        if (msg.length() > 0)
        {
            bOK = false;

            msg = msg.substring(0,msg.length()-1);

            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(getActivity(), R.style.MyAppCompatAlertDialogStyle);

            myAlertDialog.setTitle("Problems Found:");
            myAlertDialog.setMessage(msg);

            myAlertDialog.setIcon(R.drawable.ic_info_outline_black_36dp);

            myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });


            // try to find google licencing problems
            if (!validationCheck) // first pass on validation
            {
                myAlertDialog.setNegativeButton("VALIDATE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GooglePlayValidation validator = new GooglePlayValidation(getActivity());
                        validator.validateApp();
                        dialog.cancel();
                    }
                });
            }
            else if (!userLicense) // second pass on user licence
            {
                myAlertDialog.setNegativeButton("CHECK LICENCE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // try to update licence info on google play server
                        GooglePlayBilling iab = new GooglePlayBilling(getActivity());
                        iab.runCheck();
                        dialog.cancel();
                    }
                });

                myAlertDialog.setNeutralButton("BUY LICENCE", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // start activity purchase licence
                        Intent newWindow = new Intent(getActivity(), InAppBilling.class);
                        newWindow.putExtra("dialog_theme", true);
                        startActivity(newWindow);

                        dialog.cancel();
                    }
                });

            }

            myAlertDialog.show();
        }

        return bOK;
    }

    /**
     * If the main view is already under base + "/+CSCO+", only a plain client is attached.
     * Otherwise the saved user id, typed password and stored seed are read, a stage-1 client is
     * installed, and the base URL is loaded; from then on each page that finishes drives the next
     * step.
     */
    private void login_cfg()
    {
        String sCurrURL = mWebView.getUrl();

        log("current url: "+sCurrURL);

        if ((sCurrURL!=null) && (sCurrURL.contains(sBaseURL+"/+CSCO+")))
        {
            // already logged in!
            mWebView.setWebViewClient(new HelloWebViewClient());
        }
        else
        {
            String sPK =  savedData.getString("sPKNumber", "");
            String sPW = etPassword.getText().toString();
            String sOTPseedEnc = savedData.getString("sSecret", "");

            // decrypt
            StaticTools.obfuscate2 cryptor = new StaticTools.obfuscate2(myCtx);
            // The seed is stored encrypted under "sSecret"; the decrypted seed is captured by the
            // nested clients for the later code step.
            String sOTPseed = cryptor.decrypt(sOTPseedEnc);

            String sOTP = AviasoTools.computeOTP(sOTPseed);

            mWebView.setWebViewClient(
            new HelloWebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Stage 1 handles a page that finishes at the main view URL, which means the
                    // session is still valid. Only the exact logon page continues to the
                    // credential post; any other finished page, such as a redirect, returns early
                    // and leaves stage 1 installed for the next page.
                    if (url.contains(sBaseURL+"/+CSCO+") && url.contains("/cfg/leg/mainView"))
                    {
                        // redirected?
                        log("logon still valid.");
                        sPortalURL = url.replace("/mainView", "/");
                        Snackbar.make(getView().findViewById(R.id.llBottomBar), "still logged in..", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        mWebView.setWebViewClient(
                                new HelloWebViewClient() {
                                }
                        );
                        return;
                    }
                    else if (url.equals(sBaseURL+"/+CSCOE+/logon.html"))
                    {
                        log("1) onRightPageFinished: "+url);
                    }
                    else
                    {
                        log("1) onWrongPageFinished: "+url);
                        return;
                    }
                    // Stage 2 has to be installed before the post below, so the page the post
                    // returns is handled by stage 2 and not by stage 1 again.
                    mWebView.setWebViewClient(
                    new WebViewClient(
                    ){
                        @Override
                        public void onPageFinished(WebView webView, String url)
                        {
                            log("onPageFinished 2: "+url);

                            // Stage 2 proceeds only on a logon URL with a reason parameter. Any
                            // other page has its markup sent to getHTML, which checks for the
                            // wrong-credentials message, and stage 2 stays installed.
                            if (url.contains(sBaseURL+"/+CSCOE+/logon.html?reason="))
                            {
                                log("2) onRightPageFinished: "+url);
                            }
                            else
                            {
                                log("2) onWrongPageFinished: "+url);
                                // Sends the document's html innerHTML, wrapped in head tags, to
                                // jsInterface.getHTML for the error-text checks.
                                mWebView.loadUrl("javascript:window."+jsInterface +".getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                                return;
                            }
                            // Stage 3 is installed before the form submit below, so the page
                            // returned by the code submission reaches it.
                            mWebView.setWebViewClient(
                            new WebViewClient(
                            ){
                                @Override
                                public void onPageFinished(WebView webView, String url)
                                {
                                    log("onPageFinished 3: "+url);

                                    // Stage 3 treats the main view URL as success: it records the
                                    // portal URL, reports success and goes back to a plain client.
                                    // Any other page is sent to getHTML, which checks for the
                                    // wrong-code message.
                                    if (url.contains(sBaseURL+"/+CSCO+") && url.contains("/cfg/leg/mainView"))
                                    {
                                        log("3) onRightPageFinished: "+url);
                                    }

                                    else
                                    {
                                        log("3) onWrongPageFinished: "+url);
                                        mWebView.loadUrl("javascript:window."+jsInterface +".getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                                        return;
                                    }

                                    // ok we've just connected to portal
                                    sPortalURL = url.replace("/mainView","/");
                                    Snackbar.make(getView().findViewById(R.id.llBottomBar), "login successful", Snackbar.LENGTH_SHORT)
                                            .setAction("Action", null).show();

                                    mWebView.setWebViewClient(
                                            new HelloWebViewClient() {
                                            }
                                    );
                                }
                            }
                            );

                            // Collects only parameters preceded by '&', e.g. "?reason=x&a=1&b="
                            // gives a=1 and b empty; the first parameter after '?' is skipped.
                            // Only the names are logged.
                            Pattern ptn = Pattern.compile("&(\\w*+)=([^&]*)"); // url parameters
                            Matcher matcher = ptn.matcher(url);

                            TreeMap<String, String> tmap = new TreeMap<>();

                            while (matcher.find())
                            {
                                String name = matcher.group(1);
                                String value = matcher.group(2);

                                log("name: "+name);

                                tmap.put(name,value);
                            }

                            // The code is computed again at the moment the form is filled, from
                            // the seed read when login started.
                            String strOtpCode = AviasoTools.computeOTP(sOTPseed);

                            // The script looks up the element with id 'password', writes the code
                            // into it and submits the first form on the page; if the element is
                            // missing it reports through jsError.
                            String strJS = "etOTP = document.getElementById('password');";
                            strJS += "if (etOTP == null) {";
                            strJS += "window."+jsInterface +".jsError('did not find etOTP');";
                            strJS += "} else {";
                            strJS += "etOTP.value = '"+strOtpCode+"';";
                            strJS += "document.forms[0].submit();";
                            strJS += "}";

                            log("executing js otp login..");
                            Snackbar.make(getView().findViewById(R.id.llBottomBar), "js otp log-in..", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();

                            strJS = StaticTools.jsFunction(strJS);

                            mWebView.loadUrl(strJS);
                        }
                    }
                    );

                    // Encoded for the form body; if encoding fails, the raw values are posted
                    // unchanged.
                    String sPKUri=sPK;
                    String sPWUri=sPW;
                    try
                    {
                        sPKUri = URLEncoder.encode(sPK, "UTF-8");
                        sPWUri = URLEncoder.encode(sPW, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    String sPWJs = StaticTools.formatJsCharAndUrlEncode(sPW);

                    // logging in the first time
                    byte[] params = EncodingUtils.getBytes("tgroup=&next=&tgcookieset=&username=" + sPKUri + "&password=" + sPWUri + "&Login=Login", "UTF-8");
                    String sPostURL = sBaseURL + "/+webvpn+/index.html";

                    log("executing 1st login post..");
                    Snackbar.make(getView().findViewById(R.id.llBottomBar), "portal log-in..", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();

                    // Runs only after stage 1 has seen the logon page, so the post goes out once
                    // the base URL has redirected there.
                    mWebView.postUrl(sPostURL, params);
                }
            }
            );

            // Loading the base URL starts the chain; stage 1 handles every page that finishes from
            // here on.
            mWebView.loadUrl(sBaseURL);
        }
    }

    /**
     * WebView and task callbacks can arrive after the fragment is detached; the isAdded and null
     * checks keep those calls from touching a missing activity.
     */
    private void invalidateOptionsMenu()
    {
        // important to check if fragment is added or  act==null!
        if (isAdded())
        {
            FragmentActivity act = getActivity();

            if (act!=null)
                act.supportInvalidateOptionsMenu();
            else
                log("invalidateOptionsMenu: act==null !!!!!");
        }
    }

    /**
     * Every 300 ms, checks whether a new 30-second window has begun. Example: at 12,000 ms into a
     * window, 18,000 ms remain; a new window computes and shows the code in green, then waits
     * max(18000-10000, 1000) = 8000 ms, so the next run comes when 10 s are left. Otherwise the
     * text colour fades over the last 10 s.
     */
    private final Runnable otpTimeThread = new Runnable()
    {
        // check if timecode has a new value (300ms sec step)
        @Override
        public void run() {
            if (tvOTP!=null)
            {
                long mytime = System.currentTimeMillis();
                long countnow = mytime/30000;
                long timeDivMax = mytime%30000;
                long inttime = 30000 - timeDivMax;

                if (countnow>otpCount)
                {
                    // otpCount advances only after a code is shown, so a missing or bad seed is
                    // checked again on every later run.
                    String sEnc = savedData.getString("sSecret", "");
                    // decrypt
                    StaticTools.obfuscate2 cryptor = new StaticTools.obfuscate2(myCtx);
                    String sSeed = cryptor.decrypt(sEnc);

                    sOtpCode = AviasoTools.computeOTP(sSeed);

                    if ((sSeed!=null) && (!sSeed.isEmpty()))
                    {
                        if (sOtpCode.isEmpty())
                            tvOTP.setText("error with otp seed code");
                        else
                        {
                            otpCount = countnow;

                            tvOTP.setText("otp: " + sOtpCode);

                            tvOTP.setTextColor(getResources().getColor(R.color.green500));
                        }
                    }
                    else
                        tvOTP.setText("no otp code set");

                    // Removing pending posts first means this runnable has at most one pending
                    // post from this branch.
                    timerHandler.removeCallbacks(this);
                    timerHandler.postDelayed(this, Math.max(inttime-10000,1000));
                }
                else
                {
                    // The remaining time is capped at 10,000 ms and mapped to x between -1 and 1,
                    // e.g. 7500 ms gives 0.5 and 2500 ms gives -0.5.
                    float rgb_frac = Math.min(inttime, 10000);

                    float x = rgb_frac/5000f-1; // green 2/4 red

                    int redStart=Color.red(getResources().getColor(R.color.green700));
                    int gnStart=Color.green(getResources().getColor(R.color.green700));
                    int blStart=Color.blue(getResources().getColor(R.color.green700));

                    int redEnd=Color.red(getResources().getColor(R.color.orange700));
                    int gnEnd=Color.green(getResources().getColor(R.color.orange700));
                    int blEnd=Color.blue(getResources().getColor(R.color.orange700));

                    int redEndRed=Color.red(getResources().getColor(R.color.red700));
                    int gnEndRed=Color.green(getResources().getColor(R.color.red700));
                    int blEndRed=Color.blue(getResources().getColor(R.color.red700));

                    int red,gn,bl;

                    // For x above 0 the colour goes from orange at 0 to green700 at 1; for x of 0
                    // or less it goes from orange at 0 to red700 at -1, e.g. x -0.5 is halfway
                    // between orange and red.
                    if (x>0) // further to orange (less green +red)
                    {
                        red = Math.round(redEnd + (redStart-redEnd) * x);
                        gn = Math.round(gnEnd + (gnStart-gnEnd) * x);
                        bl = Math.round(blEnd + (blStart-blEnd) * x);
                    }
                    else
                    {
                        red = Math.round(redEnd - (redEndRed-redEnd) * x);
                        gn = Math.round(gnEnd - (gnEndRed-gnEnd) * x);
                        bl = Math.round(blEnd - (blEndRed-blEnd) * x);
                    }


                    int color = Color.rgb(red, gn, bl);

                    tvOTP.setTextColor(color);

                    timerHandler.postDelayed(this, 300);
                }
            }
        }
    };

    /**
     * Sends every message under LOG_TAG through the activity's shared logger.
     */
    public void log(String msg)
    {
        Activity_Main.writelog(LOG_TAG, msg);
    }


}
