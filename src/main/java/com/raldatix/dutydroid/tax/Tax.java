/*
 * Builds a per-day tax evaluation of the stored duty events for one tax year and shows it as a
 * growing text log. Two dialogs save the options and the event selection to shared preferences.
 * The run button then starts the AsyncTask run, which loads the Pausch tables, reads the year's
 * events from SQL, sorts them into Day objects per calendar day, and groups the days into tours
 * that close when an AnkunftWohnung is found. Each day of each tour then gets its absence
 * duration, Spesen, Trinkgeld and Hinfahrt/Rückfahrt counts. All output goes to the shared sLog
 * string and to the alCsv rows that the export button passes on. The task's iProgress value drives
 * refreshDialog, so buttons lock while it runs and export unlocks only after it ends.
 */
package com.raldatix.dutydroid.tax;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.AirportInfo;
import com.raldatix.dutydroid.AirportsSQL_OpenFlights;
import com.raldatix.dutydroid.DataClass.EventData;
import com.raldatix.dutydroid.R;
import com.raldatix.dutydroid.SQL;
import com.raldatix.dutydroid.tax.DialogTaxOptions.ArbeitsWegData;
import com.raldatix.dutydroid.tax.TaxPauschData.PauschData;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;


/**
 * The activity is also the listener for both option dialogs, so their completion callbacks land
 * here and refresh the button states.
 */
public class Tax extends FragmentActivity implements DialogTaxOptions.OnCompleteListener, DialogEventSelection.OnCompleteListener {

    public final static String LOG_TAG = "TAX";
    Context mCtx;
    /**
     * Current processing phase; error() and caution() prefix every recorded message with it, and
     * onProgressUpdate shows it in tvStatus.
     */
    String PHASE = "INIT";
    String sLog = ""; // gather all output here for later output
    String sCaution = ""; // recorded cautions
    String sError = ""; //recorded errors

    final static String TAXESFOLDER = "/DutyDroid/Taxes/";
    final String sSpace = "   ";

    /**
     * Every option is read from the shared preferences file named by Activity_Main.PREFS_FILE,
     * which the option dialogs write to.
     */
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    /**
     * Export rows: the first entry is the header array, followed by one or more rows per evaluated
     * day and an all-null row between tours. It is rebuilt on each SORT TOURS phase and handed to
     * TaxExport.
     */
    ArrayList<String[]> alCsv = null;

    /**
     * PHASE values set at the end of a run; CANCELLED goes with progress -1 and FINISHED with
     * progress 100 and then 101.
     */
    final static String
            PHASE_FINISHED = "FINISHED",
            PHASE_CANCELLED = "CANCELLED";

    // from Dialog Tax Daten:
    final static String iTAXYEAR = "iTAXYEAR";
    /**
     * Preference keys under which the options dialog stores its values; loadSavedOptions reads
     * them back with fallback defaults.
     */
    final static String sHOMEBASE = "sHOMEBASE";
    final static String jARBEITSWEGDATA = "jARBEITSWEGDATA";
    final static String
            fFAHRSTRECKE = "fFAHRSTRECKE",
            iFAHRZEIT_HIN = "iFAHRZEIT_HIN",
            iFARZEIT_RUECK = "iFARZEIT_RUECK";
    final static String
            iZEIT_CI = "iZEIT_CI",
            iZEIT_CO = "iZEIT_CO",
            iTIMEZONE = "iTIMEZONE",
            fTRINKGELD_INLAND = "fTRINKGELD_INLAND",
            fTRINKGELD_AUSLAND = "fTRINKGELD_AUSLAND",
            bAUSWAERTSTAETIGKEIT = "bAUSWAERTSTAETIGKEIT",
            bAUSWAERTSWENNNOTACTIVEFROMHOMEBASE = "bAUSWAERTSWENNNOTACTIVEFROMHOMEBASE";
    /**
     * Completion flags read by refreshDialog to enable event selection and run, plus the JSON key
     * of the user-chosen events to skip, which sortEvents2CalendarDays reads.
     */
    final static String bTAXOPTIONSCOMPLETE = "bTAXOPTIONSCOMPLETE_", gsonSKIPSELECTEDEVENTS = "gsonSKIPSELECTEDEVENTS", bEVENTSELECTIONCOMPLETE = "bEVENTSELECTIONCOMPLETE_";
    // Programm parameters
    int iTaxYear;
    /**
     * Values of the saved iTIMEZONE option; init maps each to a sort and day time zone, and any
     * unknown value falls back to the station behaviour.
     */
    final static int
            iLOCAL_SATION = 0,
            iHOMEBASE = 1, // Heimatbasis
            iUTC = 2; // Universal Zeit
    AirportInfo myAirportInfo;
    TaxPauschData myTaxPauschData;
    TaxTools myTaxTools;
    TimeTools myTimeTools;
    AirportsSQL_OpenFlights myAirports;
    TimeZone tzUTC;
    ProgressBar progressBar;
    ScrollView svMain;
    Button bTaxRun, bTaxExport, bTaxOption, bEventSelection;
    TextView tvMain, tvStatus;
    static ArrayList<ArrayList<Day>> alTouren; // Diensttouren für's UI: Liste von Touren, die aus Liste von Tagen bestehen
    /**
     * Calendar days of the tax year in order, built by sortEvents2CalendarDays; days without
     * events are included, so the index is not the day of year.
     */
    ArrayList<Day> alDays;
    /**
     * Millisecond units used for all time arithmetic, e.g. 6 * lHour = 21,600,000 ms as the
     * long-rest limit.
     */
    static long lMinute = (1000 * 60), lHour = lMinute * 60;
    /**
     * Event types that are never evaluated; sortEvents2CalendarDays logs the last two as dubious
     * before dropping them.
     */
    static String[] sSkipEvents = new String[]{"ABS", "SICK", "??", "WARN EVENT"};
    ArrayList alSkipEvents;
    static Map<String, Map<String, int[]>> hmPausch; // Pauschdata


    /**
     * Home base and commute entries, ordered by lFrom, loaded from JSON; getCurAwd picks the entry
     * valid for a given date.
     */
    ArrayList<DialogTaxOptions.ArbeitsWegData> alArbeitsWegDaten = null;
    /**
     * Entry in use: set to the first entry on load, replaced per day while sorting tours, and
     * reset to the first entry before the analysis.
     */
    DialogTaxOptions.ArbeitsWegData curAwd = null;
    long lZeitCi = 0, lZeitCo = 0; // time in Milliseconds
    int iTimeZone = 0;
    /**
     * sortTimeZone decides how events are printed and which zone their days are counted in;
     * dayTimeZone is the zone of every Day and of the home-time checks; tzDevice is declared but
     * not set in this class.
     */
    TimeZone sortTimeZone = null, dayTimeZone = null, tzHomeBase = null, // computed from iTimeZone
            tzDevice;
    String sTimeZoneDef = "n/a"; // log which timezone was used for computing alDays
    /**
     * Defaults used until loadSavedOptions overwrites them with the saved values or the same
     * default amounts.
     */
    float fTrinkGeldInland = (float) 3.60,
            fTrinkGeldAusland = (float) 5.50;
    //--- status values
    long lRestTimeBetweenEvents = 6 * lHour;
    /**
     * When true, every AnkunftWohnung counts a Rückfahrt; otherwise
     * bAuswartsWennNotActiveFromHomebase decides.
     */
    boolean bAuswaertsTaetigkeit = false; // default: auswärtstätigkeit only for outbound trips
    boolean bAuswartsWennNotActiveFromHomebase = false;
    //--------------------

    DecimalFormat dfEuro, dfFahrstrecke, dfTimeDiff;
    /**
     * Current background task; a new instance is created for every run, so the run button can
     * start again after a cancel or finish.
     */
    run myRun = null;
    /**
     * Cleared by the scroll listener when the user scrolls up, so new log output does not pull the
     * view back down.
     */
    boolean bAutoScroll = true;

