/*
 * Runs a licence check in three stages joined by callbacks: runCheck or silentRoutineCheck sets
 * the silent flag and calls connect, which builds a BillingClient only when none was injected and
 * starts the connection. The setup callback queries the owned in-app purchases and hands them to
 * storePurchases, or hands the error to failed. Both paths end in finish, which marks the check
 * done, reports the message unless silent, and ends the connection. Consume and acknowledge calls
 * run asynchronously and are counted in iPending, so whichever of finish or the last callback
 * comes second closes the connection.
 */
package com.raldatix.dutydroid.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.raldatix.dutydroid.Activity_Main;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Reads the owned in-app products from Google Play Billing and keeps the valid user licences in
 * PRODLIC_PURCHASES, a StringSet of "sku|expiryMillis" entries, with the check time in
 * PRODLIC_TIMESTAMP. Expired licences are consumed, so they can be bought again. A check that
 * cannot reach Play Billing stores no new licence; it only drops stored ones that have expired.
 */
public class GooglePlayBilling {

    static final String LOG_TAG = "GPBill";

    public static String SKU_ERR = "sku_err";

    /**
     * SKUs and DESCRIPTIONs are parallel arrays, matched by index.
     */
    public static String[] SKUs = {"cfg_1y", "qtr_1y", "aims_1y", "aims_6m", "aims_1y_50",
            "tax_2017", "tax_2018", "tax_2019", "tax_2020", "tax_2021", "tax_2022"};
    /**
     * Besides naming a product, each description is the only developer payload storePurchases
     * accepts, other than none, for the SKU at the same index.
     */
    static String[] DESCRIPTIONs = {"CFG 1 Year Licence", "Qatar TOPS 1 Year Licence", "AIMS e-crew 1 Year Licence",
            "AIMS e-crew ½ Year Licence", "AIMS e-crew 1 Year Licence, 50% DISCOUNT",
            "Tax Licence 2017", "Tax Licence 2018", "Tax Licence 2019", "Tax Licence 2020", "Tax Licence 2021", "Tax Licence 2022"};

    /**
     * Receives the closing message of a non-silent check, whether it comes from storePurchases or
     * from failed.
     */
    public interface OnLicenceCheckedListener {
        void onLicenceChecked(String s);
    }

    private final Context c;
    private final OnLicenceCheckedListener mListener;
    private BillingClient billingClient;
    /**
     * Read by finish only; set again by every runCheck or silentRoutineCheck call.
     */
    private boolean bSilent = false;
    /**
     * Set by finish, so that a disconnect arriving after the check has ended does not run failed a
     * second time.
     */
    private boolean bDone = false;
    /**
     * Consume and acknowledge requests whose callbacks have not returned yet; the connection must
     * stay open while this is above 0.
     */
    private int iPending = 0;

    public GooglePlayBilling(Context context) {
        this(context, null);
    }

    /**
     * A null client makes the check connect to Google Play Billing itself.
     */
    GooglePlayBilling(Context context, BillingClient client) {
        c = context;
        // Without a listener, a non-silent result is shown as a toast.
        mListener = (context instanceof OnLicenceCheckedListener) ? (OnLicenceCheckedListener) context : null;
        billingClient = client;
    }

    public void runCheck() {
        bSilent = false;
        connect();
    }

    /**
     * The same check for the routine run at start-up: no callback, no toast.
     */
    public void silentRoutineCheck() {
        bSilent = true;
        connect();
    }

