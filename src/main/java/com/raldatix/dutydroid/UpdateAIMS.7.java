package com.raldatix.dutydroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;
import com.raldatix.dutydroid.tools.NotificationUtils;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

/**
 * Drives one AIMS portal update run through either a WebView or plain URL connections, chosen by
 * bUseUrlCon. It reports progress by broadcast, shared preferences, the home-screen widget and
 * notifications.
 */
public class UpdateAIMS {
    Context mCtx;
    SharedPreferences savedData;
    android.webkit.CookieManager cookieManager;
    java.net.CookieManager UrlConCookieManager;
    WebView mWebView;

    boolean bAutoStart;
    boolean bWidgetStart;

    long lUpdateTime;
    static String PHASE_STR = "init", ERR_STR = "";
    SharedPreferences.Editor sp_editor;

    CountDownTimer cdtWebViewReaction = null;

    NotificationUtils mNotificationUtils = null;

    boolean bUseUrlCon = false;
    boolean bLiveUpdate = false;

    String sAirline = "";
    String sBaseURL = "";
    String sPortalURL = "";
    String sAIMSver = "n/a";
    String sAimsVersionDate = "n/a";
    int iProgress = 0;
    boolean bChangesText;
    boolean bNotifBtn;
    boolean bNotifBtnChecked;

    boolean bChanges;
    boolean bConfirmChanges;

    boolean bPortalChecked;

    String bWvFinishedButIsNot = null;
    int iWvProgress = -1;
    String sCurURL = "";

    String portal_html = null;

    Map<String, String> MsForefrontHeader = null;

    boolean bUserRev1s = false;

    /**
     * With odds of 1 in 7 this sets a randomly chosen error text through SetErr and returns true.
     * Otherwise it returns false and leaves the error state alone.
     */
    boolean randError() {
        SendProgress("checking main page..", 45, "working");
        Random rand = new Random();
        int int_random = rand.nextInt(7);

        if (int_random == 0) {
            List<String> lsErrs = new ArrayList<>();
            lsErrs.add("Unsupported support library found not missing.");
            lsErrs.add("Some (un)expect(ed) error(s) occured (not) to be expected.");
            lsErrs.add("No error found.");
            lsErrs.add("Unable: Not possible.");
            lsErrs.add("Some sort of known error occured.");
            lsErrs.add("Leaked out duty array index inside out of bounds");
            lsErrs.add("Missing version state of mana data");
            lsErrs.add("Couldn't find duty interface mojo ");
            lsErrs.add("Caught unknown Pikatchu parser exception(s)");
            lsErrs.add("Unable to reconvert: encoded data already not there");
            lsErrs.add("Error 0E:C007528\nPlease Press CTRL+ALT+DEL to restart.");

            SetErr(lsErrs.get(rand.nextInt(lsErrs.size())));

            return true;
        } else
            return false;
    }

