/*
 * Edits the tax options held in the app's SharedPreferences and writes them back only when they
 * pass validation. onCreateDialog loads the stored values into the widgets and builds a table of
 * commute rows, kept as two lists indexed in step: alArbeitsWegDaten holds the row values and
 * alArbeitsWegViews holds one widget row per entry. Each row's checkbox or date change runs
 * syncArbeitsWegDaten and then setArbeitsWegTable. Saving validates the active rows against the
 * airport database, drops inactive rows, sorts by start date, chains each end date to the next
 * start, and stores the list as Gson JSON. The host activity must implement OnCompleteListener,
 * which is called after the ok button saves.
 */
package com.raldatix.dutydroid.tax;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.AirportsSQL_OpenFlights;
import com.raldatix.dutydroid.R;
import com.raldatix.dutydroid.tools.StaticDialogs;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import java.util.TreeMap;

public class DialogTaxOptions extends DialogFragment {

  /**
   * Set in onAttach; used for resources, for opening the airport database and as the owner of the
   * problem alert.
   */
  Context mCtx;
  AlertDialog dialog = null;

  /**
   * The host activity itself, cast in onAttach; notified after the ok button has run saveOptions
   * and dismissed the dialog.
   */
  private OnCompleteListener mListener;

  SharedPreferences savedData;
  SharedPreferences.Editor sp_editor;

  Spinner spTaxYear, spTimeZone;
  TextView tvTimeZone, tvTimeZoneInfo;
  TableLayout tlArbeitsweg;
  EditText etZeitCi,etZeitCo,etTrinkgeldInland,etTrinkgeldAusland;
  CheckBox cbAuswaertstaetigkleit,cbAuswartsWennNotActiveFromHomebase;

  /**
   * Opened in onCreateDialog and closed either by the cancel button or at the end of saveOptions.
   * It is queried while the home base field is typed into and again during validation.
   */
  AirportsSQL_OpenFlights myAirports = null;

  /**
   * Index i of the data list always belongs to index i of the views list. Views are only appended,
   * never removed, so the views list can be longer than the data list but never shorter after
   * setArbeitsWegTable.
   */
  ArrayList<ArbeitsWegData> alArbeitsWegDaten = null;
  ArrayList<ArbeitsWegViews> alArbeitsWegViews = null;

  /**
   * Parallel lists: the spinner shows the strings, and the integer at the same position is the
   * year that gets stored and used. For example, position 1 stores 2018.
   */
  ArrayList<Integer> aliTaxYears  = new ArrayList<Integer>( Arrays.asList( 2017, 2018,2019,2020) );
  ArrayList<String> alsTaxYears = new ArrayList<String>(Arrays.asList("2017","2018","2019","2020"));

  /**
   * The integer at the spinner position is what gets stored as iTIMEZONE, so STATION is saved as 0
   * and UTC as 2.
   */
  ArrayList<Integer> aliTimeZones  = new ArrayList<Integer>( Arrays.asList( 0, 1, 2));
  ArrayList<String> alsTimeZones = new ArrayList<String>(Arrays.asList("STATION","BASE","UTC"));

  TimeZone tzUTC = TimeZone.getTimeZone("UTC");
  /**
   * UTC midnight of 1 January and of 31 December in the selected tax year, recomputed by
   * updateYear. l31thDec is the start of 31 December, not its end.
   */
  long l1stJan,l31thDec;
  /**
   * 86,400,000 ms, which fits in int before it is widened to long.
   */
  static final long l1Day = 1000 * 60 * 60 * 24;

  public interface  OnCompleteListener {
    void onDialogTaxOptionsComplete();
  }

