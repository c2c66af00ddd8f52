/*
 * Settings screen built on the framework's PreferenceActivity. onCreate inflates the preference
 * XML, looks up every entry by its key, and attaches change and click listeners. Values live in
 * two stores: the default shared preferences that back the widgets, and a named store (savedData)
 * that the rest of the app reads. Listeners copy some values into savedData at once, and onDestroy
 * copies the rest in one commit. setSummaries rebuilds which entries are visible for the selected
 * airline and refreshes every summary. It runs on create, on resume, after most changes and after
 * license validation, and it ends by re-checking the calendar through setCalendar.
 */
package com.raldatix.dutydroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.raldatix.dutydroid.aviaso.AviasoTools;
import com.raldatix.dutydroid.tax.Tax;
import com.raldatix.dutydroid.tools.FireBaseAnalyticTools;
import com.raldatix.dutydroid.tools.GooglePlayValidation;
import com.raldatix.dutydroid.tools.StaticDialogs;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;

import java.io.File;
import java.io.IOException;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity also serves as the callback for GooglePlayValidation: the validation click listener
 * passes this instance in, and onValidationFinished re-enables the entry and refreshes the
 * summaries. Deprecation warnings are suppressed because the whole screen uses the framework's
 * android.preference classes and other older APIs.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity implements GooglePlayValidation.OnValidationFinishedListener{

	/**
	 * Default shared preferences. The XML widgets read and write these, so they hold the raw
	 * values the user entered, under the PREF_* keys.
	 */
	private SharedPreferences preferences;
	/**
	 * Editor for the default preferences, created once in onCreate.
	 */
	private SharedPreferences.Editor dsp_editor;
	/**
	 * Named store from Activity_Main.PREFS_FILE. It holds the values other components read, under
	 * their own keys such as "sAirline", "autoupdate_period" or "bRefreshViews", plus the
	 * encrypted secrets and the logs shown here.
	 */
	private SharedPreferences savedData;
	/**
	 * A single editor shared by every listener and method in this class. A put made in one place
	 * stays pending until the next commit on this editor, so a commit anywhere also writes values
	 * staged earlier by other handlers.
	 */
	private SharedPreferences.Editor sp_editor; 
	
	// DutyDroid Category
	PreferenceCategory prefcat_dutydroid;
	
	// main screens
	PreferenceScreen prefscr_logindata;
	/**
	 * Sub-screens of the preference tree. setSummaries adds and removes the airline-dependent
	 * entries on these screens, so they must be found before its first call.
	 */
	PreferenceScreen prefscr_notifications;
	PreferenceScreen prefscr_dutyview;
	PreferenceScreen prefscr_ecrewbrowser;
	PreferenceScreen prefscr_autoupdates;
	PreferenceScreen prefscr_info;
	PreferenceScreen prefscr_calendar;
	PreferenceScreen prefscr_calendar_export_selection;
	PreferenceScreen prefscr_calendar_tools;
	PreferenceScreen prefscr_pdf_dutyplan;
	PreferenceScreen prefscr_debugtools;
	PreferenceScreen prefscr_tools;
	
	// alternative preference screens
	PreferenceCategory prefcat_logindata;
	/**
	 * Entry shown on the calendar screen only when setCalendar detects a problem. Its title,
	 * summary and click action change depending on whether the calendar permission is missing or
	 * some other error occurred.
	 */
	Preference pres_calendar_permission;
	
	// preference categories
	PreferenceCategory prefcat_login_specials;

	// login screen 
	ListPreference pref_airline_server_url;
	/**
	 * Airline picker. Its entries and values are not taken from the XML; onCreate fills them from
	 * the "callsign|name" pairs in R.array.airline_list, so the stored value is the callsign.
	 */
	ListPreference pref_airline;
	/**
	 * Custom server URL entry. setSummaries adds it to the login screen only when the custom
	 * airline constant is selected.
	 */
	Preference pref_etCustomUrl;
	Preference pref_airline_setup_info;
	Preference pref_pk_number;
	Preference pref_otp_seed;
	Preference pref_aims_crewid;
	Preference pref_aims_password;
	Preference pref_portal_crewid;
	Preference pref_portal_password;
	
	// ecrew browser screen
	CheckBoxPreference pref_use_ezydirectlink;
	CheckBoxPreference pref_use_httpsurlcon;
	CheckBoxPreference pref_use_mobileview;
	/**
	 * Live-update option. It is kept disabled and unchecked whenever the HTTPS URL-connection
	 * option is checked, both in that option's listener and in setSummaries.
	 */
	CheckBoxPreference pref_live_update;
	
	// notifications screen
	CheckBoxPreference pref_changesnotienabled, pref_msgnotificationenabled, pref_newrosterperiodnotificationenabled;
	RingtonePreference pref_notificationssound;
	
	// duty view
	Preference pref_outputtimeformat;
	CheckBoxPreference pref_airport_details_enabled;
	CheckBoxPreference pref_airport_weather_enabled;
	
	// load pdf duty plan
	Preference pref_pdf_print_timeformat, pref_pdf_file_import;
	CheckBoxPreference pref_pdf_history_enabled, pref_pdf_load_enabled, pref_pdf_render_quality_high;
	CheckBoxPreference pref_pdf_load_crew_details;
	CheckBoxPreference pref_pdf_load_hotel_details;
	
	// calendar screen
	CheckBoxPreference pref_calendarenabled;
	ListPreference pref_calendarselection;
	Preference pref_calendarinfo, pref_calendartest, pref_calendarrebuild, pref_calendardeleteall;
	CheckBoxPreference pref_calendarfilter;
	CheckBoxPreference pref_calendarexport_abs, pref_calendarexport_cico, pref_calendarexport_hotel, pref_calendarexport_crew;

	
	// auto updates screen
	PreferenceCategory prefCatSetup;
	CheckBoxPreference pref_autoupdateenabled, pref_autoupdatedetails;
	Preference pref_autoupdatepassword;
	ListPreference pref_update_period,  pref_update_length, pref_autoupdateinterval;
	Preference pref_autoupdatestatusinfo;
	
	// info screen
	Preference pref_about;
	Preference pref_updatehistory;
	Preference pref_disclaimer;
	Preference pref_flushsql;
	Preference pref_rateapp, pref_support;
	Preference pref_exportdb, pref_importdb, pref_saveloaddb, pref_flushtracker;
	Preference pref_db_maintenance;
	Preference pref_backupagentlog;
	Preference pref_airports;	
	Preference pref_inappproducts;
	Preference pref_debug_mode;
	Preference pref_validation;
	Preference pref_logview;
	Preference pref_cookies;
	Preference pref_tax;
	Preference pref_checkwidget;
	
	//store values in local variables
	String sAirline;
	/**
	 * In-memory copy of the custom server URL, kept in trimmed form by trimServerUrl. setSummaries
	 * shows it, and onDestroy saves it as "sSpecialServerUrl" when the custom airline is selected.
	 */
	String sEtCustromUrl;
	String sPK_Number;
	String sPortal_CrewID;
	String sAIMS_CrewID;
	String sOutputTime;
	String sPrintTimeFormat;
	
	// other local variables
	CalendarClass myCal;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. Their only job is to
	 * be distinct from each other within this activity.
	 */
	final int REQ_CODE_CHOOSE_FILE_IMPORT_DB = 371324;
	final int REQ_CODE_CHOOSE_FILE_EXPORT_DB = 371325;
	final int REQ_CODE_CHOOSE_FILE_LOAD_DB_FILE = 371326;
	final int REQ_CODE_CHOOSE_FILE_SAVE_DB_FILE = 371327;
	/**
	 * Taps on the version text in the About dialog. The counter is never reset while the activity
	 * lives, so from the eleventh tap onwards every tap shows the device identifiers.
	 */
	int iClickCounter = 0;
	/**
	 * Attempts to toggle the debug-mode checkbox. The listener uses it to unlock debug mode after
	 * more than ten attempts in a non-debug build.
	 */
	int iClickCounterDebugMode = 0;
	
	// application specific preference identifiers
	static final String PREF_AIRLINE_CUSTOM_ET_URL = "etCustomUrl";
	static final String PREF_AIRLINE_SERVER_URL = "serverurl";
	static final String PREF_AIRLINE = "airline";
	static final String PREF_AIRLINE_SETUP_INFO = "airline_setup_info";
	static final String PREF_CAT_SETUP = "pcSetup";		// preference category ID
	static final String PREF_CAT_DUTDYDROID = "duty_droid_category";
	static final String PREF_CAT_LOGINDATA = "prefcat_logindata";
	static final String PREF_CAT_LOGIN_SPECIALS = "prefcat_login_specials";
	static final String PREF_DEBUG_MODE = "debug_mode";

	/**
	 * Keys of the sub-screens and categories that setSummaries re-arranges per airline.
	 */
	static final String PREFSCR_LOGINDATA = "prefscr_logindata";
	static final String PREFSCR_NOTIFICATIONS = "prefscr_notifications";
	static final String PREFSCR_DUTYVIEW = "prefscr_dutyview";
	static final String PREFSCR_ECREWBROWSER = "prefscr_ecrewbrowser";
	static final String PREFSCR_AUTOUPDATE = "prefscr_autoupdate";
	static final String PREFSCR_PDF_DUTYPLAN = "prefscr_loadpdffile";
	static final String PREFSCR_INFO = "prefscr_info";
	static final String PREFSCR_CALENDAR = "prefscr_calendar";
	static final String PREFSCR_CALENDAR_EXPORT_SELECTION = "prefscr_calendar_export_selection";
	static final String PREFSCR_CALENDAR_TOOLS = "prefscr_calendar_tools";
	static final String PREFSCR_TOOLS = "prefscr_tools";
	static final String PREFSCR_DEBUGTOOLS = "prefscr_debugtools";

	static final String PREF_PK_NUMBER = "pknumber";
	static final String PREF_AIMS_CREWID = "aims_crewid";
	static final String PREF_PORTAL_CREWID = "portal_crewid";	
	static final String OUTPUTTIMEFORMAT = "output-timeformat";	
	static final String PREF_USE_EZYDIRECTLINK = "pref_use_directlink";
	static final String PREF_USE_HTTPSURLCON = "pref_use_httpsurlcon";
	static final String PREF_CALENDARENABLED = "calendar_enabled";
	static final String PREF_CALENDARINFO = "calendar_info";
	static final String PREF_CALENDARPERMISSION = "calendar_missing_permission";
	static final String PREF_CALENDARSELECTION = "calendar_selection";
	static final String PREF_CALENDARTEST = "calendar_test";
	static final String PREF_CALENDARREBUILD = "calendar_rebuild";
	static final String PREF_CALENDARDELETEALL = "calendar_delete_all";
	static final String PREF_CALENDAR_EXPORT_ABS = "calendar_export_abs";
	static final String PREF_CALENDAR_EXPORT_CICO = "calendar_export_cico";
	static final String PREF_CALENDAR_EXPORT_HOTEL = "calendar_export_hotel";
	static final String PREF_CALENDAR_EXPORT_CREW = "calendar_export_crew";
	static final String PREF_AUTOUPDATE_ENABLED = "autoupdate_enabled";
	static final String PREF_AUTOUPDATE_DETAILS = "autoupdate_loaddetails";
	static final String PREF_LIVE_UPDATE = "pref_live_update";
	static final String PREF_AIRPORT_DETAILS_ENABLED = "airport_details_enabled";	
	static final String PREF_AIRPORT_WEATHER_ENABLED = "airport_weather_enabled";
	static final String PREF_AUTOUPDATE_PERIOD = "autoupdate_period";
	static final String PREF_AUTOUPDATE_LENGTH = "autoupdate_length";
	static final String PREF_AUTOUPDATE_INTERVAL = "autoupdate_interval";
	/**
	 * PREF_AIMS_PASSWORD and AIMS_PASSWORD both hold "aims_password", and the two portal constants
	 * below both hold "portal_password", so either name addresses the same key.
	 */
	static final String PREF_AIMS_PASSWORD = "aims_password";
	static final String PREF_PORTAL_PASSWORD = "portal_password";
	static final String AIMS_PASSWORD = "aims_password";
	static final String PORTAL_PASSWORD = "portal_password";
	static final String OTP_SEED = "otp-seed";
	static final String PREF_AUTOUPDATE_PASSWORD = "autoupdate_password";
	static final String PREF_AUTOUPDATE_STATUS = "autoupdate_status";

	static final String PREF_CALENDARFILTER = "calendar_filter";
	static final String PREF_USEMOBILEVIEW = "use_mobileview";
	static final String PREF_NOTIFICATONSSOUND = "notification_sound";
	static final String PREF_CHANGES_NOTIF_ENABLED = "changes_notification_enabled";
	static final String PREF_MESSAGES_NOTIF_ENABLED = "new_messages_notification_enabled";
	static final String PREF_NEWROSTERPERIOD_NOTIF_ENABLED = "new_roster_period_notification_enabled";
	static final String PREF_PDF_LOAD_ENABLED = "load_pdf_dutyplan_enabled";
	static final String PREF_PDF_RENDER_QUALITY_HIGH = "pdf_renderquality_high";
	static final String PREF_PDF_LOAD_CREW_DETAILS = "pdf_crewdetails";
	static final String PREF_PDF_LOAD_HOTEL_DETAILS = "pdf_hoteldetails";

	static final String PREF_ABOUT = "about";
	static final String PREF_PDF_HISTORY_ENABLED = "pdf_history_enabled";
	static final String PREF_PDF_IMPORT_FILES = "import_roster_files";
	static final String PREF_UPDATEHISTORY = "updatehistory";
	static final String PREF_DISCLAIMER = "disclaimer";
	static final String PREF_FLUSH_SQL = "flushsql";
	static final String PREF_EXPORT_SQL = "exportdb";
	static final String PREF_IMPORT_SQL = "importdb";
	static final String PREF_SAVELOAD_DB = "saveloaddb";
	static final String PREF_FLUSH_TRACKER = "flushchangestracker";
	static final String PREF_BACKUPAGENTLOG = "backupagentlog";
	static final String PREF_DB_MAINTENANCE = "db_maintenance";
	static final String PREF_RATEAPP = "pref_rateapp";
	static final String PREF_SUPPORT = "pref_support";	
	static final String PDF_PRINT_TIMEFORMAT = "load_pdf_timeformat";
	static final String PREF_TAX = "pref_tax";	
	static final String PREF_AIRPORTS = "airportdb";
	static final String PREF_INAPPPRODUCTS = "inappproducts";
	static final String PREF_VALIDATION = "validation";
	static final String PREF_LOGVIEW = "logview";
	static final String PREF_COOKIES = "cookies";
	static final String PREF_CHECK_WIDGET = "checkwidget";

	/**
	 * Key in savedData under which the calendar selection listener stores the chosen calendar
	 * name. initCalendarListPreference reads it back to build the "selected:" summary.
	 */
	static String CALSETUP_SELCAL_NAME = "CALSETUP_SELCAL_NAME";

	/**
	 * Setup hints keyed by airline callsign, built in onCreate from R.array.AirlineSetupInfo.
	 * setSummaries shows the setup-info entry only when this map contains the current airline, and
	 * ShowAirlineSetupInfo displays the mapped text.
	 */
	Map<String, String> tmAirlineSetupInfo = null;

	/**
	 * Set-up sequence: open both stores, inflate the XML, fill the airline list, look up every
	 * preference, read the saved strings into fields, call setSummaries once, then register the
	 * listeners. Listeners registered after that first setSummaries call do not fire during it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		dsp_editor = preferences.edit();
		// Mode 0 is Context.MODE_PRIVATE, the same store Activity_Main opens under PREFS_FILE.
		savedData = getSharedPreferences(Activity_Main.PREFS_FILE, 0);
		sp_editor = savedData.edit();
		
		setTitle("Settings");

		// Must run before any findPreference call, because the lookups search the tree this call
		// creates.
		addPreferencesFromResource(R.xml.preferences);
		
		// main screens
		prefscr_logindata = (PreferenceScreen) this.findPreference(PREFSCR_LOGINDATA);
		prefcat_logindata = (PreferenceCategory) this.findPreference(PREF_CAT_LOGINDATA);
		prefcat_login_specials = (PreferenceCategory) this.findPreference(PREF_CAT_LOGIN_SPECIALS);
		
		pref_airline = (ListPreference) this.findPreference(PREF_AIRLINE);
		pref_etCustomUrl = (Preference) this.findPreference(PREF_AIRLINE_CUSTOM_ET_URL);
		pref_airline_server_url = (ListPreference) this.findPreference(PREF_AIRLINE_SERVER_URL);
		
		// extract callsign and name from airline list
		final String[] sAirlines = getResources().getStringArray(R.array.airline_list);
		String[] sAirline_Names = new String[sAirlines.length];
		String[] sAirline_Callsigns = new String[sAirlines.length];
		for (int i = 0; i < sAirlines.length; i++) {
			String[] sTemp = sAirlines[i].split("\\|");

			sAirline_Callsigns[i] = sTemp[0];
			sAirline_Names[i] = sTemp[1];
		}
		pref_airline.setEntries(sAirline_Names);
		pref_airline.setEntryValues(sAirline_Callsigns);
		
		// prepare airline setup info 
		final String[] sAirlineSetupInfo = getResources().getStringArray(R.array.AirlineSetupInfo);
		tmAirlineSetupInfo = new TreeMap<String,String>();	
		for (int i = 0; i < sAirlineSetupInfo.length; i++) {
			String[] sTemp = sAirlineSetupInfo[i].split("\\|");
			tmAirlineSetupInfo.put(sTemp[0], sTemp[1]);
		}		
		
		pref_airline_setup_info = (Preference) this.findPreference(PREF_AIRLINE_SETUP_INFO);
		pref_pk_number = (Preference) this.findPreference(PREF_PK_NUMBER);
		pref_otp_seed = (Preference) this.findPreference(OTP_SEED);
		pref_portal_crewid = (Preference) this.findPreference(PREF_PORTAL_CREWID);
		pref_portal_password = (Preference) this.findPreference(PREF_PORTAL_PASSWORD);
		pref_aims_crewid = (Preference) this.findPreference(PREF_AIMS_CREWID);
		pref_aims_password = (Preference) this.findPreference(PREF_AIMS_PASSWORD);		

		// ecrew browser screen
		pref_use_ezydirectlink = (CheckBoxPreference) this.findPreference(PREF_USE_EZYDIRECTLINK);
		pref_use_httpsurlcon = (CheckBoxPreference) this.findPreference(PREF_USE_HTTPSURLCON);
		pref_live_update = (CheckBoxPreference) this.findPreference(PREF_LIVE_UPDATE);
		prefCatSetup = (PreferenceCategory) this.findPreference(PREF_CAT_SETUP);
		prefscr_dutyview = (PreferenceScreen) this.findPreference(PREFSCR_DUTYVIEW);
		pref_outputtimeformat = findPreference(OUTPUTTIMEFORMAT);
		pref_airport_details_enabled = (CheckBoxPreference)  findPreference(PREF_AIRPORT_DETAILS_ENABLED);
		pref_airport_weather_enabled = (CheckBoxPreference)  findPreference(PREF_AIRPORT_WEATHER_ENABLED);
		prefscr_ecrewbrowser = (PreferenceScreen) this.findPreference(PREFSCR_ECREWBROWSER);		
		pref_use_mobileview = (CheckBoxPreference) this.findPreference(PREF_USEMOBILEVIEW);
		
		// notifications screen
		prefscr_notifications = (PreferenceScreen) findPreference(PREFSCR_NOTIFICATIONS);		
		pref_changesnotienabled = (CheckBoxPreference) findPreference(PREF_CHANGES_NOTIF_ENABLED);
		pref_msgnotificationenabled = (CheckBoxPreference) findPreference(PREF_MESSAGES_NOTIF_ENABLED);
		pref_newrosterperiodnotificationenabled = (CheckBoxPreference) findPreference(PREF_NEWROSTERPERIOD_NOTIF_ENABLED);		
		pref_notificationssound = (RingtonePreference) findPreference(PREF_NOTIFICATONSSOUND);		
		
		// pdf duty plan import screen
		prefscr_pdf_dutyplan = (PreferenceScreen) findPreference(PREFSCR_PDF_DUTYPLAN);
		pref_pdf_print_timeformat = (Preference) findPreference(PDF_PRINT_TIMEFORMAT);
		pref_pdf_history_enabled = (CheckBoxPreference) findPreference(PREF_PDF_HISTORY_ENABLED);
		pref_pdf_file_import = (Preference) findPreference(PREF_PDF_IMPORT_FILES);
		pref_pdf_load_enabled = (CheckBoxPreference) findPreference(PREF_PDF_LOAD_ENABLED);
		pref_pdf_render_quality_high = (CheckBoxPreference) findPreference(PREF_PDF_RENDER_QUALITY_HIGH);
		pref_pdf_load_crew_details = (CheckBoxPreference) findPreference(PREF_PDF_LOAD_CREW_DETAILS);		
		pref_pdf_load_hotel_details = (CheckBoxPreference) findPreference(PREF_PDF_LOAD_HOTEL_DETAILS);		
		
		// calendar screen
		pres_calendar_permission = (Preference) this.findPreference(PREF_CALENDARPERMISSION);
		prefscr_calendar = (PreferenceScreen) this.findPreference(PREFSCR_CALENDAR);
		prefscr_calendar_export_selection = (PreferenceScreen) this.findPreference(PREFSCR_CALENDAR_EXPORT_SELECTION);
		prefscr_calendar_tools = (PreferenceScreen) this.findPreference(PREFSCR_CALENDAR_TOOLS);
		pref_calendarenabled = (CheckBoxPreference) findPreference(PREF_CALENDARENABLED);
		pref_calendarexport_abs = (CheckBoxPreference) findPreference(PREF_CALENDAR_EXPORT_ABS);
		pref_calendarexport_cico = (CheckBoxPreference) findPreference(PREF_CALENDAR_EXPORT_CICO);
		pref_calendarexport_hotel = (CheckBoxPreference) findPreference(PREF_CALENDAR_EXPORT_HOTEL);
		pref_calendarexport_crew = (CheckBoxPreference) findPreference(PREF_CALENDAR_EXPORT_CREW);
		pref_calendarselection = (ListPreference) findPreference(PREF_CALENDARSELECTION);
		pref_calendarinfo = (Preference) findPreference(PREF_CALENDARINFO);
		pref_calendartest = (Preference) findPreference(PREF_CALENDARTEST);
		pref_calendarrebuild = (Preference) findPreference(PREF_CALENDARREBUILD);
		pref_calendardeleteall = (Preference) findPreference(PREF_CALENDARDELETEALL);
		pref_calendarfilter = (CheckBoxPreference) findPreference(PREF_CALENDARFILTER);

		
		// auto updates screen
		prefscr_autoupdates = (PreferenceScreen) findPreference(PREFSCR_AUTOUPDATE);
		pref_autoupdateenabled= (CheckBoxPreference) findPreference(PREF_AUTOUPDATE_ENABLED);
		pref_autoupdatepassword = (Preference) findPreference(PREF_AUTOUPDATE_PASSWORD);
		pref_autoupdatedetails = (CheckBoxPreference) findPreference(PREF_AUTOUPDATE_DETAILS);
		pref_update_period =	(ListPreference) findPreference(PREF_AUTOUPDATE_PERIOD);
		pref_update_length = (ListPreference) findPreference(PREF_AUTOUPDATE_LENGTH);
		pref_autoupdateinterval =	(ListPreference) findPreference(PREF_AUTOUPDATE_INTERVAL);	
		pref_autoupdatestatusinfo = (Preference) findPreference(PREF_AUTOUPDATE_STATUS);
		
		// info screen
		prefscr_info = (PreferenceScreen) findPreference(PREFSCR_INFO);
		pref_about =	(Preference) findPreference(PREF_ABOUT);
		// The version summary is set once here and is not touched by setSummaries.
		pref_about.setSummary( "DutyDroid v" + StaticTools.getVersionString());
		pref_updatehistory = (Preference) this.findPreference(PREF_UPDATEHISTORY);
		pref_updatehistory.setSummary("view update history");
		pref_disclaimer = (Preference) this.findPreference(PREF_DISCLAIMER);
		pref_flushsql = (Preference) this.findPreference(PREF_FLUSH_SQL);
		pref_exportdb = (Preference) this.findPreference(PREF_EXPORT_SQL);
		pref_importdb = (Preference) this.findPreference(PREF_IMPORT_SQL);
		pref_saveloaddb = (Preference) this.findPreference(PREF_SAVELOAD_DB);
		pref_flushtracker = (Preference) this.findPreference(PREF_FLUSH_TRACKER);
		pref_db_maintenance = (Preference) this.findPreference(PREF_DB_MAINTENANCE);
		pref_backupagentlog = (Preference) this.findPreference(PREF_BACKUPAGENTLOG);
		pref_rateapp = (Preference) this.findPreference(PREF_RATEAPP);
		pref_support = (Preference) this.findPreference(PREF_SUPPORT);
		prefscr_tools = (PreferenceScreen) this.findPreference(PREFSCR_TOOLS);		
		pref_airports = (Preference)  this.findPreference(PREF_AIRPORTS);
		pref_debug_mode = (Preference)  this.findPreference(PREF_DEBUG_MODE);
		prefscr_debugtools = (PreferenceScreen) this.findPreference(PREFSCR_DEBUGTOOLS);		
		pref_inappproducts = (Preference)  this.findPreference(PREF_INAPPPRODUCTS);
		pref_validation = (Preference)  this.findPreference(PREF_VALIDATION);
		pref_logview = (Preference)  this.findPreference(PREF_LOGVIEW);
		pref_cookies = (Preference)  this.findPreference(PREF_COOKIES);
		pref_tax = (Preference)  this.findPreference(PREF_TAX);
		pref_checkwidget = (Preference)  this.findPreference(PREF_CHECK_WIDGET);

		// read preference data
		sAirline = preferences.getString(PREF_AIRLINE, "");
		sEtCustromUrl = preferences.getString(PREF_AIRLINE_CUSTOM_ET_URL, "");
		if (sEtCustromUrl.matches("http[s]?:\\/\\/.+")) sEtCustromUrl = trimServerUrl(sEtCustromUrl);
		sPK_Number = preferences.getString(PREF_PK_NUMBER, "");
		sPortal_CrewID = preferences.getString(PREF_PORTAL_CREWID, "");
		sAIMS_CrewID = preferences.getString(PREF_AIMS_CREWID, "");
		// Both time-format strings default to "UTC". setSummaries compares sOutputTime with "Local
		// FRA" to pick the zone for the summary.
		sOutputTime = preferences.getString(OUTPUTTIMEFORMAT, "UTC");
		sPrintTimeFormat = preferences.getString(PDF_PRINT_TIMEFORMAT, "UTC");
		
		// categories
		prefcat_dutydroid = (PreferenceCategory) this.findPreference(PREF_CAT_DUTDYDROID);
		
		// apply summaries
		setSummaries();
		
			
		// change listener airline
		pref_airline.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sAirline = newValue.toString();

				// Clearing the alternative server choice means a server picked for one airline is
				// not carried over to another airline that also offers server selection.
				pref_airline_server_url.setValue(""); // clear custom server url selection in case airline changes

				// refresh summary
				setSummaries();

				// signal airline change
				sp_editor.putBoolean("bRefreshAirline", true);

				// check us date format default
				boolean bCurrentUSFormat =  savedData.getBoolean("bUSDateFormat", false);
				boolean bNewUSFormat =  StaticTools.getDefaultUSDateFormat(Preferences.this, sAirline);
				sp_editor.putBoolean("bUSDateFormat", bNewUSFormat);
				sp_editor.commit();

				if ((bCurrentUSFormat != bNewUSFormat) && (!sAirline.equals(Activity_Main.ICAO_CONDOR))) {
					if (bNewUSFormat)
						Toast.makeText(Preferences.this, "Enabled U.S. date format\n(MM/DD/YYYY)\n(Schedule Options)", Toast.LENGTH_LONG).show();
					else
						Toast.makeText(Preferences.this, "Set standard date format\n(DD/MM/YYYY)\n(Schedule Options)", Toast.LENGTH_LONG).show();
				}

				return (true);
			}
		});
		
		// change listener custom et airline url
		pref_etCustomUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				String sInput = newValue.toString();

				if (sInput.matches("http[s]?:\\/\\/.+")) {	// input url is evaluated
					sEtCustromUrl = trimServerUrl(sInput);
				}
				else {
					// keep the previous server url and do not store the invalid input
					Toast.makeText(Preferences.this, "invalid server url", Toast.LENGTH_LONG).show();
					return (false);
				}

				// refresh summaries
				setSummaries();

				return (true);
			}
		});
		
		// change listener airline server url
		pref_airline_server_url.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				String sNewServer = newValue.toString();

				// update summary value
				pref_airline_server_url.setSummary(sNewServer);
				
				return (true);
			}
		});		
		
		// click listener airline setup info
		pref_airline_setup_info.setOnPreferenceClickListener(new OnPreferenceClickListener () {
			public boolean onPreferenceClick(Preference preference) {
				ShowAirlineSetupInfo();
				return(true);
			}
		});
		
		// change listener pk number
		pref_pk_number.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sPK_Number = newValue.toString();
			
				// refresh summaries
				setSummaries();
				return (true);
			}
		});	
		
		// click listener otp-seed
		pref_otp_seed.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// call EncryptedInputForm + sending parameter
				Intent intentForm = new Intent(Preferences.this, EncryptedInputForm.class);
				intentForm.putExtra("EXTRA", OTP_SEED);
				startActivity(intentForm);
				return (true);
			}
		});	
		
		// change listener portal crew id
		pref_portal_crewid.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			// Same pattern as the PK number: the field is updated so that setSummaries shows the
			// ID instead of the hint text.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sPortal_CrewID = newValue.toString();
				setSummaries();
				return (true);
			}
		});	
		
		// click listener portal password
		pref_portal_password.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			// Hands the portal password key to EncryptedInputForm. The status summary is refreshed
			// by onResume after that form closes.
			public boolean onPreferenceClick(Preference preference) {
				// call EncryptedInputForm + sending parameter
				Intent intentForm = new Intent(Preferences.this, EncryptedInputForm.class);
				intentForm.putExtra("EXTRA", PREF_PORTAL_PASSWORD);
				startActivity(intentForm);
				return (true);
			}
		});
				
		// change listener aims login id
		pref_aims_crewid.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sAIMS_CrewID = newValue.toString();
				setSummaries();
				return (true);
			}
		});   	

		// click listener aims password
		pref_aims_password.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// call EncryptedInputForm + sending parameter
				Intent intentForm = new Intent(Preferences.this, EncryptedInputForm.class);
				intentForm.putExtra("EXTRA", PREF_AIMS_PASSWORD);
				startActivity(intentForm);
				return (true);
			}
		});
		
		// change listener pref_use_httpsurlcon
		pref_use_httpsurlcon.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Boolean bEnabled = (Boolean) newValue;
				
				// live update only without https url connection
				pref_live_update.setEnabled(!bEnabled);
				if (bEnabled)
					pref_live_update.setChecked(false);
				
				return (true);
			}
		});
		
		// change listener output time format
		pref_outputtimeformat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sOutputTime = newValue.toString();
				sp_editor.putString("output_timeformat", sOutputTime);
				sp_editor.putBoolean("bRefreshViews", true).commit();
							
				setSummaries();
							
				return (true);
			}
		});
		
		// change listener pdf load enabled
		pref_pdf_load_enabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Boolean bStatus = (Boolean) newValue;
				sp_editor.putBoolean(PREF_PDF_LOAD_ENABLED, bStatus).commit();
							
				return (true);
			}
		});
		
		// change listener pdf print timeformat
		pref_pdf_print_timeformat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sPrintTimeFormat = newValue.toString();
							
				setSummaries();
							
				return (true);
			}
		});
		
		// click listener calendar sync
		prefscr_calendar.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				initCalendarListPreference();
								
				return(false);
			}
		});	
		
		// change listener calendarenabled
		pref_calendarenabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Boolean bStatus = (Boolean) newValue;
				sp_editor.putBoolean(PREF_CALENDARENABLED, bStatus);
				sp_editor.commit();
				
				setSummaries();
								
				return(false);
			}
		});
		
		// change listener calendarselection 
		pref_calendarselection.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
								
				sp_editor.putString(CALSETUP_SELCAL_NAME, (String) newValue);
				sp_editor.commit();
				
				initCalendarListPreference();	// re-initialise
				setSummaries();
								
				return(false);
			}
		});	
				
		// click listener calendar info
		pref_calendarinfo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showcalinfo();
				return(true);
			}
		});
		
		// click listener calendar test
		pref_calendartest.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				caltest(true);
				return(true);
			}
		});
		
		// click listener calendar rebuild
		pref_calendarrebuild.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				calrebuild();
				return(true);
			}
		});
		
		// click listener calendar delete all
		pref_calendardeleteall.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				caldeleteall();
				return(true);
			}
		});
		
		// change listener calendar filter
		pref_calendarfilter.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Boolean bStatus = (Boolean) newValue;
				sp_editor.putBoolean(PREF_CALENDARFILTER, bStatus);
				sp_editor.commit();
				
				initCalendarListPreference();	// re-initialise
				setSummaries();
								
				return(true);
			}
		});
								
		// click listener auto update password
		pref_autoupdatepassword.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// call EncryptedInputForm + sending parameter
				Intent intentForm = new Intent(Preferences.this, EncryptedInputForm.class);
				intentForm.putExtra("EXTRA", PREF_AUTOUPDATE_PASSWORD);
				startActivity(intentForm);
				return (true);
			}
		});	
				
		// auto update - schedule period (days)
		pref_update_period.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				int iValue = Integer.parseInt( (String) newValue);
				
				sp_editor.putInt(PREF_AUTOUPDATE_PERIOD, iValue).commit();	// commit to saved data as well

				setSummaries();
								
				return(true);
			}
		});

		// auto update - update interval
		pref_autoupdateinterval.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				ListPreference myListPref = (ListPreference) preference;
				String sNewSelection = (String) newValue;
				float fNewPreferenceValue = Float.parseFloat(sNewSelection);
					
				if (fNewPreferenceValue < 6) { // short interval - reset timestamp
					Date Ddt = new Date();
					long lTimeSTamp = Ddt.getTime();
					sp_editor.putLong("autoupdate_interval_timestamp", lTimeSTamp);
				}	
				
				
				sp_editor.putString(PREF_AUTOUPDATE_INTERVAL, sNewSelection);
				sp_editor.commit();

				setSummaries();
								
				return(false);
			}
		});	    	
		
		// auto update - show status
		pref_autoupdatestatusinfo.setOnPreferenceClickListener(new OnPreferenceClickListener () {
			public boolean onPreferenceClick(Preference preference) {
				// show update log with option to clear it
				
				String sLogHeadline = savedData.getString("autoupdate_status_string", "Auto Update Status: waiting for first call..");
				
				// The instance is discarded. Only the static TimeTools.outputTimeZone and
				// outputTimeAppendix read below are used.
				new TimeTools(Preferences.this);
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				sdf.setTimeZone(TimeTools.outputTimeZone);
				
				String sLog = "";
				
				Date Ddt = new Date();
				long lNow = Ddt.getTime();
				
				// read update log
				Set<String> tsSet = savedData.getStringSet("autoupdatelog", new HashSet<String>());
				List<String> sList = new ArrayList<String>(tsSet);
				Collections.sort(sList, Collections.reverseOrder());
				
				Set<String> sSet = new LinkedHashSet<String>(sList);				
				
				for (String sAutoUpdateLog : sSet) {
					String sRegexp = "([^\\|]+)\\|(.*?)";
					Pattern pAutoUpdateLog = Pattern.compile(sRegexp);
					Matcher mAutoUpdateLog = pAutoUpdateLog.matcher(sAutoUpdateLog);
					if (mAutoUpdateLog.matches()) {
						String sTimestamp = mAutoUpdateLog.group(1);
						String sMessage = mAutoUpdateLog.group(2);
						
						// format timestamp as HH:mm plus superscript age in days
						long lTimestamp = Long.parseLong(sTimestamp);
						long lAge = lNow - lTimestamp;
						int iAgeDays = (int) (lAge / 86400000);
						
						String sLogRowTime = sdf.format(lTimestamp) + TimeTools.outputTimeAppendix;
						
						if (iAgeDays > 0) {
							
							String sDateInfo = "¹";
							if (iAgeDays >= 2) sDateInfo = "²";
							if (iAgeDays >= 3) sDateInfo = "³";
							if (iAgeDays >= 4) sDateInfo = "⁴";
							if (iAgeDays >= 5) sDateInfo = "⁵";
							if (iAgeDays > 5) sDateInfo = "ⁿ";
							
							sLogRowTime += Preferences.SUPERSCRIPT_LEFT_PARENTHESIS + Preferences.SUPERSCRIPT_MINUS + sDateInfo + Preferences.SUPERSCRIPT_RIGHT_PARENTHESIS;
						}
						
						if (!sLog.isEmpty()) sLog += "<br>";
						sLog += sLogRowTime + ": " + sMessage;
					}	
				}

				// matches("") is true only for an empty string, so the placeholder text appears
				// when no entry was parsed.
				sLog = "<Small>" + sLogHeadline + "<br><br>" + (sLog.matches("") ? "not initialized yet." : sLog) + "</Small>";

				AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this, R.style.MyAppCompatAlertDialogStyle);

				// standby buckets since Android Pie
				String sStandByBucket = "";
				// App standby buckets exist from API 28, so older devices skip this part and the
				// message starts directly with the log.
				if (android.os.Build.VERSION.SDK_INT >= 28 ) {
					UsageStatsManager usageStatsManager;
					usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

					int iStandByBucket = usageStatsManager.getAppStandbyBucket();

					switch (iStandByBucket) {
						case UsageStatsManager.STANDBY_BUCKET_ACTIVE: sStandByBucket = "STANDBY_BUCKET_ACTIVE"; break;
						case UsageStatsManager.STANDBY_BUCKET_WORKING_SET: sStandByBucket = "STANDBY_BUCKET_WORKING_SET"; break;
						case UsageStatsManager.STANDBY_BUCKET_FREQUENT: sStandByBucket = "STANDBY_BUCKET_FREQUENT"; break;
						case UsageStatsManager.STANDBY_BUCKET_RARE: sStandByBucket = "STANDBY_BUCKET_RARE"; break;
						default: sStandByBucket = "STANDBY_BUCKET_UNKNOWN (" + iStandByBucket + ")"; break;
					}
				}

				if (!sStandByBucket.isEmpty()) sStandByBucket = "standby bucket:\n" + sStandByBucket + "\n\n";

				builder.setTitle("Auto/Widget Update Log");
				// Concatenating a String with the Spanned from Html.fromHtml turns the result into
				// plain text: the markup is parsed, so "<br>" becomes a line break, but the
				// small-text styling is lost.
				builder.setMessage(sStandByBucket + Html.fromHtml(sLog));
				builder.setIcon(R.drawable.ic_assignment_black_36dp);

				builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				// Clearing stores an empty set under the same key, so the next time the dialog
				// opens it shows "not initialized yet."
				builder.setNegativeButton("clear", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sp_editor.putStringSet("autoupdatelog", new HashSet<String>());
						sp_editor.commit();

						dialog.cancel();
					}
				});

				builder.show();
				
				return(true);
			}
		});
		
		// click - about
		pref_about.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				about(Preferences.this);
				return (true);
			}
		});	
		
		// click - disclaimer
		pref_disclaimer.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				disclaimer(Preferences.this);
				return (true);
			}
		});
		
		// click - update history
		pref_updatehistory.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				VersionHistory.show(-1, Preferences.this);
				return (true);
			}
		});	
		
		// click - export db
		pref_exportdb.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				exportdb(Preferences.this);
				
				sp_editor.putBoolean("bRefreshViews", true);
				sp_editor.commit();
				
				return (true);
			}
		});	
				
		// click - import db
		pref_importdb.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			// Same as export: the dialog only starts the file picker, and the refresh flag is
			// committed right away.
			public boolean onPreferenceClick(Preference preference) {
				importdb(Preferences.this);
				sp_editor.putBoolean("bRefreshViews", true);
				sp_editor.commit();
				return (true);
			}
		});
		
		// click - save load db
		pref_saveloaddb.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				saveloaddb(Preferences.this);
				sp_editor.putBoolean("bRefreshViews", true);
				sp_editor.commit();
				return (true);
			}
		});
		
		// click - flush db debug feature
		pref_flushsql.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				flushDuties(Preferences.this);
				sp_editor.putBoolean("bRefreshViews", true);
				sp_editor.commit();
				return (true);
			}
		});	
		
		// click - flush changes tracker db
		pref_flushtracker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				flushChangesTracker(Preferences.this);
				return (true);
			}
		});	
		
		// click - db maintenance
		pref_db_maintenance.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				AlertDialog.Builder builder=new AlertDialog.Builder(Preferences.this, R.style.MyAppCompatAlertDialogStyle);
				builder.setTitle("DB Maintenance");
				
				String sMessage = "do you want to repeat db maintenance?";
				builder.setMessage(sMessage);
								
				builder.setIcon(R.drawable.ic_assignment_black_36dp);
				
				builder.setPositiveButton("yes, do it", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	// write settings flag
			        	sp_editor.putBoolean("bDbUpdateComplete_09_2019_e", true);
	    				
				    	// start maintenance task asynchronously in background
				    	SQL_Tools.dbMaintenance dbm = new SQL_Tools.dbMaintenance(Preferences.this);
				    	dbm.execute();
			    		
			        }
			    });
			    
				builder.setNegativeButton("no thanks", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            dialog.cancel();
			        }
			    });
				
		        builder.show();			    			    				
				
				return (true);
			}
		});		
		
		
		// click - backup agent log
		pref_backupagentlog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				String sLog = savedData.getString("backupagentlog", "");
				StaticDialogs.SimpleAlertDialog(Preferences.this, "Backup Agent Log", sLog, R.drawable.ic_archive_black_36dp);
				return (true);
			}
		});	
		
		// click - rate app
		pref_rateapp.setOnPreferenceClickListener(new OnPreferenceClickListener () {
			public boolean onPreferenceClick(Preference preference) {
				StaticDialogs.RateAppDialog(Preferences.this).show();
				return(true);
			}
		});
		
		// click - helpdesk
		pref_support.setOnPreferenceClickListener(new OnPreferenceClickListener () {
			public boolean onPreferenceClick(Preference preference) {
				StaticDialogs.HelpDeskDialog(Preferences.this).show();
				return(true);
			}
		});
		

		
		// click - airport databases
		pref_airports.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			// The whole airport database dialog is handled by AirportsSetup; this entry only opens
			// it.
			public boolean onPreferenceClick(Preference preference) {
				AirportsSetup.AirportDB_Dialog(Preferences.this);
				return (true);
			}
		});
		
		// click - duty plan import
		pref_pdf_file_import.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				rosterFileImport(Preferences.this);
				return (true);
			}
		});
		
		// click - checkWidget
		pref_checkwidget.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				checkWidget(Preferences.this);
				return (true);
			}
		});
		
		// click - showLog
		pref_logview.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				Intent showLogActivity = new Intent(Preferences.this, LogView.class);
				startActivity(showLogActivity);
				
				return (true);
			}
		});
		
		// click - showCookies
		pref_cookies.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				cookiesDialog();
				
				return (true);
			}
		});
		
		// click - tax
		pref_tax.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				Intent showTaxActivity = new Intent(Preferences.this, Tax.class);
				startActivity(showTaxActivity);
				
				return (true);
			}
		});
		
		// click - inappproducts
		pref_inappproducts.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				Intent showInApp = new Intent(Preferences.this, InAppBilling.class);
				showInApp.putExtra("dialog_theme", false);
				startActivity(showInApp);
				return (true);
			}
		});	
		
		// click - validation
		pref_validation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
				savedData.getString("sLicenseCheckLog", "no log data");
				
				pref_validation.setSummary("validating..");
				pref_validation.setEnabled(false);
				new GooglePlayValidation(Preferences.this).validateApp();
				return (true);
			}
		});
		
		// change listener debug mode 
		pref_debug_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean bUnlock = false;
				
				iClickCounterDebugMode++;
				
				if (Activity_Main.DEBUG) { bUnlock = true; }
				else {
					if (iClickCounterDebugMode > 10) {
						bUnlock = true;
					}
					else {
						if (iClickCounterDebugMode <= 1) {
							Toast.makeText(Preferences.this, "DEBUG MODE N/A", Toast.LENGTH_SHORT).show();
						}
					}
				}

				if (bUnlock) {
					if (iClickCounterDebugMode == 11)
						Toast.makeText(Preferences.this, "DEBUG MODE UNLOCKED", Toast.LENGTH_SHORT).show();
					((CheckBoxPreference)pref_debug_mode).setChecked((Boolean)newValue);
					Activity_Main.DEBUG = (Boolean) newValue;
				}
				
				return(false);
			}
		});
		
	} // onCreate
	
	
	/**
	 * Re-runs setSummaries after returning from EncryptedInputForm, the permission prompt or any
	 * other screen, so password status, license state and calendar state are current.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	    setSummaries();
	}


	/** The server address without a trailing '/' and without '/wtouch' and what follows it. */
	static String trimServerUrl(String sUrl) {
		if (sUrl.endsWith("/"))
			sUrl = sUrl.substring(0, sUrl.length()-1);
		if (sUrl.contains("/wtouch"))
			sUrl = sUrl.substring(0, sUrl.indexOf("/wtouch"));
		return sUrl;
	}

	/**
	 * Rebuilds the airline-dependent layout. Every conditional entry is first removed, then added
	 * back per airline, so repeated calls never create duplicates. Adding order decides the
	 * position on screen. Listeners call it after updating their field, because the new value has
	 * not been stored yet. It ends with the calendar check and onContentChanged.
	 */
	private void setSummaries() {

		// Finds the display name whose callsign equals sAirline. If none matches, the name stays
		// "" and the summary is blank.
		CharSequence[] cseq = pref_airline.getEntries();
		CharSequence[] cseqCallsigns = pref_airline.getEntryValues();
		String sSelectedAirlineName = "";
		for (int i = 0; i < cseqCallsigns.length; i++) {
			if (cseqCallsigns[i].equals(sAirline)) sSelectedAirlineName = (String) cseq[i];
		}

		pref_airline.setSummary(sSelectedAirlineName);

		// Airlines whose display name contains "test" get a feedback note, also shown on the login
		// screen summary. For other airlines that summary is cleared.
		if (!sAirline.isEmpty()) {
			if (sSelectedAirlineName.toLowerCase().contains("test")) {
				pref_airline.setSummary(sSelectedAirlineName + "\nplease send feedback to: support@app-feedback.example");
				prefscr_logindata.setSummary(pref_airline.getSummary());
			}
			else
				prefscr_logindata.setSummary("");
		}

		// Commits "sAirline" together with any puts still pending on the shared editor.
		sp_editor.putString("sAirline", sAirline).commit();
	
		// reset login category
		prefcat_logindata.removeAll();
		prefscr_logindata.removePreference(pref_etCustomUrl);
		prefscr_logindata.removePreference(pref_airline_server_url);
		
		// reset login specials
		prefscr_logindata.removePreference(prefcat_logindata); // reset added elements
		prefscr_logindata.removePreference(prefcat_login_specials); // reset
		prefcat_login_specials.removeAll();
		prefCatSetup.removePreference(prefscr_ecrewbrowser);
		
		// autoupdates
		prefscr_autoupdates.setEnabled(true);
		prefscr_autoupdates.setSummary("");
		prefscr_autoupdates.removePreference(pref_autoupdatepassword);
		prefscr_autoupdates.removePreference(pref_autoupdatedetails);
		prefscr_autoupdates.removePreference(pref_update_period);
		prefscr_autoupdates.removePreference(pref_update_length);
		prefCatSetup.removePreference(prefscr_pdf_dutyplan);
		
		 
		// airline setup info (last on list)
		prefscr_logindata.removePreference(pref_airline_setup_info);	// reset

		// The setup-info entry is added after the reset so that it comes last on the login screen,
		// and only for airlines that have a hint in tmAirlineSetupInfo.
		if (!sAirline.isEmpty()) {
			if (tmAirlineSetupInfo.containsKey(sAirline)) {
				prefscr_logindata.addPreference(pref_airline_setup_info);
			}
		}
				

		// pia / condor server selection
		if (sAirline.equals(Activity_Main.ICAO_PAKISTAN_INT) || sAirline.equals(Activity_Main.ICAO_CONDOR)) {
			prefscr_logindata.addPreference(pref_airline_server_url);
			String[] sPia_Servers = null;
			String sPia_Selection = "";

			if (sAirline.equals(Activity_Main.ICAO_PAKISTAN_INT))
				sPia_Servers = getResources().getStringArray(R.array.ServersPIA);
			else if (sAirline.equals(Activity_Main.ICAO_CONDOR))
				sPia_Servers = getResources().getStringArray(R.array.ServersCFG);

			pref_airline_server_url.setEntries(sPia_Servers);
			pref_airline_server_url.setEntryValues(sPia_Servers);

			sPia_Selection = pref_airline_server_url.getValue();
			if ((sPia_Selection!= null) && (!sPia_Selection.isEmpty())) pref_airline_server_url.setSummary(sPia_Selection);
			else pref_airline_server_url.setSummary("choose alternative server url");
		}

		// custom airline
		if (sAirline.equals(Activity_Main.ICAO_CUSTOM_XXX)) {
			prefscr_logindata.addPreference(pref_etCustomUrl);
			if ((sEtCustromUrl == null) || (sEtCustromUrl.isEmpty()) || (sEtCustromUrl.contains("myairline.com"))) {
				pref_etCustomUrl.setSummary("type in a custom aims e-crew server url");
			} else {
				pref_etCustomUrl.setSummary(sEtCustromUrl);
			}
		}	
		
		// airline selected?
		if (sAirline.isEmpty()) {
			pref_airline.setSummary("select your company");
		}	
		else {
			// airline settings
			if (sAirline.equals("CFG")) {
				prefscr_logindata.addPreference(prefcat_logindata);
				prefcat_logindata.addPreference(pref_pk_number);
				prefcat_logindata.addPreference(pref_otp_seed);
				
				if ((sPK_Number == null) || (sPK_Number.isEmpty()))
					pref_pk_number.setSummary("enter your PK-Number");
				else
					pref_pk_number.setSummary(sPK_Number);
				
				
				// add autoupdate password
				prefscr_autoupdates.addPreference(pref_autoupdatepassword);
				prefscr_autoupdates.addPreference(pref_autoupdatedetails);
				prefCatSetup.addPreference(prefscr_pdf_dutyplan);
				
				pref_autoupdatedetails.setEnabled(false);
				
				// otp-seed
				StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(Preferences.this);
	    		String ob_otpseed = savedData.getString("sSecret", "");
	    		String sOTP_Seed = ob.decrypt(ob_otpseed);
	    		String sOTP = AviasoTools.computeOTP(sOTP_Seed);
				
		    	if ((ob_otpseed == null) || (ob_otpseed.isEmpty()))
					pref_otp_seed.setSummary("enter your alpha numeric otp seed code\n(available under 'Personal Data' in the ops portal)");
				else {
					if ((sOTP_Seed == null) || (sOTP_Seed.isEmpty()))
						pref_otp_seed.setSummary("entry erroneous");
					else
						if ((sOTP == null) || (sOTP.isEmpty()))
							pref_otp_seed.setSummary("entry incorrect");
						else
							pref_otp_seed.setSummary("entry encrypted and saved");
				}
				
			}
			else if (sAirline.equals(Activity_Main.ICAO_EUROWINGS)) { // eurowings
				
				prefscr_logindata.addPreference(prefcat_logindata);
				prefcat_logindata.addPreference(pref_portal_crewid);
				prefcat_logindata.addPreference(pref_portal_password);	
				
				pref_autoupdateenabled.setChecked(false);
				prefscr_autoupdates.setEnabled(false);
				prefscr_autoupdates.setSummary("disabled due to required 2-factor authentication");
						
				// additional options / special sections
				prefscr_logindata.addPreference(prefcat_login_specials);
				prefcat_login_specials.addPreference(pref_live_update);
				
				pref_use_httpsurlcon.setChecked(false);
				
				// Titles and hint summaries are set here because the shared portal entries get
				// different titles in the general branch below.
				pref_portal_crewid.setTitle("Staff Number");
				pref_portal_crewid.setSummary("enter your staff number only! (DutyDroid will add '@airline-group.example' for the flyBase login)");
				pref_portal_password.setTitle("PIN Code");
				pref_portal_password.setSummary("Important:\n- If the flyBase login requires a leading 4 digit PIN Code in front of the Token Code (Hardware Token) you can save your PIN Code here\n- Leave the field empty in case flyBase does not require an extra PIN Code code (Software Token App)");
				
				
				if (sPortal_CrewID != null && !sPortal_CrewID.isEmpty())
					pref_portal_crewid.setSummary(sPortal_CrewID);	
				
				// crew portal password 
				StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(Preferences.this);
	    		String ob_portal_pwd = savedData.getString("sPortal_Password", "");
	    		String sPortal_pwd = ob.decrypt(ob_portal_pwd);
	    		
	    		// With no stored password the hint set just above stays as the summary; only a
	    		// stored value switches it to a status text.
	    		if ((ob_portal_pwd == null) || (ob_portal_pwd.isEmpty())) {
				}
				else {
					if ((sPortal_pwd == null) || (sPortal_pwd.isEmpty()))
						pref_portal_password.setSummary("entry erroneous");
					else
						pref_portal_password.setSummary("entry encrypted and saved");
			    }
			}
			else {
				prefscr_logindata.addPreference(prefcat_logindata);
				
				prefCatSetup.addPreference(prefscr_ecrewbrowser);	
									
				// additional options / special sections
				prefscr_logindata.addPreference(prefcat_login_specials);

				// add portal login
				if (StaticTools.hasPortalLoin(this, sAirline)) {
					prefcat_logindata.addPreference(pref_portal_crewid);
					if (!sAirline.equals(Activity_Main.ICAO_DHL_MFA))
						prefcat_logindata.addPreference(pref_portal_password);
				}
				
				if (sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
					prefscr_autoupdates.setSummary("new experimental test for DHL - auto-update will not work in case schedule update requires a manual MFA confirmation");
				}
					
				// special airlines
				if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON) || sAirline.equals(Activity_Main.ICAO_EASYJET_F5)) {

					pref_autoupdateenabled.setChecked(false);
					prefscr_autoupdates.setEnabled(false);
					prefscr_autoupdates.setSummary("feature not available for " + sAirline + " due to automatic confirmation of schedule changes");

					if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON)) {
						prefcat_login_specials.addPreference(pref_use_ezydirectlink);	
						
						pref_use_ezydirectlink.setChecked(false);
						pref_use_ezydirectlink.setEnabled(false);
						pref_use_ezydirectlink.setSummary("temporarily deactivated");
						
					}
				}
				
				// https url connection option
				if (sAirline.equals(Activity_Main.ICAO_AEGEAN) || sAirline.equals(Activity_Main.ICAO_EASYJET_CON) || sAirline.equals(Activity_Main.ICAO_EASYJET_F5) 
						|| sAirline.equals(Activity_Main.ICAO_DHL_MFA) || sAirline.equals(Activity_Main.ICAO_QATAR)) {

					pref_use_httpsurlcon.setChecked(false);
				}
				else prefcat_login_specials.addPreference(pref_use_httpsurlcon);
				
				prefcat_login_specials.addPreference(pref_live_update);
				// live update only without https url connection
				pref_live_update.setEnabled(!pref_use_httpsurlcon.isChecked());
				
				// add aims login
				prefcat_logindata.addPreference(pref_aims_crewid);	
				prefcat_logindata.addPreference(pref_aims_password);	
				
				// add autoupdate period / length
				prefscr_autoupdates.addPreference(pref_update_period);	
				prefscr_autoupdates.addPreference(pref_update_length);	
				// Reads the period from savedData with default 1. The length option is enabled
				// only for period 1, which the period listener keeps current by writing the int
				// there.
				int iInterval = savedData.getInt("autoupdate_period", 1);
				pref_update_length.setEnabled(iInterval == 1);
				
				// set titles / summaries
				String sPortalIDSummaryHint = "enter your airline portal login id";
				if (!sAirline.isEmpty()) sPortalIDSummaryHint = "enter your " + sAirline + " portal login id";
				String sPasswordSummaryHint = "enter your airline portal password";
				if (!sAirline.isEmpty()) sPasswordSummaryHint = "enter your " + sAirline + " portal password";
				
				String sPortalIDTitleString = "Airline Portal Login ID";
				String sPorterPasswordTitleString = "Airline Portal Password";
				
				String sAimsIDTitleString = "e-Crew ID";
				String sAimsIDSummaryHint= "enter your AIMS e-Crew ID";

				String sAimsPasswordTitleString = "e-Crew Password";
				String sAimsPasswordSummaryHint = "enter your AIMS e-Crew password";
							
				if (sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
					sPortalIDTitleString = "Email Address";
					sPortalIDSummaryHint = "enter your DHL Email address";
					sPasswordSummaryHint = "enter your DHL Email password";
					sAimsIDTitleString = "e-Crew Username";
					sAimsIDSummaryHint = "enter your AIMS e-Crew username";
					sAimsPasswordTitleString = "Password";
					sAimsPasswordSummaryHint = "common password for NetScaler & e_Crew login";
					sPorterPasswordTitleString = "Email Password";
				}
				else if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON)) {
					sPortalIDTitleString = "Portal Username";
					sPorterPasswordTitleString = "Portal Password";
					sAimsIDTitleString = "e-Crew Username";
				}
				else if (sAirline.equals(Activity_Main.ICAO_AIRTRANSAT)) {
					sPortalIDTitleString = "Domain\\user name";
					sPorterPasswordTitleString = "Password";
				}
				
				pref_portal_crewid.setTitle(sPortalIDTitleString);
				pref_portal_crewid.setSummary(sPortalIDSummaryHint);
				pref_portal_password.setTitle(sPorterPasswordTitleString);
				pref_portal_password.setSummary(sPasswordSummaryHint);
				pref_aims_crewid.setTitle(sAimsIDTitleString);
				pref_aims_crewid.setSummary(sAimsIDSummaryHint);
				pref_aims_password.setTitle(sAimsPasswordTitleString);
				pref_aims_password.setSummary(sAimsPasswordSummaryHint);
				
				if ((sPortal_CrewID != null) && !(sPortal_CrewID.isEmpty()))
					pref_portal_crewid.setSummary(sPortal_CrewID);	
				if ((sAIMS_CrewID != null) && !(sAIMS_CrewID.isEmpty()))
					pref_aims_crewid.setSummary(sAIMS_CrewID);
				
				// crew portal password 
				StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(Preferences.this);
	    		String ob_portal_pwd = savedData.getString("sPortal_Password", "");
	    		String ob_aims_pwd = savedData.getString("sAIMS_Password", "");
	    		String sPortal_pwd = ob.decrypt(ob_portal_pwd);
	    		String sAims_pwd = ob.decrypt(ob_aims_pwd);
	    		
	    		// Password summaries follow the same rule as the OTP seed: an empty stored value
	    		// keeps the hint, a failed decryption shows "entry erroneous", otherwise "entry
	    		// encrypted and saved".
	    		if ((ob_portal_pwd == null) || (ob_portal_pwd.isEmpty())) {
				}
				else {
					if ((sPortal_pwd == null) || (sPortal_pwd.isEmpty()))
						pref_portal_password.setSummary("entry erroneous");
					else
						pref_portal_password.setSummary("entry encrypted and saved");
			    }
	    		
	    		if ((ob_aims_pwd == null) || (ob_aims_pwd.isEmpty())) {
				}
				else {
					if ((sAims_pwd == null) || (sAims_pwd.isEmpty()))
						pref_aims_password.setSummary("entry erroneous");
					else
						pref_aims_password.setSummary("entry encrypted and saved");
			    }
			}
		} // airline selected

		// output timeformat
		String sTimeFormatSummary = "";
		TimeZone tzDefault = TimeZone.getTimeZone("UTC");
		if (sOutputTime.equals("Local FRA")) tzDefault = TimeZone.getDefault();
		
		int iOffset = tzDefault.getOffset((new Date()).getTime());
		float fOffset = iOffset / 3600000f;
		
		// UK symbols make the decimal separator a point on every device locale. The pattern always
		// prints a sign and at most one decimal place.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.UK);
		DecimalFormat df = new DecimalFormat("+0.#;-0.#", otherSymbols);	// decimal format to display e.g. -5 hours for toronto in winter time
		String sOffset = df.format((double) fOffset);
		
		sTimeFormatSummary = tzDefault.getDisplayName() + " (" + sOffset + "h)";
		pref_outputtimeformat.setSummary(sTimeFormatSummary);
		
		// pdf print time format
		pref_pdf_print_timeformat.setSummary(sPrintTimeFormat);
		
		// disable option to use highly rendered pdf pages before API21
		if (android.os.Build.VERSION.SDK_INT < 21) {
			pref_pdf_render_quality_high.setSummary("pdf rendering not available on this device (requires Lollipop and later; req. API21/ cur. API" + android.os.Build.VERSION.SDK_INT + ")");
			pref_pdf_render_quality_high.setEnabled(false);
			pref_pdf_render_quality_high.setChecked(false);
		} 
		
		// license check validation summary
		String sValidation = "";
		boolean bLicensValidated = savedData.getBoolean("bLicenseCheckOK", false);
		long lTimeStamp = savedData.getLong("lLicenseTimeStamp", 0);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    	sdf.setTimeZone(TimeZone.getDefault());
    	String sTimeStamp = sdf.format(lTimeStamp);
    	
		String sLogText = "app installation not validated. Log:\n" + savedData.getString("sLicenseCheckLog", "no log data");
		
		if (bLicensValidated) { // show success message
			sValidation = "installation successfully validated (" + sTimeStamp + ")";	
		}
		else sValidation = sLogText; // show log to inform about failure
			
		// set summary
		pref_validation.setSummary(sValidation);
		
		// in-app products summary
		String sInAppProducts = "";
    	Set<String> ssInAppProducts = savedData.getStringSet("bProductLicensePurchases", new HashSet<String>());
    	// Any non-empty purchase set counts as a licence. The summary does not list individual
    	// products.
    	sInAppProducts = ssInAppProducts.isEmpty() ? "" : "licence found";
		
		pref_inappproducts.setSummary(sInAppProducts);
		
		// This is how the interval list shows a new choice: its listener returns false and writes
		// savedData, and this line copies the value back with "12.0" as default.
		String sAutoUpdateInterval = savedData.getString(PREF_AUTOUPDATE_INTERVAL, "12.0");
		pref_autoupdateinterval.setValue(sAutoUpdateInterval);
		
		// rating dialog - remove if conditions not yet fulfilled
		int iUpdateRuns = savedData.getInt("iUpdateSuccess", 0);
		int iLastErrorRun = savedData.getInt("iUpdatesSinceLastErrror", 0);
		
		boolean bDoNotShowRateAppDialogAnymore = savedData.getBoolean("bDoNotShowRateAppDialogAnymore", false);
		if (!(bDoNotShowRateAppDialogAnymore) && (iUpdateRuns >= 100) && (iLastErrorRun >= 20)) {}
		else
			prefcat_dutydroid.removePreference(pref_rateapp);
		
		// The calendar checks run on every summary refresh, so permission changes and calendar
		// errors show up on resume without opening the calendar screen.
		setCalendar();
				
		onContentChanged();
	} 
	
	/**
	 * Looks up the hint for the current airline, or "" if there is none, and shows it in a layout
	 * whose TextView holds the text, so the user can copy setup details.
	 */
	void ShowAirlineSetupInfo() {
		
		String sSetupInfo = "";		
		if (tmAirlineSetupInfo.containsKey(sAirline)) {
			sSetupInfo = tmAirlineSetupInfo.get(sAirline);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this, R.style.MyAppCompatAlertDialogStyle);
		// Get the layout inflater
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View select_dialog_layout = inflater.inflate(R.layout.alert_dialog_selectable_text, null);
	    builder.setView(select_dialog_layout);	    
	    
	    TextView tvMessage = select_dialog_layout.findViewById(R.id.tvMessage);
	    tvMessage.setText(sSetupInfo);		
		
		builder.setTitle("Airline Setup Info");
		builder.setIcon(R.drawable.ic_info_outline_black_36dp);
		
		builder.setPositiveButton("roger", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		
		builder.show();		
	}
	
	/**
	 * Shows cookies for the airline's base URL from the WebView cookie store and from the java.net
	 * cookie handler. Activity_Main.ICAO_DHL_MFA adds a second fixed login host. "clear cookies"
	 * hands removal to StaticTools.clearCookies.
	 */
	void cookiesDialog() {
		
		String sCheckUrl = StaticTools.getBaseURL(this, sAirline);
		
		String sCheckUrlSpecifics = "";
		if (sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
			String sProtocol = "https";
			String sNetscalerServer = "logon.portal.example";
			
			sCheckUrlSpecifics += sProtocol + "://" + sNetscalerServer;
		}
		
		
		String sMessage = "the following cookies are saved:\n\n" + sCheckUrl + ":\n";
		
		String sProtocol = "";		
		String sServer = "";
		
		String sProtocol_Specifics = "";		
		String sServer_Specifics = "";
		
		try {
			// code to determine current base url
			URL rosterURL = new URL(sCheckUrl);
			sProtocol = rosterURL.getProtocol();
			sServer = rosterURL.getHost();
			
			// code to determine specific url
			if (!sCheckUrlSpecifics.isEmpty()) {
				URL specificURL = new URL(sCheckUrlSpecifics);
				sProtocol_Specifics = specificURL.getProtocol();
				sServer_Specifics = specificURL.getHost();
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// CookieSyncManager is created before CookieManager.getInstance, as older WebView versions
		// need.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(sProtocol + "://" + sServer); // Cookie Manager
		String cookies_Specifics = cookieManager.getCookie(sProtocol_Specifics + "://" + sServer_Specifics); // Cookie Manager
		
		String sCookies_URLConManager = "";
		
		// Uses the process-wide CookieHandler when it is a java.net.CookieManager. Otherwise a new
		// manager with an empty store is created, and that section stays empty.
		java.net.CookieHandler defaultCookieHandler = java.net.CookieHandler.getDefault();
		java.net.CookieManager urlConCookieManager = (defaultCookieHandler instanceof java.net.CookieManager)
				? (java.net.CookieManager) defaultCookieHandler
				: new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);
		List<HttpCookie> cookies2 = urlConCookieManager.getCookieStore().getCookies();
		for (HttpCookie cookie : cookies2) {	
			sCookies_URLConManager += cookie.toString();	
		}
			
		// set title
		String sTitle = "Cookie Info " + sAirline;
		
		if ((cookies == null) || (cookies.isEmpty()))
			sMessage += "no cookies found";
		else
			sMessage += cookies;
		
		if (!sCheckUrlSpecifics.isEmpty()) {
			sMessage += "\n\n";
			sMessage += sCheckUrlSpecifics + ":\n";
			if ((cookies_Specifics == null) || (cookies_Specifics.isEmpty()))
				sMessage += "no cookies found";
			else
				sMessage += cookies_Specifics;
		}
		
		// The "UrlConCookies" section is appended only when the java.net store produced some text.
		if ((sCookies_URLConManager == null) || (sCookies_URLConManager.isEmpty()));
		else {
			sMessage += "\n\nUrlConCookies:\n";
			sMessage += sCookies_URLConManager;	
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle(sTitle);
		builder.setMessage(sMessage);
		builder.setIcon(R.drawable.ic_info_outline_black_36dp);
		builder.setPositiveButton("roger", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});	
		
		
		builder.setNegativeButton("clear cookies", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    	StaticTools.clearCookies(Preferences.this);
		    }
		});
		
		builder.show();		
		
	}
	
	/**
	 * Works out whether calendar sync can stay on. A missing permission or a failed initialisation
	 * is an error that disables the sync, selection, rebuild and delete entries. Enabled but with
	 * no calendar selected, or a failed test, is a warning only. Either way sync is then forced
	 * off and saved as off.
	 */
	private void setCalendar () {
		
		boolean bEnabled = savedData.getBoolean(PREF_CALENDARENABLED, false);
		
		String sCalendarConfig = "";
		boolean bError = false;
		
		prefscr_calendar.setSummary("");		
		
		// calendar init and module test in case sync is enabled
		try{
			// A new CalendarClass is made on each call and kept in myCal, which caltest and
			// showcalinfo then use.
			myCal = new CalendarClass(this);
				
			if (!bHasCalendarPermission()) {					
				sCalendarConfig = "app permission to access calendar missing";					
				bError = true;					
			}
			else {
				if (myCal == null) {
					bError = true;
					sCalendarConfig = "error opening calendar class";
				}
				else if (myCal.iInit >= 0) {
					
					if (bEnabled) {

						if (myCal.iInit < 1) {
							sCalendarConfig = "no calendar selected";
						}
						else {	// perform calendar test
							// caltest(false) adds and then deletes a real test event, so every
							// summary refresh with sync enabled writes to the selected calendar
							// once.
							int iResult = caltest(false);
							if (iResult < 1) {
								sCalendarConfig = "calendar test failed";
							}
						}
					}
				}
				else {
					bError = true;
					sCalendarConfig = "error initialising calendar";
					
				}	
			}
			
		} catch (Exception e) {
			bError = true;
			sCalendarConfig = "caught exception when acessing calendars";
		}
		
		// calendar permission
		prefscr_calendar.removePreference(pres_calendar_permission);
		
		pref_calendarenabled.setEnabled(!bError);
		pref_calendarselection.setEnabled(!bError);
		// Tools, info and test stay enabled even after an error so the user can still diagnose the
		// problem.
		prefscr_calendar_tools.setEnabled(true);
		pref_calendarinfo.setEnabled(true);
		pref_calendartest.setEnabled(true);
		pref_calendarrebuild.setEnabled(!bError);
		pref_calendardeleteall.setEnabled(!bError);
		
		
		if (sCalendarConfig.isEmpty()) {	// okay
			if (bEnabled)
				prefscr_calendar.setSummary("calendar sync enabled");	
			else
				prefscr_calendar.setSummary("calendar sync disabled");	
		}
		else { // report status, error messages via separate toast..
			
			if (bError) {
				
				if (!bHasCalendarPermission()) {
					pres_calendar_permission.setTitle("Calendar Permission Missing");
					pres_calendar_permission.setSummary("tap to request app permission.\n(if unsuccessful please grant calendar permission via\n->Android Preferences\n->Apps\n->DutyDroid\n->Permissions)");
					pres_calendar_permission.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// The request result comes back in onRequestPermissionsResult, which does
						// not check request code 200 and simply re-runs the calendar set-up.
						String[] sPermissions = { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" };
							ActivityCompat.requestPermissions(Preferences.this, sPermissions, 200);
						return(false);
						}
					});
				}	
				else {
					pres_calendar_permission.setTitle("Error Detected:");
					pres_calendar_permission.setSummary(sCalendarConfig);
					pres_calendar_permission.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Toast.makeText(Preferences.this, "errror during calendar initialisation!", Toast.LENGTH_LONG).show();
							return(false);
						}
					});
				}
					
				prefscr_calendar.addPreference(pres_calendar_permission);	// only display if error!
				
			} // bError
			
			// The warning toast only appears when the user had sync on. The forced false below is
			// then what gets saved.
			if (bEnabled)
				Toast.makeText(this, sCalendarConfig, Toast.LENGTH_LONG).show();
			
			bEnabled = false;
		}				
		
		
		// save enabled
		pref_calendarenabled.setChecked(bEnabled);
		sp_editor.putBoolean("calendar_enabled", bEnabled);
		sp_editor.commit();
		
		// report filter
		boolean bFilterEnabled = savedData.getBoolean("calendar_filter", true);
		if (bFilterEnabled)
			pref_calendarfilter.setSummary("enabled: shows only relevant types (default)");
		else
			pref_calendarfilter.setSummary("disabled: shows all calendar types (advanced option)");
	} 
		
		
	/**
	 * Ignores the request code and the grant results and rebuilds the calendar list and status.
	 * setCalendar checks the permissions again itself, so a denial shows up as the permission
	 * entry.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
	 
	 {
			initCalendarListPreference();
	        setCalendar();
	 }
	
	/**
	 * Builds the calendar list from CalendarClass. Labels are display name plus a short type;
	 * values are the calendar name, or the display name if there is none. For a failed
	 * initialisation both arrays are left empty and an error summary is shown. The preselected
	 * position comes from iListPreferenceSelection, not from matching the stored name.
	 */
	void initCalendarListPreference() {
		
		CharSequence[] cseqDisplayNames = {};
		CharSequence[] cseqNames = {};
		
		myCal = new CalendarClass(this);
		if (myCal == null || myCal.iInit < 0) {
			pref_calendarselection.setSummary("error initialising calendars");
			pref_calendarselection.setEntries(cseqDisplayNames);
			pref_calendarselection.setEntryValues(cseqNames);
		}
		else {			
			ArrayList<LinkedHashMap<String, String>> cals = myCal.getGoogleCalendars();
						
			cseqDisplayNames = new CharSequence[ cals.size() ];
			cseqNames = new CharSequence[ cals.size() ];
			
			String sSelectedDisplayName = savedData.getString(CALSETUP_SELCAL_NAME,"");
			
			for (LinkedHashMap<String, String> cal : cals) {
				
				int i = cals.indexOf(cal);
				String sDisplayName = cal.get("calendar_displayName");
				String sName = cal.get("name");
				String sType = cal.get("account_type");
				
				// calendar name
				if (sName == null) sName = sDisplayName;
				
				// format type string..
				if (sType.equals("LOCAL"))
					sType = "local";			
				else if (sType.equals("com.google"))
					sType = "google";
				else if (sType.contains("exchange"))
					sType = "exchange";
				
				sDisplayName += "\n(type: " + sType + ")\n";
				
				// assign to summary array
				cseqDisplayNames[i] = sDisplayName;
				cseqNames[i] = sName;
				
			}
			
			pref_calendarselection.setEntries( cseqDisplayNames);
			pref_calendarselection.setEntryValues( cseqNames);
			
			if (cals.size() > 0)
				pref_calendarselection.setSummary("select one of the available calendars");
			else
				pref_calendarselection.setSummary("error: no calendars available");
			
			// Selection is restored only when a calendar is initialised and CalendarClass found it
			// in the list. The summary then shows the stored name from savedData.
			if (myCal.iInit > 0 && myCal.iListPreferenceSelection >= 0) {
				pref_calendarselection.setValueIndex(myCal.iListPreferenceSelection);
				pref_calendarselection.setSummary("selected: " + sSelectedDisplayName);
			}
			
						
		}
	}
	
	/**
	 * Shows the selected calendar's ID, names, account and time zone, and counts its events. Any
	 * exception during lookup or the queries replaces the text with the exception message instead
	 * of closing the screen.
	 */
	void showcalinfo () {
							
		String sInfo = "";
		
		try 
		{
			myCal = new CalendarClass(this);
			if (myCal.iInit < 0) sInfo = "Error accessing calendar. (init=" + myCal.iInit + ")";
			else
				if (myCal.iInit < 1) sInfo = "Error finding selected calendar. (init=" + myCal.iInit + ")";
				else {	// get details via cursor
					
					ArrayList<LinkedHashMap<String, String>> cals = myCal.getGoogleCalendars();
										
					if (myCal.iListPreferenceSelection < 0 || myCal.iListPreferenceSelection >= cals.size())
						sInfo = "Error catching calendar details";
					else
					{
						String sCalId = (String) cals.get(myCal.iListPreferenceSelection).get("_id");
						String sName = (String) cals.get(myCal.iListPreferenceSelection).get("name");
						String sDisplayName = (String) cals.get(myCal.iListPreferenceSelection).get("calendar_displayName");
						String sTimeZone = (String) cals.get(myCal.iListPreferenceSelection).get("calendar_timezone");
						String sAccountName = (String) cals.get(myCal.iListPreferenceSelection).get("account_name");
						String sAccountType = (String) cals.get(myCal.iListPreferenceSelection).get("account_type");
						
						sInfo = "ID: " + sCalId + "\nName: " + sName + "\nDisplayName: " + sDisplayName;
						sInfo += "\n\nAccount: " + sAccountName + "\nType: " + sAccountType;
						sInfo += "\nTimeZone: " + sTimeZone;
						sInfo += "\n";
						
						// count total and DutyDroid events
						String[] pc = new String[] { "_id", "title", "description" };
						String[] selArgsDroid = new String[] { String.valueOf(myCal.myCalId) , "%(DutyDroid%)" };
						String[] selArgsAll = new String[] { String.valueOf(myCal.myCalId) };
						
						String sDroid = "((calendar_id=?)AND(description LIKE ?))";						
						String sAll = "(calendar_id=?)";						
						
						
						Cursor cur2 = getContentResolver().query(myCal.uri_event, pc, sDroid, selArgsDroid, "_id ASC");				
						int iDroid = cur2.getCount();
						cur2.close();
						
						Cursor cur3 = getContentResolver().query(myCal.uri_event, pc, sAll, selArgsAll, "_id ASC");						
						int iAll = cur3.getCount();
						cur3.close();
						
						// get no of events		
						sInfo += "\nTotal Number of Entries: " + iAll;		
						sInfo += "\nNo of DutyDroid Entries: " + iDroid;		
					}
				}
			
		} catch (Exception e) {
			sInfo = "Caught Exception:\n" + e.toString();
			e.printStackTrace();
		}
			
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle("Calendar Info");
		builder.setMessage(sInfo);
		builder.setIcon(R.drawable.ic_event_note_black_36dp);		
		
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		builder.show();
								
	}
	
	/**
	 * Returns 1 on success and -1 on any failure: missing permission, failed initialisation, an
	 * event that could not be added, or a delete that did not remove exactly one entry. Each
	 * failure skips the later steps. It relies on myCal, which setCalendar assigns on the first
	 * setSummaries call in onCreate.
	 */
	@SuppressLint("MissingPermission")
	int caltest (boolean bShowResultDialog) {
		
		String sInit = "";
		int iTestOK = 1;
		
		if (!bHasCalendarPermission()) {
			sInit = "\ninitialising calendar..error:\n-> missing calendar permission";
			iTestOK = -1;
		}
		else {
			if (myCal.initialise() < 1) {
				sInit = "\ninitialising calendar..error:\n-> couldn't initialise calendar";
				iTestOK = -1;
			}
			else {
				
				sInit = "\ninitialising calendar..ok\nadding test event..";
				
				// add test event				
				Long lEventID = myCal.addTestEvent();
				if (lEventID == null) {
					iTestOK = -1;
					sInit += "error:\n-> couldn't add test event";
				}
				else 
				{
					sInit += "ok\ndeleting test event..";
					
					// delete test event
					int iDeletedEntries = myCal.deleteEvent(lEventID);						
					// Exactly one deleted row counts as success, so a test event that was not
					// found, or several matches, both count as failures.
					if (iDeletedEntries != 1) {
						iTestOK = -1;
						sInit += "error:\n-> couldn't delete test event";
					}
					else {
						sInit += "ok\n\n-> calendar test successful";
					}
				}
			}
			
		}
		
		if (bShowResultDialog) {
			// build dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAppCompatAlertDialogStyle);
			builder.setTitle("Calendar Test");
			builder.setMessage(sInit);
			
			if (iTestOK < 0)
				builder.setIcon(R.drawable.ic_event_busy_black_36dp);
			else builder.setIcon(R.drawable.ic_event_available_black_36dp);
			
			builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		}
																	
		return iTestOK;
	}
	
	/**
	 * As in the other confirmation dialogs here, the positive button cancels and the negative
	 * button starts the action, in this case the asynchronous SQL_Tools.RebuildAllEvents task.
	 */
	void calrebuild() {		
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle("Rebuild All Calendar Events");
		builder.setMessage("this will scan through the entire duty database and create/update respective calendar events for each database entry.\n\nNote: Use the 'Delete All Events' option first in case you have multiple calendar entries.\n\nAre you sure?");
		builder.setIcon(R.drawable.ic_create_black_36dp);
		
		builder.setPositiveButton("cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		
		builder.setNegativeButton("rebuild all", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// start rebuild task
		    	SQL_Tools.RebuildAllEvents rebuildAllCalendarEvents = new SQL_Tools.RebuildAllEvents(Preferences.this);
		    	rebuildAllCalendarEvents.execute();
		    	
		    	dialog.cancel();
		    	
		    }
		});
		
		builder.show();		
	}
	
	/**
	 * The confirmed delete runs as CalendarClass.DeleteAllEvents in the background. The dialog
	 * text says it selects events by the marker in their description.
	 */
	void caldeleteall() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle("Delete All Calendar Events");
		builder.setMessage("this will scan through the selected calendar an delete all entries which have been created by DutyDroid (identified by the '(DutyDroid ..)' suffix in the entrie's event description).\n\nAre you sure?");
		builder.setIcon(R.drawable.ic_delete_black_36dp);
		
		builder.setPositiveButton("cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		
		builder.setNegativeButton("delete all", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// start delete task
		    	new CalendarClass.DeleteAllEvents(Preferences.this).execute();
		    	
		    	dialog.cancel();
		    	
		    }
		});
		
		builder.show();		
	}
	
	/**
	 * Static so it can be called with any Context. It only explains the expected folder under
	 * external storage; the actual scan runs in RostersSQL.runRosterFilesImport after "import".
	 */
	static void rosterFileImport (final Context myCtx) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(myCtx, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle("Import Roster Files");
		String sFolder = Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/";			
		builder.setMessage("This function allows you to read-in and recover existing roster files (e.g. in case you reinstalled or moved the DutyDroid folder to a new device).\n\nThe files have to be placed into the standard folder: \n" + sFolder);
		builder.setIcon(R.drawable.ic_save_black_36dp);

		builder.setNegativeButton("import", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
		    	new RostersSQL(myCtx).runRosterFilesImport();			    	
			}
		});
		
		builder.setPositiveButton("cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		
		
		builder.show();	
		
	}
	
	/**
	 * Copies widget values from the default preferences into the savedData keys other components
	 * read, with the same defaults the widgets use. IDs are trimmed. Everything is written in a
	 * single commit, which also writes any puts still pending from listeners. Analytics user
	 * properties are updated last.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// save airline
		sp_editor.putString("sAirline", preferences.getString(PREF_AIRLINE, ""));
		
		String sNewURL = "";
		
		// Only the custom airline and the two server-list airlines keep a special server URL. For
		// every other airline, or for an empty or null choice, "" is stored.
		if (sAirline.equals(Activity_Main.ICAO_CUSTOM_XXX))
			sNewURL = sEtCustromUrl;
		else if (sAirline.equals(Activity_Main.ICAO_PAKISTAN_INT) || sAirline.equals(Activity_Main.ICAO_CONDOR))
			sNewURL = pref_airline_server_url.getValue();
		
		if ((sNewURL!= null) && (!sNewURL.isEmpty()))
			sp_editor.putString("sSpecialServerUrl", sNewURL);
		else sp_editor.putString("sSpecialServerUrl", "");
	
		// save airline login data (trimmed)
		sp_editor.putString("sPKNumber", preferences.getString(PREF_PK_NUMBER, "").trim());
		sp_editor.putString("sPortal_CrewID", preferences.getString(PREF_PORTAL_CREWID, "").trim());
		sp_editor.putString("sAIMS_CrewID", preferences.getString(PREF_AIMS_CREWID, "").trim());
		
		sp_editor.putBoolean("bUseEzyDirectLink", preferences.getBoolean(PREF_USE_EZYDIRECTLINK, true));
		sp_editor.putBoolean("bUseHttpsUrlCon", preferences.getBoolean(PREF_USE_HTTPSURLCON, false));
		sp_editor.putBoolean("bLiveUpdate", preferences.getBoolean(PREF_LIVE_UPDATE, false));
		
		// ecrew browser options
		sp_editor.putBoolean("ecrew_browser_usemobileview", preferences.getBoolean(PREF_USEMOBILEVIEW, true));
		
		// calendar
		sp_editor.putBoolean("calendar_export_abs", preferences.getBoolean(PREF_CALENDAR_EXPORT_ABS, false));
		sp_editor.putBoolean("calendar_export_cico", preferences.getBoolean(PREF_CALENDAR_EXPORT_CICO, false));
		sp_editor.putBoolean("calendar_export_hotel", preferences.getBoolean(PREF_CALENDAR_EXPORT_HOTEL, false));
		sp_editor.putBoolean("calendar_export_crew", preferences.getBoolean(PREF_CALENDAR_EXPORT_CREW, false));
		
		// duty view options
		sp_editor.putBoolean("airport_details_enabled", preferences.getBoolean(PREF_AIRPORT_DETAILS_ENABLED, false));
		sp_editor.putBoolean("airport_weather_enabled", preferences.getBoolean(PREF_AIRPORT_WEATHER_ENABLED, false));
				
		// notifications
		sp_editor.putBoolean("changesnotifi_enabled", preferences.getBoolean(PREF_CHANGES_NOTIF_ENABLED, true));
		sp_editor.putBoolean("msgsnotifi_enabled", preferences.getBoolean(PREF_MESSAGES_NOTIF_ENABLED, false));
		sp_editor.putBoolean("newrosterperiodnotifi_enabled", preferences.getBoolean(PREF_NEWROSTERPERIOD_NOTIF_ENABLED, false));		
		sp_editor.putString("notifications_sound", preferences.getString(PREF_NOTIFICATONSSOUND, "DEFAULT_SOUND"));
		
		// load roster pdf
		sp_editor.putBoolean(PREF_PDF_HISTORY_ENABLED, preferences.getBoolean(PREF_PDF_HISTORY_ENABLED, true));
		
		// save timeformat
		String[] sTimeFormatLines = getResources().getStringArray(R.array.pdf_print_timeformat_list);
		String[] sTimeFormatValues = getResources().getStringArray(R.array.pdf_print_timeformat);
		int iTimeFormatValue = -1;
		for (int i=0; i < sTimeFormatLines.length; i++) {
			if (sTimeFormatLines[i].equals(sPrintTimeFormat))
				iTimeFormatValue = Integer.parseInt(sTimeFormatValues[i]);
		}
		
		sp_editor.putInt("load_pdf_print_timeformat", iTimeFormatValue);
				
		sp_editor.putBoolean(PREF_PDF_RENDER_QUALITY_HIGH, preferences.getBoolean(PREF_PDF_RENDER_QUALITY_HIGH, true));
		sp_editor.putBoolean(PREF_PDF_LOAD_CREW_DETAILS, preferences.getBoolean(PREF_PDF_LOAD_CREW_DETAILS, false));
		sp_editor.putBoolean(PREF_PDF_LOAD_HOTEL_DETAILS, preferences.getBoolean(PREF_PDF_LOAD_HOTEL_DETAILS, false));
							
		// auto updates
		// schedule update period
		int iValue = Integer.parseInt(pref_update_period.getValue());
		sp_editor.putInt("autoupdate_period", iValue);
		int iValue2 = Integer.parseInt(pref_update_length.getValue());
		sp_editor.putInt("autoupdate_length", iValue2);
		sp_editor.putBoolean("autoupdate_enabled", preferences.getBoolean(PREF_AUTOUPDATE_ENABLED, false));
		sp_editor.putBoolean("autoupdate_details", preferences.getBoolean(PREF_AUTOUPDATE_DETAILS, false));

		// debug mode
		sp_editor.putBoolean("debug_mode_enabled", preferences.getBoolean(PREF_DEBUG_MODE, false));
					
		// calendar setup - selected calendar stored via selection change callback
		
		sp_editor.commit();
		
		FireBaseAnalyticTools.UpdateUserProperties(this);
	}
	
	/**
	 * On "export" it builds a file name from the prefix, a TimeTools timestamp and ".csv" in the
	 * DataBase folder under external storage, and hands a file URI to the asynchronous
	 * SQL_Tools.ExportDataBase task.
	 */
	private void exportdb(final Context myCtx) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(myCtx, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle("Export Duty Database");
		
		Environment.getExternalStorageDirectory().toString();
		builder.setMessage("This will save the entire duty database to a file (csv). You can use this file as a backup or import it on another device (e.g. if you switch to another device).\n\n### CAUTION: EXPERIMENTAL FEATURE");
		builder.setIcon(R.drawable.ic_save_black_36dp);
				
		builder.setNegativeButton("export", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// start export task
		    	
		    	// create csv file
		    	String sOutputFileName = "DutyDroid_DbExport_";
				String sOutputFolder =  Environment.getExternalStorageDirectory().toString() + "/DutyDroid/DataBase/";
				
				sOutputFileName += TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(new Date().getTime());
				sOutputFileName += ".csv";
				
				File outputFile = new File(sOutputFolder, sOutputFileName);
				Uri fileuri = Uri.fromFile(outputFile);
		    	
		    	SQL_Tools.ExportDataBase exportDutyDataBase = new SQL_Tools.ExportDataBase(Preferences.this, fileuri);
		    	exportDutyDataBase.execute();
		    }
		});
		
		builder.setPositiveButton("cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		
		
		builder.show();	
		
	}
	
	/**
	 * The dialog only starts a system file picker for text files, pointed at the database folder.
	 * The chosen file comes back in onActivityResult under REQ_CODE_CHOOSE_FILE_IMPORT_DB, where
	 * the import task starts.
	 */
	public void importdb (final Context myCtx) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(myCtx, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle("Import Duty Database");
		
		Environment.getExternalStorageDirectory().toString();
		builder.setMessage("This function allows you to import a previously saved database file (e.g. in case you reinstalled or moved to a new device).\n\nCaution: all current entries of your duty database will be deleted!\nAre you sure?\n\n### CAUTION: EXPERIMENTAL FEATURE\n### DB structure changed on 30.03.2018 and is not compatible with older backup files.");
		builder.setIcon(R.drawable.ic_save_black_36dp);
				
		builder.setNegativeButton("import", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// start import task
		    	
		    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		        String sFolder = Environment.getExternalStorageDirectory().getPath() + "/DutyDroid/DataBase/";
		        Uri uri = Uri.parse(sFolder);
		        intent.setDataAndType(uri, "text/*");
		        Intent chooser = Intent.createChooser(intent, "Choose db file");
		        startActivityForResult(chooser,REQ_CODE_CHOOSE_FILE_IMPORT_DB); 
		    }
		});
		
		builder.setPositiveButton("cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		
		
		builder.show();	
		
	}
	
	/**
	 * "save" copies the SQL database file and rejects a null, missing or empty result with a
	 * toast. A good file gets a second dialog that can share it. "load" opens a picker whose
	 * result is handled in onActivityResult under REQ_CODE_CHOOSE_FILE_LOAD_DB_FILE.
	 */
	public void saveloaddb (final Context myCtx) {
			
		AlertDialog.Builder builder = new AlertDialog.Builder(myCtx, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle("Save / Load Duty Database File");
			
		Environment.getExternalStorageDirectory().toString();
		builder.setMessage("This function saves or loads a copy of the duty database in the original android sql format.\n\nCaution: if a db file is loaded, all current entries of your duty database will be deleted!");
		builder.setIcon(R.drawable.ic_save_black_36dp);
					
		builder.setNegativeButton("save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				try {
					File outputFile = SQL_Tools.copyDutyDBtoFolder(Preferences.this);
					if (outputFile == null)
						Toast.makeText(getApplicationContext(), "error: output file == null", Toast.LENGTH_LONG).show();
					else if (!outputFile.exists())
						Toast.makeText(getApplicationContext(), "error: output file does not exist?!", Toast.LENGTH_LONG).show();
					else if (outputFile.length() == 0)
						Toast.makeText(getApplicationContext(), "error: output file is empty!", Toast.LENGTH_LONG).show();
					else {

						AlertDialog.Builder builder = new AlertDialog.Builder(myCtx, R.style.MyAppCompatAlertDialogStyle);
						builder.setTitle("SQL Database");
						builder.setMessage("file saved:\n" + outputFile.getAbsolutePath());
						builder.setIcon(R.drawable.ic_save_black_36dp);

						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

						builder.setNegativeButton("SHARE", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// FileProvider gives the receiving app a content URI. The
								// authority string must match a provider declared for the app,
								// otherwise getUriForFile throws.
								Uri sqlURI = FileProvider.getUriForFile(myCtx, "dutydroid.files.authority", outputFile);

								Intent emailIntent = new Intent(Intent.ACTION_SEND);
								emailIntent.setType("text/html");
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DutyDroid - sql file");
								emailIntent.putExtra(Intent.EXTRA_TEXT, "Attached the DutyDroid sql database.");
								emailIntent.putExtra(Intent.EXTRA_STREAM, sqlURI);
								myCtx.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
							}
						});
						builder.show();

					}

				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "caught IOException: " + e.getCause() + "\nMessage: " + e.getMessage(), Toast.LENGTH_LONG).show();

				}
	    		
		    }
		});
		
		builder.setNeutralButton("load", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				String sFolder = Environment.getExternalStorageDirectory().getPath() + "/DutyDroid/DataBase/";
				Uri uri = Uri.parse(sFolder);
				MimeTypeMap.getSingleton();
				intent.setDataAndType(uri, "application/*");
				Intent chooser = Intent.createChooser(intent, "Choose db file");
				startActivityForResult(chooser, REQ_CODE_CHOOSE_FILE_LOAD_DB_FILE);


				}
					
			});
		
			builder.setPositiveButton("cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		
		builder.show();	
			
	}

	/**
	 * A cancelled picker or a null intent is ignored for both request codes. Import runs as an
	 * asynchronous task. Loading copies the file right here, and the finally block shows either
	 * the error details or "file loaded".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case REQ_CODE_CHOOSE_FILE_IMPORT_DB: {
				if ((resultCode == RESULT_OK) && (data != null)) {

					Uri selectedfile = data.getData(); //The uri with the location of the file
					new SQL_Tools.ImportDataBase(this, selectedfile).execute();

				}
				break;
			}
			case REQ_CODE_CHOOSE_FILE_LOAD_DB_FILE: {
				if ((resultCode == RESULT_OK) && (data != null)) {

					Uri selectedfile = data.getData(); //The uri with the location of the file

					String sErrorMessage = "";
					try {
						SQL_Tools.copyDutyDBfromFolder(this, selectedfile);
					} catch (Exception e) {
						sErrorMessage += "\n\nError:\nMessage: " + e.getMessage() + "\nCause: " + e.getCause();
					} finally {
						if (!sErrorMessage.isEmpty())
							Toast.makeText(getApplicationContext(), "file could not be loaded." + sErrorMessage, Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getApplicationContext(), "file loaded", Toast.LENGTH_LONG).show();
					}

				}

				break;
			}
		}	// end switch

	}
	
/**
 * After confirmation it deletes all duty entries through SQL.deleteAll, closes the helper and
 * reports the returned row count.
 */
