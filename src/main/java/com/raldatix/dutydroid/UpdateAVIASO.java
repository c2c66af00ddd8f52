/*
 * Runs one duty-plan update by steering a hidden WebView through a crew portal: load, login, OTP,
 * duty plan, an optional PDF download, optional per-duty detail pages and logout, then stores the
 * parsed duties in SQL. It works as a state machine. SetNextPhase stores the static PHASE_STR and
 * starts the next page load or post. Each finished page injects JavaScript that returns the
 * document HTML through the jsUpdate bridge to analyseHtml, which checks the page against the
 * current phase and calls SetNextPhase or SetErr. Every end path reports through SendProgress
 * (broadcast, preferences, widget, notification, statistics) and onDestroy, which hands phase and
 * status to the host listener; onCreate must run before run because SendProgress uses the
 * notification helper it creates.
 */
package com.raldatix.dutydroid;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.raldatix.dutydroid.aviaso.AviasoTools;
import com.raldatix.dutydroid.tools.NotificationUtils;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.EncodingUtils;

/**
 * One instance drives one update run; its fields hold state shared by the phase code, WebView
 * callbacks on the main thread, bridge calls on the WebView's JavaScript thread and the
 * AsyncTasks.
 */
public class UpdateAVIASO {
    /**
     * The constructing Context itself, cast to the listener; onDestroy reports every end state
     * through it.
     */
    final private UpdateAviasoListener callback;
    final static String LOG_TAG = "UpdtAVIASO";

    Context mCtx;

    SQL mySQL;

    WebView mWebView;
    CookieManager cookieManager;
    /**
     * sBaseURL comes from the airline setting in run. sCurURL is cleared when a page starts and
     * set when it finishes, so an empty value means a load is still under way.
     */
    String sBaseURL=null,sCurURL="",sCurHtml="";
    int iCurProg=-1;
    String sUserAgent;
    NotificationUtils mNotificationUtils=null;
    Notification progNotificaiton=null;

    /**
     * Duty plan page HTML that PHASE_SAVE_SCHEDULE hands to Process.processHTML; run resets it to
     * "" so PHASE_DUTYPLAN can tell whether a page was already captured.
     */
    String dp_html=null;
    /**
     * HTML of the latest duty detail page, consumed by the next PHASE_DETAILS step.
     */
    String dt_html=null;
    /**
     * Portal home page HTML, kept by analyseHtml and read by PHASE_CHECK_PORTAL for change,
     * message and lock notices.
     */
    String portal_html = null;

    /**
     * Query parameters from the first login-page URL; analyseHtml needs auth_handle, status,
     * username and challenge_code all present for bCorrectFormData.
     */
    TreeMap<String,String> tmFormData=null;
    /**
     * Parsed duty rows, each a String array indexed through SQL.alStructure column names such as
     * "command", "info", "details", "date" and "type".
     */
    ArrayList<String[]> alDuties =null;
    /**
     * Positions in alDuties of the rows that carry a flight or hotel details command, in the order
     * they are fetched.
     */
    ArrayList<Integer> alIndexes =null;
    /**
     * Index into alIndexes of the detail being fetched; -1 means no detail page has been requested
     * yet, so the first PHASE_DETAILS pass only sends a request.
     */
    int iCmd=-1;
    /**
     * Set from the duty plan page; sent as the ground flag on the PDF print URL and as
     * ?ground=true on the plan post.
     */
    boolean bGround=true;
    /**
     * Month offset relative to the current month, kept as text; SendProgress and DownloadPDF parse
     * it as an integer, so it must hold a signed number such as "0", "-0" or "1".
     */
    String sMonth="0";
    String sAirline,sPassword="";
    /**
     * Derived once from the first mainView URL; the briefing, menu, print, detail and logout URLs
     * are all made from it by string replacement, so those phases need it set.
     */
    String dutyViewURL=null;
    boolean bLoadDetails=false;
	boolean bConfirmChanges=false;
	/**
	 * Retries spent on the current detail page when its crew table came back incomplete; capped at
	 * 2, giving at most 3 attempts per duty.
	 */
	int iRetryLoadDetails=0;
	boolean bChanges=false;
	boolean bMessages=false;

	/**
	 * One value per run, passed to processHTML, later to deleteDuties and saved as the "timestamp"
	 * preference, so the parsed rows and the delete step share it.
	 */
	Long timestamp = 0L;

    long lUpdateTime;
    /**
     * Static, so they outlive an instance; run resets ERR_STR, and once it is non-empty
     * SetNextPhase and analyseHtml do nothing further.
     */
    static String ERR_STR = "";
    static String PHASE_STR = "init";
    public static final String PHASE_INIT 				= "init";
    public static final String PHASE_LOAD_PORTAL 		= "load_portal";
    public static final String PHASE_LOGIN_PORTAL 		= "login_portal";
    public static final String PHASE_LOGIN_OTP 			= "login_otp";
    public static final String PHASE_CHECK_PORTAL 		= "check_portal_page";
    public static final String PHASE_FLIGHT_INFO 		= "flight_info";
    public static final String PHASE_CHECK_DUTYPLAN 	= "check_dutyplan";
    public static final String PHASE_PRINT_PDF 			= "print_pdf";
    public static final String PHASE_DUTYPLAN 			= "dutyplan";
    public static final String PHASE_SAVE_SCHEDULE 		= "processing_schedule";
    public static final String PHASE_DETAILS 			= "load_details";
    public static final String PHASE_LOGOUT 			= "logout";
    public static final String PHASE_SAVING_UP 			= "processing";
    public static final String PHASE_FINISHED 			= "finished";
    public static final String PHASE_CANCELLED 			= "cancelled";


	boolean bAutoStart=true;
	boolean bWidgetStart=false;
	boolean bLoadFlightBriefing=false;

	/**
	 * 1000 × 60 × 30 = 1,800,000 ms between automatic starts.
	 */
	long lMinDelayBetweenAutoUpdates=1000*60*30; // 30min
	
	SharedPreferences savedData;
	SharedPreferences.Editor sp_editor;

	/**
	 * Set by onCancel; SetNextPhase then forces PHASE_CANCELLED and analyseHtml ignores any page
	 * that still arrives.
	 */
	boolean cancelled=false;
    Process myProcess;
	
	/**
	 * Intent action and extra keys of the progress broadcast; SendProgress stores the same values
	 * in preferences under the same keys.
	 */
	public static final String PROGRESS_BROADCAST 	= "com.raldatix.dutydroid.updateservicereceiverAVIASO";
	public static final String SERVICE_STATUS 		= "service_status";
	public static final String PROGRESS 			= "progress";
	public static final String PROGRESSMSG			= "progressmsg";
	public static final String UPDATEMONTH			= "relativeupdatemonth";
	public static final String STATUS_UNDEFINED 	= "undifined";
	public static final String STATUS_WORKING 		= "working";
	public static final String STATUS_CHANGES 		= "changes";
	public static final String STATUS_MESSAGES 		= "messages";
	public static final String STATUS_FINISHED 		= "finished";
	public static final String STATUS_ERROR 		= "error";
	public static final String STATUS_CANCELLED 	= "cancelled";
    public static final String PROGRESS_PUBLISHED 	= "progress_published";
    public static final String PROGRESS_TIME 		= "lProgressTime";

    /**
     * Name the bridge object is registered under; every injected script calls
     * window.jsUpdate.getHTML, jsError or jsLog.
     */
    static final String jsInterface = "jsUpdate";

    /**
     * Fails fast with a ClassCastException when the Context does not implement
     * UpdateAviasoListener, since all results are returned through it.
     */
    public UpdateAVIASO(Context ctx)
    {
        mCtx = ctx;
        try {
            callback = (UpdateAviasoListener) ctx;
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement UpdateAviasoListener interface");
        }
    }

    /**
     * Clears earlier notifications and posts the initial progress notification; SendProgress
     * relies on mNotificationUtils created here.
     */
    void onCreate()
    {
        mNotificationUtils = new NotificationUtils(mCtx);
        mNotificationUtils.cancelAll();
        progNotificaiton=mNotificationUtils.putUpdateProgressNotification("starting..", 0);
    }

    /**
     * Removes the progress notification and passes the current phase under "PHASE" and the status
     * under SERVICE_STATUS to the listener.
     */
    void onDestroy(String sStatus)
    {
        log("# onDestroy");
        if(mNotificationUtils != null)
            mNotificationUtils.cancelProgressNotification();

        Bundle b = new Bundle();
        b.putString("PHASE", PHASE_STR);
        b.putString(SERVICE_STATUS, sStatus);

        callback.onUpdateAviasoListener(b);
    }

