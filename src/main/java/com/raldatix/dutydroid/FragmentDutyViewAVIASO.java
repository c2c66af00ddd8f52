/*
 * Shows the user's duty roster one month per ViewPager page and controls the background update
 * service that refreshes it. Each page is a LinearLayout tagged with its month relative to the
 * current one. The page shows either a list of events from the local database or a stored roster
 * file rendered into a WebView, chosen by bViewModePDF. The update button validates the setup and
 * starts UpdateServiceAVIASO. The service reports progress through a broadcast receiver,
 * registered only between onResume and onPause, which swaps the button and progress bar and
 * rebuilds the pager when a run finishes. A Handler loop refreshes a 30-second one-time code, and
 * shared preferences carry view mode, refresh flag and progress state across lifecycles.
 */
package com.raldatix.dutydroid;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.raldatix.dutydroid.aviaso.AviasoTools;
import com.raldatix.dutydroid.tools.GooglePlayBilling;
import com.raldatix.dutydroid.tools.GooglePlayValidation;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements both dialog callbacks so DialogSearchDuty and DialogRosterList can report back to the
 * instance that getThisFragment returns as their target fragment.
 */
public class FragmentDutyViewAVIASO extends Fragment implements DialogSearchDuty.DialogClickListener, DialogRosterList.DialogRosterListListener {

    /**
     * The drawable ids double as the value stored in mButton's tag, and the click handler parses
     * that tag to decide between cancelling and starting an update, so the two constants must stay
     * distinct.
     */
    public static final int BUTTON_UPDATE = R.drawable.ic_loop_black_36dp;
    public static final int BUTTON_CANCEL = R.drawable.ic_stop_black_36dp;
    /**
     * When an incoming broadcast carries this key, the receiver starts a flight-details load
     * instead of treating the extras as a progress report.
     */
    static final String BROADCAST_LOAD_FLIGHTDETAILS = "broadcast_load_flightdetails";
    static final String LOG_TAG              = "FrgDtyView";
    /**
     * Menu items in this group use their item id as an index into the current month's roster list.
     * An id equal to the list size selects the delete-all entry.
     */
    static final int PDF_GROUP_ID = 123412;

    /**
     * Static so the static getTimeZone can read preferences. It is assigned in onActivityCreated,
     * so getTimeZone needs that to have run at least once.
     */
    static SharedPreferences savedData;
    /**
     * Holds the last instance built by newInstance; instances created by the framework through the
     * public constructor do not update it.
     */
    static FragmentDutyViewAVIASO fragment;

    private static final String ARG_SECTION_NUMBER = "section_number";

    Context mCtx;
    SharedPreferences.Editor sp_editor;

    RelativeLayout mRelLay;
    LinearLayout mLinLay;
    LinearLayout mProgressLinLay;
    ImageButton mButton;
    CheckBox mCheckBox;
    TextView mTextView;
    TextView mOtpTextView;
    ProgressBar mOtpProgressBar;
    /**
     * Static so the static setPassword can reach the field from outside the fragment. It is nulled
     * in onDestroyView, and setPassword then parks the value in sSavedPassword until the view
     * exists again.
     */
    static EditText mPassEditText;

    /**
     * Keyed by relative month: the oldest sync timestamp of that month's data. The value is null
     * while a page is loading, so setStatusTV falls back to showing "no data".
     */
    HashMap<Integer,Long> mapTimeStamp;
    /**
     * Keyed by relative month: the newest modification time among that month's events, filled by
     * loadListView.
     */
    HashMap<Integer,Long> mapTimeModified;
    /**
     * Keyed by relative month: the roster files stored for that month, loaded lazily by
     * loadRosterList. initViewPager and the roster dialog callback replace the map so the lists
     * are read again.
     */
    HashMap<Integer,List<RostersSQL.RosterData>> hmlRosters;


    ProgressBar mProgressBar;
    TextView mProgressTextView;

    ViewPager pager;
    MainPagerAdapter pagerAdapter;
    LayoutInflater inflater;
    TimeZone outputTimeZone;

    /**
     * Time of the last pager build; onResume compares it with the next midnight in the output zone
     * to decide on a rebuild.
     */
    Long lTimePagerUpdated = 0L;
    int iCurSelMonth        = 0;     // saves the current position of the viewpager in "relative months" to the current date
    /**
     * Password handed to setPassword while no view existed; onActivityCreated writes it into the
     * field and clears it so it is applied once.
     */
    static String sSavedPassword;

    /**
     * Last 30-second step for which a code was displayed; the OTP runnable computes a new code
     * only after the current step passes it, and the initial 0 forces a computation on the first
     * run.
     */
    long otpCount = 0L;
    String sOtpCode = "";

    int iProgress;
    /**
     * Progress message and status last reported by the update service; setUpdateMenu shows the
     * message and setProgressStatus compares the status against fixed words such as "finished" and
     * "error".
     */
    String sProgressMsg;
    String sStatus;


    /**
     * Drives otpTimeThread on the thread that created the fragment. Posting starts in onResume and
     * removal happens in onPause, so the loop only runs while the fragment is resumed.
     */
    private final Handler timerHandler = new Handler();
    TimeTools myTimeTools = null;

    /**
     * "z" when the output zone is UTC and empty otherwise; set together with outputTimeZone by
     * setOutputTimeZone.
     */
    String outputTimeAppendix = "";

    /**
     * True shows the roster file on each page, false shows the event list. The value is written to
     * preferences in onPause and read back once in onActivityCreated.
     */
    boolean bViewModePDF = false;


    public FragmentDutyViewAVIASO() {
        // The framework may create the fragment through this constructor without arguments, so no
        // field set by newInstance may be relied on here.
        log("FragmentDutyViewAVIASO(): without newInstance");
    }

    /**
     * Stores the section number in the argument bundle, which survives recreation, and also
     * records the instance in the static field.
     */
    public static FragmentDutyViewAVIASO newInstance(int sectionNumber) {
        fragment = new FragmentDutyViewAVIASO();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log("onAttach()");
        // Kept for database helpers, preferences, receivers and system services used after
        // attachment.
        mCtx = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView()");
        View rootView = inflater.inflate( R.layout.frag_dutyview_aviaso, container, false);
        // Retaining the instance keeps fields such as the static password hand-over and the OTP
        // counter across configuration changes; the view is still rebuilt, so view references are
        // rebound in onActivityCreated.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("onActivityCreated()");

        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);

        myTimeTools = new TimeTools(mCtx);

        // Mode 0 is Context.MODE_PRIVATE; the editor is created once and reused for every
        // preference write in this class.
        savedData = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();

        mapTimeStamp = new HashMap<>();
        mapTimeModified = new HashMap<>();
        hmlRosters = new HashMap<>();

        // The stored view mode is read once and then reset to false in preferences, so it applies
        // only to the next recreation; onPause writes the live value back.
        bViewModePDF = savedData.getBoolean("bViewModePDF", false);
        sp_editor.putBoolean("bViewModePDF", false).commit();

        // initUpdateMenu must run first: it binds mTextView and mPassEditText, which the page
        // loaders started by initViewPager write to without null checks, and it sets the
        // placeholder text that the restore block below may replace.
        initUpdateMenu();
        initViewPager(0);

        // Applies a password that arrived through setPassword while the view was gone, then masks
        // it unless it equals the placeholder.
        if(sSavedPassword !=null){
            mPassEditText.setText(sSavedPassword);
            sSavedPassword=null;
            setTransformationMethod();
            mPassEditText.clearFocus();
        }