private void flushDuties(final Context myCtx) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(myCtx, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle("Flush Duty Database");
		builder.setMessage("This deletes all entries in the duty database. Are you sure?");
		builder.setIcon(R.drawable.ic_delete_black_36dp);
				
		builder.setNegativeButton("delete", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
				
		    	SQL sql = new SQL(Preferences.this);
				int i = sql.deleteAll();
				sql.close();
		    	Toast.makeText(getApplicationContext(), "deleted " + i + " entries.", Toast.LENGTH_LONG).show();
		    }
		});
		
		builder.setPositiveButton("cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		
		
		builder.show();
		
	}

/**
 * Same flow as flushDuties, but for the changes-tracker rows through SQL.deleteChangesTracker.
 */
private void flushChangesTracker(final Context myCtx) {
	
	AlertDialog.Builder builder = new AlertDialog.Builder(myCtx, R.style.MyAppCompatAlertDialogStyle);
	builder.setTitle("Flush Changes Tracker");
	builder.setMessage("This deletes all saved database entries of the Changes Tracker. Are you sure?");
	builder.setIcon(R.drawable.ic_delete_black_36dp);
			
	builder.setNegativeButton("delete", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
			
	    	SQL sql = new SQL(Preferences.this);
			int i = sql.deleteChangesTracker();
			sql.close();
	    	Toast.makeText(getApplicationContext(), "deleted " + i + " entries.", Toast.LENGTH_LONG).show();
	    }
	});
	
	builder.setPositiveButton("cancel", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	dialog.cancel();
	    }
	});
	
	
	builder.show();
	
}
	
	/**
	 * Lists widget IDs for both widget providers and writes a "checkWidget id" status into each
	 * one, drawn from its base layout. It then counts events from TimeTools.lToday to one year
	 * later, where 31536000000 ms is 365 days of 86400000 ms. The negative button asks StaticTools
	 * to refresh the widgets.
	 */
	private void checkWidget(final Context myCtx) {
				
		String sOutput = "";
		
		// get widgets
		ComponentName widgetComponent = new ComponentName(this, WidgetProvider.class.getName());
	    ComponentName widgetComponent2 = new ComponentName(this, WidgetProvider_Small.class.getName());
	    AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
	    
	    int[] widgetIds_new = widgetManager.getAppWidgetIds(widgetComponent);
	    int[] widgetIds_old = widgetManager.getAppWidgetIds(widgetComponent2);
	     
	    sOutput = "\u2022 found installed app widget(s):\n";
	    sOutput += "\t - new style: " + widgetIds_new.length + "\n";
	    sOutput += "\t - basic style: " + widgetIds_old.length;
	    
	    for (int widgetId : widgetIds_new) {
	        // get the appropriate layout
	        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout);
	        
	       	views.setTextViewText(R.id.tvWidgetStatus, "checkWidget id: " + widgetId);
	       	
	       	
	       	widgetManager.updateAppWidget(widgetId, views);
	       	sOutput += "\n\tnew style id: " + widgetId;
	    }
	    
		for (int widgetId : widgetIds_old) {
			// get the appropriate layout
			RemoteViews  views = new RemoteViews(this.getPackageName(), R.layout.widget_layout_small);

			views.setTextViewText(R.id.tvWidgetStatus, "checkWidget id: " + widgetId);

			widgetManager.updateAppWidget(widgetId, views);
			sOutput += "\n\tbasic style id: " + widgetId;
		}
		
		sOutput += "\n";

		// pending events for widget
		new TimeTools(this);
		SQL mSql = new SQL(this);	
		Long lStart = TimeTools.lToday;
		Long lEnd = TimeTools.lToday + 31536000000L; // one year ahead
		ArrayList<?> mEvents;
		mEvents = mSql.getEventList (lStart, lEnd);
		mSql.close();
		
		sOutput += "\n\u2022 found " + mEvents.size() + " future events to be displayed by the widget.";
		
		sOutput += "\n";

		
		AlertDialog.Builder builtResult = new AlertDialog.Builder(myCtx, R.style.MyAppCompatAlertDialogStyle);
		builtResult.setTitle("Widget Check");
		builtResult.setMessage(sOutput);
		builtResult.setIcon(R.drawable.ic_bug_report_black_36dp);
		
		builtResult.setPositiveButton("roger", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});	
		
		builtResult.setNegativeButton("refreshLastClause widget", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	StaticTools.refreshWidget(Preferences.this);
		    	Toast.makeText(Preferences.this, "reload command send to widget(s).", Toast.LENGTH_LONG).show();
		    }
		});
		
		builtResult.show();		 
	}
	
	private void disclaimer(final Context myCtx) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(myCtx, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle("DutyDroid - Disclaimer");
		builder.setMessage(R.string.text_agreement);
		builder.setIcon(R.drawable.ic_verified_user_black_36dp);
		
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		
		builder.show();		
	}
	
	/**
	 * The device ID and secure ID are read only on API 23 to 28 with READ_PHONE_STATE granted. On
	 * API 29 and later, or without the permission, an explanation is stored instead and sSecureID
	 * keeps its earlier value. The dialog is built in code: version, update statistics, a mail
	 * link and data-source credits.
	 */
	private void about(final Context myCtx) {
		
		int api_sdk_version = android.os.Build.VERSION.SDK_INT;
		boolean bHasPhoneStatePermission =
				(api_sdk_version > 22 && api_sdk_version < 29 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
		if (bHasPhoneStatePermission) {
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			sDeviceID = tm.getDeviceId();
			sSecureID = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		else {
			if (api_sdk_version >= 29)
				sDeviceID = "unable to read device id on this android version (" + android.os.Build.VERSION.CODENAME + ")";
			else
				sDeviceID = "missing app permission:\nREAD_PHONE_STATE";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAppCompatAlertDialogStyle);
		builder.setTitle("About");
		builder.setIcon(R.drawable.ic_adb_black_36dp);

		LinearLayout oLayout_dialog = new LinearLayout(this);
		oLayout_dialog.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		oLayout_dialog.setOrientation(LinearLayout.VERTICAL);
		oLayout_dialog.setPadding (20,0,20,0);

		ArrayList<String> superList = new ArrayList<String>();
		String sSuperUser = "";
		if (Activity_Main.DEBUG) superList.add("debug");
		if (Activity_Main.bSuperUser) superList.add("SuperUser: " + Activity_Main.sSuperUser);
		// The list's toString gives square brackets inside the braces, for example "{[debug]}".
		if (!superList.isEmpty()) sSuperUser = "\n" + "{" + superList.toString() + "}";
		
		int iRuns = savedData.getInt("iUpdateRuns", 0);
		int iOK = savedData.getInt("iUpdateSuccess", 0);
		int iFail = savedData.getInt("iUpdateFails", 0);
		savedData.getInt("iUpdatesSinceLastErrror", 0);

		String sVersion = "DutyDroid v" + StaticTools.getVersionString() + " (R" + Activity_Main.versionCode + ") \n" + sSuperUser;
		String sStats = "update runs: " + iRuns + "\n" + "success: " + iOK + ", failed: " + iFail;
		
		TextView tvVersion = new TextView(myCtx);
		tvVersion.setText(sVersion);
		tvVersion.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Subhead);
		tvVersion.setGravity(Gravity.LEFT);
		
		oLayout_dialog.addView(tvVersion);
		
		TextView tvCopyRight = new TextView(myCtx);
		tvCopyRight.setText("\u00a9 Alex Sample");
		tvCopyRight.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body1);
		tvCopyRight.setGravity(Gravity.LEFT);
		oLayout_dialog.addView(tvCopyRight);
		
		LinearLayout oLayout_Mail = new LinearLayout(myCtx);
		oLayout_Mail.setOrientation(LinearLayout.HORIZONTAL);
		oLayout_Mail.setLayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		oLayout_Mail.setPadding (0,40,0,20);
		oLayout_Mail.setGravity(Gravity.CENTER);
		
		ImageView imMail = new ImageView(myCtx);
		imMail.setImageResource(R.drawable.ic_markunread_mailbox_black_24dp);
		imMail.setPadding(0,0,20,0);
		imMail.setColorFilter(getResources().getColor(R.color.colorAccent)); // filter to change color
		oLayout_Mail.addView(imMail);
		
		TextView tvMail = new TextView(myCtx);
		tvMail.setText("support@app-feedback.example");
		tvMail.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Title);
		tvMail.setTextColor(myCtx.getResources().getColor(R.color.colorAccent));
		
		oLayout_Mail.addView(tvMail);
		
		tvVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iClickCounter++;
				
				if (iClickCounter > 10) {
					String sDeviceInfo = "";
					if ((sDeviceID != null) && !(sDeviceID.isEmpty()))
						sDeviceInfo = "DeviceID: " + sDeviceID;
					else
						sDeviceInfo = "Error reading DeviceID!";
					
					sDeviceInfo += "\n";
					if ((sSecureID != null) && !(sSecureID.isEmpty()))
						sDeviceInfo += "SecudeID: " + sSecureID;
					else
						sDeviceInfo += "Error reading SecudeID!";
					
					Toast.makeText(Preferences.this, sDeviceInfo, Toast.LENGTH_LONG).show();
				}
			}
		});

		// Opens a mail chooser with the support address, a subject naming the version and airline,
		// and a body ending in the version text and airline.
		oLayout_Mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String mailText = "\n\n\n---"
						+ "\n..using "
						+ sVersion + "\n"
						+ "Airline: " + sAirline;

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				String sShareText = "DutyDroid v" + StaticTools.getVersionString() + " (" + sAirline + ") | Please choose a subject!";
				emailIntent.setType("text/html");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-feedback.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, sShareText);
				emailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		});
		
		oLayout_dialog.addView(oLayout_Mail);
		
		TextView tvUpdateHeadline = new TextView(myCtx);
		tvUpdateHeadline.setText("App Stats:");
		tvUpdateHeadline.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body2);
		tvUpdateHeadline.setGravity(Gravity.LEFT);		
		tvUpdateHeadline.setPadding(0, 20, 0, 0);
		
		oLayout_dialog.addView(tvUpdateHeadline);
		
		TextView tvUpdateStats = new TextView(myCtx);
		tvUpdateStats.setText(sStats);
		tvUpdateStats.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body1);
		tvUpdateStats.setTextColor(myCtx.getResources().getColor(android.R.color.secondary_text_light));
		tvUpdateStats.setGravity(Gravity.LEFT);
		oLayout_dialog.addView(tvUpdateStats);
		
		String sCSVLicenseInfo = "Contains information from OpenFlights Airports Database, which is made available <a href=\"http://openflights.org/data.html\">here</a> under the Open Database License (ODbL).";
		
		TextView tvAirportHeadline = new TextView(myCtx);
		tvAirportHeadline.setText("Airport Database:");
		tvAirportHeadline.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body2);
		tvAirportHeadline.setGravity(Gravity.LEFT);		
		tvAirportHeadline.setPadding(0, 20, 0, 0);
		
		TextView tvAirport = new TextView(myCtx);
		tvAirport.setText(Html.fromHtml(sCSVLicenseInfo));
		tvAirport.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body1);
		tvAirport.setTextColor(myCtx.getResources().getColor(android.R.color.secondary_text_light));
		tvAirport.setGravity(Gravity.LEFT);
		// LinkMovementMethod makes the anchors parsed by Html.fromHtml clickable inside the
		// dialog.
		tvAirport.setMovementMethod(LinkMovementMethod.getInstance());
		
		oLayout_dialog.addView(tvAirportHeadline);
		oLayout_dialog.addView(tvAirport);
		
		TextView tvWeatherHeadline = new TextView(myCtx);
		tvWeatherHeadline.setText("Weather Information:");
		tvWeatherHeadline.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body2);
		tvWeatherHeadline.setGravity(Gravity.LEFT);		
		tvWeatherHeadline.setPadding(0, 20, 0, 0);
		
		oLayout_dialog.addView(tvWeatherHeadline);
		
		String sWeatherInfo = "All weather information is provided by <a href=\"http://aviationweather.gov/adds/metars/\">NOAA's National Weather Service</a>";
		
		TextView tvWeather = new TextView(myCtx);
		tvWeather.setText(Html.fromHtml(sWeatherInfo));
		tvWeather.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body1);
		tvWeather.setTextColor(myCtx.getResources().getColor(android.R.color.secondary_text_light));
		tvWeather.setGravity(Gravity.LEFT);
		tvWeather.setMovementMethod(LinkMovementMethod.getInstance());
		oLayout_dialog.addView(tvWeather);
		
		TextView tvLibHeadline = new TextView(myCtx);
		tvLibHeadline.setText("Libraries:");
		tvLibHeadline.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body2);
		tvLibHeadline.setGravity(Gravity.LEFT);		
		tvLibHeadline.setPadding(0, 20, 0, 0);
		
		oLayout_dialog.addView(tvLibHeadline);
		
		String sCSV_info = "\u2022 <a href=\"http://opencsv.sourceforge.net/project-info.html\">opencsv</a> under the <a href=\"http://opencsv.sourceforge.net/license.html\">Apache 2 License</a>";
		
		TextView tvCSV = new TextView(myCtx);
		tvCSV.setText(Html.fromHtml(sCSV_info));
		tvCSV.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body1);
		tvCSV.setTextColor(myCtx.getResources().getColor(android.R.color.secondary_text_light));
		tvCSV.setGravity(Gravity.LEFT);
		tvCSV.setMovementMethod(LinkMovementMethod.getInstance());		
		oLayout_dialog.addView(tvCSV);
		
		builder.setPositiveButton("roger", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
		
		builder.setView(oLayout_dialog);
		builder.show();		
		
	}
	
	/**
	 * Up to API 22 permissions are granted at install, so this is true. From API 23 both read and
	 * write calendar permission must be granted at runtime.
	 */
	boolean bHasCalendarPermission () {
		
		return (
			Build.VERSION.SDK_INT <= 22 ||
			(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
		);
		
	}
	
	/**
	 * Set by about() and shown by the version-tap listener inside it.
	 */
	String sDeviceID = "";
	String sSecureID = "";
	
	// google validation callback
	@Override
	public void onValidationFinished(int iLVL_response_a, String sLVL_response_a, String sLVL_response_c, int iLVL_response_b, boolean bExit_a) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pref_validation.setEnabled(true);
				setSummaries();
			}
		});
		
		
	}

	/**
	 * Superscript characters for the update log. The left and right parentheses and the minus
	 * build age tags such as "⁽⁻²⁾" in the status dialog.
	 */
	public static final String SUPERSCRIPT_ONE = "¹";
	public static final String SUPERSCRIPT_TWO = "²";
	public static final String SUPERSCRIPT_THREE = "³";
	public static final String SUPERSCRIPT_FOUR = "⁴";
	public static final String SUPERSCRIPT_FIVE = "⁵";
	public static final String SUPERSCRIPT_N = "ⁿ";
	public static final String SUPERSCRIPT_LEFT_PARENTHESIS = "⁽";
	public static final String SUPERSCRIPT_RIGHT_PARENTHESIS = "⁾";
	public static final String SUPERSCRIPT_MINUS = "⁻";
	public static final String SUPERSCRIPT_PLUS = "⁺";

	
}
