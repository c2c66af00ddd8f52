package com.raldatix.dutydroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.Html;
import com.raldatix.dutydroid.tools.StaticTools;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives a WebView through portal login pages. Each page load hands its URL and HTML to a handler,
 * which picks the next step. Progress is tracked in the fields below plus the static PHASE_STR and
 * ERR_STR.
 */
public class UpdateAIMS {

    /**
     * Static, so it is shared by all instances. SetErrIfNoChange raises its timeout only while
     * this is still empty.
     */
    static String ERR_STR = "";
    /**
     * The timers below compare this phase, together with sCurURL and sCurHtml, to decide whether
     * anything has moved on.
     */
    static String PHASE_STR = "init";
    SharedPreferences savedData;
    CountDownTimer cdtWebViewReaction = null;
    boolean bLiveUpdate = false;
    String sPortalID = "";
    String sPortalPassword = ""; //encrypted password as from login screen
    String sAirline = "";
    String sBaseURL = "";
    String sPortalURL = "";
    String sCurURL = "";
    String sCurHtml = "";
    /**
     * Each flag guards a step that must happen only once, so a reload of the same page does not
     * submit again.
     */
    boolean bEzyPortalLoginSubmitted, bEzyRoleDialogSubmitted, bEzyPortalForceLoaded;
    Context mCtx;


