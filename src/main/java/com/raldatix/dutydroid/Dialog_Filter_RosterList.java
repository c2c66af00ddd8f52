/*
 * Shows a one-row filter dialog and turns the row into an SQL condition for the calling fragment.
 * The row has an enable checkbox, a column spinner, an operator spinner and a date button, and its
 * state is restored from and written back to shared preferences. onCreateDialog opens the
 * preferences and editor before it builds the row helper, because the helper's constructor reads
 * them at once. On OK the row state is committed, its condition (null when unchecked) goes to the
 * target fragment's onFilterSelected, and the dialog closes; Cancel only closes it.
 */
package com.raldatix.dutydroid;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldatix.dutydroid.tools.TimeTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Dialog_Filter_RosterList extends DialogFragment {

    /**
     * Row helpers for the dialog; only one row is created, and the OK button reads index 0.
     */
    ArrayList<trFilterData> alTrData;

    /**
     * Binds the views of one table row to its saved state; the four string constants are the
     * preference keys under which that state is stored.
     */
    class trFilterData {
        final String DFRL_cbEnabled = "DFRL_cbEnabled";
        final String DFRL_spSelection = "DFRL_spSelection";
        final String DFRL_spOperation = "DFRL_spOperation";
        final String DFRL_bDate = "DFRL_bDate";
        CheckBox cbEnabled;
        Spinner spSelection;
        Spinner spOperation;
        Button bDate;

        /**
         * The chosen date; its milliseconds go both into preferences and into the SQL condition.
         */
        Calendar calendar;

        /**
         * Views are looked up inside the given row, so the row layout must contain cbEnable,
         * spSelection, spOperation and bDate. initState must run before updateView, because
         * updateView reads calendar, which initState creates.
         */
        trFilterData (TableRow rTableRow) {
            this.cbEnabled = (CheckBox) rTableRow.findViewById(R.id.cbEnable);
            this.spSelection = (Spinner) rTableRow.findViewById(R.id.spSelection);
            this.spOperation = (Spinner) rTableRow.findViewById(R.id.spOperation);
            this.bDate = (Button) rTableRow.findViewById(R.id.bDate);

            initState();
            updateView();

            // Toggling the checkbox re-runs updateView so the other three controls follow the
            // enabled state.
            cbEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateView();
                }
            });

            bDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePickerDialog();
                }
            });
        }

        /**
         * Relies on savedData having been opened by onCreateDialog. With nothing saved, the row
         * starts unchecked, on the first item of each spinner, and at the current time.
         */
        void initState() {
            boolean bEnabled = savedData.getBoolean(DFRL_cbEnabled, false);
            int iSelection = savedData.getInt(DFRL_spSelection, 0);
            int iOperation = savedData.getInt(DFRL_spOperation, 0);
            long lDate = savedData.getLong(DFRL_bDate, new Date().getTime());

            cbEnabled.setChecked(bEnabled);
            spSelection.setSelection(iSelection);
            spOperation.setSelection(iOperation);

            // The calendar uses the output time zone, so the day fields set later in onDateSet are
            // read in that zone.
            calendar = Calendar.getInstance(TimeTools.outputTimeZone);
            calendar.setTimeInMillis(lDate);
        }

        void saveState() {
            boolean bEnabled = cbEnabled.isChecked();
            int iSelection = spSelection.getSelectedItemPosition();
            int iOperation = spOperation.getSelectedItemPosition();
            long lDate = calendar.getTimeInMillis();

            sp_editor.putBoolean(DFRL_cbEnabled, bEnabled);
            sp_editor.putInt(DFRL_spSelection, iSelection);
            sp_editor.putInt(DFRL_spOperation, iOperation);
            sp_editor.putLong(DFRL_bDate, lDate);
            // commit writes synchronously, so the values are stored before sGetSelection and the
            // callback run.
            sp_editor.commit();
        }

        /**
         * Concatenates column, operator text and epoch milliseconds with no spaces, so the
         * operator item text must itself be valid SQL. For example, spinner position 1, an
         * operator item ">=" and a time of 1600000000000 give "(RosterStart>=1600000000000)".
         */
        String sGetSelection() {
            String sResult = null;
            boolean bEnabled = cbEnabled.isChecked();
            String[] SQLcolumnnames = new String[] {
                    "Timestamp",
                    "RosterStart",
                    "RosterEnd"
            };
            // Position maps to a column: 0 is Timestamp, 1 is RosterStart and 2 is RosterEnd. A
            // spinner with more than three entries would index past this array.
            String sColumn = SQLcolumnnames[spSelection.getSelectedItemPosition()];
            String sOp = (String) spOperation.getSelectedItem();
            Long lTimestamp = calendar.getTimeInMillis();

            // When the row is unchecked the result stays null, and the callback receives null.
            if (bEnabled)
                sResult = "(" + sColumn + sOp + lTimestamp + ")";

            return sResult;
        }

        /**
         * The date text is refreshed even while the controls are disabled, so it is already
         * correct when the row is re-enabled.
         */
        void updateView() {
            String sStart;
            sStart = TimeTools.s_Long2Date(calendar.getTimeInMillis(), TimeTools.outputTimeZone);
            bDate.setText(sStart);

            boolean bEnabled = cbEnabled.isChecked();
            spSelection.setEnabled(bEnabled);
            spOperation.setEnabled(bEnabled);
            bDate.setEnabled(bEnabled);
        }

        /**
         * Seeds the picker with the currently chosen day; the change only reaches preferences when
         * OK calls saveState.
         */
        void showDatePickerDialog() {
            Calendar temp = Calendar.getInstance(TimeTools.outputTimeZone);
            temp.setTimeInMillis(calendar.getTimeInMillis());

            // A time at or before the epoch is replaced by the current moment, so the picker opens
            // on today.
            if (temp == null || temp.getTimeInMillis() <= 0)
                temp = Calendar.getInstance(TimeTools.outputTimeZone);

            if (calendar != null && calendar.getTimeInMillis() > 0) {
                if (temp.getTimeInMillis() > calendar.getTimeInMillis()) {
                    temp.setTimeInMillis(calendar.getTimeInMillis());
                }
            }

            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // Keeps only the picked day at 00:00:00.000 in the output zone; for example,
                    // picking day 5 of month 2 sets that day's midnight. The button text is then
                    // refreshed.
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    updateView();
                }
            };

            // Cancelling the picker leaves calendar unchanged.
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            };

            // create DatePickerDialog and register a CancelListener
            DatePickerDialog mDialog = new DatePickerDialog(
                    getActivity(),
                    onDateSetListener,
                    temp.get(Calendar.YEAR),
                    temp.get(Calendar.MONTH),
                    temp.get(Calendar.DAY_OF_MONTH));

            mDialog.setOnCancelListener(onCancelListener);
            mDialog.show();
        }
    }

    public interface DialogClickListener{
        public void onFilterSelected(String sSelection);
    }

    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    TimeTools myTimeTools;

    private DialogClickListener callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The fragment that opened this dialog must be set as target and implement
            // DialogClickListener. A failed cast is rethrown with a clearer message.
            callback = (DialogClickListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Mode 0 is private mode. The preferences and editor must exist before the row helper is
        // built below, because its constructor reads them.
        savedData = getActivity().getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
        myTimeTools = new TimeTools(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAppCompatAlertDialogStyle);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rView = inflater.inflate(R.layout.dialog_rosterlist_filter, null);

        // pass null as the parent view because its going in the dialog layout
        builder.setView(rView);
        builder.setTitle("Filter");
        builder.setIcon(R.drawable.ic_filter_list_24_white);

        // The custom title view takes the place of the title and icon set just above on the
        // builder.
        View vTitle = inflater.inflate(R.layout.alertdialog_title, null);
        builder.setCustomTitle(vTitle);
        TextView tvTitle = (TextView) vTitle.findViewById(R.id.tvTitle);
        tvTitle.setText("Filter");
        ImageView ivTitle = (ImageView) vTitle.findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.drawable.ic_filter_list_24_white);

        alTrData = new ArrayList<trFilterData>();
        // Only row tr1 is wired to a helper.
        TableRow rTr = (TableRow) rView.findViewById(R.id.tr1);
        trFilterData trdata = new trFilterData(rTr);
        alTrData.add(trdata);

        // Add action buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String sResult = null;
                // Saves first, then builds the condition from the same controls, hands it to the
                // caller, and closes the dialog.
                trFilterData trData = alTrData.get(0);
                trData.saveState();
                sResult = trData.sGetSelection();
                callback.onFilterSelected(sResult);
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
}
