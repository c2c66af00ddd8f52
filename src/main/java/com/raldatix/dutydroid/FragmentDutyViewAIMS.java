/*
 * Shows the crew schedule either as a scrollable event list read from the SQL event store or as a
 * stored roster file inside a WebView, and drives the background update service that refreshes
 * that data. For the file view, HTML is shown as text and PDF pages are turned into inline PNG
 * images. Lifecycle callbacks read the shared preferences, build the bottom update bar and the
 * main view, and keep a broadcast receiver registered while the fragment is resumed. Service
 * broadcasts, or the progress saved in preferences, flow through setProgressStatus. It swaps the
 * update and cancel buttons, shows snackbars or dialogs, and rebuilds the view when the status is
 * "finished". Both views load on an AsyncTask and end in setStatusTV, which turns dataTimeStamp
 * and dataTimeEnd into the age label; bViewModePDF picks the view and is saved on pause.
 */
package com.raldatix.dutydroid;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raldatix.dutydroid.aims.AimsTools;
import com.raldatix.dutydroid.aims.DialogRosterOptions;
import com.raldatix.dutydroid.aims.ProcessLogView;
import com.raldatix.dutydroid.aims.ProcessMain;
import com.raldatix.dutydroid.tools.Dialogs;
import com.raldatix.dutydroid.tools.GooglePlayBilling;
import com.raldatix.dutydroid.tools.GooglePlayValidation;
import com.raldatix.dutydroid.tools.StaticDialogs;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FragmentDutyViewAIMS extends Fragment implements DialogSearchDuty.DialogClickListener, DialogRosterList.DialogRosterListListener, AbsListView.OnScrollListener {
    /**
     * Tag passed with every message through log() to Activity_Main.writelog.
     */
    static final String LOG_TAG = "FrgDtyView";
    /**
     * The two drawable ids also serve as tags stored on fabUpdate. The click handler reads
     * getTag() to tell whether the button currently means cancel or start update, so setUpdateMenu
     * must always set image and tag together.
     */
    public static final int BUTTON_CANCEL = R.drawable.ic_stop_white_36dp, BUTTON_UPDATE = R.drawable.ic_loop_white_36dp;
    /**
     * Group id checked in onOptionsItemSelected. Items in this group use their item id as an index
     * into lRosters, and an id equal to lRosters.size() means delete all.
     */
    static final int PDF_GROUP_ID = 123412;
    /**
     * Extra key: a broadcast carrying it is handled as a flight-details request instead of a
     * progress update, and its int value (default -1) goes to loadFlightDetails.
     */
    static final String BROADCAST_LOAD_FLIGHTDETAILS = "broadcast_load_flightdetails";
    /**
     * Placeholder text of the token field. The focus listener and setTransformationMethod compare
     * the field's text with it to decide between showing plain text and masking.
     */
    public static final String INIT_TOKENCODE_STRING = "token code";

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Static holder assigned by newInstance; only the most recently created instance is kept here.
     */
    static FragmentDutyViewAIMS fragment;
    /**
     * Static so the static getTimeZone can read it; it is assigned in onActivityCreated, so
     * getTimeZone needs an instance to have passed that point first.
     */
    static SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    /**
     * Archived roster files from RostersSQL, filtered by file type in loadRosterList. Index 0 is
     * what loadPDF shows by default, and menu items of PDF_GROUP_ID index into this list.
     */
    List<RostersSQL.RosterData> lRosters;
    LinearLayout mLinLay, mProgressLinLay, llAIMS;
    RelativeLayout mRelLay;
    TextView mTextView, mProgressTextView;
    FloatingActionButton fabUpdate, fabConfirm;
    /**
     * Wall-clock milliseconds of the last initMainView; onResume rebuilds the view once the day
     * after this moment has started.
     */
    Long lTimeListViewUpdated = 0L;
    /**
     * dataTimeStamp is the age reference of the shown data and dataTimeEnd the end time of what is
     * shown; 0 means no data. onScroll sets both for the list, loadPDF sets them for the file
     * view, and setStatusTV compares them.
     */
    long dataTimeStamp = 0L, dataTimeEnd = 0L;
    /**
     * Live-update dialog kept so setProgressStatus can forward progress to it; the reference is
     * dropped once the status is "finished".
     */
    DialogWebView dWebView;
    ListView listView;
    Context  mCtx;
    private final Handler timerHandler = new Handler();
    ProgressBar mProgressBar;
    /**
     * sProgressMsg and sStatus hold the last progress text and status string, such as "finished",
     * "error" or "changes", read from a broadcast or from preferences.
     */
    String sProgressMsg, sStatus, sAirline = "";
    TimeTools myTimeTools = null;
    /**
     * Zone stored by setOutputTimeZone during initMainView; onResume uses it to find the day of
     * the last rebuild.
     */
    TimeZone outputTimeZone;
    String outputTimeAppendix = "";
    int iProgress;
    /**
     * Static so the static setTransformationMethod can reach the token field; initUpdateMenu
     * assigns it.
     */
    static EditText mPassEditText;

    /**
     * true shows the roster file in a WebView, false shows the event list; it is saved in
     * preferences by onPause.
     */
    boolean bViewModePDF = false;
    /**
     * Set when an update has just finished, so the next list load scrolls to the start of the
     * update's date range instead of today; loadcurrentpage clears it after one load.
     */
    boolean bTriggerUpdateJustFinished = false;

    /**
     * Public no-argument constructor; an instance created this way has no arguments bundle, unlike
     * one from newInstance.
     */
    public FragmentDutyViewAIMS() {
        log("FragmentDutyViewAVIASO(): without newInstance");
    }

    /**
     * Packs the section number into the arguments bundle and also records the instance in the
     * static field.
     */
    public static FragmentDutyViewAIMS newInstance(int sectionNumber) {
        fragment = new FragmentDutyViewAIMS();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    //<editor-fold defaultstate="collapsed" desc="..Lifecycle">
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log("onAttach()");
        // This context is used throughout for preferences, system services and building views; it
        // stays set for as long as the fragment is attached.
        mCtx = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log("onCreateView()");

        View fragView = inflater.inflate(R.layout.frag_dutyview_aims, container, false);
        // Keeps this instance across configuration changes, so fields such as lRosters,
        // bViewModePDF and dWebView survive activity recreation.
        this.setRetainInstance(true);

        return fragView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        log("onActivityCreated()");
        // Lets onCreateOptionsMenu add the duty-view menu to the activity's options menu.
        this.setHasOptionsMenu(true);
        myTimeTools = new TimeTools(mCtx);

        // savedData must be set before initUpdateMenu and initMainView run below, because both
        // read preferences through it.
        savedData = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
        sp_editor = savedData.edit();
        sAirline = savedData.getString("sAirline", "");
        // Clears the pending-changes flag, so setUpdateMenu inside initUpdateMenu starts with the
        // confirm button hidden.
        sp_editor.putBoolean("bChanges", false).commit();

        lRosters = new ArrayList<>();

        // File view is the default only when the stored airline equals
        // Activity_Main.ICAO_EUROWINGS; a stored bViewModePDF value takes precedence when reading.
        // The next line writes that airline default back to preferences, and onPause later stores
        // the current mode.
        boolean bDefaultViewModePDF = sAirline.equals(Activity_Main.ICAO_EUROWINGS);
        bViewModePDF = savedData.getBoolean("bViewModePDF", bDefaultViewModePDF);
        sp_editor.putBoolean("bViewModePDF", bDefaultViewModePDF).commit();

        // initUpdateMenu must come first: the loaders started by initMainView write to mTextView,
        // which it looks up.
        initUpdateMenu();
        initMainView();

        log("onActivityCreated() - finished");
    }

    @Override
    public void onStart(){
        log("onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The airline is read again because settings may have changed while the fragment was
        // paused.
        sAirline = savedData.getString("sAirline", "");

        // TimeRefreshView stays 0 if parsing fails, so the comparison below then always forces a
        // rebuild.
        Long currentTime = new Date().getTime(), TimeRefreshView = 0L;

        //Set Time to 24h after last update
        try {
            // Formatting and then parsing with a date-only pattern truncates lTimeListViewUpdated
            // to midnight of its day in outputTimeZone; adding 24 hours gives the next midnight.
            // Example: a rebuild at 14:30 on 05/03 gives 05/03 00:00, so a refresh is due after
            // 06/03 00:00.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            dateFormat.setTimeZone(outputTimeZone);
            String sListViewUpdated = dateFormat.format(lTimeListViewUpdated);

            TimeRefreshView = dateFormat.parse(sListViewUpdated).getTime() + 1000 * 60 * 60 * 24;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        log("setting ProgressStatus");
        // null makes setProgressStatus read the last progress from preferences, so service updates
        // sent while the fragment was paused are still applied.
        setProgressStatus(null);

        log("initlogic");
        // bRefreshViews defaults to true and is cleared by initMainView, so other code can force a
        // rebuild by setting it.
        boolean bForceRefresh = savedData.getBoolean("bRefreshViews", true);

        // Rebuild when the day has rolled over or a refresh is forced; otherwise only refresh the
        // age label and the menu, and only if data is shown.
        if (currentTime > TimeRefreshView || bForceRefresh){
            myTimeTools = new TimeTools(mCtx);
            initMainView();

            // The home-screen widget is refreshed together with every full rebuild.
            StaticTools.refreshWidget(mCtx);
        } else {
            if (dataTimeStamp > 0L)
            {
                setStatusTV();
                invalidateOptionsMenu();
            }
        }

        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mCtx.registerReceiver(receiver, new IntentFilter("com.raldatix.dutydroid.updateservicereceiverAIMS"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mCtx.registerReceiver(receiver, new IntentFilter("com.raldatix.dutydroid.updateservicereceiverAIMS"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log("OnPause()");

        // Matches the registration in onResume, so a progress broadcast sent while paused is
        // missed; onResume reads the saved progress instead.
        mCtx.unregisterReceiver(receiver);

        // Persists the current view mode so the next onActivityCreated can restore it.
        sp_editor.putBoolean("bViewModePDF", bViewModePDF).commit();
    }

    @Override
    public void onStop(){
        log("onStop()");
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        log("onPrepareOptionsMenu()");

        // menu item visibility is set directly during creation
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is only built while the navigation drawer is closed, so the duty-view items do
        // not show over the drawer.
        if (!Activity_Main.drawer.isDrawerOpen(Gravity.START))
        {
            if (menu.hasVisibleItems())
                log("### menu has already visible items! ###");

            inflater.inflate(R.menu.dutyview, menu);

            MenuItem miDebugRoster = menu.findItem(R.id.action_DebugRoster);
            menu.findItem(R.id.action_RosterOptions);
            MenuItem miSearchDuty = menu.findItem(R.id.action_Search);
            MenuItem miScrollToday = menu.findItem(R.id.action_ScrollToday);
            MenuItem miScrollMonth = menu.findItem(R.id.action_ScrollMonth);
            MenuItem miViewSwitchList = menu.findItem(R.id.action_ViewModeList);
            MenuItem miViewSwitchFile = menu.findItem(R.id.action_ViewModeFile);
            MenuItem action_Rosters = menu.findItem(R.id.action_Rosters);
            MenuItem action_printWebView = menu.findItem(R.id.action_printWebView);

            // Titles are set here and override the ones in the menu resource.
            miViewSwitchFile.setTitle("detailed schedule");
            action_Rosters.setTitle("schedule archive");

            //action_DebugRoster
            if (Activity_Main.MenuItemDebugRoster)
                miDebugRoster.setVisible(true);
            else
                miDebugRoster.setVisible(false);

            // With no archived rosters the archive entry is hidden in either view mode.
            if (lRosters == null || lRosters.size() < 1)
                action_Rosters.setVisible(false);

            // ViewMode CHANGES /////////////////////////
            if (bViewModePDF)   // we are in FileView
            {
                // In file view the list-only actions (today, month, search) are hidden, and the
                // archive entry needs at least two rosters to stay visible.
                miViewSwitchFile.setVisible(false);
                miScrollToday.setVisible(false);
                miScrollMonth.setVisible(false);
                miSearchDuty.setVisible(false);

                if (lRosters == null || lRosters.size() <= 1)
                    action_Rosters.setVisible(false);
            }
            else
            {
                // In list view the print and archive entries are always hidden; the switch-to-file
                // entry shows only when at least one roster exists.
                miViewSwitchList.setVisible(false);
                action_printWebView.setVisible(false);

                if (lRosters != null && lRosters.size() > 0) {
                    action_Rosters.setVisible(false);
                    miViewSwitchFile.setVisible(true);
                }
                else
                {
                    miViewSwitchFile.setVisible(false);
                }
            }
            /////////////////////////////////////////////
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        int gId = item.getGroupId();

        // Every selected item gives a 20 ms vibration through Activity_Main.vibe before it is
        // handled.
        Activity_Main.vibe.vibrate(20);

        if (id == R.id.action_DebugRoster) {
            AimsTools.debugRosterFile(getActivity());
        }
        else if (id == R.id.action_RosterOptions) {
            //Show dialog
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogRosterOptions dRO = new DialogRosterOptions();
            // The dialog calls back to the fragment found by tag; getThisFragment throws if that
            // fragment is missing or not visible.
            dRO.setTargetFragment(getThisFragment(),0);
            dRO.show(fm, "dialog");
            return true;
        }
        else if (id == R.id.action_Search) {
            //Show Dialog
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogSearchDuty dSD = new DialogSearchDuty();
            dSD.setTargetFragment(getThisFragment(),0);
            dSD.show(fm, "dialog");
            return true;
        }
        else if (id == R.id.action_ScrollToday) {
            scroll2Date(new Date().getTime());
            return true;
        }
        else if (id == R.id.action_ScrollMonth) {
            scroll2MonthDialog();
            return true;
        }
        else if (id == R.id.action_ViewModeList) {
            // Changing the mode and then calling loadcurrentpage makes it clear llAIMS when the
            // shown view no longer matches and load the other one; the menu is rebuilt so its
            // items follow the mode.
            bViewModePDF = false;
            loadcurrentpage();
            invalidateOptionsMenu();
            return true;
        }
        else if (id == R.id.action_ViewModeFile) {
            bViewModePDF = true;
            loadcurrentpage();
            invalidateOptionsMenu();
            return true;
        }
        else if (id == R.id.action_Rosters) {
            log("action_Rosters");
            //Show dialog
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogRosterList dRosterList = new DialogRosterList();
            dRosterList.setTargetFragment(getThisFragment(),0);
            dRosterList.show(fm, "dialog");
            return true;
        }
        else if (id == R.id.action_printWebView) {
            printWebView();
        }
        else if (gId == PDF_GROUP_ID)
        {
            log("onOptionsItemSelected item id: " + id + "(" + gId + ")");
            // The last id in the group deletes every roster. Example with 3 rosters: ids 0 to 2
            // open that roster, id 3 deletes all of them.
            if (id == lRosters.size())
            {
                log("delete all");
                RostersSQL sqlArch = new RostersSQL(mCtx);
                for (RostersSQL.RosterData roster2Del : lRosters)
                {
                    sqlArch.deleteRoster(roster2Del);
                    initMainView();
                }
            }
            else if (id >= 0 && id < lRosters.size())
            {
                // Ids outside 0..size are ignored; a valid id opens that roster in the file view.
                RostersSQL.RosterData sRosterData = lRosters.get(id);
                loadPDF(llAIMS, sRosterData);
            }
        }

        // Branches that return true stop here; debug, print and PDF group items fall through to
        // the Fragment default, which reports the item as not handled.
        return super.onOptionsItemSelected(item);
    }
    //</editor-fold>

    @Override
    public void onClickOK() {
        // Callback of DialogSearchDuty; it only logs.
        log("callback DialogSearchDuty");
    }

    @Override
    public void onDialogRosterListListener(RostersSQL.RosterData rosterData) {
        // A null roster leaves the view as it is. The roster list is reloaded in both cases so the
        // menu's archive entry matches the database.
        if (rosterData != null)
            loadPDF(llAIMS, rosterData);
        
        loadRosterList();
        invalidateOptionsMenu();
    }

    /**
     * Looks the fragment up by the tag Activity_Main.fragmentTAGS[1] and throws a RuntimeException
     * if it cannot be found or is not visible, so the dialogs that use it can only open while this
     * fragment is on screen.
     */
    private Fragment getThisFragment() {
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        
        String thisFragmentTag = Activity_Main.fragmentTAGS[1];
        
        if (supportFragmentManager.findFragmentByTag(thisFragmentTag) == null)
            throw new RuntimeException("FragmentDutyViewAIMS custom exception: cannot find fragment: " + thisFragmentTag);

        Fragment targetFrag = supportFragmentManager.findFragmentByTag(thisFragmentTag);
        if (targetFrag == null)
            throw new RuntimeException("FragmentDutyViewAIMS custom exception: targetFrag==null");
        
        if (!targetFrag.isVisible())
            throw new RuntimeException("FragmentDutyViewAIMS custom exception: fragment is not visible?!");
        
        return targetFrag;
    }

    private void initUpdateMenu()
    {
        // Uses getView(), so this method only works after onCreateView has returned a view.
        mRelLay = (RelativeLayout) getView().findViewById(R.id.mRelLayAIMS);
        fabUpdate = (FloatingActionButton) getView().findViewById(R.id.fab_update);
        fabConfirm = (FloatingActionButton) getView().findViewById(R.id.fab_confirm);
        mLinLay = (LinearLayout) getView().findViewById(R.id.mLinLayAIMS);
        mTextView = (TextView) getView().findViewById(R.id.mTextViewAIMS);
        mPassEditText = (EditText) getView().findViewById(R.id.mPassEditText);
        // The token field starts with the placeholder as plain text; the focus listener clears it
        // and turns masking on.
        mPassEditText.setText(INIT_TOKENCODE_STRING);
        mPassEditText.setTransformationMethod(null);

        mProgressLinLay = (LinearLayout) getView().findViewById(R.id.mProgressLinLayAIMS);
        mProgressTextView = (TextView) getView().findViewById(R.id.mProgressTextViewAIMS);
        mProgressTextView.setText("working on it..");
        mProgressBar = (ProgressBar) getView().findViewById(R.id.mProgressBarAIMS);

        sProgressMsg = "";
        // Initial progress state; setProgressStatus replaces it with the stored or broadcast
        // values.
        sStatus = "finished";

        // false still shows the cancel button if the update service is already running.
        setUpdateMenu(false);

        //######################
        boolean bDevMode = Activity_Main.DEBUG;
        //######################

        mLinLay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Pressing the bar previews the last processing result: red when an error string
                // is stored, orange for a warning only, green otherwise; release or cancel resets
                // it to transparent.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    String errString = savedData.getString(ProcessMain.PRCSRST_ERR, "");
                    String wrnString = savedData.getString(ProcessMain.PRCSRST_WRN, "");

                    if (!errString.isEmpty())
                        v.setBackgroundColor(getResources().getColor(R.color.redA200));
                    else if (!wrnString.isEmpty())
                        v.setBackgroundColor(getResources().getColor(R.color.orangeA200));
                    else
                        v.setBackgroundColor(getResources().getColor(R.color.greenA200));
                }
                if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
                {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }

                // Returning false lets the touch continue, so the click listener below still
                // fires.
                return false;
            }
        });
        // A click opens the process log activity.
        mLinLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(mCtx, ProcessLogView.class);

                mCtx.startActivity(myIntent);
            }
        });

        fabUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once to block double taps; setUpdateMenu enables it again the next
                // time it runs.
                fabUpdate.setEnabled(false);
                Activity_Main.vibe.vibrate(25);

                // The tag holds the drawable id set by setUpdateMenu; comparing it with
                // BUTTON_CANCEL tells which action the button stands for.
                if (Integer.parseInt(fabUpdate.getTag().toString()) == BUTTON_CANCEL)
                {
                    log("cancel button pressed");
                    // Stopping uses the same service class that runUpdateService starts. On this
                    // path the button stays disabled until setUpdateMenu runs again, for example
                    // from a progress broadcast or onResume.
                    if (isServiceRunning())
                    {
                        log("..stopping update service");
                        Intent intentCancel = new Intent(mCtx, UpdateServiceAIMS.class);

                        mCtx.stopService(new Intent(intentCancel));
                    }
                    else
                    {
                        log("..but could not find updateservice to stop.");
                        // No running service found: restore the update button.
                        setUpdateMenu(false);
                    }
                }
                else
                {
                    log("update button pressed");
                    // With the service running, setUpdateMenu(false) shows the cancel button again
                    // and enables it.
                    if (isServiceRunning() == true)
                    {
                        log("..but service is already running");
                        setUpdateMenu(false);
                    }
                    else
                    {
                        // checkSetup shows its own dialog when it returns false, so only the
                        // button needs restoring here.
                        if (checkSetup())
                        {
                            log("starting update service..");
                            runUpdateService(false);
                        }
                        else
                        {
                            // true forces the update button back and enables it, even though no
                            // update was started.
                            setUpdateMenu(true);
                            log("setup found not ok");
                        }
                    }
                }
            }
        });
        fabConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until show_fabConfirm(true) enables it again.
                fabConfirm.setEnabled(false);
                Activity_Main.vibe.vibrate(25);

                // The confirmation dialog warns before the update service is started in
                // acknowledge mode.
                AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.MyAppCompatAlertDialogStyle);
                LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View textView = inflater.inflate(R.layout.dialog_text_only, null);
                builder.setView(textView);
                builder.setTitle("Acknowledge Changes");
                builder.setIcon(R.drawable.ic_spellcheck_white_24dp);
                View customTitle = inflater.inflate(R.layout.alertdialog_title, null);
                builder.setCustomTitle(customTitle);
                ((TextView)customTitle.findViewById(R.id.tvTitle)).setText("Acknowledge Changes");
                ((ImageView)customTitle.findViewById(R.id.ivTitle)).setImageResource(R.drawable.ic_spellcheck_white_24dp);

                ((TextView)textView.findViewById(R.id.tvDialogText)).setText(
                        "This is an experimental feature to confirm your schedule changes." +
                        " Use at your own risk and with care!\n" +
                        "\n" +
                        "AIMS Message:\n" +
                        "You are about to acknowledge receipt of all the schedule changes appearing in the period shown above, and crewing will not be notifying you of all these changes.");

                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // true tells the update service to acknowledge the schedule changes as
                        // part of the update.
                        runUpdateService(true);
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        //######################################
        //Edittext password: on item focus
        //######################################
        mPassEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On the first focus the placeholder is cleared and masking is turned on; losing
                // focus hides the soft keyboard.
                if (hasFocus){
                    EditText passEdit = (EditText) v;
                    if (passEdit.getText().toString().equals(INIT_TOKENCODE_STRING)) {
                        passEdit.setText("");
                        passEdit.setTransformationMethod(new PasswordTransformationMethod());
                    }
                }
                else{
                    ((InputMethodManager)mCtx.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mPassEditText.getWindowToken(), 0);
                }
            }
        });
        mPassEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                log("onEditorAction");
                // Pressing Done on the keyboard starts the update as if fabUpdate had been tapped.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    fabUpdate.performClick();
                }
                // Returning false leaves the default editor action handling in place.
                return false;
            }
        });
    }

    /**
     * Static helper for the token field after its text changes elsewhere: the placeholder stays
     * plain and loses focus, any other text is masked. initUpdateMenu must have assigned
     * mPassEditText first.
     */
    static void setTransformationMethod()
    {
        if (mPassEditText.getText().toString().equals(INIT_TOKENCODE_STRING))
        {
            mPassEditText.setTransformationMethod(null);
            mPassEditText.clearFocus();
        }
        else
            mPassEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    void runUpdateService(boolean bConfirmChanges)
    {
        // Both options are read from preferences on each call, so settings changes apply to the
        // next update without a restart.
        boolean bUseHttpsUrlConn = savedData.getBoolean("bUseHttpsUrlCon", false);
        boolean bLiveUpdate = savedData.getBoolean("bLiveUpdate", false);

        String sPass = mPassEditText.getText().toString();

        // Live update runs in a WebView dialog, but it is refused with a snackbar while the
        // HttpsURLConnection option is on.
        if (bLiveUpdate)
        {
            if (bUseHttpsUrlConn)
            {
                Snackbar.make(this.getActivity().findViewById(R.id.mRelLayAIMS), "Please disable 'Use New Connection Method' to use Live Update", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
            else
            {
                Bundle progressBundle = new Bundle();
                progressBundle.putBoolean("bConfirmChanges", bConfirmChanges);
                progressBundle.putString("sPassword", sPass);

                FragmentManager fMgr = getActivity().getSupportFragmentManager();
                // The dialog gets the flag and password through fields; dWebView is kept so
                // setProgressStatus can feed it progress.
                dWebView = new DialogWebView();
                dWebView.bConfirmChanges = bConfirmChanges;
                dWebView.sPassword = sPass;
                dWebView.show(fMgr, "dialogWvLiveUpdate");
            }
        }
        else
        {
            // Without live update, the token and the confirm flag travel to UpdateServiceAIMS as
            // intent extras.
            Intent updateIntent = new Intent(mCtx, UpdateServiceAIMS.class);
            updateIntent.putExtra("bConfirmChanges", bConfirmChanges);
            updateIntent.putExtra("sPassword", sPass);
            // From API 26 the service is started as a foreground service, which must then call
            // startForeground promptly; older versions use a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mCtx.startForegroundService(updateIntent);
            else    //API < 26
                mCtx.startService(updateIntent);
        }
    }

    /**
     * Returns true only when an update may start. Any problem message shows a problem dialog and
     * returns false; trial eligibility shows the licence dialog and returns false, and its trial
     * button starts the update directly without running this check again.
     */
    boolean checkSetup()
    {
        Bundle bundleErrors = StaticTools.getSetupProblems(getActivity(), null);
        String errMsg = bundleErrors.getString(StaticTools.BUNDLE_MSG, "");
        boolean bAppValidated = bundleErrors.getBoolean(StaticTools.BUNDLE_VALIDATION_CHECK, false);
        boolean bUserLicence = bundleErrors.getBoolean(StaticTools.BUNDLE_USER_LICENSE, false);
        boolean bEligForTrial = bundleErrors.getBoolean(StaticTools.BUNDLE_TRIAL_PERIOD, false);

        // Number of successful updates so far, used only to number the trial button.
        int iUpdateSuccess = savedData.getInt("iUpdateSuccess", 0);

        if (errMsg.length() > 0)
        {
            // Drops the last character of the collected message before showing it; the check above
            // ensures it is not empty.
            String sMessage = errMsg.substring(0, errMsg.length() - 1);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAppCompatAlertDialogStyle);
            builder.setTitle("Problems Found:");
            builder.setMessage(sMessage);
            builder.setIcon(R.drawable.ic_info_outline_black_36dp);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // At most one kind of extra button is added: validation when the app is not validated,
            // otherwise licence check and purchase when no licence exists, and none when only
            // other problems were found.
            if (!bAppValidated)
            {
                builder.setNegativeButton("VALIDATE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GooglePlayValidation googlePlayValidation = new GooglePlayValidation(getActivity());
                        googlePlayValidation.validateApp();
                        dialog.cancel();
                    }
                });
            }
            else if (!bUserLicence)
            {
                builder.setNegativeButton("CHECK LICENCE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GooglePlayBilling appBilling = new GooglePlayBilling(getActivity());
                        appBilling.runCheck();
                        dialog.cancel();
                    }
                });
                builder.setNeutralButton("BUY LICENCE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent iabAct = new Intent(getActivity(), InAppBilling.class);
                        iabAct.putExtra("dialog_theme", true);
                        startActivity(iabAct);
                        dialog.cancel();
                    }
                });
            }

            builder.show();
            return false;
        }
        else if (bEligForTrial)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAppCompatAlertDialogStyle);
            builder.setTitle("Missing User Licence");
            builder.setMessage("No valid user licence was found.\n" +
                    "\n" +
                    "DutyDroid requires the purchase of a user licence which can be " +
                    "purchased as Google Play In-App Product.\n" +
                    "\n" +
                    "For the purpose of testing " + StaticTools.NO_OF_GRANTED_TRIAL_UPDATES + " free trial updates are granted.");

            builder.setIcon(R.drawable.ic_info_outline_black_36dp);

            // The label shows which trial update this would be: with iUpdateSuccess 2 and
            // NO_OF_GRANTED_TRIAL_UPDATES 5 it reads "TRIAL UPDATE ( 3/5)".
            builder.setPositiveButton("TRIAL UPDATE ( " + (iUpdateSuccess + 1) + "/" + StaticTools.NO_OF_GRANTED_TRIAL_UPDATES + ")", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Calls runUpdateService directly, skipping checkSetup.
                    runUpdateService(false);
                    dialog.cancel();
                }
            });

            builder.setNegativeButton("CHECK LICENCE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    GooglePlayBilling appBilling = new GooglePlayBilling(getActivity());
                    appBilling.runCheck();
                    dialog.cancel();
                }
            });
            builder.setNeutralButton("BUY LICENCE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent iabAct = new Intent(getActivity(), InAppBilling.class);
                    iabAct.putExtra("dialog_theme", true);
                    startActivity(iabAct);
                    dialog.cancel();
                }
            });

            builder.show();
            return false;
        }
        else
        {
            return true;
        }
    }
    // the BroadcastReceiver that listens for updates for setting the progress status etc.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // The extras decide the kind of message, checked in this order: flight-details request,
        // MFA code prompt, otherwise a progress bundle. Intents without extras are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            log("BroadcastReceiver - onReceive");

            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                if (extras.containsKey(BROADCAST_LOAD_FLIGHTDETAILS))
                {
                    int iServiceID = extras.getInt(BROADCAST_LOAD_FLIGHTDETAILS, -1);
                    loadFlightDetails(iServiceID);
                }
                else if (extras.containsKey("com.raldatix.dutydroid.mfa_code_required"))
                {
                    //open passcode dialog
                    log("MFA code required!");
                    Dialogs.qtrPasscodeDialog(getActivity());
                }
                else
                {
                    setProgressStatus(extras);
                }
            }
        }
    };

    /**
     * The service id is only logged; the service is started with the bloadflightbriefing flag, and
     * nothing happens except a snackbar when an update is already running.
     */
    private void loadFlightDetails(int iServiceID) {
        log("loadFlightDetails: " + iServiceID);

        if (isServiceRunning())
            Snackbar.make(this.getActivity().findViewById(R.id.mRelLayAIMS), "Update already running..", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        else
        {
            log("starting update service..");
            Intent updateIntent = new Intent(mCtx, UpdateServiceAIMS.class);
            updateIntent.putExtra("bloadflightbriefing", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mCtx.startForegroundService(updateIntent);
            else    //API < 26
                mCtx.startService(updateIntent);
        }
    }

    /**
     * Rebuilds the bottom bar: the update layout with its update button when bNewMenu is set or no
     * service runs, otherwise the progress layout with a cancel button. The confirm button shows
     * only on the update layout and only while bChanges is set.
     */
    private void setUpdateMenu(boolean bNewMenu) {
        mProgressTextView.setText(sProgressMsg);
        mProgressBar.setProgress(iProgress);
        // Removing both layouts first guarantees only one is attached. A removed view has no
        // parent, so isShown() below is false and the chosen layout is always added back.
        mRelLay.removeView(mLinLay);
        mRelLay.removeView(mProgressLinLay);

        boolean bChanges = savedData.getBoolean("bChanges", false);
        boolean bServiceRunning = isServiceRunning();

        if (bNewMenu || bServiceRunning == false)    // show update button
        {
            fabUpdate.setImageResource(R.drawable.ic_loop_white_36dp);
            fabUpdate.setTag(BUTTON_UPDATE);
            fabUpdate.setEnabled(true);
            if (mLinLay.isShown() == false)
            {
                mRelLay.addView(mLinLay);
                // The token field is shown only for the Activity_Main.ICAO_EUROWINGS airline;
                // other airlines do not see it.
                if (sAirline.equals(Activity_Main.ICAO_EUROWINGS))
                    mPassEditText.setVisibility(View.VISIBLE);
                else
                    mPassEditText.setVisibility(View.GONE);
            }
            show_fabConfirm(bChanges);
        }
        else //service running: replace update button with cancel button
        {
            fabUpdate.setImageResource(R.drawable.ic_stop_white_36dp);
            fabUpdate.setTag(BUTTON_CANCEL);
            fabUpdate.setEnabled(true);
            if (mProgressLinLay.isShown() == false)
                mRelLay.addView(mProgressLinLay);

            show_fabConfirm(false);
        }
    }

    /**
     * Hides the confirm button by sliding it down by its height plus bottom padding and shows it
     * by animating back to 0. Visibility is inferred from translationY <= 0. Example: height 140
     * px and padding 16 px put the hidden button at translationY 156.
     */
    private void show_fabConfirm(boolean bShow)
    {
        float fTranslationY = fabConfirm.getTranslationY();
        int iFabHeight = fabConfirm.getHeight();
        int iPadding = fabConfirm.getPaddingBottom();
        boolean bIsVisible;
        // On API 12 and below the visibility flag is used instead of the translation.
        if (Build.VERSION.SDK_INT > 12)
            bIsVisible = (fabConfirm.getTranslationY() <= 0);
        else
            bIsVisible = (fabConfirm.getVisibility() == View.VISIBLE);

        if (bShow)
        {
            fabConfirm.setEnabled(true);
            if (!bIsVisible)
                if (Build.VERSION.SDK_INT > 12)
                {
                    fabConfirm.setTranslationY(iFabHeight + iPadding);
                    fabConfirm.animate().translationY(0);
                }
                else
                {
                    fabConfirm.setTranslationY(0);
                    fabConfirm.setVisibility(View.VISIBLE);
                }
        }
        else
        {
            if (bIsVisible)
                if (Build.VERSION.SDK_INT > 12)
                    fabConfirm.animate().translationY(iFabHeight + iPadding);
                else
                    fabConfirm.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the activity's options menu, but only while the fragment is attached to an
     * activity.
     */
    private void invalidateOptionsMenu()
    {
        if (isAdded())
        {
            FragmentActivity act = getActivity();
            if (act != null)
                act.supportInvalidateOptionsMenu();
            else
                log("invalidateOptionsMenu: act==null !!!!!");
        }
    }

    //Click ListView
    void viewDetails(int _id) {
        // Opens the details of the database row with this _id through SQL_View.
        SQL_View sql_view = new SQL_View(getActivity());
        sql_view.showDetails(_id);
    }

    //Main View initialize
    private void initMainView() {
        // Full reset: the output zone is refreshed, bRefreshViews is cleared, llAIMS and lRosters
        // are emptied and loadcurrentpage reloads both; the time of this rebuild is recorded last.
        log("initMainView");

        setOutputTimeZone();

        // Cleared before loading so the next onResume does not rebuild again unless someone sets
        // it.
        sp_editor.putBoolean("bRefreshViews", false);
        sp_editor.commit();

        //get a reference to the already created fragment's view using:
        llAIMS = (LinearLayout) getActivity().findViewById(R.id.llAIMS);
        llAIMS.removeAllViews();

        // An empty list makes loadcurrentpage query the rosters again.
        lRosters = new ArrayList<>();
        loadcurrentpage();

        lTimeListViewUpdated = new Date().getTime();
    }

    /**
     * "UTC" and any unknown setting give UTC, "Local FRA" gives the device's default zone. Static,
     * so it depends on savedData having been set.
     */
    public static TimeZone getTimeZone()
    {
        TimeZone timeZone;
        String sFormat = savedData.getString("output_timeformat", "UTC");

        switch (sFormat)
        {
            case "UTC": timeZone = TimeZone.getTimeZone("UTC"); break;
            case "Local FRA": timeZone = TimeZone.getDefault(); break;
            default: timeZone = TimeZone.getTimeZone("UTC"); break;
        }

        return timeZone;
    }

    /**
     * Stores the current output zone and sets the suffix "z" for UTC and an empty suffix
     * otherwise. Returns true when the zone equals the previously stored one.
     */
    private boolean setOutputTimeZone()
    {
        TimeZone curTimeZone = getTimeZone();
        boolean bUtc = curTimeZone.equals(TimeZone.getTimeZone("UTC"));
        if (bUtc)
            outputTimeAppendix = "z";
        else
            outputTimeAppendix = "";

        boolean bOutputTimeZoneUnchanged = curTimeZone.equals(outputTimeZone);
        outputTimeZone = curTimeZone;
        return bOutputTimeZoneUnchanged;
    }

    public void loadRosterList()
    {
        // Queries every roster from time 0 up to an end date in 2100 with the file type of the
        // airline, and replaces lRosters with the result.
        RostersSQL sqlRoster = new RostersSQL(mCtx);

        //UNIX Start|End time:
        long lStart = 0;
        //determine end time
        Calendar calendar = Calendar.getInstance();
        // Only the year changes; month, day and time of day stay as they are now, so the end is
        // today's date in 2100.
        calendar.set(Calendar.YEAR, 2100);
        long lEnd = calendar.getTimeInMillis();

        String sFileType = ".htm";
        // .pdf only for Activity_Main.ICAO_EUROWINGS; a null airline keeps .htm.
        if (Activity_Main.sAirline != null)
        {
            if (Activity_Main.sAirline.equals(Activity_Main.ICAO_EUROWINGS))
                sFileType = ".pdf";
            else
                sFileType = ".htm";
        }

        lRosters = sqlRoster.getRosters(lStart, lEnd, sFileType);
    }

    //Load current page: roster file view or event list view
    public void loadcurrentpage() {
        // Shows the view for the current mode, reusing a matching view that is already shown
        // instead of loading it again.
        log("loadcurrentpage:");

        //initially not set
        if (lRosters == null || lRosters.isEmpty())
            loadRosterList();

        // A first child of the wrong type is cleared: WebView is expected in file mode, ListView
        // in list mode. Empty-state rows and progress bars match neither, so they are cleared too
        // and the view is reloaded.
        if (llAIMS.getChildCount() > 0)
        {
            View v = llAIMS.getChildAt(0);
            if ((bViewModePDF && !(v instanceof WebView)) ||
                (!bViewModePDF && !(v instanceof ListView)))
            {
                // something else
                llAIMS.removeAllViews();
            }
        }

        // A matching view is kept and only the age label is refreshed.
        if (llAIMS.getChildCount() > 0)
        {
            log("loadcurrentpage: already childs in lvSearchResults: " + llAIMS.getChildCount());
            setStatusTV();
        }
        else if (bViewModePDF)
            loadPDF(llAIMS, null);
        else
            loadListView(llAIMS, bTriggerUpdateJustFinished);

        // Reset after one load so later reloads scroll to today again.
        bTriggerUpdateJustFinished = false;
        invalidateOptionsMenu();
    }

    //Load event list view
    public void loadListView(LinearLayout llMonth, boolean bTriggeredByUpdateFinished) {

        // Loads the event list off the UI thread. onPreExecute shows a spinner, doInBackground
        // reads events from time 0 to one year ahead, and onPostExecute builds either the ListView
        // or a "no data" row.
        class SQL_Loader extends AsyncTask<Void, Void, ArrayList<DataClass.EventData>> {
            ProgressBar progbar;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progbar = new ProgressBar(mCtx, null, android.R.attr.progressBarStyleSmall);
                llMonth.removeAllViews();
                llMonth.addView(progbar);
                llMonth.setGravity(Gravity.CENTER_HORIZONTAL);

                mTextView.setText("query db..");
                mTextView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
            }

            @Override
            protected ArrayList<DataClass.EventData> doInBackground(Void... voids) {

                SQL sql = new SQL(mCtx);

                //determine start time
                long lStart = 0;
                //determine end time
                long lEndTime = new Date().getTime() + (long)60000 * 60 * 24 * 365;   //1y
                // The (long) cast makes the one-year offset a long multiplication: 60000*60*24*365
                // = 31,536,000,000, which does not fit in an int.
                ArrayList<DataClass.EventData> lEvents = sql.getEventList(lStart, lEndTime);

                sql.close();

                return lEvents;

            }

            @Override
            protected void onPostExecute(ArrayList<DataClass.EventData> events) {

                progbar.setVisibility(View.GONE);
                llMonth.removeAllViews();

                if (events.isEmpty())
                {
                    LinearLayout llListEmpty = new LinearLayout(mCtx);
                    llListEmpty.setOrientation(LinearLayout.HORIZONTAL);
                    llListEmpty.setGravity(Gravity.CENTER_HORIZONTAL);
                    llListEmpty.setPadding(0,24,0,0);

                    ImageView imgEmpty = new ImageView(mCtx);
                    imgEmpty.setImageResource(R.drawable.ic_loop_grey600_24dp);

                    TextView tvEmpty = new TextView(mCtx);
                    tvEmpty.setText(" no data");
                    tvEmpty.setTextAppearance(mCtx, android.R.style.TextAppearance_Material_Subhead);
                    tvEmpty.setTextColor(mCtx.getResources().getColor(R.color.grey600));

                    llListEmpty.addView(imgEmpty);
                    llListEmpty.addView(tvEmpty);

                    llMonth.addView(llListEmpty);
                }
                else
                {
                    listView = new ListView(mCtx);
                    listView.setFastScrollEnabled(true);
                    listView.setTag("MainListView");
                    listView.setLayoutParams(new AbsListView.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    listView.setTag(0);
                    DutiesArrayAdapter arrayAdapter = new DutiesArrayAdapter(mCtx, events);
                    listView.setAdapter(arrayAdapter);
                    // The scroll listener lets onScroll update dataTimeStamp and dataTimeEnd from
                    // the visible rows.
                    listView.setOnScrollListener(FragmentDutyViewAIMS.this);

                    long timeNow = new Date().getTime();
                    // After an update the list starts at the update's date range; otherwise it
                    // starts at today.
                    int iEvent2Scroll = 0;

                    //SCROLL POSITION
                    if (bTriggeredByUpdateFinished) //new data received - scroll to cur date option
                        iEvent2Scroll = arrayAdapter.getPositionOfDate(getStartDateAccordingDateOption() );
                    else                            //loaded fragment - scroll2 now
                        iEvent2Scroll = arrayAdapter.getPositionOfDate(timeNow);

                    // A result of -1 is skipped; with a non-empty list getPositionOfDate returns
                    // at least 0.
                    if (iEvent2Scroll >= 0)
                        listView.setSelection(iEvent2Scroll);

                    // Dividers are removed; rows draw their own day headers and separators.
                    listView.setDivider(null);
                    listView.setDividerHeight(0);

                    llMonth.addView(listView);
                }
                setStatusTV();
            }
        }

        SQL_Loader sql_loader = new SQL_Loader();
        sql_loader.execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Recomputes the age stamps from the rows now visible. It reads the listView field, not the
     * view argument, so it follows the list built last.
     */
    @Override
    public void onScroll(AbsListView view, int first, int visibleItemCount, int totalItemCount) {

        final int first_local = listView.getFirstVisiblePosition();
        final int last_local = listView.getLastVisiblePosition();

        dataTimeStamp = ((DutiesArrayAdapter)listView.getAdapter()).getOldestVisibleTimestamp(first_local, last_local);
        dataTimeEnd = ((DutiesArrayAdapter)listView.getAdapter()).getVisibleEndTime(last_local);

        setStatusTV();
    }

    /**
     * List adapter over the event data; it builds every row from EventView.getFromEvent and offers
     * the date and time lookups used for scrolling and the age label.
     */
    public class DutiesArrayAdapter extends ArrayAdapter<DataClass.EventData> {
        private final Context pCtx;
        private final List<DataClass.EventData> events;

        public DutiesArrayAdapter(Context ctx, ArrayList<DataClass.EventData> eventData) {
            super(ctx, R.layout.listview_item, eventData);
            this.pCtx = ctx;
            this.events = eventData;
        }

        public int getPositionOfDate(int iDay, int iMonth, int iYear)
        {
            // Month is 0-based as in Calendar. The result is midnight in TimeTools.outputTimeZone,
            // and setTimeInMillis(0) first clears the milliseconds, which set() does not touch.
            Calendar cal = Calendar.getInstance(TimeTools.outputTimeZone);
            cal.setTimeInMillis(0);
            cal.set(iYear, iMonth, iDay, 0, 0, 0);

            return getPositionOfDate(cal.getTimeInMillis());
        }
        //get position of first event in selected day
        //otherwise: position of day before
        //otherwise: -1 (list empty, date not in list)
        public int getPositionOfDate(long lSelectedDate)
        {
            //prepare day-oriented time
            Long timeSelected = TimeTools.s_getDayMillis(lSelectedDate, outputTimeZone);
            // The selected time is first cut to its day. The first event inside that day is
            // returned; otherwise the last earlier event in list order; otherwise 0 for a
            // non-empty list and -1 for an empty one. Events with a date of 0 or less are skipped.
            // Example with events on the 3rd, 5th and 8th: the 6th gives the 5th, the 1st gives 0.
            int iEvent2Scroll = -1;

            if (events.size() > 0)
                iEvent2Scroll = 0;  //scroll to top

            for (DataClass.EventData ed : events)
            {
                if (ed.lEventDateLcl > 0 && ed.lEventDateLcl < timeSelected)
                    iEvent2Scroll = events.indexOf(ed);     //less than selected date: take that
                // A day is [timeSelected, timeSelected + 86,400,000 ms).
                if (ed.lEventDateLcl >= timeSelected && ed.lEventDateLcl < timeSelected + (long)86400000) //1d
                {
                    return events.indexOf(ed);
                }
            }

            return iEvent2Scroll;
        }
        //get oldest timestamp of current visible events
        public long getOldestVisibleTimestamp(int iFirst, int iLast)
        {
            // Finds the smallest lTimestamp in rows iFirst..iLast inclusive. A running value of 0
            // or less is always replaced, so the first row seeds it. Example: stamps 500, 300, 400
            // give 300; iFirst > iLast gives 0.
            long timeStamp = 0;

            while (iFirst <= iLast)
            {
                DataClass.EventData ev = events.get(iFirst);
                if (ev.lTimestamp < timeStamp || timeStamp <= 0)
                    timeStamp = ev.lTimestamp;

                iFirst ++;
            }
            return timeStamp;
        }
        //get END time of current visible events
        public long getVisibleEndTime(int iLast)
        {
            // Uses arrival time, else departure time, else the event date of the last visible row.
            // It returns 0 when none is set or iLast is negative, as when no row is visible.
            if (iLast >= 0)
            {
                final DataClass.EventData ev = events.get(iLast);
                if (ev.lArrTime > 0)
                    return ev.lArrTime;
                else if (ev.lDepTime > 0)
                    return ev.lDepTime;
                else if (ev.lEventDateLcl > 0)
                    return ev.lEventDateLcl;
            }
            return 0;
        }
        //get oldest timestamp of all events
        public long getOldestTimestamp()
        {
            // Same rule as getOldestVisibleTimestamp, but over all events.
            long timeStamp = 0;

            for (DataClass.EventData ev : events)
            {
                if (ev.lTimestamp < timeStamp || timeStamp <= 0)
                    timeStamp = ev.lTimestamp;
            }

            return timeStamp;
        }

        /**
         * Latest lTimemodified of all events, or 0 for an empty list.
         */
        public long getLastTimeModified()
        {
            long lastTimeModified = 0;

            for (DataClass.EventData ev : events)
            {
                if (ev.lTimemodified > lastTimeModified)
                    lastTimeModified = ev.lTimemodified;
            }

            return lastTimeModified;
        }

        /**
         * Inflates a new row for every call and does not reuse convertView. The day header
         * replaces the divider only when both sDate and sDayOfWeek are set.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater parentInflater =
                    (LayoutInflater) pCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = parentInflater.inflate(R.layout.listview_item, parent, false);
            TextView tv_One = (TextView) rowView.findViewById(R.id.tv_1);
            TextView tv_Two = (TextView) rowView.findViewById(R.id.tv_2);
            //add 3rd up-right TV
            TextView tv_Three = (TextView) rowView.findViewById(R.id.tv_3);
            ImageView iv_Icon = (ImageView) rowView.findViewById(R.id.iv_icon);
            LinearLayout listViewItem = (LinearLayout) rowView.findViewById(R.id.llMaster);
            RelativeLayout relLayoutEntry = (RelativeLayout) rowView.findViewById(R.id.llEntry);

            final DataClass.EventData ev = events.get(position);
            final DataClass.EventViewData evv = new EventView(pCtx).getFromEvent(ev);

            tv_One.setText(evv.tv1);
            tv_Two.setText(evv.tv2);
            tv_Three.setText(evv.tv3);

            // Only positive resource ids are applied, so 0 means no background or icon.
            if(evv.iIconBackground > 0)
                iv_Icon.setBackgroundResource(evv.iIconBackground);

            if(evv.iIconDrawable > 0) {
                iv_Icon.setImageResource(evv.iIconDrawable);
                iv_Icon.setColorFilter(getResources().getColor(android.R.color.white));
            }

            boolean bTextViewVisible = (evv.sDate != null && evv.sDayOfWeek != null);

            if (bTextViewVisible)
            {
                LinearLayout llNewDay = (LinearLayout) rowView.findViewById(R.id.llNewDay);
                LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.llDivider);

                llNewDay.setVisibility(View.VISIBLE);
                ll.setVisibility(View.GONE);

                TextView tvDayOfWeek = (TextView) rowView.findViewById(R.id.tvDayOfWeek);
                TextView tvDate = (TextView) rowView.findViewById(R.id.tvDate);
                tvDayOfWeek.setText(evv.sDayOfWeek);
                tvDate.setText(evv.sDate);
            }

            listViewItem.setBackgroundColor(getResources().getColor(R.color.black));
            relLayoutEntry.setBackgroundColor(evv.iBgColor);
            // Full opacity is the resting state; the touch listener dims it to 170 on press and
            // restores 255 on release or cancel, and returns false so the click still fires.
            relLayoutEntry.getBackground().setAlpha(255);
            relLayoutEntry.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.getBackground().setAlpha(170);
                    }
                    if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                        v.getBackground().setAlpha(255);
                    }
                    return false;
                }
            });
            relLayoutEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("onClick: " + ev.sDetails);
                    Activity_Main.vibe.vibrate(25);
                    // A tap vibrates and opens the details of this event's database row.
                    viewDetails(ev._id);
                }
            });

            return rowView;
        }
    }

    //######################################################################
    //######################################################################

    public void loadPDF(LinearLayout llMonth, RostersSQL.RosterData preSelRosterData) {

        // Loads a roster file off the UI thread. The roster is the given one, else lRosters[0].
        // HTML files are read as text, PDF files are rendered page by page into base64 PNG img
        // tags. onPostExecute shows a WebView or an error row and sets the age stamps only on
        // success.
        class SQL_Loader extends AsyncTask<Void, String, String> {
            RostersSQL.RosterData loadRoster = null;
            ProgressBar progbar;
            String sError = "";
            final boolean bAbort = false;
            long lRosterTimeStamp;
            long lRosterEnd;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Stamps are zeroed so the label shows "no data" while loading and after a
                // failure.
                dataTimeStamp = 0L;
                dataTimeEnd = 0L;

                progbar = new ProgressBar(mCtx, null, android.R.attr.progressBarStyleSmall);
                llMonth.removeAllViews();
                llMonth.addView(progbar);
                llMonth.setGravity(Gravity.CENTER_HORIZONTAL);

                mTextView.setText("load file..");
                mTextView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
            }

            @Override
            protected void onProgressUpdate(String... message) {
                super.onProgressUpdate();
                // Shows the progress text from the background thread in the status label.
                mTextView.setText(message[0]);
            }

            @Override
            protected String doInBackground(Void... voids) {
                if (preSelRosterData != null)
                    loadRoster = preSelRosterData;
                else if (lRosters != null && !lRosters.isEmpty())
                    loadRoster = lRosters.get(0);

                // No roster given and none archived: nothing to show.
                if (loadRoster == null) {
                    sError = "no file found";
                    return null;
                }
                String sFilename = loadRoster.sFileName;
                lRosterTimeStamp = loadRoster.lTimestamp;
                lRosterEnd = loadRoster.lRosterEnd;

                //load and open file
                File root = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/");

                // Creates the roster folder under external storage if it is missing; the call
                // changes nothing when it exists.
                root.mkdirs();

                File pdfFile = new File(root, sFilename);

                if (!pdfFile.exists()) {
                    sError = "cannot load file:\nfile not found";
                    return null;
                } else if (pdfFile.length() < 1024) {
                    // Files under 1 KB are rejected with their size. Example: 512 bytes reads
                    // "file size (0.5KB )".
                    sError = "cannot load file:\nfile size (" + String.format("%.1f", ((float) pdfFile.length() / 1024)) + "KB )";
                    return null;
                } else {
                    String sViewContent = "";

                    // The extension is the text after the last dot; a name without a dot uses the
                    // whole name, which normally gives no MIME type and the unknown-type error.
                    String[] contentType = sFilename.split("\\.");
                    String extension = contentType[contentType.length - 1];

                    String mimeType;
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    // text/html contains "htm" and application/pdf contains "pdf", so the MIME
                    // type picks the loader.
                    if (mimeType != null && mimeType.contains("htm")) {
                        sViewContent = loadFileHTML(pdfFile);
                    } else if (mimeType != null && mimeType.contains("pdf")) {
                        sViewContent = loadFilePDF(pdfFile);
                    } else {
                        sError = "unknown file type: " + sFilename;
                        return null;
                    }

                    return sViewContent;
                }
            }

            /**
             * Returns the HTML for all pages, or null with sError set when the file cannot be
             * opened or rendered.
             */
            String loadFilePDF(File file) {
                ParcelFileDescriptor mFileDescriptor =null;
                try {
                    mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException e) {      //ParcelFileDescriptor.open
                    e.printStackTrace();
                    sError = "ParcelFileDescriptor FileNotFoundException:\n" + e.getMessage();
                    return null;
                }
                PdfRenderer renderer = null;
                PdfRenderer.Page rendererPage = null;
                try {
                    renderer = new PdfRenderer(mFileDescriptor);
                    int iPageCount = renderer.getPageCount();     //api 21

                    String sHTMLfileName = loadRoster.sFileName;
                    String sViewContent = "<html><body>" + sHTMLfileName + " (" + StaticTools.formatFileSize(loadRoster.lFileSize) + ")<br>";

                    // Scale factor for the rendered bitmaps: 1, or 2 when high-quality rendering
                    // is on (default). Example: an A4 page of 595x842 gives 1190x1684 pixels,
                    // about 8 MB per page at 4 bytes per pixel.
                    int iRes = 1;
                    boolean bHighQualRendering = savedData.getBoolean("pdf_renderquality_high", true);
                    if (bHighQualRendering)
                        iRes++;

                    for (int i = 0; i < iPageCount; i ++) {
                        log("loading pdf page " + i + "1/" + iPageCount);
                        publishProgress("load pdf " + (i + 1) + "/" + iPageCount);

                        // Each page is closed before the next is opened, because PdfRenderer
                        // allows only one open page at a time.
                        rendererPage = renderer.openPage(i);
                        int rendererPageWidth = rendererPage.getWidth() * iRes;
                        int rendererPageHeight = rendererPage.getHeight() * iRes;
                        Bitmap bitmap = Bitmap.createBitmap(rendererPageWidth, rendererPageHeight,
                                Bitmap.Config.ARGB_8888);

                        // say we render for showing on the screen
                        rendererPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                        //using Base64
                        ByteArrayOutputStream osByteBuffer = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, osByteBuffer);
                        byte[] byteAppIcon = osByteBuffer.toByteArray();
                        String b64encoded = Base64.encodeToString(byteAppIcon, Base64.DEFAULT);
                        String imageInSpanHMTL = "data:image/png;base64," + b64encoded;

                        // Each page becomes a "page n/total" heading and an img tag whose source
                        // is the PNG data URI.
                        sViewContent += "<b>page " + (i + 1) + "/" + iPageCount + "</b><br>" + "<img src='{IMAGE_URL}'/><br>".replace("{IMAGE_URL}", imageInSpanHMTL);
                        rendererPage.close();
                        rendererPage = null;
                    }

                    // Set to null so the finally block does not close it a second time.
                    renderer.close();
                    renderer = null;

                    sViewContent += "</body></html>";
                    publishProgress("pdf loaded");
                    return sViewContent;
                } catch (IOException e) {
                    e.printStackTrace();
                    sError = "pdf rendering IOException:\n" + e.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    sError = "pdf rendering Unknown Exception:\n" + e.getMessage();
                } finally{
                    if (rendererPage != null)
                        rendererPage.close();
                    if (renderer != null)
                        renderer.close();
                    try {
                        mFileDescriptor.close();    // ParcelFileDescriptor.open
                    } catch (IOException e) {
                        e.printStackTrace();
                        sError = "pdf IOException: " + e.getMessage();
                        return null;
                    }
                }
                return null;
            }

            /**
             * Reads the file line by line and joins the lines with '\n'. Returns an empty string
             * with sError set on failure.
             */
            String loadFileHTML(File file) {
                //load html file

                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(file));
                    StringBuilder sb = new StringBuilder();
                    String line = br.readLine();

                    while (line != null) {
                        sb.append(line);
                        sb.append('\n');
                        line = br.readLine();
                    }
                    return sb.toString();
                } catch (FileNotFoundException e) {
                    sError = "FileNotFoundException";
                    e.printStackTrace();
                } catch (IOException e) {
                    sError = "IOException";
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The empty result sends onPostExecute down the error path.
                return "";
            }

            @Override
            protected void onPostExecute(String fileContent) {
                progbar.setVisibility(View.GONE);
                llMonth.removeAllViews();

                // null or empty content is treated as an error.
                if (fileContent != null && !fileContent.isEmpty()) {
                    WebView webView = new WebView(FragmentDutyViewAIMS.this.getActivity());

                    // The base URL lets relative references resolve against the app's assets;
                    // content is declared as UTF-8 HTML.
                    webView.loadDataWithBaseURL("file:///android_asset/", fileContent, "text/html", "utf-8", "");
                    webView.setVisibility(View.VISIBLE);
                    WebSettings wSettings = webView.getSettings();

                    wSettings.setSupportZoom(true);
                    wSettings.setBuiltInZoomControls(true);
                    wSettings.setDisplayZoomControls(false);
                    // Wide viewport and pinch zoom let full-size roster pages be scaled on screen;
                    // the zoom buttons stay hidden.
                    wSettings.setUseWideViewPort(true);

                    llMonth.addView(webView);

                    //set stamp info
                    dataTimeStamp = lRosterTimeStamp;
                    // The age label of the file view comes from the roster record, not from the
                    // events.
                    dataTimeEnd = lRosterEnd;
                } else {
                    // A failure without a recorded reason still gets a message.
                    if (sError.isEmpty())
                        sError = "unknown error occured";

                    //show icon with text: error "reason"
                    LinearLayout llEmpty = new LinearLayout(mCtx);
                    llEmpty.setOrientation(LinearLayout.HORIZONTAL);
                    llEmpty.setGravity(Gravity.CENTER);
                    llEmpty.setPadding(0, 24, 0, 0);

                    ImageView imgEmpty = new ImageView(mCtx);
                    imgEmpty.setImageResource(R.drawable.ic_loop_grey600_24dp);

                    TextView tvError = new TextView(mCtx);
                    tvError.setText(" " + sError);
                    tvError.setTextAppearance(mCtx, android.R.style.TextAppearance_Material_Subhead);
                    tvError.setTextColor(mCtx.getResources().getColor(R.color.grey600));

                    llEmpty.addView(imgEmpty);
                    llEmpty.addView(tvError);

                    llMonth.addView(llEmpty);
                }
                setStatusTV();
                // The menu is rebuilt because the file-view items depend on lRosters.
                invalidateOptionsMenu();
            }
        }

        SQL_Loader sql_loader = new SQL_Loader();
        sql_loader.execute();
    }

    //######################################################################
    //######################################################################

    private long getStartDateAccordingDateOption()
    {
        // Start date of the current update date option: cal1_utc when times_format is 2, else
        // cal1, parsed as dd/MM/yyyy in TimeTools.outputTimeZone. A parse failure gives 0.
        long lStart = 0;
        SimpleDateFormat dateFormat;

        Bundle mBundle = AimsTools.setDateOption(mCtx, false);
        int nDays = mBundle.getInt("nDays");
        String cal1 = mBundle.getString("cal1");
        String cal1_utc = mBundle.getString("cal1_utc");
        String times_format = "" + mBundle.getInt("times_format");

        dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        dateFormat.setTimeZone(TimeTools.outputTimeZone);

        try {
            if (times_format.equals("2"))
                lStart = dateFormat.parse(cal1_utc).getTime();
            else
                lStart = dateFormat.parse(cal1).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            lStart = 0;
        }

        return lStart;
    }

    /**
     * Scrolls only when the list has rows and a non-empty adapter; a position of -1 is ignored.
     */
    private void scroll2Date(long lTimeStamp)
    {
        ListView lView = listView;

        if (lView != null && lView.getChildCount() > 0)
        {
            DutiesArrayAdapter arrAdp = (DutiesArrayAdapter) lView.getAdapter();
            if (arrAdp != null)
            {
                if (!arrAdp.isEmpty())
                    {
                        int iEvent2Scroll = arrAdp.getPositionOfDate(lTimeStamp);

                        if (iEvent2Scroll >= 0)
                            listView.setSelection(iEvent2Scroll);
                    }
            }
        }
    }

    /**
     * Scrolls to the first event of day 1 of the month, or the nearest earlier event; iMonth is
     * 0-based.
     */
    private void scroll2Month(int iMonth, int iYear)
    {
        //scroll to day 1 month y;
        ListView lView = listView;

        if (lView != null && lView.getChildCount() > 0)
        {
            DutiesArrayAdapter arrAdp = (DutiesArrayAdapter) lView.getAdapter();
            if (arrAdp != null)
            {
                if (!arrAdp.isEmpty())
                {
                    int iEvent2Scroll = arrAdp.getPositionOfDate(1, iMonth, iYear);

                    if (iEvent2Scroll >= 0)
                        listView.setSelection(iEvent2Scroll);
                }
            }
        }
    }

    /**
     * Month picker: twelve English month names and the years from 2010 to next year, both preset
     * to the current date; OK scrolls the list to that month.
     */
    void scroll2MonthDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext(), R.style.MyAppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_stats_period, null);

        // ################################################################
        // initialize spinner MONTH month
        // ################################################################
        Calendar cal = Calendar.getInstance(TimeTools.outputTimeZone);
        int iCurrentMonth = cal.get(Calendar.MONTH);
        int iCurrentYear = cal.get(Calendar.YEAR);
        ArrayList<String> listOfMonths = new ArrayList<String>();
        Locale locale = Locale.ENGLISH;

        // Day 1 is set before looping so setting a month never rolls over: on the 31st, setting
        // February would otherwise move into March.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            cal.set(Calendar.MONTH, i);
            listOfMonths.add(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
        }

        // ################################################################
        // initialize spinner YEAR month
        // ################################################################
        ArrayList<String> listOfYears = new ArrayList<String>();

        // The year list starts at iCurrentYear - iYearOffset, which is 2010, so the offset is also
        // the current year's index. Example: 2024 gives offset 14 and the list 2010..2025.
        int iYearOffset = iCurrentYear - 2010;
        int iminyear = iCurrentYear - iYearOffset;

        for (int i= iminyear; i <= iCurrentYear + 1; i ++)      //NUM of years to display
            listOfYears.add("" + i);

        TextView tvMonth = (TextView) dialogView.findViewById(R.id.tvMonth);

        final Spinner spMonth = (Spinner) dialogView.findViewById(R.id.spMonth);
        ArrayAdapter<String> dataSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listOfMonths);
        dataSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMonth.setAdapter(dataSpinnerAdapter);
        spMonth.setSelection( iCurrentMonth < 0 ? iCurrentMonth + 1: iCurrentMonth);

        //spYear
        TextView tvYear = (TextView) dialogView.findViewById(R.id.tvYear);

        final Spinner spYear = (Spinner) dialogView.findViewById(R.id.spYear);
        //create custom ArrayAdapter
        ArrayAdapter<String> YeardataSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listOfYears);
        YeardataSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spYear.setAdapter(YeardataSpinnerAdapter);
        spYear.setSelection(iYearOffset < 0 ? YeardataSpinnerAdapter.getPosition("" + iCurrentYear) : iYearOffset);

        builder.setView(dialogView);

        builder.setTitle("Select Month");

        builder.setIcon(R.drawable.ic_date_range_black_24dp);
        View customTitle = inflater.inflate(R.layout.alertdialog_title, null);
        builder.setCustomTitle(customTitle);
        ((TextView)customTitle.findViewById(R.id.tvTitle)).setText("Select Month");
        ((ImageView)customTitle.findViewById(R.id.ivTitle)).setImageResource(R.drawable.ic_date_range_black_24dp);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Calendar cal = Calendar.getInstance(TimeTools.outputTimeZone);
                cal.setTimeInMillis(0L);

                // The year is parsed from the spinner text; the month index 0..11 matches
                // Calendar's month numbering.
                int iIndexYear = spYear.getSelectedItemPosition();
                int iIndexMonth = spMonth.getSelectedItemPosition();
                String yearString = (String) spYear.getItemAtPosition(iIndexYear);

                int iSelectedYear = Integer.parseInt(yearString);
                int iSelectedMonth = iIndexMonth; //iIndexMonth 0..11

                scroll2Month(iSelectedMonth, iSelectedYear);

                dialog.cancel();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Printing needs API 19 and a WebView as the first child in file view; the job uses A4 as the
     * default paper size.
     */
    void printWebView()
    {
        if (Build.VERSION.SDK_INT < 19)
            Snackbar.make(this.getActivity().findViewById(R.id.mRelLayAIMS), "print function not available.\nAndroid 4.4 (Kitkat) or higher required", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        else if (bViewModePDF && llAIMS.getChildCount() > 0)
        {
            View v = llAIMS.getChildAt(0);
            if (v instanceof WebView)
            {
                WebView webView = (WebView) v;
                PrintManager printManager = (PrintManager) this.getActivity()
                        .getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter printAdapter =
                        webView.createPrintDocumentAdapter();
                PrintAttributes.Builder b = new PrintAttributes.Builder();
                b.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                String jobName = "DutyDroid Crew Schedule";
                printManager.print(jobName, printAdapter,
                        b.build());
            }
        }
    }

    /**
     * Writes the age of the shown data to the status label: a date when older than a week, else
     * days, hours or minutes, else "up to date". The color depends on the stamps: grey when
     * dataTimeStamp is after dataTimeEnd, red over 7 days, orange over 1 day.
     */
    private void setStatusTV()
    {
        if (mTextView != null)
        {
            Long currentTimeInMillis = new Date().getTime();
            if (dataTimeStamp > 0)
            {
                // Integer division truncates, so each unit is counted in whole steps. Example: 90
                // minutes gives iDays 0, iHours 1 and iMinutes 90, so the text is "1h ago".
                int iDays = (int) ((currentTimeInMillis-dataTimeStamp) / (1000 * 60 * 60 * 24));
                int iHours = (int) ((currentTimeInMillis-dataTimeStamp) / (1000 * 60 * 60));
                int iMinutes = (int) ((currentTimeInMillis-dataTimeStamp) / (1000 * 60));

                String sText = "";
                SimpleDateFormat sdf;

                // Over 365 days shows dd/MM/yy, over 7 days shows day and month name.
                if (iDays > 365)
                {
                    sdf = new SimpleDateFormat("dd/MM/yy");
                    sText = sdf.format(dataTimeStamp);
                }
                else if (iDays > 7) //week
                {
                    sdf = new SimpleDateFormat("dd. MMM");
                    sText = sdf.format(dataTimeStamp);
                }
                else if (iDays > 0) //d
                    sText = iDays + "d ago";
                else if (iHours > 0) //h
                    sText = iHours + "h ago";
                else if (iMinutes > 0) //min
                    sText = iMinutes + "min ago";
                else //now
                    sText = "up to date";

                if (dataTimeStamp > dataTimeEnd)
                    mTextView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));  //newer data than loaded entries, or no entries..
                else if(iDays > 7)
                    mTextView.setTextColor(getResources().getColor(R.color.myRed));
                else if (iDays > 1)
                    mTextView.setTextColor(getResources().getColor(R.color.myOrange));
                else
                    mTextView.setTextColor(getResources().getColor(android.R.color.secondary_text_light));

                mTextView.setText(sText);
            }
            else
            {
                mTextView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                mTextView.setText("no data");
            }
        }
    }

    /**
     * Applies one progress state from a broadcast bundle or, when null, from preferences. It
     * updates the button bar and the live-update dialog. Unless the state is marked published, it
     * then shows snackbars and dialogs or reloads on "finished", and finally marks it published.
     */
    private void setProgressStatus(Bundle progressBundle)
    {
        boolean bProgressPublished;
        boolean bAutoStart;

        if (progressBundle == null)
        {
            sProgressMsg = savedData.getString("progressmsg", "");
            sStatus = savedData.getString("service_status", "undefined");
            iProgress = savedData.getInt("progress", 0);
            bProgressPublished = savedData.getBoolean("progress_published", true);
            bAutoStart = savedData.getBoolean("bAutoStart", false);
        }
        else
        {
            // On API 21 and later the typed getters with defaults are used; older versions check
            // each value's type by hand, so a value of the wrong type falls back to the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                sProgressMsg = progressBundle.getString("progressmsg", "");
                sStatus = progressBundle.getString("service_status", "undefined");
                iProgress = progressBundle.getInt("progress", 0);
            }
            else
            {
                Object oMessage = progressBundle.get("progressmsg");
                Object oStatus = progressBundle.get("service_status");
                Object oProgress = progressBundle.get("progress");

                if (oMessage != null && oMessage instanceof String)
                    sProgressMsg = (String) oMessage;
                else
                    sProgressMsg = "";

                if (oStatus != null && oStatus instanceof String)
                    sStatus = (String) oStatus;
                else
                    sStatus = "undefined";

                if (oProgress != null && oProgress instanceof Integer)
                    iProgress = (Integer) oProgress;
                else
                    iProgress = 0;
            }
            // broadcast progress is always new
            bProgressPublished = false;
            // A broadcast is always new and never counts as auto-started, so its error dialogs are
            // shown.
            bAutoStart = false;
        }

        // Progress older than 2 minutes (120,000 ms) counts as stale; a missing lProgressTime of 0
        // is always stale.
        long lProgressTime = savedData.getLong("lProgressTime", 0);
        long lProgressMaxAge = 2 * 60 * 1000;
        boolean bOldProgressInformation = (new Date().getTime() - lProgressTime > lProgressMaxAge);
        // The update button comes back when progress reaches 100 or the information is stale;
        // otherwise setUpdateMenu shows cancel if the service runs.
        setUpdateMenu(iProgress >= 100 || bOldProgressInformation);

        // Progress goes to the live-update dialog only while it is resumed and added; after
        // "finished" the reference is dropped.
        if (dWebView != null && dWebView.isResumed() == true && dWebView.isAdded() == true)
        {
            dWebView.setProgress(sStatus, iProgress, sProgressMsg);
            if (sStatus.equals("finished"))
                dWebView = null;
        }

        // The published flag keeps the same stored progress from showing its snackbars and dialogs
        // again on every resume.
        if (bProgressPublished == false)
        {
            //SET Bottom ProgressLinLay message: e.g. an Update is running or has finished by any of the scenarios:
            // -"New roster period published"
            // -"Please acknowledge new message(s)"
            // -"You have changes to your schedule"
            // -"service cancelled"
            if (bOldProgressInformation == false)      // don't show message if no current update
            {
                // Snackbars are shown only for fresh information, so an old stored status does not
                // pop up again.
                if (sStatus.equals("changes"))
                    Snackbar.make(this.getActivity().findViewById(R.id.mRelLayAIMS), "You have changes to your schedule", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                else if (sStatus.equals("messages"))
                        Snackbar.make(this.getActivity().findViewById(R.id.mRelLayAIMS), "New message(s)", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                else if (sStatus.equals("new roster perios"))
                        Snackbar.make(this.getActivity().findViewById(R.id.mRelLayAIMS), "New roster period published", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                else if (sStatus.equals("must acknowledge new messages"))
                        Snackbar.make(this.getActivity().findViewById(R.id.mRelLayAIMS), "Please acknowledge new message(s)", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                else if (sStatus.equals("cancelled"))
                    Snackbar.make(this.getActivity().findViewById(R.id.mRelLayAIMS), "service cancelled", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }

            // Error dialogs are skipped when the stored state came from an auto-started update.
            if (sStatus.equals("error") && !bAutoStart) //error, with prog. msg.
            {
                // Both phrases are lower-cased and compared with the lower-cased message, so the
                // login check ignores case; the SslError check below does not.
                String sLoginFailed = "Please re-enter your Crew ID and Password and try again".toLowerCase();
                String sUserCredentialsWrong = "Please re-enter your Credentials and try again".toLowerCase();

                if (sProgressMsg.contains("SslError"))
                {
                    Dialog_SslError(sProgressMsg, getActivity());
                }
                else if (sProgressMsg.toLowerCase().contains(sLoginFailed) || sProgressMsg.toLowerCase().contains(sUserCredentialsWrong))
                    Dialog_OK("Login Failed", sProgressMsg, R.drawable.ic_sync_problem_black_36dp, getActivity());
                else
                    StaticDialogs.Dialog_AimsUpdateError("Update Error", sProgressMsg, R.drawable.ic_sync_problem_black_36dp, getActivity());
            }
            //Error: problem in RosterProcessingAlgorithm
            else if (sStatus.equals("process_error") && !bAutoStart)
            {
                // Processing results stored by ProcessMain; only the error text is shown in the
                // dialog.
                String sErr = savedData.getString(ProcessMain.PRCSRST_ERR, "");
                String sWrn = savedData.getString(ProcessMain.PRCSRST_WRN, "");
                String sLog = savedData.getString(ProcessMain.PRCSRST_LOG, "");

                if (!sErr.isEmpty())
                {
                    String sMessage = "an error was encountered during the analysis of your detailed schedule.\n" +
                            "\n" +
                            "DutyDroid uses a parsing algorithm to parse the enclosed " +
                            "information of your detailed schedule and transfer it into " +
                            "a structured database format. This subsequently provides as " +
                            "basis for the listed events of the DutyView as well as the " +
                            "calendar export feature.\n" +
                            "\n" +
                            "Please note that this error might lead to a wrong indication of " +
                            "DutyView and calendar export.\n" +
                            "\n" +
                            "!! Always rely on your company's original schedule !!\n" +
                            "\n" +
                            sErr;

                    DialogProcessRosterError("error parsing schedule", sMessage, R.drawable.ic_error_black_36dp, getActivity());
                }

                // The bar flashes red for a processing error even when no error text is stored.
                flashBottomLinLay(R.color.redA200);
            }
            else if (sStatus.equals("confirmation complete") && !bAutoStart)
            {
                Dialog_OK("Changes Acknowledged", "please re-check your detailed schedule whether the confirmation was successful.", R.drawable.ic_check_black_36dp, getActivity());
            }
            //Finished successfully - reload
            else if (sStatus.equals("finished"))
            {
                //get warning string
                String sWrn = savedData.getString(ProcessMain.PRCSRST_WRN, "");

                // Set before initMainView so the rebuilt list scrolls to the start of the update's
                // date range; this branch also runs for auto-started updates.
                bTriggerUpdateJustFinished = true;
                initMainView();

                if (!sWrn.isEmpty())
                    flashBottomLinLay(R.color.orangeA200);
                else
                    flashBottomLinLay(R.color.greenA200);
            }

            // Marked published and committed so the next setProgressStatus(null) only logs instead
            // of repeating it.
            sp_editor.putBoolean("progress_published", true);
            sp_editor.commit();
        }
        else
            log("This progress has been published already!");
    }

    /**
     * Flashes the bottom bar in the given color and resets it to transparent about one second
     * later.
     */
    void flashBottomLinLay(int iColor)
    {
        mLinLay.setBackgroundColor(getResources().getColor(iColor));

        Handler handler = new Handler();
        final Runnable updateTask = new Runnable() {
            public void run() {
                mLinLay.setBackgroundColor(Color.TRANSPARENT);
            }
        };
        // The same reset runnable is posted both for uptime + 1000 ms and after a 1000 ms delay;
        // both set the same transparent color.
        long now = SystemClock.uptimeMillis();
        handler.postAtTime(updateTask, now + 1000);
        handler.postDelayed(updateTask, 1000);
    }

    //########################################
    //######################### DIALOGS
    //########################################

    //SSL Dialog
    void Dialog_SslError(String sErr, Context ctx)
    {
        // The question is appended to the error text; the answer is stored as the OverrideSSLError
        // preference.
        sErr += "\r\n\r\nDo you want to override this warning at the next update?";

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.MyAppCompatAlertDialogStyle);
        builder.setTitle("SSL Certificate Error");
        builder.setMessage(sErr);

        builder.setIcon(R.drawable.ic_error_black_36dp);

        builder.setPositiveButton("override", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                sp_editor.putBoolean("OverrideSSLError", true).commit();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sp_editor.putBoolean("OverrideSSLError", false).commit();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //Dialog: only OK button
    void Dialog_OK(String sTitle, String sMessage, int iRes, Context ctx)
    {
        // The OK button also calls setUpdateMenu(false) to restore the update button.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.MyAppCompatAlertDialogStyle);
        builder.setTitle(sTitle);
        builder.setMessage(sMessage);

        // An icon is set only for a positive resource id.
        if (iRes > 0)
            builder.setIcon(iRes);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                setUpdateMenu(false);
            }
        });
        builder.show();
    }

    //Dialog: RosterProcess error with details and send log
    void DialogProcessRosterError(String sTitle, String sMessage, int iRes, final Context ctx)
    {
        // Processing-error dialog; each of its three buttons closes it and calls
        // setUpdateMenu(false).
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.MyAppCompatAlertDialogStyle);
        builder.setTitle(sTitle);
        builder.setMessage(sMessage);

        if (iRes > 0)
            builder.setIcon(iRes);

        builder.setPositiveButton("roger", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                setUpdateMenu(false);
            }
        });
        builder.setNeutralButton("details", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                setUpdateMenu(false);
                // "details" opens the same process log activity as a tap on the bottom bar.
                Intent myIntent = new Intent(mCtx, ProcessLogView.class);
                mCtx.startActivity(myIntent);
            }
        });
        builder.setNegativeButton("send log", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "send log" writes the stored AimsRosterUTC content to a debug file named with
                // the airline and the stored timestamp, then offers it as an email attachment with
                // the process log in the text.
                String sLog = ProcessLogView.getDialogText(ctx);

                long lcur_msecs = savedData.getLong("timestamp", 0);
                File debugFile = StaticTools.writeFile(savedData.getString("AimsRosterUTC", "n/a"), "/DutyDroid/Debug/",
                        "DebugRoster_" + sAirline + "_" + TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(lcur_msecs) + ".htm", false);
                // The FileProvider content URI lets the chosen mail app read the file; the
                // authority string must match the provider declared for the app.
                Uri fd = FileProvider.getUriForFile(ctx, "dutydroid.files.authority", debugFile);

                String subject = "DutyDroid " + sAirline + ": roster processing log";
                String text = "If you encounter any problem or recognise any wrong indication of your schedule's duty events in the app's DutyView, please send this email to support further development work." +
                        "\n\nAll data is treated strictly confidential and used solely for the purpose of debugging and improving DutyDroid's schedule analysis algorithm." +
                        "\n\nIf you spotted an issue which is not obvious, please give a brief explanation of what is going wrong." +
                        "\n\nFor your information, the following data will be send:\n" + sLog;
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                emailIntent.putExtra(Intent.EXTRA_STREAM, fd);

                // The chooser lets the user pick the app that sends the email.
                startActivity(Intent.createChooser(emailIntent, "Please send as e-Mail.."));

                dialog.cancel();
                setUpdateMenu(false);
            }
        });

        builder.create().show();
    }

    //######################################################################
    //######################################################################

    private boolean isServiceRunning() {
        // Compares each running service's class name with the package name plus
        // ".UpdateServiceAIMS"; this only matches when the service class is in that package. From
        // API 26 getRunningServices lists only the caller's own services, which includes this one.
        String serviceName = mCtx.getPackageName() + ".UpdateServiceAIMS";
        ActivityManager manager = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName()))
                return true;
        }
        if (Build.VERSION.SDK_INT >= 21)
        {
            JobScheduler jobScheduler = (JobScheduler) mCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
            for (JobInfo job : allPendingJobs)
                job.getId();
        }
        return false;
    }

    public void log(String strMessage){
        // All logging goes through Activity_Main.writelog with this fragment's tag.
        Activity_Main.writelog(LOG_TAG, strMessage);
    }

}