    private void connect() {
        if (billingClient == null) {
            // Purchase updates go to the context when it implements the listener; otherwise they
            // are only logged.
            PurchasesUpdatedListener updatedListener = (c instanceof PurchasesUpdatedListener) ? (PurchasesUpdatedListener) c
                    : new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                            log("onPurchasesUpdated (" + billingResult.getResponseCode() + ")");
                        }
                    };
            billingClient = BillingClient.newBuilder(c).setListener(updatedListener).enablePendingPurchases().build();
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Only in-app products are queried, in the setup callback, once the connection
                    // is ready.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // An OK code with a null list is handled as a failure, so stored licences are
                    // only pruned, never replaced.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null) {
                        storePurchases(result.getPurchasesList());
                    } else {
                        failed(result.getBillingResult());
                    }
                } else {
                    failed(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect before finish counts as a failed check; its result is built here
                // with SERVICE_DISCONNECTED, since the callback brings none.
                if (!bDone) failed(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                        .setDebugMessage("billing service disconnected").build());
            }
        });
    }

    /**
     * Keeps the licences that are valid now, consumes the expired ones and acknowledges new ones.
     */
    private void storePurchases(List<Purchase> purchases) {
        // licenceSKUs is built fresh from Play's list, so stored licences that Play no longer
        // reports are removed when it is saved.
        SharedPreferences savedData = c.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
        SimpleDateFormat df_local = new SimpleDateFormat("dd/MM/yyyy");
        df_local.setTimeZone(TimeZone.getDefault());
        long lNow = new Date().getTime();
        Set<String> licenceSKUs = new HashSet<>();
        String enquiryNotes = "";
        String licenceNames = "";

        for (final Purchase purchase : purchases) {
            for (String sku : purchase.getSkus()) {
                // Looked up before the SKU filter; for an unknown SKU it is the SKU itself.
                String sDescription = getSkuDescription(sku);
                if (!Arrays.asList(SKUs).contains(sku)) {
                    log("not a licence product: " + sku);
                    continue;
                }
                // Pending or other non-purchased states are only noted in the inventory, neither
                // stored nor consumed.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    enquiryNotes += "\npending purchase: " + sku + "\n";
                    continue;
                }
                String sPayload = purchase.getDeveloperPayload();
                // A null or empty payload passes; only a non-empty payload unlike the description
                // rejects the SKU, e.g. "CFG 1 Year Licence" is accepted for cfg_1y.
                if (sPayload != null && !sPayload.isEmpty() && !sPayload.equals(sDescription)) {
                    log("Payload for " + sku + " wrong: " + sPayload);
                    continue;
                }
                long lStart = purchase.getPurchaseTime();
                long lExpiry = getExpiry(sku, lStart);
                String sPeriod = df_local.format(lStart) + " - " + df_local.format(lExpiry);

                // Equal times still count as valid: an aims_6m purchase is valid up to and
                // including the instant six months after purchase, and one millisecond later it is
                // consumed.
                if (lNow > lExpiry) {
                    enquiryNotes += "\nexpired licence: " + sku + "\nperiod: " + sPeriod + "\n";
                    add2LicHistory("The following licence expired:\n" + sku + " (" + sPeriod + ")", c);
                    // Consuming lets the same SKU be bought again; the result arrives later in
                    // onConsumeResponse.
                    consume(purchase);
                } else {
                    licenceSKUs.add(sku + "|" + lExpiry);
                    licenceNames += (licenceNames.isEmpty() ? "Found purchased user licence(s):\n" : ", ") + sku;
                    enquiryNotes += "\nvalid licence: " + sku + "\nperiod: " + sPeriod + "\n";
                    String sMsg = "found valid licence:\n" + sDescription + "\nperiod: " + sPeriod;
                    // The exact message is searched in the history first, so repeated checks of
                    // the same valid licence add it only once.
                    if (!savedData.getString(Activity_Main.LIC_HISTORY, "").contains(sMsg)) add2LicHistory(sMsg, c);
                    // Only purchases not yet acknowledged are sent, so later checks make no
                    // request for them.
                    if (!purchase.isAcknowledged()) acknowledge(purchase);
                }
            }
        }
        if (licenceNames.isEmpty()) licenceNames = "No valid user licence found!";
        log(licenceNames);

        SharedPreferences.Editor sp_editor = savedData.edit();
        // With no licence product at all, the previous inventory is kept rather than cleared.
        if (!enquiryNotes.isEmpty()) sp_editor.putString(Activity_Main.LAST_LICENCE_INVENTORY, enquiryNotes.trim());
        sp_editor.putLong(Activity_Main.PRODLIC_TIMESTAMP, lNow);
        // The set replaces the stored one completely; an empty set removes all stored licences.
        sp_editor.putStringSet(Activity_Main.PRODLIC_PURCHASES, licenceSKUs);
        // commit writes synchronously, so the listener called by finish reads the new values.
        sp_editor.commit();
        finish(licenceNames);
    }

    /**
     * Play Billing did not answer: stored licences that have expired in the meantime are dropped.
     */
    private void failed(BillingResult billingResult) {
        // The check time PRODLIC_TIMESTAMP is left unchanged here; only the stored set is
        // filtered.
        SharedPreferences savedData = c.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
        long lNow = new Date().getTime();
        Set<String> stillValid = new HashSet<>();
        for (String sEntry : savedData.getStringSet(Activity_Main.PRODLIC_PURCHASES, new HashSet<String>())) {
            String[] parts = sEntry.split("\\|");
            try {
                // An entry stays while its expiry is not before now, e.g. "aims_1y|2000" is kept
                // at time 2000 and dropped at 2001; entries without exactly one '|' are dropped
                // without a log line.
                if (parts.length == 2 && Long.parseLong(parts[1]) >= lNow) stillValid.add(sEntry);
            } catch (NumberFormatException e) {
                log("dropping malformed entry: " + sEntry);
            }
        }
        savedData.edit().putStringSet(Activity_Main.PRODLIC_PURCHASES, stillValid).commit();
        finish("Licence check failed: Google Play Billing not available ("
                + billingResult.getResponseCode() + " " + billingResult.getDebugMessage() + ")");
    }

    private void finish(String sMessage) {
        // Set before the connection is ended, so the disconnect callback sees the check as done.
        bDone = true;
        log(sMessage);
        if (!bSilent) {
            if (mListener != null) mListener.onLicenceChecked(sMessage);
            else Toast.makeText(c, sMessage, Toast.LENGTH_LONG).show();
        }
        // With requests still pending, the connection is left open and asyncDone ends it.
        if (iPending == 0) billingClient.endConnection();
    }

    private void consume(Purchase purchase) {
        iPending++;
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                log("consumed (" + billingResult.getResponseCode() + ")");
                // The context also receives the consume result when it implements
                // ConsumeResponseListener.
                if (c instanceof ConsumeResponseListener) ((ConsumeResponseListener) c).onConsumeResponse(billingResult, purchaseToken);
                asyncDone();
            }
        });
    }

    private void acknowledge(Purchase purchase) {
        iPending++;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                log("acknowledged (" + billingResult.getResponseCode() + ")");
                asyncDone();
            }
        });
    }

    private void asyncDone() {
        iPending--;
        // Ends the connection only after finish has run; a callback arriving before that leaves
        // closing to finish.
        if (iPending == 0 && bDone) billingClient.endConnection();
    }

    /**
     * End of a licence's validity: six months after the purchase for "_6m" products, otherwise one
     * year.
     */
    static long getExpiry(String sku, long lPurchaseTime) {
        // Any SKU containing "_6m" gets six months; Calendar works in the default time zone and
        // clamps to the month's last day, so the 31st of August gives the end of February.
        if (sku.contains("_6m")) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lPurchaseTime);
            cal.add(Calendar.MONTH, 6);
            return cal.getTimeInMillis();
        }
        // Every other SKU, including the tax products, gets one year.
        return add1Y(lPurchaseTime);
    }

    public static long add1Y(long lStartTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lStartTime);
        // A start on 29 February ends on 28 February of the next year, as Calendar clamps the day.
        cal.add(Calendar.YEAR, 1);
        return cal.getTimeInMillis();
    }

    /**
     * The product name of a SKU; an unknown SKU is returned as it is.
     */
    public static String getSkuDescription(String sku) {
        for (int i = 0; i < SKUs.length; i++) {
            // The first equal SKU wins; its index selects the description.
            if (SKUs[i].equals(sku)) return DESCRIPTIONs[i];
        }
        return sku;
    }

    /**
     * Appends a dated entry to LIC_HISTORY; entries are separated by a blank line.
     */
    public static void add2LicHistory(String sMsg, Context ctx) {
        SharedPreferences savedData = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
        SimpleDateFormat df_local = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        df_local.setTimeZone(TimeZone.getDefault());
        String lic_history = savedData.getString(Activity_Main.LIC_HISTORY, "");
        // The blank line goes only between entries, never before the first one.
        if (!lic_history.isEmpty()) lic_history += "\n\n";
        lic_history += df_local.format(new Date()) + ":\n" + sMsg;
        savedData.edit().putString(Activity_Main.LIC_HISTORY, lic_history).commit();
    }

    void log(String line) {
        Activity_Main.writelog(LOG_TAG, line);
    }
}
