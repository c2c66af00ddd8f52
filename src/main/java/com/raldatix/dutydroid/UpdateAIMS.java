/*
 * Fetches a crew schedule from an e-Crew server and saves it, in one run per instance. run reads
 * preferences and the start bundle, checks the inputs, and sets up the WebView, the cookie stores
 * and the user agent. It then calls SetNextPhase, which issues the request for the current phase.
 * Each finished page comes back through onPageReallyFinished and jsInterface.getHTML, or through
 * RunHttpsURLConnection.onPostExecute, and reaches analyseHtml, which sorts it into sPageType and
 * chooses the next phase or an error. Portal logins branch off into ewgContinue with
 * ewgSetNextPhase, ezy_continue, qatar_continue and dhlloginMFA, and injected scripts report back
 * through the bridge registered as jsUpdate. A run ends in onDestroy, reached through the finished
 * or cancelled phases, through SetErr, or through the screenshot task.
 */
package com.raldatix.dutydroid;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import androidx.core.content.ContextCompat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.raldatix.dutydroid.aims.AimsTools;
import com.raldatix.dutydroid.aims.ProcessMain;
import com.raldatix.dutydroid.tools.NotificationUtils;
import com.raldatix.dutydroid.tools.ProcessTops;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one AIMS e-Crew roster update. It reads the settings, checks the inputs and sets up a
 * WebView, then steps through named phases held in PHASE_STR.
 * <p>
 * Phase state machine that drives the login, schedule request, download, processing and
 * logout steps, plus helpers that read the AIMS version and charset from a page. PHASE_STR names
 * the current step, and each page load re-enters the matching handler: analyseHtml, or a portal
 * handler that picks the next step. They move to the next phase through SetNextPhase or stop
 * with SetErr. Progress is tracked in the fields below plus the static PHASE_STR and ERR_STR.
 * <p>
 * A run goes through either a WebView or plain URL connections, chosen by
 * bUseUrlCon. It reports progress by broadcast, shared preferences, the home-screen widget and
 * notifications.
 */
public class UpdateAIMS {

	/**
	 * Implemented by the Context handed to the constructor, if at all. onDestroy passes it a
	 * bundle holding the final PHASE_STR under "PHASE" and the end status under SERVICE_STATUS.
	 */
	public interface UpdateAimsListener {
		void onUpdateAimsListener(Bundle bundle);
	}

	static final String LOG_TAG = "UpdtAIMS";
	/**
	 * Every injected script calls window.jsUpdate.* through literal text rather than through this
	 * constant, so the name registered in run and the names inside the scripts must stay equal.
	 */
	static final String jsInterface = "jsUpdate";	//interface for js
	/**
	 * onPageReallyFinished's script sends this literal text plus document.location when readyState
	 * is not "complete". analyseHtml tests the same literal with startsWith, and its log uses
	 * substring(20), which skips exactly this 20-character prefix, space included.
	 */
	static final String jsDocLoadedIncomplete = "DocLoadedIncomplete ";

	/**
	 * checkAimsPortalMainPage searches the lowercased main page for both texts preceded by trim(",
	 * and analyseHtml searches for the first one as it stands to detect
	 * HTML_AIMS_PORTAL_PENDING_MESSAGES.
	 */
	static final String AIMS_STR_ACKNOWLEDGE_MESSAGE = "You must acknowledge message before proceeding";
	static final String AIMS_STR_ACKNOWLEDGE_NOTIFICATIONS = "please acknowledge your notifications prior being able to view your next duty";

	// identifiers of the detected html pages
	static final String HTML_ABOUT_BLANK = "HTML_ABOUT_BLANK";
	/**
	 * Page kinds that analyseHtml writes into sPageType. The classifier and every handler compare
	 * against string literals with the same text, not against these constants, so changing a value
	 * here alone changes no comparison.
	 */
	static final String HTML_AIMS_MAIN_LOGIN = "HTML_AIMS_MAIN_LOGIN";
	static final String HTML_AIMS_PORTAL_MAIN_PAGE = "HTML_AIMS_PORTAL_MAIN_PAGE";
	static final String HTML_AIMS_REQUEST_SCHEDULE = "HTML_AIMS_REQUEST_SCHEDULE";
	static final String HTML_AIMS_DETAILED_SCHEDULE = "HTML_AIMS_DETAILED_SCHEDULE";
	static final String HTML_AIMS_DETAILED_SCHEDULE_INCOMPLETE = "HTML_AIMS_DETAILED_SCHEDULE_INCOMPLETE"; 
	static final String HTML_AIMS_PORTAL_PENDING_MESSAGES = "HTML_AIMS_PORTAL_PENDING_MESSAGES"; 
	static final String HTML_CHANGE_PASSWORD = "HTML_CHANGE_PASSWORD"; 
	static final String HTML_AIMS_PDF_SCHEDULE = "HTML_AIMS_PDF_SCHEDULE";
	static final String HTML_AIMS_LOGIN_PRELOAD_TOW = "HTML_AIMS_LOGIN_PRELOAD_TOW";
	static final String HTML_SERVER_ERROR = "HTML_SERVER_ERROR";
	static final String HTML_MS_FOREFRONT_LOGIN = "HTML_MS_FOREFRONT_LOGIN";
	static final String HTML_NETSCALER_GATEWAY = "HTML_NETSCALER_GATEWAY";
	static final String HTML_401_AUTHORIZATION_REQUIRED = "HTML_401_AUTHORIZATION_REQUIRED";
    static final String HTML_SERVICE_UNAVAILABLE = "HTML_SERVICE_UNAVAILABLE";

	/**
	 * HTML_ERR is kept only for a null or empty page. HTML_UNKNOWN is the fallback when no test
	 * matches. HTML_INCOMPLETE marks the DocLoadedIncomplete reply.
	 */
	static final String HTML_ERR = "HTML_ERR";
	static final String HTML_LOGIN_FAILED = "HTML_LOGIN_FAILED";
    static final String HTML_UNKNOWN = "HTML_UNKNOWN";
    static final String HTML_INCOMPLETE = "HTML_INCOMPLETE";
    static final String HTML_PLEASE_WAIT = "HTML_PLEASE_WAIT";
	/**
	 * Static, so every instance shares and overwrites the same error text. SetErrIfNoChange raises
	 * its timeout only while this is still empty. Once it is non-empty, every later analyseHtml call
	 * classifies and logs the page but changes no phase.
	 */
	static  String ERR_STR = "";

    /**
     * Paths relative to the e-Crew root in sBaseURL or sPortalURL. The request code writes literal
     * copies of them, for example the login POST to sBaseURL + "/wtouch/wtouch.exe/verify".
     */
    static final String URL_AIMS_LOGIN_PAGE_CHECK = "/wtouch/wtouch.exe/index?MAC=";
    static final String URL_AIMS_LOGIN_WTOUCH = "/wtouch/wtouch.exe";
    static final String URL_DHL_LOGIN_PAGE = "/tmindex.html";
	
	static final String URL_MAIN_PAGE_GET = "/wtouch/perinfo.exe/index";
	static final String URL_LOGOUT_POST = "/wtouch/perinfo.exe/AjAction";
	static final String URL_LOGIN_POST = "/wtouch/wtouch.exe/verify";
    static final String URL_SCHEDULE_REQUEST = "/wtouch/perinfo.exe/crwsche";
    static final String URL_DETAILS_SCHEDULE_POST = "/wtouch/perinfo.exe/crwsche";
    static final String URL_SCHEDULE_DOWNLOAD = "/rep/";
    static final String URL_SCHEDULE_DOWNLOAD_WAMIN1BODY = "/wtouch/perinfo.exe/waMin1Body";
	static final String URL_AIMS_LOGIN_CONTAINS = "/wtouch/wtouch.exe/index?";
	/**
	 * MAC=0 and MAC=2 are the desktop and mobile login variants. The load_aims_portal phase
	 * requests the MAC=0&VER=1 form.
	 */
	static final String URL_AIMS_LOGIN_DESKTOP = URL_AIMS_LOGIN_CONTAINS+"MAC=0&VER=1";
	static final String URL_AIMS_LOGIN_MOBILE = URL_AIMS_LOGIN_CONTAINS+"MAC=2&VER=1";
	

	/**
	 * Built once in run and reused for the WebView, for popup windows opened by onCreateWindow,
	 * for every RunHttpsURLConnection request and for the PDF download.
	 */
	String sUserAgent;
	/**
	 * The WebView's cookie store. loadQatarPDF copies its cookies for the report host onto a
	 * separate HttpsURLConnection, so that request runs in the logged-in session.
	 */
	android.webkit.CookieManager cookieManager;
	/**
	 * Status values sent under SERVICE_STATUS. SendProgress handles "finished", "error" and
	 * "cancelled" as run endings, while "process_error" is only reported.
	 */
	public final static String SERVICE_STATUS = "service_status";
	public final static String STATUS_UNDEFINED = "undefined";
    /**
     * The text is sent exactly as written by SendNotifications(3), so receivers must match this
     * exact string.
     */
    public final static String STATUS_NEWROSTERPERIOD = "new roster perios";
    public final static String STATUS_MUSTACKNOWLEDGENEWMESSAGES = "must acknowledge new messages";
    public final static String STATUS_MESSAGES = "messages";
	public final static String STATUS_CHANGES = "changes";
    public final static String STATUS_CONFIRMATION_COMPLETE = "confirmation complete";
    public final static String STATUS_WORKING = "working";
	public final static String STATUS_ERROR = "error";
    public final static String STATUS_PROCESS_ERROR = "process_error";
    public final static String STATUS_FINISHED = "finished";
    public final static String STATUS_CANCELLED = "cancelled";
    /**
     * Keys used both as broadcast extras and as preference keys by SendProgress.
     * PROGRESS_PUBLISHED is reset to false on every progress message.
     */
    public final static String PROGRESSMSG = "progressmsg";
    public final static String PROGRESS = "progress";
    public final static String PROGRESS_TIME = "lProgressTime";
    public final static String PROGRESS_PUBLISHED = "progress_published";
    /**
     * Kinds passed to SendNotifications, which tests the literal numbers 0, 2, 3 and 4 rather than
     * these names.
     */
    static final int NOTIFICATION_ID_CHANGES = 0;
    static final int NOTIFICATION_ID_NEWMESSAGES = 2;
    static final int NOTIFICATION_ID_NEWROSTERPERIOD = 3;
    static final int NOTIFICATION_ID_PLEASEACKNOWLEDGEMESSAGE = 4;
	/**
	 * Action for every progress broadcast. qatar_continue also sends it with
	 * PROGRESS_MFA_CODE_REQUIRED set to true to ask for a passcode.
	 */
	public final static String PROGRESS_BROADCAST = "com.raldatix.dutydroid.updateservicereceiverAIMS";
	public final static String PROGRESS_MFA_CODE_REQUIRED = "com.raldatix.dutydroid.mfa_code_required";
	/**
	 * Both the action and the extra key of the broadcast that carries an entered passcode back.
	 * The receiver listens for it only while the ICAO_QATAR flow waits for a code.
	 */
	public final static String MFA_CODE_ENTERED_BROADCAST = "com.raldatix.dutydroid.mfa_code_entered_broadcast";

	static final String STR_AIMS_VER_UNKNOWN = "n/a";


	// attributes
	int iProgress = 0;
	/**
	 * URL of the last finished page. It is written by onPageFinished in WebView mode and by
	 * RunHttpsURLConnection in connection mode, and the countdown timers compare it with a
	 * snapshot.
	 */
	String sCurURL = "";
	/**
	 * HTML of the last page. getHTML and RunHttpsURLConnection store it, and SetErr dumps it to
	 * lastFileOnError.htm.
	 */
	String sCurHtml = "";
    /**
     * Holds "1" for local station, "3" for local base, and any other value, such as "2", for UTC,
     * following the mapping run logs. request_schedule sets it to "2" when it fetches the UTC
     * copy.
     */
    String sTimes_Format;
    private UpdateAimsListener callback;
    /**
     * True once the check_notif_btn script found the acknowledge button. It gates the
     * acknowledge_changes phase and the text of the changes notification.
     */
    boolean bNotifBtn;
    /**
     * When true, WebViewLoad and WebViewPost go through RunHttpsURLConnection, so no JavaScript
     * runs and every script-based step is replaced or refused.
     */
    boolean bUseUrlCon = false;
    /**
     * Read from the start bundle key "sPassword" only on a normal start. The ICAO_EUROWINGS login
     * appends it to the portal password.
     */
    String sTokenCode;
    /**
     * Once true, SetNextPhase replaces any requested phase with "cancelled", and analyseHtml stops
     * routing pages.
     */
    boolean cancelled = false;
    /**
     * Start time of the run. SendProgress subtracts it to get the duration it reports at the end.
     */
    long lUpdateTime;
    
    Context mCtx;
    /**
     * Number of days as text, for example "30". saveDetailedSchedule and loadQatarPDF parse it
     * with Integer.parseInt, so a non-numeric value throws there.
     */
    String sDays;
    boolean bAutoStart;
    boolean bWant2UseUrlCon = false;
    /**
     * Both are read from preferences in run, for ICAO_QATAR only. PDF loading takes priority, and
     * event details follow after the PDF or run alone.
     */
    boolean bQtrLoadRosterPdf = true;
    boolean bQtrLoadEventDetails = true;//Qatar: if activated, load event details
    boolean bLoadFlightBriefing;
    /**
     * Keeps SendNotifications from broadcasting "you have changes.." more than once per run.
     */
    boolean bChanges;
    /**
     * Needed for the captcha case in ezy_continue. Without it, a login that needs a captcha ends
     * in an error.
     */
    boolean bLiveUpdate = false;
    String sCal1;			// local date in a readable format
    String sCal1_utc;		// utc date in a readable format
    

	/**
	 * Set when the portal main page text mentions changes. SendNotifications combines it with
	 * bNotifBtn to word the changes notification.
	 */
	boolean bChangesText;
    /**
     * Tells SendNotifications whether a missing button means the button was looked for and not
     * found, or was never looked for.
     */
    boolean bNotifBtnChecked;
    boolean bPortalChecked;
    /**
     * Also cleared by onJsConfirm once a dialog has been accepted, so at most one acknowledgement
     * dialog is confirmed per run.
     */
    boolean bConfirmChanges; // true => confirm to accept schedule changes.
    /**
     * Set by check_bottomFrame. It chooses between reading the schedule from the bottom frame and
     * loading sScheduleURLfromHtml in download_schedule and refetch_schedule.
     */
    boolean bBottomFrameFound;
    boolean bWidgetStart;
    
	SQL mySQL;
	SharedPreferences savedData;
	SharedPreferences.Editor sp_editor = null;
	/**
	 * Only one reaction timer is held. SetWebViewReactionCountDownTimer cancels the previous one
	 * before it starts a new one.
	 */
	CountDownTimer cdtWebViewReaction = null;
	/**
	 * Created for ICAO_QATAR only. jsDutyBlocks adds each duty block to it, and SavingUpTask
	 * parses the result, so other airlines must not reach those calls.
	 */
	ProcessTops myProcessTops;
	WebView mWebView;
	TimeTools myTimeTools = null;
	NotificationUtils mNotificationUtils = null;
	Notification progNotificaiton = null;
	/**
	 * Installed in run as the process-wide default CookieHandler. Every HttpURLConnection in the
	 * process, RunHttpsURLConnection included, therefore shares its cookies, which are kept apart
	 * from the WebView store.
	 */
	CookieManager UrlConCookieManager;

	
	String sPortalID = "";
	String sPortalPassword = ""; //encrypted password as from login screen
	String sCrewID = "";
	String sPassword = "";
	String sAirline = "";
	/**
	 * Root of the e-Crew server. run sets it to null for airlines with a portal login, and later
	 * steps derive it: analyseHtml from the first /wtouch/ URL, ewgContinue from the "$$" URL, and
	 * ezy_continue from the portal link.
	 */
	String sBaseURL = "";
	String sPortalURL = "";
	/**
	 * Last classification made by analyseHtml, or by qatar_continue for ICAO_QATAR pages.
	 * SetNextPhase reads it to choose the JavaScript login over the POST login.
	 */
	String sPageType = "";
	/**
	 * sScheduleURLfromHtml comes from the schedule request page. sScheduleURLfromBottomFrame comes
	 * from the check_bottomFrame callback, which prefers the saved quick-frame location.
	 */
	String sScheduleURLfromHtml = null;
	String sScheduleURLfromBottomFrame = null;
	String sAIMSver = STR_AIMS_VER_UNKNOWN;
	String sAimsVersionDate = "n/a";
	/**
	 * Read from the first page analysed in a run and then only logged.
	 */
	String sCharset = null;
	/**
	 * Allows exactly one reload of an incomplete page, and one retry of the portal load after a
	 * logout URL. A second failure ends the run.
	 */
	boolean bRetryLoading = false;		// true if retry load current page URL
	/**
	 * Allows one new schedule request after a server error. Its use is counted in the
	 * SCHEDULE_REQUEST_RETRIES preferences.
	 */
	boolean bRetryRequestSchedule = false;
	boolean bScheduleUTC = false;		// true if e-Crew schedule is saved in UTC 
	boolean bExtraRunUTC = false;		// true if extra update with UTC after local update
	/**
	 * URL whose onPageFinished arrived before progress reached 100. onProgressChanged completes it
	 * once the same URL reaches 100, and null means nothing is pending.
	 */
	String bWvFinishedButIsNot = null;
	/**
	 * Allows one attempt per run to log out an already active session.
	 */
	boolean bLogoutActiveSessionSend = false;
	/**
	 * -1 means no WebView progress yet, which sits outside the 0..100 range that WebView reports.
	 * It is shown in the catching progress text.
	 */
	int iWvProgress = -1;
	/**
	 * Set for ICAO_LATAM. The first phase is then login_aims_portal, which posts the credentials
	 * without loading the login page first.
	 */
	boolean bSkipLoadAimsPortalAndDoDirectLogin = false;
	boolean bSkipLogout = false;
	/**
	 * WebViewLoadWithHeader refuses to load and calls SetErr while this is null.
	 */
	Map<String, String> MsForefrontHeader = null;
	boolean AimsLoginDebug = true; //also writes the log to a session log file
	/**
	 * Set by checkAimsPortalMainPage when the crew name matches its list. The saving_up phase then
	 * calls randError before it parses.
	 */
	boolean bUserRev1s = false;

	
	// phases
	public final static String PHASE_INIT = "init";
	/**
	 * Phase names held in PHASE_STR. SetNextPhase and analyseHtml compare against literal copies
	 * of these values, and names and values differ in places: PHASE_LOAD_AIMS_LOGIN is
	 * "load_aims_portal" and PHASE_SAVE_SCHEDULE is "processing_schedule".
	 */
	public final static String PHASE_CANCELLED = "cancelled";
	/**
	 * SetNextPhase reloads the current URL for any phase that starts with this 7-character prefix,
	 * and analyseHtml removes it again with substring(7) before it routes the result.
	 */
	public final static String PHASE_PREFIX_RELOAD = "RELOAD_";
    public final static String PHASE_DOWNLOAD_SCHEDULE = "download_schedule";
	public final static String PHASE_SAVE_SCHEDULE = "processing_schedule";
    public final static String PHASE_CHECK_DATE_FORMAT = "check_date_format";
	public final static String PHASE_LOAD_AIMS_LOGIN = "load_aims_portal";
	public final static String PHASE_LOGIN_AIRLINE_PORTAL = "login_airline_portal";
	public final static String PHASE_LOGIN_AIMS_REDIRECT = "login_aims_redirect";
	public final static String PHASE_GET_BOTTOMFRAME = "get_bottomFrame";
    public final static String PHASE_ACKNOWLEDGE_CHANGES = "acknowledge_changes";
	public final static String PHASE_CONFIRMATION_COMPLETE = "confirmation_complete";
    public final static String PHASE_FLIGHT_INFO = "flight_info";
    public final static String PHASE_CHECK_NOTIF_BTN = "check_notif_btn";
    public final static String PHASE_SAVING_UP = "saving_up";
    public final static String PHASE_REQUEST_SCHEDULE = "request_schedule";
    public final static String PHASE_REQUEST_SCHEDULE_UTC = "request_schedule_utc";
    public final static String PHASE_REFETCH_SCHEDULE = "refetch_schedule";
	public final static String PHASE_FINISHED = "finished";
	public final static String PHASE_LOAD_AIMS_PORTAL_MAIN = "load_aims_portal_main_page";
	public final static String PHASE_LOAD_CHECK_DATE_FORMAT = "load-check_date_format";
	public final static String PHASE_LOGOUT_ACTIVE_SESSION = "logout_active_session";
	public final static String PHASE_LOGIN_AIMS_PORTAL = "login_aims_portal";
	public final static String PHASE_LOAD_AIRLINE_PORTAL = "load_airline_portal";
	public final static String PHASE_LOGOUT = "aims_logout";
	
	// Qatar and DHL phases
	public final static String PHASE_QTR_WAIT4MFA = "wait4mfa_qtr";
	/**
	 * Phases of the ICAO_QATAR and ICAO_DHL_MFA flows. The QATAR_LOGIN and QATAR_LOAD_EVENTS
	 * values contain spaces, and code compares them as written.
	 */
	public final static String PHASE_QTR_LOGIN_SUCCESSFUL = "qatar_login_successful";
	public final static String PHASE_DHL_WAIT4MFA = "wait4mfa_dhl";
	public final static String PHASE_DHL_LOGIN_REDIRECT = "login_redirect_dhl";
	public final static String PHASE_QATAR_LOGIN = "qatar login";
	public final static String PHASE_QATAR_LOAD_EVENTS = "qatar load events";

    /**
     * Instance fields whose values equal their names. ewgContinue and ewgSetNextPhase use these
     * two literals for the ICAO_EUROWINGS steps.
     */
    final String PHASE_LOAD_NETLINE = "PHASE_LOAD_NETLINE";
	final String PHASE_NETLINE_CLICK_DUTY_PLAN = "PHASE_NETLINE_CLICK_DUTY_PLAN";

    /**
     * Static and shared by all instances; onDestroy returns this value under "PHASE". Branches
     * compare exact strings, so a misspelt phase name matches nothing. The WebView reaction timers
     * compare this phase, together with sCurURL and sCurHtml, to decide whether anything has moved
     * on.
     */
    static String PHASE_STR = PHASE_INIT;

	/**
	 * Detailed schedule HTML from download_schedule or refetch_schedule. processing_schedule
	 * writes it to the file and, for UTC, to the AimsRosterUTC preference.
	 */
	String dp_html = null;
	/**
	 * Set from the first page classified as the portal main page, and stored lowercased by
	 * checkAimsPortalMainPage. A non-null value means the main page was seen, which lets
	 * load_aims_portal_main_page skip a reload.
	 */
	String portal_html = null;

	/**
	 * One-shot guards for ezy_continue, so the login submit, the role dialog and the forced portal
	 * load each happen at most once per run.
	 */
	boolean bEzyPortalLoginSubmitted = false;
	boolean bEzyRoleDialogSubmitted = false;
	boolean bEzyPortalForceLoaded = false;
	LinkedHashMap<String, String> lhmHTML = new LinkedHashMap<>();
	/**
	 * One-shot guards for qatar_continue, so the login post and each script injection run once
	 * even when the same page is reported again.
	 */
	boolean bLoginPost_QTR = false;
	boolean bNavMyRoster_QTR = false;
	boolean bLoadDetailsInjected_QTR = false;
	/**
	 * Passcode received by the broadcast receiver. The wait4mfa_qtr step submits it only when it
	 * is non-empty.
	 */
	String sPassCode = "";
	/**
	 * Guards unregisterMfaReceiver, because unregistering a receiver that is not registered throws
	 * on Android.
	 */
	boolean bMfaReceiverRegistered = false;
	boolean bOverrideSslError = false; // the error dialog's certificate override, taken for this run

