/*
 * Main screen of the app: it sets up the navigation drawer, swaps the duty, browser, download,
 * stats and welcome fragments in one container, and runs startup checks. onCreate loads the shared
 * preferences and derives the airline flags from them, then checks permissions, licence state, log
 * size, version upgrade and database maintenance before adding the first fragment. onResume
 * re-reads the airline and applies flags that other screens leave in preferences: REFRESHAIRLINE
 * rebuilds the menu and REFRESHLICENCE reruns the billing check. Static fields (savedData, the
 * airline flags, the saved password, the drawer and container) are shared with the fragments and
 * with the static logging helpers. The class also receives Google Play validation, billing and
 * purchase callbacks and turns them into dialogs or snackbars.
 */
package com.raldatix.dutydroid;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.raldatix.dutydroid.tools.Dialogs;
import com.raldatix.dutydroid.tools.FireBaseAnalyticTools;
import com.raldatix.dutydroid.tools.GooglePlayBilling;
import com.raldatix.dutydroid.tools.GooglePlayValidation;
import com.raldatix.dutydroid.tools.StaticDialogs;
import com.raldatix.dutydroid.tools.StaticTools;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Listens for drawer item clicks and receives the validation, licence-check, consume and
 * purchase-update callbacks, so helper objects built with this activity report their results back
 * here.
 */