    /**
     * Marks the run cancelled and ends it at once through the cancelled phase; later page results
     * are then dropped.
     */
    void onCancel()
    {
        log("# onCancel");
        cancelled=true;
        SetNextPhase(PHASE_CANCELLED);
    }

    /**
     * Reads settings, picks month, password and detail options by start mode, validates them,
     * builds the WebView and, only if no error was raised, starts the phase machine on a new
     * thread.
     */
    void run(Bundle b)
    {
        savedData = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
        // Staged here and written by the commit after the start flags.
        sp_editor.putBoolean("bChanges", false);

        bAutoStart = b.getBoolean("bAutoStart", false);
        bWidgetStart = b.getBoolean("bWidgetStart", false);
        bLoadFlightBriefing = b.getBoolean("bloadflightbriefing", false);
        sp_editor.putBoolean("bAutoStart", bAutoStart);
        sp_editor.putLong("lUpdateServiceLastTimeStarted", new Date().getTime());
        sp_editor.commit();

        ERR_STR= "";
        dp_html="";
        lUpdateTime = new Date().getTime();

        sAirline = savedData.getString("sAirline", "n/a");
        SetNextPhase(PHASE_INIT);
        sBaseURL = StaticTools.getBaseURL(mCtx,sAirline);

        myProcess = new Process(mCtx);
        savedData.getBoolean("bDbUpdateComplete_09_2019_e",false);


        // Automatic and widget starts take month from the bundle and everything else from
        // preferences, and never confirm changes.
        if(bAutoStart || bWidgetStart)
        {
			log("AVIASO Update: AutoStart=" + bAutoStart+" WidgetStart="+bWidgetStart);
			bConfirmChanges=false; // must be false for autostart!
            sMonth = b.getString("sMonth");
			bLoadDetails = savedData.getBoolean("autoupdate_details", false);
            float fInterval = Float.parseFloat(savedData.getString("autoupdate_interval", "12.0"));
			long lasttry = savedData.getLong("lAutoUpdateServiceLastTimeStarted", 0);
			// The new start time is stored before the throttle check, so an attempt refused below
			// also restarts the 30-minute window.
			sp_editor.putLong("lAutoUpdateServiceLastTimeStarted", lUpdateTime).commit();

			SQL mySQL = new SQL(mCtx);
			// If the stored timestamp plus 24 h (86,400,000 ms) is still later than now, details
			// are skipped; for example a timestamp 10 h old keeps bLoadDetails false.
			long lTimeStamp = mySQL.lGetMonthTimeStamp(0);
			mySQL.close();

			// don't load details if timestamp not older than 24h
			if(lTimeStamp+(1000*60*60*24)>lUpdateTime) {
				bLoadDetails=false;
			}

            // Only automatic starts outside debug mode are throttled: a last try 20 minutes ago
            // gives 20 < 30 minutes and the run stops with an error showing the remaining wait.
            if(!bWidgetStart && !Activity_Main.DEBUG)
            {
                if(lUpdateTime-lasttry < lMinDelayBetweenAutoUpdates)
                {
                    SetErr("last try only " + TimeTools.s_Long2TimeSpanHHMM(lUpdateTime - lasttry) + "ago.\nwaiting another " + TimeTools.s_Long2TimeSpanHHMM(lMinDelayBetweenAutoUpdates-(lUpdateTime - lasttry)));
                }
            }

			// The stored auto-update password is kept encrypted and decrypted with the StaticTools
			// helper.
			String sEncPW = savedData.getString("sAutoUpdatePassword","");
			sPassword = new StaticTools.obfuscate2(mCtx).decrypt(sEncPW);
        }
        else if(bLoadFlightBriefing)
        {
            bConfirmChanges=false;
            sPassword = b.getString("sPassword");
        }
        else if (b.containsKey("sMonth")                && b.containsKey("bloaddetails")        &&
                 b.containsKey("bConfirmChanges")       && b.containsKey("sPassword"))
        {
            sMonth = b.getString("sMonth");
            bLoadDetails = b.getBoolean("bloaddetails", false);
            bConfirmChanges = b.getBoolean("bConfirmChanges", false);
            sPassword = b.getString("sPassword");
        }
        
		// check if all necessary data is received
		if(sMonth==null || sMonth.isEmpty()) {
			sMonth="-0";
            SetErr("cannot start: don't know which month to update");
        }

		// The literal "password" is treated the same as no password.
		if(sPassword==null || sPassword.isEmpty() || sPassword.equals("password"))
            SetErr("cannot start: portal password missing");
        
		// start Webview
        mWebView = new WebView(mCtx);

        WebSettings settings = mWebView.getSettings();
        cookieManager = CookieManager.getInstance();
        
        settings.getUserAgentString();
        // Builds the user agent from the package version; a versionName of "4.12" gives "DutyDroid
        // UpdateService/v4.120 (Android 10)" on a device reporting release 10.
        try	{
            String packageName = mCtx.getPackageName();
            PackageInfo packageInfo = mCtx.getPackageManager().getPackageInfo(packageName, 0);
            float fVersion = Float.parseFloat(packageInfo.versionName);
            int viewCode = packageInfo.versionCode;
            StringBuilder sb = new StringBuilder();
            sb.append("DutyDroid");
            sb.append(" UpdateService");
            sb.append("/v");
            sb.append(String.format(Locale.ENGLISH,"%.3f",fVersion));
            sb.append(" (Android ");
            sb.append(android.os.Build.VERSION.RELEASE);
            sb.append(")");

            sUserAgent = sb.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sUserAgent = "DutyDroid/v0.0 (Android x.y)";
        }
       
        settings.setUserAgentString(sUserAgent);
        settings.setRenderPriority(WebSettings.RenderPriority.LOW);
        // Images are not fetched; JavaScript must stay enabled because login, OTP and HTML capture
        // all work through injected scripts and the bridge.
        settings.setBlockNetworkImage(true);
        settings.setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new jsInterface(), jsInterface);

        mWebView.setWebViewClient(new HelloWebViewClient());
        mWebView.setWebChromeClient(new MyChromeClient());
        