  /**
   * Throws ClassCastException with a readable message when the host does not implement
   * OnCompleteListener, so a wrong host fails at attach time rather than when ok is pressed.
   */
  @Override
  public void onAttach(Context ctx) {
    super.onAttach(ctx);
    mCtx = ctx;
    try {
      mListener = (OnCompleteListener) ctx;
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(ctx.toString()
              + " must implement OnCompleteListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Builds the non-cancelable dialog, loads every stored option with its default, and wires the
   * widgets. The commute list is created only after updateYear has computed the year bounds,
   * because the default row takes its start date from them.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    savedData = getActivity().getSharedPreferences(Activity_Main.PREFS_FILE, Activity.MODE_PRIVATE);
    sp_editor = savedData.edit();

    myAirports = new AirportsSQL_OpenFlights(mCtx);

    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();

    // Ok saves, dismisses and notifies the listener whatever saveOptions returns; any problems are
    // reported only through the alert that saveOptions shows. Cancel closes the airport database
    // and leaves the preferences untouched.
    builder.setTitle("Tax Options")
            .setIcon(R.drawable.ic_assignment_black_36dp)
            .setCancelable(false)
            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {


                saveOptions();
                dismiss();
                mListener.onDialogTaxOptionsComplete();

              }
            })
            .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                myAirports.close();
                DialogTaxOptions.this.dismiss();
              }
            });

    View inflaterView = inflater.inflate(R.layout.dialog_taxoptions, null );
    builder.setView( inflaterView) ;

    spTaxYear = inflaterView.findViewById(R.id.spTaxYear);
    spTimeZone = inflaterView.findViewById(R.id.spTimeZone);
    tvTimeZone = inflaterView.findViewById(R.id.tvTimeZone);
    tvTimeZoneInfo = inflaterView.findViewById(R.id.tvTimeZoneInfo);
    tlArbeitsweg  = inflaterView.findViewById(R.id.tlArbeitsweg);
    etZeitCi= inflaterView.findViewById(R.id.etZeitCi);
    etZeitCo= inflaterView.findViewById(R.id.etZeitCo);
    etTrinkgeldInland= inflaterView.findViewById(R.id.etTrinkgeldInland);
    etTrinkgeldAusland= inflaterView.findViewById(R.id.etTrinkgeldAusland);
    cbAuswaertstaetigkleit = inflaterView.findViewById(R.id.cbAuswaertstaetigkleit);
    cbAuswartsWennNotActiveFromHomebase = inflaterView.findViewById(R.id.cbAuswartsWennNotActiveFromHomebase);


    int iTaxYear = savedData.getInt("iTAXYEAR",2019);
    int iTimeZone = savedData.getInt("iTIMEZONE",0);

    int iZeitCi = savedData.getInt("iZEIT_CI",40);
    int iZeitCo = savedData.getInt("iZEIT_CO",30);
    float fTrinkgeldInland = savedData.getFloat("fTRINKGELD_INLAND",(float) 3.60);
    float fTrinkgeldAusland = savedData.getFloat("fTRINKGELD_AUSLAND",(float) 5.50);
    boolean bAuswaertstaetigkleit = savedData.getBoolean("bAUSWAERTSTAETIGKEIT",false);
    boolean bAuswartsWennNotActiveFromHomebase = savedData.getBoolean("bAUSWAERTSWENNNOTACTIVEFROMHOMEBASE",false);

    ArrayAdapter<String> adapterSpinnerTaxYear =  new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_spinner_item, alsTaxYears);

    adapterSpinnerTaxYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spTaxYear.setAdapter(adapterSpinnerTaxYear);
    // Maps the stored year back to a spinner position through the integer list.
    int iSelection = aliTaxYears.indexOf(iTaxYear);
    spTaxYear.setSelection(iSelection);
    // Recomputes the year bounds and moves out-of-year start dates whenever another year is
    // picked; the visible rows are not redrawn here.
    spTaxYear.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
      @Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        updateYear();

      }
      @Override public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    // Called directly so that l1stJan is set before the default commute row reads it below. At
    // this point alArbeitsWegDaten is still null, so only the bounds are computed.
    updateYear();

    // These two headers mark the collapsed and expanded state of the info text. The click handler
    // decides which way to animate by checking which header the current text contains.
    final String sTvTimeZoneDown = "info " + mCtx.getResources().getString(R.string.CHAR_BLACK_DOWN_POINTING_TRIANGLE);
    final String sTvTimeZoneRight = "info " + mCtx.getResources().getString(R.string.CHAR_BLACK_LEFT_POINTING_TRIANGLE);

    tvTimeZoneInfo.setText(sTvTimeZoneDown + "\n" +
            "die selektierte Zeitzone wird für die Berechnung der Tagesgrenzen verwendet\n" +
            " - STATION: Lokalzeit des jeweiligen Ortes (default)\n" +
            " - BASE: Zeitzone der HomeBase\n" +
            " - UTC\n"+
            "STATION ist die zu bevorzugende Einstellung (default), da im Sinne des Steuergesetztes der jeweilge Ort maßgebend ist, der vor 24 uhr Ortszeit erreicht wird.");
    // Starts collapsed, so only the header line is visible.
    tvTimeZoneInfo.setMaxLines(1);
    tvTimeZoneInfo.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Grey while pressed and transparent otherwise. Returning false lets the click listener
        // still receive the tap.
        if ( event.getAction() == MotionEvent.ACTION_DOWN) {
          v.setBackgroundColor( getResources().getColor( R.color.grey300));
        } else {
          v.setBackgroundColor( Color.TRANSPARENT);
        }
        return false;

      }
    });
    tvTimeZoneInfo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // Collapsed: animate maxLines up to the full line count, then swap to the expanded header.
        // Otherwise animate back to one line and restore the collapsed header. The header is
        // swapped in onAnimationEnd so it changes only after the height animation has finished.
        if ( tvTimeZoneInfo.getText().toString().contains( sTvTimeZoneDown)) {
          ObjectAnimator anim = ObjectAnimator.ofInt( tvTimeZoneInfo, "maxLines", tvTimeZoneInfo.getLineCount());
          anim.setDuration(200);
          anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationEnd(Animator animp) {
              tvTimeZoneInfo.setText(sTvTimeZoneRight + "\n" +
                      "die selektierte Zeitzone wird für die Berechnung der Tagesgrenzen verwendet\n" +
                      " - STATION: Lokalzeit des jeweiligen Ortes (default)\n" +
                      " - BASE: Zeitzone der HomeBase\n" +
                      " - UTC\n"+
                      "STATION ist die zu bevorzugende Einstellung (default), da im Sinne des Steuergesetztes der jeweilge Ort maßgebend ist, der vor 24 uhr Ortszeit erreicht wird.");
            }
            @Override
            public void onAnimationStart(Animator animp) { }
            @Override
            public void onAnimationCancel(Animator animp) { }
            @Override
            public void onAnimationRepeat(Animator animp) { }
          });
          anim.start();
        } else {
          ObjectAnimator anim = ObjectAnimator.ofInt( tvTimeZoneInfo, "maxLines", 1);
          anim.setDuration(200);
          anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationEnd(Animator animp) {
              tvTimeZoneInfo.setText(sTvTimeZoneDown + "\n" +
                      "die selektierte Zeitzone wird für die Berechnung der Tagesgrenzen verwendet\n" +
                      " - STATION: Lokalzeit des jeweiligen Ortes (default)\n" +
                      " - BASE: Zeitzone der HomeBase\n" +
                      " - UTC\n"+
                      "STATION ist die zu bevorzugende Einstellung (default), da im Sinne des Steuergesetztes der jeweilge Ort maßgebend ist, der vor 24 uhr Ortszeit erreicht wird.");
            }
            @Override
            public void onAnimationStart(Animator animp) { }
            @Override
            public void onAnimationCancel(Animator animp) { }
            @Override
            public void onAnimationRepeat(Animator animp) { }
          });
          anim.start();
        }

      }
    });

    ArrayAdapter<String> adapterSpinnerTimeZone =  new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_spinner_item, alsTimeZones);
    adapterSpinnerTimeZone.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spTimeZone.setAdapter(adapterSpinnerTimeZone);
    // This spinner has no listener; its position is read only in saveOptions.
    iSelection = aliTimeZones.indexOf(iTimeZone);
    spTimeZone.setSelection(iSelection);

    alArbeitsWegDaten = new ArrayList<>();
    alArbeitsWegViews = new ArrayList<>();

    // With nothing stored, one active, already-initialised row is created, starting 1 January of
    // the selected year with preset values. Otherwise the stored JSON list is restored.
    String sArbeitsweg = savedData.getString("jARBEITSWEGDATA","");
    if ( sArbeitsweg.isEmpty()) {
      ArbeitsWegData awd = new ArbeitsWegData();
      awd.bInit = true;
      awd.bActive = true;
      awd.lFrom = l1stJan;
      awd.iFromDayOfYear = 1;
      awd.sHomeBase = "FRA";
      awd.fFahrStrecke = 27.3f;
      awd.iFahrZeitHin = 30;
      awd.iFahrZeitRueck = 30;
      alArbeitsWegDaten.add( awd);
    } else {
      Gson gson = new Gson();
      Type listType = new TypeToken<ArrayList<ArbeitsWegData>>(){}.getType();
      alArbeitsWegDaten = gson.fromJson(sArbeitsweg, listType);
      for (ArbeitsWegData awd: alArbeitsWegDaten) {
        // End dates are cleared because saveOptions recomputes them from the sorted start dates on
        // every save.
        awd.lTo = 0l;
        awd.iToDayOfYear = 0;
      }
    }

    setArbeitsWegTable();



    cbAuswaertstaetigkleit.setChecked( bAuswaertstaetigkleit);
    cbAuswartsWennNotActiveFromHomebase.setChecked( bAuswartsWennNotActiveFromHomebase);

    etZeitCi.setText(""+iZeitCi);
    etZeitCo.setText(""+iZeitCo);
    etTrinkgeldInland.setText(new DecimalFormat("0.00").format(fTrinkgeldInland));
    etTrinkgeldAusland.setText(new DecimalFormat("0.00").format(fTrinkgeldAusland));


    // Checking either box unchecks the other, so at most one can be on. Unchecking does nothing,
    // so both may be off.
    cbAuswaertstaetigkleit.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if ( b ) {
          cbAuswartsWennNotActiveFromHomebase.setChecked( false);
        }
      }
    });

    cbAuswartsWennNotActiveFromHomebase.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if ( b ) {
          cbAuswaertstaetigkleit.setChecked( false);
        }
      }
    });


    dialog = builder.create();



    return dialog;
  }

  /**
   * Reads the year from the spinner position, so the spinner must already have its adapter. It
   * then rebuilds both bounds at UTC midnight.
   */
  void updateYear() {

    int iSelection = spTaxYear.getSelectedItemPosition();
    int iYear = aliTaxYears.get(iSelection);

    // von 1. januar bis 31. dezember des Steuerjahres UTC
    Calendar calUtc2 = Calendar.getInstance(tzUTC);
    calUtc2.set(Calendar.MILLISECOND, 0);
    calUtc2.set(Calendar.YEAR, iYear);
    calUtc2.set(Calendar.MONTH, Calendar.JANUARY);
    calUtc2.set(Calendar.DAY_OF_MONTH, 1);
    calUtc2.set(Calendar.HOUR_OF_DAY, 0);
    calUtc2.set(Calendar.MINUTE, 0);
    calUtc2.set(Calendar.SECOND, 0);

    l1stJan = calUtc2.getTimeInMillis();

    calUtc2.set(Calendar.MONTH, Calendar.DECEMBER);
    calUtc2.set(Calendar.DAY_OF_MONTH, 31);
    l31thDec = calUtc2.getTimeInMillis();

    // Rows with a start date outside the new year keep their month and day but take the new year.
    // For example, 15 Mar 2018 becomes 15 Mar 2019, day 74. Rows with lFrom 0 (no date yet) are
    // skipped. Because Calendar is lenient, 29 Feb moved into a non-leap year becomes 1 Mar.
    if ( alArbeitsWegDaten != null && !alArbeitsWegDaten.isEmpty()) {
      for (ArbeitsWegData dat : alArbeitsWegDaten) {
        if ( dat.lFrom > 0 && ( dat.lFrom < l1stJan || dat.lFrom > l31thDec)) {
          calUtc2.setTimeInMillis( dat.lFrom);
          calUtc2.set(Calendar.YEAR, iYear);
          dat.lFrom = calUtc2.getTimeInMillis();
          dat.iFromDayOfYear = calUtc2.get(Calendar.DAY_OF_YEAR);
        }
      }
    }


  }
  /**
   * Keeps exactly one blank inactive row after the last active row, then binds every row's views
   * by index. If the last row is inactive, nothing is appended.
   */
  void setArbeitsWegTable() {

    ArbeitsWegData awd;

    awd = alArbeitsWegDaten.get( alArbeitsWegDaten.size() -1);
    if ( awd.bActive) {

      // The last row is active but not yet initialised, meaning the trailing blank row has just
      // been checked. It copies the previous row's values, which relies on a previous row
      // existing.
      if (!awd.bInit) {
        ArbeitsWegData awd_prev = alArbeitsWegDaten.get(alArbeitsWegDaten.size() - 2);
        awd.bInit = true;
        awd.lFrom = awd_prev.lFrom;
        // The start date becomes the previous start plus one day, unless the previous start is
        // already 31 December. For example, 1 Jan gives 2 Jan, day 2.
        if ( awd.lFrom < l31thDec) awd.lFrom += l1Day;
        Calendar calUtcFrom = Calendar.getInstance(tzUTC);
        calUtcFrom.setTimeInMillis( awd.lFrom);
        awd.iFromDayOfYear = calUtcFrom.get(Calendar.DAY_OF_YEAR);
        awd.sHomeBase = awd_prev.sHomeBase;
        awd.fFahrStrecke = awd_prev.fFahrStrecke;
        awd.iFahrZeitHin = awd_prev.iFahrZeitHin;
        awd.iFahrZeitRueck = awd_prev.iFahrZeitRueck;


      }

      // anhängen einer leeren row
      awd = new ArbeitsWegData();
      awd.bActive = false;
      alArbeitsWegDaten.add(awd);
    } else {
      if ( alArbeitsWegDaten.size() > 2) {
        awd = alArbeitsWegDaten.get(alArbeitsWegDaten.size() - 2);
      }
    }

    // hinzufügen neuer Arbeitsweg-Views
    while (  alArbeitsWegViews.size() < alArbeitsWegDaten.size()) {
      // Only missing views are created, each added to the table; existing views are reused for the
      // same index.
      ArbeitsWegViews awv = new ArbeitsWegViews( tlArbeitsweg);
      alArbeitsWegViews.add( awv);
    }

    // update aller Arbeitsweg-Views
    for (int i=0; i<= alArbeitsWegDaten.size()-1;i++) {

      awd = alArbeitsWegDaten.get( i);
      ArbeitsWegViews awv = alArbeitsWegViews.get(i);
      // updateViews reads alArbeitsWegDaten by index, so this binds each data entry to its own
      // view row.
      awv.updateViews( i);

    }

  }

  /**
   * Copies every row's widget values into its data entry, so edits typed into other rows are not
   * lost when setArbeitsWegTable rewrites the fields from data. It expects at least as many view
   * rows as data rows.
   */
  void syncArbeitsWegDaten() {

    int iSelection = spTaxYear.getSelectedItemPosition();
    int iYear = aliTaxYears.get(iSelection);


    for (int i=0;i<=alArbeitsWegDaten.size() - 1;i++) {

      ArbeitsWegData awd = alArbeitsWegDaten.get(i);
      ArbeitsWegViews awv = alArbeitsWegViews.get( i);

      awd.bActive = awv.cbActive.isChecked();

      // The home base is upper-cased, and commas in the distance become dots before parsing. Empty
      // fields become 0; non-numeric text throws NumberFormatException.
      String sHomeBase = awv.etHomeBase.getText().toString().toUpperCase();
      String sFahrStrecke = awv.etFahrstrecke.getText().toString().replace(",",".");
      String sFahrZeitHin = awv.etFahrzeitHin.getText().toString();
      String sFahrZeitRueck =awv.etFahrzeitRueck.getText().toString();

      float fFahrStrecke = 0f;
      int iFahrZeitHin = 0;
      int iFahrZeitRueck = 0;

      if ( !sFahrStrecke.isEmpty()) fFahrStrecke = Float.parseFloat( sFahrStrecke);
      if ( !sFahrZeitHin.isEmpty()) iFahrZeitHin = Integer.parseInt( sFahrZeitHin);
      if ( !sFahrZeitRueck.isEmpty()) iFahrZeitRueck = Integer.parseInt( sFahrZeitRueck);

      awd.sHomeBase = sHomeBase;
      awd.fFahrStrecke = fFahrStrecke;
      awd.iFahrZeitHin = iFahrZeitHin;
      awd.iFahrZeitRueck = iFahrZeitRueck;

      // Unlike updateYear, this also moves lFrom 0. The epoch date 1 Jan 1970 becomes 1 January of
      // the selected year, so blank rows also receive a date inside the year.
      if ( awd.lFrom < l1stJan || awd.lFrom > l31thDec) {
        Calendar calUtc2 = Calendar.getInstance(tzUTC);
        calUtc2.setTimeInMillis( awd.lFrom);

        calUtc2.set(Calendar.YEAR, iYear);
        awd.lFrom = calUtc2.getTimeInMillis();
        awd.iFromDayOfYear = calUtc2.get(Calendar.DAY_OF_YEAR);
      }

      long lFrom = awd.lFrom;

    }

  }
  /**
   * Returns true only when no problem message was collected. It commits the preferences only in
   * that case and always closes the airport database.
   */
  boolean saveOptions() {

    String sMessage = "";
    try {
      int iSelection = spTaxYear.getSelectedItemPosition();
      sp_editor.putInt("iTAXYEAR", aliTaxYears.get(iSelection));

      int iSelectionTimeZone = spTimeZone.getSelectedItemPosition();
      sp_editor.putInt("iTIMEZONE", aliTimeZones.get(iSelectionTimeZone));

      // Edits made through sp_editor are not visible in savedData until commit, so this still
      // reads the previously stored year. A changed year resets the event-selection flag.
      int iOldTaxYear = savedData.getInt("iTAXYEAR", 2019);
      if ( iOldTaxYear != aliTaxYears.get(iSelection)) sp_editor.putBoolean("bEVENTSELECTIONCOMPLETE_", false);


      // The widget values must be in the data list before validation, removal and sorting.
      syncArbeitsWegDaten();

      int i = 0;
      while ( i < alArbeitsWegDaten.size()) {
        ArbeitsWegData awd = alArbeitsWegDaten.get(i);

        // Active rows are checked for a known airport and for positive distance and times.
        // Inactive rows are removed in place without advancing i, so the row shifted into i is
        // examined next. Messages are numbered by position after earlier removals, so for rows
        // active, inactive, active, the last one is reported as 2.
        if ( awd.bActive) {

          TreeMap<String, String> tmAirport = myAirports.getAirportDetails(awd.sHomeBase);
          if ( tmAirport == null || tmAirport.isEmpty()) sMessage += "Arbeitsweg " + (i + 1) + " ) error finding home base airport " + awd.sHomeBase + "\n";
          if ( awd.fFahrStrecke <= 0) sMessage += "Arbeitsweg " + (i + 1) + " )\n     error with Distanz value\n";
          if ( awd.iFahrZeitHin <= 0) sMessage += "Arbeitsweg " + (i + 1) + " )\n     error with Fahrzeit Hinweg value\n";
          if ( awd.iFahrZeitRueck <= 0) sMessage += "Arbeitsweg " + (i + 1) + " )\n     error with Fahrzeit Rückweg value\n";

          i++;
        } else {
          // löschen von inaktiven Einträgen
          alArbeitsWegDaten.remove( i);
        }

      }

      // An empty or non-numeric field throws here; the catch turns it into a message, so nothing
      // is committed.
      int iZeitCi = Integer.parseInt( "" + etZeitCi.getText());
      int iZeitCo = Integer.parseInt( "" + etZeitCo.getText());
      float fTrinkgeldInland = Float.parseFloat(("" + etTrinkgeldInland.getText()).replace(",","."));
      float fTrinkgeldAusland = Float.parseFloat(("" + etTrinkgeldAusland.getText()).replace(",","."));

      // Sorted by start day through compareTo. Each row then ends where the next one starts, so
      // the periods follow each other without gaps.
      Collections.sort( alArbeitsWegDaten);
      for ( int j=0;j<= alArbeitsWegDaten.size() -1;j++) {

        ArbeitsWegData awd = alArbeitsWegDaten.get(j);
        if ( j <= alArbeitsWegDaten.size() -2) {

          ArbeitsWegData next_awd = alArbeitsWegDaten.get(j+1);
          awd.lTo = next_awd.lFrom;
          awd.iToDayOfYear = next_awd.iFromDayOfYear;

        } else {

          // The last row ends two days after 31 December 00:00, which is 2 January 00:00 UTC of
          // the next year. Its day number 368 lies beyond 366, the highest real day of a year.
          awd.lTo = l31thDec + 2 * l1Day;
          awd.iToDayOfYear = 368;

        }
      }

      Gson gson = new Gson();
      String jsonString = gson.toJson(alArbeitsWegDaten);
      sp_editor.putString("jARBEITSWEGDATA",jsonString);

      sp_editor.putInt("iZEIT_CI",iZeitCi);
      sp_editor.putInt("iZEIT_CO",iZeitCo);

      sp_editor.putFloat("fTRINKGELD_INLAND",fTrinkgeldInland);
      sp_editor.putFloat("fTRINKGELD_AUSLAND",fTrinkgeldAusland);

      sp_editor.putBoolean( "bAUSWAERTSTAETIGKEIT",cbAuswaertstaetigkleit.isChecked());
      sp_editor.putBoolean("bAUSWAERTSWENNNOTACTIVEFROMHOMEBASE",cbAuswartsWennNotActiveFromHomebase.isChecked());

      sp_editor.putBoolean("bTAXOPTIONSCOMPLETE_",true);


      // Everything was written to the editor, but it is committed only when validation produced no
      // message.
      if ( sMessage.isEmpty()) sp_editor.commit();

    } catch (Exception e) {
      sMessage += "caught error: " + e.getLocalizedMessage() + "\n";
    }

    myAirports.close();

    if (!sMessage.isEmpty()) {

      // Drops the trailing newline before showing the collected problems.
      sMessage = sMessage.substring( 0, sMessage.lastIndexOf("\n"));
      StaticDialogs.SimpleAlertDialog(mCtx,"problems found",sMessage,R.drawable.ic_error_black_36dp);
      return false;
    }

    return true;

  }

  /**
   * One commute period. Dates are UTC-midnight milliseconds, each paired with its day of year. The
   * class is serialised as a whole by Gson.
   */
  public class ArbeitsWegData implements Comparable{

    /**
     * True once the row holds real values: the default row, a restored row, or one filled from its
     * predecessor. Inactive rows that are not initialised are shown blank.
     */
    boolean bInit = false;
    boolean bActive = false;
    long lFrom, lTo;
    int iFromDayOfYear, iToDayOfYear;
    String sHomeBase;
    float fFahrStrecke; // km
    int iFahrZeitHin, iFahrZeitRueck; // minuten

    ArbeitsWegData() {
      bInit = false;
      bActive = false;
    }

    @Override
    public String toString() {

      String sResult = "ArbeitsWegDaten " + TimeTools.s_Long2ShortDate(lFrom, TimeZone.getTimeZone("UTC")) +
              " (day " + iFromDayOfYear + ")" +
              " - " + TimeTools.s_Long2ShortDate(lTo, TimeZone.getTimeZone("UTC")) + " (day " + iToDayOfYear + ")" +
              "\nHomeBase: " + sHomeBase +
              ", Fahrstrecke: " + new DecimalFormat("0.0").format(fFahrStrecke) + "km" +
              ", Fahrzeit Hinweg: " + iFahrZeitHin + " min" +
              ", Fahrzeit Rückweg: " + iFahrZeitRueck + " min";

      return  sResult;
    }

    @Override
    public int compareTo(Object o) {
      ArbeitsWegData awd = (ArbeitsWegData) o;
      // Difference in whole days, truncated toward zero. Starts 3 days apart give 3, and starts on
      // the same day compare equal.
      return (int) ((lFrom - awd.lFrom)/l1Day);
    }
  }

  /**
   * The widget row for one commute entry. It is added to the table as soon as it is constructed.
   */
  public class ArbeitsWegViews {

    View rowView;
    CheckBox cbActive;
    Button bDateFrom;
    EditText etHomeBase,etFahrstrecke,etFahrzeitHin,etFahrzeitRueck;

    ArbeitsWegViews( ViewGroup container) {

      // Inflated without attaching so that it can be added to the table explicitly on the next
      // line.
      rowView = getActivity().getLayoutInflater().inflate( R.layout.tablerow_item_arbeitsweg, container,false);
      container.addView( rowView);

      cbActive = rowView.findViewById(R.id.cbActive);
      bDateFrom = rowView.findViewById(R.id.bDateFrom);
      etHomeBase = rowView.findViewById(R.id.etHomeBase);
      etFahrstrecke = rowView.findViewById(R.id.etFahrstrecke);
      etFahrzeitHin = rowView.findViewById(R.id.etFahrzeitHin);
      etFahrzeitRueck = rowView.findViewById(R.id.etFahrzeitRueck);

      etHomeBase.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {

          // Each edit, including text set by updateViews, is looked up in the airport database.
          // The text turns red when no airport matches.
          TreeMap<String, String> tmAirport = myAirports.getAirportDetails(s.toString());
          if ( tmAirport == null || tmAirport.isEmpty()) {
            etHomeBase.setTextColor( Color.RED);
          } else {
            etHomeBase.setTextColor(Color.BLACK);
          }

        }
      });
    }

    /**
     * Binds the data at index i into this row and sets the row's listeners.
     */
    void updateViews( int i) {

      final ArbeitsWegData awd = alArbeitsWegDaten.get(  i);

      // The first row cannot be deactivated and gets no date listener, so its start date can only
      // change through a change of year.
      if ( i == 0) {
        cbActive.setChecked( true);
        cbActive.setVisibility( View.INVISIBLE);
        bDateFrom.setBackgroundColor( Color.TRANSPARENT);
      } else {
        // The box is only ever checked here, never unchecked. Checking it before the listener is
        // attached keeps the first bind from triggering a sync and rebuild.
        if ( !cbActive.isChecked() && awd.bActive) cbActive.setChecked( true);
        cbActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Sync first, so typed values survive the rebuild. The rebuild may then fill a newly
            // checked row and append a blank one.
            syncArbeitsWegDaten();
            setArbeitsWegTable();

          }
        });

        bDateFrom.setOnClickListener( new View.OnClickListener() {
          @Override
          public void onClick(View view) {

            // The picker opens on the row's current start date, read in UTC fields.
            Calendar calUtc2 = Calendar.getInstance(tzUTC);
            calUtc2.setTimeInMillis( awd.lFrom);

            DatePickerDialog.OnDateSetListener dlgDateSetListener = new DatePickerDialog.OnDateSetListener() {
              @Override
              public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                // Builds UTC midnight of the picked day. The picker's month is 0-based, as
                // Calendar.MONTH expects.
                Calendar calUtc2 = Calendar.getInstance(tzUTC);
                calUtc2.set(Calendar.MILLISECOND, 0);
                calUtc2.set(Calendar.YEAR, year);
                calUtc2.set(Calendar.MONTH, month);
                calUtc2.set(Calendar.DAY_OF_MONTH, day);
                calUtc2.set(Calendar.HOUR_OF_DAY, 0);
                calUtc2.set(Calendar.MINUTE, 0);
                calUtc2.set(Calendar.SECOND, 0);


                awd.lFrom = calUtc2.getTimeInMillis();
                awd.iFromDayOfYear = calUtc2.get( Calendar.DAY_OF_YEAR);

                // syncArbeitsWegDaten does not read the date button, so the new lFrom survives.
                // The rebuild then redraws the button text.
                syncArbeitsWegDaten();
                setArbeitsWegTable();

              };
            };

            DialogInterface.OnCancelListener dlgCancelDateSetListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {

              }
            };

            DatePickerDialog datePickerDialog = new DatePickerDialog( getActivity(), dlgDateSetListener, calUtc2.get(Calendar.YEAR), calUtc2.get(Calendar.MONTH), calUtc2.get(Calendar.DATE));
            datePickerDialog.setOnCancelListener( dlgCancelDateSetListener);

            // Limits the picker to the selected tax year, using the bounds from the last
            // updateYear call.
            datePickerDialog.getDatePicker().setMinDate( l1stJan);
            datePickerDialog.getDatePicker().setMaxDate( l31thDec);
            datePickerDialog.show();

          }
        });

      }


      // Fields of inactive rows stay visible but cannot be edited.
      bDateFrom.setEnabled( awd.bActive);
      etHomeBase.setEnabled( awd.bActive);
      etFahrstrecke.setEnabled( awd.bActive);
      etFahrzeitHin.setEnabled( awd.bActive);
      etFahrzeitRueck.setEnabled( awd.bActive);

      // A blank trailing row shows empty fields. A deactivated row that was initialised still
      // shows its values.
      if ( !awd.bActive && !awd.bInit) {
        bDateFrom.setText("");
        etHomeBase.setText("");
        etFahrstrecke.setText("");
        etFahrzeitHin.setText("");
        etFahrzeitRueck.setText("");
      } else {
        bDateFrom.setText( TimeTools.s_Long2ddMMM( awd.lFrom, tzUTC));
        etHomeBase.setText( awd.sHomeBase);
        etFahrstrecke.setText( new DecimalFormat("0.0").format(awd.fFahrStrecke));
        etFahrzeitHin.setText( "" + awd.iFahrZeitHin);
        etFahrzeitRueck.setText( "" + awd.iFahrZeitRueck);
      }

    }

  }

}