    /**
     * Branch order matters. The branch for URLs not ending in "/portal/" or "/shell/" catches
     * every such URL. So the role-dialog and force-load branches below it are reached only for
     * URLs ending in one of those two.
     */
    void ezy_continue(String sNewUrl, String sNewHtml) {

        log("EZY cururl: " + sNewUrl);

        // Defaults to true when the preference was never saved.
        boolean bUseEzyDirectLink = this.savedData.getBoolean("bUseEzyDirectLink", true);

        String cleantext;
        cleantext = Html.fromHtml(sNewHtml).toString();
        cleantext = cleantext.trim();

        if (sNewHtml.contains("requires a browser feature called JavaScript."))
        {
        }
        if (sNewUrl.contains("/my.logout.php3"))
        {
            SetErr("ezy portal did log out (1): " + sNewUrl);
        }
        else if (sNewUrl.contains("/my.logout.php3?"))
        {
            SetErr("ezy portal did log out (2): " + sNewUrl);
        }
        else if (sNewUrl.contains("/portal/um-auth/logout.htm"))
        {
            SetErr("ezy portal did log out (3): " + sNewUrl);
        }
        else if (sNewUrl.equals("https://connected.easyjet.com/"))
        {
            //wait, will redirect!
            log("waiting for redirect.. " + sNewUrl);
        }
        else if (sNewUrl.endsWith("/my.policy"))
        {
            //TODO: Get error message from page
            if (sNewHtml.contains("Please try again")) {
                SetErr("ezy portal login failed. Please check your login data");
            }
            else if (sNewHtml.contains("Your password expires"))
            {
                log("ezy password expires!");
                // In debug builds the expiry notice is only logged and the run goes on.
                if (!Activity_Main.DEBUG)
                    SetErr("Portal Message: Your password expires.\nDutyDroid is unable to go beyond this page.\nPlease acknowledge the request of the ezy portal first.");
            }
            else if (!bEzyPortalLoginSubmitted)
            {
                PHASE_STR = "login_airline_portal";
                SendProgress(sAirline + " portal login..", 3, "working");
                log("this is page 1) connected portal login page");
                // The flag is set before the script is injected. When my.policy loads again after
                // the submit, it then falls through to the waiting branch instead of refilling the
                // form.
                bEzyPortalLoginSubmitted = true;

                StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(this.mCtx);
                String sPasswordDecrypted = ob.decrypt(sPortalPassword);
                // The escaped form is what goes into the JS string literal. If it differs from the
                // plain password, the password held characters that needed escaping. Only a
                // warning is logged, never the password.
                String sPasswordFormattedEscaped = StaticTools.formatJsCharAndUrlEncode(sPasswordDecrypted);
                if (!sPasswordFormattedEscaped.equals(sPasswordDecrypted))
                    log("caution: password contains control characters!");

                // Captcha is detected only by the presence of the response field name in the HTML.
                boolean bRecaptchaEnabled = sNewHtml.contains("g-recaptcha-response");
                String sEtUsernameJsId="input_1", sEtPasswordJsId="input_2", sDoLogin4jsId="auth_form";
                String sJsFunctionLogin = "window.jsUpdate.jsLog('jsEzyLogin..');"
                        + "etUsername = document.getElementById('" + sEtUsernameJsId + "');"
                        + "etPassword = document.getElementById('" + sEtPasswordJsId + "');"
                        + "funGlobalFormId = document.getElementById('" + sDoLogin4jsId + "');"
                        + "captcha = document.getElementsByClassName('g-recaptcha');";

                // With a captcha, the script below fills the fields but does not submit, so the
                // user completes the captcha and submits by hand.
                if (bRecaptchaEnabled)
                {
                    sJsFunctionLogin += "bCaptchaEnabled = true;";
                }
                else {sJsFunctionLogin += "bCaptchaEnabled = false;";}

                sJsFunctionLogin += "if (etUsername!=null && etPassword!=null && funGlobalFormId!=null) {"
                        + "window.jsUpdate.jsLog('found required input fields');"
                        + "etUsername.value='"+this.sPortalID+"';"
                        + "etPassword.value='"+sPasswordFormattedEscaped+"';"
                        + "if (bCaptchaEnabled) {"
                        + "window.jsUpdate.jsLog('captcha login enabled..');"
                        // enter captcha manually and then submit
                        + "} else {"
                        + "window.jsUpdate.jsLog('captcha login disabled..');"
                        + StaticTools.jsExecuteWithDelay("funGlobalFormId.submit();", 1000)
                        + "}"
                        + "} else {"
                        + "window.jsUpdate.jsError('could not find all required login elements on login webpage');"
                        + "};";
                WebViewLoad(StaticTools.jsFunction(sJsFunctionLogin));
                // Without Live Update the run stops with an error, because the error text says
                // manual captcha input needs that option.
                if (bRecaptchaEnabled)
                {
                    if (!this.bLiveUpdate) {
                        SetErr("the connected portal requires a captcha input for the login. Please enable 'Live Update' option in the DutyDroid Settings - Login Data to enable a manual captcha input.");
                    }
                    else {
                        SendProgress(sAirline + " waiting for your captcha input..", "working");
                    }
                }
            }
            else {log("waiting for redirect.. " + sNewUrl);}
        }
        else if (!bUseEzyDirectLink && sNewUrl.contains(this.sPortalURL + "/f5"))
        {
            String sDecodedWebAddress = "https://connected.easyjet.com/f5-w-687474703a2f2f746f756368676f2e6575726f70652e656173796a65742e6c6f63616c$$";
            //extract wtouch address from alternate address when not using direct link
            this.sBaseURL = sDecodedWebAddress;
            SetNextPhase("load_aims_portal");
        }
        else if (sNewUrl.endsWith("/saml/login"))
        {
            log("this is page 2)..");
            SendProgress(sAirline + " portal loading.. (1)", 4, "working");
        }
        else if (sNewUrl.endsWith("/adfs/ls/auth/integrated/"))
        {
            log("this is page 3)..");
            SendProgress(sAirline + " portal loading.. (2)", 5, "working");
        }

        else if (sNewUrl.contains("/cms/index.html") || sNewUrl.contains("/shell/index.jsp#//portal//"))
        {
            log("this is page 4a) easyJet portal main page :o)");
            SendProgress(sAirline + " portal loading.. (6)", 7, "working");
            if (sNewHtml.contains("wtouch/wtouch.exe"))
            {
                Pattern pat;
                Matcher patmatch;
                String sJsDirectLink = "";
                String sJsIndirectLink = "";

                // Only whether this pattern is found matters. The click targets the element with
                // id '0sideNewsUrl', not the captured href.
                pat = Pattern.compile("<a\\s*href=\"(.*?)\\/redirect\\/ecrew");
                patmatch = pat.matcher(sNewHtml);
                if (bUseEzyDirectLink && patmatch.find())
                {
                    log("found direct aims link (Check-In)");
                    sJsDirectLink = "directlink = document.getElementById('0sideNewsUrl');"
                            + "window.jsUpdate.jsLog('clicking: ' + directlink.href);"
                            + "directlink.click();";
                }
                else if (!bUseEzyDirectLink)
                {
                    log("ezy direct link is disabled by preference");
                }
                else
                {
                    log("did not find direct e-crew link on connected portal page");
                }

                pat = Pattern.compile("<a\\s*href=\"(.*?)\\/wtouch\\/wtouch.exe\"");
                patmatch = pat.matcher(sNewHtml);
                if (patmatch.find())
                {
                    this.sBaseURL = patmatch.group(1);
                    log("loading AIMS e-crew login page: " + sBaseURL + "/wtouch/wtouch.exe/index?MAC=0&VER=1");
                    log("found indirect e-crew link (eCrew Link)");
                    sJsIndirectLink = "sideMenu =document.getElementById('sideMenu');"
                            + "elements = sideMenu.getElementsByTagName('a');"
                            + "for (i=0; i<elements.length; i++) {"
                            + "element = elements.item(i);"
                            + "if (element.href.endsWith('wtouch.exe')) {"
                            + "window.jsUpdate.jsLog('clicking: ' + element.href);"
                            + "element.click();"
                            + "}"
                            + "};";
                }

                // The direct link wins over the indirect one. Only the direct path sets the phase
                // to login_aims_portal.
                if (!sJsDirectLink.isEmpty())
                {
                    log("clicking direct link..");
                    PHASE_STR = "login_aims_portal";
                    WebViewLoad(StaticTools.jsFunction(sJsDirectLink));
                }
                else if (!sJsIndirectLink.isEmpty())
                {
                    log("clicking indirect link..");
                    WebViewLoad(StaticTools.jsFunction(sJsIndirectLink));
                }
                else
                {
                    SetErr("Error extracting e-Crew link on ezy portal page.");
                }
            }
            else
            {
                SendProgress(sAirline + " portal loading.. (6)", 8, "working");
            }
        }

        else if (sNewUrl.contains("/wtouch/wtouch.exe/autologin"))
        {
            //do nothing, wait for next redirect..
            log("EZY autologin loaded :o)");
        }
        else if (!sNewUrl.endsWith("/portal/") && !sNewUrl.endsWith("/shell/"))
        {
            if (sNewUrl.endsWith("/um-auth/roles.htm"))
            {
                SendProgress(sAirline + " portal loading.. (5)", 9, "working");
                log("/um-auth/roles.htm - force loading ezy portal.");
                String sPortalForceURL = "";
                Pattern pat = Pattern.compile("(https://.*?)/portal/.*");
                Matcher patmatch = pat.matcher(sNewUrl);
                if (patmatch.matches())
                {
                    log("got portal url: ");
                    sPortalForceURL = patmatch.group(1) + "/portal";
                }
                else {SetErr("error extracting portal url for forceloading portal page!");}
                WebViewLoad(sPortalForceURL);
            }
            else if (!sNewUrl.endsWith("/index.jsp") && !sNewUrl.endsWith("/index.jsp?"))
            {
                SendProgress(sAirline + " unknown url loaded..", 10, "working");
            }
            else
            {
                SendProgress(sAirline + " portal loading.. (3)", 10, "working");
            }
        }
        else if (sNewHtml.contains("userRoles") && (!this.bEzyRoleDialogSubmitted)) //Chose your role dialog
        {
            log("this is page 4b) easyJet role dialog");
            String sJsFunction = "";

            log("submitting role dialog..");
            SendProgress(sAirline + " submitting role dialog.. (3)", 6, "working");
            sJsFunction += "logform = document.getElementById('logform');"
                    + "bEnter = document.getElementById('sub');"
                    + "window.jsUpdate.jsLog('Role Dialog: ' + (logform!=null) + ' ' + (bEnter!=null));"
                    + "window.jsUpdate.jsLog('location: ' + document.location);"
                    + "window.jsUpdate.jsLog('ready: ' + document.readyState);"
                    + "userRoles = document.getElementById('userRoles');"
                    + "userRoles.selectedIndex = 0;"
                    + "logform.submit();";
            this.bEzyRoleDialogSubmitted = true;
            StaticTools.jsFunction(sJsFunction); //no delay

            StaticTools.jsFunction(StaticTools.jsExecuteWithDelay(sJsFunction, 2000));
            StaticTools.jsExecuteWhenPageLoaded(sJsFunction, 2000);

            Pattern pat;
            Matcher patmatch;
            pat = Pattern.compile("(https://.*?)/portal/.*");
            patmatch = pat.matcher(sNewUrl);
            String sBaidu = "";
            if (patmatch.matches())
            {
                sBaidu = patmatch.group(1);
            }

            // The optional backslashes let this match both plain and JS-escaped HTML. For example,
            // commandHash\" value=\"abc\" and commandHash" value="abc" both yield abc.
            pat = Pattern.compile("commandHash[\\\\]?\" value=[\\\\]?\"(.*?)[\\\\]?\"");
            patmatch = pat.matcher(sNewHtml);
            String sHnaaaaaas = "";
            if (patmatch.find()) {
                sHnaaaaaas = patmatch.group(1);
            }
            // If no commandHash was found, the POST is still sent with an empty value.
            String sPostData = "userRoles=DE_CABIN&commandHash=" + sHnaaaaaas;
            WebViewPost(sBaidu + "/portal/um-auth/roles.htm", sPostData);
        }
        else if (sNewHtml.contains("easyJet Connected Portal") && (sNewHtml.contains("JavaScript")) && (!this.bEzyPortalForceLoaded)) //can be there is fake page when javascript code error
        {
            // The flag is set before the load so this branch fires at most once, even if the same
            // page comes back again.
            this.bEzyPortalForceLoaded = true; //no matter what next, do only one loop as otherwise it is infinite..

            String sForcedSubPage = "/portal/cms/index.html";
            String sPortalForceURL = "";

            Pattern pat;
            Matcher patmatch;
            pat = Pattern.compile("(https://.*?)/portal/.*");
            patmatch = pat.matcher(sNewUrl);
            if (patmatch.matches())
            {
                sPortalForceURL = patmatch.group(1) + sForcedSubPage;
            }
            else {SetErr("error extracting portal url for forceloading portal page!");}
            log("forecloading portal: " + sPortalForceURL);
            WebViewLoad(sPortalForceURL);
        }
        else
        {
            log("??? html length: " + sNewHtml.length());
        }
    }

