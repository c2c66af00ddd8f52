package com.raldatix.dutydroid.tax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.raldatix.dutydroid.DataClass;
import com.raldatix.dutydroid.Preferences;
import com.raldatix.dutydroid.SQL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The German tax allowance report, through the app's own path: Settings -> Tax, the
 * options and event selection dialogs, the run. The airport database is the app's copy of its
 * asset; the allowance table is the 2020 asset.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxJobTest {

    /** Duties as the roster parser stores them: type, details, dep, dep UTC, arr, arr UTC. */
    static final String[][] DUTIES = {
            {"GND", "OFFICE", "FRA", "02-04 07:00", "FRA", "02-04 12:00"},   // home base day, 7:10 h away
            {"SBY", "HOME", "FRA", "02-06 05:00", "FRA", "02-06 17:00"},     // standby at home, deselected
            {"FLT", "LH10", "FRA", "03-05 06:00", "HAM", "03-05 07:00"},     // domestic day trip, 10:10 h
            {"FLT", "LH11", "HAM", "03-05 09:00", "MUC", "03-05 10:00"},
            {"FLT", "LH12", "MUC", "03-05 13:00", "FRA", "03-05 14:00"},
            {"FLT", "LH400", "FRA", "03-10 10:00", "JFK", "03-10 18:00"},   // abroad, back over midnight
            {"FLT", "LH401", "JFK", "03-11 22:00", "FRA", "03-12 06:00"},
            {"FLT", "LH20", "FRA", "03-20 05:00", "VIE", "03-20 06:30"},    // Austria, then Switzerland
            {"FLT", "LH21", "VIE", "03-20 07:30", "ZRH", "03-20 09:00"},
            {"FLT", "LH22", "ZRH", "03-20 10:00", "FRA", "03-20 11:00"},
            {"FLT", "LH30", "FRA", "03-25 20:00", "HAM", "03-25 21:00"},    // out late, back early
            {"FLT", "LH31", "HAM", "03-26 04:00", "FRA", "03-26 05:00"},
    };

    @Before
    public void setUp() {
        // as granted by the user when the app asks at its start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Stores the duties through SQL as the AIMS parser does (createCV_AIMS, putDuty). */
    static void putDuties(String sYear, String[][] duties) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        SQL sql = new SQL(RuntimeEnvironment.getApplication());
        for (String[] d : duties) {
            long lDep = f.parse(sYear + "-" + d[3]).getTime(), lArr = f.parse(sYear + "-" + d[5]).getTime();
            long lDate = f.parse(sYear + "-" + d[3].substring(0, 5) + " 00:00").getTime();
            sql.putDuty(sql.createCV_AIMS(new DataClass.SqlDataAIMS(lDate, "", false, d[0], d[1], d[2], lDep, d[4], lArr,
                    "", "", "", "", 1L)));
        }
        sql.close();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String sOffered; // the duty types the event selection offered

    /** Settings -> Tax; options (year, distance and tip; home base FRA as offered); event selection; run. */
    static Tax openTaxAndRun(String sYear, String sSkipEvent) throws InterruptedException {
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference pref = prefs.findPreference("pref_tax");
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        Tax tax = Robolectric.buildActivity(Tax.class, shadowOf(prefs).getNextStartedActivity()).setup().get();

        tax.bTaxOption.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogTaxOptions options = (DialogTaxOptions) tax.getSupportFragmentManager().findFragmentByTag("TaxOptions");
        options.spTaxYear.setSelection(options.alsTaxYears.indexOf(sYear));
        options.alArbeitsWegViews.get(0).etFahrstrecke.setText("20,5");   // km to the airport
        options.etTrinkgeldAusland.setText("6,00");                         // tip per night abroad
        options.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        tax.bEventSelection.performClick();
        waitFor(() -> DialogEventSelection.lvEventTypes != null && DialogEventSelection.lvEventTypes.getAdapter() != null);
        DialogEventSelection selection = (DialogEventSelection) tax.getSupportFragmentManager().findFragmentByTag("TaxEventSelection");
        ListAdapter offered = DialogEventSelection.lvEventTypes.getAdapter();
        sOffered = "";
        for (int i = 0; i < offered.getCount(); i++) {
            sOffered += offered.getItem(i) + ";";
            if (offered.getItem(i).equals(sSkipEvent)) DialogEventSelection.lvEventTypes.setItemChecked(i, true);
        }
        selection.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        tax.bTaxRun.performClick();
        waitFor(() -> ((AsyncTask<?, ?, ?>) (Object) tax.myRun).getStatus() == AsyncTask.Status.FINISHED);
        return tax;
    }

    /** The CSV row of a day: found by its date column, e.g. "Mar 11, 2020". */
    static String[] day(Tax tax, String sDate) {
        for (String[] row : tax.alCsv)
            if (sDate.equals(row[1])) return row;
        throw new AssertionError("no row for " + sDate);
    }

    static String cell(Tax tax, String sDate, String sColumn) {
        return day(tax, sDate)[Arrays.asList(tax.alCsv.get(0)).indexOf(sColumn)];
    }

    @Test
    public void taxReport() throws Exception {
        putDuties("2020", DUTIES);
        Tax tax = openTaxAndRun("2020", "SBY - HOME");

        assertEquals("GND - OFFICE;SBY - HOME;", sOffered);   // home base duties, flights not
        String sLog = tax.tvMain.getText().toString();
        assertTrue(sLog, sLog.contains("no errors detected"));
        assertTrue(sLog, sLog.contains("Verpflegungsmehraufwendungen: 204.00€"));
        assertTrue(sLog, sLog.contains("Trinkgeld: 9.60€"));          // one night at home, one abroad
        assertTrue(sLog, sLog.contains("5 Fahrten, 102.5km x 0.30€/km = 30.75€"));
        assertEquals(5, Tax.getAlTouren().size());                    // the deselected standby is no tour
        assertTrue(tax.bTaxExport.isEnabled());

        // the allowance rules, day by day (date, column, value)
        String[][] expected = {
                // 8 h day: nothing under 8 h away, the 8 h rate of Germany (2020: 14 EUR) from 8 h on
                {"Feb 4, 2020", "VPMAW", null}, {"Mar 5, 2020", "VPMAW", "14.00"},
                // abroad: departure day (8 h rate and a night's tip), full day (24 h rate), day back over midnight
                {"Mar 10, 2020", "VPMAW", "34.00"}, {"Mar 10, 2020", "Trinkgeld", "6.00"},
                {"Mar 11, 2020", "Land", "Vereinigte Staaten von Amerika (USA)"}, {"Mar 11, 2020", "Dauer Abwesenheit", "24:00"},
                {"Mar 11, 2020", "VPMAW", "51.00"}, {"Mar 12, 2020", "VPMAW", "34.00"},
                // a day in two foreign countries takes the rate of the last one (Switzerland, not Austria)
                {"Mar 20, 2020", "Land", "Schweiz"}, {"Mar 20, 2020", "VPMAW", "43.00"},
                // departure and arrival days of a trip with a night away: the 8 h rate though under 8 h
                {"Mar 25, 2020", "Dauer Abwesenheit", "04:10"}, {"Mar 25, 2020", "VPMAW", "14.00"},
                {"Mar 26, 2020", "Dauer Abwesenheit", "07:00"}, {"Mar 26, 2020", "VPMAW", "14.00"},
        };
        for (String[] e : expected)
            assertEquals(e[0] + " " + e[1], e[2], cell(tax, e[0], e[1]));
    }

    @Test
    public void daysInsideACourseAbroadCountAsFullForeignDaysWithoutWritePermission() throws Exception {
        // recent Android versions do not grant write access to shared storage; the allowance table is an asset
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        putDuties("2020", new String[][]{
                {"FLT", "LH400", "FRA", "03-10 10:00", "JFK", "03-10 18:00"},
                {"GND", "COURSE", "JFK", "03-11 08:00", "JFK", "03-13 17:00"},   // a course over three days
                {"FLT", "LH401", "JFK", "03-13 22:00", "FRA", "03-14 06:00"}});
        Tax tax = openTaxAndRun("2020", "");

        String sLog = tax.tvMain.getText().toString();
        assertTrue(sLog, sLog.contains("no errors detected"));
        assertEquals("24:00", cell(tax, "Mar 12, 2020", "Dauer Abwesenheit"));
        assertEquals("51.00", cell(tax, "Mar 12, 2020", "VPMAW"));
    }

    @Test
    public void yearWithoutTable() throws Exception {
        putDuties("2019", Arrays.copyOfRange(DUTIES, 5, 7));
        Tax tax = openTaxAndRun("2019", "");
        String sLog = tax.tvMain.getText().toString();
        assertTrue(sLog, sLog.contains("LOAD PAUSCHDATA> error running loadPauschData for 2019"));
        assertFalse(tax.bTaxExport.isEnabled());
    }
}
