package com.raldatix.dutydroid;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.WebView;
import com.raldatix.dutydroid.tools.NotificationUtils;
import com.raldatix.dutydroid.tools.ProcessTops;
import com.raldatix.dutydroid.tools.TimeTools;
import java.net.CookieManager;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateAIMS {

	public interface UpdateAimsListener {
		void onUpdateAimsListener(Bundle bundle);
	}

	/**
	 * Tag used in the log output of this class.
	 */
	static final String LOG_TAG = "UpdtAIMS";
	static final String jsInterface = "jsUpdate";
	/**
	 * The value ends with a space, so text appended to it stays separated.
	 */
	static final String jsDocLoadedIncomplete = "DocLoadedIncomplete ";

	static final String AIMS_STR_ACKNOWLEDGE_MESSAGE = "You must acknowledge message before proceeding";
	static final String AIMS_STR_ACKNOWLEDGE_NOTIFICATIONS = "please acknowledge your notifications prior being able to view your next duty";

	// identifiers of the detected html pages
	static final String HTML_ABOUT_BLANK = "HTML_ABOUT_BLANK";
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

	static final String HTML_ERR = "HTML_ERR";
	static final String HTML_LOGIN_FAILED = "HTML_LOGIN_FAILED";
    static final String HTML_UNKNOWN = "HTML_UNKNOWN";
    static final String HTML_INCOMPLETE = "HTML_INCOMPLETE";
    static final String HTML_PLEASE_WAIT = "HTML_PLEASE_WAIT";
	/**
	 * Static, so every instance shares and overwrites the same error text.
	 */
	static  String ERR_STR = "";

    /**
     * Narrower than URL_AIMS_LOGIN_CONTAINS: it also requires the "MAC=" parameter.
     */
    static final String URL_AIMS_LOGIN_PAGE_CHECK = "/wtouch/wtouch.exe/index?MAC=";
    static final String URL_AIMS_LOGIN_WTOUCH = "/wtouch/wtouch.exe";
    static final String URL_DHL_LOGIN_PAGE = "/tmindex.html";
	
	static final String URL_MAIN_PAGE_GET = "/wtouch/perinfo.exe/index";
	static final String URL_LOGOUT_POST = "/wtouch/perinfo.exe/AjAction";
	static final String URL_LOGIN_POST = "/wtouch/wtouch.exe/verify";
    /**
     * Same path as URL_DETAILS_SCHEDULE_POST, so the path alone cannot tell the two requests
     * apart.
     */
    static final String URL_SCHEDULE_REQUEST = "/wtouch/perinfo.exe/crwsche";
    static final String URL_DETAILS_SCHEDULE_POST = "/wtouch/perinfo.exe/crwsche";
    static final String URL_SCHEDULE_DOWNLOAD = "/rep/";
    static final String URL_SCHEDULE_DOWNLOAD_WAMIN1BODY = "/wtouch/perinfo.exe/waMin1Body";
	static final String URL_AIMS_LOGIN_CONTAINS = "/wtouch/wtouch.exe/index?";
	/**
	 * Gives "/wtouch/wtouch.exe/index?MAC=0&VER=1"; the mobile variant differs only in MAC=2. Both
	 * still contain URL_AIMS_LOGIN_CONTAINS.
	 */
	static final String URL_AIMS_LOGIN_DESKTOP = URL_AIMS_LOGIN_CONTAINS+"MAC=0&VER=1";
	static final String URL_AIMS_LOGIN_MOBILE = URL_AIMS_LOGIN_CONTAINS+"MAC=2&VER=1";
	

	String sUserAgent;
	android.webkit.CookieManager cookieManager;
	public final static String SERVICE_STATUS = "service_status";
	public final static String STATUS_UNDEFINED = "undefined";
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
    public final static String PROGRESSMSG = "progressmsg";
    public final static String PROGRESS = "progress";
    public final static String PROGRESS_TIME = "lProgressTime";
    public final static String PROGRESS_PUBLISHED = "progress_published";
    /**
     * Each kind of notification keeps its own ID, so posting one does not replace another. Reusing
     * an ID would overwrite the earlier notification.
     */
    static final int NOTIFICATION_ID_CHANGES = 0;
    static final int NOTIFICATION_ID_NEWMESSAGES = 2;
    static final int NOTIFICATION_ID_NEWROSTERPERIOD = 3;
    static final int NOTIFICATION_ID_PLEASEACKNOWLEDGEMESSAGE = 4;
	public final static String PROGRESS_BROADCAST = "com.raldatix.dutydroid.updateservicereceiverAIMS";
	public final static String PROGRESS_MFA_CODE_REQUIRED = "com.raldatix.dutydroid.mfa_code_required";
	public final static String MFA_CODE_ENTERED_BROADCAST = "com.raldatix.dutydroid.mfa_code_entered_broadcast";

	static final String STR_AIMS_VER_UNKNOWN = "n/a";


	// attributes
	int iProgress = 0;
	String sCurURL = "";
	String sCurHtml = "";
    String sTimes_Format;
    private UpdateAimsListener callback;
    boolean bNotifBtn;
    boolean bUseUrlCon = false;
    String sTokenCode;
    boolean cancelled = false;
    long lUpdateTime;
    
    Context mCtx;
    String sDays;
    boolean bAutoStart;
    boolean bWant2UseUrlCon = false;
    boolean bQtrLoadRosterPdf = true;
    boolean bQtrLoadEventDetails = true;
    boolean bLoadFlightBriefing;
    boolean bChanges;
    boolean bLiveUpdate = false;
    String sCal1;
    String sCal1_utc;
    

	boolean bChangesText;
    boolean bNotifBtnChecked;
    boolean bPortalChecked;
    boolean bConfirmChanges;
    boolean bBottomFrameFound;
    boolean bWidgetStart;
    
	SQL mySQL;
	SharedPreferences savedData;
	SharedPreferences.Editor sp_editor = null;
	CountDownTimer cdtWebViewReaction = null;
	ProcessTops myProcessTops;
	WebView mWebView;
	TimeTools myTimeTools = null;
	NotificationUtils mNotificationUtils = null;
	Notification progNotificaiton = null;
	/**
	 * This is the java.net cookie store. It is a separate store from the
	 * android.webkit.CookieManager of the WebView.
	 */
	CookieManager UrlConCookieManager;

	
	String sPortalID = "";
	String sPortalPassword = "";
	String sCrewID = "";
	String sPassword = "";
	String sAirline = "";
	String sBaseURL = "";
	String sPortalURL = "";
	String sPageType = "";
	String sScheduleURLfromHtml = null;
	String sScheduleURLfromBottomFrame = null;
	/**
	 * Starts as "n/a", the unknown-version marker.
	 */
	String sAIMSver = STR_AIMS_VER_UNKNOWN;
	String sAimsVersionDate = "n/a";
	String sCharset = null;
	boolean bRetryLoading = false;
	boolean bRetryRequestSchedule = false;
	boolean bScheduleUTC = false;
	boolean bExtraRunUTC = false;
	/**
	 * Despite its prefix this holds a String, and it stays null until assigned.
	 */
	String bWvFinishedButIsNot = null;
	boolean bLogoutActiveSessionSend = false;
	/**
	 * -1 means no WebView progress yet, which sits outside the 0..100 range that WebView reports.
	 */
	int iWvProgress = -1;
	boolean bSkipLoadAimsPortalAndDoDirectLogin = false;
	boolean bSkipLogout = false;
	Map<String, String> MsForefrontHeader = null;
	boolean AimsLoginDebug = true;
	boolean bUserRev1s = false;

	
	// phases
	public final static String PHASE_INIT = "init";
	public final static String PHASE_CANCELLED = "cancelled";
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
	public final static String PHASE_QTR_LOGIN_SUCCESSFUL = "qatar_login_successful";
	public final static String PHASE_DHL_WAIT4MFA = "wait4mfa_dhl";
	public final static String PHASE_DHL_LOGIN_REDIRECT = "login_redirect_dhl";
	public final static String PHASE_QATAR_LOGIN = "qatar login";
	public final static String PHASE_QATAR_LOAD_EVENTS = "qatar load events";

    final String PHASE_LOAD_NETLINE = "PHASE_LOAD_NETLINE";
	final String PHASE_NETLINE_CLICK_DUTY_PLAN = "PHASE_NETLINE_CLICK_DUTY_PLAN";

    /**
     * Static and shared by all instances; onDestroy returns this value under "PHASE".
     */
    static String PHASE_STR = PHASE_INIT;

	String dp_html = null;
	String portal_html = null;

	boolean bEzyPortalLoginSubmitted = false;
	boolean bEzyRoleDialogSubmitted = false;
	boolean bEzyPortalForceLoaded = false;
	/**
	 * Keeps the insertion order of its entries.
	 */
	LinkedHashMap<String, String> lhmHTML = new LinkedHashMap<>();
	boolean bLoginPost_QTR = false;
	boolean bNavMyRoster_QTR = false;
	boolean bLoadDetailsInjected_QTR = false;
	String sPassCode = "";

	// receives the entered MFA code as well as cancel and error requests
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("BroadcastReceiver - onReceive");
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(MFA_CODE_ENTERED_BROADCAST)) {
					sPassCode = extras.getString(MFA_CODE_ENTERED_BROADCAST);
					// A null or empty passcode ends in an error instead of resuming the login.
					if (sPassCode != null && !sPassCode.isEmpty()) {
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
		mCtx = cCtx;
		// If the context does not implement UpdateAimsListener, callback stays null and no result
		// is delivered.
		try {
			callback = (UpdateAimsListener) cCtx;
		} catch (ClassCastException e) {
			// the context does not listen for results
		}
	}

	/**
	 * Clears every notification of the app before posting the progress notification at 0. The
	 * WebView reference is reset, so a new one must be set before any use.
	 */
	void onCreate() {
		mNotificationUtils = new NotificationUtils(mCtx);
		mNotificationUtils.cancelAll();
		progNotificaiton = mNotificationUtils.putUpdateProgressNotification("starting..", 0);
		mWebView = null;

	}

    /**
     * Removes the progress notification, then reports the last phase and the given status. Nothing
     * is reported when there is no listener.
     */
    void onDestroy(String sMyStatus) {
		log("# onDestroy");
    	if (mNotificationUtils != null) mNotificationUtils.cancelProgressNotification();

		Bundle returnBundle = new Bundle();
		returnBundle.putString("PHASE", PHASE_STR);
		returnBundle.putString(SERVICE_STATUS, sMyStatus);
		if (callback != null) callback.onUpdateAimsListener(returnBundle);
    }

	/**
	 * The flag is already true when SetNextPhase runs.
	 */
	void onCancel() {
		log("# onCancel");
		cancelled = true;
    	SetNextPhase(PHASE_CANCELLED);
	}

	void OnReloadClick() {
		log("OnButtonReloadClicked: " + mWebView.getUrl());
		SendProgress("try to reload url..", STATUS_WORKING );
		mWebView.reload();
	}
}