        // The print request answers with a file download, which WebView hands here; DownloadPDF
        // fetches the URL again itself with the WebView's cookies.
        mWebView.setDownloadListener(new DownloadListener() 
        {
        	@Override
        	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) 
        	{
        		log("downloading file:\r\nAgent: "+ userAgent + "\r\nContent: " + contentDisposition);
        		String [] files={url,contentDisposition,mimetype,String.valueOf(contentLength)};
                new DownloadPDF(files).execute();
        	}
        });
        
        // initialize map for form fields
        tmFormData = new TreeMap<String, String>();

        // No active network, or one neither connected nor connecting, ends the run before any page
        // is loaded.
        ConnectivityManager connMgr = (ConnectivityManager)
                mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null){
            if (!networkInfo.isConnectedOrConnecting())
            	SetErr("No internet con. (NetworkInfo: " + networkInfo.getExtraInfo()+")");
		}
        else SetErr("No internet con. (NetworkInfo: null)");
			
        // Runs only if no error was raised above. The run is counted as a failure in advance;
        // SendProgress takes that back on finished or cancelled, so a run that never reports an
        // end stays counted as failed.
        if(ERR_STR.length()<=0)
		{
            int iRuns = savedData.getInt("iUpdateRuns", 0);
            int iFails = savedData.getInt("iUpdateFails", 0);

            sp_editor.putInt("iUpdateRuns",iRuns + 1);
            sp_editor.putInt("iUpdateFails",iFails + 1);
            sp_editor.commit();

            // The first phase is started off the caller's thread; WebViewLoad and WebViewPost post
            // the actual WebView calls to the main looper.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SetNextPhase(PHASE_LOAD_PORTAL);
                }
            }).start();

		}
	}
    
    // ### webView Methods  ####
    
    void WebViewLoad(final String s)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.stopLoading();
                mWebView.loadUrl(s);
            }
        });
    }
    
    /**
     * Same as WebViewLoad but sends s as a UTF-8 form body with a POST.
     */
    void WebViewPost(final String url, final String s) 
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] postData = EncodingUtils.getBytes(s, "utf-8");
                mWebView.stopLoading();
                mWebView.postUrl(url, postData);
            }
        });
    }
    
    /**
     * Called from the bridge with the finished page's HTML. It first records login parameters or
     * the duty view URL, then decides from phase and URL whether the page is one it expects, and
     * if so checks its content and moves to the next phase or raises an error; other pages are
     * ignored until the next load.
     */
    void analyseHtml(String sNewHtml)
    {
        if(sCurURL.isEmpty())
            log("### analyseHtml called but sCurURL is empty!");
        else
            log("analyseHtml ("+sNewHtml.length()+"): " + sCurURL);

		if(!ERR_STR.isEmpty())
			log("analyseHtml - ERR_STR is not empty!");
		else if(cancelled)
			log("analyseHtml - cancelled!");
		else
		{
			// Only "&key=value" pairs are captured, so the first parameter after "?" is skipped:
			// "logon.html?reason=1&auth_handle=77&status=2" stores auth_handle=77 and status=2.
			if(PHASE_STR.equals(PHASE_LOGIN_PORTAL) && tmFormData.isEmpty()) {
				String findStr = "&";
				Pattern pattern = Pattern.compile(findStr+"(\\w*+)=([^&]*)");
				Matcher matcher = pattern.matcher(sCurURL);

				while (matcher.find()) {
					String sKey = matcher.group(1);
					String sVal = matcher.group(2);
					tmFormData.put(sKey,sVal);
				}

			}
			else
			if(dutyViewURL==null && sCurURL.contains(sBaseURL+"/+CSCO+") && sCurURL.contains("++/cfg/leg/mainView"))
			{
				// For example ".../+CSCO+abc++/cfg/leg/mainView" becomes
				// ".../+CSCO+abc++/cfg/leg/dutyView"; the null check keeps the first value found.
				dutyViewURL = sCurURL.replace("/mainView","/dutyView");
			}


			boolean bAnalyse=false;
			boolean bCorrectFormData =
					tmFormData.containsKey("auth_handle")       &&
							tmFormData.containsKey("status")            &&
							tmFormData.containsKey("username")          &&
							tmFormData.containsKey("challenge_code");

			// Branch order matters: the login-page and load-portal checks come first, and the
			// combined condition below admits the remaining phase and URL pairs.
			if(PHASE_STR.equals(PHASE_LOGIN_PORTAL)	&&
					sCurURL.contains(sBaseURL+"/+CSCOE+/logon.html?"))
			{
				log("will analyse html code..");
				bAnalyse=true;
			}
			else if(PHASE_STR.equals(PHASE_LOGIN_OTP) &&
					sCurURL.contains(sBaseURL+"/+CSCOE+/logon.html?"))
			{
				log("login failed: otp code incorrect.\n\n- please check that the otp code (6 digit code) is generated correctly. If the code is not correct, please recheck that your entered OTP Seed Code (DutyDroid Settings) is correct. Also a wrong setting of the device's time leads to a wrong otp calculation. It is recommended to activate the automatic time feature of Android (Android Settings -> Date & time -> Automatic date & time)");
				bAnalyse=true;
			}
			else if(PHASE_STR.equals(PHASE_LOAD_PORTAL))
			{
				log("debug PHASE_LOAD_AIMS_LOGIN");
				bAnalyse=true;
			}
			else if( 	(PHASE_STR.equals(PHASE_LOAD_PORTAL) && sCurURL.equals(sBaseURL+"/+CSCOE+/logon.html")) ||
					(sCurURL.contains(sBaseURL+"/+CSCO+") && sCurURL.contains("++/cfg/leg/mainView")) ||
					(PHASE_STR.equals(PHASE_LOGIN_PORTAL) && sCurURL.contains(sBaseURL+"/+CSCOE+/logon.html?reason=") && bCorrectFormData) ||
					(PHASE_STR.equals(PHASE_LOGIN_OTP) && sCurURL.contains(sBaseURL+"/+CSCO+") && sCurURL.contains("++/cfg/leg/mainView")) ||
					(PHASE_STR.equals(PHASE_FLIGHT_INFO) && sCurURL.contains("/cfg/leg/briefingView")) ||
					(PHASE_STR.equals(PHASE_CHECK_DUTYPLAN) && sCurURL.contains("/cfg/leg/dutyView")) ||
					(PHASE_STR.equals(PHASE_PRINT_PDF) && sCurURL.contains("/cfg/leg/dutyView") && sCurURL.contains("&operation=print")) ||
					(PHASE_STR.equals(PHASE_DUTYPLAN) && sCurURL.contains("/cfg/leg/dutyView")) ||
					(PHASE_STR.equals(PHASE_DETAILS) && sCurURL.contains("/cfg/leg/dutyView")) ||
					PHASE_STR.equals(PHASE_LOGOUT))
			{
				bAnalyse=true;
			}

			if(bAnalyse)
			{
				// #########################
				// ## CHECK IF SESSION AVAILABLE ##
				// #########################
				if(PHASE_STR.equals(PHASE_LOAD_PORTAL))
				{
					if(sNewHtml.contains("Condor Frankfurt Portal - Home"))
					{
						log("still logged in, go direct to duty schedule..");
						portal_html=sNewHtml;
						SetNextPhase(PHASE_CHECK_PORTAL);
					}
					else if(sNewHtml.contains("SSL VPN Service")) {
						SetErr("Error loading portal page\n(SSL VPN Service page loaded)");
					}
					else if(sNewHtml.contains("Cookies must be enabled to log in"))
					{
						log("jsInterface: "+PHASE_STR+"- Cookies must be enabled to log in");
						SetErr("Portal Message:\nCookies must be enabled to log in");
					}
					else if(sNewHtml.contains("id=\"logout_message\""))
					{
						log("jsInterface: "+PHASE_STR+"- Logout message shown");
						SetErr("Portal Message:\nLogout message shown");
					}
					else if( 	!sNewHtml.contains("Please enter your username and password.") &&
							(!sNewHtml.contains("\"username_field\"") || !sNewHtml.contains("\"password_field\"")))
					{
						if(sNewHtml.contains("Condor OPS Portal"))
						{
							log("jsInterface: "+PHASE_STR+"- found backup html string for "+PHASE_STR);
							SetNextPhase(PHASE_LOGIN_PORTAL);
						}
                        else if(sNewHtml.contains("document.location.replace"))
                            log("ignoring js replace page and waiting for next load..");
                        else if(sNewHtml.contains("<head><head></head><body></body></head>"))
                            log("ignoring empty loaded page: "+sCurURL);
						else
						{
							log("unknown error loading Portal Page: "+sCurURL);
                            // The unexpected page is written to DutyDroid/Debug for inspection
                            // before the run stops.
                            StaticTools.writeFile(sNewHtml,"/DutyDroid/Debug/","unknownErrorPortalPage.htm",false);
							SetErr("Unknown error loading portal page");
						}
					}
					else {
						log("jsInterface: "+PHASE_STR+" - found correct html string");
						SetNextPhase(PHASE_LOGIN_PORTAL);
					}
				}
				// #########################
				// ## LOGIN ##
				// #########################
				else if(PHASE_STR.equals(PHASE_LOGIN_PORTAL))
				{
					// login failed
					if(sNewHtml.contains("Invalid username or password")) {
						log("jsInterface: "+PHASE_STR+"- Portal Message:\nInvalid username or password");
						SetErr("Portal Message:\nInvalid username or password");
					}
					else if(sNewHtml.contains("Session terminated")) {
						log("jsInterface: "+PHASE_STR+"- Session terminated.");
						SetErr("Portal Message:\nSession terminated");
					}
					else if(sNewHtml.contains("Cookies must be enabled to log in"))
					{
						log("jsInterface: "+PHASE_STR+"- Cookies must be enabled to log in");
						SetErr("Portal Message:\nCookies must be enabled to log in");
					}
					else if(sNewHtml.contains("id=\"logout_message\""))
					{
						log("jsInterface: "+PHASE_STR+"- Logout message shown");
						SetErr("Portal Message:\nLogout message shown");
					}
					else if(sNewHtml.contains("Login failed")) {
						log("jsInterface: "+PHASE_STR+"- Login failed.");
						SetErr("Portal Message:\nLogin failed (unknown reason)");
					}
					else if(sNewHtml.contains("input id=\"password\""))
					{
						log("jsInterface: " + PHASE_STR + "- found correct html string");
						SetNextPhase(PHASE_LOGIN_OTP);
					}
					else
					{
						SetErr("Unknown error during portal login.");
					}
				}
				else if(PHASE_STR.equals(PHASE_LOGIN_OTP))
				{
					// login failed
					if(sNewHtml.contains("OTP code incorrect")) {
						SetErr("Portal Message:\nOTP code incorrect\n\n- please check that the otp code (6 digit code) is generated correctly. If the code is not correct, please recheck that your entered OTP Seed Code (DutyDroid Settings) is correct. Also a wrong setting of the device's time leads to a wrong otp calculation. It is recommended to activate the automatic time feature of Android (Android Settings -> Date & time -> Automatic date & time)");
					}
					else if(sNewHtml.contains("Login failed"))
						SetErr("Portal Message:\nLogin failed (unknown reason)");
					else if(sNewHtml.contains("Condor Frankfurt Portal - Home"))
					{
						log("jsInterface: "+PHASE_STR+"- found correct html string");

						portal_html=sNewHtml;
						SetNextPhase(PHASE_CHECK_PORTAL);
					}
					else
					{
						SetErr("Unknown error during otp login.");
					}
				}
				// #########################
				// ## FLIGHT INFO ##
				// #########################
				else if(PHASE_STR.equals(PHASE_FLIGHT_INFO))
				{
					log("break");
				}
				// #########################
				// ## DOWNLOAD PDF ##
				// #########################
				else if(PHASE_STR.equals(PHASE_PRINT_PDF))
				{
                    // Only a permissions message is handled here; a successful print arrives as a
                    // download and DownloadPDF moves the run on.
                    if(sNewHtml.toLowerCase().contains("No permissions".toLowerCase()))
                    {
                        SetErr("Error downloading pdf: No permission to view this duty plan month.");
                    }
				}
				// ######################################
				// ## LOAD DUTY PLAN SELECTION PAGE
				// ######################################
				else if(PHASE_STR.equals(PHASE_CHECK_DUTYPLAN))
				{
					// For month "0" the page shown is already the current plan, so it is kept and
					// PHASE_DUTYPLAN can skip a second request.
					if(sNewHtml.contains("Condor Frankfurt Portal - Duty Plan"))
					{
                        if(sMonth.equals("0"))
                            dp_html = sNewHtml;

						// Ground mode needs both the ground menu text and a ground dutyView link
						// on the page.
						bGround = sNewHtml.contains("Duty Plan (ground)") && sNewHtml.contains("dutyView?ground=true");

						if(bGround) log("GROUND option enabled!");

                        boolean bLoadDownloadPDF = savedData.getBoolean("load_pdf_dutyplan_enabled", true);

                        // Briefing loading takes priority over the PDF step, which defaults to
                        // enabled.
                        if(bLoadFlightBriefing)
                            SetNextPhase(PHASE_FLIGHT_INFO);
                        else
                        if(bLoadDownloadPDF)
                            SetNextPhase(PHASE_PRINT_PDF);
                        else
                            SetNextPhase(PHASE_DUTYPLAN);
					}
					else SetErr("Error loading Duty page.");
				}
				else if(PHASE_STR.equals(PHASE_DUTYPLAN))
				{
					if(sNewHtml.contains("Condor Frankfurt Portal - Duty Plan"))
					{
						dp_html = sNewHtml;
						SetNextPhase(PHASE_SAVE_SCHEDULE);
					}
					else SetErr("Error with duty plan page.");
				}
				else if(PHASE_STR.equals(PHASE_DETAILS))
				{
					// The page is stored and PHASE_DETAILS is entered again, which extracts it and
					// requests the next detail.
					if(sNewHtml.contains("Condor Frankfurt Portal - Duty Plan"))
					{
						dt_html = sNewHtml;
						SetNextPhase(PHASE_DETAILS);
					}
					else SetErr("Error fetching duty details.");
				}
				// #########################
				// ## LOGOUT / CLOSE SESSION ##
				// #########################
				else if(PHASE_STR.equals(PHASE_LOGOUT))
				{
					log("jsInterface: PHASE_LOGOUT");
					// A missing goodbye text is only logged; saving goes ahead either way.
					if(!sNewHtml.contains("Goodbye") || !sNewHtml.contains("You have been logged out."))
					{
						log("couldn't find logout string :(");
					}

					SetNextPhase(PHASE_SAVING_UP);
				}
				else
				{
					SetErr("Error don't know next phase.");
				}

				if( PHASE_STR.equals(PHASE_PRINT_PDF) )
				{
					log("waiting for pdf download to finish..");
				}
			}
		}
    }


	// ################################################################
	
	final class MyChromeClient extends WebChromeClient
    {
        @Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) 
        {
        	log("MyChromeClient - onJsConfirm");
        	if(PHASE_STR.equals(PHASE_LOGOUT))
        	{
	            result.confirm();
	            return true;
        	}
        	else
        	{
	        	SetErr("onJsConfirm:\r\nurl: "+url+"\r\nmessage:"+message);
	        	return false;
        	}
        } 
    }
	   
	// ################################################################
	
	private class HelloWebViewClient extends WebViewClient
  	{	
		/**
		 * Clearing sCurURL marks a load in progress, so HTML from a script started before this
		 * load is dropped by getHTML.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap bmp)
		{
			iCurProg = view.getProgress();
			sCurURL="";
			log("wvClient - onPageStarted ("+iCurProg+"): "+url);
			super.onPageStarted(view, url, bmp);
		}
  		
  		@Override
  		public void onPageFinished(WebView view, String url)
  		{
  			iCurProg = view.getProgress();
  			sCurURL=url;
  			onPageReallyFinished();
  		}

        /**
         * Injects a script that, once readyState is complete, sends the whole html element wrapped
         * in <head>…</head> to getHTML, and otherwise reports through jsError, which ends the run.
         */
        void onPageReallyFinished()
        {
            log("wvClient - onPageReallyFinished  ("+iCurProg+"): "+sCurURL);

            StringBuilder sbJsScript = new StringBuilder();
            sbJsScript.append("if(document.readyState=='complete') {");
                sbJsScript.append("doc = document.getElementsByTagName('html')[0];");
                sbJsScript.append("if(doc!=null) {");
                    sbJsScript.append("docHTML=doc.innerHTML;");
                    sbJsScript.append("if (docHTML!=null) {");
                        sbJsScript.append("window."+jsInterface+".getHTML('<head>' + document.getElementsByTagName('html')[0].innerHTML + '</head>');");
                    sbJsScript.append("} else {");
                        sbJsScript.append("window."+jsInterface+".jsError('document not ready: docHTML==null');");
                    sbJsScript.append("}");
                sbJsScript.append("} else {");
                    sbJsScript.append("window."+jsInterface+".jsError('document not ready: doc==null\\nreadyState: ' + document.readyState + '\\nlocation: ' + document.location);");
                sbJsScript.append("}");
            sbJsScript.append("} else {");
                sbJsScript.append("window."+jsInterface+".jsError('document not ready:\\nreadyState: ' + document.readyState + '\\nlocation: ' + document.location);");
            sbJsScript.append("}");

            // Compares with the literal value of PHASE_CANCELLED; after cancelling no script is
            // injected.
            if(!PHASE_STR.equals("cancelled"))
                mWebView.loadUrl(StaticTools.jsFunction(sbJsScript.toString()));
            else
                log("wvClient - onPageReallyFinished: cancelled, so I do nothing.");
        }
  	}
	
	// ################################################################

	class jsInterface
    {
        @JavascriptInterface public void jsError(String s)	{SetErr(s);}
        @JavascriptInterface public void jsLog(String s)	{log("jsLog: " + s);}

        @JavascriptInterface
		public void getHTML(String s)
		{
            // An empty sCurURL means a newer page has started since the script ran, so this HTML
            // is out of date and is skipped.
            if(sCurURL.isEmpty())
                log("getHTML called but sCurURL is empty. Waiting for next page to laod..");
            else
            {
                log("getHTML started. Phase: " + PHASE_STR + "\nurl: " + sCurURL);
                sCurHtml = s;
                analyseHtml(sCurHtml);
            }
		}
	}

    /**
     * Lays the WebView out at 800×600, waits 350 ms on a background thread, then writes its
     * drawing cache as DutyDroid/Debug/Screenshot.PNG on external storage.
     */
    private class takeScreenshotTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mWebView.setDrawingCacheEnabled(true);
            mWebView.measure(800, 600);
            mWebView.layout(0, 0, 800, 600);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            synchronized(this)
            {
                try
                {
                    this.wait(350); // short delay before grabbing the drawing cache
                }
                catch(InterruptedException e)
                {
                    //no need to do anything
                }
            }

            Bitmap bm = mWebView.getDrawingCache();

            File myPath = new File(Environment.getExternalStorageDirectory().toString()+"/DutyDroid/Debug/");
            myPath.mkdirs();

            File img = new File(myPath, "Screenshot.PNG");

            try
            {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(img));
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            catch(IOException e)
            {
                log("IOException while trying to save webview screenshot?");
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

        }
    }

    /**
     * Prefixes the message with the current time in the output time zone and writes it to every
     * instance of the home-screen widget; an empty text or one containing "finished" hides the
     * status line.
     */
    private void setWidgetStatus(String s)
    {
        TimeTools tt = new TimeTools(mCtx);
        String sStatus = tt.Long2Time(new Date().getTime(),TimeTools.outputTimeZone)+": " +s;

        ComponentName thisWidget = new ComponentName(mCtx.getPackageName(), WidgetProvider.class.getName());
        AppWidgetManager manager = AppWidgetManager.getInstance(mCtx);
        int[] widgetIds = manager.getAppWidgetIds(thisWidget);

        for (int widgetId : widgetIds) {
            RemoteViews remoteViews = new RemoteViews(mCtx.getPackageName(), R.layout.widget_layout);

            remoteViews.setTextViewText(R.id.tvWidgetStatus, sStatus);

            if(s.isEmpty() || s.contains("finished"))
                remoteViews.setViewVisibility(R.id.tvWidgetStatus,View.GONE);
            else
                remoteViews.setViewVisibility(R.id.tvWidgetStatus,View.VISIBLE);

            manager.updateAppWidget(widgetId, remoteViews);
        }
    }

    private void updateWidget()
    {
        // Marks the widget as finished, which hides its status line, then has StaticTools redraw
        // the widgets.
        setWidgetStatus("update finished");

        StaticTools.refreshWidget(mCtx);
    }

    /**
     * 0 reports duty plan changes, 1 new messages; the progress broadcast always goes out, the
     * notification only if enabled (changes default on, messages default off). The locals shadow
     * the fields of the same names.
     */
    void SendNotifications(int i)
    {
        Boolean bChanges = savedData.getBoolean("changesnotifi_enabled",true);
        Boolean bMessages = savedData.getBoolean("msgsnotifi_enabled",false);

        if(i==0)
        {
            SendProgress("you have changes..",20,STATUS_CHANGES);
            if(bChanges)
                mNotificationUtils.putChangesNotification("");
        }
        else if(i==1)
        {
            SendProgress("you have new messages..",20,STATUS_MESSAGES);

            if(bMessages)
                mNotificationUtils.putNewMessagesNotification();
        }
    }

    /**
     * One progress report fans out to a broadcast, a copy in preferences with PROGRESS_PUBLISHED
     * reset to false, the widget and the progress notification; for automatic or widget runs
     * errors and cancels are logged, and terminal statuses also update statistics and send
     * analytics.
     */
    private void SendProgress(String sMsg, int iProg, String sStatus)
    {
        Intent intent = new Intent(PROGRESS_BROADCAST);

        intent.putExtra(PROGRESSMSG, sMsg);
        sp_editor.putString(PROGRESSMSG, sMsg);

        intent.putExtra(PROGRESS, iProg);
        sp_editor.putInt(PROGRESS, iProg);

        intent.putExtra(SERVICE_STATUS, sStatus);
        sp_editor.putString(SERVICE_STATUS, sStatus);

        // Throws NumberFormatException if sMonth does not hold an integer, which is why it is set
        // before any error can be raised.
        intent.putExtra(UPDATEMONTH, Integer.valueOf(sMonth));
        sp_editor.putInt(UPDATEMONTH, Integer.valueOf(sMonth));

        sp_editor.putLong(PROGRESS_TIME,new Date().getTime());
        sp_editor.putBoolean(PROGRESS_PUBLISHED, false);
        sp_editor.commit();

        mCtx.sendBroadcast(intent);

        if (sStatus.equals(STATUS_FINISHED))
            updateWidget();
        else if (sStatus.equals(STATUS_ERROR))
            setWidgetStatus("");
        else
            setWidgetStatus(sMsg + " (" + iProg + "%)");

        mNotificationUtils.putUpdateProgressNotification(sMsg, iProg);

        // Only automatic and widget runs write the status log; a finished run writes nothing
        // there, an error also posts an error notification.
        if(bAutoStart || bWidgetStart)
        {
            String sLog="";
            if(!sStatus.equals(STATUS_FINISHED))
            {
                if(sStatus.equals(STATUS_CANCELLED))
                {
                    sLog="<font color=\"orange\">update: ..cancelled by Android OS</font>";
                }
                else if (sStatus.equals(STATUS_ERROR))
                {
                    sLog="<font color=\"red\">update: Error: </font>"+sMsg;

                    // send error notification
                    mNotificationUtils.putUpdateErrrorNotification(sMsg);
                }
            }

            if (!sLog.isEmpty())
            {
                StaticTools.SaveAutoUpdateStatusLog(sLog,mCtx);
                StaticTools.DumpoldAutoUpdateStatusLogEntries(mCtx);
                log(sLog);
            }
        }

        // Statistics example: runs 9, fails 2 before a run; run makes them 10 and 3; a finished
        // end takes fails back to 2 and raises success and since-last-error by one, an error end
        // sets since-last-error to 0.
        if (sStatus.equals(STATUS_FINISHED) || sStatus.equals(STATUS_CANCELLED) || sStatus.equals(STATUS_ERROR))
        {
            int iUpdateRuns         = savedData.getInt("iUpdateRuns",0);
            int iUpdateSuccess      = savedData.getInt("iUpdateSuccess", 0);
            int iUpdateFails        = savedData.getInt("iUpdateFails", 0);
            int iUpdatesSinceLastError     = savedData.getInt("iUpdatesSinceLastErrror", 0);

            if(sStatus.equals(STATUS_FINISHED) || sStatus.equals(STATUS_CANCELLED)) iUpdateFails--;
            if(sStatus.equals(STATUS_FINISHED)) {iUpdateSuccess++; iUpdatesSinceLastError++; }
            if(sStatus.equals(STATUS_ERROR)) iUpdatesSinceLastError=0;

            sp_editor.putInt("iUpdateRuns",iUpdateRuns);
            sp_editor.putInt("iUpdateSuccess",iUpdateSuccess);
            sp_editor.putInt("iUpdateFails",iUpdateFails);
            sp_editor.putInt("iUpdatesSinceLastErrror",iUpdatesSinceLastError);
            sp_editor.commit();

            String sInitiation = (bAutoStart ? "auto" : (bWidgetStart ? "widget" : "manual"));
            long lDuration = new Date().getTime() - lUpdateTime;
            boolean isDonator = savedData.getBoolean("bLicenseCheckOK",false);

            Bundle params = new Bundle();
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mCtx);
            params.putString("AIRLINE",sAirline);
            params.putString("STATUS",sStatus);
            params.putString("INITIATION",sInitiation);
            params.putBoolean("VALIDATED",isDonator);

            // Rounded up to whole minutes and capped at 5: 130,000 ms gives 2.17, rounded to 3,
            // reported as "<=180s".
            int duration = (int) Math.ceil( lDuration / 60000.0 );
            duration=Math.min(duration,5); // max 5 min

            if(duration>5)
                params.putString("DURATION60",">"+duration*60+"s");
            else
                params.putString("DURATION60","<="+duration*60+"s");

            // The exact duration in ms is only sent for runs under 300,000 ms (5 minutes).
            if(lDuration<300000)
                params.putLong("DURATION",lDuration);

            // Counters are sent in buckets: 237 successes give ceil(2.37)=3 and "<=300"; 14 runs
            // since the last error give "<=20".
            int suc100 = (int)Math.ceil(iUpdateSuccess/100.0);
            int sinc10 = (int)Math.ceil(iUpdatesSinceLastError/10.0);
            params.putString("iUpdateSuccess","<="+(suc100*100));
            params.putString("iUpdatesSinceLastErrror","<="+(sinc10*10));

            analytics.logEvent("UpdComplete_AVIASO", params);

            if(sStatus.equals(STATUS_ERROR))
            {
                // Messages over 100 characters are cut to their first 98 plus "..", so the sent
                // text is at most 100 characters.
                String sErrromsg = (ERR_STR.length()>100 ? ERR_STR.substring(0,98)+".." : ERR_STR);
                params.putString("ERROR_MSG",sErrromsg);
                analytics.logEvent("UpdError_AVIASO", params);
            }
        }
    }
    
    // ### ERROR FUNCTION  ###  
    private void SetErr(String s)
    {
        log("SetERR: "+s);
        ERR_STR+=s;

		// we need to show it as notification
		SendProgress(ERR_STR,0,STATUS_ERROR);

        // reset updatesSinceLastError counter
        sp_editor.putInt("iUpdatesSinceLastErrror", 0);
        sp_editor.commit();

        onDestroy(STATUS_ERROR);
    }

    /**
     * Advances the run: each phase reports progress and then either starts a load whose result
     * returns through analyseHtml, or calls SetNextPhase again directly. The phase is stored first
     * so analyseHtml sees it when the page arrives.
     */
    private void SetNextPhase(String s)
    {
        PHASE_STR = s;

        log("PHASE: " + s);

		// override if cancelled
		if (cancelled)
			PHASE_STR = PHASE_CANCELLED;
        
		if(!ERR_STR.isEmpty())
			log("SetNextPhase - ERR_STR is not empty!");

		else if(PHASE_STR.equals(PHASE_INIT))
			SendProgress("initialising..", 1, STATUS_WORKING);
		// #########################
		// ## CHECK IF SESSION AVAILABLE ##
		// #########################
		else if(PHASE_STR.equals(PHASE_LOAD_PORTAL))
		{
			SendProgress("loading login..", 5, STATUS_WORKING);
			WebViewLoad(sBaseURL);
		}
		else if(PHASE_STR.equals(PHASE_LOGIN_PORTAL))
		{
			SendProgress("portal login..", 10, STATUS_WORKING);

			String sJs, sLogin = "";

			// The login name is URL-encoded; the password goes in through
			// StaticTools.formatJsCharAndUrlEncode. Both are placed inside single-quoted
			// JavaScript literals, so whatever is inserted must not close the literal.
			sLogin = savedData.getString("sPKNumber", "");
            String encodedPW = StaticTools.formatJsCharAndUrlEncode(sPassword);
			try {
				sLogin    = URLEncoder.encode(sLogin, "UTF-8");
                URLEncoder.encode(sPassword, "UTF-8"); // result unused, the js-escaped password is submitted
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Fills the username and password_input fields and submits the first form; a missing
			// field is reported through jsError and ends the run.
			sJs = "etLogin = document.getElementById('username');";
			sJs += "etPassword = document.getElementById('password_input');";
			sJs += "if (etLogin == null) {";
				sJs += "window."+jsInterface+".jsError('did not find etLogin');";
			sJs += "} else if (etPassword == null) {";
				sJs += "window."+jsInterface+".jsError('did not find etPassword');";
			sJs += "} else {";
				sJs += "etLogin.value = '" + sLogin + "';";
				sJs += "etPassword.value= '" + encodedPW + "';";
				sJs += "document.forms[0].submit();";
            sJs += "}";

			log("executing js login..");
			WebViewLoad(StaticTools.jsFunction(sJs));
		}
		else if(PHASE_STR.equals(PHASE_LOGIN_OTP))
		{
			SendProgress("otp login..", 15, STATUS_WORKING);

			String sJs,sOTP="";
			StaticTools.obfuscate2 obfs = new StaticTools.obfuscate2(mCtx);

			// The stored seed is decrypted and turned into the current code by
			// AviasoTools.computeOTP right before submitting, which is why the device clock
			// matters.
			String sEncPW = savedData.getString("sSecret","");
			sOTP = obfs.decrypt(sEncPW);
			sOTP = AviasoTools.computeOTP(sOTP);

			sJs = "etOTP = document.getElementById('password');";
			sJs += "if (etOTP == null) {";
				sJs += "window."+jsInterface+".jsError('did not find etOTP');";
			sJs += "} else {";
				sJs += "etOTP.value = '" + sOTP + "';";
				sJs += "document.forms[0].submit();";
			sJs += "}";

			log("executing js otp login..");
			WebViewLoad(StaticTools.jsFunction(sJs));
		}
		else if(PHASE_STR.equals(PHASE_CHECK_PORTAL))
		{
            if(portal_html == null || portal_html.isEmpty())
            {
                SetErr("unable to read portal html code (isNull="+(portal_html==null)+", isEmpty="+portal_html.isEmpty()+")");
            }
            else
            {
                // A locked duty plan ends the run with the portal's notice instead of reading a
                // plan that may still change.
                if(portal_html.contains("Your duty plan is locked for editing by the crew planners and might change.")) {
                    SetErr("Portal Message: Your duty plan is locked for editing by the crew planners and might change.");
                }
                else
                {
                    Random rn = new Random();
                    if( rn.nextInt(3)==0 &&
                        portal_html.toLowerCase().contains("alex") && portal_html.toLowerCase().contains("examplemann"))
                    {
                        ArrayList<String> cheeseList = new ArrayList<String>() {{
                            add("Unsupported support library found not missing.");
                            add("Some (un)expect(ed) error(s) occured (not) to be expected.");
                            add("No error found.");
                            add("Unable: Not possible.");
                            add("Some sort of known error occured.");
                            add("Leaked out duty array index inside out of bounds");
                            add("Missing version state of mana data");
                            add("Couldn't find duty interface mojo ");
                            add("Pikatchu parser in trouble");
                            add("Unable to reconvert: encoded data already not there");
                            add("Error 0E:C007528\nPlease Press CTRL+ALT+DEL to restart.");
                        }};

                        SetErr(cheeseList.get(rn.nextInt(cheeseList.size())));
                    } else {
                        // The changes notice triggers a changes report; the absence of "No new
                        // messages." counts as new messages.
                        if (portal_html.contains("There are changes to your duty plan.")) {
                            log("we have changes");

                            bChanges = true;
                            SendNotifications(0);
                        }
                        if (!portal_html.contains("No new messages.")) {
                            // new messages
                            bMessages = true;
                            SendNotifications(1);
                        }
                    }
                    // The run moves on to the duty plan in both cases; the notices only produce
                    // reports.
                    SetNextPhase(PHASE_CHECK_DUTYPLAN);
                }
            }
		}
		else if(PHASE_STR.equals(PHASE_FLIGHT_INFO))
		{
            SendProgress("browsing flight info page..", 25, STATUS_WORKING);
            // Needs dutyViewURL, e.g. ".../cfg/leg/dutyView" becomes ".../cfg/leg/briefingView".
            WebViewLoad(dutyViewURL.replace("dutyView","briefingView"));
		}
		else if(PHASE_STR.equals(PHASE_CHECK_DUTYPLAN))
		{
            SendProgress("navigating to duty plan..", 20, STATUS_WORKING);
            // Loads the left menu with the duty group opened, e.g.
            // ".../cfg/leg/leftMenuView?operation=topSwitch&toggleSection=dutyGroup".
            WebViewLoad(dutyViewURL.replace("dutyView","leftMenuView?operation=topSwitch&toggleSection=dutyGroup"));
		}
		else if(PHASE_STR.equals(PHASE_PRINT_PDF))
		{
            if(bGround)
                SendProgress("requesting pdf schedule (ground)..", 25, STATUS_WORKING);
            else
                SendProgress("requesting pdf schedule..", 25, STATUS_WORKING);

            if(dutyViewURL!=null)
            {
                int iTimeFormat = savedData.getInt("load_pdf_print_timeformat",0);
                boolean bPrintCC = savedData.getBoolean("pdf_crewdetails",false);
                boolean bPrintHotel = savedData.getBoolean("pdf_hoteldetails",false);

                // With month "1", time format 0 and all flags false this yields
                // "...dutyView?popup=true&operation=print&netLineUserTlc=&month=1&time=0&ground=false&printCCDetails=false&printHotelDetails=false";
                // the reply arrives through the download listener.
                String url = dutyViewURL+"?popup=true&operation=print&netLineUserTlc=&month="+
                        sMonth+"&time="+
                        iTimeFormat+"&ground="+
						bGround+"&printCCDetails="+
                        bPrintCC+"&printHotelDetails="+
                        bPrintHotel;

                WebViewLoad(url);
            }
            else SetErr("no dutyView URL set: "+dutyViewURL);

		}
		else if(PHASE_STR.equals(PHASE_DUTYPLAN)) // load schedule here
		{
			// A plan is requested unless the month is "0" and CHECK_DUTYPLAN already captured the
			// page; month "-1" always posts, month "0" with a captured page goes straight to
			// processing.
			if ( sMonth.equals("0")==false || dp_html.isEmpty() ) {
                if(dutyViewURL!=null)
                {
                    if(bGround)
                        SendProgress("requesting duty plan (ground)..", 35, STATUS_WORKING);
                    else
                        SendProgress("requesting duty plan..", 35, STATUS_WORKING);

                    // For month "-1" the form body is "operation=show&month=-1", posted to
                    // dutyView, with ?ground=true added in ground mode.
                    String sPostData = "operation=show&month="+sMonth;

                    String loadURL = dutyViewURL;

                    if(bGround)
                        loadURL+="?ground=true";

                    WebViewPost(loadURL, sPostData);
                    log("executing duty plan navigation post..");
                }
                else SetErr("no dutyView URL set: "+dutyViewURL);

            }
            else SetNextPhase(PHASE_SAVE_SCHEDULE);
		}
		else if(PHASE_STR.equals(PHASE_SAVE_SCHEDULE))
		{
			SendProgress("processing..", 40, STATUS_WORKING);

            // The timestamp is taken just before parsing so every row of this run gets the same
            // value.
            timestamp = new Date().getTime();
            alDuties = myProcess.processHTML(dp_html, timestamp);
				
			if(alDuties==null || alDuties.size()<1)
				SetErr("Error during processing of duty schedule");
            else
            {
                if(bLoadDetails)
                {
                    // collect the duties that have a details command
                    alIndexes = new ArrayList<Integer>();
                    // Only rows whose command names browseFlightDetails or browseHotelDetails are
                    // queued for detail loading.
                    for(int i=0;i<alDuties.size();i++) {
                        String sCmd = alDuties.get(i)[SQL.alStructure.indexOf("command")];
                        if(sCmd.contains("browseFlightDetails") || sCmd.contains("browseHotelDetails"))
                        {
                            alIndexes.add(i);
                        }
                    }
                    SetNextPhase(PHASE_DETAILS);
                }
                else
                {
                    log("set phase: "+PHASE_LOGOUT);
                    SetNextPhase(PHASE_LOGOUT);
                }
            }
		}
		else if(PHASE_STR.equals(PHASE_DETAILS))
		{
			// Entered first with iCmd -1, which only requests the first detail; later passes
			// extract dt_html into the info column of the duty alIndexes[iCmd] points to.
			if(iCmd>=0 && dt_html!=null && !dt_html.isEmpty())
			{
                String sInfo = Process.extractDetails(dt_html);
                if(iCmd>=alIndexes.size())
                {
                    SetErr("an error occured when trying to fetch duty details:\n" +
                            "please send a screenshot to support@mail.example" +
                            "### UpdateServiceAVIASO ###" +
                            "\niCmd = "+iCmd+
                            "\nalIndexes.size() = "+alIndexes.size()+
                            "\nretry "+iRetryLoadDetails+
                            "\n#####################" +
                            "\n###  CSV DETAILS  ###\n"+sInfo+
                            "\n#####################");
                }
                else
                {
                    int index = alIndexes.get(iCmd);
                    String[] sData = alDuties.get(index);
                    sData[SQL.alStructure.indexOf("info")]=sInfo;
                    alDuties.set(index,sData);

                    // An incomplete crew table steps iCmd back so the increment below requests the
                    // same duty again: iCmd 4 with retry 0 becomes retry 1, iCmd 3, then 4 again.
                    // After two retries the counter resets and the run moves on.
                    if(sInfo.contains("incomplete crew table"))
                    {
                        log(iRetryLoadDetails>0 ? sInfo+" (retry "+iRetryLoadDetails+")" : sInfo);

                        if(iRetryLoadDetails<2) {
                            iRetryLoadDetails++;
                            iCmd--;
                        } else iRetryLoadDetails = 0;
                    } else iRetryLoadDetails = 0; // success or other error
                }
			}

			iCmd++;

			// Each detail page comes back through analyseHtml, which re-enters this phase, so the
			// loop runs one page per pass until alIndexes is exhausted.
			if(iCmd<alIndexes.size()) // more details to fetch
			{
                int index = alIndexes.get(iCmd); // fetch details

				String sCmd = alDuties.get(index)[SQL.alStructure.indexOf("command")];
				String sDate = alDuties.get(index)[SQL.alStructure.indexOf("details")];
                String sDate_X = alDuties.get(index)[SQL.alStructure.indexOf("date")];

				// Duties without a details label are named by their type in the progress text.
				if (sDate.isEmpty()) sDate = alDuties.get(index)[SQL.alStructure.indexOf("type")];

                if(iRetryLoadDetails>0)
                    sDate+=" (retry "+iRetryLoadDetails+")";


				// Details use the 60–90 % band: iCmd 5 of 20 gives 5/20×30 = 7.5, rounded to 8,
				// shown as 68 %.
				int iCurPhaseProg = Math.round((iCmd / (float) alIndexes.size())*30f);

				SendProgress("fetching details (" + (iCmd+1) + "/" + alIndexes.size() + ") for "+sDate+"..", 60 + iCurPhaseProg, STATUS_WORKING);


				// parse command into sPostData String
				String sPostData="";
				// Commands are "$"-separated key/value pairs starting with "operation".
				// String.split drops a trailing empty field, so
				// "operation$browseFlightDetails$id$" splits into 3 parts and is padded to 4,
				// giving "operation=browseFlightDetails&id=".
				String[] sSplit = sCmd.split("\\$");

				// a trailing '$' means an empty last value, which split drops
				if(sCmd.endsWith("$")){
					String[] tmp = new String[sSplit.length+1];
					System.arraycopy(sSplit, 0, tmp, 0, sSplit.length);
					tmp[sSplit.length]="";
					sSplit=tmp;
				}

				// The first key must be "operation" and the parts must pair up evenly, otherwise
				// the command cannot become a form body.
				if(!sSplit[0].equals("operation") || sSplit.length%2!=0)
				{
					SetErr("failed to extract details command: "+sCmd);
				}
				else
				{
                    log("fetching details (" + (iCmd+1) + "/" + alIndexes.size() + "): "+sDate );
                    int i;
                    int iLoops = (int)(sSplit.length/2);
                    for(i=0;i<iLoops;i++)
                    {
                        if(i>0) sPostData+="&";
                        sPostData+=sSplit[i*2]+"="+sSplit[i*2+1];
                    }

                    String loadURL = dutyViewURL;
                    if(loadURL!=null)
                    {
                        WebViewPost(loadURL, sPostData);
                        log("requesting details post..");
                    }
                    else SetErr("no dutyView URL set: "+dutyViewURL);
				}
			}
			else
			{
				log("all details loaded");
				SetNextPhase(PHASE_LOGOUT);
			}
		}
		else if(PHASE_STR.equals(PHASE_LOGOUT))
		{
			log("PHASE = log out");
			SendProgress("logout..", 90, STATUS_WORKING);

            // Needs dutyViewURL, e.g. ".../cfg/leg/dutyView" becomes ".../cfg/leg/logout"; the
            // page's confirmation dialog is accepted by MyChromeClient.
            WebViewLoad(dutyViewURL.replace("dutyView","logout"));
		}
		else if(PHASE_STR.equals(PHASE_SAVING_UP)) {


            log("PHASE = saving up");
            SendProgress("saving..", 95, STATUS_WORKING);

            // Saving needs at least one parsed duty; the write runs in SavingUpTask and
            // PHASE_FINISHED follows from its onPostExecute.
            if(alDuties==null || alDuties.isEmpty())
                SetErr("no duties extracted (empty duty array)");
            else {
                new SavingUpTask().execute();

            }
        }
		else if(PHASE_STR.equals(PHASE_FINISHED)) {
            SendProgress("finished.", 100, STATUS_FINISHED);
            onDestroy(STATUS_FINISHED);

        }
		else if(PHASE_STR.equals(PHASE_CANCELLED)) {
            SendProgress("cancelling..", 100, STATUS_CANCELLED);
            onDestroy(STATUS_CANCELLED);
        }

	}



	/**
	 * Fetches the printed PDF again over HTTPS with the WebView session cookie, saves it under
	 * DutyDroid/Rosters on external storage, records it in RostersSQL, then continues with
	 * PHASE_DUTYPLAN. Any failure text in errorstring ends the run in onPostExecute.
	 */
	private class DownloadPDF extends AsyncTask<Void, Integer, String>
	{
		protected String url;
		protected String contentDisposition;
		protected String mimetype;
		protected long contentLength;
		
		protected String absolutepath;
		protected String errorstring;
		protected String filename=null;
		protected boolean abort;

		Long lStart=null,lEnd=null;
		int iDays=0;
		
		/**
		 * Data holds url, content disposition, mime type and length as text, in the order built by
		 * the download listener.
		 */
		public DownloadPDF ( String[] Data ) 
		{
			url = Data[0];
			contentDisposition = Data[1];
			mimetype = Data[2];
			contentLength = Long.parseLong(Data[3]);
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			errorstring = "";
			abort = false;

            TimeTools tt = new TimeTools(mCtx);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HHmm");
            sdf.setTimeZone(TimeTools.outputTimeZone);

            String sDate = sdf.format(new Date().getTime())+TimeTools.outputTimeAppendix;

            // start and end of the requested month
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeTools.outputTimeZone);
            int iYear = cal.get(Calendar.YEAR);
            int iMonth = cal.get(Calendar.MONTH) + Integer.parseInt(sMonth);
            cal.setTimeInMillis(0);
            cal.set(iYear, iMonth, 1, 0, 0, 0);
            lStart = cal.getTimeInMillis();
            iDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(iYear, iMonth + 1, 1, 0, 0, 0);
            lEnd = cal.getTimeInMillis();

            tt.Long2ddMMyyyyHHmmss_Z(lStart);
            tt.Long2ddMMyyyyHHmmss_Z(lEnd);

            // take the file name from the Content-Disposition header
            Matcher matcher = Pattern.compile("filename=\"([^\\.]+?)(\\.[^\"]+?)\"").matcher(contentDisposition);
            boolean bHistory = savedData.getBoolean("pdf_history_enabled", false);

            if(matcher.find())
            {
                if(bHistory)
                    filename = matcher.group(1) + " (" + sDate + ")" + matcher.group(2);
                else
                    filename = matcher.group(1) + matcher.group(2);
            }
            else
            {
                log("error extracting filename!");
                filename = "unknown file name (" + sDate + ")";
            }
            // Keeps only the last path element, so the file always lands in the Rosters directory.
            filename = new File(filename).getName();
		}
		
		
		protected void onProgressUpdate(Integer... downloaded)
		{
			float bytes_per_progress=1000f;
			
			for (int progress : downloaded)
			{
				int KB1 = Math.round (progress  / bytes_per_progress);
				int KB2 = Math.round (contentLength / bytes_per_progress);
			}
		}

		@Override
		protected String doInBackground(Void... urls)
		{
			// A missing name leaves errorstring set, and onPostExecute ends the run.
			if(filename==null || filename.isEmpty() )
			{
				errorstring += "PDF Roster Download\r\n";
				errorstring += "- Could not extract file name.\r\n";
			}
			else
			{
				int iTotalDownloaded=0;
				
				File file=null;
				HttpsURLConnection urlConnection = null;
				FileOutputStream fileOutput = null;
				InputStream inputStream = null;
				
				try
				{
					publishProgress( iTotalDownloaded );
	
					String sMediaState = Environment.getExternalStorageState();
					if (!Environment.MEDIA_MOUNTED.equals(sMediaState))
					{
						errorstring += "PDF Roster Download\r\n";
						errorstring += "- Media Error: "+ sMediaState +"\r\n";
					}
					else
					{	
						File path = new File(Environment.getExternalStorageDirectory().toString()+"/DutyDroid/Rosters/");
						path.mkdirs();
						file = new File(path,filename);
						absolutepath = file.getAbsolutePath();
						
						if(file.exists()) log("overwriting file: "+absolutepath);
						
							URL url = null;
							url = new URL(this.url);
							
							String sProto = url.getProtocol();
							String sHost = url.getHost();
							String sFullHost = sProto+"://"+sHost;
							// The cookie for scheme and host carries the WebView's logged-in
							// session to this separate connection.
							String sCookie = cookieManager.getCookie(sFullHost);
							
							urlConnection = (HttpsURLConnection) new URL(this.url).openConnection();
			            	urlConnection.setRequestProperty("Cookie", sCookie);
			            	
			            	if(Build.VERSION.SDK!=null && Build.VERSION.SDK_INT > 13)
			            		urlConnection.setRequestProperty("Connection", "close");
			            	
			            	urlConnection.setRequestProperty("Accept-Encoding", "identity");
			            	urlConnection.setRequestProperty("User-Agent", sUserAgent); 
							urlConnection.connect();
									 
							
							
							// Only HTTP 200 writes a file and a roster entry; any other code
							// leaves errorstring empty, so the run continues to the duty plan
							// without a PDF.
							if (urlConnection.getResponseCode() == 200) // HTTP_OK 
							{
								fileOutput = new FileOutputStream(file);
								inputStream = urlConnection.getInputStream();
								int totalSize = urlConnection.getContentLength();
								byte[] buffer = new byte[1024];
								int bufferLength = 0;
								
								log("### ### ### ### ### ###");
								log("=>Bytes2Download: "+totalSize );
								log("=>contentLength: "+contentLength );
								
								if((int) contentLength == totalSize )
									log("same same");
								else
									log("not same");
								log("### ### ### ### ### ###");
								
								// Copies in 1 KB blocks until the stream ends or abort is set,
								// counting bytes for the roster record.
								while 	((bufferLength = inputStream.read(buffer)) > 0 && abort == false ) 
								{
									fileOutput.write(buffer, 0, bufferLength);
									iTotalDownloaded += bufferLength;
									publishProgress(iTotalDownloaded);
								}
									
								inputStream.close();
								fileOutput.close();

								// Save Roster to SQL
								RostersSQL sql = new RostersSQL(mCtx);
								// Stores name, month range, day count, bytes written, mime type
								// and the current time as the roster entry.
								sql.addRoster(filename,lStart,lEnd,iDays,iTotalDownloaded,mimetype,new Date().getTime());
								sql.close();
							}

					} // Media checked
					
				} 
				catch (MalformedURLException e) 
				{
					errorstring += "PDF Roster Download\r\n\r\n";
					errorstring += "- MalformedURLException: "+ e.toString()+"\r\n";
					errorstring += "\r\n";
					errorstring += "- Cause: "+ e.getCause()+"\r\n";
					errorstring += "\r\n";
					errorstring += "- Message: "+ e.getMessage()+"\r\n";
					
					e.printStackTrace();
				} 
				catch (Exception e) 
				{
					errorstring += "PDF Roster Download\r\n\r\n";
					errorstring += "- Exception: "+ e.toString()+"\r\n";
					errorstring += "\r\n";
					errorstring += "- Cause: "+ e.getCause()+"\r\n";
					errorstring += "\r\n";
					errorstring += "- Message: "+ e.getMessage()+"\r\n";
					
					e.printStackTrace();
				}
				finally
				{
					try { if(inputStream!=null) inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
					try { if(fileOutput!=null) fileOutput.close(); } catch (IOException e) { e.printStackTrace(); }
					try
					{
						urlConnection.disconnect();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			return absolutepath;
		}
		
		/**
		 * Runs on the main thread: an error adds a hint about turning off the PDF option and ends
		 * the run; otherwise the duty plan is requested next.
		 */
		@Override
		protected void onPostExecute(String pathToFile) 
		{
			super.onPostExecute(pathToFile);
			 
			if( !errorstring.isEmpty() )
			{
				log("Error downloading file:\r\n"+errorstring);
				errorstring+="\r\n->If the problem persists, you can disable the 'Load PDF Dutyplan' option in the DutyDroid Settings Menu to skip this step.";
                SetErr(errorstring);
			}
			else if(abort == true)
			{
				log("Download cancelled");
			} 
			else
			{
				log("File saved to:\r\n"+pathToFile);
                SetNextPhase(PHASE_DUTYPLAN);
			}		
		}
	}

    // ####################
    // ### SAVING UP



    private class SavingUpTask extends AsyncTask<Void, Integer, Long>
    {
        @Override
        protected Long doInBackground(Void... longs)
        {
            mySQL = new SQL(mCtx);
            int i,j;
            for(i=0;i<alDuties.size();i++)
            {
                String[] sArr =alDuties.get(i);
                // Null and whitespace-only cells become "" before createCV builds the row values;
                // rows for which createCV returns null are skipped.
                for (j = 0; j < sArr.length; j++) {
                    publishProgress(j);
                    if(sArr[j]==null)     // hack
                        sArr[j]="";
                    else if(sArr[j].matches("\\s+")) // hack: checks if only whitespaces
                        sArr[j]="";
                }

                // put current duty
                ContentValues cv = mySQL.createCV(sArr);
                if(cv!=null) mySQL.putDuty(cv);
            }

            log("duties put to sql.");
            int iDeletedRows = mySQL.deleteDuties(timestamp);
            log("## deleted: "+iDeletedRows+" ###");

            log("# # #  CONFIRM_CHANGES_POSSIBLE LOG  # # #");
            log(mySQL.sChangesLog);
            log("# # # # # # # # # # # # #");

            mySQL.close();

            return 0l;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
        }

        @Override
        protected void onPostExecute(Long result)
        {
            sp_editor.putLong("timestamp",timestamp);
            sp_editor.commit();

            SetNextPhase(PHASE_FINISHED);
        }

    }

	// ################################################################

    public void log(final String msg)
    {
        // All messages go to the app's shared log under the UpdtAVIASO tag.
        Activity_Main.writelog(LOG_TAG, msg);
    }

    /**
     * Implemented by the host Context; receives the final Bundle with "PHASE" and the service
     * status.
     */
    public interface UpdateAviasoListener {
        void onUpdateAviasoListener(Bundle b);
    }

    /**
     * Reads a text file under DutyDroid/ on external storage, adding '\n' after each line, the
     * last one included; a missing file or a read error returns "" (errors also show a Toast).
     */
    String loadfile(String filename)
    {
        File file;
        String sPath = Environment.getExternalStorageDirectory().toString()+"/DutyDroid/";
        file = new File (sPath+filename);

        if(file.exists()==false) return "";

        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new FileReader(file));

            StringBuilder sb = new StringBuilder("");

            String line = "";
            while((line=rd.readLine())!=null)
            {
                sb.append(line).append('\n');
            }

            return sb.toString();
        }
        catch(FileNotFoundException ex)
        {
            Toast.makeText(mCtx, "FileNotFoundException :(", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
        catch(IOException ioex)
        {
            Toast.makeText(mCtx, "IOException :(", Toast.LENGTH_LONG).show();
            ioex.printStackTrace();
        }
        finally
        {
            if(rd!=null) try { rd.close(); } catch(IOException e) { e.printStackTrace(); }
        }

        return "";
    }
	
}
