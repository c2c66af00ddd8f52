package com.raldatix.dutydroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.webkit.WebView;
import com.raldatix.dutydroid.tools.StaticTools;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives a WebView through portal login and schedule retrieval as a state machine. PHASE_STR names
 * the current step, and each page load re-enters the matching handler.
 */
public class UpdateAIMS {

    /**
     * Static, so every instance shares one phase. Branches compare exact strings, so a misspelt
     * phase name matches nothing.
     */
    static String PHASE_STR = "init";
    WebView mWebView;

    boolean bUseUrlCon             = false;
    boolean bQtrLoadRosterPdf      = true;
    boolean bQtrLoadEventDetails   = true;

    String sTokenCode;
    String sCal1_utc;
    String sDays;

    String sPortalID = "";
    String sPortalPassword = "";
    String sAirline = "";
    String sBaseURL = "";
    String sPageType = "";
    String sPortalURL = "";

    boolean cancelled = false;

    boolean bEzyPortalLoginSubmitted;
    boolean bEzyRoleDialogSubmitted;
    boolean bEzyPortalForceLoaded;

    private final BroadcastReceiver receiver;

    boolean bLoginPost_QTR;
    boolean bNavMyRoster_QTR;
    boolean bLoadDetailsInjected_QTR;
    String sPassCode;

    Context mCtx;


