package com.raldatix.dutydroid;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.raldatix.dutydroid.aims.AimsTools;
import com.raldatix.dutydroid.aims.ProcessMain;
import com.raldatix.dutydroid.tools.ProcessTops;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives one AIMS e-Crew roster update. It reads the settings, checks the inputs and sets up a
 * WebView, then steps through named phases held in PHASE_STR.
 */
public class UpdateAIMS {
	
	Context mCtx;

	WebView mWebView;
	CookieManager UrlConCookieManager;
	android.webkit.CookieManager cookieManager;
	SharedPreferences savedData;
	SharedPreferences.Editor sp_editor;
	TimeTools myTimeTools = null;
	ProcessTops myProcessTops;
	long lUpdateTime;
	
	boolean bWant2UseUrlCon = false;
	boolean bUseUrlCon = false;
	boolean bLiveUpdate = false;
	boolean bConfirmChanges;
	boolean bWidgetStart;
	boolean bAutoStart;
	boolean bLoadFlightBriefing;
	boolean bQtrLoadRosterPdf = true;
	boolean bQtrLoadEventDetails = true;
	String sPortalID = "";
	String sPortalPassword = "";
	String sCrewID = "";
	String sPassword = "";
	String sAirline = "";
	String sBaseURL = "";
	String sPortalURL = "";
	String sDays;
	String sCal1;			// local date in a readable format
	String sCal1_utc;		// utc date in a readable format
	String sTimes_Format;
	String sTokenCode;
	
	boolean bScheduleUTC = false;		// true if e-Crew schedule is saved in UTC 
	boolean bExtraRunUTC = false;		// true if extra update with UTC after local update
	boolean bRetryLoading = false;		// true if retry load current page URL
	
	String sCurURL = "";
	String sCurHtml = "";
	
	String dp_html = null;
	String portal_html = null;
	
	static String PHASE_STR = "init";
	static String ERR_STR = "";
	
	boolean bSkipLoadAimsPortalAndDoDirectLogin = false;
	boolean bSkipLogout = false;
	boolean bPortalChecked,bNotifBtn,bNotifBtnChecked;
	
	static final String jsInterface = "jsUpdate";	//interface for js
		
	boolean bChanges,bChangesText;
	boolean AimsLoginDebug = true;
	
	void run(Bundle b) {
		sp_editor = (savedData =  mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0)).edit();
		myTimeTools = new TimeTools(mCtx);
		lUpdateTime=new Date().getTime();
		
		// Debug output from an earlier run is removed so that these files hold only this session.
		File dir = new File(Environment.getExternalStorageDirectory().toString()+"/DutyDroid/Debug/");
		File f = new File(dir, "Screenshot.PNG");
		if (f.exists()) f.delete();
		f = new File(dir, "lastFileOnError.htm");
		if (f.exists()) f.delete();
		f = new File(dir, "AimsUpdateSessionLog.log");
		if (f.exists()) f.delete();
		f = new File(dir, "AimsUpdateFileLog.htm");
		if (f.exists()) f.delete();
		
		// The results of the last run are cleared before any phase can report new ones.
		sp_editor
		.putBoolean("ntf_sql_err", false)
		.putString(ProcessMain.PRCSRST_ERR, "")
		.putString(ProcessMain.PRCSRST_WRN, "")
		.putString(ProcessMain.PRCSRST_LOG, "")
		.commit();
		
		ERR_STR = "";
		dp_html = null;
		portal_html = null;
		bChanges = bChangesText = bPortalChecked = bNotifBtn = bNotifBtnChecked = false;
		
		sp_editor.putString("AIMS_UPDATE_ERROR_DETAILS", "");
		sp_editor.putBoolean("bChanges", false);
		
		// read login data an setup data
		bWant2UseUrlCon = savedData.getBoolean("bUseHttpsUrlCon", false);
		bLiveUpdate = savedData.getBoolean("bLiveUpdate", false);

		bWidgetStart = b.getBoolean("bWidgetStart",false);
		bAutoStart = b.getBoolean("bAutoStart",false);
		bLoadFlightBriefing = b.getBoolean("bloadflightbriefing",false);
		bConfirmChanges = b.getBoolean("bConfirmChanges",false); 
		sp_editor.putBoolean("bAutoStart", bAutoStart);
		sp_editor.putLong("lUpdateServiceLastTimeStarted", lUpdateTime);
		sp_editor.commit();
		log("AIMS e-Crew Update started");
		
		SetNextPhase("init");
			
