/*
 * Shows a dialog that lists the event types found in the events database for the saved tax year,
 * so the user can tick the ones to exclude. onAttach keeps the context and the listener.
 * onCreateDialog reads the preferences and the stored home-base periods, then starts
 * loadEventTypes. That task collects distinct "type" or "type - details" entries from events
 * departing from the home base valid at the time. On completion it fills the multi-choice list and
 * re-checks the previously stored selection. OK runs saveSelection, which stores the checked
 * entries as JSON and notifies the listener.
 */
package com.raldatix.dutydroid.tax;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.DataClass;
import com.raldatix.dutydroid.R;
import com.raldatix.dutydroid.SQL;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class DialogEventSelection extends DialogFragment
{
    /**
     * The views are static so the background task can reach them; onCreateDialog assigns them
     * before the task starts.
     */
    static ListView lvEventTypes;
    /**
     * Filled by the background task with the events of the selected year.
     */
    ArrayList<DataClass.EventData> alEvents;
    static TextView tvStatus;
    static ProgressBar pbLoadEvents;

    private OnCompleteListener mListener;
    Context mCtx;

    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    /**
     * Home-base periods decoded from the "jARBEITSWEGDATA" preference; stays null when that string
     * is empty, and then no event counts as a home-base event.
     */
    ArrayList<DialogTaxOptions.ArbeitsWegData> alArbeitsWegDaten = null;

    AlertDialog dialog = null;

    TimeTools myTimeTools;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Save the context to send result to
        mCtx = context;

        try
        {
            // The host context must implement OnCompleteListener; otherwise attaching fails with a
            // ClassCastException naming the context.
            mListener = (OnCompleteListener) context;
        }
        catch (final ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement OnCompleteListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Read shared preferences
        savedData = getActivity().getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
        // The editor is kept for saveSelection, which writes and commits through it.
        sp_editor = savedData.edit();

        myTimeTools = new TimeTools(mCtx);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle("Event Selection");
        builder.setIcon(R.drawable.ic_assignment_black_36dp);
        // Not cancelable, so the dialog closes only through the OK or cancel buttons, and only OK
        // saves.
        builder.setCancelable(false);
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                saveSelection();

                DialogEventSelection.this.dismiss();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // User cancelled the dialog
                DialogEventSelection.this.dismiss();
            }
        });

        // Inflate the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_tax_eventselection, null);
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);

        tvStatus = dialogView.findViewById(R.id.tvLoadEvents);
        pbLoadEvents = dialogView.findViewById(R.id.pbLoadEvents);
        lvEventTypes = dialogView.findViewById(R.id.lvEventTypes);

        // Without a stored tax year the scan uses 2018.
        int swYear = savedData.getInt("iTAXYEAR", 2018);
        String sAwd = savedData.getString("jARBEITSWEGDATA", "");

        if (!sAwd.isEmpty())
        {
            Gson gsonGetAW = new Gson();
            // The TypeToken makes Gson build a typed list of ArbeitsWegData rather than generic
            // maps.
            alArbeitsWegDaten = gsonGetAW.fromJson(sAwd, new TypeToken<ArrayList<DialogTaxOptions.ArbeitsWegData>>()
            {
            }.getType());
        }

        tvStatus.setText("scanning through events for " + swYear);

        // start scanning for event types
        loadEventTypes let = new loadEventTypes();
        // The year arrives in doInBackground as iYear[0].
        let.execute(swYear);

        dialog = builder.create();

        return dialog;
    }

    /**
     * Rebuilds a map from type to a list of details out of the checked rows; for example, checked
     * rows "SBY - 0800" and "SBY" give {"SBY": ["0800", ""]}. The TreeMap keeps the keys sorted.
     * If the list has no adapter yet, only a false completion flag is stored and the previous
     * selection stays untouched.
     */
    void saveSelection()
    {
        Map<String, ArrayList<String>> mEventTypes = new TreeMap<String, ArrayList<String>>();

        ListAdapter mAdapater = lvEventTypes.getAdapter();
        SparseBooleanArray mCheckedItemPositions = lvEventTypes.getCheckedItemPositions();

        ArrayList<String> alEventString;
        String sEvent;
        if (mAdapater != null && mCheckedItemPositions != null)
        {
            for (int i = 0; i < mCheckedItemPositions.size(); i++)
            {
                // The checked-positions array can hold false entries for unchecked rows, so each
                // value is tested.
                if (mCheckedItemPositions.valueAt(i))
                {
                    sEvent = (String) mAdapater.getItem(mCheckedItemPositions.keyAt(i));

                    int idash = sEvent.indexOf(" - ");
                    String sDetails = "";
                    // A row is split only at a " - " that comes after its first character; a row
                    // without one is stored whole with empty details.
                    if (idash > 0)
                    {
                        sDetails = sEvent.substring(idash + 3);
                        sEvent = sEvent.substring(0, idash);
                    }
                    alEventString = new ArrayList<String>();

                    if (mEventTypes.containsKey(sEvent))
                    {
                        alEventString = mEventTypes.get(sEvent);
                    }

                    alEventString.add(sDetails);

                    mEventTypes.put(sEvent, alEventString);
                }
            }

            Gson gsonSet = new Gson();
            String sSkipEvents = gsonSet.toJson(mEventTypes);

            sp_editor.putString("gsonSKIPSELECTEDEVENTS", sSkipEvents);
            sp_editor.putBoolean("bEVENTSELECTIONCOMPLETE_", true);
        }
        else
        {
            sp_editor.putBoolean("bEVENTSELECTIONCOMPLETE_", false);
        }

        // Committed synchronously before notifying, so the listener reads the new values.
        sp_editor.commit();
        mListener.onDialogEventSelectionComplete();
    }

    private class loadEventTypes extends AsyncTask<Integer, Integer, Void>
    {
        ArrayList<String> alEventTypes;
        Map<String, ArrayList<String>> mEventTypes;
        Map<String, ArrayList<String>> mSelectedEventTypes;

        @Override
        protected Void doInBackground(Integer... iYear)
        {
            // Starting from epoch zero clears seconds and milliseconds, so the range runs from 1
            // January 00:00 UTC of the year up to 1 January 00:00 UTC of the next year.
            Calendar calFrom = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calFrom.setTimeInMillis(0);
            calFrom.set(Calendar.YEAR, iYear[0]);
            calFrom.set(Calendar.MONTH, Calendar.JANUARY);
            calFrom.set(Calendar.DAY_OF_MONTH, 1);
            calFrom.set(Calendar.HOUR_OF_DAY, 0);
            calFrom.set(Calendar.MINUTE, 0);
            long lFrom = calFrom.getTimeInMillis();

            Calendar calTo = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calTo.setTimeInMillis(0);
            calTo.set(Calendar.YEAR, iYear[0] + 1);
            calTo.set(Calendar.MONTH, Calendar.JANUARY);
            calTo.set(Calendar.DAY_OF_MONTH, 1);
            calTo.set(Calendar.HOUR_OF_DAY, 0);
            calTo.set(Calendar.MINUTE, 0);
            long lTo = calTo.getTimeInMillis();

            String sFrom = myTimeTools.Long2ddMMyyyyHHmmss_Z(lFrom - 24 * Tax.lHour);
            String sTo = myTimeTools.Long2ddMMyyyyHHmmss_Z(lTo + 24 * Tax.lHour);

            mEventTypes = new TreeMap<String, ArrayList<String>>();
            alEventTypes = new ArrayList<String>();

            Gson gsonGetSE = new Gson();
            String sSelected = savedData.getString("gsonSKIPSELECTEDEVENTS", "");
            // Gson yields null for an empty stored string, which onPostExecute checks before
            // restoring.
            mSelectedEventTypes = gsonGetSE.fromJson(sSelected, TreeMap.class);

            // The shared skip list is extended by five more types that are never offered.
            ArrayList<String> alSkipEvents = new ArrayList(Arrays.asList(Tax.sSkipEvents));
            alSkipEvents.add("C/I");
            alSkipEvents.add("C/O");
            alSkipEvents.add("FLT");
            alSkipEvents.add("DHF");
            alSkipEvents.add("TSP");

            // Reports 10% before the database query; the loop then fills the range from 10 to 100.
            publishProgress(10);

            SQL db = new SQL(mCtx);
            String sOrderBy = "Type ASC, Details ASC, Date ASC, Dep_Time ASC";

            // The rows are ordered by type and then details, so the list entries come out grouped
            // and sorted in that order.
            alEvents = db.getEventListWithoutArrEvents(lFrom, lTo, sOrderBy);
            db.close();

            int iSizePercent;
            for (DataClass.EventData ed : alEvents)
            {
                // indexOf scans the list for each event; with 50 events, index 25 gives 25/50*90 =
                // 45, shown as 55, and the last index gives 88, shown as 98.
                iSizePercent = (int) ((float) alEvents.indexOf(ed) / alEvents.size() * 90f);

                publishProgress(10 + iSizePercent);

                // Uses the home-base period that is valid at the event's departure time.
                DialogTaxOptions.ArbeitsWegData curAwd = (alArbeitsWegDaten == null) ? null : getCurAwd(ed.lDepTime);

                boolean bHomeBaseEvent = false;
                // Events with no departure place, or with no stored home-base data, never count as
                // home-base events.
                if (!ed.sDepPlace.isEmpty() && curAwd != null)
                {
                    bHomeBaseEvent = ed.sDepPlace.equals(curAwd.sHomeBase);
                }

                // strip the " (print gendec)" suffix of Timatic events ( YUL (PRINT GENDEC) )
                String sType = ed.sType;
                String sDetails = ed.sDetails;
                String sUnwantedEvent = "(print gendec)";
                // The match ignores case, and because iEvent must be greater than 0, the suffix is
                // removed only when text precedes it.
                int iEvent = sType.toLowerCase().indexOf(" " + sUnwantedEvent);
                if (iEvent > 0)
                {
                    sType = sType.substring(0, iEvent);
                }

                // event types HTL and H<n> are never offered
                boolean bHomeStudy = ed.sType.equals("HTL");
                // Matches "H" followed by one or two digits, such as "H1" or "H12", but not
                // "H123"; the check uses the unstripped type.
                bHomeStudy = bHomeStudy || ed.sType.matches("H\\d{1,2}");

                if (bHomeBaseEvent)
                {
                    // A type that is empty after stripping is skipped as well.
                    if (!sType.isEmpty() && !alSkipEvents.contains(sType) && !bHomeStudy) // skip some event types
                    {
                        ArrayList<String> lTripsEvents = new ArrayList<>();

                        if (mEventTypes.containsKey(sType)) // if key type is already present
                        {
                            lTripsEvents = mEventTypes.get(sType); // get current details
                        }

                        // add each new detail of this type only once
                        if (!lTripsEvents.contains(sDetails))
                        {
                            lTripsEvents.add(sDetails);

                            // list entries are "type" or "type - details"
                            if (sDetails.isEmpty())
                            {
                                alEventTypes.add(sType);
                            }
                            else
                            {
                                alEventTypes.add(sType + " - " + sDetails);
                            }
                        }

                        // The put is needed because a newly created list is not in the map yet.
                        mEventTypes.put(sType, lTripsEvents);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... iProgress)
        {
            // Runs on the UI thread, so the progress bar can be updated here.
            pbLoadEvents.setProgress(iProgress[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Adapter für ListView erzeugen
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, android.R.layout.simple_list_item_multiple_choice, alEventTypes);

            lvEventTypes.setAdapter(adapter);
            // Multiple choice mode is what makes getCheckedItemPositions meaningful in
            // saveSelection.
            lvEventTypes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            lvEventTypes.setVisibility(View.VISIBLE);
            pbLoadEvents.setVisibility(View.GONE);

            // restore previous selection
            if (mSelectedEventTypes != null)
            {
                // Rebuilds each stored type and details pair into the row text from saveSelection.
                // Stored entries that no longer match a row (getPosition gives -1) are ignored.
                for (String sEvent : mSelectedEventTypes.keySet())
                {
                    ArrayList<String> alEvent = mSelectedEventTypes.get(sEvent);
                    if (alEvent.size() > 0)
                    {
                        for (String sDetails : alEvent)
                        {
                            String sFullEventString = (!sDetails.isEmpty()) ? sEvent + " - " + sDetails : sEvent;
                            final int iPosition = adapter.getPosition(sFullEventString);
                            if (iPosition >= 0)
                            {
                                lvEventTypes.setItemChecked(iPosition, true);
                            }
                        }
                    }
                    else
                    {
                        final int iPosition = adapter.getPosition(sEvent);
                        if (iPosition >= 0)
                        {
                            lvEventTypes.setItemChecked(iPosition, true);
                        }
                    }
                }
            }

            // output status
            String sStatus = "Einsätze wählen, für die keine Fahrten & Abwesenheiten generiert werden sollen. Dies trifft z.B. auf Home Study Tage oder Standby Dienste zu, die zuhause verbracht wurden.";
            sStatus = sStatus + "\n\nFür die selektierten Einsatz-Typen wird in der Auswertung keine Fahrt zur bzw. von der HomeBase generiert und keine Abwesenheitsdauer berechnet.";

            // An empty list means no event left from the home base, so a hint points the user to
            // the options dialog.
            if (alEventTypes.isEmpty())
            {
                sStatus = sStatus + "\n\n>>> keine Einsätze ex home base gefunden. Bitte Options Dialog überprüfen";
            }

            tvStatus.setText(sStatus);
        }
    }

    /**
     * Returns the last period whose lFrom is not after lTs, scanning forward and stopping at the
     * first later one. This assumes the periods are in ascending lFrom order. For lFrom values
     * [100, 200, 300] and lTs 250, the result is index 1. A time before every later period gives
     * index 0. The list must not be empty, since get(0) is always reached.
     */
    DialogTaxOptions.ArbeitsWegData getCurAwd(long lTs)
    {
        // check date
        int iAwdIndex = 0;
        for (int iIndex = 0; iIndex <= alArbeitsWegDaten.size() - 2; iIndex++)
        {
            if (alArbeitsWegDaten.get(iIndex + 1).lFrom <= lTs)
            {
                iAwdIndex = iIndex + 1;
            }
            else
            {
                break;
            }
        }

        // last entry whose from date is not after lTs
        return alArbeitsWegDaten.get(iAwdIndex);
    }

    // The required public interface
    public interface OnCompleteListener
    {
        /**
         * Called after the preferences are committed, whether or not a selection could be stored.
         */
        void onDialogEventSelectionComplete();
    }
}