    /**
     * Login that may show the ID field and the password field on separate pages, then waits for
     * MFA confirmation. Pages under /wtouch/ get no action here.
     */
    private void dhlloginMFA(String sNewUrl, String sNewHtml) {
        final String sJsFunction = "";
        String sJs;

        log("dhl login - current url: " + sNewUrl);

        if (sNewUrl.contains("/wtouch/")) {
            return;
        }

        if (PHASE_STR.equals("load_airline_portal") && ((sNewUrl == null) || (sNewUrl.isEmpty()))) {
            WebViewLoad(this.sPortalURL);
        } else if (sNewUrl.equals("https://ecrew.aviweb.dhl.com")) {
            log("1) loading dhl portal..");
        } else if (sNewUrl.equals("https://avilogonpoint.aviweb.dhl.com/logon/LogonPoint/tmindex.html")) {
            log("2) dhl portal loaded, starting NetScaler login..");
            SendProgress("DHL NetScaler login..", 10, "working");

            String sEtEmailID = "login";
            String sEtPassID = "passwd";

            String sNextMsg = "2nd login page loaded..";
            final String sJsLog = "window.jsUpdate.jsLog(sMsg);";

            // The app is told that MFA confirmation is pending before the login button is clicked.
            String sJsFilledPW = "try {console.log('jsSecondPageFillPassword.. (' + document.readyState + ')');"
                    + "etEmail = document.getElementById('" + sEtEmailID + "');"
                    + "etPassword = document.getElementById('" + sEtPassID + "');"
                    + "bLogin = document.getElementById('loginBtn');"
                    + "loginForm = document.forms[0];" //not used!
                    + "if (etEmail!=null && etPassword!=null && bLogin!=null) {"
                    + "sMsg = '" + sNextMsg + "';" + sJsLog
                    + "etPassword.value = '<pw>';"
                    + "window.jsUpdate.jsWaiting4MFAConfirmation(true);"
                    + "bLogin.click();"
                    + "} else {"
                    + "sMsg = 'could not find login elements on 2nd login webpage';"
                    + "window.jsUpdate.jsError(sMsg);"
                    + "};"
                    + "} catch (err) {"
                    + "window.jsUpdate.jsError('caught error):\nmessage: ' + err.message + '\nstack: ' + err.stack);"
                    + "}";

            StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(this.mCtx);
            String sPasswordDecrypted = ob.decrypt(sPortalPassword);
            String sPasswordFormattedEscaped = StaticTools.formatJsCharAndUrlEncode(sPasswordDecrypted);
            if (!sPasswordFormattedEscaped.equals(sPasswordDecrypted))
                log("caution: password contains control characters!");

            // The "<pw>" placeholder is swapped for the escaped password only after the script
            // text is complete.
            sJsFilledPW = sJsFilledPW.replace("<pw>", sPasswordFormattedEscaped);

            String jsLoginnFashen = "console.log('checking login successful.. (' + document.readyState + ')');"
                    + "doc = window.document.getElementsByTagName('html')[0];"
                    + "if (doc!=null) {"
                    + "text = doc.innerHTML.toString();"
                    + "if (text.includes('Try again')) {"
                    + "console.log('login failed!');"
                    + "window.jsUpdate.jsError('Login failed. " + "Message: " + "Try again or contact your help desk." + "');"
                    + "} else {"
                    + "console.log('login successful! ' + text.length);"
                    + "console.log(doc.innerText);"
                    + "console.log(doc.innerHTML);"
                    + "}";

            sJs = sJsFunction + "console.log('jsFirstPageFillEmail..');"
                    + "etEmail.value = '" + this.sPortalID + "';"
                    + "bLogin.click();";

            sJs += StaticTools.jsWaitForElement("jWaitFun2", sJsFilledPW, "window.jsUpdate.jsError('could not find login elements on 1st login webpage');", "passwd", 40, 250);

            // The same URL can show either the ID page or the password page directly. The presence
            // of the password field picks the path.
            String sJsDecide = "console.log('jsDecide..');try {"
                    + "etEmail = document.getElementById('" + sEtEmailID + "');"
                    + "etPassword = document.getElementById('" + sEtPassID + "');"
                    + "bLogin = document.getElementById('loginBtn');"
                    + "if (etEmail!=null && bLogin!=null) {"
                    + "console.log('found etEmail and bLogin');"
                    + "if (etPassword!=null) {"
                    + "sMsg = '2nd login page loaded (directly)..';"
                    + "console.log(sMsg);" + sJsFilledPW
                    + "} else {"
                    + "sMsg = '1st login page loaded..';" + sJsLog
                    + "console.log(sMsg);" + sJs
                    + "}"
                    + "} else {"
                    + "sMsg = 'could not find login elements on 1st login webpage';"
                    + "window.jsUpdate.jsError(sMsg);"
                    + "};"
                    + "} catch (err) {"
                    + "window.jsUpdate.jsError('caught error):\nmessage: ' + err.message + '\nstack: ' + err.stack);";

            // The catch block in sJsDecide is left open, and the "}" appended here closes it.
            // Anything added to sJsDecide after the catch must keep that in mind.
            sJsDecide = StaticTools.jsWaitForElement("jWaitFun1", sJsDecide + "}", "window.jsUpdate.jsError('could not find sEtEmailID element on 1st login webpage');", sEtEmailID, 40, 250);

            WebViewLoad(StaticTools.jsFunction(sJsDecide));
        } else {
            log("unknown page: " + sNewUrl);
        }
    }

