/*
 * Checks which in-app licences the user owns through the IabHelper billing wrapper and records the
 * outcome in shared preferences. InAppProductsCheck sets up the shared static helper if needed,
 * and queryinventory then starts an asynchronous inventory query. Its listener sorts each owned
 * known SKU into cancelled, refunded, subscription, valid timed licence or expired licence.
 * Expired items and the test SKU are consumed and written to a history string, while valid ones
 * are stored as "sku|expiry" strings. After a completed query the helper is disposed and the
 * Context, which must implement OnLicenceCheckedListener, is notified.
 */
package com.raldatix.dutydroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.raldatix.dutydroid.purchase_library.IabHelper;
import com.raldatix.dutydroid.purchase_library.IabResult;
import com.raldatix.dutydroid.purchase_library.Inventory;
import com.raldatix.dutydroid.purchase_library.Purchase;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.android.vending.licensing.LicenseChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class LicenseCheck {

    /**
     * Tag passed with every line to Activity_Main.writelog by log().
     */
    static final String LOG_TAG = "LicCheck";

    /**
     * Used for preferences, dialogs, toasts and starting the renewal activity; the listener below
     * is this same object cast to the callback type.
     */
    private final Context c;
    private final OnLicenceCheckedListener mListener;
    public static String SKU_ERR = "sku_err";

    /**
     * Preferences from Activity_Main.PREFS_FILE; this class writes bProductLicensePurchases,
     * lic_history, sLastValidLic and lProductLicenseTimeStamp there.
     */
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    TimeTools myTimeTools;

    public interface OnLicenceCheckedListener {
        void onLicenceCheckComplete();
    }

    /**
     * Key handed to the IabHelper constructor when the helper is first created.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    LicenseChecker mChecker;

    /**
     * Static, so it is shared by every LicenseCheck instance; the constructor resets it to null
     * and onDestroy disposes and clears it, so each new instance starts a fresh setup.
     */
    static IabHelper mHelper;

    static String SKU_TEST;
    static String SKU_CFG_SS;

    static String SKU_CFG_1Y = "cfg_1y";
    static String SKU_QTR_1Y = "qtr_1y";
    static String SKU_AIMS_1Y = "aims_1y";
    static String SKU_AIMS_6M = "aims_6m";
    static String SKU_AIMS_1Y_50 = "aims_1y_50";
    static String SKU_TAX_2017 = "tax_2017";
    static String SKU_TAX_2018 = "tax_2018";
    static String SKU_TAX_2019 = "tax_2019";
    static String SKU_TAX_2020 = "tax_2020";
    static String SKU_TAX_2021 = "tax_2021";
    static String SKU_TAX_2022 = "tax_2022";

    static String PAYLOAD_CFG_1Y = "CFG 1 Year Licence";
    static String PAYLOAD_QTR_1Y = "Qatar TOPS 1 Year Licence";
    static String PAYLOAD_AIMS_1Y = "AIMS e-crew 1 Year Licence";
    static String PAYLOAD_AIMS_6M = "AIMS e-crew ½ Year Licence";
    static String PAYLOAD_AIMS_1Y_50 = "AIMS e-crew 1 Year Licence, 50% DISCOUNT";
    static String PAYLOAD_CFG_SS = "CFG Licence Subscription";
    static String PAYLOAD_TAX_2017 = "Tax Licence 2017";
    static String PAYLOAD_TAX_2018 = "Tax Licence 2018";
    static String PAYLOAD_TAX_2019 = "Tax Licence 2019";
    static String PAYLOAD_TAX_2020 = "Tax Licence 2020";
    static String PAYLOAD_TAX_2021 = "Tax Licence 2021";
    static String PAYLOAD_TAX_2022 = "Tax Licence 2022";
    static String PAYLOAD_TEST = "TEST Licence";

    static String SKU_TEST_PURCHASED = "android.test.purchased";
    static String SKU_TEST_CANCELED = "android.test.canceled";
    static String SKU_TEST_REFUNDED = "android.test.refunded";
    static String SKU_TEST_UNAVAIL = "android.test.item_unavailable";

    /**
     * The four arrays are parallel: index i in each describes the same product, so a new product
     * must be added at the same position in all four. For example, index 11 pairs SKU_CFG_SS with
     * PAYLOAD_CFG_SS, subscription flag true and request code 371335.
     */
    static String[] SKUs = {SKU_CFG_1Y, SKU_QTR_1Y, SKU_AIMS_1Y, SKU_AIMS_6M, SKU_AIMS_1Y_50, SKU_TAX_2017, SKU_TAX_2018, SKU_TAX_2019, SKU_TAX_2020, SKU_TAX_2021, SKU_TAX_2022, SKU_CFG_SS, SKU_TEST};
    static String[] PAYLOADs = {PAYLOAD_CFG_1Y, PAYLOAD_QTR_1Y, PAYLOAD_AIMS_1Y, PAYLOAD_AIMS_6M, PAYLOAD_AIMS_1Y_50, PAYLOAD_TAX_2017, PAYLOAD_TAX_2018, PAYLOAD_TAX_2019, PAYLOAD_TAX_2020, PAYLOAD_TAX_2021, PAYLOAD_TAX_2022, PAYLOAD_CFG_SS, PAYLOAD_TEST};
    static boolean[] SUBSCRIPTIONs = {false, false, false, false, false, false, false, false, false, false, false, true, false};
    static int[] REQUESTCODEs = {371324, 371325, 371326, 371327, 371328, 371329, 371330, 371331, 371332, 371333, 371334, 371335, 371336};

    /**
     * Throws ClassCastException with a message naming the context when the context does not
     * implement OnLicenceCheckedListener; the helper is cleared before that check.
     */
    public LicenseCheck(Context context) {

        c = context;
        savedData = c.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
        sp_editor = savedData.edit();
        myTimeTools = new TimeTools(context);

        mHelper = null;

        try {
            mListener = (OnLicenceCheckedListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implemenet LicenseCheck.OnLicenceCheckedListener");
        }

    }

    /**
     * When a helper exists the query starts at once; otherwise the query runs from the setup
     * callback. If setup fails, the listener is never notified and only a dialog is shown.
     */
    public void InAppProductsCheck() {

        try {

            if (mHelper != null) {

                queryinventory();

            } else {

                mHelper = new IabHelper(c, BASE64_PUBLIC_KEY);

                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            log("Problem setting up In-app Billing: " + result);

                            String msg = "problem setting up Google Play In-App Products";
                            if (result != null) {
                                if (result.getMessage() != null) {
                                    msg += ":\r\n - result: " + result.getMessage();
                                }
                            }

                            // Cleared so the next InAppProductsCheck call performs setup again
                            // instead of querying a helper whose setup failed.
                            mHelper = null;
                            Dialog_OK("In-App Products Setup Failed", msg, R.drawable.ic_info_outline_black_36dp);

                        } else {
                            log("In-app Billing setup OK");

                            queryinventory();
                        }
                    }
                });
            }

        } catch (Exception e) {

            String errMsg = e.getMessage();
            // Some exceptions carry no message; toString still gives at least the exception class
            // name for the dialog.
            if (errMsg == null)
                errMsg = e.toString();

            log("Caught Exception: " + errMsg);

            String msg = "DutyDroid could not setup Google Play In-App Products library. Please make sure Google Play App is properly installed and setup on your device.\r\n\r\nCaught Exception:\r\n" + errMsg;
            Dialog_OK("In-App Products Setup Failed", msg, R.drawable.ic_info_outline_black_36dp);
        }
    }

    /**
     * Only one asynchronous helper operation is started at a time; a second request gets a dialog
     * instead of a query.
     */
    void queryinventory() {

        if (mHelper != null) {

            if (mHelper.AsyncInProgress()) {
                Dialog_OK("Licence Check Failed", "async operation already in progress!", R.drawable.ic_info_outline_black_36dp);
            } else {

                mHelper.queryInventoryAsync(mGotInventoryListener);
            }

        } else {
            Dialog_OK("Initialisation failed", "please retry\n(queryinventory)", R.drawable.ic_info_outline_black_36dp);
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        // Runs once the asynchronous query ends; whatever branch is taken, the listener at the end
        // is called.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (mHelper == null) {
                Dialog_OK("Licence check failed", "Please retry\n(onQueryInventoryFinished)", R.drawable.ic_info_outline_black_36dp);
            } else {

                // Clears the helper's in-progress flag, since consume calls further down start new
                // asynchronous operations on the same helper.
                if (mHelper.AsyncInProgress())
                    mHelper.flagEndAsync();

                if (result.isFailure()) {
                    String msg = "Error enquiring your licence inventory";

                    if (result != null) {
                        if (result.getMessage() != null) {
                            msg += ":\r\n - result: " + result.getMessage();
                        }
                    }

                    Dialog_OK("In-App Products Inventory Check Failed", msg, R.drawable.ic_info_outline_black_36dp);

                } else {

                    // Only SKUs in the local SKUs table are looked up, so purchases of other
                    // products in the inventory are ignored.
                    List<String> ownedSkus = new ArrayList<>();

                    Purchase mPurchase;
                    String enquiryNotes = "";

                    for (String mSKU : SKUs) {

                        if (inventory.hasPurchase(mSKU))
                            ownedSkus.add(mSKU);
                    }

                    // One timestamp serves the whole pass: expiry comparisons, history entry dates
                    // and the stored lProductLicenseTimeStamp.
                    long thisTimeStamp = new Date().getTime();
                    String licenceNames = "";
                    Set<String> licenceSKUs = new HashSet<>();

                    for (String ownedSku : ownedSkus) {

                        log("Found " + ownedSku);

                        mPurchase = inventory.getPurchase(ownedSku);
                        int mLicenceState = mPurchase.getPurchaseState();
                        String mLicencePayload = mPurchase.getDeveloperPayload();
                        String mOrderID = mPurchase.getOrderId();

                        // Purchase states other than cancelled, refunded and OK fall through every
                        // branch and leave no note.
                        if (mLicenceState == IabHelper.ITEM_STATE_CANCELED) {

                            log("Purchase Canceled: " + ownedSku);

                            enquiryNotes += "\n" + ownedSku + " (" + mOrderID + ")\npurchase cancelled\n";

                        } else if (mLicenceState == IabHelper.ITEM_STATE_REFUND) {

                            log("Purchase Refunded: " + ownedSku);

                            enquiryNotes += "\n" + ownedSku + " (" + mOrderID + ")\npurchase refunded\n";

                        } else if (mLicenceState == IabHelper.ITEM_STATE_OK) {

                            log("Purchase State OK: " + ownedSku);

                            // A payload is accepted when empty or equal to the table text for the
                            // SKU; a mismatch is only logged, so that SKU never enters
                            // licenceSKUs.
                            if (mLicencePayload.isEmpty() || mLicencePayload.equals(getPayLoad(ownedSku))) {

                                log("Payload OK: " + ownedSku);

                                if (isSubscription(ownedSku)) {

                                    log("found valid subscription\r\n");

                                    // Subscriptions carry -1 instead of an expiry time, giving
                                    // ownedSku + "|-1".
                                    String skuTimeStamp = ownedSku + "|" + -1;
                                    licenceSKUs.add(skuTimeStamp);

                                    enquiryNotes += "\nsubscription: " + ownedSku + "\n";

                                } else {

                                    // Expiry is the purchase time plus one calendar year, or six
                                    // months for SKUs containing "_6m"; a purchase on 15/03
                                    // expires on 15/03 the next year, or on 15/09 for aims_6m.
                                    Long lStartTime = mPurchase.getPurchaseTime();
                                    Long lExpTime = add1Y(lStartTime);

                                    if (ownedSku.contains("_6m")) {

                                        lExpTime = add6M(lStartTime);
                                    }

                                    SimpleDateFormat df_local = new SimpleDateFormat("dd/MM/yyyy");
                                    df_local.setTimeZone(TimeZone.getDefault());

                                    String mLicenceStartDate = df_local.format(lStartTime);
                                    String mLicenceExpDate = df_local.format(lExpTime);

                                    // The test SKU counts as expired on every check, so it is
                                    // consumed each time. The stored purchase set is emptied now
                                    // and rewritten from licenceSKUs at the end of the pass.
                                    if (thisTimeStamp > lExpTime || ownedSku.equals(SKU_TEST)) {
                                        // Consume expired item:
                                        sp_editor.putStringSet("bProductLicensePurchases", new HashSet<String>());
                                        sp_editor.commit();
                                        // Consumption is asynchronous; its outcome appears only as
                                        // a toast from mConsumeFinishedListener.
                                        consume(inventory, ownedSku);

                                        String msg = "The following licence expired:\n" + mPurchase.getSku() + " (" + mLicenceStartDate + " - " + mLicenceExpDate + ")";

                                        enquiryNotes += "\nexpired licence: " + ownedSku + "\nperiod: " + mLicenceStartDate + " - " + mLicenceExpDate + "\n";

                                        String lic_history = savedData.getString("lic_history", "");

                                        // History entries are separated by a blank line, and each
                                        // starts with the check date.
                                        if (!lic_history.isEmpty())
                                            lic_history += "\n\n";

                                        lic_history += df_local.format(thisTimeStamp) + ":\n" + msg + "\n";

                                        sp_editor.putString("lic_history", lic_history);
                                        sp_editor.commit();

                                        AlertDialog.Builder alert = new AlertDialog.Builder(c, R.style.MyAppCompatAlertDialogStyle);
                                        alert.setTitle("Licence Expired");
                                        alert.setMessage(msg);
                                        alert.setIcon(R.drawable.ic_info_outline_black_36dp);
                                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                            }
                                        });
                                        // Opens InAppBilling with the dialog_theme extra set to
                                        // true so the user can buy a new licence.
                                        alert.setNegativeButton("RENEW LICENCE", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                Intent i = new Intent(c, InAppBilling.class);
                                                i.putExtra("dialog_theme", true);

                                                c.startActivity(i);

                                                dialog.cancel();
                                            }
                                        });

                                        alert.show();

                                    } else {

                                        // Timed licences are stored with their expiry in
                                        // milliseconds, e.g. "aims_1y|" followed by the expiry
                                        // time.
                                        String skuTimeStamp = ownedSku + "|" + lExpTime;
                                        licenceSKUs.add(skuTimeStamp);

                                        String payLoad = mPurchase.getDeveloperPayload();

                                        // An empty developer payload is replaced with the table
                                        // text so the history names the licence.
                                        if (payLoad.isEmpty())
                                            payLoad = getPayLoad(mPurchase.getSku());

                                        String msg = "found valid licence:\n" + payLoad + "\nperiod: " + mLicenceStartDate + " - " + mLicenceExpDate + "\norderId: ";

                                        enquiryNotes += "\nvalid licence: " + ownedSku + "\nperiod: " + mLicenceStartDate + " - " + mLicenceExpDate + "\n";

                                        String lic_history = savedData.getString("lic_history", "");

                                        // The entry is skipped when the history already contains
                                        // the same payload, start date and expiry date, so
                                        // repeated checks do not append the same licence again.
                                        if (!(lic_history.contains(payLoad) && lic_history.contains(mLicenceStartDate) && lic_history.contains(mLicenceExpDate))) {

                                            if (!lic_history.isEmpty())
                                                lic_history += "\n\n";

                                            lic_history += df_local.format(thisTimeStamp) + ":\n" + msg;
                                        }

                                        sp_editor.putString("lic_history", lic_history);
                                        sp_editor.commit();
                                    }
                                }

                            } else {
                                log("Payload for " + ownedSku + " wrong: " + mLicencePayload);
                            }
                        }
                    }

                    // One leading and one trailing newline are trimmed before storing; when there
                    // are no notes the earlier sLastValidLic value is kept. It is committed with
                    // the rest below.
                    if (!enquiryNotes.isEmpty()) {

                        if (enquiryNotes.startsWith("\n"))
                            enquiryNotes = enquiryNotes.substring(1);

                        if (enquiryNotes.endsWith("\n"))
                            enquiryNotes = enquiryNotes.substring(0, enquiryNotes.length() - 1);

                        sp_editor.putString("sLastValidLic", enquiryNotes);
                    }

                    // Only the SKU part before "|" is shown, e.g. "Found purchased user
                    // licence(s):\naims_1y, tax_2021"; HashSet gives no fixed order.
                    if (!licenceSKUs.isEmpty()) {

                        for (String licenceSKU : licenceSKUs) {

                            String[] splitStr = licenceSKU.split("\\|");
                            String mSKU = splitStr[0];

                            if (licenceNames.isEmpty())
                                licenceNames += "Found purchased user licence(s):\n" + mSKU;
                            else
                                licenceNames += ", " + mSKU;
                        }
                    }

                    if (licenceNames.isEmpty())
                        licenceNames += "No valid user licence found!";

                    log(licenceNames);

                    Toast.makeText(c, licenceNames, Toast.LENGTH_LONG).show();

                    // Time of the check and the licence set are committed together, replacing any
                    // earlier set.
                    sp_editor.putLong("lProductLicenseTimeStamp", thisTimeStamp);
                    sp_editor.putStringSet("bProductLicensePurchases", licenceSKUs);

                    sp_editor.commit();

                    // The helper is disposed after every successful query, so the next
                    // InAppProductsCheck call must run setup again.
                    onDestroy();
                }
            }

            // Reached after the failure dialogs as well as after a completed pass, so the caller
            // always regains control once a query returns.
            if (mListener != null) {

                // Return flow to the calling activity:
                mListener.onLicenceCheckComplete();
            }
        }
    };

    /**
     * Does nothing when the helper has already been cleared.
     */
    void consume(Inventory inventory, String purchaseSKU) {

        if (mHelper != null)
            mHelper.consumeAsync(inventory.getPurchase(purchaseSKU), mConsumeFinishedListener);
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        // Clears the in-progress flag, then shows the result message as a toast whether
        // consumption succeeded or failed.
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (mHelper.AsyncInProgress())
                mHelper.flagEndAsync();

            if (result.isSuccess()) {

                Toast.makeText(c, result.getMessage(), Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(c, result.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Affects every instance, as the helper is static.
     */
    void onDestroy() {

        if (mHelper != null)
            mHelper.dispose();

        mHelper = null;
    }

    /**
     * Uses a Calendar in the default time zone; adding a year to 29/02 gives 28/02 of the next
     * year.
     */
    static Long add1Y(Long startTime) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        cal.add(Calendar.YEAR, 1);

        return cal.getTimeInMillis();
    }

    /**
     * Calendar.add clamps the day to the target month's length, so 31/08 plus six months gives the
     * last day of February.
     */
    static Long add6M(Long startTime) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        cal.add(Calendar.MONTH, 6);

        return cal.getTimeInMillis();
    }

    /**
     * Linear search of the parallel tables; returns null for an unknown SKU and throws
     * NullPointerException when SKU is null.
     */
    static String getPayLoad(String SKU) {

        int i = 0;

        for (String sSKU : SKUs) {

            if (SKU.equals(sSKU))
                return PAYLOADs[i];

            i++;
        }

        return null;
    }

    /**
     * Returns -1 when the SKU is not in the table.
     */
    static int getRequestCode(String SKU) {

        int i = 0;

        for (String sSKU : SKUs) {

            if (SKU.equals(sSKU))
                return REQUESTCODEs[i];

            i++;
        }

        return -1;
    }

    /**
     * Returns false for SKUs not in the table, so unknown products are handled as timed licences.
     */
    static boolean isSubscription(String SKU) {

        int i = 0;

        for (String sSKU : SKUs) {

            if (SKU.equals(sSKU))
                return SUBSCRIPTIONs[i];

            i++;
        }

        return false;
    }

    /**
     * Skips the dialog when there is no context or when an Activity_Main or Preferences context is
     * finishing, so no window is opened for an activity that is going away. An Icon of zero or
     * less shows no icon.
     */
    void Dialog_OK(String title, String msg, int Icon) {

        if (c != null) {

            if (c instanceof Activity_Main) {
                if (((Activity_Main) c).isFinishing())
                    return;

            } else if (c instanceof Preferences) {
                if (((Preferences) c).isFinishing())
                    return;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(c, R.style.MyAppCompatAlertDialogStyle);

            alert.setTitle(title);
            alert.setMessage(msg);

            if (Icon > 0)
                alert.setIcon(Icon);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.show();
        }
    }

    /**
     * Forwards to Activity_Main.writelog with this class's LOG_TAG.
     */
    public void log(String line) {

        Activity_Main.writelog(LOG_TAG, line);
    }
}
