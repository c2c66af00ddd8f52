/*
 * Tests two Settings entries from tap to result: the user licence entry, which starts
 * InAppBilling, and the validation entry, whose outcome is stored in preferences and shown as its
 * summary. Settings is reached through the SettingsJobTest helpers, which also supply prefs(),
 * choose(), tap() and idle(). On the licence screen the test first checks the state with the
 * billing client the activity creates for itself. It then swaps in ShopClient by reflection and
 * calls initialise() again, so the owned purchase and the products on offer come from fixed test
 * data.
 */
package com.raldatix.dutydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.raldatix.dutydroid.tools.GooglePlayBillingTest;

import org.json.JSONException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user licence screen and the app validation, from Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {

    /**
     * Same project rule as in the other job tests, applied around each test method.
     */
    @Rule
    public final AppState appState = new AppState();

    // ---- 23. user licence screen ----

    /** Play Billing as a test sets it up: owns the given purchases and offers every product asked for. */
    static class ShopClient extends GooglePlayBillingTest.PaidBillingClient {
        /**
         * The given purchases are handed to the parent test client as the ones owned.
         */
        ShopClient(Purchase... p) { super(p); }
        /**
         * Answers at once, on the caller's thread, with ok() and an empty history list.
         */
        @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) {
            l.onPurchaseHistoryResponse(ok(), new ArrayList<>());
        }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {
            // Builds one in-app SkuDetails for each requested id, with the id as title and 9990000
            // price micros, which is 9.99, so every product asked for is offered.
            List<SkuDetails> offer = new ArrayList<>();
            try {
                for (String sku : p.getSkusList())
                    offer.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"title\":\"" + sku
                            + "\",\"price\":\"9,99 \u20ac\",\"price_amount_micros\":9990000,\"description\":\"d\"}"));
            } catch (JSONException e) {
                // The SkuDetails constructor declares JSONException, which this overriding method
                // cannot throw, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            // The listener is called synchronously, before querySkuDetailsAsync returns, so idle()
            // afterwards sees the finished screen.
            l.onSkuDetailsResponse(ok(), offer);
        }
    }

    static String text(View row, int id) {
        // Reads the text of the TextView with the given id inside one status row view.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void userLicenceEntryOpensTheLicenceScreen() throws Exception {
        // openSettings() builds the main screen and follows its Settings drawer item to this
        // Preferences activity.
        Preferences s = SettingsJobTest.openSettings().get();
        // QTR is chosen so that the products offered later are narrowed to this airline code.
        SettingsJobTest.choose(s.pref_airline, "QTR");
        SettingsJobTest.tap(s, "inappproducts");
        // The tap only records the InAppBilling start intent; the next lines build a real activity
        // from it.
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(InAppBilling.class.getName(), next.getComponent().getClassName());
        InAppBilling b = Robolectric.buildActivity(InAppBilling.class, next).setup().get();
        // Lets the connection attempt and the first status update run before the screen is
        // checked.
        SettingsJobTest.idle();

        // the served billing client finds no Play Store: the screen stays at connecting, nothing to buy
        assertTrue(SettingsJobTest.prefs().getBoolean("bRefreshLicence", false));
        // tvStatus, bButton and spProducts are static fields of InAppBilling, set by the activity
        // just built.
        assertEquals("connecting to Google Play..", InAppBilling.tvStatus.getText().toString());
        assertFalse(InAppBilling.bButton.isEnabled());
        assertFalse(InAppBilling.spProducts.isEnabled());

        // with Play Billing connected (test only): the owned licence, and only the airline's products on offer
        long lBought = System.currentTimeMillis() - 24L * 3600 * 1000;
        // billingClient is private, so reflection swaps it; initialise() is then called again so
        // the screen is rebuilt against the swapped client.
        Field f = InAppBilling.class.getDeclaredField("billingClient");
        f.setAccessible(true);
        // The owned aims_1y purchase is dated one day back: 24 * 3600 * 1000 ms before now.
        f.set(b, new ShopClient(GooglePlayBillingTest.purchase("aims_1y", lBought, "t")));
        b.initialise();
        SettingsJobTest.idle();
        // The first child of linlayStatus is the row for the owned licence.
        View owned = InAppBilling.linlayStatus.getChildAt(0);
        assertEquals("AIMS e-crew 1 Year Licence", text(owned, R.id.text_main_seen));
        // The validity text begins with the purchase date as formatted by the activity's own
        // sGetDate, so the check does not depend on a date format.
        assertTrue(text(owned, R.id.sub_text_seen).startsWith("valid: " + b.sGetDate(lBought) + " - "));
        // With the airline set to QTR, the spinner holds exactly one product, qtr_1y.
        assertEquals(Arrays.asList("qtr_1y"), Arrays.asList(b.spinnerItems));
        assertTrue(InAppBilling.bButton.isEnabled());
        assertEquals("BUY: qtr_1y", InAppBilling.bButton.getText().toString());
    }

    // ---- 24. app validation ----

    @Test
    public void validationEntryStoresAndShowsTheRefusal() {
        // The controller is kept so the activity can be paused and resumed after the preferences
        // change.
        ActivityController<Preferences> c = SettingsJobTest.openSettings();
        Preferences s = c.get();
        // a formerly validated installation: the licence server stand-in now refuses
        SettingsJobTest.prefs().edit().putBoolean("bLicenseCheckOK", true).putString("sLicenseCheckLog", "").commit();
        // Pause and resume rebuild the summary from the changed preferences before it is read.
        c.pause().resume();
        Preference p = s.findPreference("validation");
        assertTrue(p.getSummary().toString().startsWith("installation successfully validated"));

        // tap() also asserts that the click listener returned true and drains the looper, so the
        // check's result is stored before the asserts below.
        SettingsJobTest.tap(s, "validation");
        // The default is true, so a missing key fails this assert instead of passing it.
        assertFalse(SettingsJobTest.prefs().getBoolean("bLicenseCheckOK", true));
        assertTrue(SettingsJobTest.prefs().getString("sLicenseCheckLog", "").contains("NOT_LICENSED"));
        // the result shows in the entry's summary, and the entry can be tapped again
        assertTrue(p.getSummary().toString().startsWith("app installation not validated. Log:\n"));
        assertTrue(p.getSummary().toString().contains("NOT_LICENSED"));
        assertTrue(p.isEnabled());
    }
}
