/*
 * Runs the tax export from Tax's export button into TaxExport, with three shadows in place: Play
 * services answer available, GoogleAccountCredential.getToken answers a fixed string, and
 * AndroidHttp.newCompatibleTransport returns a MockHttpTransport. That transport logs each
 * request, keeps the values of a PUT and gives every call the same spreadsheet JSON. The test adds
 * duties through TaxJobTest helpers, runs the tax calculation, opens the export, sets an account
 * and starts the run, then waits for the spreadsheet URL to be launched. It then checks the logged
 * calls and the written rows against tax.alCsv. instrumentedPackages lets the shadows replace
 * methods inside those library packages.
 */
package com.raldatix.dutydroid.tax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.raldatix.dutydroid.Activity_Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tax's export button -> TaxExport: the tax licence check (billing answers unpaid here, so
 * the export runs as a demo), then account, Sheets API calls and the rows written. Play services,
 * Google sign-in and the Sheets server are hosts these machines lack: the stand-ins below take
 * their place, in the test only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TaxExportJobTest.PlayServicesStandIn.class, TaxExportJobTest.SignInStandIn.class, TaxExportJobTest.SheetsStandIn.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.api.client.googleapis.extensions.android.gms.auth",
                "com.google.api.client.extensions.android.http"})
public class TaxExportJobTest {