    /**
     * In URL connection mode there is no page load to stop, so this does nothing.
     */
    void WebViewStop() {
        if (!bUseUrlCon) {
            // WebView calls are posted to the main looper because a WebView may only be touched on
            // the thread it was created on.
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // The reaction timer is cancelled first so it cannot fire for a load that is
                    // being abandoned.
                    if (cdtWebViewReaction != null)
                        cdtWebViewReaction.cancel();
                    mWebView.stopLoading();
                    mWebView.loadUrl("about:blank");
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    void WebViewLoad(final String url) {
        if (bUseUrlCon) {
            // A single parameter means a plain GET. WebViewPost passes two parameters, URL and
            // body.
            String[] mURLs = {url};
            new RunHttpsURLConnection().execute(mURLs);
        } else {
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override public void run() { mWebView.loadUrl(url); }
            };
            mainHandler.post(myRunnable);
        }
    }

    void WebViewLoadWithHeader(final String url) {
        // Without the header no request is sent in either mode; the run ends in the error set
        // here.
        if (MsForefrontHeader==null) {
            SetErr("Forefront Authentication Header is NULL!"); return;
        } else if (bUseUrlCon) {
            String[] mURLs = {url};
            new RunHttpsURLConnection().execute(mURLs);
        } else {
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override public void run() { mWebView.loadUrl(url, MsForefrontHeader); }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * This reloads through the WebView even when bUseUrlCon is set.
     */
    void WebViewReload() {
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override public void run() {
                if (cdtWebViewReaction != null)
                    cdtWebViewReaction.cancel();
                mWebView.stopLoading();
                mWebView.reload();
            }
        };
        mainHandler.post(myRunnable);
    }

    void WebViewPost(final String url, final String postData) {
        if (bUseUrlCon) {
            String[] params = {url, postData};
            new RunHttpsURLConnection().execute(params);
        } else {
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override public void run() {
                    // The form body is sent as UTF-8 bytes; any load still running is stopped
                    // before the POST.
                    byte[] post = EncodingUtils.getBytes(postData, "utf-8");
                    mWebView.stopLoading();
                    mWebView.postUrl(url, post);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    void setHelloWebView() {
        android.os.Handler mainHandler = new android.os.Handler(mCtx.getApplicationContext().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override public void run() {
                mWebView.setWebViewClient(new HelloWebViewClient());
            }
        };
        mainHandler.post(myRunnable);
    }

    void logCookies() {
        log("--- COOKIES ---");
        // Cookies are looked up for the current URL if there is one, else the base URL, else the
        // portal URL.
        String sCookieURL = (sBaseURL == null || sBaseURL.isEmpty()) ? sPortalURL : sBaseURL;
        sCookieURL = (sCurURL == null || sCurURL.isEmpty()) ? sCookieURL : sCurURL;
        String cookiesString = cookieManager.getCookie(sCookieURL);
        log("(webview cookies ("+sCookieURL+"))");
        if (cookiesString!=null) log(cookiesString);

        List<java.net.HttpCookie> ucCookies = UrlConCookieManager.getCookieStore().getCookies();
        log("(java.net cookies)");
        for (java.net.HttpCookie HCookie: ucCookies)
            log("cookie: "+HCookie.toString());
        log("--- --- --- ---");
    }

    public static String readStream(InputStream is, String enccharsetname) throws IOException {
        // A null or empty charset name falls back to UTF-8. An unknown name makes Charset.forName
        // throw.
        enccharsetname = ((enccharsetname==null || enccharsetname.isEmpty()) ? "UTF-8" : enccharsetname);

        // Read response using the given encoding (UTF-8 by default)
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName(enccharsetname)));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine drops line terminators, so the lines are joined with nothing between them.
        while ((line = reader.readLine()) != null)
            sb.append(line);

        reader.close();
        return sb.toString();
    }

    /**
     * Called once a page is taken as fully loaded. It cancels the reaction timer, clears the
     * pending marker and asks the page for its HTML.
     */
    void onPageReallyFinished() {
        log("wvClient - onPageReallyFinished: "+sCurURL + " ("+iWvProgress+")");
        if(cdtWebViewReaction != null) cdtWebViewReaction.cancel();
        bWvFinishedButIsNot = null;

        List<java.net.HttpCookie> ucCookies = UrlConCookieManager.getCookieStore().getCookies();

        try {
            URL urlObj = new URL(sCurURL);
            String protocol = urlObj.getProtocol();
            String host = urlObj.getHost();
            String baseUrl = protocol+"://"+host;
            log("Cookies: "+cookieManager.getCookie(baseUrl));
        } catch (MalformedURLException e) {e.printStackTrace();}

        // hand the page HTML to the JS interface once the document is complete
        String js = "";

        // Both branches report through window.jsUpdate.getHTML. An incomplete document sends the
        // text "DocLoadedIncomplete " plus its location, so the receiver has to recognise that
        // prefix.
        js += "if(document.readyState=='complete') {";
        js +=    "doc = document.getElementsByTagName('html')[0];";
            js +=    "if(doc!=null) {";
            js += "docHTML=doc.innerHTML;";
                js +=    "if (docHTML!=null) {";
                    // The captured markup is wrapped in head tags, not the original html element.
                    js += "window.jsUpdate.getHTML('<head>'"+" + document.getElementsByTagName('html')[0].innerHTML + '</head>');";
                    js +=    "} else {";
                js += "window.jsUpdate.jsError('document not ready: docHTML==null');";
            js += "}";
            js +=    "} else {";
                js += "window.jsUpdate.jsError('document not ready: doc==null\\nreadyState: ' + document.readyState + '\\nlocation: ' + document.location);";
            js += "}";
        js +=    "} else {";
            js += "window.jsUpdate.getHTML('DocLoadedIncomplete ' + document.location);";
        js += "}";

        // Once the phase is "cancelled", no further script is injected.
        if(!PHASE_STR.equals("cancelled"))
            mWebView.loadUrl(StaticTools.jsFunction(js));
        else
            log("wvClient - onPageReallyFinished: cancelled, so I do nothing.");
    }

    /**
     * Every instance of the widget gets the same clock-stamped text. An empty status, or one
     * containing "finished", hides the status line.
     */
    private void setWidgetStatus(String status) {
        final long CurTime = new Date().getTime();
        String WidgetClock = TimeTools.Long2Time(CurTime, TimeTools.outputTimeZone);
        String widgetText = WidgetClock+": "+status;

        ComponentName thisWidget = new ComponentName(mCtx.getPackageName(), WidgetProvider.class.getName());
        android.appwidget.AppWidgetManager appWidgetManager = android.appwidget.AppWidgetManager.getInstance(mCtx);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(mCtx.getPackageName(), R.layout.widget_layout);
            remoteViews.setTextViewText(R.id.tvWidgetStatus, widgetText);
            if(status.isEmpty() || status.contains("finished")) // nothing in progress, hide status
                remoteViews.setViewVisibility(R.id.tvWidgetStatus, View.GONE);
            else
                remoteViews.setViewVisibility(R.id.tvWidgetStatus, View.VISIBLE);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    private void updateWidget() {
        setWidgetStatus("update finished");
        StaticTools.refreshWidget(mCtx);
    }

    void checkAimsPortalMainPage(String html) {
        // The page is lowercased here, so every text check below and the crew name all work on
        // lowercase text.
        portal_html = html.toLowerCase();
        bPortalChecked = true;

        //enable notifications for changes:
        if((portal_html.contains("you have changes")
                || portal_html.contains("you have roster changes")
                || (portal_html.contains("changes") && !portal_html.contains("acknowledge your pre-cancel changes"))) ) {
            log("found 'you have changes..' text on main page");
            bChangesText = true;
            SendNotifications(0);
        }

        if(portal_html.contains("new message(s)")) {
            log("found 'new messaged..' text on main page");
            SendNotifications(2);
        }
        if(portal_html.contains("published")) {
            log("found 'published..' text on main page");
            SendNotifications(3);
        }
        // Only matches these phrases as the start of a trim(" call in the page source. The
        // literals are lowercased to match portal_html.
        if(portal_html.contains("trim(\""+"You must acknowledge message before proceeding".toLowerCase())
                || portal_html.contains("trim(\""+"please acknowledge your notifications prior being able to view your next duty".toLowerCase()))
        {
            SendNotifications(4);
        }

        // getting name, using Pattern&Matcher as we don't have DOM anymore
        Matcher mat1 = Pattern.compile("<td.*?id=\"crew_name\".*?>(.*?)</td>").matcher(portal_html);
        if (mat1.find()) {
            // The whole match, td tags included, goes through Html.fromHtml, which drops the
            // markup and leaves the lowercase name text.
            String cn = Html.fromHtml(mat1.group()).toString().trim();
            sp_editor.putString("crew_name", cn).apply();
            // flag a fixed set of crew members
            if (cn.contains("anton") && cn.contains("veller") || cn.contains("bruno") && cn.contains("kestrel")
                    || cn.contains("carim") && cn.contains("dalton")
                    || cn.contains("darren") && cn.contains("foley")
                    || cn.contains("emil") && cn.contains("garner") || cn.contains("fabio") && cn.contains("hollis")
                    || cn.contains("gregor") && cn.contains("ivers")
                    || cn.contains("henrik") && cn.contains("jansen")
                    || cn.contains("ivan") && cn.contains("ivers") || cn.contains("jonas") && cn.contains("kerr")
                    || cn.contains("kasper") && cn.contains("lund")
                    || cn.contains("lorenz") && cn.contains("moody")) {
                // Set only when the lowercased name holds both parts of one of the listed pairs.
                bUserRev1s = true;
                log("portal main page loaded " + cn);
            }
        }
    }

    /**
     * kind 0 is changes, 2 new messages, 3 new roster period and 4 messages awaiting
     * acknowledgement. Other values do nothing.
     */
    void SendNotifications(int kind)
    {
        boolean bWarningPos = true, bMsgsPos = false, bRosterPos = false;

        // Without saved preferences, change notifications stay on and message and roster
        // notifications stay off.
        if (savedData != null) {
            bWarningPos = savedData.getBoolean("changesnotifi_enabled", true);
            bMsgsPos = savedData.getBoolean("msgsnotifi_enabled", false);
            bRosterPos = savedData.getBoolean("newrosterperiodnotifi_enabled", false);
        }

        // Change handling is skipped entirely when bConfirmChanges is set.
        if(kind==0 && !bConfirmChanges)
        {
            List<String> lsSpecialAirlines = new ArrayList<String>(Arrays.asList(Activity_Main.ICAO_ATLASAIR, Activity_Main.ICAO_DHL_MFA, Activity_Main.ICAO_DHL_EAT, Activity_Main.ICAO_DHL_AIR_UK, Activity_Main.ICAO_DHL_IA_ME));

            String ChangesNotifText = "";
            String additionalNotifText = "";
            if(bChangesText && !bNotifBtn) {
                if (bNotifBtnChecked) ChangesNotifText = "(note: no confirm button found)";
                else ChangesNotifText = "(portal text detected)";
            } else if(bNotifBtn && !bChangesText)
                ChangesNotifText = "(confirm button detected)";

            // For the listed airlines, confirmation is enabled only when both the portal text and
            // the confirm button were found.
            if(lsSpecialAirlines.contains(sAirline)) {
                if(bChangesText && bNotifBtn) {
                    log("special airline: found changes text and notif button, so enabling changes confirmation!");
                    sp_editor.putBoolean("bChanges", true).commit();
                    additionalNotifText = "confirmation of schedule changed via DutyDroid app possible";
                } else if(bChangesText) {
                    log("special airline: found changes text only, missing confirmation button..");
                    additionalNotifText = "special airline: no confirmation of schedule changes via DutyDroid possible due to missing acknowledgement button in the AIMS e-crew portal";
                } else
                    log("special airline: found change only by one method yet..");
            } else {
                if(!bNotifBtn){
                    if(bUseUrlCon)
                        additionalNotifText = "no confirmation of schedule changes via DutyDroid possible while using New Connection Method";
                    else
                        additionalNotifText = "no confirmation of schedule changes via DutyDroid possible due to missing acknowledgement button in the AIMS e-crew portal";
                } else {
                    log("enabling changes confirmation!");
                    sp_editor.putBoolean("bChanges", true).commit();
                    additionalNotifText = "confirmation of schedule changed via DutyDroid app possible";
                }
            }

            log("changes notif content: " + ChangesNotifText);
            log("changes notif info: " + additionalNotifText);

            // The listed airlines are notified only when the portal text was seen. The bChanges
            // field keeps the "you have changes" progress to once per instance.
            if(!lsSpecialAirlines.contains(sAirline)||bChangesText)
            {
                if(!bChanges) {
                    bChanges = true;
                    SendProgress("you have changes..", "changes");
                }

                if(bWarningPos) mNotificationUtils.putChangesNotification(ChangesNotifText);
            }

        } else if(kind==2) {
            SendProgress("You have new messages..", "messages");
            if(bMsgsPos) mNotificationUtils.putNewMessagesNotification();
        } else if(kind==3) {
            SendProgress("New roster period published..", "new roster perios");
            if(bRosterPos) mNotificationUtils.putNewRosterPeriodNotification();
        } else if (kind==4) {
            SendProgress("Please acknowledge message(s)..", "must acknowledge new messages");
            // The acknowledgement notice uses the messages setting, not a separate one.
            if(bMsgsPos)
                mNotificationUtils.putPleaseAcknowledgeMessagesNotification();
        }
    }

    /**
     * Keeps the last progress percentage and only changes the message and status.
     */
    private void SendProgress(String progressMsg, String sService_status) {
        SendProgress(progressMsg, iProgress, sService_status);
    }

    private void SendProgress(String progressMsg, int progress, String sService_status) {
        iProgress = progress;
        Intent intent = new Intent("com.raldatix.dutydroid.updateservicereceiverAIMS");
        intent.putExtra("progressmsg", progressMsg);
        // The same values go to preferences and the broadcast, with progress_published reset to
        // false. commit writes synchronously, so the preferences are already stored when the
        // broadcast goes out.
        sp_editor.putString("progressmsg", progressMsg);
        intent.putExtra("progress", iProgress);
        sp_editor.putInt("progress", iProgress);
        intent.putExtra("service_status", sService_status);
        sp_editor.putString("service_status", sService_status);
        sp_editor.putLong("lProgressTime", new Date().getTime());
        sp_editor.putBoolean("progress_published", false);
        sp_editor.commit();
        mCtx.sendBroadcast(intent);

        // "finished" refreshes the whole widget. "error" hides the status line. Anything else
        // shows the message with its percentage.
        if(sService_status.equals("finished"))
            updateWidget();
        else if(sService_status.equals("error"))
            setWidgetStatus("");
        else
            setWidgetStatus(progressMsg+" ("+iProgress+"%)");

        mNotificationUtils.putUpdateProgressNotification(progressMsg, iProgress);

        // The status log is kept only for auto or widget starts, and only for finished, cancelled
        // or error.
        if(bAutoStart||bWidgetStart) {
            String sNotifText = "";
            if(sService_status.equals("finished"))
                sNotifText = "update: ..finished successful!";
            else if(sService_status.equals("cancelled"))
                sNotifText = "<font color=\"yellow\">update: ..cancelled by Android OS (phase: "+PHASE_STR+")</font><br>&nbsp;";
            else if(sService_status.equals("error")){
                sNotifText = "<font color=\"red\">update: Error: </font><br>&nbsp;"+progressMsg;
                mNotificationUtils.putUpdateErrrorNotification(progressMsg);
            }

            if(!sNotifText.isEmpty()) {
                StaticTools.SaveAutoUpdateStatusLog(sNotifText, mCtx);
                StaticTools.DumpoldAutoUpdateStatusLogEntries(mCtx);//cleanups
                log(sNotifText);
            }
        }

        // Counters and analytics are handled only for the terminal statuses finished, cancelled
        // and error.
        if(sService_status.equals("finished") || sService_status.equals("cancelled") || sService_status.equals("error")) {
            int iUpdateRuns = savedData.getInt("iUpdateRuns",0);
            int iUpdateSuccess = savedData.getInt("iUpdateSuccess",0);
            int iUpdateFails = savedData.getInt("iUpdateFails",0);
            int iUpdatesSinceLastErrror = savedData.getInt("iUpdatesSinceLastErrror",0);

            if(sService_status.equals("finished") || sService_status.equals("cancelled"))
                iUpdateFails--;
            if(sService_status.equals("finished")) {
                iUpdateSuccess++;
                iUpdatesSinceLastErrror++;
            }
            if(sService_status.equals("error"))
                iUpdatesSinceLastErrror = 0;

            sp_editor.putInt("iUpdateRuns", iUpdateRuns);
            sp_editor.putInt("iUpdateSuccess", iUpdateSuccess);
            sp_editor.putInt("iUpdateFails", iUpdateFails);
            sp_editor.putInt("iUpdatesSinceLastErrror", iUpdatesSinceLastErrror);
            sp_editor.commit();

            // Auto start wins over widget start when both flags are set.
            final String initiation = bAutoStart ? "auto" : bWidgetStart ? "widget" : "manual";
            long CurTime = new Date().getTime();
            final long lDuration = CurTime - lUpdateTime;
            boolean bLicenseCheckOK= savedData.getBoolean("bLicenseCheckOK", false);

            Bundle bundle = new Bundle();
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCtx);
            bundle.putString("EV_AIRLINE", sAirline);
            bundle.putString("EV_STATUS", sService_status);
            bundle.putString("EV_INITIATION", initiation);
            bundle.putBoolean("EV_NEWCON", bUseUrlCon);
            bundle.putBoolean("EV_LIVEUPD", bLiveUpdate);

            bundle.putString("EV_AIMS_VERSION", sAIMSver+sAimsVersionDate);
            int iDuration2Dump = 5;
            // Durations over 5 minutes are capped at 5; shorter ones round up to whole minutes.
            // For example, 90 s gives ceil(1.5) = 2, reported as "<=120s".
            int iEV_DURATION_minutes = lDuration > iDuration2Dump*60*1000 ? iDuration2Dump : (int)Math.ceil(lDuration / 60000.0);
            if(iEV_DURATION_minutes > iDuration2Dump)
                bundle.putString("DURATION60", ">"+iEV_DURATION_minutes*60+"s");
            else
                bundle.putString("DURATION60", "<="+iEV_DURATION_minutes*60+"s");
            // The exact duration in milliseconds is sent only for runs shorter than 5 minutes.
            if(lDuration < iDuration2Dump*60000)
                bundle.putLong("DURATION", lDuration);
            int iUpdateSuccess2Dump = 100;
            // Counts are sent rounded up to a bucket. For example, 250 successes give ceil(2.5) =
            // 3, sent as "<=300". Likewise 23 runs since the last error give "<=30", and 0 gives
            // "<=0".
            int iUpdateSuccessDump = (int)Math.ceil((double)iUpdateSuccess / iUpdateSuccess2Dump);
            int iUpdatesSinceLastErrror2Dump = 10;
            int iUpdatesSinceLastErrrorDump = (int)Math.ceil((double)iUpdatesSinceLastErrror / iUpdatesSinceLastErrror2Dump);
            bundle.putString("iUpdateSuccess", "<="+iUpdateSuccessDump * iUpdateSuccess2Dump);
            bundle.putString("iUpdatesSinceLastErrror", "<="+iUpdatesSinceLastErrrorDump * iUpdatesSinceLastErrror2Dump);
            mFirebaseAnalytics.logEvent("UpdComplete_AIMS", bundle);
            // The same bundle is also logged under an event name that includes the airline code.
            mFirebaseAnalytics.logEvent("UpdComplete_" + sAirline, bundle);

            if(sService_status.equals("error")) {
                // ERROR_MSG is added after the general events are logged, so only UpdError_AIMS
                // carries it. Texts over 100 characters are cut to 98 plus "..", which is 100 in
                // total.
                bundle.putString("ERROR_MSG", ERR_STR.length()>100 ? ERR_STR.substring(0,98)+".." : ERR_STR);
                mFirebaseAnalytics.logEvent("UpdError_AIMS", bundle);
            } else if(sService_status.equals("finished")){
                mFirebaseAnalytics.logEvent("UpdSuccess_AIMS", bundle);
            }
        }
    }

}