    /**
     * Takes a snapshot of phase, URL and HTML now. After 10 s, if all three still match and no
     * error has been set, it raises a timeout error carrying sErr.
     */
    private void SetErrIfNoChange(final String sErr) {
        final String sSetCurPhase = PHASE_STR; //shall we use the Phase set or the pahse now?
        final String sSetCurUrl = sCurURL;
        final String sSetCurHtml = sCurHtml;
        log("SetErrIfNoChange:\n " +
                "savedCurPhase: " + sSetCurPhase + "\n" +
                "savedCurUrl: " + sSetCurUrl
        );

        // Only the comparison in onFinish decides. The value from onTick is overwritten there.
        new CountDownTimer(10000, 10000) {
            boolean bNothingChanged = true;
            public void onTick(long millisUntilFinished) {
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                log("Timeout onTick: bNothingChanged: " + bNothingChanged);
            }
            public void onFinish() {
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                log("SetErrIfNoChange - onFinish: bNothingChanged: " + bNothingChanged +
                        "\n CurPhase: " + PHASE_STR+"\n"+
                        "CurUrl: " + sCurURL
                );
                // The first error wins, so a pending timeout never replaces an error already
                // published.
                if (bNothingChanged && ERR_STR.isEmpty())
                {
                    log("SetErrIfNoChange: nothing changed so I trigger error:");
                    SetErr("Progress Timeout: No progress change for the last 10 sec:\n" + sErr);
                }
                else if (!ERR_STR.isEmpty())
                {
                    log("SetErrIfNoChange: a different error message was published already.");
                }
                else
                {
                    log("SetErrIfNoChange: something changed so I do not touch anything..");
                }
            }
        }.start();
    }