public class Activity_Main extends AppCompatActivity
                           implements NavigationView.OnNavigationItemSelectedListener,
                                      GooglePlayValidation.OnValidationFinishedListener,
                                      GooglePlayBilling.OnLicenceCheckedListener,
                                      ConsumeResponseListener, PurchasesUpdatedListener {

	/**
	 * Tag used by log(); writelog() copies lines with this tag to the debug file only if the tag
	 * is in the WRITE_LOGTAGS preference set.
	 */
	public static final String LOG_TAG = "ActMain";
	public final static boolean LOGENABLED = true;
	public static final String LOGFILE = "DutyDroid.LOG";
	/**
	 * Folder paths are relative and are appended to the external storage root, for example root +
	 * "/DutyDroid/Debug/" in writelog().
	 */
	public static final String FOLDER = "/DutyDroid/";
	public static final String ROSTERFOLDER = FOLDER + "Rosters/";
	public static final String DOWNLOADFOLDER = FOLDER + "Downloads/";
	public static final String DEBUGFOLDER = FOLDER + "Debug/";
	public static final String CRASHLOGFILE = "Crash.LOG";
	public static final String IMPORTEXPORTFOLDER = FOLDER + "DataBase/";
	public static final String IMPORTEXPORTFILE = "DutyDroid_DataBase.CSV";
	public static final String SCREENSHOTFOLDER = FOLDER + "Screenshots/";
	public static String LINE_SEPARATOR = System.getProperty("line.separator");
	static final String NOTIFICATIONSSOUND = "notifications_sound";

	//AIRLINE ICAO CODES
	public static String
			ICAO_CUSTOM_XXX = "XXX",
			ICAO_AEGEAN = "AEE",
			ICAO_AERLINGUS = "EIN",
			ICAO_AIRASIA = "AXM",
			ICAO_AIRASTANA = "KZR",
			ICAO_AirBerlin = "BER",
			ICAO_AIRTANKER = "TOW",
			ICAO_AIRGREENLAND = "GRL",
			ICAO_AIRSERBIA = "ASL",
			ICAO_AIRTRANSAT = "TSC",
			ICAO_ATLASAIR = "GTI",
			ICAO_AZURAIR = "ARZ",
			ICAO_BINTER = "IBB",
			ICAO_CARGOLUX = "CLX",
			ICAO_CEBU = "CEB",
			ICAO_CONDOR = "CFG",
			ICAO_COPA = "CMP",
			ICAO_DHL_MFA = "DHL_MFA",
			ICAO_DHL_EAT = "BCS",
			ICAO_DHL_AIR_UK = "DHK",
			ICAO_DHL_IA_ME = "DHX",
			ICAO_EASYJET_NEW = "EZY_NEW",
			ICAO_EASYJET_CON = "EZY",
			ICAO_EASYJET_F5 = "EZY_F5",
			ICAO_ETIHAD = "ETD",
			ICAO_EUROWINGS = "EWG",
			ICAO_FLYBE = "BEE",
			ICAO_FLYBMI = "BMR",
			ICAO_FLYDUBAI = "FDB",
			ICAO_GERMANIA = "GMI",
			ICAO_HORIZON = "QXE",
			ICAO_IBERIAEXPRESS = "IBS",
			ICAO_INDIGO = "IGO",
			ICAO_LATAM = "TAM",
			ICAO_LAUDAMOTION = "LDM",
			ICAO_LEVEL = "FOO",
			ICAO_OMNIAIR = "OAE",
			ICAO_PAKISTAN_INT = "PIA",
			ICAO_QATAR = "QTR",
			ICAO_ROYALJORDANIAN = "RJA",
			ICAO_S7 = "SBI",
			ICAO_SWIFTAIR = "SWT",
			ICAO_VUELING = "VLG",
			ICAO_WIZZAIR = "WZZ"
	;

	/* Class Variables: */
	private CharSequence mTitle;
	/**
	 * Kept so that analytics collection can be switched on in onCreate.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Filled from PackageInfo in onCreate and stays 0 until then.
	 */
	public static int versionCode = 0;
	/**
	 * Set to true in onCreate when the DEBUG_MODE_ENABLED preference is on; it is never reset to
	 * false there.
	 */
	public static boolean DEBUG;
	/**
	 * Initialised while DEBUG is still false, so it starts as false and is copied again in
	 * onCreate once DEBUG is known.
	 */
	public static boolean MenuItemDebugRoster = DEBUG;
	/**
	 * prevVersion stays -1 when no VERSION preference is stored, and onCreate uses that to detect
	 * a first launch.
	 */
	public static float curVersion = 0, prevVersion = -1;

	/**
	 * Fragment positions, which index sTitles and fragmentTAGS and select the newInstance case in
	 * getFragment(); ID_SETTINGS opens an activity instead and has no fragment case.
	 */
	public static final int ID_DUTYVIEW_AVIASO		= 0,
							ID_DUTYVIEW_AIMS		= 1,
							ID_BROWSER_AVIASO		= 2,
							ID_BROWSER_AIMS			= 3,
							ID_DOWNLOADS			= 4,
							ID_STATS				= 5,
							ID_SETTINGS				= 6,
							ID_FIRST_START			= 7,
							ID_FRAGMENT_COUNT		= 6
	;

	/**
	 * Drawable per fragment position, in the same order as the ID_ constants.
	 */
	public static final int[] iIcons = {
			R.drawable.ic_assignment_black_48dp,
			R.drawable.ic_assignment_black_48dp,
			R.drawable.ic_explore_black_48dp,
			R.drawable.ic_explore_black_48dp,
			R.drawable.ic_archive_black_48dp,
			R.drawable.ic_assessment_black_48dp,
			R.drawable.ic_settings_applications_black_48dp
	};

	/**
	 * Action bar title per fragment position; SetNewFragment copies the entry for the new position
	 * into mTitle.
	 */
	public static String sTitles[] = {	"DutyView",
			"DutyView",
			"Portal Browser",
			"e-Crew Browser",
			"Downloads",
			"Stats",
			"Settings",
			"Welcome" };

	/**
	 * Fragment manager tags per position; getFragment() finds existing fragments by these, and
	 * SetNewFragment() removes the downloads fragment by its tag instead of hiding it.
	 */
	public static final String fragmentTAGS[] = {"FragmentDutyViewAVIASO",
												"FragmentDutyViewAIMS",
												"FragmentBrowserAVIASO",
												"FragmentBrowserAIMS",
												"FragmentDownloads",
												"FragmentStats",
												"Settings",
												"FragmentFirstStart",};

	/**
	 * Keys into the PREFS_FILE preferences; the values are storage keys, so renaming one orphans
	 * data already saved under the old key.
	 */
	public static final String PREF_ACCOUNT_NAME = "accountName",
							   /* data strings / prefs: */
							   VIEW_MODE_PDF = "bViewModePDF",
							   VERSION = "lastVersion",
							   TIMESTAMP = "timestamp";
	static final String PDF_LOAD_ENABLED = "load_pdf_dutyplan_enabled",
						PDF_LOAD_CREW_DETAILS = "pdf_crewdetails",
						PDF_LOAD_HOTEL_DETAILS = "pdf_hoteldetails",
						PDF_RENDER_QUALITY_HIGH = "pdf_renderquality_high",
						PDF_PRINT_TIMEFORMAT = "load_pdf_print_timeformat",
						/* notifications: */
						CHANGESNOTIENABLED = "changesnotifi_enabled",
						NEWROSTERPERIODNOTIENABLED = "newrosterperiodnotifi_enabled",
						MSGSNOTIENABLED = "msgsnotifi_enabled",
						AIRPORT_WEATHER_ENABLED = "airport_weather_enabled",
						AIRPORT_DETAILS_ENABLED = "airport_details_enabled";
	public static final String CALENDARENABLED = "calendar_enabled",
							   SPECIAL_SERVER_URL = "sSpecialServerUrl";
	static final String CALENDAR_EXPORT_CICO = "calendar_export_cico",
						CALENDAR_EXPORT_ABS = "calendar_export_abs",
						CALENDAR_EXPORT_HOTEL = "calendar_export_hotel",
						CALENDAR_EXPORT_CREW = "calendar_export_crew",
						CALENDAR_FILTER = "calendar_filter",
						CALSETUP_SELCAL_NAME = "CALSETUP_SELCAL_NAME",
						/* autoupdate: */
						AUTOUPDATEENABLED = "autoupdate_enabled";
	public static final String AUTOUPDATEPERIOD = "autoupdate_period",
							   AUTOUPDATEINTERVAL = "autoupdate_interval";
	static final String AUTOUPDATEINTERVALTIMESTAMP = "autoupdate_interval_timestamp";
	public static final String AUTOUPDATELOG = "autoupdatelog",
							   AUTOUPDATELENGTH = "autoupdate_length",
							   AUTOUPDATESERVICESTARTTIME = "lAutoUpdateServiceLastTimeStarted",
							   UPDATESERVICESTARTTIME = "lUpdateServiceLastTimeStarted",
							   AUTOUPDATESTATUS = "autoupdate_status_string";
	static final String AUTOUPDATEDETAILS = "autoupdate_details",
						AUTOUPDATEPASSWORD = "sAutoUpdatePassword";
	public static final String AIMS_UPDATE_ERROR_DETAILS = "AIMS_UPDATE_ERROR_DETAILS",
							   AIMS_UPDATE_ERROR_SHOW_REPORT_OPTION = "AIMS_UPDATE_ERROR_SHOW_REPORT_OPTION",
							   USE_HTTPSURLCON = "bUseHttpsUrlCon";
	/*HTML for Symbols:*/
	static final String HTML_CLOUD = "&#9729;",
						HTML_UMBRELLA = "&#9730;",
						HTML_AIRPLANE = "&#9992;",
						HTML_HEAVY_CHECK_MARK = "&#10004;",
						HTML_BALLOT_X = "&#10007;",
						HTML_HEAVY_BALLOT_X = "&#10008;",
						HTML_BLACK_SUN_WITH_RAYS = "&#9728;",
						HTML_PAPERCLIP = "&#128206;",
						HTML_AIRPLANE_DEPARTING = "&#128747;",
						HTML_AIRPLANE_LANDING = "&#128748;",
						HTML_CLOCK_FACE_ONE_OCLOCK = "&#128336;",
						HTML_BLACK_TELEPHONE = "&#9742;",
						HTML_CHECK_MARK = "&#10003;",
						HTML_RIGHTWARDS_DOUBLE_ARROW = "&#8658;",
						HTML_LEFT_RIGHT_DOUBLE_ARROW = "&#8660;",
						HTML_ARROW_RIGHTWARDS = "&#8594;", // 	&rarr; or &#8594; 	&srarr; or &#8594;
						HTML_ARROW_RIGHTWARDS_WITH_HOOK = "&#8618;",
						HTML_LOWER_RIGHT_PENCIL = "&#9998;";
	public static final String /* ecrew or portal: */
							   PORTAL_CREWID = "sPortal_CrewID",
							   PORTAL_PASSWORD = "sPortal_Password",
							   AIRLINE = "sAirline",
							   AIMS_CREWID = "sAIMS_CrewID",
							   AIMS_PASSWORD = "sAIMS_Password",
							   ECREW_BROWSER_USE_MOBILEVIEW = "ecrew_browser_usemobileview",
							   AIMS_HTML_UTC = "AimsRosterUTC",
							   PASSWORD = "sPassword",
							   SECRET = "sSecret",
							   MONTH = "sMonth",
							   IMAGE_PIN = "sImagePIN",
							   AGREEMENT = "bAgreement",
							   AIMS_VERSION = "aimsVersion",
							   AIMS_VERSION_DATE = "aimsVersionDate",
							   WIDGETSTART = "bWidgetStart",
							   CONFIRMCHANGES = "bConfirmChanges",
							   CONFIRM_CHANGES_POSSIBLE = "bChanges",
							   USE_LIVEUDATE = "bLiveUpdate",
							   USE_EZYDIRECTLINK = "bUseEzyDirectLink",
							   LOAD_DETAILS = "bloaddetails",
							   LOAD_FLIGHTBRIEFING = "bloadflightbriefing",
							   PKNO = "sPKNumber",
							   UPDATE_RUNS = "iUpdateRuns",
							   UPDATE_FAILS = "iUpdateFails",
							   UPDATE_SUCCESS = "iUpdateSuccess",
							   UPDATE_SUCCESSFUL_SINCE_LAST_ERROR = "iUpdatesSinceLastErrror",
							   USER_ASKED_FOR_REVIEW = "UerAskedForAppRating",
							   DO_NOT_SHOW_RATE_APP_DIALOG_AGAIN = "bDoNotShowRateAppDialogAnymore",
							   CREW_NAME = "crew_name",
							   //ONLY FOR AIMS
							   FILE_AIMS_UPDATE_FILE_LOG = "AimsUpdateFileLog.htm",
							   FILE_AIMS_UPDATE_SESSION_LOG = "AimsUpdateSessionLog.log",
							   AUTOSTART = "bAutoStart",
							   //REFRESH VIEWS
							   REFRESHVIEW = "bRefreshViews",
							   REFRESHAIRLINE = "bRefreshAirline",
							   REFRESHLICENCE = "bRefreshLicence",
							   //FIRST LAUNCH
	 						   DB_UPDATE_COMPLETE_09_2019 = "bDbUpdateComplete_09_2019_e",
							   WRITE_LOGTAGS = "sWriteLogTags",
							   EXTRA_NDAYS = "nDays",
							   EXTRA_CAL1 = "cal1",
							   EXTRA_CAL1_UTC = "cal1_utc",
							   EXTRA_TIME_FORMAT = "times_format",
							   BACKUPAGENTLOG = "backupagentlog",

							   /*LICENCE manager data:*/
							   OUTPUTTIMEFORMAT = "output_timeformat",
							   CRASH_REPORT = "crash_report",
							   USE_SAME_PASSWORD = "bUseSamePassword",
							   INIT_PASSWORD_STRING = "password",

							   APP_VALIDATION_CHECK = "bLicenseCheckOK",
							   APP_VALIDATION_SUCCESSFUL_TIMESTAMP = "lLicenseTimeStamp",
							   LIC_HISTORY = "lic_history",
							   APP_VALIDATION_LOG = "sLicenseCheckLog",
							   LAST_LICENCE_INVENTORY = "sLastValidLic",
							   PRODLIC_PURCHASES = "bProductLicensePurchases",
							   PRODLIC_TIMESTAMP = "lProductLicenseTimeStamp",
						  	   OVERRIDE_SSL_ERRROR = "OverrideSSLError",
							   //FOR AIRLINEs QR/QX
							   SCHEDULE_HISTORY_ENABLED_AIMS = "pdf_history_enabled_AIMS",
							   SCHEDULE_HISTORY_ENABLED_AVIASO = "pdf_history_enabled";

	static final String DEBUG_MODE_ENABLED = "debug_mode_enabled";
	//SPECIAL CONFIG FOR QATAR:
	public static final String QATAR_HTML_GSON = "QtrEventsHtmlGson",
							   QATAR_LOAD_DUTY_PDF = "qatar_load_pdf",
							   QATAR_LOAD_DUTY_DETAILS = "qatar_load_details";

	/**
	 * Static so that static helpers such as writelog() can read it; it stays null until the first
	 * onCreate, and writelog() checks for that.
	 */
	static SharedPreferences savedData = null;
	/**
	 * Editor on savedData; several methods queue puts and then commit once, so onResume's
	 * REFRESHAIRLINE reset is only saved by the commit after the REFRESHLICENCE reset.
	 */
	SharedPreferences.Editor sp_editor;
	public static String PREFS_FILE = "DutyDroid_Prefs";
	public static final String FILE_ON_ERROR = "lastFileOnError.htm",
							   WEBVIEW_SCREENSHOT = "Screenshot.PNG",
							   FILE_AUTHORITY = "dutydroid.files.authority";

	/* AIRLINES */
	public static String sAirline = "";
	/**
	 * True when the stored airline equals ICAO_CONDOR; it selects the AVIASO menu entries and
	 * fragments, while any other non-empty airline gets the AIMS ones.
	 */
	public static boolean bCFG = false;
	public static boolean bEWG = false;
	/**
	 * Set in onCreate when the device or Android ID matches the fixed list there; while true,
	 * RoutineCheck skips both licence checks.
	 */
	public static boolean bSuperUser = false;
	static	String sSuperUser = "";

	/* Toolbar: */
	static DrawerLayout drawer = null;

	/* Passwords: */
	static final Long lPasswordTimeOut =  0x1b7740L; //30 min = 30(min)*60(s/min)*1000(ms/s)=1.800.000ms
	/**
	 * Wall-clock millis of the last onResume and onPause; lLastOnPause drives the password
	 * timeout.
	 */
	static Long lLastOnResume = 0L;
	/**
	 * Starts at 0, so the first onResume for an AVIASO airline always exceeds 0 + lPasswordTimeOut
	 * and resets the password.
	 */
	static Long lLastOnPause = lLastOnResume;
	/**
	 * Holds the AVIASO password while switching between the AVIASO duty and browser fragments;
	 * SetNewFragment reads it from the old fragment and hands it to the new one, and a timeout in
	 * onResume sets it to null.
	 */
	static String sSavedPassword = "password";

	/* container frame: */
	static FrameLayout container = null;

	/* main fragment: */
	static int iLastFragment = -1;
	/**
	 * Position of the fragment now shown, or -1 before one is chosen; onResume and onBackPressed
	 * branch on it.
	 */
	int iCurFragmentPosition = -1;

	/* Misc: */
	static EventView myEventView = null;
	static Vibrator vibe = null;
	/**
	 * Time of the first back tap, used by onBackPressed to tell a single tap from a double tap.
	 */
	long lLastBackPressed = 0L;
	Menu nav_Menu = null;
	NavigationView navigationView = null;

	/**
	 * Builds the screen and runs startup work in order: preferences, then analytics and the crash
	 * handler, then the super-user test, airline flags, drawer, version info, pending crash
	 * report, checks, first-launch or upgrade handling, database maintenance, and finally the
	 * first fragment.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		log("onCreate");

		// The editor and the static savedData must exist before anything else here, because log()
		// and the later checks read them.
		sp_editor = (savedData = getSharedPreferences(PREFS_FILE, MODE_PRIVATE)).edit();
		if (savedData.getBoolean(DEBUG_MODE_ENABLED, false)) DEBUG = true;
		MenuItemDebugRoster = DEBUG;

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Installed process-wide, so every thread that does not set its own handler uses this one.
		Thread.setDefaultUncaughtExceptionHandler (new CustomExceptionHandler (this));

		mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
		FireBaseAnalyticTools.LogAppOpen(this);


		// The device identifier is only read on API 23 to 28 and only when READ_PHONE_STATE is
		// granted; outside that range, or without the permission, both IDs stay empty and
		// bSuperUser keeps its earlier value.
		boolean bReadPhoneState = (Build.VERSION.SDK_INT > 22) && (Build.VERSION.SDK_INT < 29) && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
		if(bReadPhoneState) log("bReadPhoneState is true");
		String sDeviceID = "";
		String sSecudeID = "";
			if (bReadPhoneState) {
				TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				sDeviceID = tm.getDeviceId();
				ContentResolver cr = getApplicationContext().getContentResolver();
				sSecudeID = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
				// The device ID is compared with a fixed list first; the Android ID is only tried
				// when no device ID came back.
				if (sDeviceID != null && !sDeviceID.isEmpty()) {
					log("got sDeviceID");
					if (sDeviceID.equals("353627073271721")) {
						bSuperUser = true;
						sSuperUser = "myNexus5X";
					} else if (sDeviceID.equals("357197068994287")) {
						bSuperUser = true;
						sSuperUser = "Test User A";
					} else if (sDeviceID.equals("357390061220558")) {
						bSuperUser = true;
						sSuperUser = "Test User B";
					} else if (sDeviceID.equals("357759059688119")) {
						bSuperUser = true;
						sSuperUser = "Test User C";
					} else if (sDeviceID.equals("354436057190207")) {
						bSuperUser = true;
						sSuperUser = "OTC One";
					}
				} else if ((sSecudeID != null) && (!sSecudeID.isEmpty())) {
					log("got sSecudeID");
					if (sSecudeID.equals("76d79ff5b640d5a4") || sSecudeID.equals("c8ffb7f8c7609074")) {
						bSuperUser = true;
						sSuperUser = "Nexus 7";
						log("Nexus7");
					}
				}
			}
		mTitle = getTitle();
		vibe  = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// A missing airline gives "", which makes both flags false and later selects the welcome
		// fragment.
		sAirline = savedData.getString(AIRLINE, "");
		bCFG = sAirline.equals(ICAO_CONDOR);
		bEWG = sAirline.equals(ICAO_EUROWINGS);

		myEventView = new EventView(this);

/*support library toolbar (nav drawer); */
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawer = findViewById(R.id.drawer_layout);
		// The drawer callbacks call invalidateOptionsMenu so that onCreateOptionsMenu runs again
		// and re-applies mTitle.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
		};
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		container = findViewById(R.id.container);
		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		nav_Menu = navigationView.getMenu();
		// All airline-specific entries are hidden first, then only one set is shown: the AVIASO
		// duty view, browser and downloads for bCFG, or the AIMS duty view and browser for any
		// other non-empty airline.
		nav_Menu.findItem(R.id.idDutyViewAVIASO).setVisible(false);
		nav_Menu.findItem(R.id.idDutyViewAIMS).setVisible(false);
		nav_Menu.findItem(R.id.idBrowserAIMS).setVisible(false);
		nav_Menu.findItem(R.id.idBrowserAVIASO).setVisible(false);
		nav_Menu.findItem(R.id.idDownloads).setVisible(false);
		if(bCFG){
			nav_Menu.findItem(R.id.idDutyViewAVIASO).setVisible(true);
			nav_Menu.findItem(R.id.idBrowserAVIASO).setVisible(true);
			nav_Menu.findItem(R.id.idDownloads).setVisible(true);
		} else {
			if (!sAirline.isEmpty()) {
				nav_Menu.findItem(R.id.idBrowserAIMS).setVisible(true);
				nav_Menu.findItem(R.id.idDutyViewAIMS).setVisible(true);
			}
		}
