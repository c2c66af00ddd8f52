package com.raldatix.dutydroid;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAIMS {
    TimeTools myTimeTools = null;

    boolean bUseUrlCon = false;
    boolean bLiveUpdate = false;
    boolean bQtrLoadEventDetails = true;//Qatar: if activated, load event details

    //ERR VAR
    static String ERR_STR = "";

    //phase
    static String PHASE_STR = "init";

    //infos
    String sDays;
    String sCal1;
    String sTimes_Format;
    String sAirline = "";
    String sPageType = "";
    String sUserAgent;
    String sAIMSver = "n/a";
    String sCurURL = "";
    String sCurHtml = "";

    boolean AimsLoginDebug = true; //also writes the log to a session log file

    //Objects
    CookieManager cookieManager;
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    Context mCtx;


    //-----------------------------------------------------------------------------
    //:::::   FUNCTIONS
    //-----------------------------------------------------------------------------

    //ERROR HANDLING---------------------------------------------------------------
    private void SetErr(final String sErr) {
        // Posts to the main looper so the static ERR_STR and the preferences below are only
        // changed on the main thread, whatever thread reports the error.
        Handler handler = new Handler(mCtx.getApplicationContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("SetERR: " + sErr);
                //inc error-string:
                if (!ERR_STR.isEmpty()) ERR_STR += "\n";
                ERR_STR += sErr;

                //send info
                int iUR = savedData.getInt("iUpdateRuns", 0);
                int iUS = savedData.getInt("iUpdateSuccess", 0);
                int iUF = savedData.getInt("iUpdateFails", 0);
                int iUSLE = savedData.getInt("iUpdatesSinceLastErrror", 0);
                int iRQR = savedData.getInt("SCHEDULE_REQUEST_RETRIES", 0);
                int iRQR_inc = savedData.getInt("SCHEDULE_REQUEST_RETRIES_SUCCESSFUL", 0);
                String sAV = savedData.getString("aimsVersion", "");
                String sAVD = savedData.getString("aimsVersionDate", "");
                String sNC;

                //get connecitivity
                ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo == null) {
                    sNC = "n/a\nerror reading netInfo: null";
                } else {
                    int networkType = netInfo.getType();
                    sNC = netInfo.getTypeName() + " (type: " + networkType + ")";
                    //to avoid permission warning:
                    boolean bReadContact = (ContextCompat.checkSelfPermission(mCtx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
                    if (bReadContact) {
                        try {
                            TelephonyManager carrier = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
                            if (carrier != null) {
                                String strCarrierName = carrier.getNetworkOperatorName();
                                if (strCarrierName != null && !strCarrierName.isEmpty())
                                    sNC += " Carrier: " + carrier.getNetworkOperatorName();
                            }
                        } catch (Exception t) {
                            // getCause() may be null, in which case the text "null" is appended.
                            sNC += "\nerror reading carrier: " + t.getCause();
                        }
                    }
                }

                //Build string
                String sInfo = "Airline: " + sAirline;
                if (!sAIMSver.isEmpty()) sInfo += " AIMS v" + sAV;
                if (!sAVD.isEmpty()) sInfo += "\n" + sAVD;
                sInfo += "\nAppVer: " + StaticTools.getVersionString() + " (R" + Activity_Main.versionCode + ")";
                if (Activity_Main.DEBUG) sInfo += "\n# DEBUG MODE ENABLED #";
                sInfo += "\nDevice: " + Build.BRAND + " " + Build.MODEL;
                sInfo += "\nSdk: " + Build.VERSION.SDK_INT + " Release: " + Build.VERSION.RELEASE;
                sInfo += "\nConnection: " + sNC;
                sInfo += "\nUpdRuns: " + iUR;
                sInfo += "\nSucc/Fail: " + iUS + "/" + iUF;
                sInfo += "\nNewCon: " + bUseUrlCon;
                sInfo += ", LiveUpd: " + bLiveUpdate;
                sInfo += "\nPhase: " + PHASE_STR;
                sInfo += "\nDetected: " + sPageType;
                sInfo += "\nUrl: " + sCurURL;
                sInfo += "\nSchedRequestRetry: " + iRQR_inc + "/" + iRQR;

                //Write sCurHtml to file if not empty
                if (sCurHtml != null && !sCurHtml.isEmpty()) {
                    // The page that was current when the error happened is kept for the error
                    // report, stamped with the time, URL and phase.
                    StaticTools.writeFile(
                            "<div>" + myTimeTools.Long2ddMMyyyyHHmmss_Z(new Date().getTime())
                                    + "<br>URL: " + sCurURL
                                    + "<br>PHASE: " + PHASE_STR
                                    + "<br>" + sCurHtml
                                    + "<hr color=grey></div>",
                            "/DutyDroid/Debug/", "lastFileOnError.htm", false);
                } else
                    StaticTools.deleteFile("/DutyDroid/Debug/", "lastFileOnError.htm");

                //write sInfo to preferences autodownload_error field:
                sp_editor.putBoolean("AIMS_UPDATE_ERROR_SHOW_REPORT_OPTION", true).commit();
                sp_editor.putString("AIMS_UPDATE_ERROR_DETAILS", sInfo).commit();

                //show screenshot for qatar in case of errors
                if ((Activity_Main.DEBUG || sAirline.equals(Activity_Main.ICAO_QATAR)) && !bUseUrlCon) {
                    new takeScreenshotTask().execute(ERR_STR);
                    return;
                }

                SendProgress(ERR_STR, 0, "error");
                onDestroy("error");
            }
        });
    }

    public void log(String msg) {
        Activity_Main.writelog("UpdtAIMS", msg);

        if (AimsLoginDebug) {
            //writes to /DutyDroid/Debug/AimsUpdateSessionLog.log
            String log = "xx:xx:xx: " + msg;

            // Until myTimeTools is set, entries carry the placeholder time "xx:xx:xx".
            if (myTimeTools != null)
                log = myTimeTools.Long2HHmmss(Long.valueOf(new Date().getTime())) + ": " + msg;
            StaticTools.writeFile(log, "/DutyDroid/Debug/", "AimsUpdateSessionLog.log", true);
        }
    }

    //save read detailled schedule ("Schedule.htm", or provide name for pdf history)
    String saveDetailedSchedule(String sContent) {
        String sOut = "";

        //create file name
        SimpleDateFormat printDateFormat = new SimpleDateFormat("dd.MM.yy HHmm");
        printDateFormat.setTimeZone(TimeTools.outputTimeZone);
        String PrintDate = printDateFormat.format(Long.valueOf(new Date().getTime())) + TimeTools.outputTimeAppendix;
        String sDateFormat = "";
        // sCal1 must match the user's chosen date order (MM/dd/yyyy or dd/MM/yyyy), or the parse
        // below fails.
        if (savedData.getBoolean("bUSDateFormat", false)) sDateFormat = "MM/dd/yyyy";
        else sDateFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(sDateFormat);
        sdf.setTimeZone(TimeTools.outputTimeZone);
        long t1;
        long t2;

        Date currentTime = new Date();
        Calendar mCal = Calendar.getInstance();

        //set start date (mCal)
        try {
            sdf.parse(sCal1);
            mCal.setTime(sdf.parse(sCal1));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //get t1
        t1 = mCal.getTimeInMillis();

        //add days
        int days = Integer.parseInt(sDays);
        // t2 is the start plus the full day count. With days = 7, t2 is exactly 7 days after t1,
        // an exclusive end. The PDF request below uses days - 1 instead.
        mCal.add(Calendar.DATE, days);
        t2 = mCal.getTimeInMillis();


        String sdt1 = myTimeTools.Long2ddMMyyyyHHmmss_Z(t1);
        String sdt2 = myTimeTools.Long2ddMMyyyyHHmmss_Z(t2);


        //filename
        String filename = "";
        filename = new SimpleDateFormat("yyyy.MM.dd").format(Long.valueOf(t1));

        // With PDF history on, each save gets its own dated name. Otherwise the single
        // Schedule.htm is overwritten each time.
        if (savedData.getBoolean("pdf_history_enabled_AIMS", false))
            filename += " Schedule (" + PrintDate + ").htm";
        else
            filename = "Schedule.htm";

        //write file
        if (filename == null || filename.isEmpty()) sOut += "Saving Roster\n- Could not determine file name.\n";
        else {
            String mMedia;
            try {
                mMedia = Environment.getExternalStorageState();

                if (!Environment.MEDIA_MOUNTED.equals(mMedia)) {
                    sOut += "Saving Roster\n- Media Error: " + mMedia + "\n";
                } else {

                    //create dir
                    File myFile = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/");
                    myFile.mkdirs();//ExternalStorage dir

                    //create file
                    File file = new File(myFile, filename);

                    //check for existance
                    if (file.exists()) log("overwriting file: " + file.getAbsolutePath());
                    else file.createNewFile();

                    FileOutputStream outputStream = new FileOutputStream(file);
                    OutputStreamWriter out = new OutputStreamWriter(outputStream);
                    out.append(sContent);
                    out.close();
                    outputStream.flush();
                    outputStream.close();

                    //add roster to table
                    long filesize = file.length();
                    RostersSQL sql = new RostersSQL(mCtx);
                    // The day count is stored as the entry count.
                    sql.addRoster(filename, t1, t2, days, filesize, "text/html", new Date().getTime());//long fromDate, long toDate, int entries, long size, String format, long creator
                    sql.close();
                }
            } catch (FileNotFoundException e) {
                sOut += "Saving Roster\n- FileNotFoundException:\n" + e.toString() + "\n";
                e.printStackTrace();
            } catch (IOException e) {
                sOut += "Saving Roster\n- IOException:\n" + e.toString() + "\n";
                e.printStackTrace();
            }
        }

        return sOut;
    }

    //accepts hostnames that contain or are contained in the given host and match the server certificate
    HostnameVerifier getHostnameVerifier(final String host) {
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return new HostnameVerifier() {
            @Override
            public boolean verify(final String hostname, final SSLSession session) {
                if (!defaultVerifier.verify(hostname, session)) return false;
                if (host.toLowerCase().contains(hostname) || hostname.contains(host)) return true;
                return false;
            }
        };
    }

    /**
     * Asks the crew report server for the roster as a PDF, reusing the WebView session cookies. It
     * saves the PDF under /DutyDroid/Rosters/ and then moves to the next phase.
     */
    private class loadQatarPDF extends AsyncTask<Void, Integer, String> {
        protected String postData;
        protected String url;
        protected String filename = null;
        protected String absolutepath;
        protected String errorstring;
        protected boolean abort;

        String sJSON = "";

        public loadQatarPDF(String json) {
            sJSON = json;

            // The constructor runs on the creating thread, before onPreExecute.
            SendProgress("requesting schedule pdf..", 50, "working");
            log("--- received print post data --- \n" + sJSON);
            log("--- end of received print post data ---");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            errorstring = "";
            abort = false;

            // Local copies taken from the outer instance, so the values stay fixed for this
            // request.
            String sDays = UpdateAIMS.this.sDays;
            String sCal1 = UpdateAIMS.this.sCal1;
            String sTimes_Format = UpdateAIMS.this.sTimes_Format;

            // create url
            url = "https://tops.qatarairways.com.qa/crewconnect/topsreport/exportReport?ReportName=CrewRosterReport&ReportFormat=pdf&fileName=";

            //default dates and time mode for the post data
            String dateFrom = "1-Jan-2019";
            String dateTo = "1-Feb-2019";
            // "1" maps to Local, "3" to Base, and anything else to UTC.
            String timeMode = (sTimes_Format.equals("1") ? "Local" : (sTimes_Format.equals("3")) ? "Base" : "UTC");

            //convert start date (dd/MM/yyyy) to request format (1-Jan-2019)
            SimpleDateFormat fromFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            SimpleDateFormat toFormat = new SimpleDateFormat("d-MMM-yyyy", Locale.US);
            try {
                Date dateStart = fromFormat.parse(sCal1);
                dateFrom = toFormat.format(dateStart);

                Calendar calDateTo = Calendar.getInstance();
                calDateTo.setTime(dateStart);
                // The end date is inclusive. With sDays = 30, dateTo is 29 days after dateFrom, so
                // the range covers 30 calendar days.
                calDateTo.add(Calendar.DATE, Integer.parseInt(sDays) - 1);//add days -1
                Date dateEnd = calDateTo.getTime();
                dateTo = toFormat.format(dateEnd);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //set postData
            filename = "qtrRoster.pdf";

            try {
                // If sJSON is not valid JSON, postData stays null and the write in doInBackground
                // fails into the generic catch.
                JSONObject Qparams = new JSONObject(sJSON);
                if (Qparams.has("ReportName"))
                    Qparams.put("ReportName", "CrewRosterReport");

                // Only filter entries that already exist are rewritten. No missing filter is
                // added.
                if (Qparams.has("filters")) //get jsonArr
                {
                    String sJSONArr = Qparams.getString("filters");
                    JSONArray jsonArr = new JSONArray(sJSONArr);

                    //loop jsonarr
                    String property = "", value = "";

                    for (int i = 0; i < jsonArr.length(); i++) {
                        Object obj_n = jsonArr.get(i);
                        // Entries that are not objects are left as they are. An object without
                        // "property" or "value" throws JSONException, which skips all further
                        // rewriting and leaves postData unset.
                        if (obj_n instanceof JSONObject) {
                            JSONObject filterEntry = (JSONObject) obj_n;
                            property = (String) filterEntry.get("property");
                            value = (String) filterEntry.get("value");

                            // get => set alternatives:
                            if (property.equals("timeMode")) {
                                filterEntry.put("value", timeMode);
                                jsonArr.put(i, filterEntry);
                            } else if (property.equals("startDate1")) {
                                filterEntry.put("value", dateFrom);
                                jsonArr.put(i, filterEntry);
                            } else if (property.equals("endDate1")) {
                                filterEntry.put("value", dateTo);
                                jsonArr.put(i, filterEntry);

                            } else if (property.equals("startDate2")) {
                                filterEntry.put("value", dateFrom);
                                jsonArr.put(i, filterEntry);
                            } else if (property.equals("endDate2")) {
                                filterEntry.put("value", dateTo);
                                jsonArr.put(i, filterEntry);

                            } else if (property.equals("fromDate")) {
                                filterEntry.put("value", dateFrom);
                                jsonArr.put(i, filterEntry);
                            } else if (property.equals("toDate")) {
                                filterEntry.put("value", dateTo);
                                jsonArr.put(i, filterEntry);
                            }
                        }
                    }

                    //put in gathered changes
                    Qparams.put("filters", jsonArr);

                    log("finished");
                }

                // The server expects a form body with the JSON under the key "params".
                postData = "params=" + Qparams.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            log("set port data..");

            String PrintDate = new SimpleDateFormat("dd.MM.yy HHmm").format(Long.valueOf(new Date().getTime())) + TimeTools.outputTimeAppendix;
            if (savedData.getBoolean("pdf_history_enabled_AIMS", false))
                filename = "ScheduleReport (" + PrintDate + ").pdf";
            else
                filename = "ScheduleReport" + ".pdf";
        }

        @Override
        protected String doInBackground(Void... voids) {
            publishProgress(0);
            HttpsURLConnection conn = null;
            try {
                String mMedia = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(mMedia)) {
                    errorstring += "PDF Roster Download\r\n- Media Error: " + mMedia + "\r\n";
                    return null;
                } else {
                    File myFile = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Rosters/");
                    myFile.mkdirs();//ExternalStorage dir
                    File file = new File(myFile, filename);
                    absolutepath = file.getAbsolutePath();
                    //check for existance
                    if (file.exists()) log("overwriting file: " + absolutepath);

                    URL myUrl = new URL(url);
                    String protocol = myUrl.getProtocol();
                    String domain = myUrl.getHost();
                    // Reuses the cookies the WebView holds for this scheme and host, so the POST
                    // runs in the logged-in session.
                    String cookie = cookieManager.getCookie(protocol + "://" + domain);
                    conn = (HttpsURLConnection) new URL(url).openConnection();
                    conn.setRequestProperty("Cookie", cookie);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");

                    // "Connection: close" stops connection reuse. It is only sent above API level
                    // 13.
                    if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
                        conn.setRequestProperty("Connection", "close");
                    }
                    conn.setRequestProperty("User-Agent", sUserAgent);

                    //------------------------------------------------------------------------------------------------------------------------------------
                    //WRITE DATA
                    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                    out.write(postData);
                    out.flush();
                    out.close();

                    //------------------------------------------------------------------------------------------------------------------------------------
                    //GET PDF FILE
                    conn.connect();

                    // Opening the stream creates or truncates the file before the response is
                    // checked. The non-PDF return below therefore leaves an empty file behind.
                    FileOutputStream fos = new FileOutputStream(file);

                    int resposnseCode = conn.getResponseCode();
                    String responseMsg = conn.getResponseMessage();
                    String encoding = conn.getContentEncoding();
                    String mimetype = conn.getContentType();

                    log("qtr roster:" +
                            "\nresposnseCode: " + resposnseCode +
                            "\nresponseMsg: " + responseMsg +
                            "\nencoding: " + encoding +
                            "\nmimetype: " + mimetype);

                    // A non-PDF response (for example an HTML login page) returns the path but
                    // sets errorstring, so onPostExecute reports an error.
                    if (!mimetype.contains("pdf")) {//not a pdf roster
                        errorstring += "downloaded roster file mimetype is not pdf: " + mimetype;
                        return absolutepath;
                    }

                    // A PDF content type with a status other than 200 writes nothing and sets no
                    // error. onPostExecute then treats it as a success.
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        SendProgress("loading schedule pdf..", 60, "working");

                        InputStream is = conn.getInputStream();

                        int count;
                        byte[] data = new byte[1024];

                        int total = 0;
                        int lengthOfFile = conn.getContentLength();
                        log("=>Bytes2Download: " + lengthOfFile);

                        // abort is checked before each 1024-byte chunk. The loop stops at end of
                        // stream, when read returns -1.
                        while ((count = is.read(data)) > 0 && !abort) {
                            fos.write(data, 0, count);
                            total += count;
                            // onProgressUpdate is empty, so these byte counts are not shown.
                            publishProgress(total);
                        }

                        //cleanup
                        is.close();
                        fos.close();

                        //add roster manually to table
                        long filesize = total;
                        // The table row uses the download time for both from and to and a fixed 30
                        // entries. It does not use the requested date range.
                        long t1 = new Date().getTime();
                        long t2 = t1;
                        int days = 30;
                        RostersSQL sql = new RostersSQL(mCtx);
                        sql.addRoster(filename, t1, t2, days, filesize, mimetype, new Date().getTime());//long fromDate, long toDate, int entries, long size, String format, long creator
                        sql.close();
                    }
                }
            } catch (MalformedURLException e) {
                errorstring += "PDF Roster Download\r\n\r\n- MalformedURLException: " + e.toString() + "\r\n\r\n- Cause: " + e.getCause() + "\r\n\r\n- Message: " + e.getMessage() + "\r\n";
                e.printStackTrace();
            } catch (Exception e) {
                errorstring += "PDF Roster Download\r\n\r\n- Exception: " + e.toString() + "\r\n\r\n- Cause: " + e.getCause() + "\r\n\r\n- Message: " + e.getMessage() + "\r\n";
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return absolutepath;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String file) {
            super.onPostExecute(file);

            // An error takes precedence over abort. A cancelled download only skips the next phase
            // when nothing has been written to errorstring.
            if (!errorstring.isEmpty()) {
                log("Error downloading file:\r\n" + errorstring);

                errorstring += "\r\n->If the problem persists, you can disable the 'Load PDF Dutyplan' option in the DutyDroid Settings Menu to skip this step.";

                SetErr(errorstring);
            } else if (abort) {
                log("Download cancelled");
            } else {
                log("File saved to:\r\n" + file);

                //Run Dutyday loading pages:
                if (bQtrLoadEventDetails) SetNextPhase("qatar load events");
                else SetNextPhase("finished");
            }
        }

    }
}