    /**
     * Starts the action for the current phase. A phase not listed here does nothing and reports no
     * error.
     */
    void ewgSetNextPhase()
    {
        log("ewgSetNextPhase: " + PHASE_STR);


        if (PHASE_STR.equals("load_airline_portal"))
        {
            SendProgress("loading flyBase login..",5,"working");
            WebViewLoad(sPortalURL);
        }
        else if (PHASE_STR.equals("login_airline_portal"))
        {
            SendProgress("flyBase login..",10,"working");

            String js = "";

            StaticTools.obfuscate2 oApWd = new StaticTools.obfuscate2(mCtx);
            String sApWd = oApWd.decrypt(sPortalPassword);
            // An empty stored password ignores whatever decrypt returned and uses an empty one.
            if (sPortalPassword.isEmpty()) sApWd = "";
            String sApWdEnc = StaticTools.formatJsCharAndUrlEncode(sApWd);
            // The encoder changes the text only when characters need escaping. A difference only
            // logs a warning, and login continues.
            if (!sApWdEnc.equals(sApWd)) log("caution: password contains control characters!");
            if (sPortalPassword == null) sPortalPassword = "";

            String user_id = sPortalID + "@eurowings-group.com";
            String user_pw = sPortalPassword + sTokenCode;
            String sPortalLoginUrl = sPortalURL + "/my.policy";

            String sLoginPostData = "username=" + user_id + "&password=" + user_pw + "&vhost=standard";

            js += "etUsername = document.getElementById('input_1');";
            js += "etPassword = document.getElementById('"+"input_2"+"');";
            js += "form       = document.getElementById('auth_form');";

            js += "if (etUsername == null || etPassword == null || form == null) {";
            js += "window.jsUpdate.jsError('failed to find required input elements on extranet login page');";
            js += "window.jsUpdate.jsError('etUsername=' + (etUsername!=null) + ' etPassword=' + (etPassword!=null) + ' form=' + (form!=null));";
            js += "} else {";
            js += "etUsername.value = '"+user_id+"';";
            js += "etPassword.value = '"+user_pw+"';";
            js += "form.submit();";
            js += "console.log('form submitted!');";
            js += "}";

            String sJsFunctionName = "jsExtranetLogin";
            String sLoginPageIdentify = "input_1";
            String sLoginPageErr = "window.jsUpdate.jsError('failed to load extranet login');";
            int iMaxLoops = 10;
            int iInterval = 250;

            // Runs the login script only once element input_1 exists. It checks up to 10 times at
            // 250 ms (about 2.5 s) before reporting sLoginPageErr.
            js = StaticTools.jsWaitForElement(sJsFunctionName, js, sLoginPageErr, sLoginPageIdentify, iMaxLoops, iInterval);

            // The default false fills and submits the page's own form. True posts the fields
            // directly instead.
            if (bUseUrlCon)
            {
                log("sending " + sAirline + " login post..");
                WebViewPost(sPortalLoginUrl, sLoginPostData);
            }
            else
            {
                log("doing " + sAirline + " jsLogin");
                WebViewLoad(StaticTools.jsFunction(js));
            }
        }

        else if (PHASE_STR.equals("PHASE_LOAD_NETLINE"))
        {

            log("moving to Netline..");
            SendProgress("navigating Netline..",20,"working");

            String sNetlineUrl = sBaseURL + "/ws1/SingleSignOnWs/api/crewlink/getredirect";

            log("loading netline url: " + sNetlineUrl);
            WebViewLoad(sNetlineUrl);
        }
        else if (PHASE_STR.equals("PHASE_NETLINE_CLICK_DUTY_PLAN"))
        {
            log("click DutyPlan..");
            SendProgress("click DutyPlan..",30,"working");

            String js = "";

            //-- first try to generate report..
            String sSelGenerateReport = "selectBtn";
            int iMaxLoops = 10;
            int iInterval = 250;

            String js_generate_report = "";
            js_generate_report += "etBeginDate = document.getElementsByName('beginDate')[0];";
            js_generate_report += "etEndDate = document.getElementsByName('endDate')[0];";
            js_generate_report += "bGenerateReport = document.getElementById('"+sSelGenerateReport+"');";
            js_generate_report += "if (etBeginDate!=null && etEndDate!=null && bGenerateReport!=null) {";
            js_generate_report += "bGenerateReport.click();";
            js_generate_report += "} else {";
            js_generate_report += "window.jsUpdate.jsError('could not find required netline elements to generate report');";
            js_generate_report += "}";

            // Waits for the report button the same way: up to 10 checks at 250 ms each.
            js_generate_report = StaticTools.jsWaitForElement("jsGenerateReport", js_generate_report,  "window.jsUpdate.jsError('failed to find Generate Report button');", sSelGenerateReport, iMaxLoops, iInterval);

            //-- according to input redirect page to click DutyPlan button
            String sSel = "menuBtn-normal";
            // Takes the second element with this class. An out-of-range index yields undefined,
            // which the loose != null check also rejects.
            js += "menuBtn = document.getElementsByClassName('"+sSel+"')[1];";
            js += "if (menuBtn!=null) {";
            js += "menuBtn.click();";
            // Nested inside the click branch, so the report wait starts only after DutyPlan was
            // clicked.
            js += js_generate_report;
            js += "} else {";
            js += "window.jsUpdate.jsError('failed to find DutyPlan button');";
            js += "}";

            WebViewLoad(StaticTools.jsFunction(js));
        }
        else if (PHASE_STR.equals("request_schedule"))
        {
            log("requesting netline schedule..");
            SendProgress("requesting schedule..",30,"working");
            String sendData = "crewlinkService=individualDutyPlan";
            sendData += "&crewlinkOperation=makeReport";
            sendData += "&beginDate="+"09Jul20";
            sendData += "&endDate="+"31Jul20";
            String postUrl = sBaseURL + "/crewlink/clApp?crewlinkService=individualDutyPlan&crewlinkOperation=default&crewlinkSourcePage=spCrew";
            WebViewPost(postUrl,sendData);
        }
    }


    /**
     * Clears the per-attempt flags before setting the phase, so an earlier attempt cannot block
     * this login.
     */
    private void ezylogin()
    {
        bEzyPortalLoginSubmitted = false;
        bEzyRoleDialogSubmitted = false;
        bEzyPortalForceLoaded = false;
        PHASE_STR = ("login_airline_portal");
        WebViewLoad(sPortalURL);
    }