		// Auto and widget starts take the automatic date range and never run to confirm changes.
		if (bAutoStart || bWidgetStart) {		// setup date range for automatically start
			String sLog = (bAutoStart) ? "update: AutoStart.." : "update: WidgetStart..";
			StaticTools.SaveAutoUpdateStatusLog(sLog, mCtx);
			log(sLog);
			sp_editor.putLong("lAutoUpdateServiceLastTimeStarted", lUpdateTime).commit();
			Bundle b2 = AimsTools.setDateOption(mCtx, true);
			
			bConfirmChanges = false;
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
			
				// Only a normal start reads the token code, and it comes from the "sPassword"
				// bundle entry.
				sTokenCode = b.getString("sPassword");
			
		} else {
			bConfirmChanges = false;
		}
		
		bScheduleUTC = sTimes_Format.equals("2");
		bExtraRunUTC = false;
		
		sAirline = savedData.getString("sAirline", "");
		sBaseURL = StaticTools.getBaseURL(mCtx, sAirline);
		
		// The URL-connection path is used only when the setting is on, the run is not confirming
		// changes, and the airline is neither easyJet (CON) nor DHL (MFA).
		bUseUrlCon = bWant2UseUrlCon && !bConfirmChanges && !sAirline.equals(Activity_Main.ICAO_EASYJET_CON) && !sAirline.equals(Activity_Main.ICAO_DHL_MFA);
		bSkipLoadAimsPortalAndDoDirectLogin = sAirline.equals(Activity_Main.ICAO_LATAM); 
		// Logout is skipped for every URL-connection run and for the listed airlines, whatever
		// connection they use.
		bSkipLogout = bUseUrlCon || sAirline.equals(Activity_Main.ICAO_EASYJET_CON) || sAirline.equals(Activity_Main.ICAO_LATAM) || sAirline.equals(Activity_Main.ICAO_AERLINGUS) || sAirline.equals(Activity_Main.ICAO_BINTER) || sAirline.equals(Activity_Main.ICAO_OMNIAIR);