    @Before
    public void setUp() {
        // Storage permissions are granted up front, so the tax screens run without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Google Play services, present on a phone: available. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesStandIn {
        /**
         * SUCCESS lets TaxExport go on to the account and the Sheets calls.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context c) { return ConnectionResult.SUCCESS; }
    }

    /** Google sign-in: hands out a token for the chosen account. */
    @Implements(GoogleAccountCredential.class)
    public static class SignInStandIn {
        /**
         * The fixed token is returned at once, so the credential never needs a real sign-in.
         */
        @Implementation
        protected String getToken() { return "stand-in-token"; }
    }

    /** The Sheets server: answers the Sheets v4 calls of TaxExport and keeps the rows written. */
    @Implements(AndroidHttp.class)
    public static class SheetsStandIn {
        /**
         * These are static, so the test can read them after the export's own thread has made the
         * calls.
         */
        static final List<String> calls = new ArrayList<>();
        static JsonArray rows;

        /**
         * Replacing this static factory means every transport the export builds through
         * AndroidHttp is the mock below.
         */
        @Implementation
        protected static HttpTransport newCompatibleTransport() {
            return new MockHttpTransport() {
                @Override
                public LowLevelHttpRequest buildRequest(String method, String url) {
                    return new MockLowLevelHttpRequest(url) {
                        @Override
                        public LowLevelHttpResponse execute() throws IOException {
                            // The Sheets base URL is cut off, so an entry reads for example "PUT
                            // /S1/values/Touren!A1?valueInputOption=USER_ENTERED".
                            calls.add(method + " " + url.replaceFirst("https://sheets.googleapis.com/v4/spreadsheets", ""));
                            // Only the PUT carries the sheet values; a later PUT would overwrite
                            // the rows kept from an earlier one.
                            if (method.equals("PUT"))
                                rows = JsonParser.parseString(getContentAsString()).getAsJsonObject().getAsJsonArray("values");
                            // one answer serves every call: a spreadsheet, a copied sheet, a reply
                            String json = "{\"spreadsheetId\":\"S1\",\"spreadsheetUrl\":\"https://docs.google.com/spreadsheets/d/S1\","
                                    + "\"sheetId\":7,\"title\":\"Touren\",\"properties\":{\"title\":\"DutyDroid Tax 2020\"},"
                                    + "\"sheets\":[{\"properties\":{\"sheetId\":7,\"title\":\"Touren\",\"gridProperties\":{\"rowCount\":1000,\"columnCount\":13}}}]}";
                            // Its spreadsheetUrl is the one the export must open at the end, as
                            // the test checks.
                            return new MockLowLevelHttpResponse().setContentType("application/json").setContent(json);
                        }
                    };
                }
            };
        }
    }

    @Test
    public void exportInDemoMode() throws Exception {
        // copyOf adds six null slots at the end, which the loop below fills.
        String[][] duties = Arrays.copyOf(TaxJobTest.DUTIES, TaxJobTest.DUTIES.length + 6);
        for (int i = 1; i <= 6; i++)   // six more office days: eleven tours
            duties[TaxJobTest.DUTIES.length + i - 1] = new String[]{"GND", "OFFICE", "FRA", "04-0" + i + " 07:00", "FRA", "04-0" + i + " 12:00"};
        TaxJobTest.putDuties("2020", duties);
        // The tax run must produce eleven tours, one more than the ten a demo export leaves
        // unmasked.
        Tax tax = TaxJobTest.openTaxAndRun("2020", "SBY - HOME");
        assertEquals(11, Tax.getAlTouren().size());

        // Robolectric only records the TaxExport intent, so the test builds that activity from it.
        tax.bTaxExport.performClick();
        Intent intent = shadowOf(tax).getNextStartedActivity();
        TaxExport export = Robolectric.buildActivity(TaxExport.class, intent).setup().get();
        // Idling lets the licence check finish and write its result to tvMain.
        shadowOf(Looper.getMainLooper()).idle();
        // billing answers unpaid here: the export runs as a demo
        String sLog = export.tvMain.getText().toString();
        assertTrue(sLog, sLog.contains("no tax licence for 2020 found\noperating in DEMO mode."));
        assertEquals(View.VISIBLE, export.bPurchaseLicence.getVisibility());

        // the account the user picked before
        shadowOf(AccountManager.get(export)).addAccount(new Account("crew@example.com", "com.google"));
        export.getSharedPreferences(Activity_Main.PREFS_FILE, 0).edit().putString("accountName", "crew@example.com").commit();
        export.bExportRun.performClick();
        // Opening the spreadsheet is the export's last step, so a started activity means the run
        // has ended.
        TaxJobTest.waitFor(() -> shadowOf(export).peekNextStartedActivity() != null);

        assertTrue(SheetsStandIn.calls.toString(), SheetsStandIn.calls.contains("PUT /S1/values/Touren!A1?valueInputOption=USER_ENTERED"));
        assertEquals("https://docs.google.com/spreadsheets/d/S1", shadowOf(export).getNextStartedActivity().getDataString());
        // the rows written are the run's rows: decimals with a comma, the tours after the tenth masked
        assertEquals(tax.alCsv.size(), SheetsStandIn.rows.size());
        // There are as many rows as alCsv entries, so an index into alCsv also picks the matching
        // written row.
        int ixBack = tax.alCsv.indexOf(TaxJobTest.day(tax, "Mar 12, 2020")), ix10 = tax.alCsv.indexOf(TaxJobTest.day(tax, "Apr 5, 2020"));
        // Decimals are written with a comma, as in "34,00".
        assertEquals("34,00", SheetsStandIn.rows.get(ixBack).getAsJsonArray().get(9).getAsString());
        assertEquals("FRA", SheetsStandIn.rows.get(ix10).getAsJsonArray().get(6).getAsString());
        assertEquals("20,5", SheetsStandIn.rows.get(ix10).getAsJsonArray().get(11).getAsString());
        JsonArray tour11 = SheetsStandIn.rows.get(tax.alCsv.indexOf(TaxJobTest.day(tax, "Apr 6, 2020"))).getAsJsonArray();
        // Tour 11 is past the tenth, so its place column reads DEMO and its amount 0,00, while
        // tour 10 on Apr 5 keeps FRA and 20,5.
        assertEquals("11)", tour11.get(0).getAsString());
        assertEquals("Apr 6, 2020", tour11.get(1).getAsString());
        assertEquals("DEMO", tour11.get(6).getAsString());
        assertEquals("0,00", tour11.get(11).getAsString());
    }
}