    /**
     * Moves to newphase after 5 s only if phase, URL and HTML are still unchanged. Any page load
     * or phase change in that time cancels the move in effect.
     */
    private void SetNextPhaseWithTimeOut(final String newphase) {
        final String sSetCurPhase = PHASE_STR; //shall we use the Phase set or the pahse now?
        final String sSetCurUrl = sCurURL;
        final String sSetCurHtml = sCurHtml;
        new CountDownTimer(5000, 1000) {
            boolean bNothingChanged = true;
            public void onTick(long millisUntilFinished) {
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                log("SetNextPhaseWithTimeOut - bNothingChanged: " + bNothingChanged);
            }
            public void onFinish() {
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                log("SetNextPhaseWithTimeOut - onFinish: bNothingChanged: " + bNothingChanged +
                        "\n CurPhase: " + PHASE_STR+"\n"+
                        "CurUrl: " + sCurURL
                );
                if (bNothingChanged)
                {
                    log("nothing changed so I trigger next phase: " + newphase);
                    SetNextPhase(newphase);
                }
                else
                {
                    log("something changed so I do not touch anything..");
                }
            }
        }.start();
    }

    /**
     * Only one reaction timer is kept. The previous one is cancelled first so an older snapshot
     * cannot report. It runs for 25 s, checked every 5 s, and only logs.
     */
    CountDownTimer SetWebViewReactionCountDownTimer() {
        final String sSetCurPhase = PHASE_STR; //shall we use the Phase set or the pahse now?
        final String sSetCurUrl = sCurURL;
        final String sSetCurHtml = sCurHtml;
        if (cdtWebViewReaction!=null)
        {
            log("WvReactionCDT was not null. Trying to cancel..");
            cdtWebViewReaction.cancel();
        }
        cdtWebViewReaction = new CountDownTimer(25 * 1000, 5 * 1000) {
            boolean bNothingChanged = true;
            public void onTick(long millisUntilFinished) {
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                // Cancelling here stops the timer before onFinish. So the "something changed" log
                // is reached only if the change falls after the last tick.
                if (!bNothingChanged) { //found something changed, stop countdowntimer
                    if (cdtWebViewReaction!=null) cdtWebViewReaction.cancel();
                }
            }
            public void onFinish() {
                bNothingChanged = (sSetCurUrl.equals(sCurURL) && sSetCurHtml.equals(sCurHtml) && sSetCurPhase.equals(PHASE_STR));
                log("WebViewReactionCountDownTimer (finished) - bNothingChanged: " + bNothingChanged +
                        "\nSetPhase: " + sSetCurPhase + ", SetUrl: " + sSetCurUrl +
                        "\nCurPhase: " + PHASE_STR + ", CurUrl: " + sCurURL
                );
                if (bNothingChanged)
                {
                    log("WebViewReactionCountDownTimer - nothing changed on webview request within selected period!");
                }
                else
                {
                    log("found something changed! (url: " +
                            !sSetCurUrl.equals(sCurURL) + " html: " + !sSetCurHtml.equals(sCurHtml) +
                            " phase: " + !sSetCurPhase.equals(PHASE_STR) +")");
                }
            }
        };
        // Returns the started timer, which is also stored in cdtWebViewReaction, so the caller can
        // cancel it.
        return cdtWebViewReaction.start();
    }
}
