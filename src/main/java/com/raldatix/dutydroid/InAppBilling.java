/*
 * Shows the user's in-app licence state and lets them buy a licence through the Google Play
 * Billing Library. Every (re)start goes through initialise(), which checks the network and
 * connects or reuses the BillingClient. It then runs a fixed chain: queryPurchases() fills the
 * licence list, queryPurchaseHistory() builds the history text, and queryInAppProductDetails()
 * fills the product spinner and wires the buy button. Billing results come back asynchronously
 * through onPurchasesUpdated() and the consume listener, and both call initialise() again so the
 * screen is rebuilt from fresh queries. All UI state lives in static view fields and instance
 * fields that these callbacks share.
 */
package com.raldatix.dutydroid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.raldatix.dutydroid.tools.GooglePlayBilling;
import com.raldatix.dutydroid.tools.StaticDialogs;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * The activity is its own purchase-update listener (set on the BillingClient builder), the
 * licence-check callback for GooglePlayBilling, and a consume listener, so results of its billing
 * calls return to this instance.
 */
public class InAppBilling extends Activity implements
        PurchasesUpdatedListener, GooglePlayBilling.OnLicenceCheckedListener,
        ConsumeResponseListener
{
    static final String LOG_TAG = "InAppBill";

    /**
     * These view references are static, so they point at whichever InAppBilling instance last ran
     * onCreate; onCreate reassigns all of them before initialise() touches them.
     */
    static Button bButton;
    static Button bLicenceHistory;
    static Spinner spProducts;
    static ProgressBar ProgBarStatus;
    static TextView tvText, tvStatus, tvProducts, tvPurchase;
    static LinearLayout linlayStatus;
    static ProgressBar ProgBarProducts;
    static int iClickCount;

    private BillingClient billingClient;

    /**
     * Both refer to the app-wide preferences file Activity_Main.PREFS_FILE; the editor is created
     * once and reused for every write in this activity.
     */
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    /**
     * Parallel arrays read by MySpinnerAdapter by position, so all three must have equal length;
     * they are replaced each time product details arrive.
     */
    String [] spinnerItems;
    String [] spinnerSubItems;
    Integer[] spinnerImages;

    /**
     * Status levels for setStatus(): 0 or below shows progress, 1 hides the status line, and any
     * other value shows an error in red.
     */
    int     STATUS_ONGOING = 0;
    int     STATUS_FINISHED = 1;
    int     STATUS_ERROR = 2;
    String  sStatusMsg = "";
    /**
     * SKU of the spinner entry last selected; the buy button's click handler reads it for logging
     * only, while the purchase itself uses the captured SkuDetails.
     */
    String  sSelectedSKU = "";
    /**
     * Newline-separated purchase history, rebuilt on every successful history query and read when
     * the history button is clicked.
     */
    String  sBillingHistory = "";
    /**
     * A value of -1 (or any value of 0 or below) means the screen was not opened for a specific
     * tax year; a positive year switches product filtering to that year's tax SKUs and triggers a
     * licence recheck after purchases.
     */
    int     iTaxYear = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("User Licence");
        Intent intent = getIntent();
        // The "dialog_theme" extra selects a dialog look with a left icon instead of the normal
        // app theme with an action bar.
        boolean bThemeWithoutActionBar = intent.getBooleanExtra("dialog_theme", false);
        if (intent.hasExtra("iTaxYear")) {
            iTaxYear = intent.getIntExtra("iTaxYear", -1);
        }
        if (!bThemeWithoutActionBar) {
            super.setTheme(R.style.AppTheme);
            setContentView(R.layout.inappbilling);
        }
        else {
            setTheme(R.style.Base_Theme_AppCompat_Light_Dialog);
            // Window features must be requested before setContentView(), and the feature drawable
            // can only be set after it, hence this order.
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            setContentView(R.layout.inappbilling);
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher_fin);
        }

        // Mode 0 is Context.MODE_PRIVATE, so the preferences file is private to this app.
        savedData = this.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();

        tvText = (TextView) findViewById(R.id.tvText_InAppBilling);
        tvStatus = (TextView) findViewById(R.id.tvStatus_InAppBilling);
        tvPurchase = (TextView) findViewById(R.id.tvPurchaseStatus_InAppBilling);
        tvProducts = (TextView) findViewById(R.id.tvProducts_InAppBilling);
        linlayStatus = (LinearLayout) findViewById(R.id.linlayStatus_InAppBilling);
        bLicenceHistory = (Button) findViewById(R.id.bButton_LicHistory);
        // The history button stays hidden until queryPurchaseHistory() finds at least one record.
        bLicenceHistory.setEnabled(false);
        bLicenceHistory.setVisibility(View.GONE);
        ProgBarStatus = (ProgressBar) findViewById(R.id.progrBarStatus_InAppBilling);;
        ProgBarProducts = (ProgressBar) findViewById(R.id.progrBarProducts_InAppBilling);;
        spProducts = (Spinner) findViewById(R.id.spProducts_InAppBilling);
        bButton = (Button) findViewById(R.id.bButton_InAppBilling);
        // Product selection and buying stay disabled until queryInAppProductDetails() has loaded
        // applicable products.
        spProducts.setEnabled(false);
        bButton.setEnabled(false);

        tvText.setText("DutyDroid requires a valid user licence which can be purchased from here via the Google Play Store ('In-App Product').\r\n\r\n" +
                "Info: A purchased licence is linked to your Google account and hence will also be available on your other devices or in case you reinstall DutyDroid.");

        // Starts the connect-and-query chain; every later refresh reuses this same entry point.
        initialise();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // very important:
        if (billingClient != null) {
            // Ends the billing service connection so it does not stay bound after the activity is
            // gone; the null check covers an activity destroyed before initialise() created a
            // client.
            billingClient.endConnection();
        }
    }

    /**
     * Only the ongoing and error levels disable the spinner and buy button; the finished level
     * leaves them as they are, because queryInAppProductDetails() decides whether they are
     * enabled.
     */
    void setStatus(int iStatus, String sMsg)
    {
        if (iStatus <= STATUS_ONGOING) {
            // ongoing / default
            ProgBarStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(sMsg);
            spProducts.setEnabled(false);
            bButton.setEnabled(false);
        }
        else if (iStatus == STATUS_FINISHED) {
            // finished
            ProgBarStatus.setVisibility(View.GONE);
            tvStatus.setText(sMsg);
            tvStatus.setVisibility(View.GONE);
        }
        else {
            ProgBarStatus.setVisibility(View.GONE);
            tvStatus.setText(StaticTools.redText(sMsg));
            tvStatus.setVisibility(View.VISIBLE);
            spProducts.setEnabled(false);
            bButton.setEnabled(false);
        }
    }

    /**
     * Resets the screen and restarts the query chain. With no active network it stops at an error
     * status. With a ready client it queries purchases at once. Otherwise it builds a new client
     * and waits for setup. It is called again after every purchase, consume or failed buy attempt.
     */
    void initialise()
    {
        // reset status
        tvPurchase.setVisibility(View.GONE);
        // Clears licence rows from any earlier run so repeated calls do not duplicate entries.
        linlayStatus.removeAllViews();
        // Disabled while the history is reloaded; it only becomes visible and enabled again if the
        // new query returns records.
        bLicenceHistory.setEnabled(false);

        sStatusMsg = "";
        String sMsg = "";
        setStatus(STATUS_ONGOING, "initialising..");

        ProgBarProducts.setVisibility(View.GONE);
        tvProducts.setText("");

        // prepare to refresh licence outside this app/dialog
        sp_editor.putBoolean("bRefreshLicence", true).apply();

        // check for internet connection
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no default network, which the next
        // check treats like a disconnected network.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // check if we can connect to Google Play Billing Library
        if (activeNetworkInfo == null ||
                !activeNetworkInfo.isConnectedOrConnecting())
        {
            //google play service needs internet connection
            sMsg = "Unable to check in-app products:\n";
            // When network info exists but is not connected, its state (for example DISCONNECTED)
            // is appended to help the user.
            if (!(activeNetworkInfo == null)) {
                sMsg += " - no internet con\n" + activeNetworkInfo.getState() + "\n";
            }
            else {
                sMsg += " - no internet con\n";
            }
            sMsg += "\nPlease connect and retry.";
            setStatus(STATUS_ERROR, sMsg);
            return; // ->
        }

        setStatus(STATUS_ONGOING, "connecting to Google Play..");

        // Reusing a ready client avoids opening a second connection when initialise() is re-run
        // after a purchase or consume.
        if (billingClient != null && billingClient.isReady()) {
            // billingClient is ready, query purchases directly
            queryPurchases();
            return; // ->
        }

        // Create new billing client
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        // Setup is asynchronous. Only an OK result continues to queryPurchases(), so with any
        // other setup result the chain stops and the status stays at "connecting to Google
        // Play..".
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // Any other response code is ignored here without changing the UI.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                {
                    // query purchased config products (licence info)
                    log("onBillingSetupFinished");
                    setStatus(STATUS_ONGOING, "query purchases..");
                    queryPurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A dropped service connection is shown as an error, which also disables the
                // spinner and buy button until initialise() runs again.
                log("onBillingServiceDisconnected");
                setStatus(STATUS_ERROR, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Receives the outcome of launchBillingFlow(). Each purchase is reported by state, an error
     * code is shown by name, and then initialise() rebuilds the whole screen so a new licence
     * appears in the list. For a tax-year screen, a fresh GooglePlayBilling check is also started.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        String sMsg;
        // An OK code with a null list is treated as an error and goes to the else branch, where
        // getResponseCodeAsString(0) yields "OK", so the snackbar reads "Error: OK".
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            // purchase successful (may also be testpurchase)
            for (Purchase purchase : purchases)
            {
                String orderID = purchase.getOrderId();
                int purchaseState = purchase.getPurchaseState();
                String devPayload = purchase.getDeveloperPayload();

                // Each purchase is reported separately, so a flow that returns two purchases shows
                // two snackbars or dialogs in turn.
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    Snackbar.make(bButton, "Purchase successful, thank you!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                else if (purchaseState == Purchase.PurchaseState.PENDING) {
                    Snackbar.make(bButton, "waiting for purchase acknowledgement..", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                else if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    sMsg = "retrieved an unspecified purchase state\n(" + orderID + ")";
                    StaticDialogs.SimpleAlertDialog(this, "Purchase", sMsg, R.drawable.ic_help_black_36dp);
                }
                else {
                    // impossible
                    sMsg = "unknown purchase error\n(" + orderID + ")";
                    StaticDialogs.SimpleAlertDialog(this, "Purchase", sMsg, R.drawable.ic_help_black_36dp);
                }
            }
        }
        else {
            // A cancelled purchase also ends here, for example showing "Error: USER_CANCELED".
            sMsg = getResponseCodeAsString(billingResult.getResponseCode());
            Snackbar.make(bButton, "Error: " + sMsg, Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
        // and restart, refresh licence list
        initialise();

        // revalidate the licence when opened for a tax year
        if (iTaxYear > 0) {
            // new validation/query needed
            GooglePlayBilling gBilling = new GooglePlayBilling(this);
            // GooglePlayBilling receives this activity, whose onLicenceChecked() callback only
            // logs, so the recheck result is not processed on this screen.
            gBilling.runCheck();
        }
    }

    /**
     * Required by GooglePlayBilling.OnLicenceCheckedListener; the check started in
     * onPurchasesUpdated() reports back here.
     */
    @Override
    public void onLicenceChecked(String status) {
        // this function is used as callback for GooglePlayBilling
        // processing is not required here
        log("onLicenceChecked");
    }


    // CALLBACKs
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
    {
        // Activity-level consume callback; the erase dialog passes its own listener to
        // consumeAsync(), so that one handles the refresh.
        log("onConsumeResponse");
    }

    // end-of CALLBACKs


    // region HelperFunctions
    //
    public void queryPurchases() {
        // First step of the query chain. If the client is not ready, it falls through the later
        // steps, which end in an error in the product area. Otherwise it lists owned in-app
        // purchases synchronously, adds one row per purchase with a long-click erase action, marks
        // the status finished and continues with the history query.
        if (!billingClient.isReady()) {
            queryPurchaseHistory();
        }
        else {
            // "inapp" is the in-app product type, the same value as BillingClient.SkuType.INAPP
            // used in the other queries.
            Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases("inapp");
            List<Purchase> purchaseList = purchaseResult.getPurchasesList();

            // With no owned purchase, a single info row invites the user to buy from the spinner
            // below.
            if (purchaseList.isEmpty()) {
                linlayStatus.addView(LicenseView("No valid licence found", "please purchase a licence from the list below:",
                        R.drawable.ic_info_outline_black_36dp));
            } else {
                for (final Purchase purchase : purchaseList) {
                    String sSubItem;
                    String orderID = purchase.getOrderId();
                    int purchaseState = purchase.getPurchaseState();
                    String devPayload = purchase.getDeveloperPayload();
                    // Only the first SKU of a purchase is described and shown, even if a purchase
                    // carries several.
                    final String sItem = GooglePlayBilling.getSkuDescription(purchase.getSkus().get(0));
                    String sPurchaseTime = TimeTools.s_Long2ddMMyyyyHHmm(purchase.getPurchaseTime(), TimeZone.getDefault());
                    // The shown validity runs from the purchase date to the date returned by
                    // GooglePlayBilling.add1Y() for the same purchase time, both formatted in the
                    // device's default time zone.
                    String sStart = sGetDate(purchase.getPurchaseTime());
                    String sEnd = sGetDate(GooglePlayBilling.add1Y(purchase.getPurchaseTime()));
                    String sTimeStamps = sStart + " - " + sEnd + "\norder id: " + orderID;

                    int iImg;
                    // The row text and icon depend on state; only PURCHASED rows show the validity
                    // period, the others show raw purchase time and order id.
                    if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                        sSubItem = "valid: " + sTimeStamps;
                        iImg = R.drawable.ic_verified_user_black_36dp;
                    } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                        sSubItem = "pending: waiting for purchase acknowledgement by Google Play for pending transaction."
                                + "\npurchase time: " + sPurchaseTime
                                + "\norder id: " + orderID;
                        iImg = R.drawable.ic_info_outline_black_36dp;
                    } else if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                        sSubItem = "unspecified: retrieved an unspecified purchase state"
                                + "\npurchase time: " + sPurchaseTime
                                + "\norder id: " + orderID;
                        iImg = R.drawable.ic_help_black_36dp;
                    } else {
                        // impossible
                        sSubItem = "unknown: retrieved and unknown purchase state"
                                + "\npurchase time: " + sPurchaseTime
                                + "\norder id: " + orderID;
                        iImg = R.drawable.ic_error_black_36dp;
                    }

                    // add eventlistener for CANCEL
                    RelativeLayout lView = LicenseView(sItem, sSubItem, iImg);
                    // Long-clicking a licence row offers to consume (erase) that purchase, so it
                    // can be bought again.
                    lView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // user wants to delete/erase/consume the purchased licence
                            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(InAppBilling.this, R.style.MyAppCompatAlertDialogStyle);
                            dialog_builder.setTitle("Erase Licence");
                            dialog_builder.setMessage("CAUTION:\r\n" +
                                    "This will erase your purchased licence:\r\n\r\n" + sItem + " (" + sSubItem + ")" +
                                    "\r\n\r\n" +
                                    "This function is irreversible and for bugfixing only. Execute only if instructed.");
                            dialog_builder.setIcon(R.drawable.ic_delete_black_36dp);
                            // The negative button carries the destructive action and the positive
                            // button aborts, so "Abort" takes the positive slot of the dialog.
                            dialog_builder.setNegativeButton("Erase", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The dialog is closed before the asynchronous work so it is
                                    // not left open while consumption runs.
                                    dialogInterface.cancel();
                                    // check that we are initialised
                                    if (!billingClient.isReady()) {
                                        String sBillError = "error: billingClient not ready.";
                                        Snackbar.make(bButton,
                                                sBillError,
                                                Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    }
                                    else {
                                        // delete licence product information
                                        sp_editor.putStringSet("bProductLicensePurchases", new HashSet<String>()).commit();
                                        // write into licence history/logfile:
                                        String sMsg = "deleting licence on user request: " + purchase.getSkus().get(0);
                                        // The history entry is written before consumption is
                                        // requested, so it is logged even if the consume call
                                        // later fails.
                                        GooglePlayBilling.add2LicHistory("InAppBill"+sMsg, InAppBilling.this);

                                        // tell google to consume the licence:
                                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();

                                        // Runs when the Play service answers the consume request.
                                        // The outcome is logged to the licence history, a snackbar
                                        // is shown, and initialise() is called in both the success
                                        // and failure cases so the list reflects the server state.
                                        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                                            @Override
                                            public void onConsumeResponse(@NonNull BillingResult cBillingResult, @NonNull String s) {
                                                String sGBillSrvError = cBillingResult.getDebugMessage();
                                                int iBillResult = cBillingResult.getResponseCode();
                                                // The error path records both the debug message and
                                                // the numeric code, for example "... (8)" for
                                                // ITEM_NOT_OWNED.
                                                if (iBillResult == BillingClient.BillingResponseCode.OK) {
                                                    // Handle the success of the consume operation.
                                                    GooglePlayBilling.add2LicHistory("purchase manual consumption - InAppBilling", InAppBilling.this);
                                                    Snackbar.make(bButton, "product consumed", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                                }
                                                else {
                                                    GooglePlayBilling.add2LicHistory("Error: manual consumption - InAppBilling" + "\n" +
                                                            sGBillSrvError + " (" + iBillResult + ")", InAppBilling.this);
                                                    Snackbar.make(bButton,
                                                            "product consumption failed:" + "\n" + sGBillSrvError + " (" + iBillResult + ")",
                                                            Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                                }
                                                // and restart, refresh licence list
                                                initialise();
                                            }
                                        };
                                        // The purchase token identifies the purchase to consume.
                                        billingClient.consumeAsync(consumeParams, consumeResponseListener);
                                    }
                                }
                            });
                            // Abort only closes the dialog; the local licence preference and the
                            // purchase stay untouched.
                            dialog_builder.setPositiveButton("Abort", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                            dialog_builder.show();
                            // Activity_Main.vibe must already be set up by the main activity,
                            // because it is used here without a null check.
                            Activity_Main.vibe.vibrate(200);
                            // Returning false reports the long click as not consumed.
                            return false;
                        }
                    });
                    linlayStatus.addView(lView);
                }
            }
            setStatus(STATUS_FINISHED, "");
            queryPurchaseHistory();
        }
    }

    /**
     * Second step of the chain. It asynchronously fetches the in-app purchase history, including
     * consumed purchases, turns it into one text line per record, and reveals the history button
     * when there is any record. With no ready client it skips straight to the product query.
     */
    void queryPurchaseHistory()
    {
        // Skipping to queryInAppProductDetails() keeps the chain going, and that method then shows
        // the not-ready error in the product area.
        if (!billingClient.isReady()) {
            queryInAppProductDetails();
            return; // ->
        }
        // The callback runs after this method has returned; the chain continues from inside it.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener()
        {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList)
            {
                // On a failed query the previous sBillingHistory text and button state are kept,
                // and the chain still continues below.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        purchaseHistoryRecordList != null)
                {
                    // rebuild the history text on each query
                    sBillingHistory = "";
                    for (PurchaseHistoryRecord history : purchaseHistoryRecordList)
                    {
                        // Each record is described by its first SKU only, using the same
                        // description lookup as the licence rows.
                        String sku = history.getSkus().get(0);
                        String devPayload = history.getDeveloperPayload();
                        long purchaseTime = history.getPurchaseTime();
                        String purchaseToken = history.getPurchaseToken();
                        String signature = history.getSignature();

                        // The separator goes only between entries, giving lines like "<date time>
                        // <description> (<sku>)" with no trailing newline.
                        if (!sBillingHistory.isEmpty()) {
                            sBillingHistory += "\n";
                        }
                        sBillingHistory += sGetDateTime(purchaseTime) + " " + GooglePlayBilling.getSkuDescription(sku) + " (" + sku + ")";
                    }
                    // The listener reads sBillingHistory when clicked, so it always shows the
                    // latest rebuilt text.
                    if (!purchaseHistoryRecordList.isEmpty()) {
                        bLicenceHistory.setEnabled(true);
                        bLicenceHistory.setVisibility(View.VISIBLE);
                        bLicenceHistory.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                StaticDialogs.SimpleAlertDialog(InAppBilling.this, "Licence History", sBillingHistory, R.drawable.ic_assignment_black_36dp);
                            }
                        });
                    }
                }
                // continue with next step
                queryInAppProductDetails();
            }
        });
    }


    /**
     * Final step of the chain. It asks Play for details of every SKU in GooglePlayBilling.SKUs and
     * keeps only those whose id contains the key for the current airline or tax year. It fills the
     * spinner from the kept products and installs a selection listener that arms the buy button
     * for the chosen product.
     */
    void queryInAppProductDetails()
    {
        // now query details about all available products (full user license and activation codes):
        ProgBarProducts.setVisibility(View.VISIBLE);
        tvProducts.setText("loading available licences..");

        // Without a ready client the product area shows an error and the spinner and button keep
        // the disabled state set by setStatus().
        if (!billingClient.isReady()) {
            ProgBarProducts.setVisibility(View.GONE);
            tvProducts.setText("error: billing client not ready");
        }
        else {
            // The list comes straight from the GooglePlayBilling.SKUs array; Play only returns
            // details for ids it knows for this app.
            List<String> skuList = Arrays.asList(GooglePlayBilling.SKUs);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            // The response arrives asynchronously, and the spinner and button are only set up
            // inside it.
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingresult,
                                                         List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            log("onSkuDetailsResponse");
                            ProgBarProducts.setVisibility(View.GONE);
                            // On failure only the product text changes; the spinner and buy button
                            // stay disabled from the earlier ongoing status.
                            if (billingresult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                    skuDetailsList != null)
                            {
                                tvProducts.setText("select a licence from the list below for purchase:");
                                // The helper text is set but the view is hidden right away, so the
                                // spinner's own rows guide the user.
                                tvProducts.setVisibility(View.GONE);

                                // All lists are built in step, so index i describes the same
                                // product in each; lSkus and lSkuDetails are captured by the
                                // selection listener below.
                                final List<SkuDetails> lSkuDetails = new ArrayList<>();
                                List<String> lProducts = new ArrayList<>();
                                List<String> lProducts_Info = new ArrayList<>();
                                List<String> lProducts_Price = new ArrayList<>();
                                final List<String> lSkus = new ArrayList<>();
                                List<Integer> lImages = new ArrayList<>();

                                // for constructing selection list of applicable SKUs
                                // - the SKU key depends on the selected airline or the tax year
                                String sAirl = savedData.getString("sAirline","");
                                // Checks whether another app's package is installed; the result
                                // does not affect the filtering below.
                                boolean bAimsProInstalled = DroidAIMSproInstalled();

                                // Selection key for SKU ids. Without a tax year it depends on the
                                // stored airline: ICAO_CONDOR gives "cfg", ICAO_QATAR gives "qtr",
                                // and any other non-empty airline gives "aims". With no airline it
                                // stays GooglePlayBilling.SKU_ERR. With a tax year such as 2021 it
                                // becomes "tax_2021".
                                String sSKU_KeyOverride = GooglePlayBilling.SKU_ERR;
                                // A tax-year screen ignores the airline entirely.
                                if (iTaxYear <= 0) {
                                    if (sAirl.equals(Activity_Main.ICAO_CONDOR)) {
                                        sSKU_KeyOverride = "cfg";
                                    }
                                    else if (sAirl.equals(Activity_Main.ICAO_QATAR)) {
                                        sSKU_KeyOverride = "qtr";
                                    }
                                    else if (!sAirl.isEmpty()) {
                                        sSKU_KeyOverride = "aims";
                                    }
                                }
                                else {
                                    // specific tax licence
                                    sSKU_KeyOverride = "tax_" + iTaxYear;
                                }
                                // unused info's from google play
                                String freeTrial = "";
                                String introPrice = "";
                                String original = "";
                                long priceMicros = 0;
                                double priceAmount = 0;

                                for (SkuDetails skuDetails : skuDetailsList)
                                {
                                    String sku = skuDetails.getSku();
                                    String price = skuDetails.getPrice();
                                    priceMicros = skuDetails.getPriceAmountMicros();
                                    String desc = skuDetails.getDescription();
                                    freeTrial = skuDetails.getFreeTrialPeriod();
                                    introPrice = skuDetails.getIntroductoryPrice();
                                    original = skuDetails.getOriginalPrice();
                                    priceAmount = skuDetails.getOriginalPriceAmountMicros();
                                    String title = skuDetails.getTitle();
                                    String type = skuDetails.getType();

                                    int iImg;

                                    // determine applicable SKU-keys - i.e. exclude products
                                    //   which are not applicable,
                                    //   hence, we add only relevant SKU-keys here:
                                    boolean bRequestProdDetails = false;
                                    // This is a substring test, so key "aims" keeps every SKU
                                    // whose id contains "aims" anywhere, and "tax_2021" keeps only
                                    // ids containing that year.
                                    if (sku.contains(sSKU_KeyOverride)) {
                                        bRequestProdDetails = true;
                                    }
                                    if (bRequestProdDetails)
                                    {
                                        iImg = R.drawable.ic_shopping_cart_black_36dp;
                                        lProducts.add(title);
                                        lProducts_Info.add(desc + " Price: " + price);
                                        lProducts_Price.add(price);
                                        lSkus.add(sku);
                                        lImages.add(iImg);
                                        log("SKU: " + sku + " - " + title);
                                        lSkuDetails.add(skuDetails);
                                    }
                                }
                                // sStatusMsg was reset to "" in initialise(), so this just ends
                                // the progress state and hides the status line.
                                setStatus(STATUS_FINISHED, sStatusMsg);

                                // With no matching product, a single placeholder row is shown with
                                // SKU_ERR as its SKU but no SkuDetails entry, and the error hint
                                // asks for an airline when none is stored.
                                if (lProducts.isEmpty()) {
                                    lProducts.add("Error: No available licence product found");
                                    if (sAirl.isEmpty()) {
                                        lProducts_Info.add("No airline selected. Please select your airline first.");
                                    }
                                    else {
                                        lProducts_Info.add("");
                                    }
                                    lProducts_Price.add("");
                                    lSkus.add(GooglePlayBilling.SKU_ERR);
                                    lImages.add(R.drawable.ic_info_outline_black_36dp);
                                    // Buying stays disabled for the placeholder, since there is no
                                    // SkuDetails to start a billing flow with.
                                    bButton.setEnabled(false);
                                    spProducts.setEnabled(false);
                                }
                                else {
                                    // valid product infos
                                    bButton.setEnabled(true);
                                    spProducts.setEnabled(true);
                                }

                                // These arrays replace the previous ones before the adapter is
                                // created, so the adapter sees three arrays of equal length.
                                spinnerItems = lProducts.toArray(new String[lProducts.size()]);
                                spinnerSubItems = lProducts_Info.toArray(new String[lProducts_Info.size()]);
                                spinnerImages = lImages.toArray(new Integer[lImages.size()]);

                                // set adapter content
                                spProducts.setAdapter(new MySpinnerAdapter(
                                        InAppBilling.this, R.layout.spinner_item, spinnerItems));

                                // Setting the adapter selects position 0, so this listener also
                                // arms the button for the first product without any user action.
                                spProducts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                                    {
                                        // Positions without SkuDetails, such as the single
                                        // placeholder row at position 0 when lSkuDetails is empty,
                                        // are skipped here, so the button keeps its disabled state
                                        // and its previous text.
                                        if (lSkuDetails.size() > i)
                                        {
                                            // ok
                                            log("item: " + lSkus.get(i));
                                            // The SKU and details are read at the same index,
                                            // relying on the two lists being filled together.
                                            sSelectedSKU = lSkus.get(i);
                                            final SkuDetails selSkuDetail = lSkuDetails.get(i);

                                            // Only reachable if a SkuDetails entry exists at this
                                            // index, which the placeholder path never adds.
                                            if (sSelectedSKU.equals(GooglePlayBilling.SKU_ERR)) {
                                                bButton.setEnabled(false);
                                                bButton.setText("no product available");
                                            }
                                            else {
                                                bButton.setEnabled(true);
                                                // show name of product on button as well
                                                bButton.setText("BUY: " + lProducts.get(i));

                                                // A new click listener replaces the old one on every
                                                // selection, capturing the SkuDetails of the
                                                // currently selected product.
                                                bButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(final View v)
                                                    {
                                                        log("launching purchase: " + sSelectedSKU);

                                                        // Controls are locked while the Play purchase sheet
                                                        // is open; they are re-enabled only when
                                                        // initialise() reloads the products after
                                                        // onPurchasesUpdated().
                                                        spProducts.setEnabled(false);
                                                        bButton.setEnabled(false);
                                                        tvPurchase.setVisibility(View.VISIBLE);
                                                        tvPurchase.setText("starting google play in-app billing and waiting for response..");

                                                        // check that we are initialised
                                                        if (!billingClient.isReady()) {
                                                            // A client that dropped its connection after
                                                            // products were loaded is handled by restarting the
                                                            // whole chain.
                                                            String sBillError = "billingClient not ready. Please retry.";
                                                            Snackbar.make(bButton,
                                                                    sBillError,
                                                                    Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                                            initialise(); // and re-initialise
                                                            return; // ->
                                                        }
                                                        // The flow is built from the SkuDetails returned by
                                                        // Play, not from the SKU string, so the product must
                                                        // have come through the details query.
                                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                                .setSkuDetails(selSkuDetail)
                                                                .build();
                                                        // The purchase result is delivered to
                                                        // onPurchasesUpdated() on this activity.
                                                        billingClient.launchBillingFlow(InAppBilling.this, billingFlowParams);
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                        log("onNothingSelected");
                                    }
                                });
                            }
                            else {
                                // error
                                tvProducts.setText("error during product query");
                            }
                        }
                    });
        }
    }

    /**
     * Builds one display row from the spinner_item layout, used for the licence rows in the status
     * area. It is inflated with no parent, and the caller adds it to linlayStatus.
     */
    RelativeLayout LicenseView(String main_text, String sub_text, int img){
        // generate a sample object
        RelativeLayout sample = (RelativeLayout) getLayoutInflater().inflate(R.layout.spinner_item, null,false);
        ((TextView) sample.findViewById(R.id.text_main_seen)).setText(main_text);
        ((TextView) sample.findViewById(R.id.sub_text_seen)).setText(sub_text);
        ((ImageView) sample.findViewById(R.id.left_pic)).setImageResource(img);
        return sample;
    }

    /**
     * Formats an epoch timestamp in milliseconds, as purchase times are, in the device's default
     * time zone; sGetDateTime does the same with date and time.
     */
    String sGetDate(long stamp) {
        return TimeTools.s_Long2Date(stamp, TimeZone.getDefault());
    }

    String sGetDateTime(long stamp) {
        return TimeTools.s_Long2ddMMyyyyHHmm(stamp, TimeZone.getDefault());
    }

    /**
     * Detects whether the package "com.raldatix.DroidAIMSpro" is installed on the device.
     */
    private boolean DroidAIMSproInstalled(){
        PackageManager pm = this.getPackageManager();
        try {
            // getPackageInfo() throws NameNotFoundException when the package is not installed,
            // which is mapped to false; any successful return means it is present.
            pm.getPackageInfo("com.raldatix.DroidAIMSpro", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * All messages are tagged "InAppBill" and written through the main activity's logger.
     */
    public void log(String sMsg) {
        Activity_Main.writelog(LOG_TAG, sMsg);
    }

    /**
     * Turns a billing response code into its constant name for user messages, for example 1 into
     * "USER_CANCELED".
     */
    String getResponseCodeAsString(int iCode) {
        String sMsg;
        switch (iCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                sMsg = "SERVICE_TIMEOUT";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                sMsg = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                sMsg = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.OK:
                sMsg = "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                sMsg = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                sMsg = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                sMsg = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                sMsg = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                sMsg = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                sMsg = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                sMsg = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                sMsg = "ITEM_NOT_OWNED";
                break;
            // Codes not listed above, including ones added to the library later, show as "N/A".
            default:
                sMsg = "N/A";
                break;
        }
        return sMsg;
    }


    /**
     * Inner (non-static) adapter, so it can reach the activity's layout inflater and the current
     * spinner arrays. The item count comes from the array passed to the constructor, while the
     * sub-text and image are read by the same position from spinnerSubItems and spinnerImages.
     */
    public class MySpinnerAdapter extends ArrayAdapter<String> {
        // constructor
        public MySpinnerAdapter(final Context context,
                                final int textViewResourceId, final String[] objects) {
            // The layout id is passed to ArrayAdapter, but both view methods below inflate their
            // own rows, so ArrayAdapter's default text binding is not used.
            super(context, textViewResourceId, objects);
        }

        /**
         * The closed spinner and its drop-down list render identical rows through getCustomView().
         */
        @Override
        public View getDropDownView(final int position, final View cnvtView, final ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(final int pos, final View cnvtView, final ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        /**
         * A new row is inflated on every call and convertView is not reused, so each call returns
         * a fresh row.
         */
        public View getCustomView(final int position, final View convertView, final ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();
            // Inflating with the parent but attachToRoot false applies the parent's layout params
            // without adding the row to it; the adapter view adds the row itself.
            final View mySpinner = inflater.inflate(R.layout.spinner_item, parent, false);
            ((TextView) mySpinner.findViewById(R.id.text_main_seen)).setText(spinnerItems[position]);
            ((TextView) mySpinner.findViewById(R.id.sub_text_seen)).setText(spinnerSubItems[position]);
            ((ImageView) mySpinner.findViewById(R.id.left_pic)).setImageResource(spinnerImages[position]);
            return mySpinner;
        }
    }


    //endregion
}
