/*
 * Lets the user pick a statistics period: a year from 2010 to the current year (or the placeholder
 * for no limit), and optionally a month. The two spinners start from positions saved in
 * preferences, defaulting to the current month and year. The month spinner is enabled only while a
 * real year is chosen. On OK the positions, a start and end time in milliseconds and a button
 * label are committed to preferences. The target fragment is then told through onClickOK, which
 * carries no arguments, so the chosen range reaches it only through those preference keys.
 */
package com.raldatix.dutydroid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldatix.dutydroid.tools.TimeTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Dialog_Stats_Period extends DialogFragment {
    /**
     * Preference keys for the saved spinner positions, the computed start and end times, and the
     * label string.
     */
    static final String STATS_PERIOD_SPYEAR_POSITION = "statsperiodspyearposition";
    static final String STATS_PERIOD_SPMONTH_POSITION = "statsperiodspmonthposition";
    static final String STATS_PERIOD_FROM = "statsperiodfrom";
    static final String STATS_PERIOD_TO = "statsperiodto";
    static final String STATS_PERIOD_BUTTON_STRING = "statsperiodbuttonstring";

    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    TimeTools myTimeTools;

    List<String> lYears;
    List<String> lMonths;
    TextView tvYear;
    Spinner spYear;
    TextView tvMonth;
    Spinner spMonth;
    Locale locale;

    /**
     * -1 means nothing was restored; onCreateDialog replaces it with the current month or year
     * position.
     */
    int iYearSelection = -1;
    int iMonthSelection = -1;

    public interface DialogClickListener{
        public void onClickOK();
    }

    private DialogClickListener callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The opening fragment must be set as target and implement DialogClickListener, or the
            // cast fails with this message.
            callback = (DialogClickListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        savedData = getActivity().getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
        myTimeTools = new TimeTools(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAppCompatAlertDialogStyle);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rView = inflater.inflate(R.layout.dialog_stats_period, null);

        // Restores the positions stored by a previous OK; the default -1 triggers the current-date
        // fallbacks below.
        iYearSelection = savedData.getInt(STATS_PERIOD_SPYEAR_POSITION, -1);
        iMonthSelection = savedData.getInt(STATS_PERIOD_SPMONTH_POSITION, -1);

        String sCurrentMonth;
        ArrayAdapter adapter;
        Calendar tempCalendar = Calendar.getInstance(TimeTools.outputTimeZone);
        int iCurrentMonth = tempCalendar.get(Calendar.MONTH);
        int iCurrentYear = tempCalendar.get(Calendar.YEAR);

        // build the lists for the spinners
        lMonths = new ArrayList<String>();
        // Index 0 is a placeholder meaning "whole year", so spinner position p holds Calendar
        // month p-1.
        lMonths.add(" - - - - - - ");

        // Month names are always English, whatever the device locale; the same locale gives the
        // short name on OK.
        locale = Locale.ENGLISH;
        // Setting the day to 1 first keeps later month changes from rolling over. From day 31, for
        // example, setting February would otherwise resolve to a March date and repeat a name.
        tempCalendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            tempCalendar.set(Calendar.MONTH, i);
            sCurrentMonth = tempCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
            lMonths.add(sCurrentMonth);
        }

        lYears = new ArrayList<String>();
        lYears.add(" - - - - ");
        // The start expression always equals 2010. If the current year is Y, the list holds
        // placeholder, 2010 … Y, with 2010 at position 1.
        for (int i = iCurrentYear-(iCurrentYear-2010); i <= iCurrentYear+0; i++) {
            lYears.add(i+"");
        }

        // prepare the lists for the year and month spinners
        tvMonth = (TextView) rView.findViewById(R.id.tvMonth);
        spMonth = (Spinner) rView.findViewById(R.id.spMonth);
        adapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, lMonths);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMonth.setAdapter(adapter);
        // Adds 1 for the placeholder; for example, Calendar month 2 (March) becomes spinner
        // position 3.
        if (iMonthSelection < 0) iMonthSelection = iCurrentMonth + 1;
        spMonth.setSelection(iMonthSelection);

        tvYear = (TextView) rView.findViewById(R.id.tvYear);
        spYear = (Spinner) rView.findViewById(R.id.spYear);
        adapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, lYears);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spYear.setAdapter(adapter);
        // With no saved position, the current year's string is looked up in the adapter to find
        // its position.
        if (iYearSelection < 0) iYearSelection = adapter.getPosition(iCurrentYear + "");
        spYear.setSelection(iYearSelection);

        // Applies the enable rule for the initial year; the listener below keeps it current after
        // that.
        enabledisable_spMonth(iYearSelection);

        spYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listeners keep the two fields in step with the spinners, and the OK handler
                // reads the fields.
                iYearSelection = position;
                enabledisable_spMonth(iYearSelection);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                iMonthSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // pass null as the parent view because its going in the dialog layout
        builder.setView(rView);
        builder.setTitle("Select Period");
        builder.setIcon(R.drawable.ic_event_note_black_36dp);

        View vTitle = inflater.inflate(R.layout.alertdialog_title, null);
        builder.setCustomTitle(vTitle);
        TextView tvTitle = (TextView) vTitle.findViewById(R.id.tvTitle);
        tvTitle.setText("Select Period");
        ImageView ivTitle = (ImageView) vTitle.findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.drawable.ic_event_note_black_36dp);

        // Add action buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Starting from epoch 0 means the time-of-day fields, which set(year, month, day)
                // leaves alone, are the epoch's in that zone rather than the current time.
                Calendar calendar = Calendar.getInstance(TimeTools.outputTimeZone);
                calendar.setTimeInMillis(0L);
                long from, to;
                String buttonString;
                // Year placeholder means no limit: both bounds are 0 and the label is an HTML
                // character reference.
                if (iYearSelection == 0) {
                    from = 0;
                    to = 0;
                    buttonString = "&#8734;";
                } else {
                    int iYear = Integer.parseInt((String) spYear.getItemAtPosition(iYearSelection));
                    // Month placeholder means the whole year. For year 2015, from is 1 January
                    // 2015, the label is "2015", and to is 1 January 2016.
                    if (iMonthSelection == 0) {
                        calendar.set(iYear, 0, 1);
                        from = calendar.getTimeInMillis();
                        buttonString = iYear+"";
                        calendar.add(Calendar.YEAR, 1);
                        to = calendar.getTimeInMillis();
                    } else {
                        // Month position p is Calendar month p-1. Position 3 with 2015 gives from
                        // on 1 March, label "Mar 2015", and to on 1 April.
                        calendar.set(iYear, iMonthSelection - 1, 1);
                        from = calendar.getTimeInMillis();
                        buttonString = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale) + " " + iYear;
                        calendar.add(Calendar.MONTH, 1);
                        to = calendar.getTimeInMillis();
                    }
                }
                // Positions are saved in every case, so reopening the dialog shows the last
                // choice.
                sp_editor.putInt(STATS_PERIOD_SPMONTH_POSITION, iMonthSelection);
                sp_editor.putInt(STATS_PERIOD_SPYEAR_POSITION, iYearSelection);
                sp_editor.putLong(STATS_PERIOD_FROM, from);
                sp_editor.putLong(STATS_PERIOD_TO, to);
                sp_editor.putString(STATS_PERIOD_BUTTON_STRING, buttonString);
                sp_editor.commit();
                // The callback runs after the synchronous commit, so the receiver can read the new
                // values from preferences.
                callback.onClickOK();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        return builder.create();
    }

    /**
     * The parameter shadows the field. The month label and spinner are enabled only for a position
     * above the placeholder.
     */
    void enabledisable_spMonth(int iYearSelection) {
        spMonth.setEnabled(iYearSelection > 0);
        tvMonth.setEnabled(iYearSelection > 0);
    }
}
