package com.raldatix.dutydroid;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.raldatix.dutydroid.tools.StaticTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import javax.net.ssl.HttpsURLConnection;

public class UpdateAIMS {
    static String PHASE_STR = "init";
    static final String jsInterface     = "jsUpdate";

    Context mCtx;
    WebView mWebView;

    String sUserAgent;
    String sPortalID = "";
    String sPortalPassword = "";

    String bWvFinishedButIsNot = null;
    int iWvProgress = -1;

    String sCurURL ="";
    String sCurHtml="";
    CookieManager UrlConCookieManager;

    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    boolean bConfirmChanges; // true => confirm to accept schedule changes.

    private class takeScreenshotTask extends AsyncTask<String, Void, Void> {
        Bitmap screenshot;
        String sErrMsg="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mWebView.setDrawingCacheEnabled(true);
            mWebView.measure(800, 600);
            mWebView.layout(0, 0, 1600, 1200);
        }
        @Override
        protected Void doInBackground(String... params) {
            sErrMsg = params[0];
            // Delay a little
            synchronized( this ) {
                try { this.wait(350);
                } catch (InterruptedException e) { /**/ }
            }
            screenshot = mWebView.getDrawingCache();

            // save the screenshot for debugging
            File savedImg = new File(Environment.getExternalStorageDirectory().toString() +"/DutyDroid/Debug/");
            savedImg.mkdirs();
            File file = new File (savedImg,"Screenshot.PNG");

            if (screenshot != null) {
                try {
                    OutputStream outStream = new BufferedOutputStream(new FileOutputStream(file));
                    screenshot.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.close();
                } catch (IOException e) {
                    log("IOException while trying to save webview screenshot?");
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void argh) {
            super.onPostExecute(argh);
            SendProgress(sErrMsg,0,"error");
            onDestroy("error");
        }
    } // end takeScreenshotTask


    final class MyChromeClient extends WebChromeClient {

        // for popup window / dialog inside the webview
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            log("Chrome - onJsConfirm: "+ message);
            boolean bAckReceipt =message.toLowerCase().contains("acknowledge receipt".toLowerCase())
                              || message.toLowerCase().contains("Accepting the schedule changes".toLowerCase());

            if (bAckReceipt && bConfirmChanges) {
                log("Acknowledging Changes..");
                bConfirmChanges=false;
                sp_editor.putBoolean("bChanges",false).commit();
                result.confirm();
                SetNextPhase("confirmation_complete");
                return true;
            }
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            log ("Chrome - onJsAlert:\n"+ message );
            if (message.toLowerCase().contains("popup blocker")) {
                SetNextPhase("login_aims_portal");
                return true;
            }
            if (message.contains("We take privacy and information protection seriously.")) { // sign out alert
                SetErr("AIMS e-crew responded with a sesstion time out. Please retry.\n\nJsAlert: "+message +" ("+result+")");
                return true;
            }
            SetErr("JsAlert: "+message +" ("+result+")");
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            String cm_msg = cm.message();
            String cm_src = cm.sourceId();
            int cm_line  = cm.lineNumber();
            ConsoleMessage.MessageLevel cm_lvl = cm.messageLevel();

            String formatedMsg;
            boolean IgnoreThis=false;

            if (cm_msg != null && (cm_msg.contains("Synchronous XMLHttpRequest")
                                || cm_msg.contains("Error parsing a meta element")
                                || cm_msg.contains("setVertexArrayObject")
                                || cm_msg.contains("CDN") )) {
                IgnoreThis = true;
            }

            if (cm_src != null && cm_src.contains("qatarairways.com.qa")) {
                IgnoreThis = true;
            }

            if (! IgnoreThis) {
                formatedMsg = "WebConsole " + cm_lvl.name() + ": " + cm_msg + "\nfrom line " + cm_line + " of " + cm_src;
                log(formatedMsg);
            }
            return true;
        }

        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
            log("Chrome: onCreateWindow");

            // Handle the new window by creating a new WebView.
            WebView popup = new WebView(mCtx);
            // Apply WebSettings
            WebSettings wzSettings = popup.getSettings();
            wzSettings.setUserAgentString (sUserAgent);
            wzSettings.setJavaScriptEnabled(true);

            popup.addJavascriptInterface(new jsInterface(), jsInterface);
            popup.setWebViewClient(new HelloWebViewClient());
            popup.setWebChromeClient(new MyChromeClient());
            // Set the AIMS webview to the new webwindow view..
            final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            mWebView = popup;
            super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            return true;
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            iWvProgress=newProgress;
            if (bWvFinishedButIsNot != null) {
                if (newProgress < 100) {
                    log("Chrome - onProgressChanged: waiting for: "+bWvFinishedButIsNot+"\n("+newProgress+", "+ view.getUrl()+")");
                } else {
                    log("# Chrome - onProgressChanged: waiting for: "+bWvFinishedButIsNot+"\nfinished: ("+newProgress+", "+ view.getUrl()+")");
                    if (view.getUrl().equals(bWvFinishedButIsNot)) {
                        // OK, wvclient.onPageFinished was waiting for 100%, now we got it, after view.getUrl()
                        onPageReallyFinished();
                    } else {
                        // ignore this 100%
                        // We might be in the middle of a new page loading. (Navigation done, but still old data present)
                        bWvFinishedButIsNot= null;
                        log("# skipping onPageReallyFinished by Chrome!");
                    }
                }
            }
        }
    }

    private class HelloWebViewClient extends WebViewClient {

        @Override // Authenticate with the portal credentials
        public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler HATHandler, String host, String realm){
            log("HelloWebViewClient @Override - onReceivedHttpAuthRequest:"+host);
            StaticTools.obfuscate2 cr8do = new StaticTools.obfuscate2(mCtx);
            String sPassword = cr8do.decrypt(sPortalPassword);
            HATHandler.proceed(sPortalID, sPassword); // (username, password)
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            log("HelloWebViewClient - onReceivedSslError:"+error);
            String sErr;
            if (savedData.getBoolean("OverrideSSLError",false )) {
                handler.proceed();
            } else {
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        sErr = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        sErr = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        sErr = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        sErr = "The certificate authority is not trusted.";
                        break;
                    default:
                        sErr = "unknown ssl error";
                        break;
                }
                SetErr("SslError: " + sErr);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                log("wvClient - onReceivedError\nRequest method: " + request.getMethod() + "\nError: " + error.getDescription());
            } else {
                log("wvClient - onReceivedError: "+error.toString());
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            log("wvClient - onPageStarted: "+ url);
            iWvProgress = mWebView.getProgress();
            bWvFinishedButIsNot=null;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
        {
            log("wvClient - shouldOverrideUrlLoading: "+ request.toString());
            return super.shouldOverrideUrlLoading(view, request);
        }

        // The order of onPageStarted(), onPageFinished(), and onProgressChanged() is not guaranteed.
        // If the page loads content dynamically, onPageFinished may come before progress reaches 100,
        // so an unfinished page is remembered in bWvFinishedButIsNot and completed in onProgressChanged.

        @Override
        public void onPageFinished(WebView view, String url) {
            log("wvClient - onPageFinished: "+ url);
            iWvProgress = mWebView.getProgress();
            sCurURL = url;
            if (iWvProgress < 100) {
                log("wvClient - onPageFinished: #loading not complete (" + mWebView.getProgress()+") " + PHASE_STR + ": " + url);
                bWvFinishedButIsNot=url;
            } else {
                bWvFinishedButIsNot=null;
                onPageReallyFinished();
            }
        }
    } // HelloWebViewClient extends WebViewClient ...

    /* ======================================================================
            Download the material via HttpsURLConnection
    ====================================================================== */

    class RunHttpsURLConnection extends AsyncTask<String, String, String> {

        URLConnection con;
        int resposnseCode;
        String responseMsg;
        String sUrl2Load="";
        String sLoadedHtml;
        String sLoadedUrl;
        Exception e;
        boolean bHttps=true;
        boolean bImDisc=false;

        @Override
        protected String doInBackground(String... params) {
            String sc2Send="";
            boolean bGet; // if true, GET else POST

            sLoadedHtml ="";
            sLoadedUrl ="";
            e=null;
            con=null;
            resposnseCode=-1;
            responseMsg="";

            bGet = (params.length <= 1);
            sUrl2Load = params[0];
            if (!bGet) sc2Send = params[1];

            try {
                URL url = new URL(sUrl2Load);
                String protocol = url.getProtocol();
                String sHost = url.getHost();
                bHttps = protocol.equals("https");

                if (bHttps)  {
                    con = (HttpsURLConnection) url.openConnection();
                    ((HttpsURLConnection) con).setHostnameVerifier(getHostnameVerifier(sHost));
                } else {
                    con = (HttpURLConnection) url.openConnection();
                }

                con.setRequestProperty("User-Agent", sUserAgent);

                logCookies();

                UrlConCookieManager.getCookieStore().getCookies();

                con.setDoInput(true);

                if (bGet) {
                    con.setDoOutput(false);
                    if (bHttps) { // con.setRequestMethod ist in der Superklasse HttpURLConnection enthalten
                        ((HttpsURLConnection) con).setRequestMethod("GET");
                    } else {
                        ((HttpURLConnection) con).setRequestMethod("GET");
                    }
                } else {
                    con.setDoOutput(true);
                    if (bHttps) { // con.setRequestMethod ist in der Superklasse HttpURLConnection enthalten
                        ((HttpsURLConnection) con).setRequestMethod("POST");
                    } else {
                        ((HttpURLConnection) con).setRequestMethod("POST");
                    }
                    OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
                    out.write(sc2Send);
                    out.flush();
                    out.close();
                }

                con.connect();

                if (bHttps) {
                    resposnseCode = ((HttpsURLConnection)con).getResponseCode();
                    responseMsg= ((HttpsURLConnection)con).getResponseMessage();
                } else {
                    resposnseCode = ((HttpURLConnection)con).getResponseCode();
                    responseMsg= ((HttpURLConnection)con).getResponseMessage();
                }
                con.getHeaderFields();
                String contentEncoding = con.getContentEncoding();
                String contentType = con.getContentType();

                if (contentType.toLowerCase().contains("pdf")) {
                    log("RunHttpsURLConnection: debugpoint (1) encoding: " + contentEncoding + " type: " + contentType);
                    sLoadedHtml = "HTML_AIMS_PDF_SCHEDULE";
                    if (bHttps && bImDisc) ((HttpsURLConnection) con).disconnect();
                    else if (bImDisc) ((HttpURLConnection) con).disconnect();
                    return sLoadedHtml;
                }

                if (resposnseCode == 200) {
                    log("RunHttpsURLConnection: debugpoint (2) encoding: " + contentEncoding + " type: " + contentType);
                    InputStream inStream;
                    inStream = con.getInputStream();
                    sLoadedHtml = readStream(inStream,contentEncoding);
                    sLoadedUrl = this.con.getURL().toString();
                    inStream.close();
                    if (bHttps && bImDisc) ((HttpsURLConnection) con).disconnect();
                    else if (bImDisc) ((HttpURLConnection) con).disconnect();
                    log("RunHttpsURLConnection: debugpoint (2a)");
                    return sLoadedHtml;
                } else {
                    log("RunHttpsURLConnection: debugpoint (3) encoding: " + contentEncoding + " type: " + contentType);
                    InputStream inStream;
                    if (resposnseCode >= 400) {
                        log("RunHttpsURLConnection: response code not ok: " + resposnseCode + " trying to read InputStream..");
                        if (bHttps) inStream = ((HttpsURLConnection) con).getInputStream();
                        else inStream = ((HttpURLConnection) con).getInputStream();
                        sLoadedHtml = readStream(inStream,contentEncoding);
                    } else {
                        log("RunHttpsURLConnection: response code not ok: " + resposnseCode + " trying to read ErrorStream..");
                        if (bHttps) inStream = ((HttpsURLConnection) con).getErrorStream();
                        else inStream = ((HttpURLConnection)con).getErrorStream();
                        sLoadedHtml = readStream(inStream, contentEncoding);
                    }
                    log("RunHttpsURLConnection: debugpoint (3a)");
                    sCurURL = sLoadedUrl;
                    sCurHtml=sLoadedHtml;
                }

            } catch (MalformedURLException e) {
                this.e =e;
                log("RunHttpsURLConnection: MalformedURLException");
            } catch (IOException e) {
                this.e =e;
                log("RunHttpsURLConnection: IOException");
            } catch (Exception e) {
                this.e =e;
                log("RunHttpsURLConnection: Exception");
            }  finally {
                if (con != null) {
                    if (bHttps && bImDisc) ((HttpsURLConnection) con).disconnect();
                    else if (bImDisc) ((HttpURLConnection) con).disconnect();
                }
            }
            return null;
        } // end RunHttpsURLConnection .. doInBackground

        @Override
        protected void onPostExecute(String html) {
            if (resposnseCode != 200 ) {
                SetErr("connection error (" + resposnseCode + ": " + responseMsg + ")\n(requested: " + sUrl2Load + ")");
            } else if (e != null) {
                e.printStackTrace();
                SetErr("Caught exception\nCause: "+e.getLocalizedMessage()+"\nMsg: "+e.getMessage());
            } else if (html == null || html.isEmpty()) {
                SetErr("Error loading url: " + sLoadedUrl + "\n(requested: " + sUrl2Load + ")");
            } else {
                sCurURL = sLoadedUrl;
                sCurHtml=html;
                analyseHtml(html);
            }
        } // end RunHttpsURLConnection: onPostExecute
    } // end RunHttpsURLConnection

} // end class UpdateAIMS