        log("onActivityCreated() - finished");
    }


    @Override
    public void onStart() {
        log("onStart()");
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the static reference to the destroyed view so setPassword switches to parking the
        // value.
        mPassEditText = null;
    }


    /**
     * Writes straight into the field when the view exists and masks the text; otherwise stores the
     * value for onActivityCreated to apply.
     */
    static void setPassword(String sPassword){
        if(mPassEditText !=null){
            mPassEditText.setText(sPassword);
            if(mPassEditText.hasFocus()){
                mPassEditText.clearFocus();
            }
            setTransformationMethod();
        }
        else{
            sSavedPassword = sPassword;
        }
    }

    /**
     * Precondition: mPassEditText is not null. The placeholder "password" stays readable, and any
     * other text, including an empty field, is masked.
     */
    static void setTransformationMethod(){
        if(mPassEditText.getText().toString().equals("password")) {
            mPassEditText.setTransformationMethod(null);
            mPassEditText.clearFocus();
        }
        else {
            mPassEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read but not used by the rebuild decision below.
        Long lTimeCrewDruidUpdated  = savedData.getLong("timestamp", 0);
        Long now = new Date().getTime();
        SimpleDateFormat sdf;
        Long lTimeMidnightToday = 0L;
        try {
            sdf = new SimpleDateFormat("dd/MM/yyyy");
            sdf.setTimeZone(outputTimeZone);
            // Formatting to a date and parsing it back truncates the last pager build to midnight
            // in the output zone; adding 86,400,000 ms gives the next midnight. Example: a build
            // at 22:00 yields 00:00 of the following day, so a resume at 00:10 triggers a rebuild.
            lTimeMidnightToday = sdf.parse(sdf.format(lTimePagerUpdated)).getTime()+ 86400000L;
        } catch (ParseException e) {e.printStackTrace();}

        // Before any rebuild, the tag of the visible page is read so the rebuilt pager reopens on
        // the same relative month.
        if(pagerAdapter==null){
            log("pagerAdapter is the one");
        }
        else {
            View v = pagerAdapter.getView(pager.getCurrentItem());
            iCurSelMonth = (Integer) v.getTag();
        }

        log("setting ProgressStatus");
        // Broadcasts sent while paused were missed because the receiver was unregistered, so the
        // state is taken from preferences instead.
        setProgressStatus(null);

        log("initlogic");
        boolean bRefreshViews = savedData.getBoolean("bRefreshViews", true);
        // If file loading was disabled in settings while file mode was active, the page falls back
        // to the list and a rebuild is forced.
        if(!savedData.getBoolean("load_pdf_dutyplan_enabled", true) && bViewModePDF){
            bViewModePDF = false;
            bRefreshViews = true;
        }
        // A new day or a refresh flag set elsewhere rebuilds the pager and the home-screen widget;
        // TimeTools is recreated too, so it picks up current settings.
        if(now > lTimeMidnightToday || bRefreshViews){
            myTimeTools = new TimeTools(mCtx);
            initViewPager(iCurSelMonth);
            StaticTools.refreshWidget(mCtx);
        }
        else if(mapTimeStamp !=null && !mapTimeStamp.isEmpty() && mapTimeModified!=null && !mapTimeModified.isEmpty()){
            setStatusTV(iCurSelMonth);
            invalidateOptionsMenu();
        }

        // From Android 13 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mCtx.registerReceiver(receiver, new IntentFilter("com.raldatix.dutydroid.updateservicereceiverAVIASO"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mCtx.registerReceiver(receiver, new IntentFilter("com.raldatix.dutydroid.updateservicereceiverAVIASO"));
        }

        // Starts the OTP display loop shortly after resuming; onPause removes it so it does not
        // run in the background.
        timerHandler.postDelayed(otpTimeThread, 300);
    }

    @Override
    public void onPause() {
        super.onPause();
        log("OnPause()");
        // Pairs with the registration in onResume; unregistering a receiver that was not
        // registered would throw.
        mCtx.unregisterReceiver(receiver);
        timerHandler.removeCallbacks(otpTimeThread);
        sp_editor.putBoolean("bViewModePDF", bViewModePDF).commit();
    }

    @Override
    public void onStop() {
        log("onStop()");
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        log("onPrepareOptionsMenu()");
    }

    /**
     * Nothing is inflated while the navigation drawer is open. Otherwise the debug and
     * roster-option items are hidden, and the roster archive item is hidden when the current month
     * has no roster files. In file mode, file view, scroll-to-today and search are hidden. In list
     * mode, list view and print are hidden, and file view or the archive appears depending on the
     * setting and the file count.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if( !Activity_Main.drawer.isDrawerOpen(Gravity.START)){
            if(menu.hasVisibleItems()){
                log("### menu has already visible items! ###");
            }

            inflater.inflate(R.menu.dutyview, menu);
            MenuItem mDebugRoster = menu.findItem(R.id.action_DebugRoster);
            MenuItem mRosterOpt = menu.findItem(R.id.action_RosterOptions);
            MenuItem mSearch = menu.findItem(R.id.action_Search);
            MenuItem mScroll2Today = menu.findItem(R.id.action_ScrollToday);
            MenuItem mScroll2Month = menu.findItem(R.id.action_ScrollMonth);
            MenuItem mViewModeList = menu.findItem(R.id.action_ViewModeList);
            MenuItem mViewModeFile = menu.findItem(R.id.action_ViewModeFile);
            MenuItem mRosters = menu.findItem(R.id.action_Rosters);
            MenuItem mPrint = menu.findItem(R.id.action_printWebView);

            mViewModeFile.setTitle("pdf dutyplan");
            mRosters.setTitle("dutyplan archive");

            boolean load_pdf_dutyplan_enabled = savedData.getBoolean("load_pdf_dutyplan_enabled", true);

            // Requires the pager to be built already; the tag of the visible page selects which
            // month's rosters decide visibility.
            View v = pagerAdapter.getView(pager.getCurrentItem());
            int iTag = (Integer) v.getTag();

            mDebugRoster.setVisible(false);
            mRosterOpt.setVisible(false);
            List<RostersSQL.RosterData> lRosters = null;
            // A map that is empty or lacks this month leaves lRosters null, which hides the
            // archive item.
            if(hmlRosters!=null && !hmlRosters.isEmpty()) {
                lRosters = hmlRosters.get(iTag);
                if(lRosters==null || lRosters.size()<1){
                    mRosters.setVisible(false);
                }
            }
            else{
                mRosters.setVisible(false);
            }

            if(bViewModePDF) {
                mViewModeFile.setVisible(false);
                mScroll2Today.setVisible(false);
                mSearch.setVisible(false);
                // In file mode the archive entry is useful only when there is another file to
                // switch to, so it needs at least two rosters.
                if(lRosters==null || lRosters.size()<2){
                    mRosters.setVisible(false);
                }
            }
            else{
                mViewModeList.setVisible(false);
                mPrint.setVisible(false);
                if(lRosters!=null && lRosters.size()>0) {
                    // From Android 5.0, PdfRenderer can render files in-page, so the file-view
                    // item is offered; below that, a single file also goes through file view (an
                    // external viewer), while several files are chosen from the archive.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP || lRosters.size()==1) {
                        mRosters.setVisible(false);
                        mViewModeFile.setVisible(load_pdf_dutyplan_enabled);
                    }
                    else{
                        mRosters.setVisible(load_pdf_dutyplan_enabled);
                        mViewModeFile.setVisible(false);
                    }
                }
                else{
                    mViewModeFile.setVisible(false);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int gid = item.getGroupId();

        // Every menu choice gives a short haptic pulse through the activity's shared vibrator.
        Activity_Main.vibe.vibrate(20);

        if (id == R.id.action_Search) {
            // The dialog gets this fragment as its target so its result can reach onClickOK;
            // getThisFragment throws if the fragment is not found or is not visible.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogSearchDuty DialogSearch = new DialogSearchDuty();
            DialogSearch.setTargetFragment(getThisFragment(), 0);
            DialogSearch.show(fm, "dialog");
            return true;
        } else if (id == R.id.action_ScrollToday) {
            scroll2Today();
            return true;
        } else if (id == R.id.action_ScrollMonth) {
            scroll2MonthDialog();
            return true;
        } else if (id == R.id.action_ViewModeList) {
            // Switching back to the list: loadcurrentpage clears a page whose child is not a
            // ListView and reloads it.
            bViewModePDF = false;
            loadcurrentpage();
            invalidateOptionsMenu();
            return true;
        }
        else if (id == R.id.action_ViewModeFile) {
            // PdfRenderer exists only from Android 5.0; older devices hand the latest roster of
            // the month to an external viewer and stay in list mode.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                bViewModePDF = true;
                loadcurrentpage();
            }
            else{
                bViewModePDF = false;
                openPDF(null);
            }
            invalidateOptionsMenu();
            return true;
        }
        else if (id == R.id.action_Rosters) {
            log("action_Rosters");
            Bundle b = new Bundle();
            // The dialog receives the current relative month so it can list that month's rosters.
            b.putInt("iCurSelMonth", iCurSelMonth);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogRosterList dialog = new DialogRosterList();
            dialog.setArguments(b);
            dialog.setTargetFragment(getThisFragment(), 0);
            dialog.show(fm, "dialog");
            return true;
        }
        else if (id == R.id.action_printWebView) {
            // Falls through to the superclass call, so this item's result comes from
            // super.onOptionsItemSelected.
            printWebView();
        }
        else{
            // Items of the roster group carry a position in the current month's list as their id.
            if (gid == PDF_GROUP_ID) {
                log("onOptionsItemSelected item id: "+id+"("+gid+")");


                View v = pagerAdapter.getView(pager.getCurrentItem());
                int iTag = (Integer) v.getTag();
                List<RostersSQL.RosterData> lRosters = hmlRosters.get(iTag);

                // An id equal to the list size is the delete-all entry; every roster of the month
                // is deleted from the database and the pager is rebuilt on this month.
                if(id == lRosters.size()){
                    log("delete all");
                    RostersSQL sql = new RostersSQL(mCtx);
                    for(RostersSQL.RosterData roster : lRosters) {
                        sql.deleteRoster(roster);
                        initViewPager(iTag);
                    }
                }
                else if(id >= 0 && id < lRosters.size()){
                    RostersSQL.RosterData loadRoster = lRosters.get(id);
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        int currentPositon = pager.getCurrentItem();
                        View view = pagerAdapter.getView(currentPositon);
                        if (view instanceof LinearLayout) {
                            LinearLayout llMonth = (LinearLayout) view;
                            if (llMonth != null) {
                                loadPDF(llMonth, iTag, loadRoster);
                            }
                        }
                    }
                    else{
                        bViewModePDF = false;
                        openPDF(loadRoster);
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClickOK() {
        log("callback DialogSearchDuty");
    }

    @Override
    public void onDialogRosterListListener(RostersSQL.RosterData rosterData) {
        if(rosterData!=null) {
            View v = pagerAdapter.getView(pager.getCurrentItem());
            int iTag = (Integer) v.getTag();

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                int currentPositon = pager.getCurrentItem();
                View view = pagerAdapter.getView(currentPositon);
                if (view instanceof LinearLayout) {
                    LinearLayout llMonth = (LinearLayout) view;
                    if (llMonth != null) {
                        loadPDF(llMonth, iTag, rosterData);
                    }
                }
            }
            else{
                bViewModePDF = false;
                openPDF(rosterData);
            }
        }
        hmlRosters = new HashMap<>();
        loadRosterList();
        invalidateOptionsMenu();
    }




    // ################################################
    // INIT_UPDATE_MENU
    // ################################################
    private void initUpdateMenu(){
        // Binds the update panel views and wires their listeners; it needs getView, so it can run
        // only after onCreateView.
        mRelLay = (RelativeLayout) getView().findViewById(R.id.mRelLay);

        mButton = (ImageButton) getView().findViewById(R.id.mImageButton);
        mLinLay = (LinearLayout) getView().findViewById(R.id.mLinLay);
        mCheckBox = (CheckBox) getView().findViewById(R.id.mCheckBox);
        mTextView = (TextView) getView().findViewById(R.id.mTextView);
        mOtpTextView = (TextView) getView().findViewById(R.id.mOtpTextView);
        mPassEditText = (EditText) getView().findViewById(R.id.mPassEditText);
        // The field starts with the readable placeholder "password"; the focus listener clears it
        // when the user taps in.
        mPassEditText.setText("password");
        mPassEditText.setTransformationMethod(null);

        mProgressLinLay = (LinearLayout) getView().findViewById(R.id.mProgressLinLay);
        mProgressTextView = (TextView) getView().findViewById(R.id.mProgressTextView);
        mProgressTextView.setText("working on it..");
        mProgressBar = (ProgressBar) getView().findViewById(R.id.mProgressBar);

        // These are set before setUpdateMenu, which writes sProgressMsg and iProgress into the
        // progress views.
        sProgressMsg = "";
        sStatus = "finished";

        setUpdateMenu(false);

        boolean bloaddetails = savedData.getBoolean("bloaddetails", true);
        // The checkbox mirrors the "bloaddetails" preference that RunUpdateService passes to the
        // service, defaulting to true.
        mCheckBox.setChecked(bloaddetails);

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Activity_Main.vibe.vibrate(25);
                sp_editor.putBoolean("bloaddetails", isChecked);
                sp_editor.commit();
            }
        });

        mOtpTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TextView tv = (TextView) v;
                String text = tv.getText().toString();
                // The lazy prefix skips to the first run of digits. Example: "otp: 123456" gives
                // "123456"; text without digits copies nothing.
                Matcher matcher = Pattern.compile(".*?(\\d+)").matcher(text);
                if(matcher.find()){
                    String sCode = matcher.group(1);
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("otp code", sCode);
                    clipboard.setPrimaryClip(clip);
                    Activity_Main.vibe.vibrate(100);
                    Snackbar.make(v, "code copied to clipboard", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });


        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once to block double taps; setUpdateMenu enables it again. After a
                // stop request that comes from the next progress report.
                mButton.setEnabled(false);
                Activity_Main.vibe.vibrate(25);
                // The tag holds BUTTON_CANCEL while an update runs, as set by setUpdateMenu, so
                // the same button serves as start and stop.
                if(Integer.parseInt(mButton.getTag().toString())==BUTTON_CANCEL){

                    log("cancel button pressed");

                    if(isServiceRunning()){
                        log("..stopping update service");
                        final Intent intervalrefresh = new Intent(mCtx, UpdateServiceAVIASO.class);
                        Intent svcIntent=new Intent(intervalrefresh);
                        mCtx.stopService(svcIntent);
                    }
                    else{
                        log("..but could not find updateservice to stop.");
                        setUpdateMenu(false);
                    }
                }
                else {

                    log("update button pressed");

                    InputMethodManager mgr = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before any setup dialog or service start.
                    mgr.hideSoftInputFromWindow(mPassEditText.getWindowToken(), 0);

                    // A press while a service is already running only restores the panel instead
                    // of starting a second run.
                    if (isServiceRunning()) {
                        log("..but service is already running");
                        setUpdateMenu(false);
                    } else {
                        // checkSetup shows its own dialogs when it returns false;
                        // setUpdateMenu(true) shows the update panel in any case.
                        if(checkSetup()){
                            log("starting update service..");
                            RunUpdateService();
                        }
                        else {
                            setUpdateMenu(true);
                            log("setup found not ok");
                        }
                    }
                }
            }
        });


        // Any non-empty text shows the update button as pressed.
        mPassEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(mPassEditText.getText().toString().length()>0){
                    log("length >0");
                    mButton.setPressed(true);
                }
                else{
                    mButton.setPressed(false);
                }
            }
        });

        mPassEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the placeholder and turns on masking; a real password
                // already typed is left untouched.
                if (hasFocus) {
                    EditText editText = (EditText) v;
                    if(editText.getText().toString().equals("password")) {
                        editText.setText("");
                        editText.setTransformationMethod(new PasswordTransformationMethod());
                    }
                } else {
                    // Losing focus also hides the soft keyboard.
                    InputMethodManager mgr = (InputMethodManager)mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(mPassEditText.getWindowToken(), 0);
                }
            }
        });

        mPassEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                log("onEditorAction");
                // The keyboard's Done action starts the update through the normal click path, so
                // the same checks apply.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mButton.performClick();
                }
                return false;
            }
        });
    }

    /* ######################################################################################################################
       ############# ############# START Crew DroiD Update Service ############# #############
       ###################################################################################################################### */
    private Fragment getThisFragment(){
        // get fragment from fragmentmanager to pass to dialogfragments
        FragmentManager fradapter = getActivity().getSupportFragmentManager();
        // The first tag in Activity_Main.fragmentTAGS identifies this fragment. A missing or
        // invisible fragment throws instead of returning null, so dialogs are never given a null
        // target.
        String thisTag = Activity_Main.fragmentTAGS[0];
        if(fradapter.findFragmentByTag(thisTag)==null){
            throw new RuntimeException("FragmentDutyViewAIMS custom exception: cannot find fragment: "+thisTag);
        }
        Fragment targetFrag = fradapter.findFragmentByTag(thisTag);
        if(targetFrag==null){
            throw new RuntimeException("FragmentDutyViewAIMS custom exception: targetFrag==null");
        }
        if(!targetFrag.isVisible()){
            throw new RuntimeException("FragmentDutyViewAIMS custom exception: fragment is not visible?!");
        }
        return targetFrag;
    }

    void RunUpdateService(){
        // The password comes straight from the text field, so a placeholder still in place would
        // be sent as typed.
        String sPassword = mPassEditText.getText().toString();
        boolean bloadflightbriefing = savedData.getBoolean("bloaddetails", true);

        View v = pagerAdapter.getView(pager.getCurrentItem());
        // The visible page's relative month, sent as a string, tells the service which month to
        // update.
        String sMonth = v.getTag().toString();

        final Intent intServiceIntent = new Intent(mCtx, UpdateServiceAVIASO.class);
        intServiceIntent.putExtra("sMonth", sMonth);
        intServiceIntent.putExtra("bConfirmChanges", false);
        intServiceIntent.putExtra("bloaddetails", bloadflightbriefing);
        intServiceIntent.putExtra("sPassword", sPassword);
        // From Android 8.0 a background start must use startForegroundService, after which the
        // service has to enter the foreground soon.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mCtx.startForegroundService(intServiceIntent);
        }
        else{
            mCtx.startService(intServiceIntent);
        }
    }

    /**
     * The id only appears in the log; the service is started with the briefing flag and the
     * current password, provided no run is active and the setup check passes.
     */
    private void loadFlightDetails(int _id){
        log("loadFlightDetails: "+_id);

        if(isServiceRunning()) {
            Snackbar.make(getActivity().findViewById(R.id.mRelLay), "Update already running..", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else if(checkSetup()) {
            log("starting update service..");
            String Password = mPassEditText.getText().toString();

            final Intent intervalrefresh = new Intent(mCtx, UpdateServiceAVIASO.class);
            intervalrefresh.putExtra("bloadflightbriefing", true);
            intervalrefresh.putExtra("sPassword", Password);
            mCtx.startService(intervalrefresh);
        }
        else{
            log("setup found not ok");
        }
    }

    /**
     * Both panels are removed and one is re-added, so exactly one of them is shown. bMenu true
     * forces the update panel; false shows progress only while the service is actually running.
     */
    private void setUpdateMenu(boolean bMenu){

        mProgressTextView.setText(sProgressMsg);
        mProgressBar.setProgress(iProgress);

        // Progress text and bar are refreshed before the swap, so a panel that reappears shows the
        // latest values.
        mRelLay.removeView(mLinLay);
        mRelLay.removeView(mProgressLinLay);

        if( !bMenu && isServiceRunning() ){
            mButton.setImageResource(BUTTON_CANCEL);
            mButton.setTag(BUTTON_CANCEL);
            mButton.setEnabled(true);
            // The isShown test runs after removal, so the panel is added in every case that
            // reaches here.
            if(!mProgressLinLay.isShown()){
                mRelLay.addView(mProgressLinLay);
            }
            mCheckBox.setVisibility(CheckBox.GONE);
        }
        else{
            mButton.setImageResource(BUTTON_UPDATE);
            mButton.setTag(BUTTON_UPDATE);
            mButton.setEnabled(true);
            if(!mLinLay.isShown()) {
                mRelLay.addView(mLinLay);
                if(pagerAdapter!=null){
                    View v = pagerAdapter.getView(pager.getCurrentItem());
                    String sMonth = v.getTag().toString();
                }
                mCheckBox.setVisibility(CheckBox.VISIBLE);
            }
        }
    }



    private void invalidateOptionsMenu(){
        // Async loaders can finish after the fragment is detached, so the menu is invalidated only
        // while the fragment is added and has an activity.
        if(isAdded()) {
            FragmentActivity act = getActivity();
            if (act != null) {
                act.supportInvalidateOptionsMenu();
            } else {
                log("invalidateOptionsMenu: act==null !!!!!");
            }
        }
    }


    // ################################################
    // INIT_VIEWPAGER and VIEW LISTVIEW ROWS
    // ################################################
    void viewDetails(int _id){
        // Details are shown by SQL_View using the event's database id.
        SQL_View mSQL_View = new SQL_View(getActivity());
        mSQL_View.showDetails(_id);
    }

    /**
     * Rebuilds the pager from scratch around iMonth. The adapter is replaced, the roster cache
     * cleared and the refresh flag reset, then three month pages are added and the middle one
     * loaded.
     */
    private void initViewPager(int iMonth){
        log("initViewPager: "+iMonth);
        setOutputTimeZone();

        // Clearing the flag here means a rebuild requested through preferences is consumed by the
        // first build that follows.
        sp_editor.putBoolean("bRefreshViews", false);
        sp_editor.commit();

        iCurSelMonth = iMonth;

        pagerAdapter = new MainPagerAdapter();
        pager = (ViewPager) getActivity().findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        hmlRosters = new HashMap<>();

        // extend the pager by one month when scrolling reaches the first or last page
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // While settling, the current item is already the target page. Reaching either
                // edge adds the neighbouring month so there is always one more page to swipe to.
                // Example: settling on the last page tagged 1 adds a page tagged 2.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    int iCurPos = pager.getCurrentItem();
                    int iMax = pagerAdapter.getCount() - 1;
                    int iTag = (Integer) pagerAdapter.getView(pager.getCurrentItem()).getTag();
                    // Keeps iCurSelMonth equal to the page being shown.
                    iCurSelMonth = iTag;
                    if(iCurPos == 0){
                        addMonthView(iTag - 1);
                    }
                    else if(iCurPos == iMax){
                        addMonthView(iTag + 1);
                    }
                }
                else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    loadcurrentpage();
                }
            }

            public void onPageSelected(int position) {
            }
        });

        // Three pages are created around the requested month and item 1 is selected; scroll2Today
        // and scroll2Month rely on the page position minus the tag being the same for every page.
        addMonthView(iCurSelMonth+1);
        addMonthView(iCurSelMonth+0);
        addMonthView(iCurSelMonth-1);
        pager.setCurrentItem(1);
        loadcurrentpage();

        // save time of last refresh of initialization of the pager
        lTimePagerUpdated = new Date().getTime();
    }


    /**
     * Only the preference value "Local FRA" selects the device's default zone; any other value,
     * including the default, gives UTC.
     */
    public static TimeZone getTimeZone(){
        String outputtimeformat = savedData.getString("output_timeformat", "UTC");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        if(outputtimeformat.equals("Local FRA")){
            tz = TimeZone.getDefault();
        }
        return tz;
    }


    /**
     * Updates the zone and its suffix and returns true when the zone equals the one already in
     * use.
     */
    private boolean setOutputTimeZone(){
        TimeZone tz = getTimeZone();
        if(tz.equals(TimeZone.getTimeZone("UTC"))){
            outputTimeAppendix = "z";
        }
        else{
            outputTimeAppendix = "";
        }
        boolean bUpdate = tz.equals(outputTimeZone);
        outputTimeZone = tz;
        return bUpdate;
    }


    /**
     * Creates an empty page tagged with its relative month; content is added later by
     * loadcurrentpage.
     */
    public LinearLayout addMonthView(int relMonth){
        LinearLayout llMonth = new LinearLayout(mCtx);
        llMonth.setPadding(1, 0, 1, 0);
        llMonth.setTag(relMonth);
        pagerAdapter.addView(llMonth);
        pagerAdapter.notifyDataSetChanged();
        return llMonth;
    }


    /**
     * Reads the ".pdf" rosters whose times fall within the month span TimeTools gives for
     * iCurSelMonth, and caches them under that month.
     */
    public void loadRosterList(){
        RostersSQL sql = new RostersSQL(mCtx);
        Long[] laTime = TimeTools.s_laMonthTimeSpan(iCurSelMonth);
        Long monthstart = laTime[0];
        Long monthend = laTime[1];
        String sMonthStart = myTimeTools.Long2ddMMyyyyHHmmss_Z(monthstart);
        String sMonthEnd = myTimeTools.Long2ddMMyyyyHHmmss_Z(monthend);
        List<RostersSQL.RosterData> lRosters = sql.getRosters(monthstart, monthend, ".pdf");
        hmlRosters.put(iCurSelMonth,  lRosters);
    }


    /**
     * Loads the visible page unless it already holds content of the right kind, makes sure the
     * month's roster list is cached, and refreshes the menu.
     */
    public void loadcurrentpage(){
        log("loadcurrentpage:");

        if(pager==null){
            log("### pager == null ###");
        }
        else if(pagerAdapter==null){
            log("### pagerAdapter == null ###");
        }
        else{
            log("pagerAdapter ("+pagerAdapter.getCount()+")");
        }

        // The null checks above only log, so the pager and adapter must exist when this is
        // reached.
        int currentPositon  = pager.getCurrentItem();
        View view = pagerAdapter.getView(currentPositon);

        int iTag = (Integer) pagerAdapter.getView(pager.getCurrentItem()).getTag();
        // The visible page's tag is authoritative; iCurSelMonth is corrected when a scroll changed
        // the page without updating it.
        if(iTag != iCurSelMonth){
            log("\n### ### ### ###");
            log("iTag = "+iTag+" != iCurSelMonth = "+iCurSelMonth);
            log("### ### ### ###\n");
            iCurSelMonth = iTag;
        }

        // The roster list is read once per month and kept until initViewPager or the roster dialog
        // callback replaces the map.
        if(!hmlRosters.containsKey(iCurSelMonth)) {
            loadRosterList();
        }

        if (view instanceof LinearLayout) {
            LinearLayout llMonth = (LinearLayout) view;
            if(llMonth!=null) {

                if(llMonth.getChildCount()>0){
                    View vchild = llMonth.getChildAt(0);
                    // A child of the wrong kind for the current mode, such as a "no data"
                    // placeholder or a spinner, is cleared so the page reloads; a WebView in file
                    // mode or a ListView in list mode is kept.
                    if( (bViewModePDF && !(vchild instanceof WebView)) || (!bViewModePDF && !(vchild instanceof ListView)) ) {
                        llMonth.removeAllViews();
                    }
                }
                // Content that fits the mode is reused, so only the age text is updated.
                if (llMonth.getChildCount() > 0) {
                    log("loadcurrentpage: already childs in lvSearchResults: " + llMonth.getChildCount());
                    setStatusTV(iCurSelMonth);
                }
                else if (bViewModePDF) {
                    loadPDF(llMonth, iCurSelMonth, null);
                } else {
                    loadListView(llMonth, iCurSelMonth);
                }
            }
        }

        invalidateOptionsMenu();
    }


    /**
     * Fills a month page with its events on a background thread. The page shows a spinner
     * meanwhile and then either a list of events or a "no data" row; the age data is recorded for
     * setStatusTV.
     */
    public void loadListView(LinearLayout llMonth, int iRelMonth){

        class SQL_Loader extends AsyncTask<Void, Void, ArrayList<DataClass.EventData>> {

            ProgressBar progbar;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The timestamp is cleared while loading so the status line cannot show an age
                // left over from earlier data.
                mapTimeStamp.put(iRelMonth, null);
                progbar = new ProgressBar(mCtx, null, android.R.attr.progressBarStyleSmall);
                llMonth.removeAllViews();
                llMonth.addView(progbar);
                llMonth.setGravity(Gravity.CENTER_HORIZONTAL);
                mTextView.setText("query db..");
                mTextView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
            }

            @Override
            protected ArrayList<DataClass.EventData> doInBackground(Void... params) {

                SQL sql = new SQL(mCtx);
                // The database query covers the month's start and end in milliseconds as TimeTools
                // computes them for this relative month.
                Long[] laTime = TimeTools.s_laMonthTimeSpan(iRelMonth);
                Long monthstart = laTime[0];
                Long monthend = laTime[1];
                ArrayList<DataClass.EventData> events = sql.getEventList(monthstart, monthend);
                sql.close();
                return events;
            }

            @Override
            protected void onPostExecute(ArrayList<DataClass.EventData> events) {
                progbar.setVisibility(ProgressBar.GONE);
                llMonth.removeAllViews();
                // No events for the month gives a placeholder row instead of an empty list.
                if( events.isEmpty() ){
                    LinearLayout llInvisible = new LinearLayout(mCtx);
                    llInvisible.setOrientation(LinearLayout.HORIZONTAL);
                    llInvisible.setGravity(Gravity.CENTER_VERTICAL);
                    llInvisible.setPadding(0,24,0,0);
                    ImageView ivIcon = new ImageView(mCtx);
                    ivIcon.setImageResource(R.drawable.ic_loop_grey600_24dp);
                    TextView tvMsg = new TextView(mCtx);
                    tvMsg.setText(" no data");
                    tvMsg.setTextAppearance(mCtx, android.R.style.TextAppearance_Material_Subhead);
                    tvMsg.setTextColor(mCtx.getResources().getColor(R.color.grey600));
                    llInvisible.addView(ivIcon);
                    llInvisible.addView(tvMsg);
                    llMonth.addView(llInvisible);
                }
                else {
                    ListView lvSearchResults = new ListView(mCtx);
                    lvSearchResults.setTag("MainListView");
                    lvSearchResults.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));
                    // This second tag replaces the "MainListView" string, so the list ends up
                    // tagged with its relative month.
                    lvSearchResults.setTag(iRelMonth);

                    DutiesArrayAdapter adapter = new DutiesArrayAdapter(mCtx, events);
                    lvSearchResults.setAdapter(adapter);

                    // Opens the list at today's entry; -1 means no suitable entry and leaves the
                    // list at the top.
                    int iSelect = adapter.getTodaysPosition();
                    if (iSelect >= 0) {
                        lvSearchResults.setSelection(iSelect);
                    }

                    // Recorded only when there are events; an empty month keeps the null timestamp
                    // from onPreExecute, so the status shows "no data".
                    mapTimeModified.put(iRelMonth, adapter.getLastTimeModified());
                    mapTimeStamp.put(iRelMonth, adapter.getOldestTimestamp());

                    lvSearchResults.setDivider(null);
                    lvSearchResults.setDividerHeight(0);

                    llMonth.addView(lvSearchResults);
                }
                setStatusTV(iRelMonth);
            }
        }

        SQL_Loader mSQL_Loader = new SQL_Loader();
        mSQL_Loader.execute();
    }



    /**
     * Shows a stored roster file in the page. A null rosterData means the first cached roster of
     * the month. PDFs are rendered to PNG images inside generated HTML, HTML files are read as
     * text, and the result is shown in a WebView or replaced by an error row.
     */
    public void loadPDF(LinearLayout llMonth, int iRelMonth, RostersSQL.RosterData rosterData){
        class SQL_Loader extends AsyncTask<Void, String, String> {
            RostersSQL.RosterData loadRoster;
            String sError;
            boolean bAbort;
            long lTimeStamp;

            ProgressBar progbar;

            SQL_Loader(){
                loadRoster = null;
                sError = "";
                bAbort = false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mapTimeStamp.put(iRelMonth, null);
                progbar = new ProgressBar(mCtx, null, android.R.attr.progressBarStyleSmall);
                llMonth.removeAllViews();
                llMonth.addView(progbar);
                llMonth.setGravity(Gravity.CENTER_HORIZONTAL);
                mTextView.setText("load file..");
                mTextView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // Runs on the UI thread. If the user has moved to another month, the load is
                // flagged as aborted instead of writing to the shared status text.
                super.onProgressUpdate();
                if(iCurSelMonth != iRelMonth){
                    bAbort=true;
                }
                else {
                    mTextView.setText(values[0]);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // An explicit roster from the menu or dialog wins over the default, which is the
                // first entry of the cached list.
                if(rosterData != null){
                    loadRoster = rosterData;
                }
                else {
                    List<RostersSQL.RosterData> lRosters = hmlRosters.get(iRelMonth);
                    if (lRosters == null || lRosters.isEmpty()) {
                        loadRoster = null;
                    } else {
                        loadRoster = lRosters.get(0);
                    }
                }
                if(loadRoster == null){
                    sError = "no file found";
                    return null;
                }

                String sFileName = loadRoster.sFileName;
                lTimeStamp = loadRoster.lTimestamp;

                // Files are looked up by name in the Rosters folder under external storage; the
                // folder is created if missing.
                String sFilepath = Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/";
                File folder = new File(sFilepath);
                folder.mkdirs();

                File file = new File(folder, sFileName);
                long fileSize = file.length();
                if(!file.exists()){
                    sError = "cannot load file:\nfile not found";
                    return null;
                }
                // Files under 1 KB are rejected. Example: 800 bytes gives 800/1024 ≈ 0.78, shown
                // as "0.8KB".
                if(file.length()<1024){
                    sError = "cannot load file:\n" +
                            "file size ("+String.format("%.1f", file.length()/1024f)+"KB )";
                    return null;
                }

                Uri uri = Uri.fromFile(file);
                // The extension is the text after the last dot. Example: "roster.pdf" gives "pdf"
                // and the MIME type application/pdf; ".htm" and ".html" give text/html, which
                // contains "htm".
                String[] parts = sFileName.split("\\.");
                String ext = parts[parts.length - 1];
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimetype = mime.getMimeTypeFromExtension(ext);

                if(mimetype!=null && mimetype.contains("pdf")) {
                    return loadFilePDF(file);
                }
                else if(mimetype!=null && mimetype.contains("htm")) {
                    return loadFileHTML(file);
                }
                else{
                    sError = "unknown file type: "+sFileName;
                    return null;
                }
            }

            /**
             * Reads the file line by line, restoring newline separators. If a read fails, sError
             * is set and an empty string is returned, which onPostExecute treats as an error.
             */
            String loadFileHTML(File file){
                String line = "";
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(file));
                    StringBuilder sb = new StringBuilder();
                    String sLine = null;
                    while ((sLine = br.readLine()) != null) {
                        sb.append(sLine);
                        sb.append('\n');
                    }
                    line = sb.toString();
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
                return line;
            }

            /**
             * Renders each page into a bitmap, encodes it as a base64 PNG data URL and embeds it
             * in one HTML document headed by the file name and size. Failures set sError and
             * return null.
             */
            String loadFilePDF(File file) {
                String line = "";
                ParcelFileDescriptor mFileDescriptor = null;
                try {
                    mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    sError = "ParcelFileDescriptor FileNotFoundException:\n";
                    sError += e.getMessage();
                    return null;
                }

                PdfRenderer mPdfRenderer = null;
                PdfRenderer.Page mPage = null;
                try {
                    mPdfRenderer = new PdfRenderer(mFileDescriptor);

                    StringBuilder sb = new StringBuilder();
                    sb.append("<html>");
                    sb.append("<body>");
                    sb.append(loadRoster.sFileName + " (" + StaticTools.formatFileSize(loadRoster.lFileSize) + ")<br>");

                    // High quality doubles both dimensions. Example: a 595 x 842 page becomes a
                    // 1190 x 1684 bitmap, about 8 MB at 4 bytes per pixel in ARGB_8888.
                    int iRenderQuality = (savedData.getBoolean("pdf_renderquality_high", true) ? 2 : 1);
                    for (int i = 0; i < mPdfRenderer.getPageCount(); i++) {
                        log("loading pdf page "+(i)+"1/" + mPdfRenderer.getPageCount());
                        // Each page reports progress, which is also how onProgressUpdate finds out
                        // that the user has changed month.
                        publishProgress("load pdf " + (i + 1) + "/" + mPdfRenderer.getPageCount());

                        // after an abort the remaining pages are only reported, not rendered
                        if (bAbort)
                            continue;

                        mPage = mPdfRenderer.openPage(i);

                        Bitmap bitmap = Bitmap.createBitmap(mPage.getWidth() * iRenderQuality, mPage.getHeight() * iRenderQuality, Bitmap.Config.ARGB_8888);
                        mPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] b = baos.toByteArray();
                        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                        String imageURL = "data:image/png;base64,";
                        imageURL += encodedImage;

                        sb.append("<b>page " + (i + 1) + "/" + mPdfRenderer.getPageCount() + "</b><br>");
                        String sHtml2 = "<img src='{IMAGE_URL}'/>"+ "<br>";
                        sb.append(sHtml2.replace("{IMAGE_URL}", imageURL));

                        // The page is closed and nulled each time so the finally block closes only
                        // a page left open by an exception.
                        mPage.close();
                        mPage = null;
                    }
                    mPdfRenderer.close();
                    mPdfRenderer = null;
                    sb.append("</body>");
                    sb.append("</html>");

                    line = sb.toString();

                    publishProgress("pdf loaded");

                } catch (IOException e) {
                    e.printStackTrace();
                    sError = "pdf rendering IOException:\n";
                    sError += e.getMessage();
                    return null;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    sError = "pdf rendering Unknown Exception:\n";
                    sError += e.getMessage();
                    return null;
                }
                finally {
                    // Releases the page, renderer and descriptor on both success and failure
                    // paths.
                    if (mPage != null)
                        mPage.close();
                    if (mPdfRenderer != null)
                        mPdfRenderer.close();
                    try {
                        mFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        sError = "pdf IOException: ";
                        sError += e.getMessage();
                        return null;
                    }
                }
                return line;
            }


            @Override
            protected void onPostExecute(String sHtml) {
                progbar.setVisibility(ProgressBar.GONE);
                llMonth.removeAllViews();
                if(bAbort){
                    log("loading roster file aborted.");
                    mapTimeStamp.put(iRelMonth, null);
                }
                else if(sHtml!=null && !sHtml.isEmpty()){
                    WebView mWebView = new WebView(getActivity());
                    // The asset base URL lets relative references in the HTML resolve to the app's
                    // assets.
                    mWebView.loadDataWithBaseURL("file:///android_asset/", sHtml, "text/html", "utf-8", "");
                    mWebView.setVisibility(WebView.VISIBLE);
                    WebSettings webSettings = mWebView.getSettings();
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setDisplayZoomControls(false);
                    webSettings.setUseWideViewPort(true);

                    llMonth.addView(mWebView);
                    // The roster's own timestamp drives the status age for this page.
                    mapTimeStamp.put(iRelMonth, lTimeStamp);
                }
                else{
                    if(sError.isEmpty()){
                        sError = "unknown error occured";
                    }
                    LinearLayout llInvisible = new LinearLayout(mCtx);
                    llInvisible.setOrientation(LinearLayout.HORIZONTAL);
                    llInvisible.setGravity(Gravity.CENTER);
                    llInvisible.setPadding(0,24,0,0);
                    ImageView ivIcon = new ImageView(mCtx);
                    ivIcon.setImageResource(R.drawable.ic_loop_grey600_24dp);
                    TextView tvMsg = new TextView(mCtx);
                    tvMsg.setText(" "+sError);
                    tvMsg.setTextAppearance(mCtx, android.R.style.TextAppearance_Material_Subhead);
                    tvMsg.setTextColor(mCtx.getResources().getColor(R.color.grey600));
                    llInvisible.addView(ivIcon);
                    llInvisible.addView(tvMsg);
                    llMonth.addView(llInvisible);
                }
                setStatusTV(iRelMonth);
                invalidateOptionsMenu();
            }
        }

        SQL_Loader mSQL_Loader = new SQL_Loader();
        mSQL_Loader.execute();
    }


    /**
     * Opens a roster in an external PDF viewer. Without an argument it uses the latest roster for
     * the visible month; the file is shared through FileProvider with a read grant, and every
     * failure ends in a snackbar.
     */
    void openPDF(RostersSQL.RosterData re){

        if(re==null) {
            View view = pagerAdapter.getView(pager.getCurrentItem());
            int iTag = (Integer) view.getTag();

            RostersSQL sql = new RostersSQL(mCtx);
            re = sql.getLatestRoster(iTag);
        }

        if(re!=null) {
            String sFileName = re.sFileName;
            try {
                String sFilepath = Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/";
                File folder = new File(sFilepath);
                folder.mkdirs();
                File file = new File(folder, sFileName);

                if (file.exists()) {
                    // FileProvider only accepts an authority that matches a provider declared in
                    // the app manifest.
                    String sAuthority = "dutydroid.files.authority";
                    Uri path = FileProvider.getUriForFile(getActivity(), sAuthority, file);
                    Intent objIntent = new Intent(Intent.ACTION_VIEW);
                    objIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    objIntent.setDataAndType(path, "application/pdf");
                    startActivity(objIntent);
                } else {
                    Snackbar.make(getActivity().findViewById(R.id.mRelLay), "File not found: " + file.getAbsolutePath(), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            } catch (ActivityNotFoundException anfe) {
                Snackbar.make(getActivity().findViewById(R.id.mRelLay), "No application found to open this file type: " + "application/pdf", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } catch (Exception ex) {
                Snackbar.make(getActivity().findViewById(R.id.mRelLay), "caught exception when trying to open file: " + ex.getMessage(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
        else {
            Snackbar.make(getActivity().findViewById(R.id.mRelLay), "file not found!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }


    private void scroll2Today(){
        // Because position minus tag is the same for every page, position minus the current tag
        // gives the index of month 0. Example: showing tag 2 at position 3 puts the current month
        // at index 1. An index outside the pages rebuilds the pager on month 0.
        int iCurMonth = pager.getCurrentItem()-(Integer)pagerAdapter.getView(pager.getCurrentItem()).getTag();
        int iMonths = pagerAdapter.getCount();

        if(iCurMonth>=0 && iCurMonth<iMonths){

            pager.setCurrentItem(iCurMonth);

            View v = pagerAdapter.getView(iCurMonth);
            if (v instanceof LinearLayout) {
                LinearLayout llMain = (LinearLayout) v;
                // The selection step runs only when the page already holds a populated list; a
                // page still loading stays at its own default position.
                if (llMain.getChildCount() > 0) {
                    View vListView = llMain.getChildAt(0);
                    if (vListView instanceof ListView) {
                        ListView view = (ListView) vListView;
                        if (view.getChildCount() > 0) {
                            DutiesArrayAdapter adapter = (DutiesArrayAdapter) view.getAdapter();
                            if (adapter != null && !adapter.isEmpty()) {
                                int iSelect = adapter.getTodaysPosition();
                                if (iSelect >= 0) {
                                    view.setSelection(iSelect);
                                }
                            }
                        }
                    }
                }
            }
        }
        else{
            initViewPager(0);
        }
    }


    private void scroll2Month(int _month, int _year){
        Calendar cal = Calendar.getInstance(TimeTools.outputTimeZone);
        int this_month = cal.get(Calendar.MONTH);
        int this_year = cal.get(Calendar.YEAR);
        // Converts a calendar month and year into a month offset. Example: target month index 10
        // in the previous year, with the current index at 2, gives -12 + 10 - 2 = -4.
        int iRelMonth = (_year-this_year)*12 + _month - this_month;
        // The target page index is the position of month 0 plus the offset; an offset outside the
        // built pages rebuilds the pager around the target month.
        int iCurMonth = pager.getCurrentItem()-(Integer)pagerAdapter.getView(pager.getCurrentItem()).getTag() + iRelMonth;
        int iMonths = pagerAdapter.getCount();

        if(iCurMonth>=0 && iCurMonth<iMonths) {
            pager.setCurrentItem(iCurMonth);
        }
        else{
            initViewPager(iRelMonth);
        }
    }


    void scroll2MonthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext(), R.style.MyAppCompatAlertDialogStyle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View ll = inflater.inflate(R.layout.dialog_stats_period, null);
        final Spinner spMonth, spYear;

        Calendar cal = Calendar.getInstance(TimeTools.outputTimeZone);
        int day = 1;
        cal.set(Calendar.DAY_OF_MONTH, day);
        int selMonth = cal.get(Calendar.MONTH);

        int selYear = cal.get(Calendar.YEAR);
        // minYear works out to 2008 in every case, so the list runs from 2008 to one year after
        // the current year, and nYears is the index of the current year.
        int nYears = selYear-2008;
        int minYear = selYear-nYears;
        List<String> years = new ArrayList<>();
        for (int i = minYear; i <= (selYear+1); i++) {
            years.add("" + i);
        }

        final TextView tvMonth = (TextView) ll.findViewById(R.id.tvMonth);
        spMonth = (Spinner) ll.findViewById(R.id.spMonth);
        List<String> months = new ArrayList<>();
        Locale loc = Locale.ENGLISH;
        // The month list is built in calendar order with English names, so a spinner position
        // equals the Calendar month index 0 to 11.
        for (int i = 0; i < 12; i++) {
            cal.set(Calendar.MONTH, i);
            months.add(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, loc));
        }
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, months);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMonth.setAdapter(adapter1);

        if (selMonth < 0) {
            spMonth.setSelection(selMonth + 1);
        } else {
            spMonth.setSelection(selMonth);
        }

        final TextView tvYear = (TextView) ll.findViewById(R.id.tvYear);
        spYear = (Spinner) ll.findViewById(R.id.spYear);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, years);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spYear.setAdapter(adapter2);

        // the list starts at 2008, so nYears is the position of the current year
        if(nYears<0) {
            spYear.setSelection(adapter2.getPosition("" + selYear));
        }
        else {
            spYear.setSelection(nYears);
        }

        builder.setView(ll);
        builder.setTitle("Select Month");
        builder.setIcon(R.drawable.ic_date_range_black_24dp);

        LayoutInflater mInflater=getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View alertDialogTitle= mInflater.inflate(R.layout.alertdialog_title, null);
        builder.setCustomTitle(alertDialogTitle);
        TextView tvTitle=(TextView)alertDialogTitle.findViewById(R.id.tvTitle);
        tvTitle.setText("Select Month");
        ImageView ivTitle=(ImageView)alertDialogTitle.findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.drawable.ic_date_range_black_24dp);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Calendar cal = Calendar.getInstance(TimeTools.outputTimeZone);
                cal.setTimeInMillis(0);
                int sel_year_index = spYear.getSelectedItemPosition();
                int selMonth = spMonth.getSelectedItemPosition();
                int selYear = Integer.parseInt((String) spYear.getItemAtPosition(sel_year_index));

                // The year comes from the selected spinner text and the month from its position,
                // matching the units scroll2Month expects.
                scroll2Month(selMonth, selYear);

                dialog.cancel();
            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dlg = builder.show();

    }


    /**
     * Printing needs Android 4.4 and works only in file mode, when the visible page holds a
     * WebView; its content is sent to the print service as A4.
     */
    void printWebView(){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            if(bViewModePDF) {
                int currentPositon = pager.getCurrentItem();
                View view = pagerAdapter.getView(currentPositon);
                if (view instanceof LinearLayout) {
                    LinearLayout llMonth = (LinearLayout) view;
                    if (llMonth != null){
                        if(llMonth.getChildCount()>0 && llMonth.getChildAt(0) instanceof WebView) {
                            View vChild = llMonth.getChildAt(0);
                            if (vChild instanceof WebView) {
                                WebView mWebView = (WebView) vChild;
                                PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                                PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter();
                                PrintAttributes.Builder builder = new PrintAttributes.Builder();
                                builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                                printManager.print("DutyDroid Crew Schedule", printAdapter, builder.build());
                            }
                        }
                    }
                }
            }
        }
        else{
            Snackbar.make(getActivity().findViewById(R.id.mRelLay), "print function not available.\n" +
                    "Android 4.4 (Kitkat) or higher required", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    // ### ### DutiesArrayAdapter ### ###
    public class DutiesArrayAdapter extends ArrayAdapter<DataClass.EventData> {
        private final Context pCtx;
        private final List<DataClass.EventData> events;

        /**
         * Keeps its own reference to the event list so the helpers below can scan it in order.
         */
        public DutiesArrayAdapter(Context pContext, ArrayList<DataClass.EventData> pEvents) {
            super(pContext, R.layout.listview_item, pEvents);
            this.pCtx = pContext;
            this.events = pEvents;
        }

        /**
         * Scans the events in list order. The last event that ended and started before today is
         * remembered; at the first event that does not meet both conditions the scan stops, taking
         * that event if it starts before tomorrow. Example: yesterday, today 08:00, tomorrow gives
         * 1; yesterday then tomorrow gives 0; an empty list gives -1.
         */
        public int getTodaysPosition(){

            Long lNow = (new Date().getTime());
            Long lTodayStart = TimeTools.s_getDayMillis(lNow, TimeTools.outputTimeZone);
            int iPosition = -1;

            for(DataClass.EventData event : events){
                if(event.lArrTime < lTodayStart && event.lEventDateLcl < lTodayStart){
                    iPosition = events.indexOf(event);
                }
                else{
                    if(event.lEventDateLcl < (lTodayStart+86400000L)){
                        iPosition = events.indexOf(event);
                    }
                    break;
                }
            }
            return iPosition;
        }

        /**
         * Returns the smallest timestamp among events whose type does not contain "~|~ARR", or 0
         * when there is none. A stored value of 0 or less counts as unset and is replaced by the
         * next eligible event.
         */
        public long getOldestTimestamp() {
            long lOldestTimestamp = 0L;

            for(DataClass.EventData event : events){

                if(event.lTimestamp < lOldestTimestamp || lOldestTimestamp<=0L){
                    if(!event.sType.contains("~|~ARR")) {
                        lOldestTimestamp = event.lTimestamp;
                    }
                    else{
                        log("skipping: "+event.sType);
                    }
                }
            }
            return lOldestTimestamp;
        }

        /**
         * Returns the largest modification time, or 0 for an empty list.
         */
        public long getLastTimeModified() {
            long lLastTimeModified = 0L;

            for(DataClass.EventData event : events){
                if(event.lTimemodified > lLastTimeModified){
                    lLastTimeModified = event.lTimemodified;
                }
            }
            return lLastTimeModified;
        }


        /**
         * Inflates a new row on every call instead of reusing convertView; EventView turns the
         * event into texts, icons and colours.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) pCtx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.listview_item, parent, false);

            TextView tv_1 = (TextView) rowView.findViewById(R.id.tv_1);
            TextView tv_2 = (TextView) rowView.findViewById(R.id.tv_2);
            TextView tv_3 = (TextView) rowView.findViewById(R.id.tv_3);

            ImageView icon = (ImageView) rowView.findViewById(R.id.iv_icon);

            LinearLayout llMaster = (LinearLayout) rowView.findViewById(R.id.llMaster);
            RelativeLayout llEntry = (RelativeLayout) rowView.findViewById(R.id.llEntry);

            final DataClass.EventData event = events.get(position);

            EventView mView = new EventView(pCtx);
            DataClass.EventViewData eview = mView.getFromEvent(event);

            tv_1.setText(eview.tv1);
            tv_2.setText(eview.tv2);
            tv_3.setText(eview.tv3);
            if(eview.iIconBackground > 0){
                icon.setBackgroundResource(eview.iIconBackground);
            }
            if(eview.iIconDrawable > 0){
                icon.setImageResource(eview.iIconDrawable);
                // Gamepad icons are scaled to the size of the reference icon plus 25 percent.
                // Example: reference 24 and gamepad 16 give 24/16 × 1.25 = 1.875.
                if(eview.iIconDrawable == R.drawable.ic_action_gamepad_grey || eview.iIconDrawable == R.drawable.ic_action_gamepad_white){
                    Drawable bigDrawable = getResources().getDrawable(R.drawable.ic_beenhere_black_24dp);
                    Drawable smallDrawable = getResources().getDrawable(eview.iIconDrawable);
                    float dHeight = bigDrawable.getMinimumHeight() * 1f / smallDrawable.getMinimumHeight();
                    float dWidth = bigDrawable.getMinimumWidth() * 1f / smallDrawable.getMinimumWidth();
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    icon.setScaleX(dWidth*1.25f);
                    icon.setScaleY(dHeight*1.25f);
                }
            }

            // A row with both a date and a weekday is the first of its day, so it shows a day
            // header instead of the plain divider.
            boolean bIsFirstEntryForDay = (eview.sDate!=null && eview.sDayOfWeek!=null);

            if(bIsFirstEntryForDay){
                LinearLayout llNewDay = (LinearLayout) rowView.findViewById(R.id.llNewDay);
                llNewDay.setVisibility(LinearLayout.VISIBLE);

                LinearLayout llDivider = (LinearLayout) rowView.findViewById(R.id.llDivider);
                llDivider.setVisibility(LinearLayout.GONE);

                TextView tvDayOfWeek = (TextView) rowView.findViewById(R.id.tvDayOfWeek);
                TextView tvDate = (TextView) rowView.findViewById(R.id.tvDate);

                tvDayOfWeek.setText(eview.sDayOfWeek);
                tvDate.setText(eview.sDate);

            }

            llMaster.setBackgroundColor(getResources().getColor(R.color.black));
            llEntry.setBackgroundColor(eview.iBgColor);
            // Opacity is reset to full because the touch listener dims the background to 170 while
            // pressed.
            llEntry.getBackground().setAlpha(255);


            llEntry.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.getBackground().setAlpha(170);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.getBackground().setAlpha(255);
                    }
                    // Returning false lets the click listener still receive the tap.
                    return false;
                }
            });

            llEntry.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    log("onClick: "+event.sDetails);
                    Activity_Main.vibe.vibrate(25);
                    viewDetails(event._id);
                }
            });

            return rowView;
        }
    }


    /**
     * Asks StaticTools for setup problems for the typed password. A non-empty message shows a
     * problem dialog and returns false; a trial period shows the licence dialog and returns false;
     * otherwise the caller may start the update.
     */
    private boolean checkSetup(){
        String sPassword = mPassEditText.getText().toString();
        boolean validationCheck;
        boolean userLicense;
        boolean trialPeriod;
        Bundle bundle = StaticTools.getSetupProblems(getActivity(), sPassword);
        String sMsg = bundle.getString(StaticTools.BUNDLE_MSG);
        validationCheck = bundle.getBoolean(StaticTools.BUNDLE_VALIDATION_CHECK);
        userLicense = bundle.getBoolean(StaticTools.BUNDLE_USER_LICENSE);
        trialPeriod = bundle.getBoolean(StaticTools.BUNDLE_TRIAL_PERIOD, false);
        int iUpdateSuccess = savedData.getInt("iUpdateSuccess", 0);


        if(sMsg.length()>0){
            // The message's last character is dropped before display; an empty message never
            // reaches here.
            final String sMessage = sMsg.substring(0, sMsg.length()-1);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAppCompatAlertDialogStyle);
            builder.setTitle("Problems Found:");
            builder.setMessage(sMessage);
            builder.setIcon(R.drawable.ic_info_outline_black_36dp);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    setUpdateMenu(false);
                }
            });

            // Validation failure gets a validate button; otherwise a missing licence gets recheck
            // and purchase buttons. Each button restores the update panel.
            if(!validationCheck){
                builder.setNegativeButton("VALIDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // validate app by google play licensing (verify the real app came from GooglePlay)
                        GooglePlayValidation validate = new GooglePlayValidation(getActivity().getApplicationContext());
                        validate.validateApp();
                        dialog.cancel();
                        setUpdateMenu(false);
                    }
                });
            }
            else if (!userLicense){
                builder.setNegativeButton("CHECK & RETRY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GooglePlayBilling integration =  new GooglePlayBilling(getActivity());
                        integration.runCheck();
                        dialog.cancel();
                        setUpdateMenu(false);
                    }
                });
                builder.setNeutralButton("BUY LICENCE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), InAppBilling.class);
                        intent.putExtra("dialog_theme", true);
                        startActivity(intent);
                        dialog.cancel();
                        setUpdateMenu(false);
                    }
                });
            }

            builder.show();
            return false;
        }
        else if (trialPeriod){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAppCompatAlertDialogStyle);
            builder.setTitle("Missing User Licence");
            String sMessageT = "No valid user licence was found.\n\n";
            sMessageT += "DutyDroid requires the purchase of a user licence which can be purchased as Google Play In-App Product.\n\n";
            sMessageT += "For the purpose of testing "+StaticTools.NO_OF_GRANTED_TRIAL_UPDATES+" free trial updates are granted.";
            builder.setMessage(sMessageT);
            builder.setIcon(R.drawable.ic_info_outline_black_36dp);
            // The label shows the number of the next trial run. Example: two successful updates
            // give "(3/N)", where N is StaticTools.NO_OF_GRANTED_TRIAL_UPDATES.
            builder.setPositiveButton("TRIAL UPDATE ( "+(iUpdateSuccess+1)+"/"+StaticTools.NO_OF_GRANTED_TRIAL_UPDATES+")", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The trial button starts the service directly, without another setup check.
                    RunUpdateService();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton("CHECK LICENCE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GooglePlayBilling integration =  new GooglePlayBilling(getActivity());
                    integration.runCheck();
                    dialog.cancel();
                }
            });
            builder.setNeutralButton("BUY LICENCE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), InAppBilling.class);
                    intent.putExtra("dialog_theme", true);
                    startActivity(intent);
                    dialog.cancel();
                }
            });
            builder.show();
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Simple message dialog whose OK also restores the update panel; used for update errors.
     */
    void Dialog_OK(String Head, String Text, int iIcon, Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAppCompatAlertDialogStyle);
        builder.setTitle(Head);
        builder.setMessage(Text);
        if(iIcon>0){
            builder.setIcon(iIcon);
        }
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                setUpdateMenu(false);
            }
        });
        builder.show();
    }

    private boolean isServiceRunning() {
        // method #1
        // get a list of running services, iterate the list and check if your service is running or not
        ActivityManager manager = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);

        // Matches the service by its class name under the app package; on newer Android versions
        // getRunningServices reports only the caller's own services, which is enough here.
        String sMyServiceClassName = mCtx.getPackageName()+".UpdateServiceAVIASO";
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (sMyServiceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }

        // method #2
        // the pending jobs are queried, but their ids are not evaluated
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            JobScheduler mJobScheduler = (JobScheduler) mCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> pendingJobs = mJobScheduler.getAllPendingJobs();

            for (JobInfo pendingJob : pendingJobs) {
                int id = pendingJob.getId();
            }
        }
        return false;
    }


    // ### ### START OTP ### ###

    private final Runnable otpTimeThread = new Runnable() {
        @Override
        public void run() {

            // Splits time into 30-second steps. Example: 95,000 ms gives step 3 with 25,000 ms
            // left.
            long timeCounter = System.currentTimeMillis();
            long timeStep = 30000L;

            long otpCounter = timeCounter / timeStep;
            long timeLeft = timeStep - timeCounter % timeStep;
            // A new code is computed only after the step moves past the last one shown; otpCount
            // advances only on success, so a missing or bad secret is retried on the next run.
            if (otpCounter > otpCount) {

                // The stored secret is decrypted with the StaticTools helper before AviasoTools
                // computes the code.
                String savedSecret = savedData.getString("sSecret", "");
                StaticTools.obfuscate2 ml_obfuscate = new StaticTools.obfuscate2(mCtx);
                String sSecret = ml_obfuscate.decrypt(savedSecret);

                sOtpCode = AviasoTools.computeOTP(sSecret);

                if (sSecret == null || sSecret.isEmpty()){
                    mOtpTextView.setText("no otp code set");
                }
                else if (sOtpCode.isEmpty()){
                    mOtpTextView.setText("error with otp seed code");
                }
                else {
                    otpCount = otpCounter;
                    mOtpTextView.setText("otp: " + sOtpCode);
                    mOtpTextView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                }
                timerHandler.removeCallbacks(this);
                // After a new code, the next run is timed for 10 s before expiry, but at least 1 s
                // away. Example: 25,000 ms left schedules it 15,000 ms later.
                timerHandler.postDelayed(this, Math.max(timeLeft - 10000, 1000));
            } else {

                // fades from green over orange to red during the last 10 seconds of the code
                float dPercent = Math.min(timeLeft, 10000f)/ 5000f -1f;

                int iGr = Color.red(getResources().getColor(R.color.myGreen));
                int iGg = Color.green(getResources().getColor(R.color.myGreen));
                int iGb = Color.blue(getResources().getColor(R.color.myGreen));

                int iRr = Color.red(getResources().getColor(R.color.myOrange));
                int iRg = Color.green(getResources().getColor(R.color.myOrange));
                int iRb = Color.blue(getResources().getColor(R.color.myOrange));

                int iBr = Color.red(getResources().getColor(R.color.myRed));
                int iBg = Color.green(getResources().getColor(R.color.myRed));
                int iBb = Color.blue(getResources().getColor(R.color.myRed));

                int r;
                int g;
                int b;
                if (dPercent > 0){
                    // A positive value interpolates from orange toward green. Example: 0.5 is
                    // halfway between them.
                    r = Math.round(iRr + (iGr - iRr) * dPercent);
                    g = Math.round(iRg + (iGg - iRg) * dPercent);
                    b = Math.round(iRb + (iGb - iRb) * dPercent);
                }
                else {
                    // A negative value moves from orange toward red; at -1 the colour equals the
                    // red resource.
                    r = Math.round(iRr - (iBr - iRr) * dPercent);
                    g = Math.round(iRg - (iBg - iRg) * dPercent);
                    b = Math.round(iRb - (iBb - iRb) * dPercent);
                }

                mOtpTextView.setTextColor(Color.rgb(r,g,b));
                // During the fade the colour updates every 300 ms until the step rolls over and
                // the first branch computes a new code.
                timerHandler.postDelayed(this, 300);
            }
        }
    };

    // ### ### END OTP ### ###


    // ###### ###### ###### ###### ###### ###### - START - Broadcast receiver ###### ###### ###### ###### ###### ######
    private final BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            log("BroadcastReceiver - onReceive");
            Bundle bundle = intent.getExtras();
            // Broadcasts carrying the flight-details key start that load; any other extras are
            // treated as a progress report.
            if (bundle != null) {
                if(bundle.containsKey(BROADCAST_LOAD_FLIGHTDETAILS)){
                    int _id = bundle.getInt(BROADCAST_LOAD_FLIGHTDETAILS, -1);
                    loadFlightDetails(_id);
                }
                else {
                    setProgressStatus(bundle);
                }
            }
        }
    };

    // set the progressbar status whenever activity resumes or a new progress has been broadcasted from the UpdateService
    private void setProgressStatus(Bundle data){
        boolean bPublished;
        boolean bAutoStart;

        // Without a bundle, state comes from preferences, defaulting to already published. A
        // broadcast always counts as unpublished and never as an auto-start.
        if(data==null) {
            sProgressMsg = savedData.getString("progressmsg", "");
            sStatus = savedData.getString("service_status", "undifined");
            iProgress = savedData.getInt("progress", 0);
            bPublished = savedData.getBoolean("progress_published", true);
            bAutoStart = savedData.getBoolean("bAutoStart", false);
        }
        else{
            bPublished = false;
            bAutoStart = false;
            // Before Android 5.0 each extra is type-checked, and a missing or wrongly typed value
            // falls back to its default.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                sProgressMsg = data.getString("progressmsg", "");
                sStatus = data.getString("service_status", "undifined");
                iProgress = data.getInt("progress", 0);
            } else {
                Object objProgressMsg = data.get("progressmsg");
                Object objStatus = data.get("service_status");
                Object objProgress = data.get("progress");
                if (objProgressMsg != null && objProgressMsg instanceof String) {
                    sProgressMsg = (String) objProgressMsg;
                } else {
                    sProgressMsg = "";
                }
                if (objStatus != null && objStatus instanceof String) {
                    sStatus = (String) objStatus;
                } else {
                    sStatus = "undifined";
                }
                if (objProgress != null && objProgress instanceof Integer) {
                    iProgress = (Integer) objProgress;
                } else {
                    iProgress = 0;
                }
            }
        }

        boolean bServiceSuspended;
        Long lProgressLastUpdate = savedData.getLong("lProgressTime", 0);
        Long now = new Date().getTime();
        // No stored progress within the last 120,000 ms (2 × 60 × 1000) counts as a stalled
        // service. Example: a last report 3 minutes old shows the update panel even below 100
        // percent.
        if((now-lProgressLastUpdate)>(2*60*1000L)){
            bServiceSuspended = true;
        }
        else{
            bServiceSuspended = false;
        }

        // Completion or a stall shows the update panel; otherwise setUpdateMenu(false) shows
        // progress only if the service is actually running.
        if ((iProgress >= 100) || bServiceSuspended) {
            setUpdateMenu(true);
        } else {
            setUpdateMenu(false);
        }

        // Each status is announced once; the flag written below stops the next onResume from
        // repeating it. Snackbars and dialogs are skipped for a stalled service, but "finished"
        // still reloads.
        if(!bPublished) {
            if(!bServiceSuspended) {
                if (sStatus.equals("changes")) {
                    Snackbar.make(getActivity().findViewById(R.id.mRelLay), "There are changes to your duty plan.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else if (sStatus.equals("messages")) {
                    Snackbar.make(getActivity().findViewById(R.id.mRelLay), "There are new portal messages.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else if (sStatus.equals("cancelled")) {
                    Snackbar.make(getActivity().findViewById(R.id.mRelLay), "service cancelled.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else if (sStatus.equals("error")) {
                    // Errors from automatic runs are not shown as dialogs.
                    if (!bAutoStart) {
                        Dialog_OK("Update Error", sProgressMsg, R.drawable.ic_sync_problem_black_36dp, getActivity());
                    }
                }
            }

            // A finished manual run reopens the pager on the month the service updated; a finished
            // automatic run keeps the month being viewed.
            if(sStatus.equals("finished")) {
                View v = pagerAdapter.getView(pager.getCurrentItem());
                int iTag = (Integer) v.getTag();
                int iRelativeUpdateMonth  = savedData.getInt("relativeupdatemonth", 0);
                if(!bAutoStart){
                    initViewPager(iRelativeUpdateMonth);
                }
                else{
                    initViewPager(iTag);
                }
            }

            sp_editor.putBoolean("progress_published", true);
            sp_editor.commit();
        }
        else{
            log("This progress has been published already!");
        }
    }
    // ###### ###### ###### ###### ###### ###### - END - Broadcast receiver ###### ###### ###### ###### ###### ######




    private void setStatusTV(int iRelMonth){
        // set VIEW TextView
        if (mTextView != null) {
            // Updates the age text only for the visible month, showing "no data" without a
            // positive timestamp. The age is shown as a date over 365 days, a short date over 7,
            // then days, hours, minutes or "up to date". Example: 26 hours gives "1d ago" and 90
            // minutes gives "1h ago".
            Long lNow = (new Date().getTime());
            Long lastupdate = mapTimeStamp.get(iRelMonth);
            Long lastchange = mapTimeModified.get(iRelMonth);
            if(iRelMonth!=iCurSelMonth){
                log("setStatusTV has been called for wrong page. ("+iRelMonth+" but cur is "+iCurSelMonth+")");
            }
            else if(lastupdate!=null && lastupdate>0){
                int days_old = (int) ((lNow-lastupdate)/86400000L);
                int age_hr = (int) ((lNow-lastupdate)/3600000);    // one hour in millis
                int age_min = (int) ((lNow-lastupdate)/60000);              // one minute in millis

                String sUpdateMsg;
                if(days_old>365){
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");
                    sUpdateMsg = df.format(lastupdate);
                }
                else if(days_old>7){
                    SimpleDateFormat df = new SimpleDateFormat("dd. MMM");
                    sUpdateMsg=df.format(lastupdate);
                }
                else if(days_old>0){
                    sUpdateMsg=days_old+"d ago";
                }
                else if(age_hr>0){
                    sUpdateMsg=age_hr+"h ago";
                 }
                else if(age_min>0){
                    sUpdateMsg=age_min+"min ago";
                 }
                else{
                    sUpdateMsg="up to date";
                }

                // lUpdateBreak is the start of the first day of the month after the displayed one,
                // in the output zone.
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(outputTimeZone);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, iRelMonth);
                cal.add(Calendar.MONTH, +1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                Long lUpdateBreak = 0L;
                lUpdateBreak = TimeTools.s_getDayMillis(cal.getTimeInMillis(), TimeTools.outputTimeZone);

                SimpleDateFormat dfChanged = new SimpleDateFormat("dd/MM/yy HH:mm");
                // Data synced after the month ended stays grey. Otherwise the age sets the colour:
                // over 7 days red, over 1 day orange, else grey. Example: the current month synced
                // 3 days ago turns orange.
                if(lastupdate>lUpdateBreak){
                    mTextView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                }
                else{
                    if(days_old>7){
                        mTextView.setTextColor(getResources().getColor(R.color.myRed));
                    }
                    else if(days_old>1){
                        mTextView.setTextColor(getResources().getColor(R.color.myOrange));
                    }
                    else{
                        mTextView.setTextColor(getResources().getColor(android.R.color.secondary_text_light));
                    }
                }

                mTextView.setText(sUpdateMsg);
            }
            else{
                mTextView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                mTextView.setText("no data");
            }
        }
    }


    public void log(String sMsg){
        // Every log line goes through the activity's shared writer under this fragment's tag.
        Activity_Main.writelog(LOG_TAG, sMsg);
    }

}