    /**
     * Wires the four buttons. Options and event selection open dialog fragments, run toggles
     * between starting and cancelling the task, and export opens TaxExport with the CSV rows.
     */
    @Override
    public void onCreate(Bundle bundle) {

        // Kept so that the anonymous listeners and the background task can reach the activity as a
        // Context.
        mCtx = this;
        super.onCreate(bundle);
        setTitle("DutyDroid Tax");
        setContentView(R.layout.tax);


        savedData = getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();

        tvMain = (TextView) findViewById(R.id.tvTaxMain);
        tvMain.setTypeface(Typeface.MONOSPACE); // make it monospace!!
        svMain = (ScrollView) findViewById(R.id.svTaxMain);

        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvStatus.setVisibility(View.GONE);
        // get the reference of progressbar and initialize to invisible
        progressBar = (ProgressBar) findViewById(R.id.pbProgress);
        progressBar.setVisibility(View.GONE);

        bTaxOption = (Button) findViewById(R.id.bTaxOption);
        bEventSelection = (Button) findViewById(R.id.bEventSelection);
        bTaxRun = (Button) findViewById(R.id.bTaxRun);
        bTaxExport = (Button) findViewById(R.id.bTaxExport);


        // The scroll listener API needs Android 6.0 or later; on older devices bAutoScroll stays
        // true and the log always scrolls down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            svMain.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // auto scroll only while the view is scrolled to the bottom
                    int diff = (svMain.getChildAt(svMain.getChildCount() - 1)
                            .getBottom() - (svMain.getHeight() + svMain
                            .getScrollY()));
                    // diff is the distance between the last child's bottom and the visible bottom
                    // edge; it is zero only when the view is scrolled fully down.
                    bAutoScroll = (diff == 0);
                }
            });
        }

        bTaxOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                FragmentManager fm = getSupportFragmentManager();
                DialogTaxOptions df = new DialogTaxOptions(); // create object for tax options dialog
                df.show(fm, "TaxOptions"); // show Dialog
            }
        });

        bEventSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                FragmentManager fm = getSupportFragmentManager();
                DialogEventSelection df = new DialogEventSelection(); // create object for event selection dialog
                df.show(fm, "TaxEventSelection"); // show Dialog
            }
        });

        bTaxRun.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A run that reached progress 100 or more, or was cancelled, no longer counts as
                // running, so the click starts a fresh task instead.
                if (myRun != null && myRun.isRunning()) { // cancel currently running Run
                    myRun.cancelRun();
                    myRun = null;
                } else {
                    myRun = new run();
                    myRun.execute(); // execute asynch task
                }
                // Updates the label to "cancel" or "run" right away instead of waiting for the
                // task's first progress update.
                refreshDialog();
            }
        });

        bTaxExport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // alTouren is static, so tours from an earlier run in this process also allow
                // export; the debug flag allows it even with no tours.
                if ((alTouren != null && !alTouren.isEmpty()) || Activity_Main.DEBUG) {
                    Intent taxExportIntent = new Intent(mCtx, TaxExport.class);
                    // Passes the whole row list as an extra, together with the year used for the
                    // evaluation.
                    taxExportIntent.putExtra("alCsv", alCsv);
                    taxExportIntent.putExtra("iTaxYear", iTaxYear);
                    startActivity(taxExportIntent);
                } else
                    Snackbar.make(bTaxExport, "no data to export", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
            }
        });

        // Appends the intro text to whatever the layout already put into tvMain.
        String sWelcome = "" + tvMain.getText();
        sWelcome += "April 2020: 1st test release version\n";
        sWelcome += "\nDutyDroid Tax erstellt eine Dienstplanauswertung anhand der gespeicherten Dienstereignisse für eure Steuererklärung. " +
                "Dabei werden Verpflegungsmehraufwendungen, Trinkgelder für Hotelübernachtungen und Fahrtkosten berechnet.";
        sWelcome += "\nIm Anschluss kann das Ergebnis in ein Google Sheet exportiert werden. " +
                "Hier können letzte Änderungen manuell vorgenommen werden und es ist ein Konvertieren in gängige Tabellenformate wie z.B. .xlsx möglich.";
        tvMain.setText(sWelcome);

    }// END CREATE

    /**
     * Runs refreshDialog again when the activity returns to the foreground, because dialog results
     * or task state may have changed meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshDialog();
    }

    /**
     * Clears the accumulated log, since it reflected the options before this change.
     */
    @Override
    public void onDialogTaxOptionsComplete() {
        refreshDialog();
        sLog = "";
        tvMain.setText("options saved");
    }

    @Override
    public void onDialogEventSelectionComplete() {
        refreshDialog();
    }

    /**
     * Derives every button state from the saved completion flags and the current task. The chain
     * is options, then event selection, then run, then export, and each step is enabled only once
     * the one before it is complete.
     */
    void refreshDialog() // Call after Dialog Return
    {
        boolean bOptionsComplete = savedData.getBoolean(bTAXOPTIONSCOMPLETE, false); // default: not yet set or completed
        boolean bSelection = savedData.getBoolean(bEVENTSELECTIONCOMPLETE, false);
        boolean bRunning = (myRun != null && myRun.isRunning());
        boolean bCancelled = (myRun != null && myRun.bCancelled);
        // Progress above 100 is reached only by the final setPhase(PHASE_FINISHED, 101), so export
        // stays locked at 100 until the closing summary has been logged.
        boolean bExportable = ((myRun != null && !bRunning && !bCancelled && myRun.iProgress > 100) && // only if finished, not if cancelled
                (alCsv != null && alCsv.size() > 0));


        // While running, only the run button (labelled cancel) stays enabled, and only until a
        // cancel has been requested.
        if (bRunning) {
            bTaxOption.setEnabled(false);
            bEventSelection.setEnabled(false);
            bTaxRun.setText("cancel");
            bTaxRun.setEnabled(!bCancelled);
            bTaxExport.setEnabled(false);

        } else {
            bTaxOption.setEnabled(true);
            // Event selection is locked until the options have been saved once.
            bEventSelection.setEnabled(bOptionsComplete);
            bTaxRun.setText("run");
            bTaxRun.setEnabled(bSelection);
            bTaxExport.setEnabled(bSelection && bExportable);
        }
    }

    /**
     * Runs on the background thread at the start of each run. It creates the helper objects and
     * resolves the time-zone setting into sortTimeZone and dayTimeZone.
     */
    void init() {

        myTaxPauschData = new TaxPauschData(this);
        myTaxTools = new TaxTools();
        myTimeTools = new TimeTools(this);
        myAirports = new AirportsSQL_OpenFlights(this); // airport codes and countries from openflights
        myAirportInfo = new AirportInfo(this); // airport details
        tzUTC = TimeZone.getTimeZone("UTC");

        // Must come before the lines below: it sets curAwd, whose sHomeBase gives tzHomeBase, and
        // iTimeZone, which the switch reads.
        loadSavedOptions();

        // Resets tzHomeBase to the first entry's home base, because loadSavedOptions leaves it at
        // the last entry's zone after its logging loop.
        tzHomeBase = myAirportInfo.getAirportTimeZone(curAwd.sHomeBase);

        alSkipEvents = new ArrayList<String>(Arrays.asList(sSkipEvents)); // convert arrays to arraylist via Arrays

        // Example: iHOMEBASE with a home base in Frankfurt makes both zones Europe/Berlin. Events
        // are then printed and assigned to days by that zone, even for flights that land in
        // another zone.
        switch (iTimeZone) {

            // Sort Time Zone: local or home base
            // Day Time Zone: local or home base
            case iLOCAL_SATION:
            default:
                // A null sortTimeZone makes getApplicableEventTimeZone take each event's own start
                // or end zone, while Day objects still use the home-base zone.
                sortTimeZone = null; // set per event
                dayTimeZone = tzHomeBase;
                sTimeZoneDef = "lokal";
                log("TimeZone setting: STATION");
                break;
            case iHOMEBASE:
                sortTimeZone = tzHomeBase;
                dayTimeZone = tzHomeBase; // dayTime and sortTime is based on home base != (arrivalTZ or depTZ)
                sTimeZoneDef = tzHomeBase.getID();
                log("TimeZone setting: BASE (" + sortTimeZone.getDisplayName() + ")");
                break;
            case iUTC:
                sortTimeZone = tzUTC;
                dayTimeZone = tzUTC;
                sTimeZoneDef = tzHomeBase.getID();
                log("TimeZone setting: UTC (" + sortTimeZone.getDisplayName() + ")");
                break;
        }

        // Define number formates
        dfEuro = new DecimalFormat("0" + "." + "0" + "0");
        // dfEuro prints two decimals, e.g. 3.6 as "3.60", and dfFahrstrecke prints one; both use
        // the default locale's decimal separator.
        dfFahrstrecke = new DecimalFormat("0" + "." + "0");
        // Positive and negative patterns with one optional decimal, e.g. 2.0 gives "(+2)" and -5.5
        // gives "(-5.5)".
        dfTimeDiff = new DecimalFormat("(+0" + "." + "#);(-0" + "." + "#)");

    } //END INIT

    /**
     * Reads all saved options into fields and logs them. It returns false only when no ArbeitsWeg
     * JSON is stored, and then leaves alArbeitsWegDaten and curAwd null.
     */
    boolean loadSavedOptions() {

        log("loading saved tax options..");
        // Falls back to a fixed default year when none has been saved.
        iTaxYear = savedData.getInt(iTAXYEAR, 2019);
        iTimeZone = savedData.getInt(iTIMEZONE, 0);
        log("Tax Year: " + iTaxYear);


        boolean bSuccess = true;
        String sJSON = "";
        // load Arbeitsweg data from preferences
        sJSON = savedData.getString(jARBEITSWEGDATA, "");
        if (!sJSON.isEmpty()) {
            Type typeAlArbeitsWegData = new TypeToken<ArrayList<DialogTaxOptions.ArbeitsWegData>>() {
            }.getType();

            // Gson needs the TypeToken to build the list with ArbeitsWegData elements instead of
            // untyped maps.
            alArbeitsWegDaten = new Gson().fromJson(sJSON, typeAlArbeitsWegData);
            log("Arbeitsweg Daten:");
            ArbeitsWegData awd;
            for (int i = 0; i <= alArbeitsWegDaten.size() - 1; i++) {
                awd = alArbeitsWegDaten.get(i);
                String sFrom = TimeTools.s_Long2ddMMyyyy(awd.lFrom, tzUTC);
                String sDistanz = new DecimalFormat("0.0").format(awd.fFahrStrecke);
                // Used here only to print each entry's zone name; init sets tzHomeBase again
                // afterwards.
                tzHomeBase = myAirportInfo.getAirportTimeZone(awd.sHomeBase);
                log("ab " + sFrom + ": HomeBase: " + awd.sHomeBase + " (" + tzHomeBase.getDisplayName() + ")");
                log("Distanz: " + sDistanz + " km, Fahrzeit Hinweg: " + awd.iFahrZeitHin + " min, Fahrzeit Rückweg: " + awd.iFahrZeitRueck + " min");
            }
            // The first entry is the start value; getCurAwd later switches entries by date.
            curAwd = alArbeitsWegDaten.get(0); // start with first element
        } else {
            log("error loading ArbeitsWeg Daten. Please Check Options Dialog");
            bSuccess = false;
        }


        //Time Settings
        lZeitCi = savedData.getInt(iZEIT_CI, 40) * lMinute; // Zeit vor dem Abflug
        // Check-in and check-out margins are saved as minutes and converted to milliseconds here,
        // e.g. the default 30 gives 1,800,000 ms.
        lZeitCo = savedData.getInt(iZEIT_CO, 30) * lMinute; // Zeit nach der Landung
        // Trinkgeld
        fTrinkGeldInland = savedData.getFloat(fTRINKGELD_INLAND, 3.6f);
        fTrinkGeldAusland = savedData.getFloat(fTRINKGELD_AUSLAND, 5.5f);
        // Auswärtstätigkeit
        bAuswaertsTaetigkeit = savedData.getBoolean(bAUSWAERTSTAETIGKEIT, false);
        bAuswartsWennNotActiveFromHomebase = savedData.getBoolean(bAUSWAERTSWENNNOTACTIVEFROMHOMEBASE, false);

        log("Zeit Check-In: " + lZeitCi / lMinute + " min , Check-Out: " + lZeitCo / lMinute + " min");
        log("Trinkgeld Inland: " + fTrinkGeldInland + " €, Ausland: " + fTrinkGeldAusland + " €");
        log("Auswärtstätigkeit: " + bAuswaertsTaetigkeit);
        log("Auswärtstätigkeit wenn nicht aktiv von HomeBase: " + bAuswartsWennNotActiveFromHomebase);

        // The result is not checked by init.
        return bSuccess; // return error status
    }

    /**
     * Closes both airport database helpers; the background task calls it in its finally block, so
     * each run opens and closes them once.
     */
    void cleanUp() {
        myAirports.close(); // close SQL connection to openflights database
        myAirportInfo.close();
    }

    // -----------------------------------------------------------------
    // -----------------------------------------------------------------
    // -----------------------------------------------------------------

    void scrollDown()
    {
        // Posted to the view's queue, so the scroll happens after the new text has been laid out.
        if (bAutoScroll) {
            svMain.post(new Runnable() {
                public void run() {
                    svMain.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Chooses the zone used to split an event into calendar days. In UTC or home-base mode it is
     * the fixed sortTimeZone; in station mode it is the event's end zone for the arrival side,
     * otherwise its start zone, and the home-base zone when neither is known.
     */
    TimeZone getApplicableEventTimeZone(EventData curEvent, boolean bArrival) {

        TimeZone tz;

        if (iTimeZone == iUTC || iTimeZone == iHOMEBASE)
            tz = sortTimeZone;
        else { // TimeZone: STATION
            if (bArrival && curEvent.tzEnd != null)
                tz = curEvent.tzEnd;
            else
            if (curEvent.tzStart != null)
                tz = curEvent.tzStart;
            else
                tz = tzHomeBase;
        }

        return tz;
    }

    /**
     * Returns the entry whose lFrom is the latest one not after lDate. Example: entries from
     * January, March and July with a date in May. At i=0, the March entry is not later, so the
     * index becomes 1; at i=1, the July entry is later, so the loop stops and entry 1 is returned.
     */
    ArbeitsWegData getCurAwd(long lDate) {

        ArbeitsWegData awd;
        int iSelectedIndex = 0;

        // Starts at the second entry; the first entry's lFrom is never compared, so dates before
        // it still get entry 0.
        for (int i = 0; i <= alArbeitsWegDaten.size() - 2; i++) { // (!) compare against the following element
            awd = alArbeitsWegDaten.get(i + 1);
            if (awd.lFrom > lDate)
                break;

            iSelectedIndex = i + 1;
        }

        // With a single entry the loop does not run and that entry is always returned.
        return alArbeitsWegDaten.get(iSelectedIndex);
    }

    /**
     * Same selection as getCurAwd(long), applied to the start of day iDayOfYear of iTaxYear in
     * UTC, so entries from different years are told apart.
     */
    ArbeitsWegData getCurAwd(int iDayOfYear) {

        ArbeitsWegData awd;
        int iSelectedIndex = 0;
        // Builds midnight UTC of the given day in iTaxYear, e.g. day 32 gives 1 February, which is
        // then compared like the long variant.
        Calendar calDay = Calendar.getInstance(tzUTC);
        calDay.setTimeInMillis(0L);
        calDay.set(Calendar.YEAR, iTaxYear);
        calDay.set(Calendar.DAY_OF_YEAR, iDayOfYear);
        long lDate = calDay.getTimeInMillis();

        for (int i = 0; i <= alArbeitsWegDaten.size() - 2; i++) { // (!) compare against the following element
            awd = alArbeitsWegDaten.get(i + 1);
            if (awd.lFrom > lDate)
                break;

            iSelectedIndex = i + 1;
        }

        return alArbeitsWegDaten.get(iSelectedIndex);
    }


    /**
     * Sorts the year's events into a list of Day objects, one per calendar day from day 1 on. It
     * skips unwanted events, inserts empty days for gaps, and copies an event that crosses
     * midnight onto its arrival day. If the last location is not the home base, it fills the rest
     * of the year with empty days.
     */
    private ArrayList<Day> sortEvents2CalendarDays(ArrayList<EventData> alEventData) {


        // All Day objects of this pass share the day zone fixed by init; only the event's own day
        // numbers use per-event zones.
        TimeZone tzDay = dayTimeZone; // "current" timezone to compare start and end date of event
        String sEventLocation = "";

        // setting up initial Day 1
        Day curDay = new Day(1, tzDay);
        // Also assigned to the field, so later phases can read the same list.
        alDays = new ArrayList<Day>();

        // Day number of curDay; events are attached to it until one departs on a later day.
        int iOldDay = 1; // keep this to add end an day

        String sJson = savedData.getString(gsonSKIPSELECTEDEVENTS, "");
        Gson gson = new Gson();
        // Parsed as a raw TreeMap keyed by event type, with lists of details as values; the null
        // check covers the case when no selection is stored.
        TreeMap<String, ArrayList<String>> tmpSkipSelectedEvents = gson.fromJson(sJson, TreeMap.class);

        for (int i = 0; i < alEventData.size(); i++) {

            boolean bIgnoreEvent;
            EventData ed = alEventData.get(i);

            boolean bIsTypeSkipped = alSkipEvents.contains(ed.sType);
            // Hotel events are dropped by type: "HTL" or "H" followed by one or two digits, such
            // as "H7" or "H12".
            boolean bIsHotel = (ed.sType.equals("HTL") || ed.sType.matches("H\\d{1,2}"));
            // A user-chosen skip needs both the type and the exact details text to match a stored
            // entry.
            boolean bSelectedSkipEvent = (tmpSkipSelectedEvents != null &&
                    tmpSkipSelectedEvents.containsKey(ed.sType) &&
                    tmpSkipSelectedEvents.get(ed.sType).contains(ed.sDetails));

            bIgnoreEvent = (bIsTypeSkipped || bSelectedSkipEvent || bIsHotel);

            if (bIgnoreEvent) {
                if (ed.sType.equals("??") || ed.sType.equals("WARN EVENT"))
                    log("skipping dubious event: " + ed.toString());
                continue; // ignore happens here
            }

            // Departure and arrival may fall on different days in different zones, so each side
            // gets its own zone from the setting.
            TimeZone tzDep = getApplicableEventTimeZone(ed,false);
            TimeZone tzArr = getApplicableEventTimeZone(ed, true);


            Calendar calDep = Calendar.getInstance(tzDep);
            calDep.setTimeInMillis(ed.lDepTime);
            int iDayDep = calDep.get(Calendar.DAY_OF_YEAR);
            int iYearDep = calDep.get(Calendar.YEAR);
            String sDateDep = TimeTools.s_Long2ddMMyyyyHHmm(ed.lDepTime, tzDep);

            Calendar calArr = Calendar.getInstance(tzArr);
            // Events without an arrival time are treated as ending on their departure day.
            int iDayArr = iDayDep;
            int iYearArr = iYearDep;
            // Example: a flight leaving 22:30 and landing 02:10 on the next day gives iDayArr =
            // iDayDep + 1, so bDayBreak becomes true below.
            if (ed.lArrTime > 0) {
                calArr.setTimeInMillis(ed.lArrTime);
                iDayArr = calArr.get(Calendar.DAY_OF_YEAR);
                iYearArr = calArr.get(Calendar.YEAR);
                String sDateArr = TimeTools.s_Long2ddMMyyyyHHmm(ed.lArrTime, tzArr);
            }

            // --- DATE BREAK: day was changed (depDate to arrDate)
            ed.bDayBreak = (iDayArr > iDayDep || iYearArr > iYearDep);

            // ---NEW DAY: add days up to the departure day of this event
            ed.bNewDay = false;
            // Closes curDay and opens one Day per step. For example, with curDay on day 3 and the
            // next departure on day 6, days 3, 4 and 5 are added and day 6 becomes curDay. Events
            // from the previous year do not advance the day, so they stay on day 1.
            while (iYearDep == iTaxYear && iDayDep > iOldDay) {
                alDays.add(curDay); // add current day from previous loop

                iOldDay += 1;
                curDay = new Day(iOldDay, tzDay);
                ed.bNewDay = true;
            }
            // Events departing after the tax year end the loop; the query range may include them.
            if (iYearDep > iTaxYear) break;

            curDay.addEvent(ed);
            // Remembers the last known place, preferring the arrival place; it decides the
            // trailing layover days after the loop.
            if (!ed.sArrPlace.isEmpty())
                sEventLocation = ed.sArrPlace;
            else if (!ed.sDepPlace.isEmpty())
                sEventLocation = ed.sDepPlace;

            // DAYBREAK: continue the event on the arrival day, if it is within the tax year
            if (iYearArr == iTaxYear && iDayArr > iOldDay) {
                // Closes the departure day and adds empty days up to the day before arrival, so
                // alDays stays continuous.
                alDays.add(curDay); // add current day from previous loop
                // For example, departing on day 10 and arriving on day 12 adds day 10 and an empty
                // day 11 here, and day 12 then starts with the copy.
                while (iOldDay + 1 < iDayArr) { // add empty days in between
                    iOldDay += 1;
                    alDays.add(new Day(iOldDay, tzDay));
                }
                // curDay and iOldDay jump to the arrival day, so later events on that day are
                // added to it and not to a new Day.
                curDay = new Day(iDayArr, tzDay); // create newDay
                iOldDay = iDayArr;
                // add a copy of the event to the arrival day, marked as new day without departure time
                EventData edTmp = new EventData(
                        ed._id,
                        ed.sStar,
                        ed.lEventDateLcl,
                        ed.lEventStartDateLcl,
                        ed.lEventEndDateLcl,
                        ed.tzStart,
                        ed.tzEnd,
                        ed.bAllDay,
                        ed.bNewDay,
                        ed.bDayBreak,
                        ed.sType,
                        ed.sDetails,
                        ed.sReq,
                        ed.sRank,
                        ed.sDepPlace,
                        ed.lDepTime,
                        ed.sArrPlace,
                        ed.lArrTime,
                        ed.sReg,
                        ed.sAC,
                        ed.sBH,
                        ed.sRemark,
                        ed.sInfo,
                        ed.lTimestamp,
                        ed.lTimecreated,
                        ed.lTimemodified,
                        ed.lEventID,
                        ed.sTracker
                );
                // The copy takes the event's end date as its date and start, and lDepTime -1 marks
                // it as having no departure on this day.
                edTmp.lEventDateLcl = ed.lEventEndDateLcl;
                edTmp.lEventStartDateLcl = ed.lEventEndDateLcl;
                edTmp.lDepTime = -1L;
                edTmp.bDayBreak = false;
                // bDayBreak is cleared on the copy so the tour pass does not count its arrival
                // side a second time on this day.
                edTmp.bNewDay = true;
                curDay.addEvent(edTmp);
            }
        } // END OF LOOP TO RECEIVE CALENDAR DAYS   --------------------------------------------------
        // The final day is added only if it holds events; a day already added inside the loop is
        // not added again here.
        if (!curDay.alDayEvents.isEmpty()) alDays.add(curDay); // add last day if it has events

        // now adding all blank days from the last working day till the end of the year
        int maxDOY = curDay.cal.getActualMaximum(Calendar.DAY_OF_YEAR);
        // Only a year that ends away from the home base gets the remaining days, up to 365 or 366,
        // added as empty layover days.
        if (!sEventLocation.equals(getCurAwd(iOldDay).sHomeBase)) {
            for (int i = (iOldDay + 1); i <= maxDOY; i++) {
                curDay = new Day(i, tzDay); // create newDay
                alDays.add(curDay);
                log("adding " + sEventLocation + " layover day " + curDay.cal.get(Calendar.DAY_OF_YEAR));
            }
        }

        // The count includes empty gap and layover days.
        log("pupulated days with events: " + alDays.size());
        return alDays;

    }

    /**
     * Static access to the tours of the most recent run for other classes; it stays null until a
     * run reaches SORT TOURS.
     */
    static ArrayList<ArrayList<Day>> getAlTouren() {
        return alTouren;
    }

    /**
     * Records the message under the current phase and throws, which ends doInBackground in its
     * RuntimeException handler. There sError is replaced by the exception message, which is this
     * accumulated text.
     */
    public void error(String sError) throws RuntimeException {
        if (!this.sError.isEmpty()) this.sError += "\n";
        this.sError += (PHASE + "> " + sError);
        log("ERROR:\n" + sError);
        throw new RuntimeException(this.sError);
    }

    /**
     * Only records and logs the message; processing continues. All cautions are printed together
     * at the end of a finished run.
     */
    public void caution(String sCaution) {

        if (!this.sCaution.isEmpty()) this.sCaution += "\n";
        this.sCaution += (PHASE + "> " + sCaution);
        log("CAUTION:\n" + sCaution);
    }

    /**
     * Called from the UI thread and the background task, so it is synchronized. Every entry also
     * goes to the app-wide log under LOG_TAG.
     */
    public synchronized void log(String sLog) {

        if (!this.sLog.isEmpty()) this.sLog += "\n";
        this.sLog += (sLog);
        Activity_Main.writelog(LOG_TAG, sLog);
    }

    // -----------------------------------------------------------------
    // -----------------------------------------------------------------
    // -----------------------------------------------------------------

    final class Day {

        /**
         * Set to this Day's date in tzDay: after setTimeInMillis(0) only year and day of year are
         * changed, so the time of day is the epoch's wall time in that zone; only the date part is
         * read.
         */
        Calendar cal;
        /**
         * Pairs of {VerlassenWohnung, AnkunftWohnung} times, one per stay away within the day; a
         * value of 0 means that side is not on this day.
         */
        ArrayList<long[]> alVerlassenAnkunftWohung = new ArrayList<long[]>();
        /**
         * Working values for one stay. The tour sort sets them, the analysis moves them into
         * alVerlassenAnkunftWohung and zeroes them again, and lDauerAbwesenheit sums the absence
         * over all pairs.
         */
        long lVerlassenWohnung = 0,
                lAnkunftWohnung = 0,
                lDauerAbwesenheit = 0;
        /**
         * Flags set by the tour sort (overnight, abroad, multi-day, active from home base) and by
         * the analysis (bAnOderAbreise), which pick the Spesen rate and the Trinkgeld.
         */
        boolean bUebernachtung = false,
                bUebernachtungAusland = false,
                bMehrtaegig = false,
                bAnOderAbreise = false,
                bActiveFromHomeBase = false, // active duty (GND/FLT) departing from home base
                bAusland = false; // -> AuslandTag
        /**
         * Last place at the end of the day, last foreign place, and the place whose Pausch data
         * sets the Spesen; the analysis picks sSpesenOrt from the first two.
         */
        String sLetzerOrt24h = "", sLetzerOrtAusland = "", sSpesenOrt = "";
        PauschData pauchData = null;
        float fSpesen = 0, fTrinkgeld = 0;
        ArrayList<EventData> alDayEvents;
        /**
         * Distinct foreign places touched during the day, in order of first appearance.
         */
        ArrayList<String> alLocationsAusland;
        /**
         * Set when a Hinfahrt or Rückfahrt was counted for this day; they fill the distance
         * columns of the CSV row.
         */
        boolean bHinfahrt = false, bRueckfaht = false;
        TimeZone tzDay;
        int iDayOfYear;

        /**
         * iDay is the day of year within iTaxYear; days past the year's length roll into the next
         * year through Calendar's lenient setting.
         */
        public Day(int iDay, TimeZone tzDay) {
            iDayOfYear = iDay;
            this.tzDay = tzDay;
            alDayEvents = new ArrayList(); // intialize
            alLocationsAusland = new ArrayList(); // intialize
            cal = Calendar.getInstance();
            cal.setTimeZone(this.tzDay);
            cal.setTimeInMillis(0);
            cal.set(Calendar.YEAR, iTaxYear);
            cal.set(Calendar.DAY_OF_YEAR, iDay);
        }

        void addEvent(EventData ed) {
            alDayEvents.add(ed);
        }

        /**
         * Formats the day's date in its own zone; used as the prefix of cautions and errors.
         */
        public String getDateString() {
            return TimeTools.s_Long2Date(cal.getTimeInMillis(), tzDay);
        }

        /**
         * Example: addRow("", "a") gives "a", and addRow("a", "b") gives "a\nb"; a row made only
         * of spaces returns text unchanged.
         */
        public String addRow(String text, String row) { // skip empty rows, only append \n if text not empty
            if (row.replace(" ", "").isEmpty())
                return text;
            return (!text.isEmpty() ? text + "\n" : text) + row;
        }

        /**
         * Example: addItem("Eintägig", "Dienst Inland") gives "Eintägig, Dienst Inland"; with a
         * blank first argument only the second is returned.
         */
        public String addItem(String inputString, String string) { // join items with ", "
            string = (!inputString.replace(" ", "").isEmpty()) ? inputString + ", " + string : inputString + string;
            return string;
        }

        /**
         * Builds the indented per-day summary for the log: home departure and arrival times in the
         * day zone (plus UTC when it differs), then the absence and place flags, then the Spesen
         * place and amounts.
         */
        @Override
        public String toString() {
            String sResult, sVW = "", sAbsence = "", sDesc, sSpesen = "";
            int i = 0;

            // Stored pairs are numbered only when there are several, e.g. "VerlassenWohnung (2)".
            if (alVerlassenAnkunftWohung.size() > 0)
                for (i = 0; i < alVerlassenAnkunftWohung.size(); i++) {
                    long lVW = alVerlassenAnkunftWohung.get(i)[0], lAW = alVerlassenAnkunftWohung.get(i)[1];
                    if (lVW > 0) {
                        sVW = addRow(sVW, "VerlassenWohnung" + (alVerlassenAnkunftWohung.size() > 1 ? " (" + (i + 1) + ")" : "")
                                + ": " + TimeTools.s_Long2ddMMyyyyHHmm(lVW, tzDay));
                        // Compares zone objects by reference here, while the pending values below
                        // use equals.
                        if (tzDay != tzUTC)
                            sVW += " (" + TimeTools.s_Long2ddMMyyyyHHmm(lVW, tzUTC) + ")";
                    }
                    if (lAW > 0) {
                        sVW = addRow(sVW, "AnkunftWohnung" + (alVerlassenAnkunftWohung.size() > 1 ? " (" + (i + 1) + ")" : "")
                                + ": " + TimeTools.s_Long2ddMMyyyyHHmm(lAW, tzDay));
                        if (tzDay != tzUTC)
                            sVW += " (" + TimeTools.s_Long2ddMMyyyyHHmm(lAW, tzUTC) + ")";
                    }
                }

            // Pending values not yet moved into the list are numbered after the stored ones, e.g.
            // "(3)" after two pairs; i is left at the list size by the loop above.
            if (lVerlassenWohnung > 0) {
                sVW = addRow(sVW, "VerlassenWohnung");
                if (i > 0) sVW += "(" + (i + 1) + ")";
                sVW += ": " + TimeTools.s_Long2ddMMyyyyHHmm(lVerlassenWohnung, tzDay);
                if (!tzDay.equals(tzUTC))
                    sVW += " (" + TimeTools.s_Long2ddMMyyyyHHmm(lVerlassenWohnung, tzUTC) + ")";
            }

            if (lAnkunftWohnung > 0) {
                sVW = addRow(sVW, "AnkunftWohnung");
                if (i > 0) sVW += "(" + (i + 1) + ")";
                sVW += ": " + TimeTools.s_Long2ddMMyyyyHHmm(lAnkunftWohnung, tzDay);
                if (!tzDay.equals(tzUTC))
                    sVW += " (" + TimeTools.s_Long2ddMMyyyyHHmm(lAnkunftWohnung, tzUTC) + ")";
            }

            // Absence is printed as hours and minutes; "Eintägig" is added for every day not
            // marked multi-day.
            if (lDauerAbwesenheit > 0) sAbsence = addItem(sAbsence, "Abwesenheit: " + TimeTools.s_Long2TimeSpanHHMM(lDauerAbwesenheit));
            if (!bMehrtaegig) sAbsence = addItem(sAbsence, "Eintägig");
            if (bAnOderAbreise) sAbsence = addItem(sAbsence, "An- oder Abreise");

            // Every summary states domestic or foreign duty, and the overnight type only when the
            // day has an overnight stay.
            sDesc = (bAusland ? addItem(sAbsence, "Dienst Ausland") : addItem(sAbsence, "Dienst Inland"));
            if (bUebernachtung) {
                if (bUebernachtungAusland) sDesc = addItem(sDesc, "Übernachtung Ausland");
                else sDesc = addItem(sDesc, "Übernachtung Inland");
            }

            if (!sSpesenOrt.isEmpty()) {
                sSpesen = addItem("", "SpesenOrt: " + sSpesenOrt);
            }
            if (fSpesen > 0) sSpesen = addItem(sSpesen, "VPMAW: " + dfEuro.format(fSpesen));
            if (fTrinkgeld > 0) sSpesen = addItem(sSpesen, "Trinkgeld: " + dfEuro.format(fTrinkgeld));


            // join all
            sResult = "";
            // Each block is indented by sSpace, including its inner lines, and blank blocks are
            // dropped by addRow.
            sResult = addRow(sResult,sSpace + sVW.replace("\n","\n" + sSpace));
            sResult = addRow(sResult,sSpace + sDesc.replace("\n","\n" + sSpace));
            sResult = addRow(sResult,sSpace + sSpesen.replace("\n","\n" + sSpace));

            return sResult;
        }
    }

    // -----------------------------------------------------------------
    // -----------------------------------------------------------------
    // -----------------------------------------------------------------

    private class run extends AsyncTask<Void, Void, Void> {

        /**
         * 0 to 100 while working, -1 after cancel, 101 after the closing summary; refreshDialog
         * and onProgressUpdate read these ranges.
         */
        int iProgress = 0; //max 100
        boolean bUpdateTvMain = false;
        Exception mLastError = null;
        /**
         * Written by the UI thread in cancelRun and read between phases in doInBackground, hence
         * volatile.
         */
        volatile boolean bCancelled = false;

        /**
         * True only for progress 0 to 99 without a cancel request; 100, 101 and -1 all count as
         * not running.
         */
        public boolean isRunning() {
            return (!bCancelled && iProgress >= 0 && iProgress < 100);
        }

        /**
         * Triggers onProgressUpdate without a tvMain refresh, because bUpdateTvMain is left
         * unchanged.
         */
        public void setProgress(int iProgress) {
            this.iProgress = iProgress;
            publishProgress();
        }

        public void setPhase(String sNewPhase) {
            setPhase(sNewPhase, iProgress); //keep current iProgressPos
        }

        /**
         * Sets the shared PHASE and progress, logs a phase header and flags tvMain for a full
         * redraw with the log on the next UI update.
         */
        public void setPhase(String sNewPhase, int iPgrPos) {
            PHASE = sNewPhase;
            iProgress = iPgrPos;
            log("\n# NEW PHASE: " + PHASE + " #");
            bUpdateTvMain = true;
            publishProgress();
        }

        /**
         * Redraws the log only after a phase change, which avoids copying the whole sLog on every
         * progress step.
         */
        @Override
        protected void onProgressUpdate(Void... values) { // Main Thread
            super.onProgressUpdate(values);
            if (bUpdateTvMain) {
                bUpdateTvMain = false;
                tvMain.setText(sLog);
                scrollDown();
            }

            progressBar.setProgress(iProgress);
            tvStatus.setText(PHASE);

            // Values outside 0 to 100 mean cancelled or fully finished: the progress widgets are
            // hidden and the buttons are re-evaluated.
            if (iProgress < 0 || iProgress > 100) {
                tvStatus.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                refreshDialog();
            } else {
                tvStatus.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Routes the task's logging to the activity's shared log.
         */
        private void log(String sLogEntry) {
            Tax.this.log(sLogEntry);
        }

        // --------------------------------------------------------------
        // START METHODS
        // --------------------------------------

        void cancelRun() {

            // The work is not interrupted; doInBackground checks bCancelled between phases and at
            // progress updates.
            bCancelled = true;
            log("# CANCEL on user request..");
            setPhase(PHASE_CANCELLED, -1);
        }

        /**
         * Runs on the UI thread before the work starts; clears all outputs of a previous run so
         * the summary reflects this run only.
         */
        @Override
        protected void onPreExecute() {
            sLog = "";
            sCaution = "";
            sError = "";
            bAutoScroll = true;
            super.onPreExecute();
        }

        /**
         * Shows the complete log once the task returns, also after an error or cancel.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            tvMain.setText(sLog);
            refreshDialog();
        }

        /**
         * Runs the whole evaluation in phases: INIT, LOAD PAUSCHDATA, LOAD EVENTS, SORT DAYS, SORT
         * TOURS, ANALYSE TOURS, RESULTS and FINISHED. Errors raised with error() end it early, and
         * the airport databases are closed in every case.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            // START DOINBACKGROUNG --------------------------------------
            try {
                // init runs on the background thread because it opens the airport databases.
                setPhase("INIT", 0);
                init(); // init vars
                // --------------------------------------------
                // LOAD PAUSCHDATA
                if (!bCancelled) {
                    setPhase("LOAD PAUSCHDATA", 5);

                    // Stored in the static hmPausch; an empty or missing table aborts the run
                    // through error().
                    hmPausch = myTaxPauschData.loadPauschData(iTaxYear); //Pauschbetragtabelle für year auslesen
                    if (hmPausch == null || hmPausch.isEmpty())
                        error("error running loadPauschData for " + iTaxYear);

                    // Each table key must map to a country code; a key without one is only
                    // recorded as a caution.
                    String sCC; // check if a country code is found for all entries
                    for (Map.Entry<String, Map<String, int[]>> locationEntry : hmPausch.entrySet()) {
                        String sKey = locationEntry.getKey();
                        sCC = myTaxTools.sGetCountryCode(sKey); // get sCountryCode
                        if (sCC == null || sCC.isEmpty())
                            caution("no CountryCode found for: " + sKey);
                    }
                    log("loaded " + hmPausch.size() + " Pauschbeträge für Steuerjahr " + iTaxYear);
                }

                // A cancel during the first phases returns before any events are read; finally
                // still closes the airport databases.
                if (bCancelled) return null;
                // --------------------------------------------
                // LOAD CALENDAR DATA
                setPhase("LOAD EVENTS", 10);

                ArrayList<EventData> alEvents = null;
                long lStart, lEnd;
                // Starts from the epoch in UTC so every field not set below is already zero.
                Calendar cal = Calendar.getInstance(tzUTC);
                cal.setTimeInMillis(0L); // 01.01.1970 00:00 UTC
                cal.set(Calendar.YEAR, iTaxYear);
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                // lStart is 1 January 00:00 UTC of the tax year and lEnd is the same instant one
                // year later.
                lStart = cal.getTimeInMillis(); // start of tax year, 00:00 UTC
                cal.set(Calendar.YEAR, iTaxYear + 1); // +1
                lEnd = cal.getTimeInMillis(); // start of following year, 00:00 UTC

                boolean bStartTourAway = false;
                String firstPlace = "";
                long lFirstTime = 0L;

                // The logged range is one day wider on both sides than the range passed to the
                // query.
                log("loading events in period: " + myTimeTools.Long2ddMMyyyyHHmmss_Z(lStart - (lHour * 24L)) + " - " + myTimeTools.Long2ddMMyyyyHHmmss_Z(lEnd + (lHour * 24L)));

                // get SQL DATA and check validity
                SQL mySQL = new SQL(mCtx);
                // Events are used in the order the query returns them; the day sort below relies
                // on ascending departure time.
                alEvents = mySQL.getEventListWithoutArrEvents(lStart, lEnd);

                //check first location and set tax scaffold for away-start or home-start
                for (EventData event : alEvents) {
                    // The first event with a departure place decides whether the year starts away
                    // from the home base.
                    if (!event.sDepPlace.isEmpty()) {
                        firstPlace = event.sDepPlace;
                        lFirstTime = event.lDepTime;
                        log("found first location event: " + event.toStringWithTimeZone(sortTimeZone));
                        break;
                    }
                }
                // If no event has a departure place, firstPlace stays empty and lFirstTime 0. That
                // never equals a home base, so the year is treated as starting away.
                bStartTourAway = !firstPlace.equals(getCurAwd(lFirstTime).sHomeBase);
                if (bStartTourAway) log("so year starts away from home base");
                else log("so year starts at home base");


                // fill empty departure places with last available location
                String prevPlace = firstPlace;
                // Fills missing departure places from the previous event's arrival place. Example:
                // an event FRA to JFK followed by one with no departure place gives that event
                // JFK.
                for (EventData ev : alEvents) {
                    if (ev.sDepPlace.isEmpty()) ev.sDepPlace = prevPlace;
                    // An event without an arrival place passes on its departure place, so the
                    // chain continues.
                    prevPlace = (!ev.sArrPlace.isEmpty()) ? ev.sArrPlace : ev.sDepPlace;
                    // Attaches per-event time zones used later by getApplicableEventTimeZone and
                    // the event print-outs.
                    mySQL.addLocalTimeZones2Event(ev);
                }
                // Closed before the day sort, which needs no further queries.
                mySQL.close(); //<< --------------------------------------------- close

                if (alEvents == null || alEvents.isEmpty()) error("no events found for set period");
                // --- sort into days
                if (!bCancelled) {
                    setPhase("SORT DAYS", 20);
                    // Replaces alDays with the new day list; in station mode each event is split
                    // by its own zones.
                    alDays = sortEvents2CalendarDays(alEvents); // returns preliminary list
                }

                // A local copy of the field, shadowing it.
                int iTimeZone = Tax.this.iTimeZone;

                // Column order of the CSV; every value below is placed by looking up its column
                // name, so renaming a header also changes where values are written.
                String[] csvHeader = new String[]{"Tour", "Datum", "Verlassen Wohn.", "Ankunft Wohn.", "Dauer Abwesenheit", "Dienstplansymbole", "Ziel", "Land", "Stadt", "VPMAW", "Trinkgeld", "Hinfahrt", "Rückfahrt"};
                // Both names hold sTimeZoneDef and are not read further below.
                String sHomeBaseFileColumnName = sTimeZoneDef, sTimeZoneFileColumnName = sTimeZoneDef;

                List<String> csvHeaderList = Arrays.asList(csvHeader);

                // Place where the last handled event ended; it decides whether an empty day is a
                // layover or a home day.
                String lastPlace = firstPlace; // last known location while sorting tours

                if (!bCancelled) {
                    setPhase("SORT TOURS..", 30);
                    Day curDay;

                    alTouren = new ArrayList<ArrayList<Day>>();

                    ArrayList<Day> currentTour = new ArrayList<Day>();

                    // The rows are rebuilt for each run, starting with the header.
                    alCsv = new ArrayList<>();
                    alCsv.add(csvHeader);
                    // Last day in alDays, used to spot the final event of the evaluation; it may
                    // be a trailing empty layover day.
                    int iLastTaxDay = alDays.get(alDays.size() - 1).iDayOfYear; // last tax day, may be incomplete

                    // First pass over all days: sets the home-departure and home-arrival times and
                    // the overnight and foreign flags, and groups days into tours. bStartTourAway
                    // carries the away state from event to event and across days.
                    for (int ixDay = 0; ixDay < alDays.size(); ixDay++) {

                        curDay = alDays.get(ixDay);

                        // Each day uses the entry valid on its date, so a change of home base
                        // takes effect from the day of its lFrom.
                        curAwd = getCurAwd(curDay.iDayOfYear);
                        String curDayHomeBase = getCurAwd(curDay.iDayOfYear).sHomeBase;

                        if (ixDay > 358) {
                            log("found day");
                        }

                        // skip empty home days
                        if (curDay.alDayEvents.isEmpty() && lastPlace.equals(curDayHomeBase))
                            continue;

                        // launch progress update
                        if (!bCancelled)
                            setProgress(20 * ixDay / alDays.size() + 30); // this phase covers progress 30 to 50

                        log("\n>>> day " + curDay.iDayOfYear + ":");
                        // An empty day that passed the skip above lies away from the home base,
                        // e.g. a free day at a layover station.
                        if (curDay.alDayEvents.isEmpty()) {

                            // Overnight is set only when the place differs from that day's home
                            // base.
                            if (!lastPlace.equals(getCurAwd(curDay.iDayOfYear).sHomeBase)) {
                                log("layover " + lastPlace);
                                curDay.bUebernachtung = true;

                            }

                            // Layover days keep the place of the last event, which the analysis
                            // uses for the Spesen place.
                            curDay.sLetzerOrt24h = lastPlace;
                            // check if layover was abroad
                            TreeMap<String, String> descr = myAirports.getAirportDetails(lastPlace); // Details
                            // An unknown place aborts the whole run through error().
                            if (descr == null || descr.isEmpty())
                                error("no airport data found: " + lastPlace);

                            String sCountry = descr.get("Country");
                            // Places without a country in the airport data are counted as
                            // domestic.
                            sCountry = (sCountry == null) ? "Germany" : sCountry;

                            // Any country other than "Germany" marks the day as abroad with a
                            // foreign overnight stay.
                            curDay.bAusland = !sCountry.equals("Germany");
                            if (curDay.bAusland) {
                                curDay.sLetzerOrtAusland = lastPlace;
                                curDay.bUebernachtungAusland = true;
                            }

                            // Set for every empty day handled here, including those at the home
                            // base.
                            curDay.bMehrtaegig = true; // day with no events but layover is multi day
                        }

                        // Second level of the pass: each event of the day updates the day's flags
                        // and may set VerlassenWohnung or AnkunftWohnung, which open and close
                        // tours.
                        for (int ixFlt = 0; ixFlt < curDay.alDayEvents.size(); ixFlt++) {


                            EventData curEvent = curDay.alDayEvents.get(ixFlt); // get flightEvent data from list
                            log(curEvent.toStringWithTimeZone(sortTimeZone));

                            if (curDay.iDayOfYear == 1) {
                            }

                            // ------ CHECK POSITION
                            boolean bLastDayOfYear = (curDay.iDayOfYear == iLastTaxDay);
                            boolean bIsFirstEvent = (ixFlt == 0);
                            boolean bIsLastEvent = (ixFlt == curDay.alDayEvents.size() - 1);
                            boolean bIsLastTaxEvent = (bLastDayOfYear && bIsLastEvent);

                            String sDepPlace = curEvent.sDepPlace;
                            // An event without an arrival place is treated as ending where it
                            // started, so lastPlace always gets a place.
                            String sArrPlace = (!curEvent.sArrPlace.isEmpty()) ? curEvent.sArrPlace : sDepPlace;
                            lastPlace = sArrPlace;

                            // These local-date values are not read further below; the time checks
                            // use lDepTime and lArrTime.
                            long lDepTime = curEvent.lEventStartDateLcl;
                            long lArrTime = curEvent.lEventEndDateLcl;


                            // For a day-break event the day ends at the departure place, because
                            // the copy on the next day covers the arrival.
                            if (bIsLastEvent) {
                                curDay.sLetzerOrt24h = sArrPlace;
                                if (curEvent.bDayBreak || sArrPlace.isEmpty())
                                    curDay.sLetzerOrt24h = sDepPlace;
                            }


                            // The first event of a day that starts while already away makes the
                            // day multi-day.
                            if (bIsFirstEvent) {
                                if (bStartTourAway) { // still away from home at the start of this day
                                    curDay.bMehrtaegig = true;
                                }
                            }

                            // True when the event departs from the home base valid at its
                            // departure time.
                            boolean bTimeAway = curEvent.sDepPlace.equals(getCurAwd(curEvent.lDepTime).sHomeBase); // departure from home base
                            // ------ END CHECK POSITION

                            long lTimeDep = curEvent.lDepTime;
                            // Events without an arrival time end at their departure, which makes
                            // the rest-time checks below use that instant.
                            long lTimeArr = (curEvent.lArrTime > 0) ? curEvent.lArrTime : curEvent.lDepTime;

                            // ------ CHECK REST TIME
                            // arrival at home base, or no arrival place after departing from home base
                            boolean bNotActive = (sArrPlace.equals(getCurAwd(lTimeArr).sHomeBase));
                            // Example: a ground event at the home base with no arrival place ends
                            // at home and counts as not active; in practice sArrPlace is empty
                            // only when the departure place is empty too.
                            if (!bNotActive && sArrPlace.isEmpty() && bTimeAway) {
                                bNotActive = true;
                            }

                            // The next event is the one after this on the same day, or the first
                            // event of the next list entry. An empty next entry leaves nextEvent
                            // null, which counts as a long rest.
                            EventData nextEvent = null;
                            Day nextDay;
                            if (!bIsLastEvent) {
                                nextEvent = curDay.alDayEvents.get(ixFlt + 1);
                            } else if (!bLastDayOfYear) {
                                // alDays holds every day, including empty ones, so ixDay + 1 is
                                // the following calendar day.
                                nextDay = alDays.get(ixDay + 1);
                                if (nextDay.alDayEvents.size() > 0) {
                                    nextEvent = nextDay.alDayEvents.get(0);
                                }
                            }
                            // Rest time is measured from this event's end to the next event's
                            // departure.
                            long lRestTime = (nextEvent != null) ? nextEvent.lDepTime - lTimeArr : 0L;
                            // Example with the 6-hour limit: landing at 14:00 and leaving again at
                            // 19:00 gives 5 hours, so no long rest and the day does not end at
                            // home.
                            boolean bLongRest = (nextEvent == null || curEvent.bAllDay || lRestTime >= lRestTimeBetweenEvents); // no next event, all day event or long rest before the next event
                            // ------ END CHECK REST TIME

                            // CHECK FOR VERLASSEN WOHNUNG
                            if (bTimeAway && !bStartTourAway) {

                                // Example: departure 06:00, check-in margin 40 min and drive 50
                                // min give VerlassenWohnung 04:30.
                                long lVerlassenWohnungCheck = lTimeDep - (lZeitCi + getCurAwd(lTimeDep).iFahrZeitHin * lMinute); // WayToAirport and check-in time
                                // For a check-in event the departure time already is the check-in,
                                // so only the drive time is subtracted: 06:00 minus 50 min gives
                                // 05:10.
                                if (curEvent.sType.equals("C/I"))
                                    lVerlassenWohnungCheck = lTimeDep - getCurAwd(lTimeDep).iFahrZeitHin * lMinute; // check-in event: WayToAirport only

                                cal = Calendar.getInstance();
                                cal.setTimeZone(dayTimeZone);
                                cal.setTimeInMillis(lVerlassenWohnungCheck);
                                int iVerlassenDay = cal.get(Calendar.DAY_OF_YEAR);
                                // A home departure before midnight of the previous day is kept on
                                // this day and only recorded as a caution.
                                if (iVerlassenDay < curDay.iDayOfYear) {
                                    caution(curDay.getDateString() + ") VerlassenWohnung before event is on previous day");
                                }

                                // A second home departure on the same day without an arrival home
                                // in between aborts the run; after a recorded arrival the pair is
                                // stored and the value cleared below.
                                if (curDay.lVerlassenWohnung > 0)
                                    error(curDay.getDateString() + ") VerlassenWohnung value already set for this day: " + iVerlassenDay);

                                // Setting bStartTourAway stops further home departures until an
                                // arrival home ends the stay.
                                curDay.lVerlassenWohnung = lVerlassenWohnungCheck;
                                bStartTourAway = true; // now away from home
                            }

                            //  CHECK FOR ANKUNFT WOHNUNG
                            if (bLongRest && bNotActive) {

                                // Ends the away state; reaching home while not away is kept but
                                // recorded as a caution.
                                if (bStartTourAway)
                                    bStartTourAway = false;
                                else
                                    caution(curDay.getDateString() + ") period ends but not away?");

                                // Example: landing 18:00, check-out margin 30 min and drive 45 min
                                // give AnkunftWohnung 19:15; for a check-out event only the 45 min
                                // are added, giving 18:45.
                                long lAnkunftWohnungCheck = lTimeArr + lZeitCo + getCurAwd(lTimeArr).iFahrZeitRueck * lMinute; // WayToHome
                                if (curEvent.sType.equals("C/O"))
                                    lAnkunftWohnungCheck = lTimeArr + getCurAwd(lTimeArr).iFahrZeitRueck * lMinute; // check-out event: WayToHome only


                                cal = Calendar.getInstance();
                                cal.setTimeZone(dayTimeZone);
                                cal.setTimeInMillis(lAnkunftWohnungCheck);
                                int iAnkunftDay = cal.get(Calendar.DAY_OF_YEAR);

                                // A second arrival home on the same day without storing the first
                                // aborts the run.
                                if (curDay.lAnkunftWohnung > 0)
                                    error(curDay.getDateString() + ") AnkunftWohnung value already set for this day: " + iAnkunftDay);

                                // This value triggers the tour close further below.
                                curDay.lAnkunftWohnung = lAnkunftWohnungCheck;
                            }

                            // Only a caution: a day whose home departure is later than its home
                            // arrival is kept as computed.
                            if (curDay.lAnkunftWohnung > 0 && curDay.lVerlassenWohnung > curDay.lAnkunftWohnung) {
                                caution(curDay.getDateString() + ") Verlassenwohnung > Ankunftwohnung on same day!");
                            }

                            // still away after the last event of the day -> multi day
                            if (bIsLastEvent && bStartTourAway) {
                                curDay.bMehrtaegig = true;
                            }

                            // Marks days with a ground or flight duty that departs from the home
                            // base; the analysis uses this to decide about Rückfahrt.
                            if (curEvent.sDepPlace.equals(getCurAwd(curEvent.lDepTime).sHomeBase) && (curEvent.sType.equals("GND") || curEvent.sType.equals("FLT")))
                                curDay.bActiveFromHomeBase = true;

                            //  check if places are international
                            TreeMap<String, String> depDescr = myAirports.getAirportDetails(sDepPlace); // Details
                            TreeMap<String, String> arrDescr = myAirports.getAirportDetails(sArrPlace); // Details
                            String sDepCountry = depDescr.get("Country");
                            // As with layover days, a missing country counts as domestic.
                            sDepCountry = (sDepCountry == null) ? "Germany" : sDepCountry;
                            String sArrCountry = arrDescr.get("Country");
                            sArrCountry = (sArrCountry == null) ? "Germany" : sArrCountry;

                            // A single foreign end of the event is enough to make the whole day
                            // abroad.
                            boolean bDepAbroad = !sDepCountry.equals("Germany");
                            boolean bArrAbroad = !sArrCountry.equals("Germany");
                            if (bDepAbroad || bArrAbroad) // this expression is True even if only one is away
                                curDay.bAusland = true;

                            // The last foreign place seen wins, so it becomes the Spesen place of
                            // a foreign day.
                            if (bDepAbroad) {
                                curDay.sLetzerOrtAusland = sDepPlace;
                                if (!curDay.alLocationsAusland.contains(sDepPlace))
                                    curDay.alLocationsAusland.add(sDepPlace);
                            }
                            // The arrival of a day-break event belongs to the next day, so it does
                            // not change this day's foreign places.
                            if (!curEvent.bDayBreak && bArrAbroad) {
                                curDay.sLetzerOrtAusland = sArrPlace;
                                if (!curDay.alLocationsAusland.contains(sArrPlace))
                                    curDay.alLocationsAusland.add(sArrPlace);
                            }

                            // A long rest anywhere but home is an overnight stay; it is foreign
                            // when the event arrived abroad.
                            if (bLongRest && !bNotActive)
                                curDay.bUebernachtung = true;
                            if (bLongRest && !bNotActive && bArrAbroad) {
                                curDay.bUebernachtungAusland = true;
                            }

                            // A tour ends with an arrival home, or with the last event of the
                            // whole evaluation even when still away.
                            if (curDay.lAnkunftWohnung > 0 || bIsLastTaxEvent) {
                                // real tour end

                                if (bIsLastEvent) {
                                    // The day is added here because the check after the event loop
                                    // skips days with an arrival home.
                                    currentTour.add(curDay); // also add current day to current tour
                                    // CLOSE CURRENT TOUR
                                    alTouren.add(currentTour);
                                    currentTour = new ArrayList<Day>();
                                } else {// more events follow on this day: keep this home stay and reset for the next one
                                    // Stores the finished pair and clears both values, so a second
                                    // home departure and arrival on the same day do not trigger
                                    // the duplicate errors above.
                                    caution(curDay.getDateString() + ") more event after AnkunftWohnung");
                                    long[] pair = {curDay.lVerlassenWohnung, curDay.lAnkunftWohnung};
                                    curDay.alVerlassenAnkunftWohung.add(pair);

                                    // set to 0 to check for multiple Verlassen and Ankunft events at one day
                                    curDay.lVerlassenWohnung = 0;
                                    curDay.lAnkunftWohnung = 0;
                                }
                            }

                        } // END FOR ixFlt ------------------------


                        // Days closed with an arrival home were already added to their tour inside
                        // the event loop.
                        if (curDay.lAnkunftWohnung <= 0) {
                            currentTour.add(curDay); // also add current day to current tour
                        }
                    }// END for(int ixDay=0; ixDay<alDays.size(); ixDay++)

                    // A tour still open at the end, e.g. a year ending on a layover, is kept as a
                    // last, unfinished tour.
                    if (!currentTour.isEmpty()) {
                        //  add current tour with last incomplete day as end
                        alTouren.add(currentTour);
                        currentTour = new ArrayList<Day>();
                        log("adding last tour which did not finish..");
                    }

                    // No tours at all aborts the run before the analysis.
                    if (alTouren == null || alTouren.isEmpty())
                        error("error sorting tours");
                    else {
                        log("<<< complete. Created " + alTouren.size() + " tours.");
                        publishProgress();
                    }
                } // END SORT TOURS

                // --------------------------------------------
                // ANALYSE TOURS -------------------------------
                if (!bCancelled) {
                    // Second pass over the tours: fixes each day's Spesen place and Pausch data,
                    // its absence duration, Spesen, Trinkgeld and trips, and writes the CSV rows.
                    // Totals are summed for the RESULTS phase.
                    setPhase("ANALYSE TOURS..", 50);

                    ArrayList nCurrTourDays;
                    Day curDay;

                    boolean bHasActiveForHomebase;

                    // Fahrten: distance -> number of trips
                    TreeMap<Float, Integer> tmFahrstreckePerHin = new TreeMap<>();
                    // Maps from distance in km to the number of trips with that distance, one map
                    // per direction; the TreeMap orders the print-out by distance.
                    TreeMap<Float, Integer> tmFahrstreckePerRueck = new TreeMap<>();

                    log("--- --- --- TOUREN --- --- ---");

                    // Restarts from the first entry, because the tour pass left curAwd at the
                    // entry of the last day.
                    curAwd = alArbeitsWegDaten.get(0);

                    // Overnight counts per domestic and foreign stay, and the Spesen total over
                    // all days.
                    int iInland24Tage = 0, iAusland24Tage = 0;
                    float fSpesen24TageSumme = 0;

                    for (int ixTour = 0; ixTour < alTouren.size(); ixTour++) {
                        if (!bCancelled)
                            setProgress(20 * ixTour / alTouren.size() + 50);

                        // COLLECT TOURDATA
                        nCurrTourDays = alTouren.get(ixTour);
                        String sTourNr = (ixTour + 1) + ")";
                        log("\n\n>>> TOUR " + (ixTour + 1));

                        // blank csv line between tours
                        if (ixTour > 0) {
                            alCsv.add(new String[csvHeader.length]);
                        }

                        // Reset per tour: it becomes true once a day of this tour had an active
                        // duty from the home base, and stays true for the rest of the tour.
                        bHasActiveForHomebase = false;

                        for (int ixDay = 0; ixDay < nCurrTourDays.size(); ixDay++) {

                            curDay = (Day) nCurrTourDays.get(ixDay);

                            // The entry is looked up again once the day reaches the current
                            // entry's iToDayOfYear.
                            if (curDay.iDayOfYear >= curAwd.iToDayOfYear) { // use >= not ==, because empty days might have been skipped
                                curAwd = getCurAwd(curDay.iDayOfYear);
                                log("### neue ArbeitsWegDaten: " + curAwd.toString());
                            }

                            // skip empty days while still at Homebase
                            while (curDay.alDayEvents.isEmpty()) {
                                // Empty days whose last place is away from that day's home base
                                // are evaluated; other empty days are stepped over.
                                if (!curDay.sLetzerOrt24h.isEmpty() && !curDay.sLetzerOrt24h.equals(getCurAwd(curDay.iDayOfYear).sHomeBase))
                                    break; // empty layover days away from home base are relevant for tax
                                ixDay++;
                                curDay = (Day) nCurrTourDays.get(ixDay);
                                if (curDay.iDayOfYear >= curAwd.iToDayOfYear) {
                                    curAwd = getCurAwd(curDay.iDayOfYear);
                                    log("### neue ArbeitsWegDaten: " + curAwd.toString());
                                }
                            }


                            // Accumulated before the trip count below, so a Rückfahrt on a later
                            // day sees activity from earlier days of the tour.
                            bHasActiveForHomebase = (bHasActiveForHomebase || curDay.bActiveFromHomeBase);

                            // log current day
                            log("day " + (nCurrTourDays.indexOf(curDay) + 1) + ")");
                            int ixFirst = curDay.iDayOfYear;
                            int ixLast = nCurrTourDays.size() - 1;
                            int ixCurrent = curDay.iDayOfYear;

                            for (int ixFlt = 0; ixFlt < curDay.alDayEvents.size(); ixFlt++) {
                                log(curDay.alDayEvents.get(ixFlt).toStringWithTimeZone(sortTimeZone));
                            }
                            // SPESENORT
                            if (curDay.bAusland) { // day trip abroad
                                // Abroad: the last foreign place of the day, or the day's last
                                // place when only a layover marked it foreign; at home: the day's
                                // last place.
                                if (curDay.sLetzerOrtAusland.isEmpty())
                                    curDay.sSpesenOrt = curDay.sLetzerOrt24h;
                                else
                                    curDay.sSpesenOrt = curDay.sLetzerOrtAusland; // -> values of last auslandsort landespauschalen is applied
                            } else {
                                curDay.sSpesenOrt = curDay.sLetzerOrt24h; // -> values of last location is applied
                            }

                            String sSpesenOrt = curDay.sSpesenOrt;
                            TreeMap<String, String> descr = myAirports.getAirportDetails(sSpesenOrt); // Details

                            if (descr == null || descr.isEmpty())
                                error(curDay.getDateString() + ") no airport data found: " + sSpesenOrt);
                            String sFullCity = descr.get("City");
                            String sCountry = descr.get("Country");
                            String sTimeZone = descr.get("TimeZone");
                            String sTzData = descr.get("TzData");

                            // The Pausch data is chosen from the airport details of the Spesen
                            // place.
                            curDay.pauchData = myTaxPauschData.getPauschData(descr);
                            if (curDay.pauchData == null) {
                                // Places without Pausch data get the values found for the airport
                                // code "LUX", with a caution.
                                caution(curDay.getDateString() + ") no pauschData found for " + sSpesenOrt + "\nWill apply default value of Luxemburg");
                                descr = myAirports.getAirportDetails("LUX"); // Details
                                curDay.pauchData = myTaxPauschData.getPauschData(descr);
                            }

                            // Moves the pending home times into the pair list, so the loop below
                            // handles single and multiple stays alike.
                            if (curDay.lVerlassenWohnung > 0 || curDay.lAnkunftWohnung > 0) {
                                long[] pair = {curDay.lVerlassenWohnung, curDay.lAnkunftWohnung};
                                curDay.alVerlassenAnkunftWohung.add(pair);

                            }

                            // ---------- DEFINE AN-/ABREISE
                            Day prevDay = (ixDay > 0) ? (Day) nCurrTourDays.get(ixDay - 1) : null;
                            // Neighbour days within the same tour only; the first and last day of
                            // a tour have no neighbour on one side.
                            Day nextDay = ((ixDay + 1) < nCurrTourDays.size()) ? (Day) nCurrTourDays.get(ixDay + 1) : null;

                            // Overnight counts for the start if the previous day or this day has
                            // one, and for the end if this day or the next day has one.
                            boolean bVorUebernachtung = ((prevDay != null && prevDay.bUebernachtung) || (curDay.bUebernachtung));
                            boolean bNachUebernachtung = ((curDay.bUebernachtung) || (nextDay != null && nextDay.bUebernachtung));

                            // logging:
                            if (curDay.alVerlassenAnkunftWohung.size() > 1)
                                log("breakpoint");

                            boolean bIsAbreise = false, bIsAnreise = false;
                            // Each pair adds its absence to the day's total; the first pair can
                            // mark the day as Anreise and the last pair as Abreise.
                            if (curDay.alVerlassenAnkunftWohung.size() > 0) {

                                for (int i = 0; i < curDay.alVerlassenAnkunftWohung.size(); i++) {

                                    curDay.lVerlassenWohnung = curDay.alVerlassenAnkunftWohung.get(i)[0];
                                    curDay.lAnkunftWohnung = curDay.alVerlassenAnkunftWohung.get(i)[1];

                                    // first element -> start
                                    if (i == 0) {
                                        // Anreise: the day's first stay ends at home after an
                                        // overnight stay.
                                        bIsAnreise = (curDay.lAnkunftWohnung > 0 && bVorUebernachtung);
                                    }

                                    // last element -> end
                                    if (i == curDay.alVerlassenAnkunftWohung.size() - 1) {
                                        // Abreise: the day's last stay leaves home without
                                        // returning the same day, before an overnight stay.
                                        bIsAbreise = (curDay.lVerlassenWohnung > 0 && curDay.lAnkunftWohnung <= 0 && bNachUebernachtung);
                                    }

                                    // ABWESENHEIT
                                    long lDurationAway = 0;

                                    // Both ends known: the plain difference, e.g. 05:30 to 19:15
                                    // gives 13 h 45 min.
                                    if (curDay.lVerlassenWohnung > 0 && curDay.lAnkunftWohnung > 0) {
                                        lDurationAway = curDay.lAnkunftWohnung - curDay.lVerlassenWohnung;
                                    } else if (curDay.lVerlassenWohnung > 0) {
                                        cal = Calendar.getInstance(dayTimeZone); // local time
                                        cal.setTimeInMillis(curDay.lVerlassenWohnung);
                                        cal.set(Calendar.SECOND, 0);
                                        cal.set(Calendar.MINUTE, 0);
                                        // Hour 24 rolls over to 00:00 of the next day, so leaving
                                        // at 05:30 gives 18 h 30 min of absence.
                                        cal.set(Calendar.HOUR_OF_DAY, 24);
                                        lDurationAway = cal.getTimeInMillis() - curDay.lVerlassenWohnung;

                                    } else if (curDay.lAnkunftWohnung > 0) {
                                        cal = Calendar.getInstance(dayTimeZone); // local time
                                        cal.setTimeInMillis(curDay.lAnkunftWohnung);
                                        cal.set(Calendar.SECOND, 0);
                                        cal.set(Calendar.MINUTE, 0);
                                        // From 00:00 of the arrival day, e.g. arriving home at
                                        // 09:15 gives 9 h 15 min.
                                        cal.set(Calendar.HOUR_OF_DAY, 0);
                                        long lWohnungAnkunftDayStart = cal.getTimeInMillis();
                                        lDurationAway = (curDay.lAnkunftWohnung - lWohnungAnkunftDayStart);
                                    } else if (curDay.bUebernachtung) {// day without Ankunft or Verlassen Wohnung, but overnight stay
                                        // A pair with neither time but an overnight stay counts as
                                        // a full day.
                                        lDurationAway = 24 * lHour;
                                    }

                                    if (curDay.lDauerAbwesenheit > 0)
                                        log("adding additional Abwesenheitszeit!");
                                    // Several stays on one day add up.
                                    curDay.lDauerAbwesenheit += lDurationAway;

                                }


                            } else { // no Verlassen/Ankunft Wohnung: full day away if overnight or multi day
                                // Days without any home time count as a full day only when they
                                // are overnight or multi-day; otherwise the absence stays 0.
                                if (curDay.bUebernachtung || curDay.bMehrtaegig)
                                    curDay.lDauerAbwesenheit = 24 * lHour;
                            }


                            // Clears the working values after they were stored in the list, so
                            // toString does not print them a second time.
                            if (curDay.alVerlassenAnkunftWohung.size() > 0) {
                                curDay.lVerlassenWohnung = 0;
                                curDay.lAnkunftWohnung = 0;
                            }

                            curDay.bAnOderAbreise = bIsAnreise || bIsAbreise;

                            // Example: 10 h of absence takes the i8 rate; 5 h takes it only on an
                            // Anreise or Abreise day; 5 h without one and 0 h leave fSpesen at 0.
                            if (curDay.lDauerAbwesenheit >= lHour * 24) {
                                curDay.fSpesen = curDay.pauchData.i24;
                            } else if (curDay.lDauerAbwesenheit >= lHour * 8) {
                                curDay.fSpesen = curDay.pauchData.i8;
                            } else if (curDay.bAnOderAbreise) { // eintägige Abwesenheit, aber bei An- oder Abreise
                                curDay.fSpesen = curDay.pauchData.i8;
                            } else if (curDay.lDauerAbwesenheit < 0) {
                                log("### error: Abwesenheit negative: " + curDay.lDauerAbwesenheit);
                            }

                            // One Trinkgeld per overnight day at the saved domestic or foreign
                            // amount.
                            if (curDay.bUebernachtung) {
                                if (curDay.bUebernachtungAusland)
                                    curDay.fTrinkgeld = fTrinkGeldAusland;
                                else
                                    curDay.fTrinkgeld = fTrinkGeldInland;
                            }

                            // ---------- LOG DATA PER DAY

                            log(curDay.toString());

                            // add values
                            fSpesen24TageSumme += curDay.fSpesen;
                            // Each day counts at most once, as a foreign or a domestic overnight
                            // stay.
                            if (curDay.bUebernachtungAusland)
                                iAusland24Tage++;
                            else if (curDay.bUebernachtung)
                                iInland24Tage++;

                            // count trips to and from work
                            if (curDay.alVerlassenAnkunftWohung.size() > 0) {
                                String sFahrtLine = "";
                                for (int i = 0; i < curDay.alVerlassenAnkunftWohung.size(); i++) {

                                    long lVw = curDay.alVerlassenAnkunftWohung.get(i)[0];
                                    long lAw = curDay.alVerlassenAnkunftWohung.get(i)[1];

                                    if (lVw > 0) {
                                        // Each home departure counts one Hinfahrt with the
                                        // distance valid at that time, so a change of address
                                        // splits the counts by distance.
                                        if (tmFahrstreckePerHin.containsKey(getCurAwd(lVw).fFahrStrecke))
                                            tmFahrstreckePerHin.put(getCurAwd(lVw).fFahrStrecke, tmFahrstreckePerHin.get(getCurAwd(lVw).fFahrStrecke) + 1);
                                        else
                                            tmFahrstreckePerHin.put(getCurAwd(lVw).fFahrStrecke, 1);

                                        curDay.bHinfahrt = true;
                                        sFahrtLine += "Hinfahrt";
                                    }
                                    if (lAw > 0) {
                                        // With bAuswaertsTaetigkeit every home arrival counts a
                                        // Rückfahrt. Otherwise one is counted only if
                                        // bAuswartsWennNotActiveFromHomebase is set and no day of
                                        // this tour so far had an active duty from the home base;
                                        // in all other cases none is counted.
                                        if (bAuswaertsTaetigkeit) {
                                            if (tmFahrstreckePerRueck.containsKey(getCurAwd(lAw).fFahrStrecke))
                                                tmFahrstreckePerRueck.put(getCurAwd(lAw).fFahrStrecke, tmFahrstreckePerRueck.get(getCurAwd(lAw).fFahrStrecke) + 1);
                                            else
                                                tmFahrstreckePerRueck.put(getCurAwd(lAw).fFahrStrecke, 1);

                                            curDay.bRueckfaht = true;
                                            if (!sFahrtLine.isEmpty()) sFahrtLine += " & ";
                                            sFahrtLine += "Rückfahrt";
                                        } else {
                                            if (bAuswartsWennNotActiveFromHomebase) {
                                                if (bHasActiveForHomebase) { // tour was active from home base: no return trip
                                                    if (!sFahrtLine.isEmpty()) sFahrtLine += ", ";
                                                    sFahrtLine += "keine Rückfahrt (Tour startete aktiv an HomeBase)";

                                                } else {
                                                    if (tmFahrstreckePerRueck.containsKey(getCurAwd(lAw).fFahrStrecke))
                                                        tmFahrstreckePerRueck.put(getCurAwd(lAw).fFahrStrecke, tmFahrstreckePerRueck.get(getCurAwd(lAw).fFahrStrecke) + 1);
                                                    else
                                                        tmFahrstreckePerRueck.put(getCurAwd(lAw).fFahrStrecke, 1);

                                                    curDay.bRueckfaht = true;
                                                    if (!sFahrtLine.isEmpty()) sFahrtLine += " & ";
                                                    sFahrtLine += "Rückfahrt (Tour startete NICHT an HomeBase)";
                                                }
                                            } // else ignore
                                        }

                                    }

                                } // END FOR

                                log(sSpace + sFahrtLine);
                            } // END VW AW == 0 ---------------------------------

                            // A day gets at least one row; more rows are added for each further
                            // home stay and each further event, and the day-level columns fill
                            // only the first row.
                            ArrayList<String[]> alDayCsv = new ArrayList<>(); // intialize
                            // add first line
                            String[] csvDayLine = new String[csvHeader.length];
                            // CSV: tour number on first day of tour
                            if (ixDay == 0) {
                                // Only the tour's first day carries the tour number, e.g. "3)".
                                csvDayLine[csvHeaderList.indexOf("Tour")] = sTourNr; // column tour
                            }
                            alDayCsv.add(csvDayLine);

                            if (curDay.alVerlassenAnkunftWohung.size() > 1)
                                log("break"); // day with multiple home visits
                            // add departure and arrival data to days CSV
                            for (int i = 0; i < curDay.alVerlassenAnkunftWohung.size(); i++) {

                                long lVw = curDay.alVerlassenAnkunftWohung.get(i)[0];
                                long lAw = curDay.alVerlassenAnkunftWohung.get(i)[1];

                                // The i-th home stay goes into the i-th row of the day, adding
                                // rows as needed.
                                if (i >= alDayCsv.size())
                                    alDayCsv.add(new String[csvHeader.length]);

                                if (lVw > 0) {
                                    // departure time in this timezone
                                    String sTime = TimeTools.s_Long2Time(lVw, curDay.tzDay);
                                    // Example: leaving home at 23:10 on the evening before the day
                                    // gives "23:10⁻¹"; arriving home at 00:40 after it gives
                                    // "00:40⁺¹".
                                    int[] dayYear = TimeTools.iDayOfYear_iYear(lVw, curDay.tzDay);
                                    int iVwOfYear = dayYear[0];
                                    int iVwYear = dayYear[1];
                                    // add superscript 'minus one' if VW (Verlassen Wohnung) happened on previous day
                                    if (iVwOfYear < curDay.iDayOfYear || iVwYear < iTaxYear)
                                        sTime += "⁻¹";

                                    alDayCsv.get(i)[csvHeaderList.indexOf("Verlassen Wohn.")] = sTime;

                                }
                                if (lAw > 0) {
                                    // arrival time in this timezone
                                    String sTime = TimeTools.s_Long2Time(lAw, curDay.tzDay);
                                    int[] dayYear = TimeTools.iDayOfYear_iYear(lAw, curDay.tzDay);
                                    int iAwOfYear = dayYear[0];
                                    int iAwYear = dayYear[1];
                                    // add superscript 'plus one' if AW (Ankunft Wohnung) happened on following day
                                    if (iAwOfYear > curDay.iDayOfYear || iAwYear > iTaxYear)
                                        sTime += "⁺¹";
                                    alDayCsv.get(i)[csvHeaderList.indexOf("Ankunft Wohn.")] = sTime;
                                }

                            }

                            // Date and absence fill the first row of every day, including days
                            // with 0 absence.
                            csvDayLine[csvHeaderList.indexOf("Datum")] = TimeTools.s_Long2ddMMyyyy(curDay.cal.getTimeInMillis(), curDay.tzDay);
                            csvDayLine[csvHeaderList.indexOf("Dauer Abwesenheit")] = TimeTools.s_Long2TimeSpanHHMM(curDay.lDauerAbwesenheit);


                            // ----- LOG ALL EVENTS -------------------------------------------------
                            for (int ix2 = 0; ix2 < curDay.alDayEvents.size(); ix2++) {
                                EventData ed = curDay.alDayEvents.get(ix2);
                                // Events are formatted by position: the first with style 2, the
                                // last of several with style 1, and those in between with style 0.
                                String sEventString = (ix2 > 0) ? (ix2 < curDay.alDayEvents.size() - 1) ? ed.toStringFormat(sortTimeZone, 0) : ed.toStringFormat(sortTimeZone, 1) : ed.toStringFormat(sortTimeZone, 2);
                                if (ix2 >= alDayCsv.size()) // add csv line for each further event of the day
                                    alDayCsv.add(new String[csvHeader.length]);
                                alDayCsv.get(ix2)[csvHeaderList.indexOf("Dienstplansymbole")] = sEventString.trim();

                                if (ed.tzStart != null) {
                                    String sSTDLcl = TimeTools.Long2Time(ed.lDepTime, ed.tzStart);
                                    float fOffHours = (float) (ed.tzStart.getOffset((ed.lDepTime)) / lHour);
                                    String sDiff = dfTimeDiff.format(fOffHours);
                                }
                                // arr
                                if (ed.lArrTime != null && ed.lArrTime > 0 && ed.tzEnd != null) {
                                    String sSTALcl = TimeTools.Long2Time(ed.lArrTime, ed.tzEnd);
                                    float fOffHours = (float) (ed.tzEnd.getOffset((long) (ed.lArrTime)) / lHour);
                                    String sDiff = dfTimeDiff.format(fOffHours);
                                }

                            }

                            // The Spesen place and the country and city from its Pausch data go
                            // into the first row; amounts and distances only when they are set.
                            csvDayLine[csvHeaderList.indexOf("Ziel")] = curDay.sSpesenOrt;
                            // pauchData is never null here, unless the "LUX" lookup above also
                            // found nothing.
                            csvDayLine[csvHeaderList.indexOf("Land")] = curDay.pauchData.sCountryDE;
                            csvDayLine[csvHeaderList.indexOf("Stadt")] = curDay.pauchData.sCity;
                            if (curDay.fSpesen > 0)
                                csvDayLine[csvHeaderList.indexOf("VPMAW")] = dfEuro.format(curDay.fSpesen);
                            if (curDay.fTrinkgeld > 0)
                                csvDayLine[csvHeaderList.indexOf("Trinkgeld")] = dfEuro.format(curDay.fTrinkgeld);
                            // The distance column shows the distance valid on the day, once per
                            // day, even if several Hinfahrten were counted.
                            if (curDay.bHinfahrt)
                                csvDayLine[csvHeaderList.indexOf("Hinfahrt")] = "" + getCurAwd(curDay.iDayOfYear).fFahrStrecke;
                            if (curDay.bRueckfaht)
                                csvDayLine[csvHeaderList.indexOf("Rückfahrt")] = "" + getCurAwd(curDay.iDayOfYear).fFahrStrecke;

                            // The day's rows join the export list in order, after the blank row
                            // that separates tours.
                            for (String[] csvLine : alDayCsv) {
                                alCsv.add(csvLine);
                            }

                        } // END FOR CALENDAR DAYS --------------------------------------------------

                    }// END FOR TOUREN -----------------------------------------------


                    if (!bCancelled)
                        setPhase("RESULTS", 90);

                    // Trinkgeld totals are overnight counts times the saved amounts, e.g. 12
                    // domestic nights at 3.60 give 43.20.
                    float fTrinkgeldInland = iInland24Tage * fTrinkGeldInland;
                    float fTrinkgeldAusland = iAusland24Tage * fTrinkGeldAusland;
                    float fTrinkgeldSumme = fTrinkgeldInland + fTrinkgeldAusland;

                    log("-------------------------------");
                    log("- Verpflegungsmehraufwendungen: " + dfEuro.format(fSpesen24TageSumme) + "€");

                    log("- Übernachtungen, Trinkgelder:");
                    log(sSpace + "im Inland: " + iInland24Tage + ", " + dfEuro.format(fTrinkgeldInland) + "€");
                    log(sSpace + "im Ausland: " + iAusland24Tage + ", " + dfEuro.format(fTrinkgeldAusland) + "€");
                    log(sSpace + "Summe: " + (iInland24Tage + iAusland24Tage) + ", " + dfEuro.format(fTrinkgeldSumme) + "€");
                    log("- Fahrten:");

                    Iterator it;
                    int iFahrstreckeI = 0;

                    int iHinfahrten = 0, iRueckfahrten = 0;
                    float fFahrstreckeSummeHin = 0.0f, fFahrstreckeSummeRueck = 0.0f;

                    // Sums trips and km per distance. Example: Hinfahrten {25.0 → 3, 40.0 → 2}
                    // give 5 trips and 155 km, logged as "hin(1): 3 x 25.0km" and "hin(2): 2 x
                    // 40.0km".
                    it = tmFahrstreckePerHin.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        float fStrecke = (float) pair.getKey();
                        int iCount = (int) pair.getValue();
                        iHinfahrten += iCount;
                        fFahrstreckeSummeHin += fStrecke * iCount;

                        // With a single distance the counter stays 0 and the line is printed
                        // without a number.
                        iFahrstreckeI += (tmFahrstreckePerHin.size() > 1) ? 1 : 0; // number distances only if there are several
                        log(sSpace + "hin" + (iFahrstreckeI > 0 ? ("(" + iFahrstreckeI + ")") : "") + ": " + iCount + " x " + dfFahrstrecke.format(fStrecke) + "km");
                    }

                    iFahrstreckeI = 0;

                    it = tmFahrstreckePerRueck.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        float fStrecke = (float) pair.getKey();
                        int iCount = (int) pair.getValue();
                        iRueckfahrten += iCount;
                        fFahrstreckeSummeRueck += fStrecke * iCount;

                        iFahrstreckeI += (tmFahrstreckePerRueck.size() > 1) ? 1 : 0; // number distances only if there are several
                        log(sSpace + "rück" + (iFahrstreckeI > 0 ? ("(" + iFahrstreckeI + ")") : "") + ": " + iCount + " x " + dfFahrstrecke.format(fStrecke) + "km");
                    }

                    // sum up both trip lengths
                    float fFahrstreckeSumme = fFahrstreckeSummeHin + fFahrstreckeSummeRueck;

                    // Both directions at 0.30 per km, e.g. 155 km there and 75 km back give 230 km
                    // and 69.00.
                    float fFahrtkosten = fFahrstreckeSummeHin * (float) 0.3 + fFahrstreckeSummeRueck * (float) 0.3;

                    log(sSpace + "Summe: " + (iHinfahrten + iRueckfahrten) + " Fahrten, " + dfFahrstrecke.format(fFahrstreckeSumme) + "km x 0.30€/km = " +
                            dfEuro.format(fFahrtkosten) + "€");

                    log("");
                    log("Verpflegungsmehraufwendungen: " + dfEuro.format(fSpesen24TageSumme) + "€");
                    log("Trinkgeld: " + dfEuro.format(fTrinkgeldSumme) + "€");
                    log("Fahrtkosten: " + dfEuro.format(fFahrtkosten) + "€");
                    // The final sum adds Spesen, Trinkgeld and trip costs.
                    float fSteuererstattung = fSpesen24TageSumme + fTrinkgeldSumme + fFahrtkosten;
                    log("Summe: " + dfEuro.format(fSteuererstattung) + "€");
                    log("-------------------------------");

                    // ---------- END STATISTIK --------------------------------------------------
                } // END ANALYSE TOURS --------------------------------------------------

                // A cancelled run skips this, so PHASE stays CANCELLED and progress -1.
                if (!bCancelled) {
                    // cleanUp, which closes the airport database, runs in the finally block below.
                    // Progress 100 still counts as running until the summary has been logged.
                    setPhase(PHASE_FINISHED, 100);
                }

            } catch (RuntimeException e) {
                // Also catches the exceptions thrown by error(); their message already holds all
                // recorded errors with their phase prefix.
                mLastError = e;

                log("CAUGHT RUNTIMEXCEPTION");
                e.printStackTrace();
                // Replaces the recorded errors with the exception text, which for error() holds
                // the same entries.
                sError = "\n\nMessage:\n" + e.getMessage();
            } catch (Exception e) {
                mLastError = e;
                log("CAUGHT EXCEPTION");
                e.printStackTrace();
                // Any other exception records its cause, messages and stack trace for the closing
                // summary.
                sError = "Cause:\n" + e.getCause()
                        + "\n\nMessage:\n" + e.getMessage()
                        + "\n\nLocalizedMessage:\n" + e.getLocalizedMessage()
                        + "\n\nStackTrace:\n" + Arrays.toString(e.getStackTrace());
            } finally {
                // Runs after success, error and cancel alike, so the airport databases opened by
                // init are closed each time init got as far as creating them.
                if (myAirports != null) cleanUp();
            }

            // END BACKGROUND finished -----------------------------------
            if (!bCancelled) {
                log("\n" + "-------------------------");

                // The closing summary lists all cautions and errors, or a check mark when there
                // were none.
                if (!sCaution.isEmpty())
                    log("--- RECORDED CAUTIONS ---\n" + sCaution);
                else
                    log(mCtx.getResources().getString(R.string.CHAR_CHECK_MARK) + " no cautions detected " + mCtx.getResources().getString(R.string.CHAR_THUMB_UP));

                log("-------------------------");
                log("\n" + "-----------------------");

                if (!sError.isEmpty())
                    log("--- RECORDED ERRORS ---\n" + sError);
                else
                    log(mCtx.getResources().getString(R.string.CHAR_CHECK_MARK) + " no errors detected " + mCtx.getResources().getString(R.string.CHAR_THUMB_UP));

                log("-----------------------\n");

                // Reached after a completed or failed run that was not cancelled; progress 101
                // hides the progress widgets and lets refreshDialog enable export when alCsv holds
                // rows.
                setPhase(PHASE_FINISHED, 101); // above 100: run completed
            }
            return null;
        }
    }


}