/*main package info: */
		try {
			String sPackageName = getPackageName();
			PackageInfo pInfo = getPackageManager().getPackageInfo(sPackageName, 0);
			versionCode = pInfo.versionCode;
			// The version name is parsed as a float so that it can be compared with the stored
			// VERSION.
			curVersion = Float.parseFloat(pInfo.versionName);
			prevVersion = savedData.getFloat(VERSION, -1);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A crash report left in preferences is shown once and then cleared, so it does not appear
		// again on the next start.
		String crashDetails = savedData.getString(CRASH_REPORT, "");
		if(crashDetails != null){
			if(!crashDetails.isEmpty()) {
				Dialogs.crashDialog(this, crashDetails);
				sp_editor.putString(CRASH_REPORT, "");
				sp_editor.commit();
			}
		}

		// Permissions are requested before the first-launch import, because that import needs
		// external storage.
		checkAppPermissions(this);
		RoutineCheck(this);
		limitLogFileSize();

		// First launch: it imports only if storage access is already granted (otherwise
		// onRequestPermissionsResult retries). It stores VERSION 0.0, so the next start sees
		// curVersion > 0 and shows the version history, and it marks the database maintenance as
		// done because a fresh install has nothing to correct.
		if (prevVersion < 0) {
				if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ){
					firstLaunchImportCheck();
				}

			sp_editor.putFloat(VERSION, 0.0f);
			sp_editor.putBoolean(DB_UPDATE_COMPLETE_09_2019, true);
			sp_editor.commit();
		} else {
			// After an upgrade the history since prevVersion is shown once, then the current
			// version is stored so that it is not shown again.
			if (curVersion > prevVersion) {
				VersionHistory.show(prevVersion, this);
				sp_editor.putFloat(VERSION, curVersion);
				sp_editor.commit();
			}
		}

		// Maintenance runs only while the flag is unset: with no events between 0 and now plus a
		// fixed offset, the flag is set with no prompt; otherwise the user is asked, and "later"
		// leaves the flag unset so that the question returns on the next start.
		if(!savedData.getBoolean(DB_UPDATE_COMPLETE_09_2019, false)){
			SQL sql = new SQL(this);
			long timestamp, totalDifference = 1471228928;
			Date date = new Date();
			timestamp = date.getTime();
			timestamp += totalDifference;
			ArrayList<DataClass.EventData> CicoList = sql.getEventList(0L, timestamp);
			sql.close();

			if(CicoList.size() < 1){
				sp_editor.putBoolean(DB_UPDATE_COMPLETE_09_2019, true);
				sp_editor.commit();
			} else {
				//dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAppCompatAlertDialogStyle);
				builder.setTitle("required maintenance action");
				builder.setMessage("Please allow to run a short maintenance action on the internal duty database.\n\n(Info: The maintenance action will correct wrong coding of the changes tracker information)");
				builder.setIcon(R.drawable.ic_archive_black_36dp);
				builder.setNegativeButton("later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.setPositiveButton("run now", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						SQL_Tools.dbMaintenance dbCheck = new SQL_Tools.dbMaintenance(Activity_Main.this);
						dbCheck.execute();
					}

				});
				builder.show();
			}
		}

		// A null bundle means a fresh start; on recreation the fragment manager restores the
		// previous fragments itself, and adding here again would duplicate them.
		if (savedInstanceState == null) {
			log("savedInstanceState == null, so we add the dutyview Fragment");
			// The start position is ID_FIRST_START when no airline is stored, 0 (AVIASO duty view)
			// for bCFG, and 1 (AIMS duty view) otherwise, with the matching drawer item checked.
			if(sAirline.isEmpty()){
				iCurFragmentPosition = ID_FIRST_START;
			} else {
				if (iCurFragmentPosition < 0) {
					if (bCFG) {
						iCurFragmentPosition = 0;
						navigationView.setCheckedItem(R.id.idDutyViewAVIASO);
					} else {
						iCurFragmentPosition = 1;
						navigationView.setCheckedItem(R.id.idDutyViewAIMS);
					}
				}
			}
/*-> here we add the duty fragment newly as start default: */
			Fragment dutfragment = getFragment(iCurFragmentPosition, true);


			FragmentManager fragmentManager = getSupportFragmentManager();
			List<Fragment> fragmentList = fragmentManager.getFragments();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			if(!dutfragment.isAdded()) {
				log("adding startFrag");
				fragmentTransaction.add(R.id.container, dutfragment,fragmentTAGS[iCurFragmentPosition]);
			} else {
				log("### startFrag already seems to be added!?!?!?!? ###");
				//maybe we should warn the user here...
				fragmentTransaction.show(dutfragment);
			}

			fragmentTransaction.commit();



		} else {
			log("savedInstanceState!=null, so no new fragment added/created");
		}
	}

	/**
	 * When auto-update is enabled, it sends an explicit broadcast with init=true to
	 * UpdateScheduleReceiver, which schedules updates from the current settings; nothing is sent
	 * when it is disabled.
	 */
	void setAutoUpdate(){
		boolean bAutoupdate = savedData.getBoolean(AUTOUPDATEENABLED, false);
		if(bAutoupdate){
			Intent internalIntent = new Intent(this, UpdateScheduleReceiver.class);
			internalIntent.putExtra("init", true);
			internalIntent.putExtra("setBy", "ActMain" );
			sendBroadcast(internalIntent);
		}
	}

	@Override
	protected void onPause() {
		// The pause time feeds the 30-minute password timeout in onResume, and the auto-update
		// schedule is refreshed each time the activity leaves the foreground.
		super.onPause();
		log("OnPause");
		lLastOnPause = new Date().getTime();
		setAutoUpdate();
	}
	@Override
	public void onStart() {
		super.onStart();
		log("onStart");
		// Debug hook that runs only when DEBUG is true.
		if(DEBUG) something2test();
	}
	@Override
	public void onStop() {
		super.onStop();
		log("onStop");
	}
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		log("onSaveInstanceState");
	}




	@Override
	protected void onResume() {
		// It re-reads the airline on each resume, because the settings screen can change it while
		// this activity is paused.
		super.onResume();
		log("OnResume");
		lLastOnResume = new Date().getTime();
		sAirline = savedData.getString(Activity_Main.AIRLINE, "");
		bCFG = sAirline.equals(Activity_Main.ICAO_CONDOR);
		bEWG = sAirline.equals(Activity_Main.ICAO_EUROWINGS);
		// Example: paused at T, resumed at T + 31 min, which is more than T + 1,800,000 ms; the
		// saved password is dropped and both AVIASO fragments go back to the initial "password"
		// string.
		if(bCFG) if(new Date().getTime() > (lLastOnPause + lPasswordTimeOut)){
			log("password time out.. resetting password form");
			sSavedPassword = null;
			FragmentDutyViewAVIASO dutyFrag = ((FragmentDutyViewAVIASO) getFragment(Activity_Main.ID_DUTYVIEW_AVIASO, false));
			FragmentBrowserAVIASO browserFrag = ((FragmentBrowserAVIASO) getFragment(Activity_Main.ID_BROWSER_AVIASO, false));
			if(dutyFrag != null) FragmentDutyViewAVIASO.setPassword("password");
			if(browserFrag != null) FragmentBrowserAVIASO.setPassword("password");
		}

		// The flag is cleared as soon as it is read, so a refresh runs only once per request; the
		// put is committed together with the licence flag below.
		boolean bRefreshViews = savedData.getBoolean(REFRESHAIRLINE, false);
		sp_editor.putBoolean(REFRESHAIRLINE, false);
		if(bRefreshViews) {
			nav_Menu.findItem(R.id.idDutyViewAVIASO).setVisible(false);
			nav_Menu.findItem(R.id.idDutyViewAIMS).setVisible(false);
			nav_Menu.findItem(R.id.idBrowserAIMS).setVisible(false);
			nav_Menu.findItem(R.id.idBrowserAVIASO).setVisible(false);
			nav_Menu.findItem(R.id.idDownloads).setVisible(false);
			if (bCFG) {
				nav_Menu.findItem(R.id.idDutyViewAVIASO).setVisible(true);
				nav_Menu.findItem(R.id.idBrowserAVIASO).setVisible(true);
				nav_Menu.findItem(R.id.idDownloads).setVisible(true);
			} else {
				if (!sAirline.isEmpty()) {
					nav_Menu.findItem(R.id.idDutyViewAIMS).setVisible(true);
					nav_Menu.findItem(R.id.idBrowserAIMS).setVisible(true);
				}
			}
			// When the airline changes, the current position is mapped to the other airline's
			// matching fragment, for example AIMS browser to AVIASO browser. Positions that exist
			// for both, such as stats, stay as they are.
			if (bCFG) {
				switch (iCurFragmentPosition) {
					case ID_BROWSER_AIMS:
						SetNewFragment(ID_BROWSER_AVIASO);
						navigationView.setCheckedItem(R.id.idBrowserAVIASO);
						break;
					case ID_DUTYVIEW_AIMS:
					case ID_FIRST_START:
						SetNewFragment(ID_DUTYVIEW_AVIASO);
						navigationView.setCheckedItem(R.id.idDutyViewAVIASO);
						break;
					default:
						break;
				}
			} else {
				switch (iCurFragmentPosition) {
					case ID_BROWSER_AVIASO:
						SetNewFragment(ID_BROWSER_AIMS);
						navigationView.setCheckedItem(R.id.idBrowserAIMS);
						break;
					case ID_DOWNLOADS:
					case ID_DUTYVIEW_AVIASO:
					case ID_FIRST_START:
						SetNewFragment(ID_DUTYVIEW_AIMS);
						navigationView.setCheckedItem(R.id.idDutyViewAIMS);
						break;
					default:
						break;
				}
			}
		}
		// A requested licence refresh also runs only once, because the flag is reset and committed
		// before the check starts.
		boolean bRefreshLicence = savedData.getBoolean(REFRESHLICENCE, false);
		sp_editor.putBoolean(REFRESHLICENCE, false);
		sp_editor.commit();
		if(bRefreshLicence){
			GooglePlayBilling myGPB = new GooglePlayBilling(this);
			myGPB.runCheck();
		}
		StaticTools.refreshWidget(this);
		log("onCreate done!");
	}

	/*--------------------

			METHODS

	-----------------------*/
	void firstLaunchImportCheck(){
		// Opens the FirstLaunch import screen only when an old duty database or roster files are
		// found.
		boolean bDDBexists = FirstLaunch.checkDutyDataBaseImport(this);
		boolean bRostersExist = FirstLaunch.checkRosterFilesImport(this);
		if(bDDBexists || bRostersExist){
			Intent myIntent = new Intent(this, FirstLaunch.class);
			startActivity(myIntent);
		}
	}

	/**
	 * Only explains and requests permissions when at least one is missing; on API 22 and lower the
	 * list is always empty.
	 */
	void checkAppPermissions(Context context){
				/* Check permissions: */
		ArrayList<String> permissions = getMissingPermissions(context);
		if(!permissions.isEmpty()) {
			requestMissingPermissions(permissions);
		}
	}

	/**
	 * It runs the periodic licence checks unless bSuperUser is set, then shortens a temporary
	 * auto-update interval back to 12 hours once a day has passed.
	 */
	void RoutineCheck(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		Long lCurrentTimeStamp = new Date().getTime();

		if(!bSuperUser) {
					/* Routine license check if older than 7 days: */
			boolean bAppValidationCheckOK = prefs.getBoolean(Activity_Main.APP_VALIDATION_CHECK, false);
			long lAppValidationTimeStamp = prefs.getLong(Activity_Main.APP_VALIDATION_SUCCESSFUL_TIMESTAMP, 0L);
			// App validation runs when the last check failed or succeeded more than 7 days ago
			// (604,800,000 ms); bRoutineCheck keeps onValidationFinished from showing some
			// dialogs.
			if ((!bAppValidationCheckOK) || (lCurrentTimeStamp > (lAppValidationTimeStamp + 1000* 60 * 60 * 24 * 7))) {
				GooglePlayValidation gv = new GooglePlayValidation(this);
				gv.bRoutineCheck = true;
				gv.validateApp();
			}

					/* Routine check of Production license if not valid: */
			Set<String> sPurchases = prefs.getStringSet(PRODLIC_PURCHASES, new HashSet<String>());

			boolean bPurchasedExpired = false;
			long lLowestTimeStamp = lCurrentTimeStamp;
			// Each stored purchase is "sku|purchaseTime"; the loop keeps the earliest time, which
			// starts at now.
			for (String string : sPurchases) {
				String[] parts = string.split("\\|");
				String sku = parts[0];
				long lPurchaseTime = Long.valueOf(parts[1]);
				if (lPurchaseTime < lLowestTimeStamp) lLowestTimeStamp = lPurchaseTime;
			}
			// Any stored purchase time earlier than now marks it as expired. An empty set leaves
			// the lowest time equal to now, so this stays false, but the isEmpty test below still
			// starts the billing check.
			if (lCurrentTimeStamp > lLowestTimeStamp) {
				bPurchasedExpired = true;
			}
			long lPurchaseLiceneTimeStamp = prefs.getLong(PRODLIC_TIMESTAMP, 0L);
			boolean bRefreshLicence = prefs.getBoolean(REFRESHLICENCE, false);
			sp_editor.putBoolean(REFRESHLICENCE, false).commit();
			// The silent billing check runs with no purchases, with an expired purchase, more than
			// 7 days after the last product-licence timestamp, or when a refresh was requested.
			if ((sPurchases.isEmpty()) || bPurchasedExpired || (lCurrentTimeStamp > (lPurchaseLiceneTimeStamp + 1000 * 60 * 60 * 24 * 7)) || bRefreshLicence) {
				GooglePlayBilling bill = new GooglePlayBilling(this);
				bill.silentRoutineCheck();
			}
		} else {
					/* Special Config for programmers */
				log("SuperUserConfig!");
		}


				/* Reset AutoUpdate interval if set more than 24h ago */
		Long autoupdateintervaltimestamp = prefs.getLong(Activity_Main.AUTOUPDATEINTERVALTIMESTAMP, 0);
		// The interval is stored as a string, with "6.0" as the default; only values below 6 hours
		// expire.
		float interval = Float.parseFloat(prefs.getString(Activity_Main.AUTOUPDATEINTERVAL, "6.0"));
		if(interval<6){
			// The reset needs a stored timestamp over 24 h (86,400,000 ms) old; a timestamp of 0
			// means none was set, so nothing changes.
			if(lCurrentTimeStamp > (autoupdateintervaltimestamp + 24*60*60*1000)){
				if(autoupdateintervaltimestamp>0) {
					sp_editor.putString(Activity_Main.AUTOUPDATEINTERVAL, "12.0");
					sp_editor.commit();
					String sResetInfo = "auto-update interval has been reset to 12h (24h period over).";
					Snackbar.make(container, sResetInfo, Snackbar.LENGTH_LONG).setAction("Action", null).show();
					String sAutoLogString = new Date().getTime() + "|"+ sResetInfo;
					// The set is copied before adding, because the set returned by getStringSet
					// must not be modified in place; the entry reads "<millis>|<message>".
					Set<String> stringSet = new HashSet<String>(prefs.getStringSet(Activity_Main.AUTOUPDATELOG, new HashSet<String>()));
					stringSet.add(sAutoLogString);
					sp_editor.putStringSet(Activity_Main.AUTOUPDATELOG, stringSet);
					sp_editor.commit();
				}
			}
		}
	}

	/**
	 * Returns the listed permissions that are not granted on API 23 and higher; on older versions
	 * every permission is granted at install, so the list is empty.
	 */
	public static ArrayList<String> getMissingPermissions(Context context){
		ArrayList<String> permissions = new ArrayList<>();
		ArrayList<String> manifest = new ArrayList<>();
		manifest.add(Manifest.permission.ACCESS_NETWORK_STATE);
		manifest.add(Manifest.permission.BROADCAST_STICKY);
		manifest.add(Manifest.permission.VIBRATE);
		manifest.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
		manifest.add(Manifest.permission.WAKE_LOCK);
		manifest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		manifest.add(Manifest.permission.READ_CALENDAR);
		manifest.add(Manifest.permission.WRITE_CALENDAR);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			for (String string : manifest) {
				if (ContextCompat.checkSelfPermission(context, string) != PackageManager.PERMISSION_GRANTED) {
					permissions.add(string);
				}
			}
		}
		return permissions;
	}

	/**
	 * The explanation dialog is left to Dialogs, which can then make the system request.
	 */
	public void requestMissingPermissions(ArrayList<String> permissions) {
		if(!permissions.isEmpty()) Dialogs.requestMissingPermissionsExplanation(this, permissions);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Every permission the user declined in the request with code 200 is collected and shown
		// again in one dialog.
		if (requestCode == 200) {
			ArrayList<String> hard_rejected = new ArrayList<>();
			for(int i=0; i<permissions.length; i++) {
				String permission = permissions[i];
				boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
				if(!granted) {
					hard_rejected.add(permission);
				}
			}
			if(!hard_rejected.isEmpty()) {
				Dialogs.stillMissingPermissions(this, hard_rejected);
			}
		}
		// This repeats the first-launch import check that onCreate skipped when storage access was
		// not granted yet.
		if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ){
			if (prevVersion < 0) {
				firstLaunchImportCheck();
			}
		}
	}

	/**
	 * Order of handling: close an open drawer, pop the fragment back stack, pass the tap to the
	 * current browser fragment, or else require a second tap to leave.
	 */
	@Override
	public void onBackPressed() {
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			try {
				FragmentManager fm = getSupportFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();
				} else {
					if(iCurFragmentPosition == ID_BROWSER_AVIASO || iCurFragmentPosition == ID_BROWSER_AIMS){
						if(bCFG){
							//back handled by the fragment
							FragmentBrowserAVIASO browserAVIASO = (FragmentBrowserAVIASO)getFragment(ID_BROWSER_AVIASO, false);
							if(browserAVIASO != null){
								browserAVIASO.backpressed();
							}
						} else {
							FragmentBrowserAIMS browserAIMS = (FragmentBrowserAIMS) getFragment(ID_BROWSER_AIMS, false);
							if(browserAIMS != null){
								browserAIMS.backpressed();
							}
						}
					} else {
						// Double-tap rule: a second tap 100 to 2000 ms after the first closes the
						// app. For example, taps at 0 and 800 ms exit; a tap after 2500 ms only
						// restarts the timer and shows the hint.
						long lNowTime = new Date().getTime();
						long lTimeDiff = lNowTime - lLastBackPressed;

						if (lTimeDiff > 100 && lTimeDiff < 2000) {
							vibe.vibrate(50);
							super.onBackPressed();
						} else {
							lLastBackPressed = lNowTime;
							Snackbar.make(findViewById(R.id.container), "tap < again to close app", Snackbar.LENGTH_SHORT)
									.setAction("Action", null).show();
							vibe.vibrate(20);
						}
					}
				}
			} catch (Exception e){
				log("caught exception Activity_Main - onBackPressed");
			}
		}
	}

	/**
	 * Settings opens its own activity; every other known item switches fragments in the shared
	 * container. The drawer is closed in both cases.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.idSettings) {
			Intent settingsIntent = new Intent(this, Preferences.class);
			startActivity(settingsIntent);
		} else {
			int iFragNum = -1;
			if (id == R.id.idDutyViewAVIASO) {
				iFragNum = ID_DUTYVIEW_AVIASO;
			} else if (id == R.id.idDutyViewAIMS) {
				iFragNum = ID_DUTYVIEW_AIMS;
			} else if (id == R.id.idBrowserAVIASO) {
				iFragNum = ID_BROWSER_AVIASO;
			} else if (id == R.id.idBrowserAIMS) {
				iFragNum = ID_BROWSER_AIMS;
			} else if (id == R.id.idDownloads) {
				iFragNum = ID_DOWNLOADS;
			} else if (id == R.id.idStats) {
				iFragNum = ID_STATS;
			}
			SetNewFragment(iFragNum);
		}
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Hides every other fragment and adds or shows the target. It also moves the AVIASO password
	 * from the old fragment to the new one and updates iCurFragmentPosition and mTitle.
	 */
	void SetNewFragment(int iFragNum){
		if(iFragNum < 0){
			log("iFragNum is still " + iFragNum + "!!!");
		}
		if(iCurFragmentPosition < 0){
			log("iCurFragmentPosition is still " + iCurFragmentPosition + " !!!");
		}

		Fragment currentFragment = null;
		// The current fragment is only looked up, never created, so it can be null when the
		// position is -1.
		if(iCurFragmentPosition >= 0) currentFragment = getFragment(iCurFragmentPosition, false);
		Fragment nextFragment = getFragment(iFragNum, true);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ftrans = fm.beginTransaction();
		ftrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		List<Fragment> fragmentList = fm.getFragments();

		if(fragmentList != null) {
			// The target itself is left alone, the downloads fragment is removed so that it is
			// rebuilt next time, and every other fragment is only hidden so that its state is
			// kept.
			for (Fragment nextFrag : fragmentList) {
				if (nextFrag == null) {
					log("error: current Fragment is null!");
				} else if (nextFrag == nextFragment) {
					log("not removing selected fragment");
				} else if (nextFrag.getTag().equals(fragmentTAGS[ID_DOWNLOADS])) {
					ftrans.remove(nextFrag);
				} else {
					ftrans.hide(nextFrag);
				}

			}
		}

		if(nextFragment == null){
			log("Error: new Fragment is null!");
		} else if(nextFragment.isDetached()){
			log("Error: new Fragment is detached!");
		} else if (nextFragment.isRemoving()){
			log("Error: new Fragment is removing!");
		} else {
			log("adding fragments..");
			// A fragment already in the manager is shown; a new one is added under its tag so that
			// getFragment() can find it again.
			if (!nextFragment.isAdded()) {
				ftrans.add(R.id.container, nextFragment, fragmentTAGS[iFragNum]);
			} else {
				ftrans.show(nextFragment);
			}
		}

		// For bCFG, the password typed in the AVIASO duty or browser fragment is saved before
		// leaving it.
		if(bCFG && currentFragment != null){
			if(iCurFragmentPosition == ID_DUTYVIEW_AVIASO && FragmentDutyViewAVIASO.mPassEditText != null){
				sSavedPassword = FragmentDutyViewAVIASO.mPassEditText.getText().toString();
			} else {
				if(iCurFragmentPosition == ID_BROWSER_AVIASO && FragmentBrowserAVIASO.etPassword != null){
					sSavedPassword = FragmentBrowserAVIASO.etPassword.getText().toString();
				}
			}
		}

		// The position is updated before the commit, so later calls in this method and in onResume
		// see the new fragment.
		iCurFragmentPosition = iFragNum;
		log("showing fragment: " + iFragNum);
		mTitle = sTitles[iFragNum];
		log("title: " + mTitle);
		log("performing transaction..");
		ftrans.commit();
		log("done");

		// The password is handed over only to an AVIASO duty or browser target and then cleared,
		// so it is passed on once.
		if(bCFG) {
			if (sSavedPassword != null) {
				if (iFragNum == ID_DUTYVIEW_AVIASO) {
					FragmentDutyViewAVIASO.setPassword(sSavedPassword);
					sSavedPassword = null;
				} else {
					if (iFragNum == ID_BROWSER_AVIASO) {
						FragmentBrowserAVIASO.setPassword(sSavedPassword);
						sSavedPassword = null;
					}
				}
			}
		}
	}

	/**
	 * Finds a fragment by the tag at fragmentTAGS[iFragNum] and, when bCreate is set and none
	 * exists, creates one through that class's newInstance. A position with no case, such as
	 * ID_SETTINGS, yields null.
	 */
	private Fragment getFragment(int iFragNum, boolean bCreate){
		log("get fragment called: id = " + iFragNum);
		FragmentManager fm = getSupportFragmentManager();

		Fragment fragment = null;
		List<Fragment> fragmentList = fm.getFragments();
		String sReqTag = fragmentTAGS[iFragNum];

		if(fragmentList != null) {
			log("available Fragments: " + fragmentList.size());
			for (Fragment frag : fragmentList) {
				if (frag == null) {
					log("error: current Fragment is null!");
				} else {
					String fragTag = frag.getTag();
					if (fragTag.equals(sReqTag)) {
						log("found existing Fragment: " + frag.toString());
						fragment = frag;
						break;
					}
				}
			}
		} else {
			log("available fragments == null");
		}

		if( fragment == null && bCreate){
			log("creating new fragment " + iFragNum);
			switch (iFragNum) {
				case ID_DUTYVIEW_AVIASO:
					fragment = FragmentDutyViewAVIASO.newInstance(iFragNum);
					break;
				case ID_DUTYVIEW_AIMS:
					fragment = FragmentDutyViewAIMS.newInstance(iFragNum);
					break;
				case ID_BROWSER_AVIASO:
					fragment = FragmentBrowserAVIASO.newInstance(iFragNum);
					break;
				case ID_BROWSER_AIMS:
					fragment = FragmentBrowserAIMS.newInstance(iFragNum);
					break;
				case ID_DOWNLOADS:
					fragment = FragmentDownloads.newInstance(iFragNum);
					break;
				case ID_STATS:
					fragment = FragmentStats.newInstance(iFragNum);
					break;
				case ID_FIRST_START:
					fragment = FragmentFirstStart.newInstance(iFragNum);
					break;
				default:
					break;
			}
		}
		return fragment;
	}

	/**
	 * Shows the title chosen in SetNewFragment.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	/**
	 * Runs again after each invalidateOptionsMenu from the drawer toggle, so the title follows the
	 * current fragment.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setTitle(mTitle);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sends the message to logcat under LOG_TAG and possibly to the debug file.
	 */
	public static void log(final String sLogMsg) {
		writelog(LOG_TAG, sLogMsg);
	}

	/**
	 * Always logs to logcat; the line is only appended to Debug/DutyDroid.LOG when sTag is in the
	 * WRITE_LOGTAGS set. Before onCreate sets savedData the set is empty, so no file is written.
	 */
	public static void writelog(final String sTag, final String sLogMsg) {
		Log.d(sTag, sLogMsg);

		Set<String> sReqLogTags = new HashSet<>();
		if(savedData != null) sReqLogTags = savedData.getStringSet(WRITE_LOGTAGS, sReqLogTags);
		if(sReqLogTags.contains(sTag)) {
			// Lines are prefixed with UTC time, for example "14:05:09z ActMain: onResume".
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			final String sDate2Log = dateFormat.format(new Date()) + "z";
			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root.toString() + DEBUGFOLDER);
			dir.mkdirs();
			File logfile = new File(dir, LOGFILE);
			if (!logfile.exists()) {
				try {
					logfile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// The file is opened in append mode and closed after each line, so every call adds
				// exactly one line.
				BufferedWriter buf = new BufferedWriter(new FileWriter(logfile, true));
				buf.append(sDate2Log + " " + sTag + ": " + sLogMsg);
				buf.newLine();
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts the log lines and, above 3072, rewrites the file with only the newest lines. Example:
	 * with 4000 lines and iLinesToStore = 2048, lines with index above 1952 are copied, which
	 * keeps indices 1953 to 3999 (2047 lines).
	 */
	void limitLogFileSize(){
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.toString() + DEBUGFOLDER);
		dir.mkdirs();
		File logfile = new File(dir, LOGFILE);
		if (logfile.exists()) {
			try {
				int iLineCount = 0;
				BufferedReader br = new BufferedReader(new FileReader(logfile));
				String line;
				while ((line = br.readLine()) != null) {
					iLineCount++;
				}
				br.close();

				br.markSupported();
				int iMaxFileLog = 3072;
				if (iLineCount > iMaxFileLog) {
					BufferedReader bReader = new BufferedReader(new FileReader(logfile));
					int iWriter = 0;
					int iLinesToStore = iMaxFileLog/3*2;
					File sNewLogFile = new File(dir, "new" + LOGFILE);
					// The new file is written beside the log and then renamed over it, after the
					// old log is deleted.
					sNewLogFile.delete();
					sNewLogFile.createNewFile();
					BufferedWriter buf = new BufferedWriter(new FileWriter(sNewLogFile, true));
					//read from logfile and keep only the last lines in the new LOG file
					String sLine;
					while ((sLine = bReader.readLine()) != null) {
						if(iWriter > (iLineCount - iLinesToStore)){
							buf.append(sLine);
							buf.newLine();
						}
						iWriter++;
					}
					bReader.close();
					buf.close();
					logfile.delete();
					sNewLogFile.renameTo(logfile);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

	}

	public static void crashApp(){
		int[] crashthis = null;
		int thistoo = crashthis[1];
	}

	void something2test(){
		log("#something2test finished!");
	}



	/**
	 * Result codes: -3 shows a retry dialog only for checks the user started; -2 and -1 show a
	 * plain dialog; 0 always shows a retry dialog; 1 shows a success snackbar unless it was a
	 * routine check.
	 */
	@Override
	public void onValidationFinished(int iResult, String sLogRetCode, String sLogRetText, int curRetry, boolean bRoutineCheck) {
		switch(iResult) {
			case -3:
				if(!bRoutineCheck) {
					AlertDialog.Builder builder = GooglePlayValidation.DialogValidationProblem(sLogRetCode, sLogRetText, curRetry, this);
					builder.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// The retry validator does not set bRoutineCheck, so its results
							// always reach the user.
							GooglePlayValidation gv = new GooglePlayValidation(Activity_Main.this);
							gv.validateApp();
						}
					});
					builder.show();
				}
				break;
			case -2:
			case -1:
				GooglePlayValidation.Dialog_OK(sLogRetCode, sLogRetText, curRetry, this);
				break;
			case 0:
				AlertDialog.Builder builder = GooglePlayValidation.DialogValidationProblem(sLogRetCode, sLogRetText, curRetry, this);
				builder.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						GooglePlayValidation gv = new GooglePlayValidation(Activity_Main.this);
						gv.validateApp();
					}
				});
				builder.show();
				break;
			case 1:
				//SUCCESS!
				if(!bRoutineCheck) Snackbar.make(container, "Validation successful", Snackbar.LENGTH_LONG)
									.setAction("Action", null).show();
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the billing check's message as a long snackbar in the container.
	 */
	@Override
	public void onLicenceChecked(String infoDialogMessage) {
		Snackbar.make(container, infoDialogMessage , Snackbar.LENGTH_LONG).setAction("Action", null).show();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		log("onPurchasesUpdated");
		GooglePlayBilling myGPB = new GooglePlayBilling(this);
		// Response code 0 is OK in the billing library; each completed purchase shows a dialog
		// with its first SKU and that SKU's description.
		if(billingResult.getResponseCode() == 0) {
			if(purchases != null) {
				for (Purchase purchase : purchases) {
					String sProduct = purchase.getSkus().get(0);
					String sDescription = GooglePlayBilling.getSkuDescription(sProduct);
					StaticDialogs.SimpleAlertDialog(this, "Purchase Complete", sDescription + " (" + sProduct + ")", R.drawable.ic_info_outline_black_36dp);
				}
			}
		}
	}

	/**
	 * Shows the licence-expired dialog on every consume callback, whatever the response code,
	 * offers RENEW through the InAppBilling screen, and adds the debug message and code to the
	 * licence history.
	 */
	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		String sDebugMessage = billingResult.getDebugMessage();
		int iResponseCode = billingResult.getResponseCode();

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle("Licence Expired");
		builder.setMessage("the usage period of your purchased user licence has ceased.");
		builder.setIcon(R.drawable.ic_info_outline_black_36dp);
		builder.setPositiveButton("CHECKED", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setNegativeButton("RENEW", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent dialogIntent = new Intent(Activity_Main.this, InAppBilling.class);
				dialogIntent.putExtra("dialog_theme", true);
				startActivity(dialogIntent);
			}
		});
		builder.show();
		GooglePlayBilling.add2LicHistory("purchase manual consumption - InAppBilling: " + sDebugMessage + " (" + iResponseCode + ")", this);

	}
}
