package com.raldatix.dutydroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import com.raldatix.dutydroid.aims.ProcessMain;
import com.raldatix.dutydroid.tools.StaticTools;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Phase state machine that drives the login, schedule request, download, processing and
// logout steps, plus helpers that read the AIMS version and charset from a page.
public class UpdateAIMS {

    /**
     * This field is static, so the current phase is shared by every instance of this class.
     */
    static String PHASE_STR = "init";

    Context mCtx;
    boolean bScheduleUTC=false;
    boolean bExtraRunUTC=false;
    boolean bLogoutActiveSessionSend=false;
    boolean bRetryRequestSchedule=false;
    boolean bConfirmChanges;
    SharedPreferences.Editor sp_editor;
    /**
     * This is shown in the catching progress text. -1 means no progress has been reported.
     */
    int iWvProgress = -1;
    String sCurURL = "";
    String sCurHtml = "";
    String dp_html = null;
    String portal_html = null;
    boolean bSkipLogout = false;
    boolean bUserRev1s = false;

    private class SavingUpTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... parm) {
            // This runs off the UI thread. The result is an error text, and empty means success.
            if (sAirline.equals(Activity_Main.ICAO_QATAR)) {
                return myProcessTops.processData();
            } else {
                ProcessMain mProcessMain = new ProcessMain(mCtx);
                return mProcessMain.doit();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        // show save result
        @Override
        protected void onPostExecute(String result) {
            // An error is reported, but the run still ends as finished.
            if (!result.isEmpty()) {
                SendProgress(result, 0, "process_error");
            }
            SetNextPhase("finished");
        }
    }

    /**
     * This flag selects direct POST requests instead of scripts injected into the loaded page.
     */
    boolean bUseUrlCon=false;
    String sPortalID="";
    String sPortalPassword="";
    String sCrewID="";
    String sPassword="";
    String sAirline="";
    String sBaseURL = "";
    String sPortalURL = "";
    String sPageType="";
    String sScheduleURLfromHtml =null;
    String sScheduleURLfromBottomFrame=null;
    boolean bNotifBtnChecked;
    boolean bNotifBtn;
    boolean bBottomFrameFound;
    boolean bChanges;
    boolean bChangesText;
    String sAIMSver = "n/a";
    String sAimsVersionDate = "n/a";

    boolean bPortalChecked;
    boolean cancelled=false;
    String sCal1_utc;
    String sCal1;
    String sDays;
    String sTimes_Format;
    android.webkit.CookieManager cookieManager;

    private void SetNextPhase(String setPhase) {
        PHASE_STR = setPhase;
        log("NEW PHASE: " + PHASE_STR);
 
        // A cancel overrides whatever phase was requested, so once cancelled is set every later
        // call ends in the cancelled branch. The log line above still shows the requested phase.
        if (cancelled) PHASE_STR = "cancelled";

        if (PHASE_STR.equals("init")) {
            SendProgress("initialising..", 1, "working");

        } else if (PHASE_STR.startsWith("RELOAD_")) {
            if (sCurURL ==null || sCurURL.isEmpty()) {
                WebViewReload();
            } else {
                WebViewLoad(sCurURL);
            }
            
        } else if (sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {
            ewgSetNextPhase();
        } else
        if (PHASE_STR.equals("load_airline_portal")) {

            SendProgress("loading portal login..", 3, "working");

            if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON)) {
                ezylogin();
            } else if (sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
                dhlloginMFA(sCurURL, "");
            } else if (sAirline.equals(Activity_Main.ICAO_AIRTRANSAT)) {
                WebViewLoad(sPortalURL + "/wtouch/perinfo.exe/index");
                } else if (sAirline.equals(Activity_Main.ICAO_AIRASTANA)) {
                WebViewLoad(sPortalURL);

            } else {
                WebViewLoad(sPortalURL);
            }
            
        } else
        if (PHASE_STR.equals("logout_active_session")) {
            SendProgress("logout active session..", 4, "working");

            // The active session is logged out at most once per run. A second request ends in an
            // error instead of looping between login and logout.
            if (bLogoutActiveSessionSend) {
                SetErr("did already try to logout active session without success.");
            } else {
                bLogoutActiveSessionSend = true;
                if (bUseUrlCon) {
                    String sUrl = sBaseURL + "/wtouch/perinfo.exe/AjAction";
                    String sData = "AjaxOperation=0";
                    // These two airline variants also need LOGOUT=1 on the query string.
                    if (sAirline.equals(Activity_Main.ICAO_EASYJET_F5) || sAirline.equals(Activity_Main.ICAO_EASYJET_NEW)) {
                        sUrl = sUrl + "?LOGOUT=1";
                    }
                    WebViewPost(sUrl, sData);
                } else {
                    String js = "";
                    js += "bLogoutActiveSession = document.getElementById('logout');";
                    js += "if (bLogoutActiveSession!=null) {";
                    js += "bLogoutActiveSession.click();";
                    js += "window.jsUpdate.jsLog('clicking logout button to end existing active session..');";
                    js += "} else {";
                    js += "window.jsUpdate.jsError('could not find logout button.');";
                    js += "}";
                    WebViewLoad(StaticTools.jsFunction(js));
                }
            }

        } else
        if (PHASE_STR.equals("login_airline_portal")) {
            SendProgress(sAirline + " portal login..", 5, "working");

            final StaticTools.obfuscate2 _obfuscator = new StaticTools.obfuscate2(mCtx);
            String sPW = _obfuscator.decrypt(sPortalPassword);
            // An empty stored password always yields an empty password, whatever decrypt returns
            // for it.
            if (sPortalPassword.isEmpty()) sPW = "";

            // The JS-escaped form goes into injected scripts, while POST bodies use the raw sPW. A
            // difference between the two only triggers the log line.
            String sJsPW = StaticTools.formatJsCharAndUrlEncode(sPW);
            if (!sJsPW.equals(sPW)) {
                log("caution: password contains control characters!");
            }

            if (sAirline.equals(Activity_Main.ICAO_AEGEAN)) {
                String sUrl = sPortalURL + "/my.policy";
                String sData = "username=" + sPortalID + "&password=" + sPW + "&vhost=standard";

                // These locals shadow the sPassword field. Inside this block sPassword is the
                // element id of the password input.
                final String sUsername = "input_1";
                final String sPassword = "input_2";
                final String sForm = "auth_form";

                String js = "";
                js += "etUsername = document.getElementById('" + sUsername + "');";
                js += "etPassword = document.getElementById('" + sPassword + "');";
                js += "form       = document.getElementById('" + sForm + "');";

                js += "if (etUsername == null || etPassword == null || form == null) {";
                js += "window.jsUpdate.jsError('failed to find required input elements on extranet login page');";
                js += "window.jsUpdate.jsError('etUsername=' + (etUsername!=null) + ' etPassword=' + (etPassword!=null) + ' form=' + (form!=null));";
                js += "} else {";
                js += "etUsername.value = '" + sPortalID + "';";
                js += "etPassword.value = '" + sJsPW + "';";
                js += "form.submit();";
                js += "console.log('form submitted!');";
                js += "}";

                // This wraps the fill script so it runs once the username element exists. If it
                // never appears, the error script runs instead.
                js = StaticTools.jsWaitForElement("jsExtranetLogin", js, "window.jsUpdate.jsError('failed to load extranet login');", sUsername, 10, 250);
                if (bUseUrlCon) {
                    log("sending " + sAirline + " login post..");
                    WebViewPost(sUrl, sData);
                } else {
                    log("doing " + sAirline + " jsLogin");
                    WebViewLoad(StaticTools.jsFunction(js));
                }

            } else
                if (sAirline.equals(Activity_Main.ICAO_AERLINGUS)) {
                    final String sUrl = "https://nsauth4.aerlingus.com/cgi/login";
                    String sData = "login=" + sPortalID + "&passwd=" + sPW;

                    String js = "";
                    js += "document.getElementsByName('login')[0].value = '" + sPortalID + "';";
                    js += "document.getElementsByName('passwd')[0].value = '" + sJsPW + "';";
                    js += "document.getElementById('Log_On').click();";
                    js = StaticTools.jsFunction(js);

                    if (bUseUrlCon) {
                        log("sending " + sAirline + " login post..");
                        WebViewPost(sUrl, sData);
                    } else {
                        log("doing " + sAirline + " jsLogin");
                        WebViewLoad(js);
                    }
            } else
            if (sAirline.equals(Activity_Main.ICAO_AIRTRANSAT)) {
                if (!bUseUrlCon) {
                    final String sData = sPW;

                    // escape all backslashes in the user id
                    final String sJsUID = sPortalID.replace("\\", "\\\\");

                    String js = "";
                    js += "etUsername = document.getElementById('username');";
                    js += "etPassword = document.getElementById('password');";
                    js += "bSubmit = document.getElementById('SubmitCreds');";
                    js += "if (etUsername == null) {";
                        js += "window.jsUpdate.jsError('failed to find element: username');";
                    js += "} else if (etPassword == null) {";
                        js += "window.jsUpdate.jsError('failed to find element: password');";
                    js += "} else if (bSubmit == null) {";
                        js += "window.jsUpdate.jsError('failed to find element: SubmitCreds');";
                    js += "} else {";
                    js += "console.log('found all login forefront elements');";
                    js += "etUsername.value = '" + sJsUID + "';";
                    js += "etPassword.value = '" + sData + "';";
                    js += "bSubmit.click();";
                    js += "}";
                    log("waiting for and clicking e-crew link..");
                    WebViewLoad(StaticTools.jsFunction(js));
                } else {
                    SetErr("New Connection Method not supported for the time being. Please deactivate under DutyDroid Settings - Login Settings");
                }
            } else if (sAirline.equals(Activity_Main.ICAO_AIRASTANA)) {
                // This airline has no separate portal login and continues straight to the AIMS
                // portal.
                SetNextPhase("load_aims_portal");
            } else {
                SetErr("don't know which airline");
            }

        } else
        if (PHASE_STR.equals("qatar load events")) {
        
            SendProgress("loading details..", 70, "working");
            String sDetailURL = sCurURL;
            String sDetailHTML = sCurHtml;
            qatar_continue(sDetailURL, sDetailHTML);

        } else
        if (PHASE_STR.equals("login_redirect_dhl")) {
            SendProgress("redirect aims e-crew..", 10, "working");
        } else
        if (PHASE_STR.equals("wait4mfa_dhl")) {
            SendProgress("waiting for MFA confirmation via app..", 10, "working");

        } else
        if (PHASE_STR.equals("load_aims_portal")) {
            SendProgress("loading website..", 15, "working");
            String sAimsPortalUrl = sBaseURL + "/wtouch/wtouch.exe/index?MAC=0&VER=1";

            if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON)) {
                sAimsPortalUrl = sBaseURL + "/wtouch/wtouch.exe";

            }
            if (sAirline.equals(Activity_Main.ICAO_AIRTANKER)) {
                // removeAllCookies(ValueCallback) exists only from API 21. Older devices keep
                // their cookies here.
                if (Build.VERSION.SDK_INT >= 21) {
                    cookieManager.removeAllCookies(null);
                }
                sAimsPortalUrl = sBaseURL + "/?APPFW=airtanker";

            }
            WebViewLoad(sAimsPortalUrl);

        } else
        if (PHASE_STR.equals("login_aims_portal") && !bUseUrlCon &&
                sPageType.equals("HTML_AIMS_MAIN_LOGIN")) {
            SendProgress("logging in (js method)..", 20, "working");

            final StaticTools.obfuscate2 _obfuscator = new StaticTools.obfuscate2(mCtx);
            String _sPassword = _obfuscator.decrypt(sPassword);

            String _sPasswordJS = StaticTools.formatJsCharAndUrlEncode(_sPassword);
            if (!_sPasswordJS.equals(_sPassword)) log("caution: pw contains control character(s)!");

            if (StaticTools.bContainsSpecialCharacter(_sPassword)) {
                log("caution: pw contains special character(s). Try using a password without the following characters: \", ', \\, %");
            }

            // The login scripts are built inside out: first the click, then fill plus click, then
            // the outer lookup. The outer part assigns etId, etmId, etPass, etmPass and bLogin as
            // page globals before the fill part reads them.
            String js = "";
        
            js += "window.jsUpdate.jsLog('clicking login button..');";
            js += "ev=document.createEvent('HTMLEvents');";
            js += "ev.initEvent('click', true, true);";
            js += "bLogin.dispatchEvent(ev);";
            String _js_login = js;

            js  = "";
            js += "if (etId!=null)";
            js += "etId.value = '" + sCrewID + "';";
            js += "if (etmId!=null)";
            js += "etmId.value = '" + sCrewID + "';";
            js += "if (etPass!=null)";
            js += "etPass.value = '" + _sPasswordJS + "';";
            js += "if (etmPass!=null)";
            js += "etmPass.value = '" + _sPasswordJS + "';";
            js += "window.jsUpdate.jsLog('filling login form data..');";
            js += _js_login;
            String _js_fill_login = js;

            js  = "window.jsUpdate.jsLog('Test data:');";
            js += "if (typeof ReturnBrowser == 'function') {";
                js += "window.jsUpdate.jsLog('ReturnBrowser(): ' + ReturnBrowser());";
            js += "} else {";
                js += "window.jsUpdate.jsLog('ReturnBrowser(): ' + typeof ReturnBrowser);";
            js += "}";
            js += "usrAgent = document.getElementById(\"UserAgent\");";
            js += "if (usrAgent != null) {";
                js += "window.jsUpdate.jsLog('UserAgent: ' +  usrAgent.value);";
            js += "} else {";
                js += "window.jsUpdate.jsLog('UserAgent: null');";
            js += "}";
            js += "window.jsUpdate.jsLog('GlobType: ' + GlobType);";
            js += "window.jsUpdate.jsLog('--- --- ---');";

            js += "sErr = '';";
            js += "etId    = document.getElementById('Id');";
            js += "etmId   = document.getElementById('mId');";
            js += "etPass  = document.getElementById('Pass');";
            js += "etmPass = document.getElementById('mPass');";
            js += "bLogin  = document.getElementById('login_button');";  // login button

            // A field pair counts as missing only when both the desktop id and the mobile id are
            // absent. Whichever of the pair exists gets filled.
            js += "if (etId==null && etmId==null)";
            js += "sErr+=' - did not find input form: Id,';";
            js += "if (etPass==null && etmPass==null)";
            js += "sErr+=' - did not find input form: Pass,';";
            js += "if (bLogin==null)";
            js += "sErr+=' - did not find login button,';";
            js += "if (sErr=='') {";
            js +=   "window.jsUpdate.jsLog('JsLogin: found all input elements');";
            js +=   _js_fill_login; // jsLogin
            js += "} else { ";
            js +=   "window.jsUpdate.jsLog(sErr);";
            js +=   "window.jsUpdate.jsError(sErr);";
            js += "};";
            WebViewLoad(StaticTools.jsFunction(js));

        } else
        if (PHASE_STR.equals("login_aims_portal")) {
            SendProgress("e-crew login..", 20, "working");
            if (sBaseURL ==null || sBaseURL.isEmpty()) {
                SetErr("PHASE_LOGIN_AIMS_PORTAL: sBaseURL is null or empty!");
            } else {
                String url = sBaseURL + "/wtouch/wtouch.exe/verify";
                String sData;
                // The crew id is sent base64-encoded, and the MD5 of the password goes into Crm.
                String inId = StaticTools.b64(sCrewID);
                final StaticTools.obfuscate2 _obfuscator = new StaticTools.obfuscate2(mCtx);
                String inPw = _obfuscator.decrypt(sPassword);
                String inPr = StaticTools.md5(inPw, false);
                String inIdEnc;
                String inPwEnc;

                // With an empty crew id or password both encoded values stay empty, and the POST
                // is still sent with empty fields.
                if (inId != null && !inId.isEmpty() &&
                        inPw != null && !inPw.isEmpty()) {
                    inIdEnc = "";
                    try {
                        inIdEnc = URLEncoder.encode(inId, "UTF-8");
                        inPwEnc = URLEncoder.encode(inPw, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        SetErr("caught UnsupportedEncodingException when encoding login credentials");
                        e.printStackTrace();
                        inPwEnc = "";
                    }
                } else {
                    inPwEnc = "";
                    inIdEnc = "";
                }
                if (!inPw.equals(inPwEnc)) {
                    log("decrypt and enc pw are not the same!");
                }
                if (StaticTools.bContainsSpecialCharacter(inPw)) {
                    log("caution: pw contains special character(s). Try using a password without the following characters: \", ', \\, %");
                }

                sCurHtml.contains("document.getElementById(\"AD\").value = GDateTime;");
                log("using AD value..");
                sCurHtml.contains("document.getElementById(\"Crew_Psw\").value = Math.random() * document.getElementById(\"Pass\").value;");
                log("using Crew_Psw value..");

                // random value multiplied with the numeric password, "NaN" if it is not a number
                int pw = -1;
                try {
                    // This parses the URL-encoded password. That equals the plain one only when it
                    // is all digits, which is the only case where parsing can succeed anyway.
                    pw = Integer.parseInt(inPwEnc);
                } catch (Exception e) { }
                String sCrewPsw = (pw < 0 ? "NaN" : "" + (Math.random() * (double)pw));

                if (sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
                    // This variant differs only by the trailing empty Ids field.
                    sData = "Crew_Psw=" + sCrewPsw + "&Crew_Id=" + inIdEnc + "&CHK=&CR=&UNO=&EXITBTN=&VER=&LANG_CODE=&LANG_ISO=&UserAgent=Chrome&AD=" + inPwEnc + "&Crm=" + inPr + "&Ids=";

                } else {
                    sData = "Crew_Psw=" + sCrewPsw + "&Crew_Id=" + inIdEnc + "&CHK=&CR=&UNO=&EXITBTN=&VER=&LANG_CODE=&LANG_ISO=&UserAgent=Chrome&AD=" + inPwEnc + "&Crm=" + inPr;
                }

                WebViewPost(url, sData);

                log("executing portal login post..");
            }
        } else
        if (PHASE_STR.equals("load-check_date_format")) {
            WebViewLoad(sBaseURL + "/wtouch/perinfo.exe/crwsche");
        } else
        if (PHASE_STR.equals("flight_info")) {
            // The briefing page is reached by swapping dutyView for briefingView in the base URL.
            WebViewLoad(sBaseURL.replace("dutyView", "briefingView"));
        } else
        if (PHASE_STR.equals("check_date_format")) {
            // load check_date_format
                final String sGetDataFormat = "" +
                        "javascript:(function(){" +
                            "mainFrame=window;" +
                            "parentFrame=null;" +

                            "console.log('test');" +
                            "while(mainFrame.frames.length>0){" +
                                "console.log('length: ' + mainFrame.frames.length + ' name: ' + mainFrame.name);" +
                                "cal0=mainFrame.document.getElementById('d_cal1');" +
                                "console.log(cal0!=null);" +
                                    "f1=mainFrame.frames[0];" +
                                    "console.log('1) length: ' + f1.frames.length + ' name: ' + f1.name);" +
                                    "cal1=f1.document.getElementById('d_cal1');" +
                                    "console.log(cal1!=null);" +
                                    "f2=mainFrame.frames[1];" +
                                    "console.log('2) length: ' + f2.frames.length + ' name: ' + f2.name);" +
                                    "cal2=f2.document.getElementById('d_cal1');" +
                                    "console.log(cal2!=null);" +

                                "parentFrame=mainFrame;" +
                                "mainFrame=mainFrame.frames[0];" +
                            "}" +
                        "input_cal1=mainFrame.document.getElementById('cal1');" +
                        "window.jsUpdate.check_date_format(input_cal1!=null);" +
                        "})()";
                WebViewLoad(sGetDataFormat);
        } else
        if (PHASE_STR.equals("check_notif_btn")) {
            String js  = "";

            js += "javascript:(function(){";

            js += "window.jsUpdate.jsLog('### checking for notif_btn..');";
            // mainFrame, parentFrame and notif_btn are assigned without var, so they become window
            // globals. acknowledge_changes and get_bottomFrame read them in later script runs, so
            // don't scope them locally.
            js += "mainFrame=window;";
            js += "parentFrame=null;";

            js += "if(window.frames==null) {";
            js += "window.jsUpdate.jsError('cannot start frame loop. window.frames==null');";
            js += "} else {";
            js += "window.jsUpdate.jsLog('window length: ' + mainFrame.frames.length + ', name: ' + mainFrame.name + ', location: ' + mainFrame.document.location);";
            // This descends through frames[0] until it reaches a frame without children.
            js += "while(mainFrame.frames.length>0) {";
            js += "parentFrame=mainFrame;";
            js += "mainFrame=mainFrame.frames[0];";
            js += "window.jsUpdate.jsLog('nextFrame length: ' + mainFrame.frames.length + ' name: ' + mainFrame.name + ' location: ' + mainFrame.document.location);";
            js += "}";
            js += "window.jsUpdate.jsLog('frame loop results:');";
            js += "window.jsUpdate.jsLog('parentFrame length: ' + parentFrame.frames.length + ' name: ' + parentFrame.name + ' location: ' + parentFrame.document.location);";
            js += "window.jsUpdate.jsLog('mainFrame length: ' + mainFrame.frames.length + ' name: ' + mainFrame.name + ' location: ' + mainFrame.document.location);";
            js += "}";


            js += "notif_btn=null;";
            // The button is looked up only when the deepest frame is named mainFrame. Otherwise it
            // stays null.
            js += "if(mainFrame.name=='mainFrame') {";
            js += "window.jsUpdate.jsLog('main frame found.');";
            js += "notif_btn=mainFrame.document.getElementById('notif_btn');";
            js += "}";
            js += "bNotifBtnFound = (notif_btn!=null);";
            js += "window.jsUpdate.jsLog('Found NotifBtn: ' + bNotifBtnFound + ', typeof: ' + (typeof notif_btn));";

            // save the quick frame location
            js += "quickframe = parentFrame.frames[1];";
            js += "if (quickframe!=null) {";
                js += "quicklocation = '' + quickframe.document.location;";
                js += "window.jsUpdate.jsLog('quickframe: ' + quickframe.name + ' src: ' + quickframe.document.src + ' location: ' + quicklocation);";
                js += "if (quicklocation!=null && quicklocation.length > 0) {";
                    js += "window.jsUpdate.jsLog('successfully saved quickframe :) location str: ' + quicklocation);";
                    js += "localStorage.setItem('quicklocation', quicklocation);";
                js += "}";
            js += "} else {";
                js += "window.jsUpdate.jsLog('quickframe: is null :(!');";
            js += "}";

            js += "window.jsUpdate.check_notif_btn(bNotifBtnFound);";

            js += "})()";

            WebViewLoad(js);
        } else
        if (PHASE_STR.equals("acknowledge_changes")) {

            SendProgress("acknowledging changes..", 60, "working");
            // These flags are cleared before clicking so that the following page checks start
            // fresh.
            if (bConfirmChanges && bNotifBtn) {
                if (!bUseUrlCon) {
                    bChanges = false;
                    bChangesText = false;
                    bPortalChecked = false;
                    bNotifBtn = false; bNotifBtnChecked = false;

                    String js = "";
                    js += "if (notif_btn!=null) {";
                    js += "window.jsUpdate.jsLog('### confirming changes..');";
                    js += "ev=document.createEvent('HTMLEvents');";
                    js += "ev.initEvent('click',true,true);";
                    js += "notif_btn.dispatchEvent(ev);";
                    js += "} else {";
                    js += "window.jsUpdate.jsError('### unable to confirm changes: notif_btn==null!');";
                    js += "}";
                    WebViewLoad(StaticTools.jsFunction(js));
                } else {
                    SetErr("unable to confirm changes:\nfunction not supported by 'New Connection Method'. Please disable in DutyDroid Settings menu.");
                }

            } else if (!bNotifBtn) {
                SetErr("unable to confirm changes:\ncannot find the 'Acknowledge Changes' button.");
            } else if (bUseUrlCon) {
                SetErr("unable to confirm changes:\nfunction not supported by 'New Connection Method'. Please disable in DutyDroid Settings menu.");
            } else {
                SetErr("unable to confirm changes:\nsome other problem.");
            }
        } else
        if (PHASE_STR.equals("confirmation_complete")) {
            log("confirmation complete");
            SendProgress("confirmation complete (waiting 10 sec..)", 80, "confirmation complete");

            // new Handler() binds to the calling thread's Looper. After 10 s the run moves on to
            // finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SetNextPhase("finished");
                }}, 10 * 1000L); // 10 sec

        }  else
        if (PHASE_STR.equals("get_bottomFrame")) {
            SendProgress("catching schedule.. (" + iWvProgress + ")", 65, "working");

            // polls the bottom frame until it is loaded or the loop limit is reached
            String jsLoop = "";
            // The loop polls once per 1000 ms for up to 45 retries, about 45 s, then reports
            // whatever it has.
            jsLoop += "loop=0;maxloops=45;";
            jsLoop += "function f(){";
            jsLoop += "bottomHTML=null;";
            jsLoop += "len=-1;";
            jsLoop += "bottomDocument = bottomFrame.document.getElementsByTagName('html')[0];";
            jsLoop += "if(bottomDocument!=null) {";
                jsLoop += "bottomHTML=bottomDocument.innerHTML;";
                jsLoop += "if (bottomHTML!=null) ";
                jsLoop += "len=bottomHTML.length;";
            jsLoop += "}";
            // Ready requires readyState complete and a location other than about:blank. A blank
            // frame reports complete before its real page loads.
            jsLoop += "ready = (bottomFrame.document.readyState == 'complete') && (bottomFrame.document.location!='about:blank');";
            jsLoop += "window.jsUpdate.jsLog('readyState: ' + bottomFrame.document.readyState + ' location: ' + bottomFrame.document.location);";
            jsLoop += "window.jsUpdate.jsLog('bottomHTML defined: ' + (bottomHTML!=null) + ' length: ' + len);";
            jsLoop += "if (ready || loop>=maxloops){";
                jsLoop += "window.jsUpdate.jsLog('looper finished: loop: ' + loop + '/' + maxloops + ' bottomFrame length: ' + len);";
                jsLoop += "if (ready) {";
                    jsLoop += "bottomUrl = '' + bottomFrame.document.location;";
                jsLoop += "}";
                jsLoop += "window.jsUpdate.jsLog('bottomUrl: ' + bottomUrl);";
                jsLoop += "window.jsUpdate.jsLog('quicklocation: ' + quicklocation);";
                jsLoop += "window.jsUpdate.check_bottomFrame(bottomFrame!=null, bottomUrl, quicklocation);";
            jsLoop += "}else{";
                jsLoop += "loop++;";
                jsLoop += "window.jsUpdate.jsLog('waiting more..(' + loop + ')');";
                jsLoop += StaticTools.jsExecuteWithDelay("f()", 1000);
            jsLoop += "}";
            jsLoop += "};";
            jsLoop += "f();";

            String js = "";
            js += "javascript:(function(){";
            js += "window.jsUpdate.jsLog('### getting BottomFrame..');";
            js += "quicklocation = localStorage.getItem('quicklocation');";
            js += "window.jsUpdate.jsLog('restored quicklocation: ' + quicklocation);";
            js += "bottomFrame=null;";
            js += "bottomUrl='';";
            js += "ready = false;";
            js += "len=-1;";
            // The bottom frame is parentFrame.frames[1], the same frame saved as quickframe.
            // parentFrame must still be set from check_notif_btn.
            js += "if(parentFrame!=null&&parentFrame.frames.length>1){";
                js += "window.jsUpdate.jsLog('parentFrame=' + parentFrame.name + ' (length: ' + parentFrame.length + ', location: ' + parentFrame.document.location + ')');";
                js += "bottomFrame=parentFrame.frames[1];";
            js += "}";
            js += "if(bottomFrame!=null){";
                js += "window.jsUpdate.jsLog('bottomFrame=' + bottomFrame.name + ' (length: ' + bottomFrame.length + ', location: ' + bottomFrame.document.location + ')');";
                js += jsLoop;
            js += "} else {";
                js += "window.jsUpdate.jsLog('bottomUrl: ' + bottomUrl);";
                js += "window.jsUpdate.jsLog('quicklocation: ' + quicklocation);";
                js += "window.jsUpdate.check_bottomFrame(bottomFrame!=null, bottomUrl, quicklocation);";
            js += "}";
            js += "})()";
            WebViewLoad(js);

        } else
        if (PHASE_STR.equals("request_schedule")) {
            // Results from an earlier request are cleared so that refetch and download never use
            // stale URLs.
            bBottomFrameFound = false;
            sScheduleURLfromHtml =null;
            sScheduleURLfromBottomFrame =null;

            String retrytxt = "";

            if (bRetryRequestSchedule) {
                log("RETRY to request schedule..");
                retrytxt = "RETRY - ";
            }

            if (bConfirmChanges) {
                SendProgress(retrytxt + "checking schedule..", 30, "working");
            } else if (!bScheduleUTC) {
                SendProgress(retrytxt + "requesting schedule..", 30, "working");
            } else if (bExtraRunUTC) {
                SendProgress(retrytxt + "requesting schedule (utc)..", 40, "working");
            } else {
                SendProgress(retrytxt + "requesting schedule..", 35, "working");;
            }

            String sCal1_tmp = sCal1;
            // A UTC run forces times_format "2" and the UTC date. sTimes_Format keeps "2" for the
            // rest of the run.
            if (bScheduleUTC) {
                sTimes_Format = "2";
                sCal1_tmp = sCal1_utc;
            }

            String sUrl  = sBaseURL + "/wtouch/perinfo.exe/crwsche";
            String sData = "cal1="+sCal1+"&nDays="+sDays+"&times_format="+sTimes_Format;
            sData  = "CHK=&CR=&UNO=&nDays="   +sDays       +"&times_format="   +sTimes_Format;
            sData += "&nDaysmobile="   +sDays       +"&times_formatmobile="   +sTimes_Format;
            sData += "&cal1="          +sCal1_tmp   +"&nDaysnormal="         +sDays       +"&times_formatnormal=" +sTimes_Format;
            String sLogWriteString = "requesting schedule";
            if (bExtraRunUTC) sLogWriteString += " (extraRunUTC)";
            if (bRetryRequestSchedule) sLogWriteString += " (#retryRequestSchedule)";
            // In this log, times_format "1" is local station, "3" is local base, and anything else
            // is UTC.
            if (sTimes_Format.equals("1")) sLogWriteString += " - LocalStation";
            else if (sTimes_Format.equals("3")) sLogWriteString += " - LocalBase";
            else sLogWriteString += " - UTC";
            log(sLogWriteString);
            WebViewPost(sUrl, sData);

            if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON)) {
                log("add ezy hack here..");
            }
        } else
        if (PHASE_STR.equals("refetch_schedule")) {


            if (bExtraRunUTC) {
                log("refetching schedule (utc)..");
                SendProgress("reloading schedule (utc)..", 70, "working");;
            } else {
                log("refetching schedule..");
                SendProgress("reloading schedule..", 80, "working");;
            }

            log("sScheduleURLfromBottomFrame: " + sScheduleURLfromBottomFrame);
            log("sScheduleURLfromHtml: " + sScheduleURLfromHtml);

            String sUrl = sScheduleURLfromHtml;
            // The bottom-frame URL wins only when the frame was found and the URL is non-empty.
            // Otherwise the URL from the HTML is used.
            if (bBottomFrameFound && sScheduleURLfromBottomFrame!=null && !sScheduleURLfromBottomFrame.isEmpty()) {
                sUrl = sScheduleURLfromBottomFrame;
            }
            if (sUrl ==null || sUrl.isEmpty()) SetErr("unable to re-load schedule:\nbBottomFrameFound: " + bBottomFrameFound +
                  "\nURLfromBottomFrame: " + sScheduleURLfromBottomFrame +
                   "\nURLfromHtml: " + sScheduleURLfromHtml +
                   "\nUrlToUse: " + sUrl);
            else {
                log("refetching schedule from scheduleUrl: " + sUrl);
                WebViewLoad(sUrl);
            }
        } else
        if (PHASE_STR.equals("download_schedule")) {
            if (bExtraRunUTC) {
                log("loading schedule (utc)..");
                SendProgress("loading schedule (utc)..", 65, "working");;
            } else {
                SendProgress("loading schedule..", 75, "working");;
                log("loading schedule..");
            }

            if (sScheduleURLfromBottomFrame!=null && !sScheduleURLfromBottomFrame.equals(sScheduleURLfromHtml)) {
                log("info: found different schedule urls:" +
                        "\nHtml: " + sScheduleURLfromHtml +
                        "\nBottomFrame: " + sScheduleURLfromBottomFrame);
            }


            // In the bottom-frame path the schedule HTML is read from the frame directly and
            // handed over wrapped in head tags, without loading a URL.
            if (bBottomFrameFound) {
                log("getting schedule from bottomframe..");
                String js = "";
                js += "if (bottomFrame!=null) {";
                    js += "bottomDocument = bottomFrame.document.getElementsByTagName('html')[0];";
                    js += "if (bottomDocument!=null) {";
                        js += "bottomHTML=bottomDocument.innerHTML;";
                        js += "if (bottomHTML!=null) {";
                            js += "window.jsUpdate.jsLog('all required stuff found. reading html from document..');";
                            js += "window.jsUpdate.getHTML('<head>'+bottomHTML+'</head>');";
                        js += "} else {";
                            js += "window.jsUpdate.jsError('Error loading schedule from bottomFrame: bottomHTML == null');";
                        js += "}";
                    js += "} else {";
                        js += "window.jsUpdate.jsError('Error loading schedule from bottomFrame: bottomDocument == null');";
                    js += "}";
                js += "} else {";
                    js += "window.jsUpdate.jsError('Error loading schedule from bottomFrame: bottomFrame == null');";
                js += "}";
                WebViewLoad(StaticTools.jsFunction(js));
            } else {

                if (sScheduleURLfromHtml ==null || sScheduleURLfromHtml.isEmpty()) {
                    SetErr("unable to load schedule:\nbBottomFrameFound: " + bBottomFrameFound +
                        " sScheduleURLfromHtml: " + sScheduleURLfromHtml);
                } else {
                    log("getting schedule from scheduleUrl: " + sScheduleURLfromHtml);

                    WebViewLoad(sScheduleURLfromHtml);
                }
            }
        } else
        if (PHASE_STR.equals("processing_schedule")) {
            log("saving up schedule..");
            SendProgress("processing..", 85, "working");;

            long millis = new Date().getTime();
            // The UTC roster is stored with a timestamp only on UTC runs, before any parsing.
            if (bScheduleUTC) {
                sp_editor.putString("AimsRosterUTC", dp_html);
                sp_editor.putLong("timestamp", millis);
                sp_editor.commit();
            }
            // The extra UTC run only stores the roster and skips the detailed save.
            if (bExtraRunUTC) {
                SetNextPhase("load_aims_portal_main_page");
            } else {
                String sError = saveDetailedSchedule(dp_html);
                // Only an empty string counts as success. Null or any text is passed to SetErr.
                if (sError == null || !sError.isEmpty()) {
                    SetErr(sError);
                } else if (!bScheduleUTC) {
                    log("starting extra request for utc schedule..");
                    bExtraRunUTC = true;
                    bScheduleUTC = true;
                    SetNextPhase("request_schedule");
                } else {
                    SetNextPhase("load_aims_portal_main_page");
                }
            }

        } else
        if (PHASE_STR.equals("load_aims_portal_main_page")) {
            // With the portal page already loaded and bSkipLogout set, logout is skipped.
            // Otherwise the main page is loaded first.
            if (portal_html !=null && !portal_html.isEmpty()) {
                if (bSkipLogout) {
                    if (bUseUrlCon) {
                        log("skipping logout.. (UrlCon)");
                    } else {
                        log("skipping logout.. (" + this.sAirline + ")");
                    }
                    SetNextPhase("saving_up");
                } else {
                    WebViewLoad(sBaseURL + "/wtouch/perinfo.exe/index");
                }
            } else {
                SendProgress("loading main page..", 90, "working");;
                log("loading AIMS portal main page..");
                WebViewLoad(sBaseURL + "/wtouch/perinfo.exe/index");
            }
        } else
        if (PHASE_STR.equals("aims_logout")) {
            SendProgress("logout....", 92, "working");;
            log("logout(2), running logmeout..");

            if (bUseUrlCon) {
                WebViewPost(sBaseURL + "/wtouch/perinfo.exe/AjAction", "AjaxOperation=0");
            } else {
                String js = "";
                js += "window.jsUpdate.jsLog('trying to logout..');";
                js += "bLogout = document.getElementById('logout_button');";
                js += "if (bLogout!=null) {";
                js += "bLogout.click();";
                js += "window.jsUpdate.jsLog('clicking logout button to end session..');";
                js += "} else {";
                js += "window.jsUpdate.jsLog('### could not find logout button to end session..');";
                js += "}";
                WebViewLoad(StaticTools.jsFunction(js));
            }

            // saving_up starts right after the logout is sent, without waiting for its page.
            SetNextPhase("saving_up");
        } else
        if (PHASE_STR.equals("saving_up")) {
            log("PHASE = saving up");
            // When bUserRev1s is set, randError() decides whether parsing starts. If it does not
            // start, this method sets no further phase.
            boolean okay = !bUserRev1s || !randError();
            if (okay) {
                SendProgress("parsing schedule..", 95, "working");;
                new SavingUpTask().execute();
                // ...which moves on to "finished" at the end
            }
        } else
        if (PHASE_STR.equals("finished")) {
            SendProgress("finished.", 100, "finished");
            onDestroy("finished");
        } else
        if (PHASE_STR.equals("cancelled")) {
            cancelled = true;
            if (sAirline.equals(Activity_Main.ICAO_QATAR)) {
                String qjs = "";
                qjs += "bCancel = true;";
                WebViewLoad(StaticTools.jsFunction(qjs));
            }
            SendProgress("finished.", 100, "cancelled");
            onDestroy("cancelled");
        }
    }


    String sGetVerOfAIMS(String html) {
        sAIMSver = "n/a";

        // There is no DOTALL, so the title must sit on one line. Text after "Crew" is trimmed:
        // "<title>Web Crew v7</title>" gives "v7".
        Pattern pattern = Pattern.compile("<title>.*?Crew(.*?)</title>");
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            sAIMSver = matcher.group(1).trim();
        }
        // Both keys are written by the single commit at the end.
        sp_editor.putString("aimsVersion", sAIMSver);
        log("# detected AIMS Version: " + sAIMSver);

        Pattern patternVD = Pattern.compile("<!--(Version Date:.*?)-->");
        Matcher matcherVD = patternVD.matcher(html);
        sAimsVersionDate = "Version Date: n/a";
        if (matcherVD.find()) {
            sAimsVersionDate = matcherVD.group(1);
        }
        log("# detected: " + sAimsVersionDate);
        sp_editor.putString("aimsVersionDate", sAimsVersionDate);
        sp_editor.commit();

        // The two parts are joined with no separator, for example "v7Version Date: n/a".
        return sAIMSver + sAimsVersionDate;
    }

    String sGetCharSet(String html) {
        String charset = "n/a";

        // The match is case-sensitive and stops at a double quote. "CHARSET=utf-8\"" gives
        // "utf-8", while a lowercase charset= leaves "n/a".
        Pattern pattern = Pattern.compile("CHARSET=([^\"]+)");
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            charset = matcher.group(1);
        }
        log("# charset: " + charset);

        return charset;
    }

}
