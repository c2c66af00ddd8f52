/*
 * Lists the files recorded in the downloads database and lets the user sort them, open one in
 * another app, or delete one or all of them. populateListView is the central step: it reopens
 * DownloadsSQL, reads the rows in the order given by sSortBy and bAscending, and binds them
 * through DownloadsArrayAdapter, attaching the click and long-click handlers to that adapter. The
 * spinner listener set in onStart changes those two sort fields and calls populateListView again.
 * The options menu routes to deleteAllDialog, which works on whatever adapter is currently on the
 * list. onStop closes the database handle that populateListView last opened.
 */
package com.raldatix.dutydroid;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class FragmentDownloads extends Fragment
{
    // log tag
    final static String LOG_TAG = "FrgDwnld";

    // define context for later use
    Context mCtx;

    // define which sections for fragment and bundle
    private static final String ARG_SECTION_NUMBER = "section_number";

    // static reference to the last created fragment
    static FragmentDownloads fragment;

    // savedData = shared preference
    static SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    // the listview and spinner with its sorting strings
    ListView listview;
    Spinner spSortBy;
    ImageButton bDeleteAll;
    /**
     * Spinner index last acted on; because it starts at 0, a selection of index 0 triggers no
     * reload, and the first load instead comes from onStart using the defaults below, which match
     * index 0 (Timestamp, descending).
     */
    int prevSpinnerPosition = 0;
    boolean bAscending = false;
    /**
     * Column name handed to DownloadsSQL.getDownloads; after any spinner change it is one of the
     * three entries of asSortBy in onStart.
     */
    String sSortBy = "Timestamp";

    // reference to vibrator
    Vibrator vibe;

    // reference to database
    DownloadsSQL downloadsSQL;



    /**
     * sets section number to fragment and bundle, returns instance
     */
    public static FragmentDownloads newInstance(int sectionNumber)
    {
        // Each call overwrites this static field, so it refers only to the most recently created
        // instance.
        fragment = new FragmentDownloads();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        log("onAttach()");
        // onCreateView and populateListView both read mCtx, so they depend on this having run
        // first, as it does in the fragment lifecycle.
        mCtx = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.frag_downloads, container, false);

        // get view
        listview = (ListView) rootView.findViewById(R.id.lvDownloads);
        spSortBy = (Spinner) rootView.findViewById(R.id.spSortBy);

        // get shared preferences for editing and storing it
        savedData = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0); // mode private
        sp_editor = savedData.edit();

        // get vibrator for different onClick
        vibe = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);

        // enable options menu
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Vibrates only on ACTION_DOWN so one tap buzzes once, and returns false so the spinner
        // still receives the touch and opens its dropdown.
        spSortBy.setOnTouchListener(new View.OnTouchListener() {
            // add onTouchListener to add a vibra to the spinner onClick
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    vibe.vibrate(20);
                return false;
            }
        });

        spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // update views only if different sorting required
                if (prevSpinnerPosition != position)
                {
                    prevSpinnerPosition = position;
                    vibe.vibrate(20);

                    final String[] asSortBy = {"Timestamp", "FileName", "Size"};

                    // Spinner entries come in pairs per column: index/2 picks the column and an
                    // odd index means ascending. For example, index 3 gives 3/2 = 1 (FileName) and
                    // 3%2 = 1 (ascending), while index 4 gives Size descending; an index above 5
                    // would run past asSortBy.
                    sSortBy = asSortBy[position/2];
                    bAscending = (position%2 > 0);
                    populateListView();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // initially load downloads
        populateListView();

    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Closes the handle opened by the latest populateListView; onStart calls populateListView
        // again, so the list gets a fresh connection each time the fragment starts.
        downloadsSQL.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The downloads menu, with its delete-all action, is only inflated while the navigation
        // drawer is closed.
        if (!Activity_Main.drawer.isDrawerOpen(GravityCompat.START))
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            inflater.inflate(R.menu.downloads, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_DeleteAllDownloads) {
            Activity_Main.vibe.vibrate(20);
            deleteAllDialog();
            // Returning true marks the item as handled, so the superclass does not process it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * calling this fills the list view with current downloads
     */
    void populateListView()
    {
        // Each call replaces the database helper and closes the previous one first, so only one
        // DownloadsSQL stays open per fragment; the delete handlers use this same field, so they
        // act on the newest connection.
        if (downloadsSQL != null)
            downloadsSQL.close();
        downloadsSQL = new DownloadsSQL(mCtx);

        // read all data from old or present data
        List<DownloadsSQL.FileData> downloadslist = downloadsSQL.getDownloads(sSortBy, bAscending);

        // write into arrayAdapter
        final DownloadsArrayAdapter adapter = new DownloadsArrayAdapter(mCtx, downloadslist);
        // Setting a new adapter replaces the previous list entirely; the handlers below capture
        // this adapter, so each re-sort rebinds them to the new one.
        listview.setAdapter(adapter);

        //
        // setOnItemClickListener
        //
        // starts intent to view file
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                final DownloadsSQL.FileData downloadsData = adapter.getItem(position);
                vibe.vibrate(20);

                // intent to view file

                try
                {
                    // Files are looked up in the DutyDroid/Downloads folder on external storage
                    // under the name stored in the row; mkdirs only makes sure the folder exists
                    // and does not create the file.
                    File dir = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Downloads/");
                    dir.mkdirs();
                    File downloadFile = new File(dir, downloadsData.sFileName);

                    // A content URI for the given authority is passed instead of a file path; if
                    // that authority or path is not configured for a FileProvider, getUriForFile
                    // throws, and the generic catch below reports it.
                    Uri uri = FileProvider.getUriForFile(mCtx, "dutydroid.files.authority", downloadFile);

                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Grants the receiving app temporary read access to that URI; without it the
                    // viewer could not read the content.
                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    target.setDataAndType(uri, downloadsData.mimeType);

                    startActivity(target);

                }
                catch (ActivityNotFoundException ane)
                {
                    // Thrown by startActivity when no installed app handles this MIME type; it is
                    // caught before the generic handler so the message can name the type.
                    Snackbar.make(getActivity().findViewById(R.id.lvDownloads), "No application found to open this file type: " + downloadsData.mimeType, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                catch (Exception e)
                {
                    Snackbar.make(getActivity().findViewById(R.id.lvDownloads), "caught exception when trying to open file: " + e.getMessage(), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        //
        // setOnItemLongClickListener
        //
        // start dialog to delete downloaded file
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                final DownloadsSQL.FileData downloadsData = adapter.getItem(position);
                vibe.vibrate(40);

                // setup and start AlertDialog

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCtx, R.style.MyAppCompatAlertDialogStyle);

                alertDialogBuilder.setTitle("Delete File");

                alertDialogBuilder.setMessage("Do you want to delete the following file:\r\n" + downloadsData.sFileName);

                alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.ic_delete_black_36dp));
                alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the row through DownloadsSQL, then drops the same object from
                        // the adapter so the list updates without a reload from the database.
                        downloadsSQL.deleteDownload(downloadsData);
                        adapter.remove(downloadsData);
                        adapter.notifyDataSetChanged();
                    }
                });
                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.show();

                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });
    }

    /**
     * start dialog to delete all downloaded files
     */
    void deleteAllDialog()
    {
        // Reuses the adapter that populateListView last installed, so the dialog deletes exactly
        // the rows currently shown.
        final ArrayAdapter<DownloadsSQL.FileData> adapter = (ArrayAdapter) listview.getAdapter();

        vibe.vibrate(20);

        // setup and start AlertDialog

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCtx, R.style.MyAppCompatAlertDialogStyle);

        alertDialogBuilder.setTitle("Delete All");

        alertDialogBuilder.setMessage("This will delete all downloaded files. Are you sure?");

        alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.ic_delete_black_36dp));
        alertDialogBuilder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                long lDeletedSize = 0;
                int iDeletedFiles = 0;

                // Always takes item 0 and removes it, so the loop ends once the adapter is empty;
                // an empty list runs zero iterations and reports 0 files.
                while (!adapter.isEmpty())
                {
                    DownloadsSQL.FileData deleteFile = adapter.getItem(0);
                    // The file count adds up deleteDownload's return values, while the size sums
                    // lFileSize of each row handed over; for example, rows of 1000 and 500 bytes
                    // give 1500 bytes in the message.
                    iDeletedFiles += downloadsSQL.deleteDownload(deleteFile);
                    lDeletedSize += deleteFile.lFileSize;

                    adapter.remove(deleteFile);
                    adapter.notifyDataSetChanged();
                }

                Snackbar.make(getActivity().findViewById(R.id.lvDownloads), iDeletedFiles + " files (" +
                        StaticTools.formatFileSize(lDeletedSize) + ") deleted.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();

    }

    /**
     * custom ArrayAdapter for downloads view
     */
    public class DownloadsArrayAdapter extends ArrayAdapter<DownloadsSQL.FileData>
    {
        private final Context context;
        private final List<DownloadsSQL.FileData> downloads;
        TimeTools myTimeTools = null;

        public DownloadsArrayAdapter(Context context, List<DownloadsSQL.FileData> roster_msg)
        {
            super(context, R.layout.download_item, roster_msg);
            this.context = context;
            // This is the same list handed to ArrayAdapter, which uses it as its backing store, so
            // adapter.remove in the delete handlers also shortens the list getView reads from.
            this.downloads = roster_msg;

            myTimeTools = new TimeTools(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.download_item, parent, false);
            TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);
            TextView secondLine = (TextView) rowView.findViewById(R.id.secondLine);
            ImageView icon = (ImageView) rowView.findViewById(R.id.icon);

            // read download msg
            DownloadsSQL.FileData downloads_Data = downloads.get(position);

            // provide first two data
            String sTitle = downloads_Data.sFileName;
            String sSize = StaticTools.formatFileSize(downloads_Data.lFileSize);

            // format timestamp correctly
            SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yy HH:mm");
            // The timestamp, in epoch milliseconds, is shown as day/month/two-digit year and
            // 24-hour time in TimeTools.outputTimeZone, followed by TimeTools.outputTimeAppendix.
            sdf.setTimeZone(TimeTools.outputTimeZone);
            String sTimestamp = sdf.format(downloads_Data.lTimestamp) + TimeTools.outputTimeAppendix;

            // set data into view
            firstLine.setText(sTitle);
            // The second line shows the time, then the formatted size in parentheses.
            secondLine.setText(sTimestamp + " (" + sSize + ")");

            return rowView;
        }
    }

    public void log(String message)
    {
        // Every log line goes through Activity_Main.writelog tagged with LOG_TAG.
        Activity_Main.writelog(LOG_TAG, message);
    }
}