		if (AimsLoginDebug) {
			String sTimeFormat = sTimes_Format.equals("1") ? "LOCAL STATION" : sTimes_Format.equals("3") ? "LOCAL BASE" : "UTC";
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
		
		sPortalID = savedData.getString("sPortal_CrewID", "");
		sPortalPassword = savedData.getString("sPortal_Password", "");
		sCrewID = savedData.getString("sAIMS_CrewID", "");
		sPassword = savedData.getString("sAIMS_Password", "");
		if(sAirline.equals(Activity_Main.ICAO_QATAR)) {
			// Qatar logs into e-Crew with the portal credentials.
			sCrewID = sPortalID;
			sPassword = sPortalPassword;
			myProcessTops = new ProcessTops(mCtx);
			bQtrLoadRosterPdf = savedData.getBoolean("qatar_load_pdf", true);
			bQtrLoadEventDetails = savedData.getBoolean("qatar_load_details", true);
			
		} else if (sAirline.equals(Activity_Main.ICAO_DHL_MFA) ) {
			// DHL has a single stored password, which serves as both the e-Crew and the portal
			// password.
			sPortalPassword = sPassword;
		}
		
		StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(mCtx);
		String sPasswordDecipher = ob.decrypt(sPassword);
		String sPortalPasswordDecipher = ob.decrypt(sPortalPassword);
		// A Eurowings run with no stored portal password uses an empty deciphered value.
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
		// Eurowings needs no crew ID or e-Crew password here. It depends on the portal ID and the
		// token code instead.
		if (!sAirline.equals(Activity_Main.ICAO_EUROWINGS) && (sCrewID == null || sCrewID.isEmpty()))
			ls.add("cannot start: Crew ID missing");
		if (!sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {
			if (sPassword == null || sPassword.isEmpty())
				ls.add("cannot start: e-Crew Password missing");
			else if (sPasswordDecipher == null || sPasswordDecipher.isEmpty())
				ls.add("cannot start: cannot decrypt e-Crew Password. Please reset in the Settings menu");
		}
		if (StaticTools.hasPortalLoin(mCtx, sAirline)) {
			if(sAirline.equals(Activity_Main.ICAO_AERLINGUS)) {
				// Aer Lingus keeps the base URL as well as the portal URL.
				sPortalURL = sBaseURL;
			} else if(sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
				sPortalURL = sBaseURL;
				// From here on the portal URL is the start address. A null base URL marks that it
				// has not been learned yet.
				sBaseURL = null;		// var sPortalURL used instead
			} else if (sAirline.equals(Activity_Main.ICAO_QATAR)) {
				sPortalURL = "https://tops.qatarairways.com.qa/crewconnect/userLogin";
				sBaseURL = null;		// var sPortalURL used instead
			} else {
				sPortalURL = sBaseURL;
				sBaseURL = null;		// var sPortalURL used instead
			}
			if (sPortalID == null || sPortalID.isEmpty())
				ls.add("cannot start: Airline Portal ID missing");
			// DHL and Eurowings skip the portal password check. DHL reuses the e-Crew password
			// (see above), and Eurowings uses the token code.
			if (sAirline.equals(Activity_Main.ICAO_DHL_MFA) || sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {
				if(sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {
					// The literal "token code" counts as missing input, the same as empty.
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
		
		cookieManager = android.webkit.CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(mWebView, true);
		}
		
		UrlConCookieManager = new CookieManager();
		// This replaces the process-wide default, so URL-connection requests keep their cookies in
		// this manager, not in the WebView's.
		CookieHandler.setDefault(UrlConCookieManager);
	    
		String userAgentString = System.getProperty("http.agent");
		// Group 2 is everything from the first "(" on. For example "Dalvik/2.1.0 (Linux; U;
		// Android 10)" becomes "Mozilla/5.0 DutyDroid/<ver> (Linux; U; Android 10)". With no "("
		// the suffix is empty.
		Pattern p = Pattern.compile("([^(]+)(.*)");
		Matcher m = p.matcher(userAgentString);
		if (m.matches()) userAgentString = "Mozilla/5.0 DutyDroid/" + Activity_Main.curVersion + " " + m.group(2);
		
		if (sAirline.equals(Activity_Main.ICAO_OMNIAIR)) {
			userAgentString = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.101 Mobile Safari/537.36";
		}
		// Setting the system property as well gives URL connections the same agent as the WebView.
		System.setProperty("http.agent", userAgentString);
		ws.setUserAgentString(userAgentString);
    	ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Images load only for easyJet (CON). Every other airline has network images blocked.
		ws.setBlockNetworkImage(!sAirline.equals(Activity_Main.ICAO_EASYJET_CON));
		ws.setGeolocationEnabled(false);
		
		ws.setDomStorageEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setAppCacheEnabled(true);
		
		ws.setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new jsInterface(), jsInterface);
		mWebView.setWebViewClient(new HelloWebViewClient());
		mWebView.setWebChromeClient(new MyChromeClient());

		ws.setSupportMultipleWindows(false);
		ws.setJavaScriptCanOpenWindowsAutomatically(false);

		}
		ConnectivityManager connMgr = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if(networkInfo == null) {
			ls.add("No internet con. (NetworkInfo: null)");
		} else if (!networkInfo.isConnectedOrConnecting()) {
			ls.add("No internet con. (NetworkInfo: " + networkInfo.getExtraInfo() + ")");
		}
		
		// The first problem has no dash and the rest follow as "\n- ...". All problems are
		// reported in one error.
		if(!ls.isEmpty()) {
			String s = ls.get(0);
			for(int i=1;i<ls.size();i++) {
				s+="\n- "+ls.get(i);
			}
			SetErr(s);
		} else {
			int nUpdateTries = savedData.getInt("iUpdateRuns", 0);
			int nUpdateFails = savedData.getInt("iUpdateFails", 0);
			sp_editor.putInt("iUpdateRuns", nUpdateTries + 1);
			// Both counters go up before any page loads, so a run that never finishes still counts
			// as a failed run.
			sp_editor.putInt("iUpdateFails", nUpdateFails + 1);
			sp_editor.commit();
			
			// Air Transat starts at the airline portal even when hasPortalLoin does not report
			// one.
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
	 * Called after a page loads in the flyBase flow. It decides the next phase from PHASE_STR, the
	 * current URL and the page HTML.
	 */
	private void ewgContinue() {
		log("ewgLogin: " + sCurURL);
		if (sCurHtml.toLowerCase().contains("access policy evaluation")) {
			SetErr("website error: Access policy evaluation");
		} else if (!PHASE_STR.equals("load_airline_portal") && (sCurURL.contains("/my.logout") || sCurURL.contains("errorcode=") || sCurURL.contains("hangup_error"))) {
			//logged out
			if (sCurURL.contains("/my.logout")) {
				SetErr("flyBase - logout");
			} else if (sCurURL.contains("errorcode=")) {
				SetErr("flyBase - errorcode");
			} else if (sCurURL.contains("hangup_error")) {
				SetErr("flyBase - hangup error");
			}
		} else if (PHASE_STR.equals("load_airline_portal")) {
			// Only one retry is allowed. bRetryLoading is cleared on the next pass, so a second
			// error URL in a row falls through to the login-page check.
			if (!bRetryLoading && (sCurURL.contains("/my.logout") || sCurURL.contains("errorcode=") || sCurURL.contains("hangup_error"))) {
				bRetryLoading = true;
				WebViewLoad(sPortalURL);	//retry loading the web site
				log("trying to renew new session..");
			} else {
				bRetryLoading = false;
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
				// The phase is left unchanged, so the next page load is checked against the same
				// phase.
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
			log("url after request schedule loaded..");
		}
	}
	
}