	// receives the entered MFA code as well as cancel and error requests
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		// Receives the passcode, cancel and error broadcasts registered by qatar_continue. A
		// non-empty code resumes the ICAO_QATAR flow with the current page. An empty one ends the
		// run.
		@Override
		public void onReceive(Context context, Intent intent) {
			log("BroadcastReceiver - onReceive");
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(MFA_CODE_ENTERED_BROADCAST)) {
					sPassCode = extras.getString(MFA_CODE_ENTERED_BROADCAST);
					if (sPassCode != null && !sPassCode.isEmpty()) {
						// PHASE_STR is wait4mfa_qtr at this point, so qatar_continue unregisters
						// this receiver and injects the code into the passcode form.
						qatar_continue(sCurURL, sCurHtml);
					} else {
						SetErr("enteres passcode is invalid");
					}
				} else if (extras.containsKey(STATUS_CANCELLED)) {
					SetNextPhase(PHASE_CANCELLED);
				} else if (extras.containsKey(STATUS_ERROR)) {
					String sErr = extras.getString(STATUS_ERROR);
					SetErr(sErr);
				}
			}
		}
	};
	
	// Constructor
	public UpdateAIMS(Context cCtx) {
		// Stores the context and uses it as the listener when it implements UpdateAimsListener.
		// Otherwise callback stays null, and onDestroy reports to no one.
		mCtx = cCtx;
		try {
			callback = (UpdateAimsListener) cCtx;
		} catch (ClassCastException e) {
			// the context does not listen for results
		}
	}

	/**
	 * Must be called before run, because SendProgress posts its progress notification through
	 * mNotificationUtils without a null check. Clearing mWebView makes run create a new WebView.
	 */
	void onCreate() {
		mNotificationUtils = new NotificationUtils(mCtx);
		mNotificationUtils.cancelAll();
		progNotificaiton = mNotificationUtils.putUpdateProgressNotification("starting..", 0);
		mWebView = null;

	}

    /**
     * The single end point of a run, called by the finished and cancelled phases, by SetErr and by
     * takeScreenshotTask. It unregisters the passcode receiver, removes the progress notification
     * and notifies the listener.
     */
    void onDestroy(String sMyStatus) {
		log("# onDestroy");
		unregisterMfaReceiver();
    	if (mNotificationUtils != null) mNotificationUtils.cancelProgressNotification();

		Bundle returnBundle = new Bundle();
		// The phase at the time of ending: "finished", "cancelled", or on error the phase that
		// failed.
		returnBundle.putString("PHASE", PHASE_STR);
		returnBundle.putString(SERVICE_STATUS, sMyStatus);
		if (callback != null) callback.onUpdateAimsListener(returnBundle);
    }

	/**
	 * Sets the flag before switching phase, so SetNextPhase keeps "cancelled" even if later
	 * callbacks ask for another phase.
	 */
	void onCancel() {
		log("# onCancel");
		cancelled = true;
    	SetNextPhase(PHASE_CANCELLED);
	}

	/**
	 * Clears the flag before unregistering, so calls from both the wait4mfa_qtr step and onDestroy
	 * unregister only once.
	 */
	private void unregisterMfaReceiver() {
		if (bMfaReceiverRegistered) {
			bMfaReceiverRegistered = false;
			mCtx.unregisterReceiver(receiver);
		}
	}

	/**
	 * Reloads the page in the WebView. The result comes back through onPageFinished like any other
	 * load, so it only makes sense in WebView mode.
	 */
	void OnReloadClick() {
		log("OnButtonReloadClicked: " + mWebView.getUrl());
		SendProgress("try to reload url..", STATUS_WORKING );
		mWebView.reload();
	}

	/**
	 * Prepares and starts one run. The order matters: preferences and debug files first, then the
	 * run flags, the date range, the airline and credentials, the input checks, the WebView and
	 * cookie setup, the network check, and finally the first phase or an error.
	 */
	void run(Bundle b) {
		// Binds savedData and sp_editor for the whole run. Anything that writes preferences,
		// SendProgress included, needs this line to have run.
		sp_editor = (savedData =  mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0)).edit();
		myTimeTools = new TimeTools(mCtx);
		lUpdateTime=new Date().getTime();
		
		// Deletes the debug files of the previous run, because log and analyseHtml append to the
		// session and page logs rather than replace them.
		File dir = new File(Environment.getExternalStorageDirectory().toString()+"/DutyDroid/Debug/");
		File f = new File(dir, "Screenshot.PNG");
		if (f.exists()) f.delete();
		f = new File(dir, "lastFileOnError.htm");
		if (f.exists()) f.delete();
		f = new File(dir, "AimsUpdateSessionLog.log");
		if (f.exists()) f.delete();
		f = new File(dir, "AimsUpdateFileLog.htm");
		if (f.exists()) f.delete();
		
		// Clears the previous run's processing results before anything new is written.
		sp_editor
		.putBoolean("ntf_sql_err", false)
		.putString(ProcessMain.PRCSRST_ERR, "")
		.putString(ProcessMain.PRCSRST_WRN, "")
		.putString(ProcessMain.PRCSRST_LOG, "")
		.commit();
		
		// ERR_STR is static and survives from earlier runs. If it were left set, analyseHtml would
		// ignore every page of this run.
		ERR_STR = "";
		dp_html = null;
		portal_html = null;
		bChanges = bChangesText = bPortalChecked = bNotifBtn = bNotifBtnChecked = false;
		
		sp_editor.putString("AIMS_UPDATE_ERROR_DETAILS", "");
		sp_editor.putBoolean("bChanges", false);
		
		// read login data an setup data
		bWant2UseUrlCon = savedData.getBoolean("bUseHttpsUrlCon", false);
		bLiveUpdate = savedData.getBoolean("bLiveUpdate", false);

		// Start options come from the caller's bundle and default to false when they are missing.
		bWidgetStart = b.getBoolean("bWidgetStart",false);
		bAutoStart = b.getBoolean("bAutoStart",false);
		bLoadFlightBriefing = b.getBoolean("bloadflightbriefing",false);
		bConfirmChanges = b.getBoolean("bConfirmChanges",false); 
		sp_editor.putBoolean("bAutoStart", bAutoStart);
		sp_editor.putLong("lUpdateServiceLastTimeStarted", lUpdateTime);
		sp_editor.commit();
		log("AIMS e-Crew Update started");
		
		// Sends the first progress message, "initialising.." at 1%.
		SetNextPhase("init");
			
		// Automatic and widget starts take their date range from AimsTools.setDateOption with true
		// and never confirm changes.
		if (bAutoStart || bWidgetStart) {		// setup date range for automatically start
			String sLog = (bAutoStart) ? "update: AutoStart.." : "update: WidgetStart..";
			StaticTools.SaveAutoUpdateStatusLog(sLog, mCtx);
			log(sLog);
			sp_editor.putLong("lAutoUpdateServiceLastTimeStarted", lUpdateTime).commit();
			Bundle b2 = AimsTools.setDateOption(mCtx, true);
			
			bConfirmChanges = false;
			// Keeps the number of days as text, for example 30 becomes "30", because the post
			// bodies and file names concatenate it.
			sDays = "" + b2.getInt("nDays");
			sCal1 = b2.getString("cal1");
			sCal1_utc = b2.getString("cal1_utc");
			sTimes_Format = "" + b2.getInt("times_format");
			
		} else if (!bLoadFlightBriefing) {
			log("update: normal start..");
			
			Bundle b2 = AimsTools.setDateOption(mCtx, !true);
			sDays = ""+b2.getInt("nDays");
			sCal1 = b2.getString("cal1");
			sCal1_utc = b2.getString("cal1_utc");
			sTimes_Format = ""+b2.getInt("times_format");
			
				sTokenCode = b.getString("sPassword");
			
		} else {
			bConfirmChanges = false;
		}
		
		// "2" means the first request already asks for UTC. Any other value makes
		// processing_schedule add a second UTC request after the local one.
		bScheduleUTC = "2".equals(sTimes_Format);
		bExtraRunUTC = false;
		
		sAirline = savedData.getString("sAirline", "");
		sBaseURL = StaticTools.getBaseURL(mCtx, sAirline);
		
		// Plain connections are used only when the user asked for them and the run neither
		// confirms changes nor uses the ICAO_EASYJET_CON or ICAO_DHL_MFA flows, which depend on
		// JavaScript.
		bUseUrlCon = bWant2UseUrlCon && !bConfirmChanges && !sAirline.equals(Activity_Main.ICAO_EASYJET_CON) && !sAirline.equals(Activity_Main.ICAO_DHL_MFA);
		bSkipLoadAimsPortalAndDoDirectLogin = sAirline.equals(Activity_Main.ICAO_LATAM); 
		// Logout is skipped with plain connections and for the listed airlines.
		// load_aims_portal_main_page then goes straight to saving_up.
		bSkipLogout = bUseUrlCon || sAirline.equals(Activity_Main.ICAO_EASYJET_CON) || sAirline.equals(Activity_Main.ICAO_LATAM) || sAirline.equals(Activity_Main.ICAO_AERLINGUS) || sAirline.equals(Activity_Main.ICAO_BINTER) || sAirline.equals(Activity_Main.ICAO_OMNIAIR);

		if (AimsLoginDebug) {
			// Same mapping as sTimes_Format: "1" is local station, "3" is local base, and anything
			// else is logged as UTC.
			String sTimeFormat = "1".equals(sTimes_Format) ? "LOCAL STATION" : "3".equals(sTimes_Format) ? "LOCAL BASE" : "UTC";
			log("Aims Update session start: " + 
					myTimeTools.Long2ddMMyyHHmm(lUpdateTime) +
					"\nAirline: " + sAirline +
					"\nAppVer: " + StaticTools.getVersionString() + " (R" + Activity_Main.versionCode + ")" +
					"\nSdk: " + android.os.Build.VERSION.SDK_INT + " Release: " + android.os.Build.VERSION.RELEASE + 
					"\nDevice: " + android.os.Build.BRAND + " " + android.os.Build.MODEL +
					"\nNewCon: " + bUseUrlCon +
					"\nLiveUpdate: " + bLiveUpdate +					
					"\nBaseURL: " + sBaseURL + 
					"\nDebug: " + Activity_Main.DEBUG + 
					"\nTimeFormat: " + sTimeFormat + " ("+sTimes_Format+")" +
					"\nTimeSpan: " + sCal1 + ", " + sDays + " days");
		}
		if(bConfirmChanges) log("### run to confirm changes! ###");
		log("--- --- --- --- --- ---");
		
		// An override taken in an earlier error dialog applies to this run only. The preference is
		// cleared at once, so a later run asks again.
		sPortalID = savedData.getString("sPortal_CrewID", "");
		sPortalPassword = savedData.getString("sPortal_Password", "");
		// An override holds for one run only; the next certificate error asks again.
		bOverrideSslError = savedData.getBoolean("OverrideSSLError", false);
		sp_editor.putBoolean("OverrideSSLError", false).commit();
		sCrewID = savedData.getString("sAIMS_CrewID", "");
		sPassword = savedData.getString("sAIMS_Password", "");
		// ICAO_QATAR uses a single login, so the e-Crew credentials are replaced by the portal
		// ones.
		if(sAirline.equals(Activity_Main.ICAO_QATAR)) {
			sCrewID = sPortalID;
			sPassword = sPortalPassword;
			myProcessTops = new ProcessTops(mCtx);
			bQtrLoadRosterPdf = savedData.getBoolean("qatar_load_pdf", true);
			bQtrLoadEventDetails = savedData.getBoolean("qatar_load_details", true);
			
		} else if (sAirline.equals(Activity_Main.ICAO_DHL_MFA) ) {
			sPortalPassword = sPassword;
		}
		
		// Both passwords are decrypted here only to check that decryption works. The login steps
		// decrypt again when they need the text.
		StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(mCtx);
		String sPasswordDecipher = ob.decrypt(sPassword);
		String sPortalPasswordDecipher = ob.decrypt(sPortalPassword);
		// For ICAO_EUROWINGS an empty stored portal password stays empty, and the token appended
		// at login supplies the rest.
		if(sAirline.equals(Activity_Main.ICAO_EUROWINGS) && sPortalPassword.isEmpty()) sPortalPasswordDecipher = "";
		
		//check input
		List<String> ls = new ArrayList<String>();
		savedData.getBoolean("bDbUpdateComplete_09_2019_e", false);

		if (sAirline == null || sAirline.isEmpty()) {
			ls.add("cannot start: no Airline selected");
		}
		if (sBaseURL == null || sBaseURL.isEmpty()) {
			ls.add("cannot start: no BaseURL set");
		}
		if (!sAirline.equals(Activity_Main.ICAO_EUROWINGS) && (sCrewID == null || sCrewID.isEmpty()))
			ls.add("cannot start: Crew ID missing");
		if (!sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {
			if (sPassword == null || sPassword.isEmpty())
				ls.add("cannot start: e-Crew Password missing");
			else if (sPasswordDecipher == null || sPasswordDecipher.isEmpty())
				ls.add("cannot start: cannot decrypt e-Crew Password. Please reset in the Settings menu");
		}
		// For airlines with a portal login the portal URL takes the configured base URL. sBaseURL
		// is cleared, except for ICAO_AERLINGUS, so the portal flow must supply the e-Crew root
		// later.
		if (StaticTools.hasPortalLoin(mCtx, sAirline)) {
			if(sAirline.equals(Activity_Main.ICAO_AERLINGUS)) {
				sPortalURL = sBaseURL;
			} else if(sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
				sPortalURL = sBaseURL;
				sBaseURL = null;		// var sPortalURL used instead
			} else if (sAirline.equals(Activity_Main.ICAO_QATAR)) {
				// ICAO_QATAR has a fixed login page that does not depend on the configured base
				// URL.
				sPortalURL = "https://tops.qatarairways.com.qa/crewconnect/userLogin";
				sBaseURL = null;		// var sPortalURL used instead
			} else {
				sPortalURL = sBaseURL;
				sBaseURL = null;		// var sPortalURL used instead
			}
			if (sPortalID == null || sPortalID.isEmpty())
				ls.add("cannot start: Airline Portal ID missing");
			// ICAO_DHL_MFA and ICAO_EUROWINGS skip the portal password check, and ICAO_EUROWINGS
			// needs a token code instead.
			if (sAirline.equals(Activity_Main.ICAO_DHL_MFA) || sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {
				if(sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {
					if (sTokenCode == null || sTokenCode.isEmpty() || sTokenCode.equals("token code"))
						ls.add("cannot start: Token Code input missing");
				}
					
			} else {
				if (sPortalPassword == null || sPortalPassword.isEmpty())
					ls.add("cannot start: Airline Portal Password missing");
				else if (sPortalPasswordDecipher == null || sPortalPasswordDecipher.isEmpty())
					ls.add("cannot start: cannot decrypt Airline Portal Password. Please reset in the Settings menu");
			}
		}
		
		// These values are set only by the date-option branches above, so any start that skipped
		// them is stopped here.
		if (sDays == null || sDays.isEmpty())
			ls.add("cannot start: value not set: nDays");
		if (sCal1 == null || sCal1.isEmpty())
			ls.add("cannot start: value not set: sCal1");
		if (sCal1_utc == null || sCal1_utc.isEmpty())
			ls.add("cannot start: value not set: sCal1_utc");
		if (sTimes_Format == null || sTimes_Format.isEmpty())
			ls.add("cannot start: value not set: sTimes_Format");
			
		//create/setup webview
		
		if (mWebView == null) mWebView = new WebView(mCtx);
		
		{
		WebSettings ws = mWebView.getSettings();
		
		// The WebView cookie store is process-wide. Third-party cookies can only be switched on
		// from API 21, where the setting exists.
		cookieManager = android.webkit.CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(mWebView, true);
		}
		
		// Replaces the default CookieHandler for the whole process, so every later plain
		// connection stores and sends cookies through UrlConCookieManager.
		UrlConCookieManager = new CookieManager();
		CookieHandler.setDefault(UrlConCookieManager);
	    
		// Keeps the platform part of the system agent. The pattern splits at the first "(", so
		// "Dalvik/2.1.0 (Linux; U; Android 10)" becomes "Mozilla/5.0 DutyDroid/<curVersion>
		// (Linux; U; Android 10)". An agent with no "(" keeps only the prefix and a trailing
		// space.
		String userAgentString = System.getProperty("http.agent");
		Pattern p = Pattern.compile("([^(]+)(.*)");
		Matcher m = p.matcher(userAgentString);
		if (m.matches()) userAgentString = "Mozilla/5.0 DutyDroid/" + Activity_Main.curVersion + " " + m.group(2);
		
		// ICAO_OMNIAIR gets a fixed browser agent string instead of the derived one.
		if (sAirline.equals(Activity_Main.ICAO_OMNIAIR)) {
			userAgentString = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.101 Mobile Safari/537.36";
		}
		// Setting the system property as well makes plain connections send the same agent as the
		// WebView.
		System.setProperty("http.agent", userAgentString);
		sUserAgent = userAgentString;
		ws.setUserAgentString(userAgentString);
    	ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Images are loaded only for ICAO_EASYJET_CON and are blocked for every other airline.
		ws.setBlockNetworkImage(!sAirline.equals(Activity_Main.ICAO_EASYJET_CON));
		ws.setGeolocationEnabled(false);
		
		ws.setDomStorageEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setAppCacheEnabled(true);
		
		// JavaScript and the jsUpdate bridge must be in place before the first load, because page
		// capture and every login step run through injected scripts.
		ws.setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new jsInterface(), jsInterface);
		mWebView.setWebViewClient(new HelloWebViewClient());
		mWebView.setWebChromeClient(new MyChromeClient());

		// With multiple windows off, window.open is handled by the WebView itself and not through
		// onCreateWindow.
		ws.setSupportMultipleWindows(false);
		ws.setJavaScriptCanOpenWindowsAutomatically(false);

		}
		// A missing or disconnected active network is added to the same list as the input
		// problems.
		ConnectivityManager connMgr = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if(networkInfo == null) {
			ls.add("No internet con. (NetworkInfo: null)");
		} else if (!networkInfo.isConnectedOrConnecting()) {
			ls.add("No internet con. (NetworkInfo: " + networkInfo.getExtraInfo() + ")");
		}
		
		// Joins the problems with "\n- " between them, so ["A", "B"] becomes "A\n- B" and is
		// passed to SetErr once.
		if(!ls.isEmpty()) {
			String s = ls.get(0);
			for(int i=1;i<ls.size();i++) {
				s+="\n- "+ls.get(i);
			}
			SetErr(s);
		} else {
			// Counts the run, and counts it as a failure in advance. SendProgress takes the
			// failure back when the run ends as finished or cancelled.
			int nUpdateTries = savedData.getInt("iUpdateRuns", 0);
			int nUpdateFails = savedData.getInt("iUpdateFails", 0);
			sp_editor.putInt("iUpdateRuns", nUpdateTries + 1);
			sp_editor.putInt("iUpdateFails", nUpdateFails + 1);
			sp_editor.commit();
			
			// The first phase depends on the airline: a portal load, a direct e-Crew login for
			// ICAO_LATAM, or the e-Crew login page.
			if(sAirline.equals(Activity_Main.ICAO_AIRTRANSAT)) {
				SetNextPhase("load_airline_portal");
			} else if(StaticTools.hasPortalLoin(mCtx, sAirline)) {
				SetNextPhase("load_airline_portal");
			} else if(bSkipLoadAimsPortalAndDoDirectLogin) {
				log("skipping loading of aims portal login page and do direct login..");
				SetNextPhase("login_aims_portal");	// skip loading of AimsPortal and directly attemp to login
			} else {
				SetNextPhase("load_aims_portal");
			}
		}
	}	//end run
	
	/**
	 * Handles each page of the ICAO_EUROWINGS flow. It reads sCurURL and sCurHtml, not arguments,
	 * and decides by phase whether to move on, retry once or end the run.
	 */
	private void ewgContinue() {
		log("ewgLogin: " + sCurURL);
		// Checked first, so this portal message ends the run whatever the phase.
		if (sCurHtml.toLowerCase().contains("access policy evaluation")) {
			SetErr("website error: Access policy evaluation");
		} else if (!PHASE_STR.equals("load_airline_portal") && (sCurURL.contains("/my.logout") || sCurURL.contains("errorcode=") || sCurURL.contains("hangup_error"))) {
			//logged out
			if (sCurURL.contains("/my.logout")) {
				// Outside the portal load phase, a logout or error URL means the session ended,
				// and the run stops with the matching message.
				SetErr("flyBase - logout");
			} else if (sCurURL.contains("errorcode=")) {
				SetErr("flyBase - errorcode");
			} else if (sCurURL.contains("hangup_error")) {
				SetErr("flyBase - hangup error");
			}
		} else if (PHASE_STR.equals("load_airline_portal")) {
			// During the portal load, a logout or error URL causes one reload of the portal.
			// bRetryLoading is set before the reload, so the next such page ends in an error.
			if (!bRetryLoading && (sCurURL.contains("/my.logout") || sCurURL.contains("errorcode=") || sCurURL.contains("hangup_error"))) {
				bRetryLoading = true;
				WebViewLoad(sPortalURL);	//retry loading the web site
				log("trying to renew new session..");
			} else {
				bRetryLoading = false;
				// The login form is recognised by the ids input_1 and input_2, the same ones the
				// login script fills.
				if (sCurHtml.toLowerCase().contains("input_1") && sCurHtml.toLowerCase().contains("input_2")) {
					log("flyBase login loaded.");
					SetNextPhase("login_airline_portal");
				} else {
					SetErr("Error loading flyBase login page");
				}
			}
		} else if (PHASE_STR.equals("login_airline_portal")) {
			Pattern p = Pattern.compile("(.+\\$\\$)\\/.*");
			Matcher m = p.matcher(sCurURL);
			if (m.find()) {
				log("flyBase Login successful");
				sBaseURL = m.group(1);
				log("extracted flyBaseUrl: " + sBaseURL);
				SetNextPhase("PHASE_LOAD_NETLINE");
			}else
			if (sCurURL.contains("my.logout.php3?errorcode")) {
				SetErr("Login failed. (errorcode)");
			} else if (sCurHtml.toLowerCase().contains("credential is not correct")){
				SetErr("Login failed:\nThe username, password, or other logon credentials are not correct.");
			} else if (sCurHtml.toLowerCase().contains("please try again")){
				SetErr("Login failed. (unknown cause)");
			} else if (sCurHtml.toLowerCase().contains("input_1") || sCurHtml.toLowerCase().contains("input_2")) {
				SetErr("Login failed. (still on login page)");
			} else {
				// An unrecognised page is only logged, and the run waits for the next page load.
				log("some unknown page loaded after sending login data: " + sCurURL);
			}
		} else if (PHASE_STR.equals("PHASE_LOAD_NETLINE")) {
			if (sCurURL.contains("/crewlink/")) {
				log("crewlink loaded..");
				SetNextPhase("PHASE_NETLINE_CLICK_DUTY_PLAN");
				
			} else {
				log("unknown page loaded instead of Netline main page: " + sCurURL);
			}
		} else if (PHASE_STR.equals("request_schedule")) {
			// Only logged. No phase change follows from this step.
			log("url after request schedule loaded..");
		}
	}

    void ewgSetNextPhase()
    {
        // Called by SetNextPhase for every ICAO_EUROWINGS phase except init, reload, cancelled and
        // finished. It issues the request for the phase, and the result returns to ewgContinue
        // through analyseHtml.
        log("ewgSetNextPhase: " + PHASE_STR);


        if (PHASE_STR.equals("load_airline_portal"))
        {
            SendProgress("loading flyBase login..",5,"working");
            WebViewLoad(sPortalURL);
        }
        else if (PHASE_STR.equals("login_airline_portal"))
        {
            // Builds the login both as a POST body and as a script that fills the form, and sends
            // whichever fits the connection mode.
            SendProgress("flyBase login..",10,"working");

            String js = "";

            StaticTools.obfuscate2 oApWd = new StaticTools.obfuscate2(mCtx);
            // decrypt is not used for an empty stored password. An empty string is taken instead.
            String sApWd = oApWd.decrypt(sPortalPassword);
            if (sPortalPassword.isEmpty()) sApWd = "";
            String sApWdEnc = StaticTools.formatJsCharAndUrlEncode(sApWd);
            if (!sApWdEnc.equals(sApWd)) log("caution: password contains control characters!");
            if (sPortalPassword == null) sPortalPassword = "";

            // The portal login id is the stored portal id with a fixed domain suffix.
            String user_id = sPortalID + "@eurowings-group.com";
            // The token code follows the password directly, with no separator.
            String user_pw = sApWd + sTokenCode;
            String sPortalLoginUrl = sPortalURL + "/my.policy";

            // Only the password is URL-encoded in the POST body, so the user id is sent as it
            // stands.
            String sLoginPostData = "username=" + user_id + "&password=" + urlEncodeUtf8(user_pw) + "&vhost=standard";

            // The script reports a missing element through jsError, which ends the run, and
            // submits the form only when all three elements exist.
            js += "etUsername = document.getElementById('input_1');";
            js += "etPassword = document.getElementById('"+"input_2"+"');";
            js += "form       = document.getElementById('auth_form');";

            js += "if (etUsername == null || etPassword == null || form == null) {";
            js += "window.jsUpdate.jsError('failed to find required input elements on extranet login page');";
            js += "window.jsUpdate.jsError('etUsername=' + (etUsername!=null) + ' etPassword=' + (etPassword!=null) + ' form=' + (form!=null));";
            js += "} else {";
            js += "etUsername.value = '"+user_id+"';";
            js += "etPassword.value = '"+user_pw+"';";
            js += "form.submit();";
            js += "console.log('form submitted!');";
            js += "}";

            String sJsFunctionName = "jsExtranetLogin";
            String sLoginPageIdentify = "input_1";
            String sLoginPageErr = "window.jsUpdate.jsError('failed to load extranet login');";
            int iMaxLoops = 10;
            int iInterval = 250;

            // Wraps the login script so it runs once the element input_1 appears, with 10 loops of
            // 250 as its limits and the given error script for failure.
            js = StaticTools.jsWaitForElement(sJsFunctionName, js, sLoginPageErr, sLoginPageIdentify, iMaxLoops, iInterval);

            if (bUseUrlCon)
            {
                log("sending " + sAirline + " login post..");
                WebViewPost(sPortalLoginUrl, sLoginPostData);
            }
            else
            {
                log("doing " + sAirline + " jsLogin");
                WebViewLoad(StaticTools.jsFunction(js));
            }
        }

        else if (PHASE_STR.equals("PHASE_LOAD_NETLINE"))
        {

            log("moving to Netline..");
            SendProgress("navigating Netline..",20,"working");

            // The Netline redirect lives under the base URL taken from the "$$" address in
            // ewgContinue.
            String sNetlineUrl = sBaseURL + "/ws1/SingleSignOnWs/api/crewlink/getredirect";

            log("loading netline url: " + sNetlineUrl);
            WebViewLoad(sNetlineUrl);
        }
        else if (PHASE_STR.equals("PHASE_NETLINE_CLICK_DUTY_PLAN"))
        {
            log("click DutyPlan..");
            SendProgress("click DutyPlan..",30,"working");

            String js = "";

            //-- first try to generate report..
            String sSelGenerateReport = "selectBtn";
            // The report script is nested inside the DutyPlan click script, so the report button
            // is only looked for after the menu button was clicked.
            int iMaxLoops = 10;
            int iInterval = 250;

            String js_generate_report = "";
            // The report button is clicked only when both date fields and the button exist.
            // Otherwise jsError ends the run.
            js_generate_report += "etBeginDate = document.getElementsByName('beginDate')[0];";
            js_generate_report += "etEndDate = document.getElementsByName('endDate')[0];";
            js_generate_report += "bGenerateReport = document.getElementById('"+sSelGenerateReport+"');";
            js_generate_report += "if (etBeginDate!=null && etEndDate!=null && bGenerateReport!=null) {";
            js_generate_report += "bGenerateReport.click();";
            js_generate_report += "} else {";
            js_generate_report += "window.jsUpdate.jsError('could not find required netline elements to generate report');";
            js_generate_report += "}";

            js_generate_report = StaticTools.jsWaitForElement("jsGenerateReport", js_generate_report,  "window.jsUpdate.jsError('failed to find Generate Report button');", sSelGenerateReport, iMaxLoops, iInterval);

            //-- according to input redirect page to click DutyPlan button
            String sSel = "menuBtn-normal";
            // Takes the second element of class menuBtn-normal, index 1, as the DutyPlan button.
            js += "menuBtn = document.getElementsByClassName('"+sSel+"')[1];";
            js += "if (menuBtn!=null) {";
            js += "menuBtn.click();";
            js += js_generate_report;
            js += "} else {";
            js += "window.jsUpdate.jsError('failed to find DutyPlan button');";
            js += "}";

            WebViewLoad(StaticTools.jsFunction(js));
        }
        else if (PHASE_STR.equals("request_schedule"))
        {
            log("requesting netline schedule..");
            SendProgress("requesting schedule..",30,"working");
            String sendData = "crewlinkService=individualDutyPlan";
            sendData += "&crewlinkOperation=makeReport";
            sendData += "&beginDate="+"09Jul20";
            sendData += "&endDate="+"31Jul20";
            // Posts the report request to the crewlink application under the extracted base URL.
            String postUrl = sBaseURL + "/crewlink/clApp?crewlinkService=individualDutyPlan&crewlinkOperation=default&crewlinkSourcePage=spCrew";
            WebViewPost(postUrl,sendData);
        }
    }


    /**
     * Starts the ICAO_EASYJET_CON login. It clears the one-shot guards and sets the phase
     * directly, so SetNextPhase is not re-entered, then loads the portal, whose pages are handled
     * by ezy_continue.
     */
    private void ezylogin()
    {
        bEzyPortalLoginSubmitted = false;
        bEzyRoleDialogSubmitted = false;
        bEzyPortalForceLoaded = false;
        PHASE_STR = ("login_airline_portal");
        WebViewLoad(sPortalURL);
    }



    void qatar_continue(String sUrl, String sHtml)
    {

        // Handles each ICAO_QATAR page. It first sorts the page into its own page types,
        // overwriting analyseHtml's result, and then acts by phase; several steps call it again
        // with the same page after changing the phase.
        log("qatar continue..");

        // Order matters here: an error parameter in the URL wins over anything in the page, then a
        // server error, then the login and passcode forms.
        if (sUrl.contains("&error="))
        {
            sPageType = "HTML_QTR_ERR";
        }

        else if (sHtml.contains("HTTP Status 500"))
        {
            sPageType = "HTML_QTR_ERR_HTTP500";
        }

        else if (sHtml.contains("id=\"loginUser\""))
        {
            sPageType = "HTML_QTR_PORTAL_LOGIN";
        }

        else if (sHtml.contains("id=\"otptxt\""))
        {
            sPageType = "HTML_QTR_OTP_LOGIN";
        }

        else if (sHtml.contains("id=\"loginUser\""))
        {
            sPageType = "HTML_QTR_PORTAL_LOGIN";
        }

        // Splits sCal1_utc on "/" and reverses the three parts into year-month-day for loadEvents.
        // The date must have at least three parts, or indexing fails.
        String[] sDateEx = sCal1_utc.split("/");
        String sCalDate =  sDateEx[2] + "-" + sDateEx[1] + "-" + sDateEx[0];

        // After a cancel, pages are only logged.
        if (cancelled)
        {
            log("qatar_continue: CANCELLED");
        }

        else if (sPageType.equals("HTML_QTR_ERR"))
        {
            String sErr;

            // Takes the error parameter from the URL. Its spaces are URL-encoded as "+", which is
            // why the check below looks for "invalid+session".
            Pattern pattern = Pattern.compile(".*?&error=([^&]*)");
            Matcher matcher = pattern.matcher(sUrl);
            if (matcher.find())
            {
                sErr = "Login failed:\n\n" + matcher.group(1);
            }
            else
            {
                sErr = "login error";
            }

            //-- check for common issues..
            if (sErr.toLowerCase().contains("invalid+session"))
            {
                // Clearing cookies here affects the next run. This run still ends with the error.
                sErr += "\n\nDutyDroid is clearing existing cookie data now which might help to avoid this login issue.\nPlease retry a schedule update.";
                StaticTools.clearCookies(mCtx);
            }

            SetErr(sErr);
        }

        else if (sPageType.equals("HTML_QTR_ERR_HTTP500"))
        {
            // A server error page clears cookies and ends the run.
            StaticTools.clearCookies(mCtx);
            SetErr("HTTP Status 500\n\na server error occured. DutyDroid cleared existing session cookies. Please retry.");
        }

        else if (PHASE_STR.equals("load_airline_portal"))
        {
            // On the login page the credentials are posted once. bLoginPost_QTR turns a second
            // visit to the login page into an error.
            if (sPageType.equals("HTML_QTR_PORTAL_LOGIN"))
            {
                log("Qatar creconnect login loded");

                // The portal shows this text on its login page after wrong credentials, so it is
                // checked before posting again.
                if (sHtml.toLowerCase().contains("incorrect user name"))
                {
                    SetErr("crewconnect login: incorrect user name and/or password");
                }
                else if (bLoginPost_QTR)
                {
                    SetErr("login post already send");
                }
                else
                {
                    SendProgress("portal login..",10,"working");

                    // The password is escaped for the JavaScript string literal it is placed in.
                    StaticTools.obfuscate2 o = new StaticTools.obfuscate2(mCtx);
                    String sPasswordPlain = o.decrypt(sPortalPassword);
                    String sPasswordEnc = StaticTools.formatJsCharAndUrlEncode(sPasswordPlain);
                    if (!sPasswordEnc.equals(sPasswordPlain)) log("caution: password contains control characters!");

                    String js = "";

                    js += "window.jsUpdate.jsLog('jsQtrLogin..');";
                    js += "etUsername = document.getElementById('"+"loginUser"+"');";
                    js += "etPassword = document.getElementById('password');";
                    js += "bLogin = document.getElementById('login');";
                    js += "if (etUsername!=null && etPassword!=null && bLogin!=null) {";
                    js += "window.jsUpdate.jsLog('found required input fields');";
                    js += "etUsername.value='"+sPortalID+"';";
                    js += "etPassword.value='"+sPasswordEnc+"';";
                    js += "document.forms[0].submit();";
                    js += "} else {";
                    js += "window.jsUpdate.jsError('could not find all required login elements on login webpage');";
                    js += "};";

                    // The phase is set directly before the submit, so the page that follows is
                    // handled by the "qatar login" branch.
                    PHASE_STR = ("qatar login");
                    bLoginPost_QTR = true;
                    WebViewLoad(StaticTools.jsFunction(js));
                }
            }

            else if (sPageType.equals("HTML_QTR_OTP_LOGIN"))
            {
                //-- password login already done, passcode page is shown..
                PHASE_STR = ("qatar login");
                // The password step is already done and the passcode page is showing, so the phase
                // moves on and the same page is handled again by the "qatar login" branch.
                qatar_continue(sUrl, sHtml);
            }

            else if (sUrl.contains("https://tops.qatarairways.com.qa/crewconnect/userHome"))
            {
                //-- user seems to be logged in already..
                log("already logged in.");
                // The home page during the portal load means a session is still active, so the
                // flow skips to the logged-in step with the same page.
                PHASE_STR = ("qatar_login_successful");
                qatar_continue(sUrl, sHtml);
            }
            else
            {
                SetErr("unknown page loaded (Phase: " + PHASE_STR +")\nUrl: " + sUrl);
            }
        }
        else if (PHASE_STR.equals("qatar login"))
        {
            // The passcode form appears after the password login. The receiver is registered, the
            // user is asked for the code by broadcast, and the run waits in wait4mfa_qtr.
            if (sPageType.equals("HTML_QTR_OTP_LOGIN"))
            {
                // From API 33 the receiver is registered as not exported, so only this app can
                // deliver the code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mCtx.registerReceiver(receiver, new IntentFilter("com.raldatix.dutydroid.mfa_code_entered_broadcast"), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // below Android 13 only senders holding the app's signature permission reach it
                    mCtx.registerReceiver(receiver, new IntentFilter("com.raldatix.dutydroid.mfa_code_entered_broadcast"), "com.raldatix.dutydroid.permission.MFA_CODE", null);
                }
                // Recorded so that unregisterMfaReceiver and onDestroy remove the receiver exactly
                // once.
                bMfaReceiverRegistered = true;
                // The progress receiver is expected to ask the user for the code when this extra
                // is true.
                Intent is = new Intent("com.raldatix.dutydroid.updateservicereceiverAIMS");
                is.putExtra("com.raldatix.dutydroid.mfa_code_required", true);
                mCtx.sendBroadcast(is);


                PHASE_STR = ("wait4mfa_qtr");
                SendProgress("waiting for Passcode..",10,"working");
            }
            else
            {
                SetErr("unknown page loaded (Phase: " + PHASE_STR +")\nUrl: " + sUrl);
            }
        }
        else if (PHASE_STR.equals("wait4mfa_qtr"))
        {
            // Unregistering first means a second code broadcast cannot submit the form again.
            unregisterMfaReceiver();

            // An empty code changes nothing, and the run keeps waiting in wait4mfa_qtr.
            if (sPassCode != null && !sPassCode.isEmpty())
            {
                String js = "";

                js += "window.jsUpdate.jsLog('jsQtrPasscode..');";
                js += "etPasscode = document.getElementById('"+"otptxt"+"');";
                js += "bLogin = document.getElementById('otpToken');";
                js += "if (etPasscode!=null && bLogin!=null) {";
                js += "window.jsUpdate.jsLog('found required input fields');";
                js += "etPasscode.value='"+StaticTools.formatJsCharAndUrlEncode(sPassCode)+"';";
                js += "document.forms[0].submit();";
                js += "} else {";
                js += "window.jsUpdate.jsError('could not find required passcode login elements on login webpage');";
                js += "};";


                // The phase is set before the submit, so the home page that follows starts the
                // injection below. The page is loaded on the calling thread, the receiver's main
                // thread.
                PHASE_STR = ("qatar_login_successful");
                mWebView.loadUrl(StaticTools.jsFunction(js));

            }
        }
        else if (PHASE_STR.equals("qatar_login_successful"))
        {
            // Seeing either login form again after the passcode means the second-factor login
            // failed.
            if (sPageType.equals("HTML_QTR_PORTAL_LOGIN") || sPageType.equals("HTML_QTR_OTP_LOGIN"))
            {
                SetErr("Error during 2-FA Passcode login.");
            }
            else if (sUrl.equals("https://tops.qatarairways.com.qa/crewconnect/userHome") || sUrl.equals("https://tops.qatarairways.com.qa/crewconnect/userHome?a=app") )
            {
                // Only the two exact home URLs start the injection. Any other page in this phase
                // is only logged.
                log("Qatar crewconnect home");

                String js = "";
                SendProgress("wating for complete loading..",30,"working");

                // The injection happens once per run, even if the home page is reported again.
                if (bNavMyRoster_QTR)
                {
                    log("## js already injected! ##");
                }
                else
                {
                    bNavMyRoster_QTR = true;

                    try
                    {
                        // Reads the whole script asset into a buffer sized by available() in a
                        // single read.
                        InputStream is = mCtx.getAssets().open("js/JsInjectQTR.js");
                        byte[] buffer = new byte[is.available()];
                        is.read(buffer);
                        is.close();

                        // Base64 lets the script be embedded in a single-quoted JavaScript string
                        // without escaping, and window.atob decodes it in the page.
                        String sPayload = Base64.encodeToString(buffer,Base64.NO_WRAP);

                        // Polls every 500 ms for up to 60 loops, about 30 seconds, until the
                        // roster spinner is hidden, then appends the script. Reaching the loop
                        // limit ends the run through jsError.
                        js += ("function waitMainPageLoaded() {");
                        js += ("  let iInterval = 500;");
                        js += ("  let iMaxLoops = 60;");
                        js += ("  let iLoop = 0;");

                        js += ("  function pageLoadedLoop() {");
                        js += ("      iLoop++;");

                        //-- check for spinner1
                        js += ("      let state1 = jQuery('#spinnerCustomRoster').css('display');");
                        //-- check for spinner2
                        js += ("      let state2 = jQuery('#spinnerCustomRoster').css('display');");

                        js += ("      if (iLoop > iMaxLoops) {");
                        js += ("          window.clearInterval(loadedLooper);");
                        js += ("          window.jsUpdate.jsError('pageLoadedLoop reached maximum loop count!');");
                        js += ("      } else if (state1 == 'none') {");
                        js += ("          console.log('Spinner1 removed - doc should be ready now');");
                        js += ("          window.clearInterval(loadedLooper);");
                        js += ("          appendHtml();");
                        js += ("      } else if (state2 == 'none') {");
                        js += ("          console.log('Spinner2 removed - doc should be ready now');");
                        js += ("          window.clearInterval(loadedLooper);");
                        js += ("          appendHtml();");
                        js += ("      } else {");
                        js += ("          console.log(iLoop + ') waiting for spinner removal: 1) ' + state1 + ' 2) ' + state2);");
                        js += ("      }");
                        js += ("  }");
                        js += ("  var loadedLooper = setInterval(pageLoadedLoop, iInterval);");
                        js += ("}");


                        // Appends the decoded asset as a script in the head and then calls
                        // getSchedule or loadEvents, which must be defined by that asset.
                        js += ("function appendHtml() {");
                        js += ("  let parent = document.getElementsByTagName('head').item(0);");
                        js += ("  let script = document.createElement('script');");
                        js += ("  script.type = 'text/javascript';");
                        js += ("  script.innerHTML = window.atob('" + sPayload + "');");
                        js += ("  parent.appendChild(script);");
                        js += ("  console.log('html appended!');");

                        // The PDF comes first, and loadQatarPDF starts the event details
                        // afterwards if they are enabled. With the PDF off, events start here
                        // directly, and with both off the run ends with an error.
                        if (bQtrLoadRosterPdf)       js += ("getSchedule();");
                        else if (bQtrLoadEventDetails) js += ("loadEvents('" + sCalDate + "', " + sDays + ");");
                        else                         js += ("window.jsUpdate.jsError('nothing to do (roster pdf disabled, collect detailed data disabled)');");

                        js += ("}");

                        js += "waitMainPageLoaded();";
                        WebViewLoad(StaticTools.jsFunction(js));
                    } catch (IOException e) {
                        e.printStackTrace();
                        SetErr("failed to inject js code");
                    }
                }
            }
            else
            {
                log("other page loaded");
            }
        }
        else if (PHASE_STR.equals("qatar load events"))
        {
            // Reached through SetNextPhase("qatar load events") after the PDF download. The guard
            // keeps loadEvents from starting twice.
            if (bLoadDetailsInjected_QTR)
            {
                log("load details code already injected..");
            }
            else
            {
                bLoadDetailsInjected_QTR = true;

                String js = "";
                // Checks that the injected asset defined loadEvents before calling it, and ends
                // the run through jsError if not.
                js += "bInjectionReady = (typeof loadEvents === 'function');";      //-- true once the injected script has defined loadEvents
                js += "if (bInjectionReady) {";
                js += "window.jsUpdate.jsLog('starting eventLooper.. (typeof: ' + typeof loadEvents + ')');";
                js += "loadEvents('" + sCalDate + "', " + sDays + ");";
                js += "} else {";
                js += "window.jsUpdate.jsError('unable to start eventLooper: loadEvents not defined!');";
                js += "}";
                WebViewLoad(StaticTools.jsFunction(js));
            }
        }
        else
        {
            // Any phase not listed above is an error for ICAO_QATAR.
            SetErr("Qatar: unknown phase");
        }
    }

    void ezy_continue(String sNewUrl, String sNewHtml) {

        // Handles each page of the ICAO_EASYJET_CON portal, mostly by URL. Many steps only log or
        // report progress and wait for the next redirect.
        log("EZY cururl: " + sNewUrl);

        // On by default. When it is off, the portal's indirect link or a fixed gateway address is
        // used instead of the direct e-Crew link.
        boolean bUseEzyDirectLink = this.savedData.getBoolean("bUseEzyDirectLink", true);

        String cleantext;
        cleantext = Html.fromHtml(sNewHtml).toString();
        cleantext = cleantext.trim();

        if (sNewHtml.contains("requires a browser feature called JavaScript."))
        {
        }
        // Any portal logout URL ends the run.
        if (sNewUrl.contains("/my.logout.php3"))
        {
            SetErr("ezy portal did log out (1): " + sNewUrl);
        }
        else if (sNewUrl.contains("/my.logout.php3?"))
        {
            SetErr("ezy portal did log out (2): " + sNewUrl);
        }
        else if (sNewUrl.contains("/portal/um-auth/logout.htm"))
        {
            SetErr("ezy portal did log out (3): " + sNewUrl);
        }
        else if (sNewUrl.equals("https://connected.easyjet.com/"))
        {
            //wait, will redirect!
            log("waiting for redirect.. " + sNewUrl);
        }
        else if (sNewUrl.endsWith("/my.policy"))
        {
            //TODO: Get error message from page
            if (sNewHtml.contains("Please try again")) {
                // The login page shows this text after a failed login.
                SetErr("ezy portal login failed. Please check your login data");
            }
            else if (sNewHtml.contains("Your password expires"))
            {
                log("ezy password expires!");
                // In debug builds the password-expiry page is only logged, so the run goes on
                // waiting.
                if (!Activity_Main.DEBUG)
                    SetErr("Portal Message: Your password expires.\nDutyDroid is unable to go beyond this page.\nPlease acknowledge the request of the ezy portal first.");
            }
            else if (!bEzyPortalLoginSubmitted)
            {
                // The first visit to /my.policy fills in the login. The guard makes later visits
                // only wait for the redirect.
                PHASE_STR = "login_airline_portal";
                SendProgress(sAirline + " portal login..", 3, "working");
                log("this is page 1) connected portal login page");
                bEzyPortalLoginSubmitted = true;

                StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(this.mCtx);
                String sPasswordDecrypted = ob.decrypt(sPortalPassword);
                String sPasswordFormattedEscaped = StaticTools.formatJsCharAndUrlEncode(sPasswordDecrypted);
                if (!sPasswordFormattedEscaped.equals(sPasswordDecrypted))
                    log("caution: password contains control characters!");

                // When the page has a captcha, the form is filled but not submitted, and the user
                // must finish it in the live WebView.
                boolean bRecaptchaEnabled = sNewHtml.contains("g-recaptcha-response");
                String sEtUsernameJsId="input_1", sEtPasswordJsId="input_2", sDoLogin4jsId="auth_form";
                String sJsFunctionLogin = "window.jsUpdate.jsLog('jsEzyLogin..');"
                        + "etUsername = document.getElementById('" + sEtUsernameJsId + "');"
                        + "etPassword = document.getElementById('" + sEtPasswordJsId + "');"
                        + "funGlobalFormId = document.getElementById('" + sDoLogin4jsId + "');"
                        + "captcha = document.getElementsByClassName('g-recaptcha');";

                if (bRecaptchaEnabled)
                {
                    sJsFunctionLogin += "bCaptchaEnabled = true;";
                }
                else {sJsFunctionLogin += "bCaptchaEnabled = false;";}

                // The script ends the run through jsError when a field is missing. Without a
                // captcha it submits after a delay of 1000.
                sJsFunctionLogin += "if (etUsername!=null && etPassword!=null && funGlobalFormId!=null) {"
                        + "window.jsUpdate.jsLog('found required input fields');"
                        + "etUsername.value='"+this.sPortalID+"';"
                        + "etPassword.value='"+sPasswordFormattedEscaped+"';"
                        + "if (bCaptchaEnabled) {"
                        + "window.jsUpdate.jsLog('captcha login enabled..');"
                        // enter captcha manually and then submit
                        + "} else {"
                        + "window.jsUpdate.jsLog('captcha login disabled..');"
                        + StaticTools.jsExecuteWithDelay("funGlobalFormId.submit();", 1000)
                        + "}"
                        + "} else {"
                        + "window.jsUpdate.jsError('could not find all required login elements on login webpage');"
                        + "};";
                // The fill script is injected even when a captcha is present, so that the fields
                // are already filled for a manual captcha entry.
                WebViewLoad(StaticTools.jsFunction(sJsFunctionLogin));
                // Without live update the user cannot enter the captcha, so the run ends.
                if (bRecaptchaEnabled)
                {
                    if (!this.bLiveUpdate) {
                        SetErr("the connected portal requires a captcha input for the login. Please enable 'Live Update' option in the DutyDroid Settings - Login Data to enable a manual captcha input.");
                    }
                    else {
                        SendProgress(sAirline + " waiting for your captcha input..", "working");
                    }
                }
            }
            else {log("waiting for redirect.. " + sNewUrl);}
        }
        else if (!bUseEzyDirectLink && sNewUrl.contains(this.sPortalURL + "/f5"))
        {
            // With the direct link disabled, e-Crew is reached through this fixed gateway address
            // as the base URL.
            String sDecodedWebAddress = "https://connected.easyjet.com/f5-w-687474703a2f2f746f756368676f2e6575726f70652e656173796a65742e6c6f63616c$$";
            //extract wtouch address from alternate address when not using direct link
            this.sBaseURL = sDecodedWebAddress;
            SetNextPhase("load_aims_portal");
        }
        else if (sNewUrl.endsWith("/saml/login"))
        {
            // Intermediate login pages only advance the progress bar.
            log("this is page 2)..");
            SendProgress(sAirline + " portal loading.. (1)", 4, "working");
        }
        else if (sNewUrl.endsWith("/adfs/ls/auth/integrated/"))
        {
            log("this is page 3)..");
            SendProgress(sAirline + " portal loading.. (2)", 5, "working");
        }

        else if (sNewUrl.contains("/cms/index.html") || sNewUrl.contains("/shell/index.jsp#//portal//"))
        {
            // On the portal main page the e-Crew link is searched in the HTML, and the direct link
            // is preferred over the side-menu link.
            log("this is page 4a) easyJet portal main page :o)");
            SendProgress(sAirline + " portal loading.. (6)", 7, "working");
            if (sNewHtml.contains("wtouch/wtouch.exe"))
            {
                Pattern pat;
                Matcher patmatch;
                String sJsDirectLink = "";
                String sJsIndirectLink = "";

                // The direct link is an anchor whose href ends in /redirect/ecrew. It is clicked
                // by element id, and only when the preference allows it.
                pat = Pattern.compile("<a\\s*href=\"(.*?)\\/redirect\\/ecrew");
                patmatch = pat.matcher(sNewHtml);
                if (bUseEzyDirectLink && patmatch.find())
                {
                    log("found direct aims link (Check-In)");
                    sJsDirectLink = "directlink = document.getElementById('0sideNewsUrl');"
                            + "window.jsUpdate.jsLog('clicking: ' + directlink.href);"
                            + "directlink.click();";
                }
                else if (!bUseEzyDirectLink)
                {
                    log("ezy direct link is disabled by preference");
                }
                else
                {
                    log("did not find direct e-crew link on connected portal page");
                }

                // Group 1 is the server root before /wtouch/wtouch.exe in the side-menu link, and
                // it becomes sBaseURL for later requests.
                pat = Pattern.compile("<a\\s*href=\"(.*?)\\/wtouch\\/wtouch.exe\"");
                patmatch = pat.matcher(sNewHtml);
                if (patmatch.find())
                {
                    this.sBaseURL = patmatch.group(1);
                    log("loading AIMS e-crew login page: " + sBaseURL + "/wtouch/wtouch.exe/index?MAC=0&VER=1");
                    log("found indirect e-crew link (eCrew Link)");
                    sJsIndirectLink = "sideMenu =document.getElementById('sideMenu');"
                            + "elements = sideMenu.getElementsByTagName('a');"
                            + "for (i=0; i<elements.length; i++) {"
                            + "element = elements.item(i);"
                            + "if (element.href.endsWith('wtouch.exe')) {"
                            + "window.jsUpdate.jsLog('clicking: ' + element.href);"
                            + "element.click();"
                            + "}"
                            + "};";
                }

                // With the direct link the phase is set to login_aims_portal at once, so the
                // e-Crew page after the click goes through the generic login checks in
                // analyseHtml.
                if (!sJsDirectLink.isEmpty())
                {
                    log("clicking direct link..");
                    PHASE_STR = "login_aims_portal";
                    WebViewLoad(StaticTools.jsFunction(sJsDirectLink));
                }
                else if (!sJsIndirectLink.isEmpty())
                {
                    log("clicking indirect link..");
                    // With the indirect link the phase stays unchanged, so the e-Crew login page
                    // that follows is caught by analyseHtml's first login-page branch.
                    WebViewLoad(StaticTools.jsFunction(sJsIndirectLink));
                }
                else
                {
                    SetErr("Error extracting e-Crew link on ezy portal page.");
                }
            }
            else
            {
                SendProgress(sAirline + " portal loading.. (6)", 8, "working");
            }
        }

        else if (sNewUrl.contains("/wtouch/wtouch.exe/autologin"))
        {
            //do nothing, wait for next redirect..
            log("EZY autologin loaded :o)");
        }
        else if (!sNewUrl.endsWith("/portal/") && !sNewUrl.endsWith("/shell/"))
        {
            // The role page reached by URL makes the code force-load the portal root, taken from
            // the part of the URL before /portal/.
            if (sNewUrl.endsWith("/um-auth/roles.htm"))
            {
                SendProgress(sAirline + " portal loading.. (5)", 9, "working");
                log("/um-auth/roles.htm - force loading ezy portal.");
                String sPortalForceURL = "";
                Pattern pat = Pattern.compile("(https://.*?)/portal/.*");
                Matcher patmatch = pat.matcher(sNewUrl);
                if (patmatch.matches())
                {
                    log("got portal url: ");
                    sPortalForceURL = patmatch.group(1) + "/portal";
                }
                else {SetErr("error extracting portal url for forceloading portal page!");}
                WebViewLoad(sPortalForceURL);
            }
            else if (!sNewUrl.endsWith("/index.jsp") && !sNewUrl.endsWith("/index.jsp?"))
            {
                SendProgress(sAirline + " unknown url loaded..", 10, "working");
            }
            else
            {
                SendProgress(sAirline + " portal loading.. (3)", 10, "working");
            }
        }
        else if (sNewHtml.contains("userRoles") && (!this.bEzyRoleDialogSubmitted)) //Chose your role dialog
        {
            // The role dialog is submitted once by posting the role form directly, with the page's
            // commandHash.
            log("this is page 4b) easyJet role dialog");
            String sJsFunction = "";

            log("submitting role dialog..");
            SendProgress(sAirline + " submitting role dialog.. (3)", 6, "working");
            sJsFunction += "logform = document.getElementById('logform');"
                    + "bEnter = document.getElementById('sub');"
                    + "window.jsUpdate.jsLog('Role Dialog: ' + (logform!=null) + ' ' + (bEnter!=null));"
                    + "window.jsUpdate.jsLog('location: ' + document.location);"
                    + "window.jsUpdate.jsLog('ready: ' + document.readyState);"
                    + "userRoles = document.getElementById('userRoles');"
                    + "userRoles.selectedIndex = 0;"
                    + "logform.submit();";
            this.bEzyRoleDialogSubmitted = true;
            StaticTools.jsFunction(sJsFunction); //no delay

            StaticTools.jsFunction(StaticTools.jsExecuteWithDelay(sJsFunction, 2000));
            StaticTools.jsExecuteWhenPageLoaded(sJsFunction, 2000);

            Pattern pat;
            Matcher patmatch;
            // The post goes to the scheme and host in front of /portal/ in the current URL. If the
            // URL does not match, the root stays empty.
            pat = Pattern.compile("(https://.*?)/portal/.*");
            patmatch = pat.matcher(sNewUrl);
            String sBaidu = "";
            if (patmatch.matches())
            {
                sBaidu = patmatch.group(1);
            }

            // Allows optional backslashes, so both commandHash" value="X" and the escaped
            // commandHash\" value=\"X\" give X.
            pat = Pattern.compile("commandHash[\\\\]?\" value=[\\\\]?\"(.*?)[\\\\]?\"");
            patmatch = pat.matcher(sNewHtml);
            String sCommandHash = "";
            if (patmatch.find()) {
                sCommandHash = patmatch.group(1);
            }
            // The role value is fixed, so the first role in the post is the same on every run.
            String sPostData = "userRoles=DE_CABIN&commandHash=" + sCommandHash;
            WebViewPost(sBaidu + "/portal/um-auth/roles.htm", sPostData);
        }
        else if (sNewHtml.contains("easyJet Connected Portal") && (sNewHtml.contains("JavaScript")) && (!this.bEzyPortalForceLoaded)) //can be there is fake page when javascript code error
        {
            // A portal page that only mentions JavaScript is force-loaded once as
            // /portal/cms/index.html. The guard stops the loop after one attempt.
            this.bEzyPortalForceLoaded = true; //no matter what next, do only one loop as otherwise it is infinite..

            String sForcedSubPage = "/portal/cms/index.html";
            String sPortalForceURL = "";

            Pattern pat;
            Matcher patmatch;
            pat = Pattern.compile("(https://.*?)/portal/.*");
            patmatch = pat.matcher(sNewUrl);
            if (patmatch.matches())
            {
                sPortalForceURL = patmatch.group(1) + sForcedSubPage;
            }
            else {SetErr("error extracting portal url for forceloading portal page!");}
            log("forecloading portal: " + sPortalForceURL);
            WebViewLoad(sPortalForceURL);
        }
        else
        {
            // Unrecognised pages are only logged with their length.
            log("??? html length: " + sNewHtml.length());
        }
    }

    private void dhlloginMFA(String sNewUrl, String sNewHtml) {
        final String sJsFunction = "";
        String sJs;

        // Handles the ICAO_DHL_MFA portal. Pages under /wtouch/ are left to analyseHtml, an empty
        // URL during the portal load loads the portal, and the logon page gets the login script.
        log("dhl login - current url: " + sNewUrl);

        if (sNewUrl.contains("/wtouch/")) {
            return;
        }

        // At the start sCurURL is still "", so SetNextPhase's call lands here and loads the
        // portal.
        if (PHASE_STR.equals("load_airline_portal") && ((sNewUrl == null) || (sNewUrl.isEmpty()))) {
            WebViewLoad(this.sPortalURL);
        } else if (sNewUrl.equals("https://ecrew.aviweb.dhl.com")) {
            log("1) loading dhl portal..");
        } else if (sNewUrl.equals("https://avilogonpoint.aviweb.dhl.com/logon/LogonPoint/tmindex.html")) {
            // The logon page may show the email field alone or with the password field. sJsDecide
            // picks the one-step or the two-step fill.
            log("2) dhl portal loaded, starting NetScaler login..");
            SendProgress("DHL NetScaler login..", 10, "working");

            String sEtEmailID = "login";
            String sEtPassID = "passwd";

            String sNextMsg = "2nd login page loaded..";
            final String sJsLog = "window.jsUpdate.jsLog(sMsg);";

            // Fills the password, tells the app through jsWaiting4MFAConfirmation that approval in
            // the second-factor app is now awaited, then clicks login.
            String sJsFilledPW = "try {console.log('jsSecondPageFillPassword.. (' + document.readyState + ')');"
                    + "etEmail = document.getElementById('" + sEtEmailID + "');"
                    + "etPassword = document.getElementById('" + sEtPassID + "');"
                    + "bLogin = document.getElementById('loginBtn');"
                    + "loginForm = document.forms[0];" //not used!
                    + "if (etEmail!=null && etPassword!=null && bLogin!=null) {"
                    + "sMsg = '" + sNextMsg + "';" + sJsLog
                    + "etPassword.value = '<pw>';"
                    + "window.jsUpdate.jsWaiting4MFAConfirmation(true);"
                    + "bLogin.click();"
                    + "} else {"
                    + "sMsg = 'could not find login elements on 2nd login webpage';"
                    + "window.jsUpdate.jsError(sMsg);"
                    + "};"
                    + "} catch (err) {"
                    + "window.jsUpdate.jsError('caught error):\nmessage: ' + err.message + '\nstack: ' + err.stack);"
                    + "}";

            // The password is escaped for the JavaScript literal and put in place of the <pw>
            // placeholder.
            StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(this.mCtx);
            String sPasswordDecrypted = ob.decrypt(sPortalPassword);
            String sPasswordFormattedEscaped = StaticTools.formatJsCharAndUrlEncode(sPasswordDecrypted);
            if (!sPasswordFormattedEscaped.equals(sPasswordDecrypted))
                log("caution: password contains control characters!");

            sJsFilledPW = sJsFilledPW.replace("<pw>", sPasswordFormattedEscaped);

            String jsLoginnFashen = "console.log('checking login successful.. (' + document.readyState + ')');"
                    + "doc = window.document.getElementsByTagName('html')[0];"
                    + "if (doc!=null) {"
                    + "text = doc.innerHTML.toString();"
                    + "if (text.includes('Try again')) {"
                    + "console.log('login failed!');"
                    + "window.jsUpdate.jsError('Login failed. " + "Message: " + "Try again or contact your help desk." + "');"
                    + "} else {"
                    + "console.log('login successful! ' + text.length);"
                    + "console.log(doc.innerText);"
                    + "console.log(doc.innerHTML);"
                    + "}";

            // Two-page case: fill the email, click, then wait for the "passwd" field, with 40
            // loops of 250 as limits, before filling the password.
            sJs = sJsFunction + "console.log('jsFirstPageFillEmail..');"
                    + "etEmail.value = '" + this.sPortalID + "';"
                    + "bLogin.click();";

            sJs += StaticTools.jsWaitForElement("jWaitFun2", sJsFilledPW, "window.jsUpdate.jsError('could not find login elements on 1st login webpage');", "passwd", 40, 250);

            // The string leaves the catch block open. The "}" appended in the next wrapping step
            // closes it, so both lines must change together.
            String sJsDecide = "console.log('jsDecide..');try {"
                    + "etEmail = document.getElementById('" + sEtEmailID + "');"
                    + "etPassword = document.getElementById('" + sEtPassID + "');"
                    + "bLogin = document.getElementById('loginBtn');"
                    + "if (etEmail!=null && bLogin!=null) {"
                    + "console.log('found etEmail and bLogin');"
                    + "if (etPassword!=null) {"
                    + "sMsg = '2nd login page loaded (directly)..';"
                    + "console.log(sMsg);" + sJsFilledPW
                    + "} else {"
                    + "sMsg = '1st login page loaded..';" + sJsLog
                    + "console.log(sMsg);" + sJs
                    + "}"
                    + "} else {"
                    + "sMsg = 'could not find login elements on 1st login webpage';"
                    + "window.jsUpdate.jsError(sMsg);"
                    + "};"
                    + "} catch (err) {"
                    + "window.jsUpdate.jsError('caught error):\nmessage: ' + err.message + '\nstack: ' + err.stack);";

            // Runs the decision once the email field exists, with 40 loops of 250 as limits, and
            // ends the run through jsError if it never appears.
            sJsDecide = StaticTools.jsWaitForElement("jWaitFun1", sJsDecide + "}", "window.jsUpdate.jsError('could not find sEtEmailID element on 1st login webpage');", sEtEmailID, 40, 250);

            WebViewLoad(StaticTools.jsFunction(sJsDecide));
        } else {
            // Any other URL is only logged, and the run waits for the next page.
            log("unknown page: " + sNewUrl);
        }
    }

    private void SetErrIfNoChange(final String sErr) {
        // Takes a snapshot of the phase, the URL and the HTML. If all three are still equal after
        // 10 s and no error has been set, the run ends with a timeout error that includes sErr.
        final String sSetCurPhase = PHASE_STR; //shall we use the Phase set or the pahse now?
        final String sSetCurUrl = sCurURL;
        final String sSetCurHtml = sCurHtml;
        log("SetErrIfNoChange:\n " +
                "savedCurPhase: " + sSetCurPhase + "\n" +
                "savedCurUrl: " + sSetCurUrl
        );

        // onTick only logs. The decision is made in onFinish.
        new CountDownTimer(10000, 10000) {
            boolean bNothingChanged = true;
            public void onTick(long millisUntilFinished) {
                // Compares by value, so reloading the same URL with identical HTML in the same
                // phase counts as no change.
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                log("Timeout onTick: bNothingChanged: " + bNothingChanged);
            }
            public void onFinish() {
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                log("SetErrIfNoChange - onFinish: bNothingChanged: " + bNothingChanged +
                        "\n CurPhase: " + PHASE_STR+"\n"+
                        "CurUrl: " + sCurURL
                );
                // An error set meanwhile by any other path takes priority, so the timeout never
                // appends a second message.
                if (bNothingChanged && ERR_STR.isEmpty())
                {
                    log("SetErrIfNoChange: nothing changed so I trigger error:");
                    SetErr("Progress Timeout: No progress change for the last 10 sec:\n" + sErr);
                }
                else if (!ERR_STR.isEmpty())
                {
                    log("SetErrIfNoChange: a different error message was published already.");
                }
                else
                {
                    log("SetErrIfNoChange: something changed so I do not touch anything..");
                }
            }
        }.start();
    }

    private void SetNextPhaseWithTimeOut(final String newphase) {
        // Moves to newphase only if the phase, URL and HTML are all unchanged after 5 s, checked
        // in onFinish.
        final String sSetCurPhase = PHASE_STR; //shall we use the Phase set or the pahse now?
        final String sSetCurUrl = sCurURL;
        final String sSetCurHtml = sCurHtml;
        new CountDownTimer(5000, 1000) {
            boolean bNothingChanged = true;
            public void onTick(long millisUntilFinished) {
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                log("SetNextPhaseWithTimeOut - bNothingChanged: " + bNothingChanged);
            }
            public void onFinish() {
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                log("SetNextPhaseWithTimeOut - onFinish: bNothingChanged: " + bNothingChanged +
                        "\n CurPhase: " + PHASE_STR+"\n"+
                        "CurUrl: " + sCurURL
                );
                if (bNothingChanged)
                {
                    log("nothing changed so I trigger next phase: " + newphase);
                    SetNextPhase(newphase);
                }
                else
                {
                    log("something changed so I do not touch anything..");
                }
            }
        }.start();
    }

    CountDownTimer SetWebViewReactionCountDownTimer() {
        // Watches whether a WebView request produces any change within 25 s, checking every 5 s.
        // It only logs the outcome, and it is cancelled by onPageReallyFinished, WebViewStop,
        // WebViewReload or a detected change.
        final String sSetCurPhase = PHASE_STR; //shall we use the Phase set or the pahse now?
        final String sSetCurUrl = sCurURL;
        final String sSetCurHtml = sCurHtml;
        // Only one reaction timer runs at a time. The previous one is cancelled before it is
        // replaced.
        if (cdtWebViewReaction!=null)
        {
            log("WvReactionCDT was not null. Trying to cancel..");
            cdtWebViewReaction.cancel();
        }
        cdtWebViewReaction = new CountDownTimer(25 * 1000, 5 * 1000) {
            boolean bNothingChanged = true;
            public void onTick(long millisUntilFinished) {
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                if (!bNothingChanged) { //found something changed, stop countdowntimer
                    if (cdtWebViewReaction!=null) cdtWebViewReaction.cancel();
                }
            }
            public void onFinish() {
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                log("WebViewReactionCountDownTimer (finished) - bNothingChanged: " + bNothingChanged +
                        "\nSetPhase: " + sSetCurPhase + ", SetUrl: " + sSetCurUrl +
                        "\nCurPhase: " + PHASE_STR + ", CurUrl: " + sCurURL
                );
                if (bNothingChanged)
                {
                    log("WebViewReactionCountDownTimer - nothing changed on webview request within selected period!");
                }
                else
                {
                    log("found something changed! (url: " +
                            !sSetCurUrl.equals(sCurURL) + " html: " + !sSetCurHtml.equals(sCurHtml) +
                            " phase: " + !sSetCurPhase.equals(PHASE_STR) +")");
                }
            }
        };
        // start() returns the timer itself, so the caller receives the running timer.
        return cdtWebViewReaction.start();
    }

	/**
	 * Runs the schedule parsing off the main thread. onPostExecute then moves to the finished
	 * phase on the main thread.
	 */
	private class SavingUpTask extends AsyncTask<Void, Integer, String>
	{
		@Override
		protected String doInBackground(Void... params) {
			// The result is an error text, and empty means success.
			// Qatar data comes from the blocks collected earlier in myProcessTops; other airlines
			// are processed by ProcessMain.
			if (sAirline.equals(Activity_Main.ICAO_QATAR))
				return myProcessTops.processData();
			else {
				ProcessMain processMain = new ProcessMain(mCtx);
				return processMain.doit();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			// A processing error is reported with status "process_error", which is not a run
			// ending, and the run still ends as finished.
			if (!result.isEmpty())
				SendProgress(result, 0, "process_error");

			SetNextPhase("finished");
		}
	}

    private void SetNextPhase(String setPhase) {
        // Central dispatcher. It sets PHASE_STR, lets a cancel override it, then starts the action
        // of the phase. Most actions start a load whose result returns through analyseHtml, and
        // some move on at once by calling this method again. Calls also come from the JavaScript
        // bridge thread, which is why the WebView helpers post to the main looper.
        PHASE_STR = setPhase;
        log("NEW PHASE: " + PHASE_STR);
 
        // Checked after the log line, so the log shows the requested phase while the run switches
        // to "cancelled".
        if (cancelled) PHASE_STR = "cancelled";

        if (PHASE_STR.equals("init")) {
            SendProgress("initialising..", 1, "working");

        } else if (PHASE_STR.startsWith("RELOAD_")) {
            // With no current URL the WebView reloads whatever it shows. The phase keeps its
            // prefix until analyseHtml removes it.
            if (sCurURL ==null || sCurURL.isEmpty()) {
                WebViewReload();
            } else {
                WebViewLoad(sCurURL);
            }
            
        } else if (sAirline.equals(Activity_Main.ICAO_EUROWINGS) && !PHASE_STR.equals("cancelled") && !PHASE_STR.equals("finished")) {
            // Every other ICAO_EUROWINGS phase is handled by ewgSetNextPhase, so the chain below
            // never sees that airline except at the end of a run.
            ewgSetNextPhase();
        } else
        if (PHASE_STR.equals("load_airline_portal")) {

            // Loads the portal for airlines with a portal login, or for ICAO_AIRTRANSAT its
            // gateway page under /wtouch/perinfo.exe/index.
            SendProgress("loading portal login..", 3, "working");

            if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON)) {
                ezylogin();
            } else if (sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
                // Passes sCurURL, which is "" at this point of a run, so dhlloginMFA takes its
                // empty-URL branch and loads the portal.
                dhlloginMFA(sCurURL, "");
            } else if (sAirline.equals(Activity_Main.ICAO_AIRTRANSAT)) {
                WebViewLoad(sPortalURL + "/wtouch/perinfo.exe/index");
                } else if (sAirline.equals(Activity_Main.ICAO_AIRASTANA)) {
                WebViewLoad(sPortalURL);

            } else {
                WebViewLoad(sPortalURL);
            }
            
        } else
        if (PHASE_STR.equals("logout_active_session")) {
            // Reached when the e-Crew login reports an active session. The logout is tried once,
            // and a second attempt in the same run ends it with an error.
            SendProgress("logout active session..", 4, "working");

            if (bLogoutActiveSessionSend) {
                SetErr("did already try to logout active session without success.");
            } else {
                bLogoutActiveSessionSend = true;
                // Plain connections post the logout action directly, adding LOGOUT=1 for the two
                // easyJet variants named here. The WebView clicks the page's logout button
                // instead.
                if (bUseUrlCon) {
                    String sUrl = sBaseURL + "/wtouch/perinfo.exe/AjAction";
                    String sData = "AjaxOperation=0";
                    if (sAirline.equals(Activity_Main.ICAO_EASYJET_F5) || sAirline.equals(Activity_Main.ICAO_EASYJET_NEW)) {
                        sUrl = sUrl + "?LOGOUT=1";
                    }
                    WebViewPost(sUrl, sData);
                } else {
                    String js = "";
                    js += "bLogoutActiveSession = document.getElementById('logout');";
                    js += "if (bLogoutActiveSession!=null) {";
                    js += "bLogoutActiveSession.click();";
                    js += "window.jsUpdate.jsLog('clicking logout button to end existing active session..');";
                    js += "} else {";
                    js += "window.jsUpdate.jsError('could not find logout button.');";
                    js += "}";
                    WebViewLoad(StaticTools.jsFunction(js));
                }
            }

        } else
        if (PHASE_STR.equals("login_airline_portal")) {
            // Builds the portal login for the current airline. Plain connections get a POST body
            // built from the decrypted password, and WebView mode gets a script with the escaped
            // password.
            SendProgress(sAirline + " portal login..", 5, "working");

            // The stored password is decrypted only when it is non-empty. An empty one gives "".
            final StaticTools.obfuscate2 _obfuscator = new StaticTools.obfuscate2(mCtx);
            String sPW = _obfuscator.decrypt(sPortalPassword);
            if (sPortalPassword.isEmpty()) sPW = "";

            // The JS-escaped form goes into injected scripts, while POST bodies are built from sPW. A
            // difference between the two only triggers the log line.
            String sJsPW = StaticTools.formatJsCharAndUrlEncode(sPW);
            if (!sJsPW.equals(sPW)) {
                log("caution: password contains control characters!");
            }

            // ICAO_AEGEAN uses the same form ids and the same /my.policy POST as the
            // ICAO_EUROWINGS portal.
            if (sAirline.equals(Activity_Main.ICAO_AEGEAN)) {
                String sUrl = sPortalURL + "/my.policy";
                // Only the password is URL-encoded. The portal id is sent as it stands.
                String sData = "username=" + sPortalID + "&password=" + urlEncodeUtf8(sPW) + "&vhost=standard";

                final String sUsername = "input_1";
                final String sPassword = "input_2";
                final String sForm = "auth_form";

                String js = "";
                js += "etUsername = document.getElementById('" + sUsername + "');";
                js += "etPassword = document.getElementById('" + sPassword + "');";
                js += "form       = document.getElementById('" + sForm + "');";

                js += "if (etUsername == null || etPassword == null || form == null) {";
                js += "window.jsUpdate.jsError('failed to find required input elements on extranet login page');";
                js += "window.jsUpdate.jsError('etUsername=' + (etUsername!=null) + ' etPassword=' + (etPassword!=null) + ' form=' + (form!=null));";
                js += "} else {";
                js += "etUsername.value = '" + sPortalID + "';";
                js += "etPassword.value = '" + sJsPW + "';";
                js += "form.submit();";
                js += "console.log('form submitted!');";
                js += "}";

                // The script runs once input_1 exists, with 10 loops of 250 as limits.
                js = StaticTools.jsWaitForElement("jsExtranetLogin", js, "window.jsUpdate.jsError('failed to load extranet login');", sUsername, 10, 250);
                if (bUseUrlCon) {
                    log("sending " + sAirline + " login post..");
                    WebViewPost(sUrl, sData);
                } else {
                    log("doing " + sAirline + " jsLogin");
                    WebViewLoad(StaticTools.jsFunction(js));
                }

            } else
                if (sAirline.equals(Activity_Main.ICAO_AERLINGUS)) {
                    // ICAO_AERLINGUS posts to a fixed login host, whatever the configured base
                    // URL.
                    final String sUrl = "https://nsauth4.aerlingus.com/cgi/login";
                    String sData = "login=" + sPortalID + "&passwd=" + urlEncodeUtf8(sPW);

                    String js = "";
                    js += "document.getElementsByName('login')[0].value = '" + sPortalID + "';";
                    js += "document.getElementsByName('passwd')[0].value = '" + sJsPW + "';";
                    js += "document.getElementById('Log_On').click();";
                    js = StaticTools.jsFunction(js);

                    if (bUseUrlCon) {
                        log("sending " + sAirline + " login post..");
                        WebViewPost(sUrl, sData);
                    } else {
                        log("doing " + sAirline + " jsLogin");
                        WebViewLoad(js);
                    }
            } else
            if (sAirline.equals(Activity_Main.ICAO_AIRTRANSAT)) {
                // ICAO_AIRTRANSAT supports only the WebView form login. With plain connections the
                // run ends with an error.
                if (!bUseUrlCon) {
                    final String sData = sPW;

                    // escape all backslashes in the user id
                    final String sJsUID = sPortalID.replace("\\", "\\\\");

                    String js = "";
                    js += "etUsername = document.getElementById('username');";
                    js += "etPassword = document.getElementById('password');";
                    js += "bSubmit = document.getElementById('SubmitCreds');";
                    js += "if (etUsername == null) {";
                        js += "window.jsUpdate.jsError('failed to find element: username');";
                    js += "} else if (etPassword == null) {";
                        js += "window.jsUpdate.jsError('failed to find element: password');";
                    js += "} else if (bSubmit == null) {";
                        js += "window.jsUpdate.jsError('failed to find element: SubmitCreds');";
                    js += "} else {";
                    js += "console.log('found all login forefront elements');";
                    js += "etUsername.value = '" + sJsUID + "';";
                    js += "etPassword.value = '" + sData + "';";
                    js += "bSubmit.click();";
                    js += "}";
                    log("waiting for and clicking e-crew link..");
                    WebViewLoad(StaticTools.jsFunction(js));
                } else {
                    SetErr("New Connection Method not supported for the time being. Please deactivate under DutyDroid Settings - Login Settings");
                }
            } else if (sAirline.equals(Activity_Main.ICAO_AIRASTANA)) {
                // ICAO_AIRASTANA has no portal form to fill, so the run goes straight to the
                // e-Crew page.
                SetNextPhase("load_aims_portal");
            } else {
                SetErr("don't know which airline");
            }

        } else
        if (PHASE_STR.equals("qatar load events")) {
        
            // Reuses the current page, because qatar_continue only injects the loadEvents call
            // into the page already loaded.
            SendProgress("loading details..", 70, "working");
            String sDetailURL = sCurURL;
            String sDetailHTML = sCurHtml;
            qatar_continue(sDetailURL, sDetailHTML);

        } else
        if (PHASE_STR.equals("login_redirect_dhl")) {
            // These two phases only report progress. The DHL pages that follow decide the next
            // step in analyseHtml.
            SendProgress("redirect aims e-crew..", 10, "working");
        } else
        if (PHASE_STR.equals("wait4mfa_dhl")) {
            SendProgress("waiting for MFA confirmation via app..", 10, "working");

        } else
        if (PHASE_STR.equals("load_aims_portal")) {
            // Loads the e-Crew login page. Its result goes to analyseHtml, whose first branch
            // moves on to login_aims_portal.
            SendProgress("loading website..", 15, "working");
            String sAimsPortalUrl = sBaseURL + "/wtouch/wtouch.exe/index?MAC=0&VER=1";

            // ICAO_EASYJET_CON loads the bare wtouch.exe path instead of the index with MAC and
            // VER.
            if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON)) {
                sAimsPortalUrl = sBaseURL + "/wtouch/wtouch.exe";

            }
            // ICAO_AIRTANKER clears all WebView cookies first, on API 21 and up where the call
            // exists, and loads its gateway URL.
            if (sAirline.equals(Activity_Main.ICAO_AIRTANKER)) {
                if (Build.VERSION.SDK_INT >= 21) {
                    cookieManager.removeAllCookies(null);
                }
                sAimsPortalUrl = sBaseURL + "/?APPFW=airtanker";

            }
            WebViewLoad(sAimsPortalUrl);

        } else
        if (PHASE_STR.equals("login_aims_portal") && !bUseUrlCon &&
                sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
            // This JavaScript login is used only in WebView mode and only when the current page is
            // the e-Crew login form. Otherwise the phase falls through to the POST login below, so
            // the order of these two branches matters.
            SendProgress("logging in (js method)..", 20, "working");

            final StaticTools.obfuscate2 _obfuscator = new StaticTools.obfuscate2(mCtx);
            String _sPassword = _obfuscator.decrypt(sPassword);

            String _sPasswordJS = StaticTools.formatJsCharAndUrlEncode(_sPassword);
            if (!_sPasswordJS.equals(_sPassword)) log("caution: pw contains control character(s)!");

            // Only logged. Such a password is still tried.
            if (StaticTools.bContainsSpecialCharacter(_sPassword)) {
                log("caution: pw contains special character(s). Try using a password without the following characters: \", ', \\, %");
            }

            String js = "";
        
            // Clicks through a synthetic HTML click event dispatched on the login button, not
            // through click().
            js += "window.jsUpdate.jsLog('clicking login button..');";
            js += "ev=document.createEvent('HTMLEvents');";
            js += "ev.initEvent('click', true, true);";
            js += "bLogin.dispatchEvent(ev);";
            String _js_login = js;

            js  = "";
            // Fills the desktop fields Id and Pass as well as the mobile fields mId and mPass,
            // whichever the page has.
            js += "if (etId!=null)";
            js += "etId.value = '" + sCrewID + "';";
            js += "if (etmId!=null)";
            js += "etmId.value = '" + sCrewID + "';";
            js += "if (etPass!=null)";
            js += "etPass.value = '" + _sPasswordJS + "';";
            js += "if (etmPass!=null)";
            js += "etmPass.value = '" + _sPasswordJS + "';";
            js += "window.jsUpdate.jsLog('filling login form data..');";
            js += _js_login;
            String _js_fill_login = js;

            // Logs page details before the login attempt. These lines only write to the log.
            js  = "window.jsUpdate.jsLog('Test data:');";
            js += "if (typeof ReturnBrowser == 'function') {";
                js += "window.jsUpdate.jsLog('ReturnBrowser(): ' + ReturnBrowser());";
            js += "} else {";
                js += "window.jsUpdate.jsLog('ReturnBrowser(): ' + typeof ReturnBrowser);";
            js += "}";
            js += "usrAgent = document.getElementById(\"UserAgent\");";
            js += "if (usrAgent != null) {";
                js += "window.jsUpdate.jsLog('UserAgent: ' +  usrAgent.value);";
            js += "} else {";
                js += "window.jsUpdate.jsLog('UserAgent: null');";
            js += "}";
            js += "window.jsUpdate.jsLog('GlobType: ' + GlobType);";
            js += "window.jsUpdate.jsLog('--- --- ---');";

            js += "sErr = '';";
            // The missing elements are collected into sErr, and jsError ends the run when any is
            // missing.
            js += "etId    = document.getElementById('Id');";
            js += "etmId   = document.getElementById('mId');";
            js += "etPass  = document.getElementById('Pass');";
            js += "etmPass = document.getElementById('mPass');";
            js += "bLogin  = document.getElementById('login_button');";  // login button

            js += "if (etId==null && etmId==null)";
            js += "sErr+=' - did not find input form: Id,';";
            js += "if (etPass==null && etmPass==null)";
            js += "sErr+=' - did not find input form: Pass,';";
            js += "if (bLogin==null)";
            js += "sErr+=' - did not find login button,';";
            js += "if (sErr=='') {";
            js +=   "window.jsUpdate.jsLog('JsLogin: found all input elements');";
            js +=   _js_fill_login; // jsLogin
            js += "} else { ";
            js +=   "window.jsUpdate.jsLog(sErr);";
            js +=   "window.jsUpdate.jsError(sErr);";
            js += "};";
            WebViewLoad(StaticTools.jsFunction(js));

        } else
        if (PHASE_STR.equals("login_aims_portal")) {
            // Posts the e-Crew login directly, using plain connections or, in WebView mode, when
            // the page is not the login form.
            SendProgress("e-crew login..", 20, "working");
            // sBaseURL may still be null for portal airlines whose flow never set it, and such a
            // run stops here.
            if (sBaseURL ==null || sBaseURL.isEmpty()) {
                SetErr("PHASE_LOGIN_AIMS_PORTAL: sBaseURL is null or empty!");
            } else {
                String url = sBaseURL + "/wtouch/wtouch.exe/verify";
                String sData;
                // The crew id is base64-encoded and then URL-encoded. The password is URL-encoded
                // as AD, and its MD5 goes into Crm.
                String inId = StaticTools.b64(sCrewID);
                final StaticTools.obfuscate2 _obfuscator = new StaticTools.obfuscate2(mCtx);
                String inPw = _obfuscator.decrypt(sPassword);
                String inPr = StaticTools.md5(inPw, false);
                String inIdEnc;
                String inPwEnc;

                // Both values must be non-empty. Otherwise both encoded fields are sent empty.
                if (inId != null && !inId.isEmpty() &&
                        inPw != null && !inPw.isEmpty()) {
                    inIdEnc = "";
                    try {
                        inIdEnc = URLEncoder.encode(inId, "UTF-8");
                        inPwEnc = URLEncoder.encode(inPw, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        SetErr("caught UnsupportedEncodingException when encoding login credentials");
                        e.printStackTrace();
                        inPwEnc = "";
                    }
                } else {
                    inPwEnc = "";
                    inIdEnc = "";
                }
                // Only logged. The difference shows that URL encoding changed the password.
                if (!inPw.equals(inPwEnc)) {
                    log("decrypt and enc pw are not the same!");
                }
                if (StaticTools.bContainsSpecialCharacter(inPw)) {
                    log("caution: pw contains special character(s). Try using a password without the following characters: \", ', \\, %");
                }

                sCurHtml.contains("document.getElementById(\"AD\").value = GDateTime;");
                log("using AD value..");
                sCurHtml.contains("document.getElementById(\"Crew_Psw\").value = Math.random() * document.getElementById(\"Pass\").value;");
                log("using Crew_Psw value..");

                // random value multiplied with the numeric password, "NaN" if it is not a number
                int pw = -1;
                try {
                    pw = Integer.parseInt(inPwEnc);
                } catch (Exception e) { }
                // A numeric password multiplied by a random factor in [0, 1), so "1234" gives a
                // value below 1234. A password that is not a whole number, is negative or
                // overflows int gives "NaN".
                String sCrewPsw = (pw < 0 ? "NaN" : "" + (Math.random() * (double)pw));

                // ICAO_DHL_MFA adds an empty Ids field. The rest of the body is the same for every
                // airline.
                if (sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
                    sData = "Crew_Psw=" + sCrewPsw + "&Crew_Id=" + inIdEnc + "&CHK=&CR=&UNO=&EXITBTN=&VER=&LANG_CODE=&LANG_ISO=&UserAgent=Chrome&AD=" + inPwEnc + "&Crm=" + inPr + "&Ids=";

                } else {
                    sData = "Crew_Psw=" + sCrewPsw + "&Crew_Id=" + inIdEnc + "&CHK=&CR=&UNO=&EXITBTN=&VER=&LANG_CODE=&LANG_ISO=&UserAgent=Chrome&AD=" + inPwEnc + "&Crm=" + inPr;
                }

                // The answer page goes to the login_aims_portal branch of analyseHtml.
                WebViewPost(url, sData);

                log("executing portal login post..");
            }
        } else
        if (PHASE_STR.equals("load-check_date_format")) {
            // Loads the schedule page, and analyseHtml then moves on to check_date_format.
            WebViewLoad(sBaseURL + "/wtouch/perinfo.exe/crwsche");
        } else
        if (PHASE_STR.equals("flight_info")) {
            // The flight briefing URL is the base URL with "dutyView" replaced by "briefingView".
            WebViewLoad(sBaseURL.replace("dutyView", "briefingView"));
        } else
        if (PHASE_STR.equals("check_date_format")) {
            // load check_date_format
                final String sGetDataFormat = "" +
                        "javascript:(function(){" +
                            "mainFrame=window;" +
                            "parentFrame=null;" +

                            "console.log('test');" +
                            "while(mainFrame.frames.length>0){" +
                                "console.log('length: ' + mainFrame.frames.length + ' name: ' + mainFrame.name);" +
                                "cal0=mainFrame.document.getElementById('d_cal1');" +
                                "console.log(cal0!=null);" +
                                    "f1=mainFrame.frames[0];" +
                                    "console.log('1) length: ' + f1.frames.length + ' name: ' + f1.name);" +
                                    "cal1=f1.document.getElementById('d_cal1');" +
                                    "console.log(cal1!=null);" +
                                    "f2=mainFrame.frames[1];" +
                                    "console.log('2) length: ' + f2.frames.length + ' name: ' + f2.name);" +
                                    "cal2=f2.document.getElementById('d_cal1');" +
                                    "console.log(cal2!=null);" +

                                "parentFrame=mainFrame;" +
                                "mainFrame=mainFrame.frames[0];" +
                            "}" +
                        "input_cal1=mainFrame.document.getElementById('cal1');" +
                        "window.jsUpdate.check_date_format(input_cal1!=null);" +
                        "})()";
                // The script walks down the first frames and reports whether an element named cal1
                // exists. check_date_format ignores the answer and continues with check_notif_btn.
                WebViewLoad(sGetDataFormat);
        } else
        if (PHASE_STR.equals("check_notif_btn")) {
            // Walks down frames[0] until a frame has no children. mainFrame, parentFrame and
            // notif_btn are left as page globals, and the acknowledge_changes and get_bottomFrame
            // scripts rely on them.
            String js  = "";

            js += "javascript:(function(){";

            js += "window.jsUpdate.jsLog('### checking for notif_btn..');";
            js += "mainFrame=window;";
            js += "parentFrame=null;";

            js += "if(window.frames==null) {";
            js += "window.jsUpdate.jsError('cannot start frame loop. window.frames==null');";
            js += "} else {";
            js += "window.jsUpdate.jsLog('window length: ' + mainFrame.frames.length + ', name: ' + mainFrame.name + ', location: ' + mainFrame.document.location);";
            js += "while(mainFrame.frames.length>0) {";
            js += "parentFrame=mainFrame;";
            js += "mainFrame=mainFrame.frames[0];";
            js += "window.jsUpdate.jsLog('nextFrame length: ' + mainFrame.frames.length + ' name: ' + mainFrame.name + ' location: ' + mainFrame.document.location);";
            js += "}";
            js += "window.jsUpdate.jsLog('frame loop results:');";
            js += "window.jsUpdate.jsLog('parentFrame length: ' + parentFrame.frames.length + ' name: ' + parentFrame.name + ' location: ' + parentFrame.document.location);";
            js += "window.jsUpdate.jsLog('mainFrame length: ' + mainFrame.frames.length + ' name: ' + mainFrame.name + ' location: ' + mainFrame.document.location);";
            js += "}";


            // The button is searched only when the innermost frame is named mainFrame.
            js += "notif_btn=null;";
            js += "if(mainFrame.name=='mainFrame') {";
            js += "window.jsUpdate.jsLog('main frame found.');";
            js += "notif_btn=mainFrame.document.getElementById('notif_btn');";
            js += "}";
            js += "bNotifBtnFound = (notif_btn!=null);";
            js += "window.jsUpdate.jsLog('Found NotifBtn: ' + bNotifBtnFound + ', typeof: ' + (typeof notif_btn));";

            // save the quick frame location
            js += "quickframe = parentFrame.frames[1];";
            js += "if (quickframe!=null) {";
                js += "quicklocation = '' + quickframe.document.location;";
                js += "window.jsUpdate.jsLog('quickframe: ' + quickframe.name + ' src: ' + quickframe.document.src + ' location: ' + quicklocation);";
                js += "if (quicklocation!=null && quicklocation.length > 0) {";
                    js += "window.jsUpdate.jsLog('successfully saved quickframe :) location str: ' + quicklocation);";
                    js += "localStorage.setItem('quicklocation', quicklocation);";
                js += "}";
            js += "} else {";
                js += "window.jsUpdate.jsLog('quickframe: is null :(!');";
            js += "}";

            // The callback stores the result and chooses acknowledge_changes or get_bottomFrame.
            js += "window.jsUpdate.check_notif_btn(bNotifBtnFound);";

            js += "})()";

            WebViewLoad(js);
        } else
        if (PHASE_STR.equals("acknowledge_changes")) {

            // Confirms schedule changes only in WebView mode and only when the button was found.
            // Every other combination ends the run with a specific message.
            SendProgress("acknowledging changes..", 60, "working");
            if (bConfirmChanges && bNotifBtn) {
                if (!bUseUrlCon) {
                    // Clears the change flags before the click, because the confirmation is under
                    // way.
                    bChanges = false;
                    bChangesText = false;
                    bPortalChecked = false;
                    bNotifBtn = false; bNotifBtnChecked = false;

                    String js = "";
                    // Uses the notif_btn global left by the check_notif_btn script. The
                    // confirmation dialog that follows is accepted by onJsConfirm, which moves to
                    // confirmation_complete.
                    js += "if (notif_btn!=null) {";
                    js += "window.jsUpdate.jsLog('### confirming changes..');";
                    js += "ev=document.createEvent('HTMLEvents');";
                    js += "ev.initEvent('click',true,true);";
                    js += "notif_btn.dispatchEvent(ev);";
                    js += "} else {";
                    js += "window.jsUpdate.jsError('### unable to confirm changes: notif_btn==null!');";
                    js += "}";
                    WebViewLoad(StaticTools.jsFunction(js));
                } else {
                    SetErr("unable to confirm changes:\nfunction not supported by 'New Connection Method'. Please disable in DutyDroid Settings menu.");
                }

            } else if (!bNotifBtn) {
                SetErr("unable to confirm changes:\ncannot find the 'Acknowledge Changes' button.");
            } else if (bUseUrlCon) {
                SetErr("unable to confirm changes:\nfunction not supported by 'New Connection Method'. Please disable in DutyDroid Settings menu.");
            } else {
                SetErr("unable to confirm changes:\nsome other problem.");
            }
        } else
        if (PHASE_STR.equals("confirmation_complete")) {
            // Waits 10 s after the confirmation before finishing. Pages loaded meanwhile are only
            // logged by analyseHtml.
            log("confirmation complete");
            SendProgress("confirmation complete (waiting 10 sec..)", 80, "confirmation complete");

            // A Handler created without arguments uses the looper of the current thread, here the
            // main thread where onJsConfirm runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SetNextPhase("finished");
                }}, 10 * 1000L); // 10 sec

        }  else
        if (PHASE_STR.equals("get_bottomFrame")) {
            // Polls the bottom frame for up to 45 rounds, each scheduled after a delay of 1000,
            // until it is complete and not about:blank. Then check_bottomFrame reports the result.
            SendProgress("catching schedule.. (" + iWvProgress + ")", 65, "working");

            // polls the bottom frame until it is loaded or the loop limit is reached
            String jsLoop = "";
            jsLoop += "loop=0;maxloops=45;";
            jsLoop += "function f(){";
            jsLoop += "bottomHTML=null;";
            jsLoop += "len=-1;";
            jsLoop += "bottomDocument = bottomFrame.document.getElementsByTagName('html')[0];";
            jsLoop += "if(bottomDocument!=null) {";
                jsLoop += "bottomHTML=bottomDocument.innerHTML;";
                jsLoop += "if (bottomHTML!=null) ";
                jsLoop += "len=bottomHTML.length;";
            jsLoop += "}";
            // A frame that finished loading about:blank does not count as ready, so polling
            // continues until the schedule arrives or the rounds run out.
            jsLoop += "ready = (bottomFrame.document.readyState == 'complete') && (bottomFrame.document.location!='about:blank');";
            jsLoop += "window.jsUpdate.jsLog('readyState: ' + bottomFrame.document.readyState + ' location: ' + bottomFrame.document.location);";
            jsLoop += "window.jsUpdate.jsLog('bottomHTML defined: ' + (bottomHTML!=null) + ' length: ' + len);";
            jsLoop += "if (ready || loop>=maxloops){";
                jsLoop += "window.jsUpdate.jsLog('looper finished: loop: ' + loop + '/' + maxloops + ' bottomFrame length: ' + len);";
                jsLoop += "if (ready) {";
                    jsLoop += "bottomUrl = '' + bottomFrame.document.location;";
                jsLoop += "}";
                jsLoop += "window.jsUpdate.jsLog('bottomUrl: ' + bottomUrl);";
                jsLoop += "window.jsUpdate.jsLog('quicklocation: ' + quicklocation);";
                // After the last round the URL is still empty, and check_bottomFrame then falls
                // back to the saved quick location.
                jsLoop += "window.jsUpdate.check_bottomFrame(bottomFrame!=null, bottomUrl, quicklocation);";
            jsLoop += "}else{";
                jsLoop += "loop++;";
                jsLoop += "window.jsUpdate.jsLog('waiting more..(' + loop + ')');";
                jsLoop += StaticTools.jsExecuteWithDelay("f()", 1000);
            jsLoop += "}";
            jsLoop += "};";
            jsLoop += "f();";

            String js = "";
            js += "javascript:(function(){";
            js += "window.jsUpdate.jsLog('### getting BottomFrame..');";
            // Restores the quick-frame location that the check_notif_btn script saved.
            js += "quicklocation = localStorage.getItem('quicklocation');";
            js += "window.jsUpdate.jsLog('restored quicklocation: ' + quicklocation);";
            js += "bottomFrame=null;";
            js += "bottomUrl='';";
            js += "ready = false;";
            js += "len=-1;";
            // Depends on parentFrame from the check_notif_btn script. When it is missing, the
            // callback gets no bottom frame.
            js += "if(parentFrame!=null&&parentFrame.frames.length>1){";
                js += "window.jsUpdate.jsLog('parentFrame=' + parentFrame.name + ' (length: ' + parentFrame.length + ', location: ' + parentFrame.document.location + ')');";
                js += "bottomFrame=parentFrame.frames[1];";
            js += "}";
            js += "if(bottomFrame!=null){";
                js += "window.jsUpdate.jsLog('bottomFrame=' + bottomFrame.name + ' (length: ' + bottomFrame.length + ', location: ' + bottomFrame.document.location + ')');";
                js += jsLoop;
            js += "} else {";
                js += "window.jsUpdate.jsLog('bottomUrl: ' + bottomUrl);";
                js += "window.jsUpdate.jsLog('quicklocation: ' + quicklocation);";
                js += "window.jsUpdate.check_bottomFrame(bottomFrame!=null, bottomUrl, quicklocation);";
            js += "}";
            js += "})()";
            WebViewLoad(js);

        } else
        if (PHASE_STR.equals("request_schedule")) {
            // Clears the schedule URLs of a previous attempt, so a retry or the extra UTC run
            // starts from nothing.
            bBottomFrameFound = false;
            sScheduleURLfromHtml =null;
            sScheduleURLfromBottomFrame =null;

            String retrytxt = "";

            if (bRetryRequestSchedule) {
                log("RETRY to request schedule..");
                retrytxt = "RETRY - ";
            }

            // Progress values: 30 for a check or a first request, 40 for the extra UTC request, 35
            // for a UTC-only request.
            if (bConfirmChanges) {
                SendProgress(retrytxt + "checking schedule..", 30, "working");
            } else if (!bScheduleUTC) {
                SendProgress(retrytxt + "requesting schedule..", 30, "working");
            } else if (bExtraRunUTC) {
                SendProgress(retrytxt + "requesting schedule (utc)..", 40, "working");
            } else {
                SendProgress(retrytxt + "requesting schedule..", 35, "working");;
            }

            // The UTC request uses sCal1_utc and sets sTimes_Format to "2" for the rest of the
            // run.
            String sCal1_tmp = sCal1;
            if (bScheduleUTC) {
                sTimes_Format = "2";
                sCal1_tmp = sCal1_utc;
            }

            String sUrl  = sBaseURL + "/wtouch/perinfo.exe/crwsche";
            String sData = "cal1="+sCal1+"&nDays="+sDays+"&times_format="+sTimes_Format;
            // The same days, format and date are repeated for the plain, mobile and normal form
            // variants, for example "…&nDays=30&times_format=1&nDaysmobile=30…".
            sData  = "CHK=&CR=&UNO=&nDays="   +sDays       +"&times_format="   +sTimes_Format;
            sData += "&nDaysmobile="   +sDays       +"&times_formatmobile="   +sTimes_Format;
            sData += "&cal1="          +sCal1_tmp   +"&nDaysnormal="         +sDays       +"&times_formatnormal=" +sTimes_Format;
            String sLogWriteString = "requesting schedule";
            if (bExtraRunUTC) sLogWriteString += " (extraRunUTC)";
            if (bRetryRequestSchedule) sLogWriteString += " (#retryRequestSchedule)";
            if (sTimes_Format.equals("1")) sLogWriteString += " - LocalStation";
            else if (sTimes_Format.equals("3")) sLogWriteString += " - LocalBase";
            else sLogWriteString += " - UTC";
            log(sLogWriteString);
            // The schedule request page goes to the request_schedule branch of analyseHtml.
            WebViewPost(sUrl, sData);

            if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON)) {
                log("add ezy hack here..");
            }
        } else
        if (PHASE_STR.equals("refetch_schedule")) {


            if (bExtraRunUTC) {
                log("refetching schedule (utc)..");
                SendProgress("reloading schedule (utc)..", 70, "working");;
            } else {
                log("refetching schedule..");
                SendProgress("reloading schedule..", 80, "working");;
            }

            log("sScheduleURLfromBottomFrame: " + sScheduleURLfromBottomFrame);
            log("sScheduleURLfromHtml: " + sScheduleURLfromHtml);

            // Uses the bottom-frame URL only when the frame was found and the URL is non-empty,
            // otherwise the URL from the request page.
            String sUrl = sScheduleURLfromHtml;
            if (bBottomFrameFound && sScheduleURLfromBottomFrame!=null && !sScheduleURLfromBottomFrame.isEmpty()) {
                sUrl = sScheduleURLfromBottomFrame;
            }
            // With neither URL available the schedule cannot be loaded again, and the run ends.
            if (sUrl ==null || sUrl.isEmpty()) SetErr("unable to re-load schedule:\nbBottomFrameFound: " + bBottomFrameFound +
                  "\nURLfromBottomFrame: " + sScheduleURLfromBottomFrame +
                   "\nURLfromHtml: " + sScheduleURLfromHtml +
                   "\nUrlToUse: " + sUrl);
            else {
                log("refetching schedule from scheduleUrl: " + sUrl);
                WebViewLoad(sUrl);
            }
        } else
        if (PHASE_STR.equals("download_schedule")) {
            // With a bottom frame the schedule HTML is read straight from that frame. Otherwise
            // the URL from the request page is loaded.
            if (bExtraRunUTC) {
                log("loading schedule (utc)..");
                SendProgress("loading schedule (utc)..", 65, "working");;
            } else {
                SendProgress("loading schedule..", 75, "working");;
                log("loading schedule..");
            }

            // A difference between the two URLs is only logged.
            if (sScheduleURLfromBottomFrame!=null && !sScheduleURLfromBottomFrame.equals(sScheduleURLfromHtml)) {
                log("info: found different schedule urls:" +
                        "\nHtml: " + sScheduleURLfromHtml +
                        "\nBottomFrame: " + sScheduleURLfromBottomFrame);
            }


            if (bBottomFrameFound) {
                log("getting schedule from bottomframe..");
                String js = "";
                js += "if (bottomFrame!=null) {";
                    js += "bottomDocument = bottomFrame.document.getElementsByTagName('html')[0];";
                    js += "if (bottomDocument!=null) {";
                        js += "bottomHTML=bottomDocument.innerHTML;";
                        js += "if (bottomHTML!=null) {";
                            js += "window.jsUpdate.jsLog('all required stuff found. reading html from document..');";
                            // Wraps the frame HTML in <head>…</head> as onPageReallyFinished does,
                            // so analyseHtml sees the same shape in both cases.
                            js += "window.jsUpdate.getHTML('<head>'+bottomHTML+'</head>');";
                        js += "} else {";
                            js += "window.jsUpdate.jsError('Error loading schedule from bottomFrame: bottomHTML == null');";
                        js += "}";
                    js += "} else {";
                        js += "window.jsUpdate.jsError('Error loading schedule from bottomFrame: bottomDocument == null');";
                    js += "}";
                js += "} else {";
                    js += "window.jsUpdate.jsError('Error loading schedule from bottomFrame: bottomFrame == null');";
                js += "}";
                WebViewLoad(StaticTools.jsFunction(js));
            } else {

                if (sScheduleURLfromHtml ==null || sScheduleURLfromHtml.isEmpty()) {
                    SetErr("unable to load schedule:\nbBottomFrameFound: " + bBottomFrameFound +
                        " sScheduleURLfromHtml: " + sScheduleURLfromHtml);
                } else {
                    log("getting schedule from scheduleUrl: " + sScheduleURLfromHtml);

                    WebViewLoad(sScheduleURLfromHtml);
                }
            }
        } else
        if (PHASE_STR.equals("processing_schedule")) {
            // Saves the schedule and decides whether a second, UTC, request is needed. A local
            // schedule is saved to file, and then the same request runs again in UTC, whose result
            // is stored only in preferences.
            log("saving up schedule..");
            SendProgress("processing..", 85, "working");;

            long millis = new Date().getTime();
            // The UTC copy is stored under AimsRosterUTC with a timestamp every time the schedule
            // is in UTC, the extra run included.
            if (bScheduleUTC) {
                sp_editor.putString("AimsRosterUTC", dp_html);
                sp_editor.putLong("timestamp", millis);
                sp_editor.commit();
            }
            // During the extra UTC run the file is not saved again, and the run moves on to the
            // main page.
            if (bExtraRunUTC) {
                SetNextPhase("load_aims_portal_main_page");
            } else {
                String sError = saveDetailedSchedule(dp_html);
                // saveDetailedSchedule returns "" on success, so any text means failure.
                if (sError == null || !sError.isEmpty()) {
                    SetErr(sError);
                } else if (!bScheduleUTC) {
                    log("starting extra request for utc schedule..");
                    bExtraRunUTC = true;
                    bScheduleUTC = true;
                    SetNextPhase("request_schedule");
                } else {
                    SetNextPhase("load_aims_portal_main_page");
                }
            }

        } else
        if (PHASE_STR.equals("load_aims_portal_main_page")) {
            // If the main page was already seen during login, it is not loaded again. With logout
            // skipped the run goes straight to saving_up, otherwise the index is loaded.
            if (portal_html !=null && !portal_html.isEmpty()) {
                if (bSkipLogout) {
                    if (bUseUrlCon) {
                        log("skipping logout.. (UrlCon)");
                    } else {
                        log("skipping logout.. (" + this.sAirline + ")");
                    }
                    SetNextPhase("saving_up");
                } else {
                    WebViewLoad(sBaseURL + "/wtouch/perinfo.exe/index");
                }
            } else {
                SendProgress("loading main page..", 90, "working");;
                log("loading AIMS portal main page..");
                // The loaded main page is classified by analyseHtml, which stores it and then
                // moves to aims_logout or saving_up.
                WebViewLoad(sBaseURL + "/wtouch/perinfo.exe/index");
            }
        } else
        if (PHASE_STR.equals("aims_logout")) {
            SendProgress("logout....", 92, "working");;
            log("logout(2), running logmeout..");

            // The logout is fired and saving_up follows at once, without waiting for the logout
            // page.
            if (bUseUrlCon) {
                WebViewPost(sBaseURL + "/wtouch/perinfo.exe/AjAction", "AjaxOperation=0");
            } else {
                String js = "";
                js += "window.jsUpdate.jsLog('trying to logout..');";
                js += "bLogout = document.getElementById('logout_button');";
                js += "if (bLogout!=null) {";
                js += "bLogout.click();";
                js += "window.jsUpdate.jsLog('clicking logout button to end session..');";
                js += "} else {";
                js += "window.jsUpdate.jsLog('### could not find logout button to end session..');";
                js += "}";
                WebViewLoad(StaticTools.jsFunction(js));
            }

            SetNextPhase("saving_up");
        } else
        if (PHASE_STR.equals("saving_up")) {
            log("PHASE = saving up");
            // The schedule is parsed unless bUserRev1s is set and randError reports an error. In
            // that case SetErr has already ended the run.
            boolean okay = !bUserRev1s || !randError();
            if (okay) {
                SendProgress("parsing schedule..", 95, "working");;
                // SavingUpTask moves the run to finished once parsing is done.
                new SavingUpTask().execute();
                // ...which moves on to "finished" at the end
            }
        } else
        if (PHASE_STR.equals("finished")) {
            // Sends the final progress message and ends the run through onDestroy.
            SendProgress("finished.", 100, "finished");
            onDestroy("finished");
        } else
        if (PHASE_STR.equals("cancelled")) {
            cancelled = true;
            // For ICAO_QATAR the page global bCancel is set for the injected scripts before the
            // run ends.
            if (sAirline.equals(Activity_Main.ICAO_QATAR)) {
                String qjs = "";
                qjs += "bCancel = true;";
                WebViewLoad(StaticTools.jsFunction(qjs));
            }
            SendProgress("finished.", 100, "cancelled");
            onDestroy("cancelled");
        }
    }


    String sGetVerOfAIMS(String html) {
        // Reads the version text from the page title and the version date from a comment, saves
        // both in preferences and returns them joined with no separator.
        sAIMSver = "n/a";

        // Takes the title text after the last "Crew" part up to </title>, trimmed, so "<title>X
        // Crew Y</title>" gives "Y".
        Pattern pattern = Pattern.compile("<title>.*?Crew(.*?)</title>");
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            sAIMSver = matcher.group(1).trim();
        }
        sp_editor.putString("aimsVersion", sAIMSver);
        log("# detected AIMS Version: " + sAIMSver);

        // The date is kept with its "Version Date:" label, taken from the first matching HTML
        // comment.
        Pattern patternVD = Pattern.compile("<!--(Version Date:.*?)-->");
        Matcher matcherVD = patternVD.matcher(html);
        sAimsVersionDate = "Version Date: n/a";
        if (matcherVD.find()) {
            sAimsVersionDate = matcherVD.group(1);
        }
        log("# detected: " + sAimsVersionDate);
        sp_editor.putString("aimsVersionDate", sAimsVersionDate);
        sp_editor.commit();

        return sAIMSver + sAimsVersionDate;
    }

    String sGetCharSet(String html) {
        // Returns the value after an uppercase CHARSET= up to the next quote, for example
        // iso-8859-1 from content="text/html; CHARSET=iso-8859-1", or "n/a". The match is
        // case-sensitive.
        String charset = "n/a";

        Pattern pattern = Pattern.compile("CHARSET=([^\"]+)");
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            charset = matcher.group(1);
        }
        log("# charset: " + charset);

        return charset;
    }

    /**** ANALYSE HTML ****/

	// classifies the loaded page and then sets the next update phase or an error, depending on airline and current phase
	void analyseHtml(String portal_html) {
    	
    	// Called for every finished page. It records the charset and base URL, sorts the page into
    	// sPageType, appends it to the debug log, and then routes by airline and phase. The
    	// parameter hides the portal_html field, which code reaches as this.portal_html.
    	String sClean = "", sClean_lowercase;
    	
    	// Read only from the first page analysed in a run.
    	if (sCharset == null) {
    		sCharset = sGetCharSet(portal_html);
		}
    	
    	log("analyseHtml ("+portal_html.length()+"): "+PHASE_STR);
    	
    	if (PHASE_STR.equals("download_schedule")) {
			log("download schedule phase");
		}
    	
    	// sClean is the visible text, while sClean_lowercase is the raw HTML in lowercase, so
    	// markup such as id="username" can still be found in it.
    	sClean = ""+Html.fromHtml(portal_html);
    	sClean = sClean.trim();

    	sClean_lowercase = portal_html.toLowerCase();
    	
    	if ((sBaseURL == null || sBaseURL.isEmpty()) && sCurURL.contains("/wtouch/")) {
    		Pattern p = Pattern.compile("(.*?)/wtouch/wtouch.exe");
    		Matcher m = p.matcher(sCurURL);
    		if (m.find()) {
    			sBaseURL = m.group(1);
    			log("set BaseUrl: "+sBaseURL);
    		}
    	}

    	sPageType = "HTML_ERR";

    	if (portal_html != null && !portal_html.isEmpty()) {
    		
    		// Tests run in order and the first match wins. A page with both err_message and
    		// Crew_Id counts as HTML_LOGIN_FAILED.
    		sPageType = "HTML_UNKNOWN";
    		
    		if (portal_html.startsWith("DocLoadedIncomplete ")) {
    			sPageType = "HTML_INCOMPLETE";
    			
    		} else if (portal_html.contains("id=\"err_message\"")
    				|| sClean_lowercase.contains("login was unsuccessful")
    				|| sClean_lowercase.contains("request denied")) {
    			sPageType = "HTML_LOGIN_FAILED";

    		} else if (portal_html.contains("Server Error")) {
    			log("loaded page Server Error");
    			sPageType = "HTML_SERVER_ERROR";
    			
    		} else if (portal_html.contains("Service Unavailable")) {
    			log("loaded page Service Unavailable");
    			sPageType = "HTML_SERVICE_UNAVAILABLE";
    			
    		} else if (portal_html.contains("\"StratupMethod\"")) {
    			sPageType = "HTML_AIMS_LOGIN_PRELOAD_TOW";
    			
    		} else if (portal_html.contains("\"Crew_Id\"") || (portal_html.contains("\"Ids\"") && portal_html.contains("\"Pass\""))) {
    			// The login form is found by a Crew_Id field, or by Ids together with Pass.
    			sPageType = "HTML_AIMS_MAIN_LOGIN";
    			
    		} else if (portal_html.contains("Please Wait") || portal_html.contains("Por favor, aguarde") || portal_html.contains("genDots()")) {
    			// Pages during login that show progress dots or a wait message. The dot count
    			// decides later whether to wait or request the schedule.
    			sPageType = "HTML_PLEASE_WAIT";
    			if (portal_html.contains("id=\"dots\">.<")) {
    				log("detected HTML_PLEASE WAIT 1");
				} else if (portal_html.contains("id=\"dots\">..<")) {
					log("detected HTML_PLEASE WAIT 2");
				}
    			
    		} else if (portal_html.contains("airline password policy you are required to change your password")) {
    			sPageType = "HTML_CHANGE_PASSWORD";
    			
    		} else if (portal_html.contains("id=\"Crew_Name\"") || portal_html.contains("Welcome to e-Crew") || portal_html.contains("var news =")) {
    			// The first main page is stored and checked for notices. Later main pages in the
    			// same run are not checked again, so each notice goes out at most once.
    			sPageType = "HTML_AIMS_PORTAL_MAIN_PAGE";
    			if (this.portal_html == null) {
    				this.portal_html = portal_html;
				checkAimsPortalMainPage(portal_html);
				}
    		
    		} else if (portal_html.contains("/rep/") || portal_html.contains("waMin1Body") || portal_html.contains("bottomFrame")) {
    			// A page holding a /rep/ link, waMin1Body or a bottomFrame counts as the schedule
    			// request result.
    			sPageType = "HTML_AIMS_REQUEST_SCHEDULE";
    			
    		} else if (portal_html.contains("Personal Crew Schedule Report") || (portal_html.contains("PERSONAL") && portal_html.contains("CREW") && portal_html.contains("SCHEDULE"))) {
    			// The report header with an empty body counts as an incomplete schedule.
    			if (portal_html.contains("</head><body></body></head>")) {
    				sPageType = "HTML_AIMS_DETAILED_SCHEDULE_INCOMPLETE";
    			} else {
    				sPageType = "HTML_AIMS_DETAILED_SCHEDULE";
    			}
    			
    		} else if (portal_html.startsWith("%PDF-") || portal_html.equals("HTML_AIMS_PDF_SCHEDULE")) {
    			// Matches raw PDF data, or the placeholder that RunHttpsURLConnection returns for
    			// PDF content.
    			sPageType = "HTML_AIMS_PDF_SCHEDULE";
    			
    		} else if (sClean == null || sClean.isEmpty()) {
    			// A page with no visible text counts as blank.
    			sPageType = "HTML_ABOUT_BLANK";
    			
    		} else if (portal_html.contains("You must acknowledge message before proceeding")) {
    			sPageType = "HTML_AIMS_PORTAL_PENDING_MESSAGES";
    			
    		} else if (sClean_lowercase.contains("netscaler gateway")) {
    			sPageType = "HTML_NETSCALER_GATEWAY";
    			if (portal_html.contains("name=\"vpnForm\"")) {
					log("TEST: recognised NetScaler vpn login Mask");
				}
    			if (portal_html.contains("class=\"error\" id=\"feedbackStyle\"")) {
					log("TEST: recognised NetScaler login failed");
				}
    			
    		} else if (sClean_lowercase.contains("id=\"username\"") && sClean_lowercase.contains("id=\"password\"") && portal_html.contains("CookieAuth.dll")) {
    			sPageType = "HTML_MS_FOREFRONT_LOGIN";
    			
    		} else if (sClean_lowercase.contains("401 authorization required")) {
    			sPageType = "HTML_401_AUTHORIZATION_REQUIRED";
    			
    		}
			log("detected page: "+sPageType);
		} 

    	if (AimsLoginDebug) {
			String sDebug = "<hr color=grey>\n\n*** *** ***\n<div>"+myTimeTools.Long2HHmmss(new Date().getTime())+"\n<br>Url: "+sCurURL+"\n<br>Phase: "+PHASE_STR+"\n<br>Detected: "+sPageType+"</div>\n\n*** *** ***";
			sDebug += portal_html;
			StaticTools.writeFile(sDebug, "/DutyDroid/Debug/", "AimsUpdateFileLog.htm", true);
		}
    	
    	
    	// After a cancel or an error, pages are only logged, so nothing acts on pages that arrive
    	// after the run stopped.
    	if (cancelled) {
			
			log("cancel button pressed, do nothing.");
			
		} else if (!ERR_STR.isEmpty()) {
			
			log("ERR_STR not empty, do nothing.");
			
		} else {	// no error thrown -> continue depending on page loaded and current PHASE
			
			// Removes the reload prefix so the reloaded page is handled in its original phase.
			if (PHASE_STR.startsWith("RELOAD_")) {
				PHASE_STR = PHASE_STR.substring(7);
			}
			
			if (sPageType.equals("HTML_INCOMPLETE")) {
				
				log("url did not load complete: "+portal_html.substring(20)+" (sCurURL: "+sCurURL+")");
				// The same page type arriving twice in a row ends the run. Any other page type
				// clears the flag below.
				if (!bRetryLoading) {
					bRetryLoading = true;
					SetNextPhase("RELOAD_"+PHASE_STR);
				} else {
					SetErr("reloading of url also failed!");
				} 

			} else {
				
				bRetryLoading = false;

				// main login page of AIMS loaded while loading/logging into the airline or AIMS portal
				if (sPageType.equals("HTML_AIMS_MAIN_LOGIN") 
						&& (PHASE_STR.equals("load_airline_portal")
								|| PHASE_STR.equals("login_airline_portal")
								|| PHASE_STR.equals("load_aims_portal"))) {
					
					log("detected that main login page of AIMS e-crew has been loaded!");
					sGetVerOfAIMS(portal_html);
					
					// Portal airlines must have set sBaseURL by now, from the /wtouch/ URL above
					// or from their own flow.
					if (sBaseURL != null && !sBaseURL.isEmpty()) {
						SetNextPhase("login_aims_portal");
					} else {
						SetErr("BASE URL not defined!");
					}
					
				} else if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON) 
						&& (PHASE_STR.equals("load_airline_portal") 
								|| PHASE_STR.equals("login_airline_portal") 
								|| PHASE_STR.equals("load_aims_portal"))) {
					
					// The ICAO_EASYJET_CON portal phases are handled by ezy_continue. Later phases
					// use the generic branches below.
					ezy_continue(sCurURL, portal_html);		// easyjet CON

				} else if (sAirline.equals(Activity_Main.ICAO_QATAR)) {

					// ICAO_QATAR and ICAO_EUROWINGS pages go to their own handlers in every phase,
					// so the generic branches below never run for them.
					qatar_continue(sCurURL, portal_html);	// qatar

				} else if (sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {

					ewgContinue();

				} else if (sAirline.equals(Activity_Main.ICAO_DHL_MFA) 
						&& (PHASE_STR.equals("load_airline_portal") 
								|| PHASE_STR.equals("wait4mfa_dhl")
								|| PHASE_STR.equals("login_redirect_dhl"))) {

					// DHL MFA login
					
					if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {	// success

						// The e-Crew login form was reached, so the DHL portal login is complete.
						sGetVerOfAIMS(portal_html);

						SetNextPhase("login_aims_portal");
						
					} else if (portal_html.contains("eCrew forward") || portal_html.contains("PassDataToAims")) {

						// The portal forward page means a session already exists, and its redirect
						// is awaited in login_redirect_dhl.
						log("DHL portal already logged in -> passing over to AIMS..");
						SetNextPhase("login_redirect_dhl");

					} else if (sCurURL.contains("/wtouch/wtouch.exe/index?")) {

						log("AIMS portal loaded.");
						SetNextPhase("load_aims_portal");

					} else if (sPageType.equals("HTML_AIMS_LOGIN_PRELOAD_TOW")) {

						// The preload page redirects on its own, so nothing is done until the next
						// page.
						log("this is preload page.. ("+sPageType+"). Waiting for redirect..");
							
				} else {
					
						// A failed redirect after login is followed by loading the e-Crew login
						// page directly.
						if (sClean_lowercase.contains("target url not found")) {
							log("Target URL not found for redirect after successful login.");
							
							SetNextPhase("load_aims_portal");

							
						} else if (sCurURL.contains("/tmindex.html")) {	

							// MFA SSO login to DHL website
							dhlloginMFA(sCurURL, portal_html);							
							
						} else if (sPageType.equals("HTML_SERVER_ERROR")) {

							log("loaded server error");
							SetErr("loaded error page:\n"+sPageType+"\nurl: "+sCurURL+"\n\nplease try clearing cookie data (DutyDroid Settings - Tools - Cookies)");

						} else if (sPageType.equals("HTML_SERVICE_UNAVAILABLE")) {

							log("loaded service unavailable");
							SetErr("loaded error page:\n"+sPageType+"\nurl: "+sCurURL+"\n\nthe aims e-crew server might not be available for the time being. Please check if the webserver is available and/or wait some time and retry");

						} else if (sCurURL.contains("aviweb.dhl.com/?") || sCurURL.endsWith("ecrew.aviweb.dhl.com/")) {

							// These intermediate portal URLs only mean a redirect is still under
							// way.
							log("waiting for redirect.. "+sCurURL);
							
						} else {

							SetErr("Error DHL_MFA: unknown page loaded");

						}

						
				    }

					
				} else if (PHASE_STR.equals("load_airline_portal") 
						|| PHASE_STR.equals("login_airline_portal")) {		
					
					// other airlines
					
					
					if (sAirline.equals(Activity_Main.ICAO_AEGEAN)) {
						
						// Portal load: the login form moves on to the portal login, and a logout
						// URL with an error code gets one reload.
						if (PHASE_STR.equals("load_airline_portal")) {
							
							// on a logout page with an error code, retry loading the portal once
							if (!bRetryLoading && sCurURL.contains("my.logout.php3?errorcode")) {
								bRetryLoading = true;
								WebViewLoad(sPortalURL);
								log("trying to renew new session..");
							} else {
								bRetryLoading = false;
								// Same form ids as the login script in SetNextPhase, input_1 and
								// input_2.
								if (portal_html.toLowerCase().contains("input_1") && portal_html.toLowerCase().contains("input_2")) {
									log("Aegean extranet login loaded.");
									SetNextPhase("login_airline_portal");
								} else {
									SetErr("Error loading Aegean portal page");
								}
							}
							
						} else if (PHASE_STR.equals("login_airline_portal")) {
						
							log("Phase: "+PHASE_STR+": "+sCurURL
									+"\n### ### ### HTML ### ### ###\n"
									+portal_html+"\n### ### ### ### ### ###\n"
									+PHASE_STR+": "+sCurURL);
	
							// After the portal login, the e-Crew form moves on to the e-Crew
							// login, a logout with an error code ends the run, and the portal main
							// page leads to e-Crew.
							if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
								
								SetNextPhase("login_aims_portal");
	
							} else if (sCurURL.contains("my.logout.php3?errorcode")) {
								
								SetErr("Aegean extranet login failed.");
								
							} else {
								
								// The portal main page is recognised by its title or by its webtop
								// URL.
								if (portal_html.contains("Olympic Air Extranet</title>") || sCurURL.endsWith("/AEGEAN/Portal_Webtop&webtop_type=webtop_full")) {
									
									log(sAirline+" extranet portal main page laoded, moving e-crew..");
									
									// In WebView mode the e-Crew link is clicked once its element
									// exists, with 30 loops of 500 as limits. Plain connections
									// use a fixed gateway path instead.
									if (!bUseUrlCon) {
										
										// wait via javascript until the e-crew link shows up, then click it
										
										String jsCodeAfterWait = "lEcrew = document.getElementById('/AEGEAN/Portal_Webaims');";
										jsCodeAfterWait += "if (lEcrew == null) {";
										jsCodeAfterWait += "console.log('failed to find webaims link');";
										jsCodeAfterWait += "window.jsUpdate.jsError('failed to catch webaims link');";
										jsCodeAfterWait += "} else {";
										jsCodeAfterWait += "console.log('found webaims link:');";
										jsCodeAfterWait += "console.log(lEcrew.innerHTML);";
										jsCodeAfterWait += "lEcrew.click();";
										jsCodeAfterWait += "}";
										
										log("waiting for and clicking e-crew link..");
										// The phase is set directly, so the e-Crew page after the
										// click is caught by the login-page branch at the top of
										// the routing.
										PHASE_STR = "load_aims_portal";
										WebViewLoad(StaticTools.jsFunction(StaticTools.jsWaitForElement("jsWaitFun2", jsCodeAfterWait, "window.jsUpdate.jsError('failed to wait for webaims link');", "/AEGEAN/Portal_Webaims", 30, 500)));
										
									} else {
								
										// The gateway path is appended to the portal URL and
										// becomes the e-Crew root for plain connections.
										this.sBaseURL = sPortalURL+"/f5-w-68747470733a2f2f77656261696d732e68712e61656765616e6169722e636f6d$$";	
	
										SetNextPhase("load_aims_portal");
										
									}
								} else if (sClean_lowercase.contains("username or password is not correct")) {
									
									SetErr("The username or password is not correct.");
									
								} else if (sClean_lowercase.contains("input_1") || sClean_lowercase.contains("input_2")) {

									SetErr("Aegean extranet login failed.");
									
								} else if (PHASE_STR.equals("load_airline_portal")) {
									
									SetErr("Error loading airline portal login page.");
									
								} else if (PHASE_STR.equals("login_airline_portal")) {
									
									SetErr("failed to login airline portal");
									
								} else {
									
									log("some unknown page loaded");
	
								}
	
								
							}
						}
						
					} else if (sAirline.equals(Activity_Main.ICAO_AERLINGUS)) {
				
						if (PHASE_STR.equals("load_airline_portal")) {
					
							// The gateway page starts the portal login. The preload page means the
							// login is already done, so the e-Crew login follows.
							if (sPageType.equals("HTML_NETSCALER_GATEWAY")) {
								
								SetNextPhase("login_airline_portal");


							} else if (sPageType.equals("HTML_AIMS_LOGIN_PRELOAD_TOW")) {
								
								log("Startup page loaded, so continue with AIMS login");
								
								// Falls back to a fixed e-Crew host when no root was derived from
								// the pages.
								if (sBaseURL == null || sBaseURL.isEmpty()) {
									sBaseURL = "https://ecrew.aerlingus.com";
								}
								
								SetNextPhase("login_aims_portal");
								
					    	    
							} else {

								SetErr("Error loading aer lingus portal page");

							}

						} else if (PHASE_STR.equals("login_airline_portal")) {

							// Still seeing the login field names after the login means the portal
							// login failed.
							if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
								
								SetNextPhase("login_aims_portal");

							} else if (sPageType.equals("HTML_AIMS_LOGIN_PRELOAD_TOW")) {

								log("preload page loaded, waiting for complete loading of main page..");
									
							} else if (sClean_lowercase.contains("username") || sClean_lowercase.contains("passwd")) {
								
								SetErr("Error during portal login. Please check portal username and password");
								

							} else {
								
								SetErr("Error loading airline portal main page.");
								
							}

						}
					
					} else if (sAirline.equals(Activity_Main.ICAO_AIRTRANSAT)) {

					
						// A blank page ends the ICAO_AIRTRANSAT run in any portal phase.
						if (sPageType.equals("HTML_ABOUT_BLANK")) {
							
							SetErr("Empty page laoded");
							
						}
						
						else if (PHASE_STR.equals("load_airline_portal")) {
			
							if (sPageType.equals("HTML_MS_FOREFRONT_LOGIN")) {
								
								SetNextPhase("login_airline_portal");
								
							} else {
								
								SetErr("unknown page laoded");
								
							}
								
						} else if (PHASE_STR.equals("login_airline_portal")) {
			
							if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
								
								SetNextPhase("login_aims_portal");
								
							} else if (sPageType.equals("HTML_MS_FOREFRONT_LOGIN")) {
								
								SetErr("airline gateway login failed");
							
							} else {
								
								log("unkown page loaded for "+sAirline+" phase: "+PHASE_STR);
								
							}
								
								
						} else {
							
							SetErr("unknown page loaded");
							
						}

					} else if (sAirline.equals(Activity_Main.ICAO_AIRASTANA)) {

				    	log("Air Astana Login - current url: "+sCurURL+" sPageType: "+sPageType);
				    	
						// The 401 page needs no action, because onReceivedHttpAuthRequest answers
						// the challenge with the portal credentials.
						if (sPageType.equals("HTML_401_AUTHORIZATION_REQUIRED")) {
   
							// nothing to do here
							
						} else if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
							
							SetNextPhase("login_aims_portal");
	
						} else {
							
							log("unknown page loaded for "+sAirline+" phase: "+PHASE_STR);
							
						}

					} else {
						SetErr("Don't know which airline!?");
					}
					
					
				}  else if (PHASE_STR.equals("load_aims_portal") ) {
					
					// In this phase only the login form matters, and it was handled at the top of
					// the routing. Every other page is logged, and the run waits.
					if (sClean == null || sClean.isEmpty()) {
						log("empty page loaded.. ("+sPageType+")");
					
					} else if (sPageType.equals("HTML_AIMS_LOGIN_PRELOAD_TOW")) {
						log("this is TOW preload page.. ("+sPageType+")");
						
					} else {
						log("wrong page loaded for "+PHASE_STR+": "+sPageType);

					}
					log("waiting for correct loading of login page..");
						
				} else if (PHASE_STR.equals("login_aims_portal")) {
					
					// A failed login page that still shows a logout button means another session
					// is active. That session is logged out, and the login is then repeated.
					if (sPageType.equals("HTML_LOGIN_FAILED") 
							&& portal_html.contains("id=\"logout\"")) {
						
						SetNextPhase("logout_active_session");
						
					} else if (sPageType.equals("HTML_LOGIN_FAILED")) {
						
						String sCrewInfo = "";
						
						String sEcrewErrMsg = "";
						if (portal_html.contains("err_message")) {

							// Takes the titles text and the err_message contents so the server's
							// own wording appears in the error.
							Pattern p = Pattern.compile("<font class=\"titles\">([^<]+)</font>");
							Matcher m = p.matcher(portal_html);
							if (m.find()) {
								sCrewInfo = m.group(1);
							}
							p = Pattern.compile("<div.*?id=\"err_message\".*?>(.*?)</div>");
							m = p.matcher(portal_html);
							if (m.find()) {
								sEcrewErrMsg = m.group(1);
							}
						}
						
						// The server's message wins. The fixed texts below are used only when none
						// was extracted.
						if (!sEcrewErrMsg.isEmpty()) {
							if (!sCrewInfo.isEmpty()) {
								SetErr("AIMS e-Crew login failed:\n\ne-Crew error message:\n"+sCrewInfo+"\n"+sEcrewErrMsg);
							} else {
								SetErr("AIMS e-Crew login failed:\n\ne-Crew error message:\n"+sEcrewErrMsg);
							}
							
						} else if (sClean_lowercase.contains("name or password is incorrect") || portal_html.contains("Favor digite sua chapa e senha e tente novamente")) {
							SetErr("AIMS e-Crew login failed.\nPlease check your login data");
							
						} else if (portal_html.contains("re-enter your Credentials and try again")) {
							SetErr("AIMS e-Crew login was unsuccessful - Please re-enter your Credentials and try again");
							
						} else if (portal_html.contains("Please log out and try again")) {
							SetErr("AIMS e-Crew login was unsuccessful - You are currently already logged into another active session. Please log out and try again.");
							
						} else if (portal_html.contains("Login was unsuccessful")) {
							SetErr("AIMS e-Crew login unsuccessful. Please Check Crew ID and Password.");
							
						} else if (sClean_lowercase.contains("request was rejected by the firewall")) {
							
							SetErr("AIMS e-Crew login unsuccessful.\nMessage: Request denied - Your request was rejected by the firewall");
							
						} else if (sClean_lowercase.contains("request denied")) {
							
							SetErr("AIMS e-Crew login unsuccessful.\nMessage: Request denied");
							
						} else {

							SetErr("AIMS e-Crew login unsuccessful (unknown error message)");
							
						}
						
					} else if (sPageType.equals("HTML_PLEASE_WAIT")) {
						// login success.. waiting for complete reload (either "showing" gendots or AIMS website)
						log("login success..");
						
						// Plain connections run no scripts, so the wait page itself counts as
						// success. In WebView mode one dot means wait and two dots mean request
						// the schedule.
						if (bUseUrlCon) { 
							SetNextPhase("request_schedule");
						} else if (portal_html.contains(">.<")) {
							log("waiting for second gendot or main page..");
							// Each waiting page raises the progress by 5.
							SendProgress("waiting for redirect..", iProgress+5, "working");
						} else if (portal_html.contains(">..<")) {
							log("this is second gendot, continue..");
							SetNextPhase("request_schedule");
						}
							
					} else if (sPageType.equals("HTML_AIMS_PORTAL_MAIN_PAGE")) {
						
						// Reaching the main page means the login worked.
						SetNextPhase("request_schedule");

					} else if (sAirline.equals(Activity_Main.ICAO_AIRTANKER)) {
						
						// For ICAO_AIRTANKER any other page after the login is taken as success.
						SetNextPhase("request_schedule");

					} else if (sPageType.equals("HTML_SERVER_ERROR")) {
	
						SetErr("unable to proceed with aims e-crew login:\nInternal Server Error\n\nPlease check if your company's AIMS e-crew server is operational.");
						
					} else if (sPageType.equals("HTML_SERVICE_UNAVAILABLE")) {
	
						SetErr("unable to proceed with aims e-crew login:\nService Unavailable\n\nPlease check if your company's AIMS e-crew server is operational.");
						
					} else if (sPageType.equals("HTML_CHANGE_PASSWORD")) {

						SetErr("e-Crew message:\nPassword Policy\n\nPlease manually login aims e-crew and follow the request to setup a new password. Subsequently also renew the password in the DutyDroid login settings.");
						
					} else {
						
						log("page after login not identified... redirect?!");
						// Gives the server 10 s to redirect on its own before the unknown page
						// ends the run.
						SetErrIfNoChange("unknown page loaded after login (loaded "+sPageType+") and no further redirect within set timeout period");
						
					}

				} else if (PHASE_STR.equals("logout_active_session")) {
					
					// After logging out the old session, the login form or a blank page leads back
					// to the login.
					if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {

						SetNextPhase("login_aims_portal");
						
					} else if (sPageType.equals("HTML_ABOUT_BLANK")) {
						
						SetNextPhase("load_aims_portal");						
						
					} else if (bUseUrlCon && portal_html.equals("OK")) { 
						// In plain-connection mode the logout action answers with the body "OK".
						SetNextPhase("load_aims_portal");
						
					} else {
						SetErr("unknown page loaded after trying to logout of active sessoin. (PageType: "+sPageType+")");
					}
					
				} else if (PHASE_STR.equals("flight_info")) {

					log("?PHASE_FLIGHT_INFO?");

				} else if (PHASE_STR.equals("load-check_date_format")) {

					log("?PHASE_LOAD_CHECK_DATE_FORMAT?");
					// The schedule page loaded for the date-format check moves on to the script
					// that inspects it.
					SetNextPhase("check_date_format");

				} else if (PHASE_STR.equals("check_date_format")) {

					log("?PHASE_CHECK_DATE_FORMAT?");

				} else if (PHASE_STR.equals("request_schedule")) {
					
					
					if (sBaseURL == null || sBaseURL.isEmpty()) {
						SetErr("BASE URL not set yet!");
						
					} else {

						if (sPageType.equals("HTML_AIMS_REQUEST_SCHEDULE")) {
	
							// A successful request page resets the retry flag so that a later
							// server error may retry again.
							bRetryRequestSchedule = false;
							
							// look for the url to download the whole schedule

							if (portal_html.contains("/rep/")) {
						
								// Takes the first /rep/ link that ends in htm, for example
								// "/rep/x.htm", and adds it to the base URL.
								Pattern p = Pattern.compile("(/rep/.*?htm)");
								Matcher m = p.matcher(portal_html);
							    if (m.find()) {
							    	sScheduleURLfromHtml = sBaseURL+m.group(1);
							    	log("extraced classic schedule url: "+sScheduleURLfromHtml);
							    }
							    
							    if (sScheduleURLfromHtml == null || sScheduleURLfromHtml.isEmpty()) {
									SetErr("\"Error extracting download link of schedule file");
							    } else if (!bUseUrlCon) {
									// WebView mode goes through the frame checks first,
									// check_notif_btn then get_bottomFrame, before the download.
									// Plain connections download at once.
									SetNextPhase("check_notif_btn");
								} else {
									SetNextPhase("download_schedule");
								}
							    
							} else if (portal_html.contains("waMin1Body")) {
						
								// Newer pages load the schedule through waMin1Body, which is
								// addressed directly under the base URL.
								sScheduleURLfromHtml = sBaseURL+"/wtouch/perinfo.exe/waMin1Body";
						    	log("extraced new school schedule url: "+sScheduleURLfromHtml);

							    if (!bUseUrlCon) {
									SetNextPhase("check_notif_btn");					
									
								} else {
									SetNextPhase("download_schedule");
								}

							} else if (portal_html.contains("id=\"bottomFrame\"")) {
								
								log("page does not contain any schedule url, only #bottomFrame..");

								// Without a link, WebView mode reads the schedule from the bottom
								// frame, and plain connections try waMin1Body.
								if (!bUseUrlCon) {
									SetNextPhase("check_notif_btn");					
									
								} else {
									log("UseUrlCon enabled but page does not contain any schedule url: Trying download via waMin1Body..");
									sScheduleURLfromHtml = sBaseURL+"/wtouch/perinfo.exe/waMin1Body";
									SetNextPhase("download_schedule");
								}
							    
						    } else {
								// The message gets an extra explanation when plain connections are
								// used.
								SetErr((bUseUrlCon?"loaded page does not contain any schedule url"
										+"\n\nDeveloper Note:\nnewer versions of AIMS e-crew apply dynamic javascript to load the schedule. "
										+"The New Connection Method cannot handle any javascript and hence is not compatible with such versions of AIMS e-Crew.\n"
										+"\nPlease try to switch OFF the 'Use New Connection Method' and retry. "
										+"With this setting DutyDroid should execute and render all javascript elements correctly."
										:"loaded page does not contain any schedule url"));
							}

						} else if (sPageType.equals("HTML_AIMS_PDF_SCHEDULE")) {

							bRetryRequestSchedule = false;

							// A PDF answer leads to waMin1Body for the HTML schedule.
							sScheduleURLfromHtml = sBaseURL+"/wtouch/perinfo.exe/waMin1Body";
							
						    if (!bUseUrlCon) {
								SetNextPhase("check_notif_btn");					
								
							} else {
								SetNextPhase("download_schedule");
							}
							
							
							
						} else if (sPageType.equals("HTML_AIMS_PORTAL_MAIN_PAGE") || sPageType.equals("HTML_AIMS_DETAILED_SCHEDULE")) {

							// loading page although got redirected or not properly redirected to schedule page
							
							log("loaded page although schedule is requested: "+sPageType);
							
							// If the main page or a schedule shows up instead of the request page,
							// WebView mode loads waMin1Body directly, and plain connections end
							// the run.
							if (!bUseUrlCon) {
								sScheduleURLfromHtml = sBaseURL+"/wtouch/perinfo.exe/waMin1Body";
								SetNextPhase("download_schedule");
								
							} else {
								SetErr("loaded wrong page on schedule request:\n"+sPageType+"\nPlease try 'New Connection Method' setting.");
							}

						} else if (sPageType.equals("HTML_PLEASE_WAIT")) {

							log("loaded page although schedule is requested: "+sPageType);

							SendProgress("AIMS: Please Wait..", "working");
							
							// The wait page is reported as progress and then ends the run.
							SetErr("loaded wrong page on schedule request:\n"+sPageType+"\nPlease try 'New Connection Method' setting.");

						} else if (sPageType.equals("HTML_ABOUT_BLANK")) {

							log("loaded page although schedule is requested: "+sPageType);
							// A blank page is only reported, and the run waits for the next page.
							SendProgress("AIMS: empty..", "working");
							
						} else if (sClean_lowercase.contains("selected period is invalid")) {

							SetErr("Portal Message:\nThe selected period is invalid.\n\nInfo: Please check for correct setting\nSchedule Options - e-Crew Date Format");
							
						} else if (sClean_lowercase.contains("unable to load the personal crew schedule")) {

							SetErr("Portal Message:\nUnable to load the Personal Crew Schedule");
							
						} else if (sPageType.equals("HTML_SERVER_ERROR")) {
							
							log("schedule request failed.");

							if (!bRetryRequestSchedule) {
								
								// The first server error is counted in preferences and the request
								// is sent again. A second one ends the run with the retry counts.
								int iTry = savedData.getInt("SCHEDULE_REQUEST_RETRIES", 0) + 1;
								sp_editor.putInt("SCHEDULE_REQUEST_RETRIES", iTry).commit();
								log("# will retry with a new schedule request.. ("+iTry+")");
								bRetryRequestSchedule = true;								
								SetNextPhase("request_schedule");
								
								
							} else {	// also retry failed
								
								int iTry = savedData.getInt("SCHEDULE_REQUEST_RETRIES", 0);
								int iTry2 = savedData.getInt("SCHEDULE_REQUEST_RETRIES_SUCCESSFUL", 0);
								
								log("# second retry request also failed! ("+iTry2+"/"+iTry+")");
								
								// The numbers show retries that worked out of retries tried, both
								// counted across runs.
								SetErr("Unable to request schedule file due to a server error.\nPlease retry."
										+(portal_html.contains("500 - Internal server error")?"\n\nresponse: 500 - Internal server error":"")
										+"\n\nSchedRequestRetry: "+iTry2+"/"+iTry);
							}
							
							
						} else if (portal_html.contains("500 - Internal server error")) {

							SetErr("Error requesting Crew Schedule\nresponse: 500 - Internal server error.\nPlease try again later.");
							
						} else {
							SetErr("Error requesting Crew Schedule\nunknown page loaded.");
						}
						
					}
					
				} else if (PHASE_STR.equals("check_notif_btn")) {
					
					// These two phases are driven by their scripts' callbacks, so a page arriving
					// in them is only logged.
					log("PHASE_CHECK_NOTIF_BTN!");
					
					
				} else if (PHASE_STR.equals("get_bottomFrame")) {
					
					log("PHASE_GET_BOTTOMFRAME!");


				} else if (PHASE_STR.equals("download_schedule")) {

					// A server error during the download also leads to a new schedule request, at
					// most once per run.
					if (sPageType.equals("HTML_SERVER_ERROR")) {

						log("schedule download failed.");

						if (!bRetryRequestSchedule) {
							
							int iTry = savedData.getInt("SCHEDULE_REQUEST_RETRIES", 0) + 1;
							sp_editor.putInt("SCHEDULE_REQUEST_RETRIES", iTry).commit();
							
							log("# will retry with a new schedule request.. ("+iTry+")");
							
							bRetryRequestSchedule = true;								
							SetNextPhase("request_schedule");
							
						} else {
						
							int iTry = savedData.getInt("SCHEDULE_REQUEST_RETRIES", 0);
							int iTry2 = savedData.getInt("SCHEDULE_REQUEST_RETRIES_SUCCESSFUL", 0);
							
							log("# retry second request also failed! ("+iTry2+"/"+iTry+")");
							
							SetErr("Unable to load schedule file due to a server error.\nPlease retry.\nIn case of a permanent problem, "
									+"please try the 'Use New Connection Method' option of DutyDroid.\n"
									+"\nSchedRequestRetry: "+iTry2+"/"+iTry);
							
						}

						
					} else if (sClean_lowercase.contains("unable to load the personal crew schedule")) {
						
						SetErr("Portal Message:\nUnable to load the Personal Crew Schedule");
							
					} else {
					
						// A page that arrives after a retry counts that retry as successful.
						if (bRetryRequestSchedule) {
							
							int iTry = savedData.getInt("SCHEDULE_REQUEST_RETRIES_SUCCESSFUL", 0) + 1;
							sp_editor.putInt("SCHEDULE_REQUEST_RETRIES_SUCCESSFUL", iTry).commit();
							log("# RETRY 2nd schedule request did work out! :o) ("+iTry+")");

							bRetryRequestSchedule = false;
						}

						// The full schedule is stored for processing_schedule.
						if (sPageType.equals("HTML_AIMS_DETAILED_SCHEDULE")) {

							dp_html = portal_html;
							SetNextPhase("processing_schedule");
							
						} else if (bBottomFrameFound) {
							
							if (sPageType.equals("HTML_AIMS_DETAILED_SCHEDULE_INCOMPLETE")) {
								
								log("loaded incomplete schedule!");
							}
	
							if (sPageType.equals("HTML_AIMS_DETAILED_SCHEDULE")) {
								
								SetErr("Error loading crew schedule. (length: "+sClean.length()+")");
								
							} else {
							
								// When the bottom frame gave no usable schedule, the fixed URL
								// from the request page is loaded instead.
								log("unable to load schedule code via bottomFrame (loaded type: "+sPageType+")\nTrying to load via fix URL: "+sScheduleURLfromHtml);
								SetNextPhase("refetch_schedule");
								
							}
							
						} else {
	
							// Without a bottom frame there is no second source, so the run ends.
							SetErr("Error loading crew schedule (no bottomFrame found). (length: "+portal_html.length()+")");
							
						}
					}
					
				} else if (PHASE_STR.equals("refetch_schedule")) {
					
					// The reloaded page must be the full schedule. Anything else ends the run.
					if (sPageType.equals("HTML_AIMS_DETAILED_SCHEDULE")) {

						dp_html = portal_html;
						SetNextPhase("processing_schedule");

					} else {
						
						SetErr("Error reloading schedule.");

					}

				} else if (PHASE_STR.equals("load_aims_portal_main_page")) {
					
					// Set when the main page was first detected. Its presence decides between
					// logout or saving_up and an error.
					if (this.portal_html != null && !this.portal_html.isEmpty()) {	// stored when the portal main page was detected
					
						if (bSkipLogout) {
							SetNextPhase("saving_up");
						} else {
							SetNextPhase("aims_logout");
						}						
						
						
					}  else {
						SetErr("error checking portal main page: wrong page loaded: "+sPageType);
					}

				} else if (PHASE_STR.equals("aims_logout") || PHASE_STR.equals("saving_up") || PHASE_STR.equals("finished")) {
	
					// Pages after the logout are logged, and the WebView is sent to about:blank.
					// Loading that blank page leads back here and only logs.
					log("new page loaded in phase "+PHASE_STR+" - "+sPageType);
					
					if (sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
						log("AIMS e-crew logout successful!");
						
					} else {
						log("new unknown page loaded in saving up phase: "+sPageType+"(url: "+sCurURL+")");
					}
					
					if (sPageType.equals("HTML_ABOUT_BLANK")) {
						
						log("about:blank successfully loaded");
						
					} else {
						log("stopping webview and loading about:blank");
						WebViewStop();
					}
					
				} else if (PHASE_STR.equals("confirmation_complete")) {
					
					// Pages in the 10-second wait after the confirmation are ignored.
					log("# new page loaded but I am waiting for the time interval after confirmation complete to finish the update process..");
					
	
				} else {
					// A phase with no branch here ends the run.
					SetErr("Error don't know next phase.");
				}
			}
		}
    }

    boolean randError() {
        // Returns true in about one call out of seven, when nextInt(7) gives 0. It then passes one
        // of the fixed texts to SetErr, and saving_up skips parsing.
        SendProgress("checking main page..", 45, "working");
        Random rand = new Random();
        int int_random = rand.nextInt(7);

        if (int_random == 0) {
            List<String> lsErrs = new ArrayList<>();
            lsErrs.add("Unsupported support library found not missing.");
            lsErrs.add("Some (un)expect(ed) error(s) occured (not) to be expected.");
            lsErrs.add("No error found.");
            lsErrs.add("Unable: Not possible.");
            lsErrs.add("Some sort of known error occured.");
            lsErrs.add("Leaked out duty array index inside out of bounds");
            lsErrs.add("Missing version state of mana data");
            lsErrs.add("Couldn't find duty interface mojo ");
            lsErrs.add("Caught unknown Pikatchu parser exception(s)");
            lsErrs.add("Unable to reconvert: encoded data already not there");
            lsErrs.add("Error 0E:C007528\nPlease Press CTRL+ALT+DEL to restart.");

            SetErr(lsErrs.get(rand.nextInt(lsErrs.size())));

            return true;
        } else
            return false;
    }

    void WebViewStop() {
        // WebView methods must run on the main thread, so the stop is posted there. In
        // plain-connection mode nothing happens.
        if (!bUseUrlCon) {
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (cdtWebViewReaction != null)
                        cdtWebViewReaction.cancel();
                    mWebView.stopLoading();
                    mWebView.loadUrl("about:blank");
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    void WebViewLoad(final String url) {
        // Plain connections run a GET, one parameter, on an AsyncTask. WebView loads, javascript:
        // URLs included, are posted to the main thread, because callers may run on the JavaScript
        // bridge thread.
        if (bUseUrlCon) {
            String[] mURLs = {url};
            new RunHttpsURLConnection().execute(mURLs);
        } else {
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override public void run() { mWebView.loadUrl(url); }
            };
            mainHandler.post(myRunnable);
        }
    }

    void WebViewLoadWithHeader(final String url) {
        // Like WebViewLoad, but the WebView request carries MsForefrontHeader. Plain connections
        // send no extra header.
        if (MsForefrontHeader==null) {
            SetErr("Forefront Authentication Header is NULL!"); return;
        } else if (bUseUrlCon) {
            String[] mURLs = {url};
            new RunHttpsURLConnection().execute(mURLs);
        } else {
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override public void run() { mWebView.loadUrl(url, MsForefrontHeader); }
            };
            mainHandler.post(myRunnable);
        }
    }

    void WebViewReload() {
        // Cancels the reaction timer and stops the current load before reloading, always through
        // the WebView and whatever the connection mode.
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override public void run() {
                if (cdtWebViewReaction != null)
                    cdtWebViewReaction.cancel();
                mWebView.stopLoading();
                mWebView.reload();
            }
        };
        mainHandler.post(myRunnable);
    }

    void WebViewPost(final String url, final String postData) {
        // Plain connections get two parameters, which makes RunHttpsURLConnection send a POST. The
        // WebView posts the body as UTF-8 bytes after stopping the current load.
        if (bUseUrlCon) {
            String[] params = {url, postData};
            new RunHttpsURLConnection().execute(params);
        } else {
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override public void run() {
                    byte[] post = EncodingUtils.getBytes(postData, "utf-8");
                    mWebView.stopLoading();
                    mWebView.postUrl(url, post);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    void setHelloWebView() {
        // Posts to the application's main looper to install a new page client on the current
        // WebView.
        android.os.Handler mainHandler = new android.os.Handler(mCtx.getApplicationContext().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override public void run() {
                mWebView.setWebViewClient(new HelloWebViewClient());
            }
        };
        mainHandler.post(myRunnable);
    }

    void logCookies() {
        log("--- COOKIES ---");
        // Uses the current URL, else the base URL, else the portal URL, to query WebView cookies.
        // Only the count and the plain-connection cookie names are logged.
        String sCookieURL = (sBaseURL == null || sBaseURL.isEmpty()) ? sPortalURL : sBaseURL;
        sCookieURL = (sCurURL == null || sCurURL.isEmpty()) ? sCookieURL : sCurURL;
        String cookiesString = cookieManager.getCookie(sCookieURL);
        log("(webview cookies ("+sCookieURL+"))");
        if (cookiesString!=null) log("cookie count: " + cookiesString.split(";").length);

        List<java.net.HttpCookie> ucCookies = UrlConCookieManager.getCookieStore().getCookies();
        log("(java.net cookies)");
        for (java.net.HttpCookie HCookie: ucCookies)
            log("cookie: "+HCookie.getName());
        log("--- --- --- ---");
    }

    public static String readStream(InputStream is, String enccharsetname) throws IOException {
        // Reads the whole stream with the given charset, UTF-8 if none is given. Lines are joined
        // without separators, so line breaks in the response are lost.
        enccharsetname = ((enccharsetname==null || enccharsetname.isEmpty()) ? "UTF-8" : enccharsetname);

        // Read response using the given encoding (UTF-8 by default)
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName(enccharsetname)));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null)
            sb.append(line);

        reader.close();
        return sb.toString();
    }

    private static String urlEncodeUtf8(String s) {
        // Falls back to the text unchanged if UTF-8 is unsupported.
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String charsetOf(String contentType) {
        // Takes the charset from a Content-Type value, for example text/html; charset="ISO-8859-1"
        // gives ISO-8859-1. Returns null when there is none, and readStream then uses UTF-8.
        if (contentType == null) return null;
        Matcher m = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
        return m.find() ? m.group(1) : null;
    }

    void onPageReallyFinished() {
        // Called once the WebView really finished a page. It cancels the reaction timer, clears
        // the pending URL, and injects a script that hands the page HTML to getHTML.
        log("wvClient - onPageReallyFinished: "+sCurURL + " ("+iWvProgress+")");
        if(cdtWebViewReaction != null) cdtWebViewReaction.cancel();
        bWvFinishedButIsNot = null;

        List<java.net.HttpCookie> ucCookies = UrlConCookieManager.getCookieStore().getCookies();

        try {
            // Only logs whether WebView cookies exist for the current scheme and host.
            URL urlObj = new URL(sCurURL);
            String protocol = urlObj.getProtocol();
            String host = urlObj.getHost();
            String baseUrl = protocol+"://"+host;
            String sCookies = cookieManager.getCookie(baseUrl);
            log("Cookies: " + ((sCookies != null && !sCookies.isEmpty()) ? "present" : "none"));
        } catch (MalformedURLException e) {e.printStackTrace();}

        // hand the page HTML to the JS interface once the document is complete
        String js = "";

        // A document that is not complete is reported as DocLoadedIncomplete with its location.
        // analyseHtml then reloads it once.
        js += "if(document.readyState=='complete') {";
        js +=    "doc = document.getElementsByTagName('html')[0];";
            js +=    "if(doc!=null) {";
            js += "docHTML=doc.innerHTML;";
                js +=    "if (docHTML!=null) {";
                    js += "window.jsUpdate.getHTML('<head>'"+" + document.getElementsByTagName('html')[0].innerHTML + '</head>');";
                    js +=    "} else {";
                js += "window.jsUpdate.jsError('document not ready: docHTML==null');";
            js += "}";
            js +=    "} else {";
                js += "window.jsUpdate.jsError('document not ready: doc==null\\nreadyState: ' + document.readyState + '\\nlocation: ' + document.location);";
            js += "}";
        js +=    "} else {";
            js += "window.jsUpdate.getHTML('DocLoadedIncomplete ' + document.location);";
        js += "}";

        // After a cancel no script is injected, so no new page reaches analyseHtml.
        if(!PHASE_STR.equals("cancelled"))
            mWebView.loadUrl(StaticTools.jsFunction(js));
        else
            log("wvClient - onPageReallyFinished: cancelled, so I do nothing.");
    }

    private void setWidgetStatus(String status) {
        // Writes "time: status" to every placed widget. An empty status, or one containing
        // "finished", hides the line.
        final long CurTime = new Date().getTime();
        String WidgetClock = TimeTools.Long2Time(CurTime, TimeTools.outputTimeZone);
        String widgetText = WidgetClock+": "+status;

        ComponentName thisWidget = new ComponentName(mCtx.getPackageName(), WidgetProvider.class.getName());
        android.appwidget.AppWidgetManager appWidgetManager = android.appwidget.AppWidgetManager.getInstance(mCtx);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(mCtx.getPackageName(), R.layout.widget_layout);
            remoteViews.setTextViewText(R.id.tvWidgetStatus, widgetText);
            if(status.isEmpty() || status.contains("finished")) // nothing in progress, hide status
                remoteViews.setViewVisibility(R.id.tvWidgetStatus, View.GONE);
            else
                remoteViews.setViewVisibility(R.id.tvWidgetStatus, View.VISIBLE);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    private void updateWidget() {
        // SendProgress calls this when a run finishes, so the widget shows "update finished" and
        // refreshes.
        setWidgetStatus("update finished");
        StaticTools.refreshWidget(mCtx);
    }

    void checkAimsPortalMainPage(String html) {
        // Stores the main page lowercased, so every test below uses lowercase text, and sends a
        // notification for each notice found.
        portal_html = html.toLowerCase();
        bPortalChecked = true;

        //enable notifications for changes:
        if((portal_html.contains("you have changes")
                || portal_html.contains("you have roster changes")
                || (portal_html.contains("changes") && !portal_html.contains("acknowledge your pre-cancel changes"))) ) {
            log("found 'you have changes..' text on main page");
            bChangesText = true;
            SendNotifications(0);
        }

        if(portal_html.contains("new message(s)")) {
            log("found 'new messaged..' text on main page");
            SendNotifications(2);
        }
        if(portal_html.contains("published")) {
            log("found 'published..' text on main page");
            SendNotifications(3);
        }
        // The notice texts appear inside trim(" calls in the page script, which is why the prefix
        // is part of the search.
        if(portal_html.contains("trim(\""+"You must acknowledge message before proceeding".toLowerCase())
                || portal_html.contains("trim(\""+"please acknowledge your notifications prior being able to view your next duty".toLowerCase()))
        {
            SendNotifications(4);
        }

        // getting name, using Pattern&Matcher as we don't have DOM anymore
        Matcher mat1 = Pattern.compile("<td.*?id=\"crew_name\".*?>(.*?)</td>").matcher(portal_html);
        if (mat1.find()) {
            String cn = Html.fromHtml(mat1.group()).toString().trim();
            sp_editor.putString("crew_name", cn).apply();
            // flag a fixed set of crew members
            if (cn.contains("anton") && cn.contains("veller") || cn.contains("bruno") && cn.contains("kestrel")
                    || cn.contains("carim") && cn.contains("dalton")
                    || cn.contains("darren") && cn.contains("foley")
                    || cn.contains("emil") && cn.contains("garner") || cn.contains("fabio") && cn.contains("hollis")
                    || cn.contains("gregor") && cn.contains("ivers")
                    || cn.contains("henrik") && cn.contains("jansen")
                    || cn.contains("ivan") && cn.contains("ivers") || cn.contains("jonas") && cn.contains("kerr")
                    || cn.contains("kasper") && cn.contains("lund")
                    || cn.contains("lorenz") && cn.contains("moody")) {
                bUserRev1s = true;
                log("portal main page loaded " + cn);
            }
        }
    }

    void SendNotifications(int kind)
    {
        boolean bWarningPos = true, bMsgsPos = false, bRosterPos = false;

        if (savedData != null) {
            bWarningPos = savedData.getBoolean("changesnotifi_enabled", true);
            bMsgsPos = savedData.getBoolean("msgsnotifi_enabled", false);
            bRosterPos = savedData.getBoolean("newrosterperiodnotifi_enabled", false);
        }

        // Changes are not announced during a confirmation run.
        if(kind==0 && !bConfirmChanges)
        {
            // For these airlines changes are announced only when the page text shows them, and
            // confirmation is enabled only with both the text and the button.
            List<String> lsSpecialAirlines = new ArrayList<String>(Arrays.asList(Activity_Main.ICAO_ATLASAIR, Activity_Main.ICAO_DHL_MFA, Activity_Main.ICAO_DHL_EAT, Activity_Main.ICAO_DHL_AIR_UK, Activity_Main.ICAO_DHL_IA_ME));

            String ChangesNotifText = "";
            String additionalNotifText = "";
            // The note tells which signal found the changes: only the text, only the button, or
            // the text without a button after the button was looked for.
            if(bChangesText && !bNotifBtn) {
                if (bNotifBtnChecked) ChangesNotifText = "(note: no confirm button found)";
                else ChangesNotifText = "(portal text detected)";
            } else if(bNotifBtn && !bChangesText)
                ChangesNotifText = "(confirm button detected)";

            if(lsSpecialAirlines.contains(sAirline)) {
                if(bChangesText && bNotifBtn) {
                    log("special airline: found changes text and notif button, so enabling changes confirmation!");
                    sp_editor.putBoolean("bChanges", true).commit();
                    additionalNotifText = "confirmation of schedule changed via DutyDroid app possible";
                } else if(bChangesText) {
                    log("special airline: found changes text only, missing confirmation button..");
                    additionalNotifText = "special airline: no confirmation of schedule changes via DutyDroid possible due to missing acknowledgement button in the AIMS e-crew portal";
                } else
                    log("special airline: found change only by one method yet..");
            } else {
                if(!bNotifBtn){
                    if(bUseUrlCon)
                        additionalNotifText = "no confirmation of schedule changes via DutyDroid possible while using New Connection Method";
                    else
                        additionalNotifText = "no confirmation of schedule changes via DutyDroid possible due to missing acknowledgement button in the AIMS e-crew portal";
                } else {
                    log("enabling changes confirmation!");
                    sp_editor.putBoolean("bChanges", true).commit();
                    additionalNotifText = "confirmation of schedule changed via DutyDroid app possible";
                }
            }

            log("changes notif content: " + ChangesNotifText);
            log("changes notif info: " + additionalNotifText);

            // For the special airlines the button alone does not announce changes.
            if(!lsSpecialAirlines.contains(sAirline)||bChangesText)
            {
                // The progress message about changes goes out once per run, while the notification
                // follows each call.
                if(!bChanges) {
                    bChanges = true;
                    SendProgress("you have changes..", "changes");
                }

                if(bWarningPos) mNotificationUtils.putChangesNotification(ChangesNotifText);
            }

        } else if(kind==2) {
            SendProgress("You have new messages..", "messages");
            if(bMsgsPos) mNotificationUtils.putNewMessagesNotification();
        } else if(kind==3) {
            SendProgress("New roster period published..", "new roster perios");
            if(bRosterPos) mNotificationUtils.putNewRosterPeriodNotification();
        } else if (kind==4) {
            SendProgress("Please acknowledge message(s)..", "must acknowledge new messages");
            if(bMsgsPos)
                mNotificationUtils.putPleaseAcknowledgeMessagesNotification();
        }
    }

    private void SendProgress(String progressMsg, String sService_status) {
        // Keeps the last percentage and only changes the message and status.
        SendProgress(progressMsg, iProgress, sService_status);
    }

    private void SendProgress(String progressMsg, int progress, String sService_status) {
        // Publishes progress through a broadcast, preferences, the widget and the progress
        // notification. For automatic starts it also writes the status log, and at a run ending it
        // updates counters and analytics.
        iProgress = progress;
        Intent intent = new Intent("com.raldatix.dutydroid.updateservicereceiverAIMS");
        intent.putExtra("progressmsg", progressMsg);
        sp_editor.putString("progressmsg", progressMsg);
        intent.putExtra("progress", iProgress);
        sp_editor.putInt("progress", iProgress);
        intent.putExtra("service_status", sService_status);
        sp_editor.putString("service_status", sService_status);
        // The time and the cleared published flag let readers of the preferences see that new
        // progress arrived.
        sp_editor.putLong("lProgressTime", new Date().getTime());
        sp_editor.putBoolean("progress_published", false);
        sp_editor.commit();
        mCtx.sendBroadcast(intent);

        // A finished run refreshes the widget, an error hides the status line, and anything else
        // shows "message (percent%)".
        if(sService_status.equals("finished"))
            updateWidget();
        else if(sService_status.equals("error"))
            setWidgetStatus("");
        else
            setWidgetStatus(progressMsg+" ("+iProgress+"%)");

        mNotificationUtils.putUpdateProgressNotification(progressMsg, iProgress);

        // Automatic and widget starts also write endings to the status log, and an error also
        // posts an error notification.
        if(bAutoStart||bWidgetStart) {
            String sNotifText = "";
            if(sService_status.equals("finished"))
                sNotifText = "update: ..finished successful!";
            else if(sService_status.equals("cancelled"))
                sNotifText = "<font color=\"yellow\">update: ..cancelled by Android OS (phase: "+PHASE_STR+")</font><br>&nbsp;";
            else if(sService_status.equals("error")){
                sNotifText = "<font color=\"red\">update: Error: </font><br>&nbsp;"+progressMsg;
                mNotificationUtils.putUpdateErrrorNotification(progressMsg);
            }

            if(!sNotifText.isEmpty()) {
                StaticTools.SaveAutoUpdateStatusLog(sNotifText, mCtx);
                StaticTools.DumpoldAutoUpdateStatusLogEntries(mCtx);//cleanups
                log(sNotifText);
            }
        }

        // run counted this run as a failure in advance. Example: runs 10 and fails 2 become 11 and
        // 3 at the start, and a finished run turns them into fails 2 and one more success.
        if(sService_status.equals("finished") || sService_status.equals("cancelled") || sService_status.equals("error")) {
            int iUpdateRuns = savedData.getInt("iUpdateRuns",0);
            int iUpdateSuccess = savedData.getInt("iUpdateSuccess",0);
            int iUpdateFails = savedData.getInt("iUpdateFails",0);
            int iUpdatesSinceLastErrror = savedData.getInt("iUpdatesSinceLastErrror",0);

            if(sService_status.equals("finished") || sService_status.equals("cancelled"))
                iUpdateFails--;
            if(sService_status.equals("finished")) {
                iUpdateSuccess++;
                iUpdatesSinceLastErrror++;
            }
            if(sService_status.equals("error"))
                iUpdatesSinceLastErrror = 0;

            sp_editor.putInt("iUpdateRuns", iUpdateRuns);
            sp_editor.putInt("iUpdateSuccess", iUpdateSuccess);
            sp_editor.putInt("iUpdateFails", iUpdateFails);
            sp_editor.putInt("iUpdatesSinceLastErrror", iUpdatesSinceLastErrror);
            sp_editor.commit();

            final String initiation = bAutoStart ? "auto" : bWidgetStart ? "widget" : "manual";
            long CurTime = new Date().getTime();
            final long lDuration = CurTime - lUpdateTime;
            boolean bLicenseCheckOK= savedData.getBoolean("bLicenseCheckOK", false);

            Bundle bundle = new Bundle();
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCtx);
            bundle.putString("EV_AIRLINE", sAirline);
            bundle.putString("EV_STATUS", sService_status);
            bundle.putString("EV_INITIATION", initiation);
            bundle.putBoolean("EV_NEWCON", bUseUrlCon);
            bundle.putBoolean("EV_LIVEUPD", bLiveUpdate);

            bundle.putString("EV_AIMS_VERSION", sAIMSver+sAimsVersionDate);
            int iDuration2Dump = 5;
            // Durations are rounded up to whole minutes and capped at 5, so 90 s gives 2 and
            // "<=120s", and anything longer than 5 minutes gives "<=300s".
            int iEV_DURATION_minutes = lDuration > iDuration2Dump*60*1000 ? iDuration2Dump : (int)Math.ceil(lDuration / 60000.0);
            if(iEV_DURATION_minutes > iDuration2Dump)
                bundle.putString("DURATION60", ">"+iEV_DURATION_minutes*60+"s");
            else
                bundle.putString("DURATION60", "<="+iEV_DURATION_minutes*60+"s");
            // The exact duration is sent only for runs shorter than 5 minutes.
            if(lDuration < iDuration2Dump*60000)
                bundle.putLong("DURATION", lDuration);
            int iUpdateSuccess2Dump = 100;
            // Counts are rounded up to blocks: 234 successes give "<=300", and 7 runs since the
            // last error give "<=10".
            int iUpdateSuccessDump = (int)Math.ceil((double)iUpdateSuccess / iUpdateSuccess2Dump);
            int iUpdatesSinceLastErrror2Dump = 10;
            int iUpdatesSinceLastErrrorDump = (int)Math.ceil((double)iUpdatesSinceLastErrror / iUpdatesSinceLastErrror2Dump);
            bundle.putString("iUpdateSuccess", "<="+iUpdateSuccessDump * iUpdateSuccess2Dump);
            bundle.putString("iUpdatesSinceLastErrror", "<="+iUpdatesSinceLastErrrorDump * iUpdatesSinceLastErrror2Dump);
            mFirebaseAnalytics.logEvent("UpdComplete_AIMS", bundle);
            mFirebaseAnalytics.logEvent("UpdComplete_" + sAirline, bundle);

            if(sService_status.equals("error")) {
                // Messages longer than 100 characters are cut to 98 plus "..", 100 characters in
                // all.
                bundle.putString("ERROR_MSG", ERR_STR.length()>100 ? ERR_STR.substring(0,98)+".." : ERR_STR);
                mFirebaseAnalytics.logEvent("UpdError_AIMS", bundle);
            } else if(sService_status.equals("finished")){
                mFirebaseAnalytics.logEvent("UpdSuccess_AIMS", bundle);
            }
        }
    }

    //-----------------------------------------------------------------------------
    //:::::   FUNCTIONS
    //-----------------------------------------------------------------------------

    //ERROR HANDLING---------------------------------------------------------------
    private void SetErr(final String sErr) {
        // Posted to the main looper, so bridge threads and background tasks can call it. It
        // appends to ERR_STR, writes the report details and the last page, and ends the run,
        // through the screenshot task in some cases.
        Handler handler = new Handler(mCtx.getApplicationContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("SetERR: " + sErr);
                //inc error-string:
                if (!ERR_STR.isEmpty()) ERR_STR += "\n";
                ERR_STR += sErr;

                //send info
                int iUR = savedData.getInt("iUpdateRuns", 0);
                int iUS = savedData.getInt("iUpdateSuccess", 0);
                int iUF = savedData.getInt("iUpdateFails", 0);
                int iUSLE = savedData.getInt("iUpdatesSinceLastErrror", 0);
                int iRQR = savedData.getInt("SCHEDULE_REQUEST_RETRIES", 0);
                int iRQR_inc = savedData.getInt("SCHEDULE_REQUEST_RETRIES_SUCCESSFUL", 0);
                String sAV = savedData.getString("aimsVersion", "");
                String sAVD = savedData.getString("aimsVersionDate", "");
                String sNC;

                //get connecitivity
                ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo == null) {
                    sNC = "n/a\nerror reading netInfo: null";
                } else {
                    int networkType = netInfo.getType();
                    sNC = netInfo.getTypeName() + " (type: " + networkType + ")";
                    //to avoid permission warning:
                    boolean bReadContact = (ContextCompat.checkSelfPermission(mCtx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
                    if (bReadContact) {
                        try {
                            TelephonyManager carrier = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
                            if (carrier != null) {
                                String strCarrierName = carrier.getNetworkOperatorName();
                                if (strCarrierName != null && !strCarrierName.isEmpty())
                                    sNC += " Carrier: " + carrier.getNetworkOperatorName();
                            }
                        } catch (Exception t) {
                            sNC += "\nerror reading carrier: " + t.getCause();
                        }
                    }
                }

                //Build string
                String sInfo = "Airline: " + sAirline;
                if (!sAIMSver.isEmpty()) sInfo += " AIMS v" + sAV;
                if (!sAVD.isEmpty()) sInfo += "\n" + sAVD;
                sInfo += "\nAppVer: " + StaticTools.getVersionString() + " (R" + Activity_Main.versionCode + ")";
                if (Activity_Main.DEBUG) sInfo += "\n# DEBUG MODE ENABLED #";
                sInfo += "\nDevice: " + Build.BRAND + " " + Build.MODEL;
                sInfo += "\nSdk: " + Build.VERSION.SDK_INT + " Release: " + Build.VERSION.RELEASE;
                sInfo += "\nConnection: " + sNC;
                sInfo += "\nUpdRuns: " + iUR;
                sInfo += "\nSucc/Fail: " + iUS + "/" + iUF;
                sInfo += "\nNewCon: " + bUseUrlCon;
                sInfo += ", LiveUpd: " + bLiveUpdate;
                sInfo += "\nPhase: " + PHASE_STR;
                sInfo += "\nDetected: " + sPageType;
                sInfo += "\nUrl: " + sCurURL;
                sInfo += "\nSchedRequestRetry: " + iRQR_inc + "/" + iRQR;

                //Write sCurHtml to file if not empty
                if (sCurHtml != null && !sCurHtml.isEmpty()) {
                    StaticTools.writeFile(
                            "<div>" + myTimeTools.Long2ddMMyyyyHHmmss_Z(new Date().getTime())
                                    + "<br>URL: " + sCurURL
                                    + "<br>PHASE: " + PHASE_STR
                                    + "<br>" + sCurHtml
                                    + "<hr color=grey></div>",
                            "/DutyDroid/Debug/", "lastFileOnError.htm", false);
                } else
                    StaticTools.deleteFile("/DutyDroid/Debug/", "lastFileOnError.htm");

                //write sInfo to preferences autodownload_error field:
                sp_editor.putBoolean("AIMS_UPDATE_ERROR_SHOW_REPORT_OPTION", true).commit();
                // The details go into preferences for the error report screen.
                sp_editor.putString("AIMS_UPDATE_ERROR_DETAILS", sInfo).commit();

                //show screenshot for qatar in case of errors
                if ((Activity_Main.DEBUG || sAirline.equals(Activity_Main.ICAO_QATAR)) && !bUseUrlCon) {
                    new takeScreenshotTask().execute(ERR_STR);
                    return;
                }

                SendProgress(ERR_STR, 0, "error");
                onDestroy("error");
            }
        });
    }

    public void log(String msg) {
        // Writes to the app log and, with AimsLoginDebug, appends a time-stamped line to the
        // session log. Before myTimeTools exists, the time is shown as xx:xx:xx.
        Activity_Main.writelog("UpdtAIMS", msg);

        if (AimsLoginDebug) {
            //writes to /DutyDroid/Debug/AimsUpdateSessionLog.log
            String log = "xx:xx:xx: " + msg;

            if (myTimeTools != null)
                log = myTimeTools.Long2HHmmss(Long.valueOf(new Date().getTime())) + ": " + msg;
            StaticTools.writeFile(log, "/DutyDroid/Debug/", "AimsUpdateSessionLog.log", true);
        }
    }

    //save read detailled schedule ("Schedule.htm", or provide name for pdf history)
    String saveDetailedSchedule(String sContent) {
        // Writes the schedule HTML to a file under /DutyDroid/Rosters and adds it to the rosters
        // table. Returns "" on success or the collected error text.
        String sOut = "";

        //create file name
        SimpleDateFormat printDateFormat = new SimpleDateFormat("dd.MM.yy HHmm");
        printDateFormat.setTimeZone(TimeTools.outputTimeZone);
        String PrintDate = printDateFormat.format(Long.valueOf(new Date().getTime())) + TimeTools.outputTimeAppendix;
        String sDateFormat = "";
        // sCal1 is parsed in the format the user chose. A parse failure leaves the calendar at the
        // current time.
        if (savedData.getBoolean("bUSDateFormat", false)) sDateFormat = "MM/dd/yyyy";
        else sDateFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(sDateFormat);
        sdf.setTimeZone(TimeTools.outputTimeZone);
        long t1;
        long t2;

        Date currentTime = new Date();
        Calendar mCal = Calendar.getInstance();

        //set start date (mCal)
        try {
            sdf.parse(sCal1);
            mCal.setTime(sdf.parse(sCal1));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //get t1
        t1 = mCal.getTimeInMillis();

        //add days
        int days = Integer.parseInt(sDays);
        mCal.add(Calendar.DATE, days);
        t2 = mCal.getTimeInMillis();


        String sdt1 = myTimeTools.Long2ddMMyyyyHHmmss_Z(t1);
        String sdt2 = myTimeTools.Long2ddMMyyyyHHmmss_Z(t2);


        //filename
        String filename = "";
        // With history enabled the name is the start date as yyyy.MM.dd plus " Schedule (print
        // time).htm". Otherwise Schedule.htm is overwritten each time.
        filename = new SimpleDateFormat("yyyy.MM.dd").format(Long.valueOf(t1));

        if (savedData.getBoolean("pdf_history_enabled_AIMS", false))
            filename += " Schedule (" + PrintDate + ").htm";
        else
            filename = "Schedule.htm";

        //write file
        if (filename == null || filename.isEmpty()) sOut += "Saving Roster\n- Could not determine file name.\n";
        else {
            String mMedia;
            try {
                mMedia = Environment.getExternalStorageState();

                if (!Environment.MEDIA_MOUNTED.equals(mMedia)) {
                    sOut += "Saving Roster\n- Media Error: " + mMedia + "\n";
                } else {

                    //create dir
                    File myFile = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/");
                    myFile.mkdirs();//ExternalStorage dir

                    //create file
                    File file = new File(myFile, filename);

                    //check for existance
                    if (file.exists()) log("overwriting file: " + file.getAbsolutePath());
                    else file.createNewFile();

                    FileOutputStream outputStream = new FileOutputStream(file);
                    // The writer uses the platform default charset.
                    OutputStreamWriter out = new OutputStreamWriter(outputStream);
                    out.append(sContent);
                    out.close();
                    outputStream.flush();
                    outputStream.close();

                    //add roster to table
                    long filesize = file.length();
                    RostersSQL sql = new RostersSQL(mCtx);
                    // Registers the file with its start, end, number of days, size and type.
                    sql.addRoster(filename, t1, t2, days, filesize, "text/html", new Date().getTime());//long fromDate, long toDate, int entries, long size, String format, long creator
                    sql.close();
                }
            } catch (FileNotFoundException e) {
                sOut += "Saving Roster\n- FileNotFoundException:\n" + e.toString() + "\n";
                e.printStackTrace();
            } catch (IOException e) {
                sOut += "Saving Roster\n- IOException:\n" + e.toString() + "\n";
                e.printStackTrace();
            }
        }

        return sOut;
    }

    //accepts hostnames that contain or are contained in the given host and match the server certificate
    HostnameVerifier getHostnameVerifier(final String host) {
        // Accepts a name only when the default verifier accepts it and, in addition, one host name
        // contains the other. The configured host is lowercased for the check, the presented name
        // is not.
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return new HostnameVerifier() {
            @Override
            public boolean verify(final String hostname, final SSLSession session) {
                if (!defaultVerifier.verify(hostname, session)) return false;
                if (host.toLowerCase().contains(hostname) || hostname.contains(host)) return true;
                return false;
            }
        };
    }

    /**
     * Downloads the ICAO_QATAR roster PDF. The constructor receives the print request JSON from
     * the page, onPreExecute rewrites its dates and time mode, doInBackground posts it with the
     * WebView cookies and saves the PDF, and onPostExecute continues the phase chain.
     */
    private class loadQatarPDF extends AsyncTask<Void, Integer, String> {
        protected String postData;
        protected String url;
        protected String filename = null;
        protected String absolutepath;
        protected String errorstring;
        protected boolean abort;

        String sJSON = "";

        public loadQatarPDF(String json) {
            sJSON = json;

            // Runs when jsLogIntercept creates the task, so the progress message goes out before
            // execute.
            SendProgress("requesting schedule pdf..", 50, "working");
            log("--- received print post data --- \n" + sJSON);
            log("--- end of received print post data ---");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            errorstring = "";
            abort = false;

            String sDays = UpdateAIMS.this.sDays;
            String sCal1 = UpdateAIMS.this.sCal1;
            String sTimes_Format = UpdateAIMS.this.sTimes_Format;

            // create url
            url = "https://tops.qatarairways.com.qa/crewconnect/topsreport/exportReport?ReportName=CrewRosterReport&ReportFormat=pdf&fileName=";

            //default dates and time mode for the post data
            String dateFrom = "1-Jan-2019";
            String dateTo = "1-Feb-2019";
            // Uses the same mapping as sTimes_Format: "1" is Local, "3" is Base, anything else is
            // UTC.
            String timeMode = (sTimes_Format.equals("1") ? "Local" : (sTimes_Format.equals("3")) ? "Base" : "UTC");

            //convert start date (dd/MM/yyyy) to request format (1-Jan-2019)
            SimpleDateFormat fromFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            SimpleDateFormat toFormat = new SimpleDateFormat("d-MMM-yyyy", Locale.US);
            try {
                Date dateStart = fromFormat.parse(sCal1);
                dateFrom = toFormat.format(dateStart);

                Calendar calDateTo = Calendar.getInstance();
                calDateTo.setTime(dateStart);
                calDateTo.add(Calendar.DATE, Integer.parseInt(sDays) - 1);//add days -1
                Date dateEnd = calDateTo.getTime();
                dateTo = toFormat.format(dateEnd);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //set postData
            filename = "qtrRoster.pdf";

            try {
                // Every filter entry with a known property gets the new value. The filters value
                // is read as text and parsed again as an array.
                JSONObject Qparams = new JSONObject(sJSON);
                if (Qparams.has("ReportName"))
                    Qparams.put("ReportName", "CrewRosterReport");

                if (Qparams.has("filters")) //get jsonArr
                {
                    String sJSONArr = Qparams.getString("filters");
                    JSONArray jsonArr = new JSONArray(sJSONArr);

                    //loop jsonarr
                    String property = "", value = "";

                    for (int i = 0; i < jsonArr.length(); i++) {
                        Object obj_n = jsonArr.get(i);
                        if (obj_n instanceof JSONObject) {
                            JSONObject filterEntry = (JSONObject) obj_n;
                            property = (String) filterEntry.get("property");
                            value = (String) filterEntry.get("value");

                            // get => set alternatives:
                            if (property.equals("timeMode")) {
                                filterEntry.put("value", timeMode);
                                jsonArr.put(i, filterEntry);
                            } else if (property.equals("startDate1")) {
                                filterEntry.put("value", dateFrom);
                                jsonArr.put(i, filterEntry);
                            } else if (property.equals("endDate1")) {
                                filterEntry.put("value", dateTo);
                                jsonArr.put(i, filterEntry);

                            } else if (property.equals("startDate2")) {
                                filterEntry.put("value", dateFrom);
                                jsonArr.put(i, filterEntry);
                            } else if (property.equals("endDate2")) {
                                filterEntry.put("value", dateTo);
                                jsonArr.put(i, filterEntry);

                            } else if (property.equals("fromDate")) {
                                filterEntry.put("value", dateFrom);
                                jsonArr.put(i, filterEntry);
                            } else if (property.equals("toDate")) {
                                filterEntry.put("value", dateTo);
                                jsonArr.put(i, filterEntry);
                            }
                        }
                    }

                    //put in gathered changes
                    Qparams.put("filters", jsonArr);

                    log("finished");
                }

                // The JSON goes into the body after "params=" without URL encoding.
                postData = "params=" + Qparams.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            log("set port data..");

            // With history enabled the file name carries the print time. Otherwise
            // ScheduleReport.pdf is overwritten.
            String PrintDate = new SimpleDateFormat("dd.MM.yy HHmm").format(Long.valueOf(new Date().getTime())) + TimeTools.outputTimeAppendix;
            if (savedData.getBoolean("pdf_history_enabled_AIMS", false))
                filename = "ScheduleReport (" + PrintDate + ").pdf";
            else
                filename = "ScheduleReport" + ".pdf";
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Posts the print request and saves the answer only when it is a PDF with status 200.
            // Problems are collected in errorstring for onPostExecute.
            publishProgress(0);
            HttpsURLConnection conn = null;
            try {
                String mMedia = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(mMedia)) {
                    errorstring += "PDF Roster Download\r\n- Media Error: " + mMedia + "\r\n";
                    return null;
                } else {
                    File myFile = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/");
                    myFile.mkdirs();//ExternalStorage dir
                    File file = new File(myFile, filename);
                    absolutepath = file.getAbsolutePath();
                    //check for existance
                    if (file.exists()) log("overwriting file: " + absolutepath);

                    URL myUrl = new URL(url);
                    String protocol = myUrl.getProtocol();
                    String domain = myUrl.getHost();
                    // Sends the WebView cookies for the report host, so the request runs in the
                    // logged-in session.
                    String cookie = cookieManager.getCookie(protocol + "://" + domain);
                    conn = (HttpsURLConnection) new URL(url).openConnection();
                    conn.setRequestProperty("Cookie", cookie);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");

                    if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
                        conn.setRequestProperty("Connection", "close");
                    }
                    conn.setRequestProperty("User-Agent", sUserAgent);

                    //------------------------------------------------------------------------------------------------------------------------------------
                    //WRITE DATA
                    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                    out.write(postData);
                    out.flush();
                    out.close();

                    //------------------------------------------------------------------------------------------------------------------------------------
                    //GET PDF FILE
                    conn.connect();

                    // The file is opened only for a PDF response with status 200, so other
                    // responses leave the file untouched.

                    int resposnseCode = conn.getResponseCode();
                    String responseMsg = conn.getResponseMessage();
                    String encoding = conn.getContentEncoding();
                    String mimetype = conn.getContentType();

                    log("qtr roster:" +
                            "\nresposnseCode: " + resposnseCode +
                            "\nresponseMsg: " + responseMsg +
                            "\nencoding: " + encoding +
                            "\nmimetype: " + mimetype);

                    // A missing content type throws here, and the general catch reports it.
                    if (!mimetype.contains("pdf")) {//not a pdf roster
                        errorstring += "downloaded roster file mimetype is not pdf: " + mimetype;
                        return absolutepath;
                    }

                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        SendProgress("loading schedule pdf..", 60, "working");

                        FileOutputStream fos = new FileOutputStream(file);
                        InputStream is = conn.getInputStream();

                        int count;
                        byte[] data = new byte[1024];

                        int total = 0;
                        int lengthOfFile = conn.getContentLength();
                        log("=>Bytes2Download: " + lengthOfFile);

                        try {
                            // Writes in 1024-byte chunks. After a read error the partial file is
                            // deleted, and the exception goes to the outer catch.
                            while ((count = is.read(data)) > 0 && !abort) {
                                fos.write(data, 0, count);
                                total += count;
                                publishProgress(total);
                            }
                        } catch (IOException e) {
                            file.delete();
                            fos.close();
                            is.close();
                            throw e;
                        }

                        //cleanup
                        is.close();
                        fos.close();

                        //add roster manually to table
                        long filesize = total;
                        long t1 = new Date().getTime();
                        long t2 = t1;
                        int days = 30;
                        RostersSQL sql = new RostersSQL(mCtx);
                        sql.addRoster(filename, t1, t2, days, filesize, mimetype, new Date().getTime());//long fromDate, long toDate, int entries, long size, String format, long creator
                        sql.close();
                    }
                }
            } catch (MalformedURLException e) {
                errorstring += "PDF Roster Download\r\n\r\n- MalformedURLException: " + e.toString() + "\r\n\r\n- Cause: " + e.getCause() + "\r\n\r\n- Message: " + e.getMessage() + "\r\n";
                e.printStackTrace();
            } catch (Exception e) {
                errorstring += "PDF Roster Download\r\n\r\n- Exception: " + e.toString() + "\r\n\r\n- Cause: " + e.getCause() + "\r\n\r\n- Message: " + e.getMessage() + "\r\n";
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return absolutepath;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String file) {
            super.onPostExecute(file);

            if (!errorstring.isEmpty()) {
                log("Error downloading file:\r\n" + errorstring);

                errorstring += "\r\n->If the problem persists, you can disable the 'Load PDF Dutyplan' option in the DutyDroid Settings Menu to skip this step.";

                SetErr(errorstring);
            } else if (abort) {
                log("Download cancelled");
            } else {
                log("File saved to:\r\n" + file);

                //Run Dutyday loading pages:
                if (bQtrLoadEventDetails) SetNextPhase("qatar load events");
                else SetNextPhase("finished");
            }
        }

    }

    /**
     * Captures the WebView before an error is reported. onPreExecute lays it out at 1600 by 1200,
     * the background step waits 350 ms and saves a PNG, and onPostExecute reports the error and
     * ends the run.
     */
    private class takeScreenshotTask extends AsyncTask<String, Void, Void> {
        Bitmap screenshot;
        String sErrMsg="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mWebView.setDrawingCacheEnabled(true);
            mWebView.measure(800, 600);
            mWebView.layout(0, 0, 1600, 1200);
        }
        @Override
        protected Void doInBackground(String... params) {
            sErrMsg = params[0];
            // Delay a little
            synchronized( this ) {
                try { this.wait(350);
                } catch (InterruptedException e) { /**/ }
            }
            screenshot = mWebView.getDrawingCache();

            // save the screenshot for debugging
            File savedImg = new File(Environment.getExternalStorageDirectory().toString() +"/DutyDroid/Debug/");
            savedImg.mkdirs();
            File file = new File (savedImg,"Screenshot.PNG");

            if (screenshot != null) {
                try {
                    OutputStream outStream = new BufferedOutputStream(new FileOutputStream(file));
                    screenshot.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.close();
                } catch (IOException e) {
                    log("IOException while trying to save webview screenshot?");
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void argh) {
            super.onPostExecute(argh);
            SendProgress(sErrMsg,0,"error");
            onDestroy("error");
        }
    } // end takeScreenshotTask


    final class MyChromeClient extends WebChromeClient {

        // for popup window / dialog inside the webview
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Accepts the acknowledgement dialog only during a confirmation run. It clears
            // bConfirmChanges, so a later dialog gets the default handling.
            log("Chrome - onJsConfirm: "+ message);
            boolean bAckReceipt =message.toLowerCase().contains("acknowledge receipt".toLowerCase())
                              || message.toLowerCase().contains("Accepting the schedule changes".toLowerCase());

            if (bAckReceipt && bConfirmChanges) {
                log("Acknowledging Changes..");
                bConfirmChanges=false;
                sp_editor.putBoolean("bChanges",false).commit();
                result.confirm();
                // Moves to the 10-second wait before the run finishes.
                SetNextPhase("confirmation_complete");
                return true;
            }
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            log ("Chrome - onJsAlert:\n"+ message );
            result.confirm();
            if (message.toLowerCase().contains("popup blocker")) {
                SetNextPhase("login_aims_portal");
                return true;
            }
            if (message.contains("We take privacy and information protection seriously.")) { // sign out alert
                SetErr("AIMS e-crew responded with a sesstion time out. Please retry.\n\nJsAlert: "+message +" ("+result+")");
                return true;
            }
            SetErr("JsAlert: "+message +" ("+result+")");
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            String cm_msg = cm.message();
            String cm_src = cm.sourceId();
            int cm_line  = cm.lineNumber();
            ConsoleMessage.MessageLevel cm_lvl = cm.messageLevel();

            String formatedMsg;
            boolean IgnoreThis=false;

            if (cm_msg != null && (cm_msg.contains("Synchronous XMLHttpRequest")
                                || cm_msg.contains("Error parsing a meta element")
                                || cm_msg.contains("setVertexArrayObject")
                                || cm_msg.contains("CDN") )) {
                IgnoreThis = true;
            }

            if (cm_src != null && cm_src.contains("qatarairways.com.qa")) {
                IgnoreThis = true;
            }

            if (! IgnoreThis) {
                formatedMsg = "WebConsole " + cm_lvl.name() + ": " + cm_msg + "\nfrom line " + cm_line + " of " + cm_src;
                log(formatedMsg);
            }
            return true;
        }

        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
            log("Chrome: onCreateWindow");

            // Handle the new window by creating a new WebView.
            WebView popup = new WebView(mCtx);
            // Apply WebSettings
            WebSettings wzSettings = popup.getSettings();
            wzSettings.setUserAgentString (sUserAgent);
            wzSettings.setJavaScriptEnabled(true);

            popup.addJavascriptInterface(new jsInterface(), jsInterface);
            popup.setWebViewClient(new HelloWebViewClient());
            popup.setWebChromeClient(new MyChromeClient());
            // Set the AIMS webview to the new webwindow view..
            final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            mWebView = popup;
            super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            return true;
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Completes a page whose onPageFinished came too early, but only when progress reaches
            // 100 on the same URL. A different URL at 100 drops the pending entry.
            super.onProgressChanged(view, newProgress);
            iWvProgress=newProgress;
            if (bWvFinishedButIsNot != null) {
                if (newProgress < 100) {
                    log("Chrome - onProgressChanged: waiting for: "+bWvFinishedButIsNot+"\n("+newProgress+", "+ view.getUrl()+")");
                } else {
                    log("# Chrome - onProgressChanged: waiting for: "+bWvFinishedButIsNot+"\nfinished: ("+newProgress+", "+ view.getUrl()+")");
                    if (view.getUrl().equals(bWvFinishedButIsNot)) {
                        // OK, wvclient.onPageFinished was waiting for 100%, now we got it, after view.getUrl()
                        onPageReallyFinished();
                    } else {
                        // ignore this 100%
                        // We might be in the middle of a new page loading. (Navigation done, but still old data present)
                        bWvFinishedButIsNot= null;
                        log("# skipping onPageReallyFinished by Chrome!");
                    }
                }
            }
        }
    }

    private class HelloWebViewClient extends WebViewClient {

        @Override // Authenticate with the portal credentials
        public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler HATHandler, String host, String realm){
            log("HelloWebViewClient @Override - onReceivedHttpAuthRequest:"+host);
            StaticTools.obfuscate2 myObfuscator = new StaticTools.obfuscate2(mCtx);
            String sPassword = myObfuscator.decrypt(sPortalPassword);
            HATHandler.proceed(sPortalID, sPassword); // (username, password)
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            log("HelloWebViewClient - onReceivedSslError:"+error);
            String sErr;
            if (bOverrideSslError) {
                handler.proceed();
            } else {
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        sErr = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        sErr = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        sErr = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        sErr = "The certificate authority is not trusted.";
                        break;
                    default:
                        sErr = "unknown ssl error";
                        break;
                }
                SetErr("SslError: " + sErr);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                log("wvClient - onReceivedError\nRequest method: " + request.getMethod() + "\nError: " + error.getDescription());
            } else {
                log("wvClient - onReceivedError: "+error.toString());
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            log("wvClient - onPageStarted: "+ url);
            iWvProgress = mWebView.getProgress();
            bWvFinishedButIsNot=null;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
        {
            // Only logs. Navigation stays with the default handling.
            log("wvClient - shouldOverrideUrlLoading: "+ request.toString());
            return super.shouldOverrideUrlLoading(view, request);
        }

        // The order of onPageStarted(), onPageFinished(), and onProgressChanged() is not guaranteed.
        // If the page loads content dynamically, onPageFinished may come before progress reaches 100,
        // so an unfinished page is remembered in bWvFinishedButIsNot and completed in onProgressChanged.

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stores the URL and completes the page at once if progress is 100. Otherwise it waits
            // for onProgressChanged to reach 100 for this URL.
            log("wvClient - onPageFinished: "+ url);
            iWvProgress = mWebView.getProgress();
            sCurURL = url;
            if (iWvProgress < 100) {
                log("wvClient - onPageFinished: #loading not complete (" + mWebView.getProgress()+") " + PHASE_STR + ": " + url);
                bWvFinishedButIsNot=url;
            } else {
                bWvFinishedButIsNot=null;
                onPageReallyFinished();
            }
        }
    } // HelloWebViewClient extends WebViewClient ...

    /* ======================================================================
            Download the material via HttpsURLConnection
    ====================================================================== */

    class RunHttpsURLConnection extends AsyncTask<String, String, String> {

        /**
         * One plain GET or POST on a background thread. Its result reaches analyseHtml through
         * onPostExecute on the main thread.
         */
        URLConnection con;
        int resposnseCode;
        String responseMsg;
        String sUrl2Load="";
        String sLoadedHtml;
        String sLoadedUrl;
        Exception e;
        boolean bHttps=true;
        /**
         * The connection is disconnected only when this flag is true. It starts false and nothing
         * shown changes it.
         */
        boolean bImDisc=false;

        @Override
        protected String doInBackground(String... params) {
            String sc2Send="";
            boolean bGet; // if true, GET else POST

            sLoadedHtml ="";
            sLoadedUrl ="";
            e=null;
            con=null;
            resposnseCode=-1;
            responseMsg="";

            // One parameter means GET. A second parameter is the POST body.
            bGet = (params.length <= 1);
            sUrl2Load = params[0];
            if (!bGet) sc2Send = params[1];

            try {
                URL url = new URL(sUrl2Load);
                String protocol = url.getProtocol();
                String sHost = url.getHost();
                bHttps = protocol.equals("https");

                if (bHttps)  {
                    // HTTPS connections use getHostnameVerifier for the request host.
                    con = (HttpsURLConnection) url.openConnection();
                    ((HttpsURLConnection) con).setHostnameVerifier(getHostnameVerifier(sHost));
                } else {
                    con = (HttpURLConnection) url.openConnection();
                }

                con.setRequestProperty("User-Agent", sUserAgent);

                logCookies();

                UrlConCookieManager.getCookieStore().getCookies();

                con.setDoInput(true);

                if (bGet) {
                    con.setDoOutput(false);
                    if (bHttps) { // con.setRequestMethod ist in der Superklasse HttpURLConnection enthalten
                        ((HttpsURLConnection) con).setRequestMethod("GET");
                    } else {
                        ((HttpURLConnection) con).setRequestMethod("GET");
                    }
                } else {
                    con.setDoOutput(true);
                    if (bHttps) { // con.setRequestMethod ist in der Superklasse HttpURLConnection enthalten
                        ((HttpsURLConnection) con).setRequestMethod("POST");
                    } else {
                        ((HttpURLConnection) con).setRequestMethod("POST");
                    }
                    // The POST body is written with the platform default charset.
                    OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
                    out.write(sc2Send);
                    out.flush();
                    out.close();
                }

                con.connect();

                if (bHttps) {
                    resposnseCode = ((HttpsURLConnection)con).getResponseCode();
                    responseMsg= ((HttpsURLConnection)con).getResponseMessage();
                } else {
                    resposnseCode = ((HttpURLConnection)con).getResponseCode();
                    responseMsg= ((HttpURLConnection)con).getResponseMessage();
                }
                con.getHeaderFields();
                String contentEncoding = con.getContentEncoding();
                String contentType = con.getContentType();

                // A PDF response is not read. The placeholder text is returned so analyseHtml
                // classifies it as a PDF, and sLoadedUrl stays empty.
                if (contentType.toLowerCase().contains("pdf")) {
                    log("RunHttpsURLConnection: debugpoint (1) encoding: " + contentEncoding + " type: " + contentType);
                    sLoadedHtml = "HTML_AIMS_PDF_SCHEDULE";
                    if (bHttps && bImDisc) ((HttpsURLConnection) con).disconnect();
                    else if (bImDisc) ((HttpURLConnection) con).disconnect();
                    return sLoadedHtml;
                }

                // getURL gives the address after any followed redirects, so sCurURL becomes the
                // final page.
                if (resposnseCode == 200) {
                    log("RunHttpsURLConnection: debugpoint (2) encoding: " + contentEncoding + " type: " + contentType);
                    InputStream inStream;
                    inStream = con.getInputStream();
                    sLoadedHtml = readStream(inStream,charsetOf(contentType));
                    sLoadedUrl = this.con.getURL().toString();
                    inStream.close();
                    if (bHttps && bImDisc) ((HttpsURLConnection) con).disconnect();
                    else if (bImDisc) ((HttpURLConnection) con).disconnect();
                    log("RunHttpsURLConnection: debugpoint (2a)");
                    return sLoadedHtml;
                } else {
                    log("RunHttpsURLConnection: debugpoint (3) encoding: " + contentEncoding + " type: " + contentType);
                    InputStream inStream;
                    // Error statuses are read from the error stream, other statuses from the input
                    // stream.
                    if (resposnseCode >= 400) {
                        log("RunHttpsURLConnection: response code not ok: " + resposnseCode + " trying to read ErrorStream..");
                        if (bHttps) inStream = ((HttpsURLConnection) con).getErrorStream();
                        else inStream = ((HttpURLConnection) con).getErrorStream();
                        sLoadedHtml = readStream(inStream,charsetOf(contentType));
                    } else {
                        log("RunHttpsURLConnection: response code not ok: " + resposnseCode + " trying to read InputStream..");
                        if (bHttps) inStream = ((HttpsURLConnection) con).getInputStream();
                        else inStream = ((HttpURLConnection)con).getInputStream();
                        sLoadedHtml = readStream(inStream, charsetOf(contentType));
                    }
                    log("RunHttpsURLConnection: debugpoint (3a)");
                    // Storing the error body in sCurHtml lets SetErr write it to
                    // lastFileOnError.htm when onPostExecute reports the status.
                    sCurURL = sLoadedUrl;
                    sCurHtml=sLoadedHtml;
                }

            } catch (MalformedURLException e) {
                this.e =e;
                log("RunHttpsURLConnection: MalformedURLException");
            } catch (IOException e) {
                this.e =e;
                log("RunHttpsURLConnection: IOException");
            } catch (Exception e) {
                this.e =e;
                log("RunHttpsURLConnection: Exception");
            }  finally {
                if (con != null) {
                    if (bHttps && bImDisc) ((HttpsURLConnection) con).disconnect();
                    else if (bImDisc) ((HttpURLConnection) con).disconnect();
                }
            }
            return null;
        } // end RunHttpsURLConnection .. doInBackground

        @Override
        protected void onPostExecute(String html) {
            // Checks the status first, which also catches -1 when the connection failed before any
            // response, then an exception, then an empty body. Only a clean 200 reaches
            // analyseHtml.
            if (resposnseCode != 200 ) {
                SetErr("connection error (" + resposnseCode + ": " + responseMsg + ")\n(requested: " + sUrl2Load + ")");
            } else if (e != null) {
                e.printStackTrace();
                SetErr("Caught exception\nCause: "+e.getLocalizedMessage()+"\nMsg: "+e.getMessage());
            } else if (html == null || html.isEmpty()) {
                SetErr("Error loading url: " + sLoadedUrl + "\n(requested: " + sUrl2Load + ")");
            } else {
                sCurURL = sLoadedUrl;
                sCurHtml=html;
                analyseHtml(html);
            }
        } // end RunHttpsURLConnection: onPostExecute
    } // end RunHttpsURLConnection

	/**
	 * Bridge called by injected scripts as window.jsUpdate. Its methods run on the WebView's
	 * bridge thread, not the main thread, so SetErr posts to the main looper and the load helpers
	 * post their WebView calls.
	 */
	class jsInterface
	{
		@JavascriptInterface
		public void jsError(String sErr){
			// Any script error ends the run.
			SetErr(sErr);
		}
		@JavascriptInterface
		public void jsLog(String sMsg){
			UpdateAIMS.this.log("jsLog: " + sMsg);
		}
		@JavascriptInterface
		public void jsSendProgress(String sProgress){
			// Keeps the last percentage and updates only the message.
			SendProgress(sProgress, "working");
		}
		@JavascriptInterface
		public void jsWaiting4MFAConfirmation(boolean bMFAConfirmationRequest){
			SetNextPhase("wait4mfa_dhl");
		}
		@JavascriptInterface
		public void jsLogIntercept(String jsonData){
			UpdateAIMS.this.log("jsLogIntercept - jsonData: " + jsonData.length());
			new loadQatarPDF(jsonData).execute();
		}
		@JavascriptInterface
		public void jsDutyBlocks(String jsonData, String sFirstBlockTime){
			UpdateAIMS.this.log("jsDutyBlocks - jsonData: " + jsonData.length());
			if (jsonData.equals("FINISHED")) {
				UpdateAIMS.this.log("update service finished scrolling through duties.." + jsonData.length());
				SetNextPhase("saving_up");
			} else {
				myProcessTops.addEventHtml(jsonData, sFirstBlockTime);
			}
		}

		@JavascriptInterface
		public void jsScheduleRequest() {
			// Lets a script start the schedule request.
			UpdateAIMS.this.log("jsScheduleRequest..");
			SetNextPhase("request_schedule");
		}

		@JavascriptInterface
		public void check_date_format(boolean bOk) {
			// The result is not used, and the run goes on to the button check.
			SetNextPhase("check_notif_btn");
		}
		@JavascriptInterface
		public void check_notif_btn(boolean hasNotifBtn) {
			bNotifBtn = hasNotifBtn;
			bNotifBtnChecked = true;
			if (bNotifBtn)
				SendNotifications(0);

			if (bConfirmChanges)
				SetNextPhase("acknowledge_changes");
			else
				SetNextPhase("get_bottomFrame");
		}
		@JavascriptInterface
		public void check_bottomFrame(boolean bOk, String sUrlfromBottomFrame, String sUrlfromQuickFrame) {
			bBottomFrameFound = bOk;
			if (sUrlfromBottomFrame.contains("undefined")) sUrlfromBottomFrame = "";	// a missing frame may come back as "undefined"
			if (sUrlfromQuickFrame.contains("undefined")) sUrlfromQuickFrame = "";

			if (sUrlfromQuickFrame != null && !sUrlfromQuickFrame.isEmpty()) {
				// the QuickUrl takes precedence over the bottom frame url
				if (!sUrlfromQuickFrame.equals(sUrlfromBottomFrame))
					UpdateAIMS.this.log("# using different QuickUrl!\nQuick_Url: " + sUrlfromQuickFrame + "\nBottomUrl: " + sUrlfromBottomFrame);

				// The saved quick location replaces the bottom-frame URL whenever it is non-empty.
				sScheduleURLfromBottomFrame = sUrlfromQuickFrame;
			}
			else {
				sScheduleURLfromBottomFrame = sUrlfromBottomFrame;
			}

			UpdateAIMS.this.log("bottomFrame found: " + bBottomFrameFound + "\nUrl: "  + sUrlfromBottomFrame + "\nQuickUrl: " + sUrlfromQuickFrame);

			SetNextPhase("download_schedule");
		}

		@JavascriptInterface
		public void getHTML(String html) {
			// Every WebView page reaches analyseHtml here. sCurURL was already set by
			// onPageFinished.
			sCurHtml = html;
			analyseHtml(html);
		}
	}
} // end class UpdateAIMS
