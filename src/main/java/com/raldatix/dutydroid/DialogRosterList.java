/*
 * Shows archived crew schedule files as a sortable, filterable list in a dialog, and reports the
 * user's choice back to a target fragment. onCreate reads preferences, builds an optional month
 * condition from the fragment arguments and casts the target fragment to the listener.
 * onCreateDialog inflates the views, wires the buttons and the sort spinner, then calls
 * loadRosterList. loadRosterList joins the month and user filters with AND, queries RostersSQL and
 * installs a fresh adapter; later clicks, deletes and context-menu actions all act on that
 * adapter. A row click passes its RosterData to the listener, while Cancel passes null.
 */
package com.raldatix.dutydroid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;

/**
 * Acts as click listener for its own three buttons and as the listener of the filter dialog, which
 * reports a filter string through onFilterSelected.
 */
public class DialogRosterList extends DialogFragment implements View.OnClickListener, Dialog_Filter_RosterList.DialogClickListener {

    /**
     * Set from the target fragment in onCreate; receives the chosen RosterData on a row click, or
     * null when Cancel is pressed.
     */
    private DialogRosterListListener callback;

    /**
     * Argument key for an int that TimeTools.s_laMonthTimeSpan turns into a start/end pair; when
     * present it limits the list to that span and changes the dialog title.
     */
    static final String CURMONTH_ARG = "iCurSelMonth";
    static final String LOG_TAG = "RstrLst";

    // context of the hosting activity
    Context mCtx;
    // here we store some persistent preferences data
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    // the managers
    Vibrator vibe;       // vibration handler

    // some views
    AlertDialog dialog = null;
    ListView listview;
    Button bCancel;
    ImageButton ibDelete, ibFilter;
    Spinner spSortBy;
    // some members
    String sTitle = "Schedule Archive";
    ScheduleListArrayAdapter adapter;
    /**
     * Starts at 0 so the selection the spinner reports at first layout, position 0, matches and
     * does not trigger a second load on top of the one in onCreateDialog.
     */
    int prevPosSpSortBy = 0;                // position of previously selected sort item in the Sort By list