    /**
     * Called for each loaded page with its URL and HTML. It first classifies the page, then acts
     * on the page type and current phase.
     */
    void qatar_continue(String sUrl, String sHtml)
    {

        log("qatar continue..");

        // Error checks come first, so an error page that also contains login fields is treated as
        // an error. sPageType is a field and is not reset, so a page matching no test keeps the
        // previous page's type.
        if (sUrl.contains("&error="))
        {
            sPageType = "HTML_QTR_ERR";
        }

        else if (sHtml.contains("HTTP Status 500"))
        {
            sPageType = "HTML_QTR_ERR_HTTP500";
        }

        else if (sHtml.contains("id=\"loginUser\""))
        {
            sPageType = "HTML_QTR_PORTAL_LOGIN";
        }

        else if (sHtml.contains("id=\"otptxt\""))
        {
            sPageType = "HTML_QTR_OTP_LOGIN";
        }

        else if (sHtml.contains("id=\"loginUser\""))
        {
            sPageType = "HTML_QTR_PORTAL_LOGIN";
        }

        // Reorders a/b/c into c-b-a for loadEvents. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and this runs even when cancelled.
        String[] sDateEx = sCal1_utc.split("/");
        String sCalDate =  sDateEx[2] + "-" + sDateEx[1] + "-" + sDateEx[0];

        if (cancelled)
        {
            log("qatar_continue: CANCELLED");
        }

        else if (sPageType.equals("HTML_QTR_ERR"))
        {
            String sErr;

            // The reluctant prefix finds the first &error= parameter. Group 1 stops at the next
            // '&' and is still form-encoded.
            Pattern pattern = Pattern.compile(".*?&error=([^&]*)");
            Matcher matcher = pattern.matcher(sUrl);
            if (matcher.find())
            {
                sErr = "Login failed:\n\n" + matcher.group(1);
            }
            else
            {
                sErr = "login error";
            }

            //-- check for common issues..
            if (sErr.toLowerCase().contains("invalid+session"))
            {
                sErr += "\n\nDutyDroid is clearing existing cookie data now which might help to avoid this login issue.\nPlease retry a schedule update.";
                StaticTools.clearCookies(mCtx);
            }

            SetErr(sErr);
        }

        else if (sPageType.equals("HTML_QTR_ERR_HTTP500"))
        {
            // Dropping cookies forces a fresh session on the next attempt.
            StaticTools.clearCookies(mCtx);
            SetErr("HTTP Status 500\n\na server error occured. DutyDroid cleared existing session cookies. Please retry.");
        }

        else if (PHASE_STR.equals("load_airline_portal"))
        {
            if (sPageType.equals("HTML_QTR_PORTAL_LOGIN"))
            {
                log("Qatar creconnect login loded");

                if (sHtml.toLowerCase().contains("incorrect user name"))
                {
                    SetErr("crewconnect login: incorrect user name and/or password");
                }
                else if (bLoginPost_QTR)
                {
                    SetErr("login post already send");
                }
                else
                {
                    SendProgress("portal login..",10,"working");

                    StaticTools.obfuscate2 o = new StaticTools.obfuscate2(mCtx);
                    String sPasswordPlain = o.decrypt(sPortalPassword);
                    String sPasswordEnc = StaticTools.formatJsCharAndUrlEncode(sPasswordPlain);
                    if (!sPasswordEnc.equals(sPasswordPlain)) log("caution: password contains control characters!");

                    String js = "";

                    js += "window.jsUpdate.jsLog('jsQtrLogin..');";
                    js += "etUsername = document.getElementById('"+"loginUser"+"');";
                    js += "etPassword = document.getElementById('password');";
                    js += "bLogin = document.getElementById('login');";
                    js += "if (etUsername!=null && etPassword!=null && bLogin!=null) {";
                    js += "window.jsUpdate.jsLog('found required input fields');";
                    js += "etUsername.value='"+sPortalID+"';";
                    js += "etPassword.value='"+sPasswordEnc+"';";
                    js += "document.forms[0].submit();";
                    js += "} else {";
                    js += "window.jsUpdate.jsError('could not find all required login elements on login webpage');";
                    js += "};";

                    // Set before loading, so the page that results from the submit is handled as
                    // the post-login step.
                    PHASE_STR = ("qatar login");
                    bLoginPost_QTR = true;
                    WebViewLoad(StaticTools.jsFunction(js));
                }
            }

            else if (sPageType.equals("HTML_QTR_OTP_LOGIN"))
            {
                //-- password login already done, passcode page is shown..
                PHASE_STR = ("qatar login");
                // Re-enters at once with the same page under the new phase. That branch registers
                // for the passcode.
                qatar_continue(sUrl, sHtml);
            }

            else if (sUrl.contains("https://tops.qatarairways.com.qa/crewconnect/userHome"))
            {
                //-- user seems to be logged in already..
                log("already logged in.");
                // Re-enters with the same page so the home-page branch starts the roster script.
                PHASE_STR = ("qatar_login_successful");
                qatar_continue(sUrl, sHtml);
            }
            else
            {
                SetErr("unknown page loaded (Phase: " + PHASE_STR +")\nUrl: " + sUrl);
            }
        }
        else if (PHASE_STR.equals("qatar login"))
        {
            if (sPageType.equals("HTML_QTR_OTP_LOGIN"))
            {
                // Listens for the passcode entered in the app, then broadcasts that one is
                // required.
                mCtx.registerReceiver(receiver, new IntentFilter("com.raldatix.dutydroid.mfa_code_entered_broadcast"));
                Intent is = new Intent("com.raldatix.dutydroid.updateservicereceiverAIMS");
                is.putExtra("com.raldatix.dutydroid.mfa_code_required", true);
                mCtx.sendBroadcast(is);


                PHASE_STR = ("wait4mfa_qtr");
                SendProgress("waiting for Passcode..",10,"working");
            }
            else
            {
                SetErr("unknown page loaded (Phase: " + PHASE_STR +")\nUrl: " + sUrl);
            }
        }
        else if (PHASE_STR.equals("wait4mfa_qtr"))
        {
            // The receiver is removed on the first page load in this phase, whether or not a
            // passcode has arrived.
            if (receiver != null) mCtx.unregisterReceiver(receiver);

            // With a null or empty passcode nothing is submitted and the phase stays unchanged.
            if (sPassCode != null && !sPassCode.isEmpty())
            {
                String js = "";

                js += "window.jsUpdate.jsLog('jsQtrPasscode..');";
                js += "etPasscode = document.getElementById('"+"otptxt"+"');";
                js += "bLogin = document.getElementById('otpToken');";
                js += "if (etPasscode!=null && bLogin!=null) {";
                js += "window.jsUpdate.jsLog('found required input fields');";
                js += "etPasscode.value='"+sPassCode+"';";
                js += "document.forms[0].submit();";
                js += "} else {";
                js += "window.jsUpdate.jsError('could not find required passcode login elements on login webpage');";
                js += "};";


                // Advanced before submitting, so the resulting page is checked as the
                // post-passcode result.
                PHASE_STR = ("qatar_login_successful");
                mWebView.loadUrl(StaticTools.jsFunction(js));

            }
        }
        else if (PHASE_STR.equals("qatar_login_successful"))
        {
            // Reaching a login or passcode page again after the passcode counts as a failed
            // passcode login.
            if (sPageType.equals("HTML_QTR_PORTAL_LOGIN") || sPageType.equals("HTML_QTR_OTP_LOGIN"))
            {
                SetErr("Error during 2-FA Passcode login.");
            }
            else if (sUrl.equals("https://tops.qatarairways.com.qa/crewconnect/userHome") || sUrl.equals("https://tops.qatarairways.com.qa/crewconnect/userHome?a=app") )
            {
                log("Qatar crewconnect home");

                String js = "";
                SendProgress("wating for complete loading..",30,"working");

                // Set on first injection, so later loads of the home page do not inject the script
                // twice.
                if (bNavMyRoster_QTR)
                {
                    log("## js already injected! ##");
                }
                else
                {
                    bNavMyRoster_QTR = true;

                    try
                    {
                        InputStream is = mCtx.getAssets().open("js/JsInjectQTR.js");
                        byte[] buffer = new byte[is.available()];
                        is.read(buffer);
                        is.close();

                        // Base64 keeps quotes and line breaks in the asset out of the
                        // single-quoted JS string. The page decodes it again with atob.
                        String sPayload = Base64.encodeToString(buffer,Base64.NO_WRAP);

                        js += ("function waitMainPageLoaded() {");
                        js += ("  let iInterval = 500;");
                        // Polls every 500 ms up to 60 times, about 30 s, before reporting a
                        // timeout.
                        js += ("  let iMaxLoops = 60;");
                        js += ("  let iLoop = 0;");

                        js += ("  function pageLoadedLoop() {");
                        js += ("      iLoop++;");

                        //-- check for spinner1
                        js += ("      let state1 = jQuery('#spinnerCustomRoster').css('display');");
                        //-- check for spinner2
                        js += ("      let state2 = jQuery('#spinnerCustomRoster').css('display');");

                        js += ("      if (iLoop > iMaxLoops) {");
                        js += ("          window.clearInterval(loadedLooper);");
                        js += ("          window.jsUpdate.jsError('pageLoadedLoop reached maximum loop count!');");
                        js += ("      } else if (state1 == 'none') {");
                        js += ("          console.log('Spinner1 removed - doc should be ready now');");
                        js += ("          window.clearInterval(loadedLooper);");
                        js += ("          appendHtml();");
                        js += ("      } else if (state2 == 'none') {");
                        js += ("          console.log('Spinner2 removed - doc should be ready now');");
                        js += ("          window.clearInterval(loadedLooper);");
                        js += ("          appendHtml();");
                        js += ("      } else {");
                        js += ("          console.log(iLoop + ') waiting for spinner removal: 1) ' + state1 + ' 2) ' + state2);");
                        js += ("      }");
                        js += ("  }");
                        js += ("  var loadedLooper = setInterval(pageLoadedLoop, iInterval);");
                        js += ("}");


                        js += ("function appendHtml() {");
                        js += ("  let parent = document.getElementsByTagName('head').item(0);");
                        js += ("  let script = document.createElement('script');");
                        js += ("  script.type = 'text/javascript';");
                        js += ("  script.innerHTML = window.atob('" + sPayload + "');");
                        js += ("  parent.appendChild(script);");
                        js += ("  console.log('html appended!');");

                        // The roster PDF takes precedence. Event details load only when the PDF is
                        // off, and with both off an error is reported.
                        if (bQtrLoadRosterPdf)       js += ("getSchedule();");
                        else if (bQtrLoadEventDetails) js += ("loadEvents('" + sCalDate + "', " + sDays + ");");
                        else                         js += ("window.jsUpdate.jsError('nothing to do (roster pdf disabled, collect detailed data disabled)');");

                        js += ("}");

                        js += "waitMainPageLoaded();";
                        WebViewLoad(StaticTools.jsFunction(js));
                    } catch (IOException e) {
                        e.printStackTrace();
                        SetErr("failed to inject js code");
                    }
                }
            }
            else
            {
                log("other page loaded");
            }
        }
        else if (PHASE_STR.equals("qatar load events"))
        {
            if (bLoadDetailsInjected_QTR)
            {
                log("load details code already injected..");
            }
            else
            {
                // Set before injecting, so a later page load in this phase does not start
                // loadEvents again.
                bLoadDetailsInjected_QTR = true;

                String js = "";
                js += "bInjectionReady = (typeof loadEvents === 'function');";      //-- true once the injected script has defined loadEvents
                js += "if (bInjectionReady) {";
                js += "window.jsUpdate.jsLog('starting eventLooper.. (typeof: ' + typeof loadEvents + ')');";
                js += "loadEvents('" + sCalDate + "', " + sDays + ");";
                js += "} else {";
                js += "window.jsUpdate.jsError('unable to start eventLooper: loadEvents not defined!');";
                js += "}";
                WebViewLoad(StaticTools.jsFunction(js));
            }
        }
        else
        {
            // Any phase without a branch here ends the update with an error.
            SetErr("Qatar: unknown phase");
        }
    }



}
