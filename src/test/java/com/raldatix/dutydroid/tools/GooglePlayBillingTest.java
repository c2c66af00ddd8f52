/*
 * Drives the licence check against Play Billing and checks what it leaves in the app's
 * preferences. A `Listener` context collects the text passed to `onLicenceChecked`.
 * `PaidBillingClient` answers every call the check uses at once, with OK and a fixed list of
 * purchases, and records which tokens were consumed or acknowledged. The tests seed the
 * "DutyDroid_Prefs" file, run `runCheck`, then read back the stored "sku|expiry" set, the licence
 * history and the `getSetupProblems` gate.
 */
package com.raldatix.dutydroid.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

    /** A context that takes the check's callback, as the app's activities do. */
    static class Listener extends ContextWrapper implements GooglePlayBilling.OnLicenceCheckedListener {
        /**
         * Stays null until the check calls back, so a failing assertion prints null.
         */
        String sResult;
        /**
         * Wraps the application so the check can use it as a `Context` while also receiving the
         * callback.
         */
        Listener() { super(RuntimeEnvironment.getApplication()); }
        @Override public void onLicenceChecked(String s) { sResult = s; }
    }

    /** Play Billing as a test sets it up: answers OK with the given purchases. */
    public static class PaidBillingClient extends BillingClient {
        final List<Purchase> owned;
        final List<String> consumed = new ArrayList<>(), acknowledged = new ArrayList<>();
        /**
         * `Arrays.asList` gives a fixed-size list over the varargs array, and every query returns
         * it.
         */
        public PaidBillingClient(Purchase... p) { owned = Arrays.asList(p); }
        public static BillingResult ok() { return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(); }
        @Override public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(ok()); }
        /**
         * Ignores the product type, so subscriptions and in-app queries see the same purchases.
         */
        @Override public Purchase.PurchasesResult queryPurchases(String type) { return new Purchase.PurchasesResult(ok(), owned); }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { consumed.add(p.getPurchaseToken()); l.onConsumeResponse(ok(), p.getPurchaseToken()); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { acknowledged.add(p.getPurchaseToken()); l.onAcknowledgePurchaseResponse(ok()); }
        @Override public boolean isReady() { return true; }
        @Override public void endConnection() { }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        /**
         * The members from here down throw, so a check that calls anything beyond connect, query,
         * consume and acknowledge fails the test.
         */
        @Override public BillingResult isFeatureSupported(String f) { throw new UnsupportedOperationException(); }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { throw new UnsupportedOperationException(); }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { throw new UnsupportedOperationException(); }
    }

    public static Purchase purchase(String sku, long time, String token) throws Exception {
        // Builds an unacknowledged purchase from its JSON with the given product, purchase time
        // and token, so the check has something to acknowledge or consume.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseTime\":" + time + ",\"purchaseState\":0,"
                + "\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}", "sig");
    }

    /**
     * The same file name the app reads, so seeded values reach `GooglePlayBilling` and
     * `StaticTools`.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DutyDroid_Prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void expiryIsOneYearAfterPurchaseAndSixMonthsForHalfYearProducts() {
        Calendar cal = Calendar.getInstance();
        // The same `Calendar` keeps its millisecond field across `set`, so start and expected
        // values differ only in the date.
        cal.set(2021, Calendar.AUGUST, 31, 10, 0, 0);
        long lStart = cal.getTimeInMillis();
        cal.set(2022, Calendar.AUGUST, 31, 10, 0, 0);
        assertEquals(cal.getTimeInMillis(), GooglePlayBilling.getExpiry("aims_1y", lStart));
        // Six months after Aug 31 lands on Feb 28, because Feb 2022 has no 31st.
        cal.set(2022, Calendar.FEBRUARY, 28, 10, 0, 0);
        assertEquals(cal.getTimeInMillis(), GooglePlayBilling.getExpiry("aims_6m", lStart));
    }

    @Test
    public void unavailableBillingStoresNoLicenceAndDropsExpiredOnes() {
        long lNow = System.currentTimeMillis();
        // Stored entries are "product|expiry millis". This one expired one second ago.
        prefs().edit().putStringSet("bProductLicensePurchases",
                new HashSet<>(Collections.singletonList("aims_1y|" + (lNow - 1000)))).commit();
        Listener ctx = new Listener();

        new GooglePlayBilling(ctx).runCheck();
        // Runs anything queued on the main thread, so the callback has set `sResult` before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // With only a context, the check is expected to find billing unavailable and report that
        // response code in its message.
        assertTrue(ctx.sResult, ctx.sResult.startsWith("Licence check failed: Google Play Billing not available ("
                + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
        // The expired entry is removed even though no purchases could be queried.
        assertTrue(prefs().getStringSet("bProductLicensePurchases", null).isEmpty());
    }

    @Test
    public void paidPurchasesAreStoredUntilExpiryAndExpiredOnesConsumed() throws Exception {
        long lNow = System.currentTimeMillis();
        // 86,400,000 ms. The 6-month purchase 200 days back is past its expiry, while the 1-year
        // one 10 days back has about 355 days left.
        long lDay = 24L * 3600 * 1000;
        PaidBillingClient client = new PaidBillingClient(
                purchase("aims_1y", lNow - 10 * lDay, "valid"),
                purchase("aims_6m", lNow - 200 * lDay, "expired"));
        // a validated installation (the licence server stand-in refuses, so the test sets it) of an AIMS airline with login data
        prefs().edit().putBoolean("bLicenseCheckOK", true).putInt("iUpdateSuccess", StaticTools.NO_OF_GRANTED_TRIAL_UPDATES)
                .putString("sAirline", "XXX").putString("sSpecialServerUrl", "http://127.0.0.1:8080").putString("sAIMS_CrewID", "4711")
                .putString("sAIMS_Password", new StaticTools.obfuscate2(RuntimeEnvironment.getApplication()).encrypt("pw")).commit();
        // Before the check, the gate reports the missing user licence. That is what the empty
        // message at the end is compared against.
        assertTrue(StaticTools.getSetupProblems(RuntimeEnvironment.getApplication(), null).getString(StaticTools.BUNDLE_MSG).contains("no valid user licence"));
        Listener ctx = new Listener();

        // The fake calls each listener at once on this thread, so the results are read without
        // idling the looper.
        new GooglePlayBilling(ctx, client).runCheck();

        Set<String> stored = prefs().getStringSet("bProductLicensePurchases", null);
        // The stored expiry is `add1Y` of the purchase time, not of now.
        assertEquals(Collections.singleton("aims_1y|" + GooglePlayBilling.add1Y(lNow - 10 * lDay)), stored);
        // The expired purchase is consumed and the valid one acknowledged. Neither goes through
        // both.
        assertEquals(Collections.singletonList("expired"), client.consumed);
        assertEquals(Collections.singletonList("valid"), client.acknowledged);
        assertEquals("Found purchased user licence(s):\naims_1y", ctx.sResult);
        // Expired products are written to "lic_history" rather than to the callback text.
        assertTrue(prefs().getString("lic_history", "").contains("The following licence expired:\naims_6m"));
        // the gate opens: no setup problem, a user licence, no trial
        android.os.Bundle gate = StaticTools.getSetupProblems(ctx, null);
        assertEquals("", gate.getString(StaticTools.BUNDLE_MSG));
        assertTrue(gate.getBoolean(StaticTools.BUNDLE_USER_LICENSE));
        assertFalse(gate.getBoolean(StaticTools.BUNDLE_TRIAL_PERIOD));
    }
}