    // Filter control
    boolean bAscending      =  false;               // Sort order: default false = descending
    /**
     * Column name handed to getRosterArchive as the sort key; only values from the spinner mapping
     * or this default are ever assigned.
     */
    String sSortBy          = "Timestamp";          // Sort by attribute
    /**
     * Condition string supplied by the filter dialog; it is appended after the month condition
     * rather than replacing it.
     */
    String sSelectedFilter  = null;
    /**
     * SQL-style condition on RosterStart built in onCreate; stays null when no month argument was
     * given.
     */
    String sMonthFilter     = null;
    // Other members
    TimeTools myTimeTools;      // tools handler for time format conversions
    /**
     * Database access used both for querying the archive and for deleting entries.
     */
    RostersSQL myRosters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getActivity();
        savedData = getActivity().getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
        sp_editor = savedData.edit();
        // commit() writes the reset synchronously, so the value is stored before the dialog or its
        // filter dialog read preferences.
        sp_editor.putBoolean("DFRL_cbEnabled", false).commit(); // reset this switch here
        myTimeTools = new TimeTools(getActivity());
        myRosters = new RostersSQL(mCtx);
        // set up filter arguments if present
        final Bundle args = getArguments();
        if (args != null && args.containsKey(CURMONTH_ARG)) {
            // Element 0 is the span start and element 1 its end; the condition below keeps the end
            // exclusive, so a roster starting exactly at the end value belongs to the next span.
            Long[] laMonthTimeSpan = TimeTools.s_laMonthTimeSpan(getArguments().getInt(CURMONTH_ARG));
            long lStartMonth = laMonthTimeSpan[0];
            long lEndMonth = laMonthTimeSpan[1];
            String sStartMonth = myTimeTools.Long2ddMMyyyyHHmmss_Z(lStartMonth);
            String sEndMonth = myTimeTools.Long2ddMMyyyyHHmmss_Z(lEndMonth);
            sMonthFilter = "(RosterStart>=" + lStartMonth + ") AND (RosterStart<" + lEndMonth + ")";
            sTitle = "Archive " + myTimeTools.Long2MMMyy(lStartMonth);
        }
        /* Verify that the target fragment implements the callback interface */
        try {
            // A target that does not implement the interface raises ClassCastException here, which
            // is rethrown with a readable message.
            callback = (DialogRosterListListener) getTargetFragment();
        } catch (ClassCastException e) {
            // The target fragment doesn't implement the interface, throw exception
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Obtained here because the spinner and list listeners created below use it for short
        // haptic feedback.
        vibe = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate layout and custom title view
        View view = inflater.inflate(R.layout.dialog_roster_list, null);
        View tView = inflater.inflate(R.layout.alertdialog_title, null);
        // The inflated title view carries the title text and icon; sTitle already holds the month
        // title if onCreate built one.
        builder.setCustomTitle(tView);
        ((TextView)tView.findViewById(R.id.tvTitle)).setText(sTitle);
        ((ImageView)tView.findViewById(R.id.ivTitle)).setImageResource(R.drawable.ic_my_library_books_black_36dp);
        // Control buttons on inflated view
        bCancel = (Button) view.findViewById(R.id.bCancel);
        ibFilter = (ImageButton) view.findViewById(R.id.ibFilter);
        ibDelete = (ImageButton) view.findViewById(R.id.ibDelete);
        bCancel.setOnClickListener(this);
        ibFilter.setOnClickListener(this);
        ibDelete.setOnClickListener(this);
        // set the dialog content
        builder.setView(view);
        builder.setTitle(sTitle);
        builder.setIcon(R.drawable.ic_search_white_36dp);
        // The Spinner
        spSortBy = (Spinner) view.findViewById(R.id.spSortBy);
        // Returns false so the spinner still handles the touch and opens its dropdown after the
        // vibration.
        spSortBy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    vibe.vibrate(20);
                return false;
            }
        });
        spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reacts only to a real change of position, which avoids reloading when the same
                // entry is reported again.
                if (prevPosSpSortBy != position) {
                    prevPosSpSortBy = position;
                    vibe.vibrate(20);
                    // each sort attribute has a descending and an ascending entry
                    String[] lSortby = {"Timestamp", "RosterStart", "RosterEnd"};
                    // Entries come in descending/ascending pairs per attribute: position 3 gives
                    // index 3/2 = 1, "RosterStart", and 3%2 = 1, ascending; position 0 gives
                    // Timestamp descending, the same as the field defaults.
                    sSortBy = lSortby[position/2];
                    bAscending = position%2 > 0;
                    loadRosterList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // The ListView
        listview = (ListView) view.findViewById(R.id.lvSearch);
        // First load uses the default sort of Timestamp descending and any month filter from
        // onCreate.
        loadRosterList();    // loads the rosters into the listview displayed in this dialog
        // Create AlertDialog for return
        dialog = builder.create();
        // Set INPUT_MODE for keyboard
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bCancel:
                // A null item tells the caller that nothing was selected.
                callback.onDialogRosterListListener(null);
                dialog.dismiss();
                break;
            case R.id.ibDelete:
                // The count is taken before the confirmation opens, and the message shows the same
                // number that the YES handler will delete.
                final int iRosters = adapter.getCount();
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(mCtx, R.style.MyAppCompatAlertDialogStyle);
                deleteDialog.setTitle("Delete shown schedule list?");
                deleteDialog.setMessage("Do you want to delete all presently shown schedule files? (" + iRosters +" files)");
                deleteDialog.setIcon(getResources().getDrawable(R.drawable.ic_delete_black_36dp));
                deleteDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int iRosterDeleted = 0;
                        // Walks i from 1 to n and reads index n-i, so items are removed from the
                        // end and indices still to be visited stay valid; with n = 3 it visits 2,
                        // 1, 0.
                        for (int i = 1; i<=iRosters; i++) {
                            RostersSQL.RosterData CurScheduleItem = adapter.getItem(iRosters - i);
                            // deleteRoster returns an int that is summed, so the snackbar shows
                            // what the database reported rather than the loop count.
                            iRosterDeleted += myRosters.deleteRoster(CurScheduleItem);
                            adapter.remove(CurScheduleItem);
                            adapter.notifyDataSetChanged();
                        }
                        Snackbar.make(ibDelete, iRosterDeleted + " file(s) deleted", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });
                deleteDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                deleteDialog.show();
                break;
            case R.id.ibFilter:
                // Display Filter dialog
                FragmentManager fm = getActivity().getSupportFragmentManager();
                getChildFragmentManager();
                Dialog_Filter_RosterList dFilterRostersDlg = new Dialog_Filter_RosterList();
                // Makes this dialog the target so the filter dialog can call onFilterSelected on
                // it.
                dFilterRostersDlg.setTargetFragment(this, 371329);
                dFilterRostersDlg.show(fm, "FilterDialog");
                break;
            default:
                break;
        }
    }

    @Override
    public void onFilterSelected(String sSelectedFilter) {
        this.sSelectedFilter = sSelectedFilter;
        log("Dialog_Filter_RosterList OK clicked");
        loadRosterList();
    }

    void loadRosterList() {
        // query the roster archive
        String sFileType = (Activity_Main.bCFG || (Activity_Main.sAirline!=null && Activity_Main.sAirline.equals(Activity_Main.ICAO_QATAR)))? ".pdf" : ".htm";
        String sFileFilter = null;
        if (sMonthFilter != null && !sMonthFilter.isEmpty())
            sFileFilter = sMonthFilter;
        // Example: month "(RosterStart>=A) AND (RosterStart<B)" plus filter "X" gives
        // "(RosterStart>=A) AND (RosterStart<B) AND X"; with neither set the query gets null.
        if (sSelectedFilter != null && !sSelectedFilter.isEmpty())
            sFileFilter = (sFileFilter == null || sFileFilter.isEmpty())?
                    sSelectedFilter : sFileFilter + " AND " +sSelectedFilter;
        List<RostersSQL.RosterData> Rosters = myRosters.getRosterArchive(sFileFilter, sSortBy, bAscending, sFileType);
        // A new adapter is built on every load, so the adapter field always matches the list
        // currently shown.
        adapter = new ScheduleListArrayAdapter(this.getActivity(), Rosters);
        // Assign adapter to ListView
        listview.setAdapter(adapter);
        // ListView Item Click Listener
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                vibe.vibrate(20);
                // ask calling fragment to load this file
                callback.onDialogRosterListListener(adapter.getItem(position));  // proceed with selected item
                dialog.dismiss();
            }
        });
        // Enables the long-press context menu for the list; onCreateContextMenu supplies its
        // items.
        registerForContextMenu(listview);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        // Builds the menu only for the roster list view.
        if(view.getId() == listview.getId()){
            AdapterView.AdapterContextMenuInfo acminfo = (AdapterView.AdapterContextMenuInfo) info;
            final int position = acminfo.position;
            final RostersSQL.RosterData ScheduleItem = adapter.getItem(position);
            menu.setHeaderTitle(ScheduleItem.sFileName);
            menu.setHeaderIcon(R.drawable.ic_assignment_black_36dp);
            // Both items use the row position as item id; the listeners below attach by index 0
            // and 1, matching the order they are added.
            menu.add(Menu.NONE, position, Menu.NONE, "Share file");
            menu.add(Menu.NONE, position, Menu.NONE, "Delete file");
            menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Uses the same external-storage folder that getView reads file sizes from;
                    // mkdirs makes sure the folder exists first.
                    String sLogbookpath = Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/";
                    File zipdir = new File(sLogbookpath);
                    zipdir.mkdirs();
                    File zfile = new File(zipdir, ScheduleItem.sFileName);
                    long lSize = zfile.length();
                    Uri uri = null;
                    // The authority string must match a FileProvider declared for the app,
                    // otherwise getUriForFile throws.
                    uri = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", zfile);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // Picks the MIME type from the file extension, case-insensitively.
                    intent.setType(ScheduleItem.sFileName.toLowerCase().endsWith(".pdf") ? "application/pdf" : "text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "crew schedule file "+ ScheduleItem.sFileName);
                    intent.putExtra(Intent.EXTRA_TEXT, "Find attached my crew schedule file:\n"+ ScheduleItem.sFileName);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the receiving app read the content URI without storage permission of
                    // its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mCtx.startActivity(Intent.createChooser(intent, "share schedule..."));
                    // Returning false leaves the menu event unconsumed, so normal context-item
                    // handling still runs.
                    return false;
                }
            });
            menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Deletes the single entry and then drops it from the adapter so the list
                    // updates without a reload.
                    myRosters.deleteRoster(ScheduleItem);
                    adapter.remove(ScheduleItem);
                    adapter.notifyDataSetChanged();
                    return false;
                }
            });
        }
    }

    /**
     * Inner adapter over the list returned by the query; ArrayAdapter keeps this same List, so
     * remove() also shrinks lRosters, which getView reads by position.
     */
    public class ScheduleListArrayAdapter extends ArrayAdapter<RostersSQL.RosterData> {
        private final Context pCtx;
        private final List<RostersSQL.RosterData> lRosters;
        TimeTools myTimeTools = null;
        public ScheduleListArrayAdapter(Context context, List<RostersSQL.RosterData> Rosters) {
            super(context, R.layout.listview_item, Rosters);
            this.pCtx = context;
            this.lRosters = Rosters;
            myTimeTools = new TimeTools(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String sFileName;
            LayoutInflater layoutInflater = (LayoutInflater) pCtx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = layoutInflater.inflate(R.layout.rosterlist_item, parent, false);
            TextView firstLine = (TextView) itemView.findViewById(R.id.firstLine);
            TextView secondLine = (TextView) itemView.findViewById(R.id.secondLine);
            TextView thirdLine = (TextView) itemView.findViewById(R.id.thirdLine);
            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);

            RostersSQL.RosterData CurRosterData = lRosters.get(position);
            sFileName = CurRosterData.sFileName;
            // Start and end dates are formatted in TimeTools.outputTimeZone, while the timestamp
            // line uses the instance formatter.
            String sRosterStart = TimeTools.s_Long2Date(CurRosterData.lRosterStart, TimeTools.outputTimeZone);
            String sRosterEnd = TimeTools.s_Long2Date(CurRosterData.lRosterEnd, TimeTools.outputTimeZone);
            int iRosterDays = CurRosterData.iRosterDays;
            String sTimestamp = myTimeTools.Long2ddMMyyHHmm(CurRosterData.lTimestamp);
            // determine file size
            String sLogbookpath = Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/";
            File zipdir = new File(sLogbookpath);
            zipdir.mkdirs();
            File zfile = new File(zipdir, sFileName);
            long lSize = zfile.length();
            String sFileSize = StaticTools.formatFileSize(lSize);

            firstLine.setText(sFileName);
            secondLine.setText("timestamp: " + sTimestamp);
            // Html.fromHtml turns the entity into a double-arrow character between the two dates.
            String sPeriod = "period: " + sRosterStart + Html.fromHtml("&#8660;") + sRosterEnd;
            // The day count is appended only when positive: with 5 days the line reads "period:
            // start⇔end (5d)"; 0 or less shows just the period.
            thirdLine.setText((iRosterDays > 0) ? sPeriod + " ("+iRosterDays+"d)" : sPeriod);

            return itemView;
        }
    }

    // Target fragment must implement this interface to receive the selected item
    public interface DialogRosterListListener { void onDialogRosterListListener(RostersSQL.RosterData pdfSelected); }

    /**
     * Sends messages to the app-wide log under the "RstrLst" tag.
     */
    public void log(String sLogText) {
        Activity_Main.writelog(LOG_TAG, sLogText);
    }

}
