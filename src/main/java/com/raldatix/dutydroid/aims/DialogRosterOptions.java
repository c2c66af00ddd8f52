/*
 * Shows a dialog of roster download options: start date mode, a fixed start date, schedule length,
 * time reference, date format, schedule history and two load switches that only apply to one
 * airline. onCreateDialog reads every value from the shared preferences file, builds the views and
 * selects the saved entries. Radio buttons and the date picker write their values at once through
 * the shared editor sp_editor or a fresh editor. The spinner and switch values are only written by
 * saveUp when OK is pressed, so CANCEL discards those but not the start date choices.
 */
package com.raldatix.dutydroid.aims;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.R;

import java.util.Calendar;

public class DialogRosterOptions extends DialogFragment implements DatePickerDialog.OnDateSetListener{
  final String LOG_TAG = "RosterOptions";
  /**
   * Display labels for the time spinner; iaTimesList holds the stored code for each label at the
   * same index.
   */
  final String[] saTimesList = new String[] {"UTC", "Local Station", "Local Base"};
  /**
   * Index 0 maps to I_UTC (2), index 1 to I_LOCALSTATION (1) and index 2 to I_LOCALBASE (3).
   */
  final int[] iaTimesList = new int[] {2, 1, 3}; // same order as saTimesList
  /**
   * Spinner position 0 means the standard order and position 1 the U.S. order; saveUp stores
   * position > 0 as the US_DATE_FORMAT flag.
   */
  final String[] saTimeFormats = new String[] {"standard (DD/MM/YYYY)", "U.S. (MM/DD/YYYY)"};
  // Constants
  public static final int I_LOCALSTATION = 1;
  public static final int I_UTC = 2;
  public static final int I_LOCALBASE = 3;
  public static final String US_DATE_FORMAT = "bUSDateFormat";
  public static final int OPTION_FROM2DAY = 1;
  static final int OPTION_CURMONTH = 2;
  static final int OPTION_DATE = 3;
  static final String IYEAR = "iYear";
  static final String IMONTH = "iMonth";
  static final String IDAY = "iDay";
  static final String IDAYS = "iDays";
  static final String ITIMES = "iTimes";
  static final String START_DATE_OPTION = "iStartDateOption";
  /**
   * Start date fields use a 1-based month, unlike the 0-based month of Calendar and
   * DatePickerDialog.
   */
  int iYear = 0;
  int iMonth = 0;
  int iDay = 0;
  /**
   * Current year and month, computed when the dialog is built and used by saveUp if no start date
   * was ever stored.
   */
  int iDefaultYear;
  int iDefaultMonth;
  int iStartDateOption = 0;
  int iDays = 31; // default
  int iTimes = I_UTC;  // default
  SharedPreferences savedData;
  /**
   * Shared by the radio listeners and saveUp; each of them calls commit on it.
   */
  SharedPreferences.Editor sp_editor;
  AlertDialog dialog = null;
  String sAirline = "";
  RadioButton rbToday, rbMonth, rbDate;
  LinearLayout llDatePicker;
  LinearLayout llTimeFormat;
  LinearLayout llScheduleLength;
  LinearLayout llQatarLoadDetails;
  LinearLayout llDateFormat;
  Button bDatePicker;
  Spinner spTimes;
  Spinner spLength;
  Spinner spDateFormat;
  Switch swScheduleHistory;
  Switch swQatarLoadPdf;
  Switch swQatarLoadDetials;
  Context mCtx;

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState); 
    // Kept as the context for the spinner adapters and the DatePickerDialog.
    mCtx = getActivity();
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    savedData = getActivity().getSharedPreferences(Activity_Main.PREFS_FILE,Context.MODE_PRIVATE); 
    sp_editor = savedData.edit();
    sAirline = savedData.getString("sAirline", "");
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAppCompatAlertDialogStyle);
    // Get the layout inflater
    LayoutInflater inflater = getActivity().getLayoutInflater();
    final View v = inflater.inflate(R.layout.dialog_rosteroptions, null);
    // set title                
    View titleView = inflater.inflate(R.layout.alertdialog_title, null);
    builder.setCustomTitle(titleView);
    String sTitle = "Schedule Options";
    ((TextView) titleView.findViewById(R.id.tvTitle)).setText(sTitle);
    ((ImageView) titleView.findViewById(R.id.ivTitle)).setImageResource(R.drawable.ic_tune_white_24dp);
    // Inflate and set the layout for the dialog
    builder.setView(v);
    builder.setTitle(sTitle);
    builder.setIcon(R.drawable.ic_tune_white_24dp);
    builder.setCancelable(false);
    Calendar c = Calendar.getInstance();
    iDefaultYear = c.get(Calendar.YEAR);
    // Calendar.MONTH is 0-based, so January (0) is stored as 1.
    iDefaultMonth = (c.get(Calendar.MONTH) +1);
    // read saved values
    iYear  = savedData.getInt(IYEAR, iDefaultYear);
    iMonth = savedData.getInt(IMONTH, iDefaultMonth);
    iDay   = savedData.getInt(IDAY, 1);
    iStartDateOption = savedData.getInt(START_DATE_OPTION, OPTION_FROM2DAY);
    iDays  = savedData.getInt(IDAYS,31);
    // Falls back to today's date, the "from today" option, 31 days and UTC when nothing is stored.
    iTimes = savedData.getInt(ITIMES, I_UTC);
    Log.d("StartDate", "Date: "+iDay+"/"+iMonth+"/"+iYear+" | iDays: "+ iDays);
    // get views
    rbToday = (RadioButton) v.findViewById(R.id.rbToday);
    rbMonth = (RadioButton) v.findViewById(R.id.rbMonth);
    rbDate = (RadioButton) v.findViewById(R.id.rbDate);
    llDatePicker = (LinearLayout) v.findViewById(R.id.llDatePicker);
    llTimeFormat = (LinearLayout) v.findViewById(R.id.llTimeFormat);
    llScheduleLength = (LinearLayout) v.findViewById(R.id.llScheduleLength);
    llQatarLoadDetails = (LinearLayout) v.findViewById(R.id.llQatarLoadDetails);
    llDateFormat = (LinearLayout) v.findViewById(R.id.llDateFormat);
    bDatePicker = (Button) v.findViewById(R.id.bDatePicker);
    spTimes = (Spinner) v.findViewById(R.id.spTimes);
    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, saTimesList);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spTimes.setAdapter(dataAdapter);
    // Entry i holds "i+1 days", so spinner position = days - 1; position 0 is "1 day" and position
    // 30 is "31 days".
    String[] lengthList = new String[31]; // this equals a maximum length of 31 days!
    lengthList[0] = "1 day";
    for (int i=2;i<=31;i++){
      lengthList[i-1] = i+" days";
    }
    spLength = (Spinner) v.findViewById(R.id.splength);
    ArrayAdapter<String> lengthAdapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, lengthList);
    lengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spLength.setAdapter(lengthAdapter);
    boolean bScheduleHistory = savedData.getBoolean("pdf_history_enabled_AIMS", false);
    swScheduleHistory = (Switch) v.findViewById(R.id.swScheduleHistory);
    swScheduleHistory.setChecked(bScheduleHistory);
    boolean bLoadPdf = savedData.getBoolean("qatar_load_pdf", true);
    boolean bLoadDetails = savedData.getBoolean("qatar_load_details", true);
    swQatarLoadPdf = (Switch) v.findViewById(R.id.swQatarLoadPdf);
    swQatarLoadPdf.setChecked(bLoadPdf);
    swQatarLoadDetials = (Switch) v.findViewById(R.id.swQatarLoadDetials);
    swQatarLoadDetials.setChecked(bLoadDetails);
    spDateFormat = (Spinner) v.findViewById(R.id.spDateFormat);
    ArrayAdapter<String> spDateFormatAdapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, saTimeFormats);
    spDateFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spDateFormat.setAdapter(spDateFormatAdapter);
    // manage visibility
    if(!sAirline.equals(Activity_Main.ICAO_QATAR)){
      llQatarLoadDetails.setVisibility(View.GONE);
    }else{
      llDateFormat.setVisibility(View.GONE);
    }
    // handle setup radio buttons
    switch(iStartDateOption){
      case OPTION_FROM2DAY:
        rbToday.setChecked(true);
        break;
      case OPTION_CURMONTH:
        rbMonth.setChecked(true);
        break;
      case OPTION_DATE:
        rbDate.setChecked(true);
        break;
    }
    // The change listeners are only attached further down, so the check above does not fire them;
    // the visibility has to be set here by hand.
    setDatePickerVisibility(rbDate.isChecked());
    setScheduleLengthVisibility(!rbMonth.isChecked());
    // set saved default values to elements
    spLength.setSelection(iDays-1);
    // Finds the label whose code matches the stored value; with the default I_UTC (2) this selects
    // position 0. A value that matches no code leaves the spinner on its default first entry.
    for(int i=0; i<saTimesList.length; i++){
      if(iaTimesList[i]==iTimes){
        spTimes.setSelection(i);
      }
    }
    // time format
    boolean abUSDateFormat = savedData.contains(US_DATE_FORMAT)?savedData.getBoolean(US_DATE_FORMAT, false):false;
    if(!savedData.contains(US_DATE_FORMAT)){
      // not saved yet: pre-set depending on the airline
      String airline = savedData.getString("airline", ""); // airline code ICAO
      // Only these four codes under the "airline" key start with the U.S. format selected; any
      // other value, including an empty one, starts with the standard format.
      abUSDateFormat = (airline.equals("gti")||airline.equals("oae")||airline.equals("qxe")||airline.equals("scx"));
    }
    if(abUSDateFormat){
      spDateFormat.setSelection(1);
    }else{
      spDateFormat.setSelection(0);
    }    

    rbToday.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the button that becomes checked writes; the one being unchecked in the same group
        // leaves the preference alone.
        if(isChecked) {
          sp_editor.putInt(START_DATE_OPTION, OPTION_FROM2DAY);
          sp_editor.commit();
        }
      }
    });
    rbMonth.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs for both states, so the length row hides while "current month" is chosen and comes
        // back when another option is picked.
        setScheduleLengthVisibility(!isChecked);
        if(isChecked) {
          sp_editor.putInt(START_DATE_OPTION, OPTION_CURMONTH);
          sp_editor.commit();
        }
      }
    });
    rbDate.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setDatePickerVisibility(isChecked);
        if(isChecked) {
          sp_editor.putInt(START_DATE_OPTION, OPTION_DATE);
          sp_editor.commit();
        }
      }
    });
    // setup date picker button
    final DatePickerDialog datePickerDialog = new DatePickerDialog(mCtx, this, iYear,iMonth-1,iDay);
    // Shown as DD/MM/YYYY no matter which date format is chosen; for example day 5, month 3, year
    // 2024 reads "05/03/2024".
    bDatePicker.setText(String.format("%02d/%02d/%04d", iDay, iMonth, iYear));
    bDatePicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        datePickerDialog.show();
      }
    });
    // qatar airways switches restrictions
    swQatarLoadPdf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked){
          swQatarLoadDetials.setChecked(true);
        }
      }
    });
    swQatarLoadDetials.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked){
          swQatarLoadPdf.setChecked(true);
        }
      }
    });
    builder.setCancelable(false);
    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Closes without saveUp, but start date choices and a picked date have already been
        // committed.
        dialog.cancel();
      }
    });
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Writes the spinner and switch states; the date and the start date option are written
        // elsewhere.
        saveUp();
      }
    });
    // Create the AlertDialog object and return it
    dialog = builder.create();
    return dialog;
  }

  /**
   * true shows the fixed-date row, false removes it from the layout with GONE.
   */
  void setDatePickerVisibility(boolean b){
    if(b)
      llDatePicker.setVisibility(View.VISIBLE);
    else
      llDatePicker.setVisibility(View.GONE);
  }

  void setScheduleLengthVisibility(boolean b){
    if(b)
      llScheduleLength.setVisibility(View.VISIBLE);
    else
      llScheduleLength.setVisibility(View.GONE);
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
    Log.d("STARTDATE","saving new date");
    SharedPreferences.Editor e = savedData.edit();
    e.putInt(IYEAR, year);
    e.putInt(IMONTH, month+1); // picker month is 0-based
    e.putInt(IDAY, day);
    Log.d("STARTDATE", "saving date: "+day+"/"+(month+1)+"/"+year);
    e.commit();
    bDatePicker.setText(String.format("%02d/%02d/%04d", day, (month+1), year));
  }

  /**
   * Reads the current view states and commits them in a single commit at the end.
   */
  public void saveUp(){
    int iSelectedItem = spTimes.getSelectedItemPosition();
    // Maps the spinner position back to a stored code, so position 1 ("Local Station") stores
    // I_LOCALSTATION (1).
    int iSelectedValue = iaTimesList[iSelectedItem];
    int iSelectedLength = spLength.getSelectedItemPosition()+1; // add 1 because the index starts at 0!
    boolean bScheduleHistory = swScheduleHistory.isChecked();
    sp_editor.putBoolean("pdf_history_enabled_AIMS", bScheduleHistory);
    boolean bLoadPdf = swQatarLoadPdf.isChecked();
    boolean bLoadDetails = swQatarLoadDetials.isChecked();
    sp_editor.putBoolean("qatar_load_pdf", bLoadPdf);
    sp_editor.putBoolean("qatar_load_details", bLoadDetails);
    sp_editor.putInt(ITIMES, iSelectedValue);
    sp_editor.putInt(IDAYS, iSelectedLength);
    Log.d("StartDate", "iDays = "+iSelectedLength);
    boolean abUSDateFormat = (spDateFormat.getSelectedItemPosition()>0);// index 0=standard; index 1=usa
    sp_editor.putBoolean(US_DATE_FORMAT, abUSDateFormat);
    // check if there were any saved start date values - if not, fill up default values
    int iCheckYear  = savedData.getInt(IYEAR, -1);
    int iCheckMonth = savedData.getInt(IMONTH, -1);
    // For example, if no date has been picked and the dialog was built in March 2024, this stores
    // year 2024, month 3 and day 1.
    if((iCheckYear<0)||(iCheckMonth<0)){  
      // need to fill up default values initially
      sp_editor.putInt(IYEAR, iDefaultYear);
      sp_editor.putInt(IMONTH, iDefaultMonth);      
      sp_editor.putInt(IDAY, 1);      
    }
    sp_editor.commit();
  }

  public void log(String s){
    Activity_Main.writelog(LOG_TAG, s);
  }
}
