package com.raldatix.dutydroid.tools;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.webkit.CookieManager;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the update services, the portal browsers, the settings and the widgets.
 * Preference keys and airline codes are those of Activity_Main.
 */
public class StaticTools {

    static final String LOG_TAG = "StaticTools";

    /** Keys of the Bundle from getSetupProblems. */
    public static final String BUNDLE_MSG = "sSetupProblems",
                               BUNDLE_VALIDATION_CHECK = "bValidationCheck",
                               BUNDLE_USER_LICENSE = "bUserLicense",
                               BUNDLE_TRIAL_PERIOD = "bTrialPeriod";

    /** Free updates granted without a user licence, counted by iUpdateSuccess. */
    public static final int NO_OF_GRANTED_TRIAL_UPDATES = 10;

    /** Airlines that log in at an airline portal before AIMS e-Crew (see UpdateAIMS "load_airline_portal"). */
    static final List<String> PORTAL_LOGIN_AIRLINES = Arrays.asList(Activity_Main.ICAO_EASYJET_CON,
            Activity_Main.ICAO_DHL_MFA, Activity_Main.ICAO_AIRTRANSAT, Activity_Main.ICAO_AIRASTANA, Activity_Main.ICAO_AEGEAN,
            Activity_Main.ICAO_AERLINGUS, Activity_Main.ICAO_QATAR, Activity_Main.ICAO_EUROWINGS);

    /** The two home-screen widget providers. */
    static final String[] WIDGET_PROVIDERS = {"com.raldatix.dutydroid.WidgetProvider",
            "com.raldatix.dutydroid.WidgetProvider_Small"};

    /** Auto-update log entries older than this are dropped by DumpoldAutoUpdateStatusLogEntries. */
    static final long AUTOUPDATELOG_MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    //------------------------------------------------------------------------------------------
    // setup, licence and trial gate
    //------------------------------------------------------------------------------------------

    /**
     * The gate before every roster update and portal login. sPassword is the password the user
     * typed (Condor), null when there is none to check, or "bAutoStart" for a background run,
     * which takes the stored auto-update password.
     * BUNDLE_MSG lists the problems, one "- ...\n" line each; "" means the start may go on, as a
     * licensed update or, when BUNDLE_TRIAL_PERIOD is true, as a trial update.
     */
    public static Bundle getSetupProblems(Context ctx, String sPassword) {
        SharedPreferences savedData = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        boolean bAutoStart = Activity_Main.AUTOSTART.equals(sPassword);
        String sAirline = savedData.getString("sAirline", "");

        String sMsg = "";
        if (sAirline.isEmpty())
            sMsg += "- no airline selected (Settings)\n";
        else
            sMsg += getLoginDataProblems(ctx, savedData, sAirline, bAutoStart ? null : sPassword, bAutoStart);

        boolean bValidated = savedData.getBoolean("bLicenseCheckOK", false);
        if (!bValidated)
            sMsg += "- app installation not validated\n";

        boolean bUserLicence = !sAirline.isEmpty() && hasUserLicence(savedData, sAirline);
        boolean bTrial = !bUserLicence && savedData.getInt("iUpdateSuccess", 0) < NO_OF_GRANTED_TRIAL_UPDATES;
        if (!bUserLicence && !bTrial)
            sMsg += "- no valid user licence found (all " + NO_OF_GRANTED_TRIAL_UPDATES + " trial updates used)\n";

        Bundle b = new Bundle();
        b.putString(BUNDLE_MSG, sMsg);
        b.putBoolean(BUNDLE_VALIDATION_CHECK, bValidated);
        b.putBoolean(BUNDLE_USER_LICENSE, bUserLicence);
        b.putBoolean(BUNDLE_TRIAL_PERIOD, bTrial);
        return b;
    }

    /** The login data the update of this airline needs (as UpdateAIMS.run and UpdateAVIASO.run check them). */
    static String getLoginDataProblems(Context ctx, SharedPreferences savedData, String sAirline,
                                       String sTypedPassword, boolean bAutoStart) {
        String sMsg = "";
        obfuscate2 ob = new obfuscate2(ctx);

        if (getBaseURL(ctx, sAirline).isEmpty()) {
            if (sAirline.equals(Activity_Main.ICAO_CUSTOM_XXX)) sMsg += "- custom e-Crew server url missing\n";
            else sMsg += "- no server url known for " + sAirline + " (Settings)\n";
        }

        if (sAirline.equals(Activity_Main.ICAO_CONDOR)) {
            if (savedData.getString("sPKNumber", "").isEmpty())
                sMsg += "- PK-Number missing\n";
            if (ob.decrypt(savedData.getString("sSecret", "")).isEmpty())
                sMsg += "- OTP seed missing or not readable\n";
            if (bAutoStart) {
                if (ob.decrypt(savedData.getString("sAutoUpdatePassword", "")).isEmpty())
                    sMsg += "- auto update password missing\n";
            } else if (sTypedPassword != null && (sTypedPassword.isEmpty() || sTypedPassword.equals("password"))) {
                sMsg += "- portal password missing\n";
            }
            return sMsg;
        }

        String sPortalID = savedData.getString("sPortal_CrewID", "");
        String sPortalPassword = savedData.getString("sPortal_Password", "");
        if (sAirline.equals(Activity_Main.ICAO_EUROWINGS)) {
            if (sPortalID.isEmpty()) sMsg += "- staff number missing\n";
            return sMsg;
        }

        // Qatar logs into e-Crew with the portal login data.
        boolean bQatar = sAirline.equals(Activity_Main.ICAO_QATAR);
        String sCrewID = bQatar ? sPortalID : savedData.getString("sAIMS_CrewID", "");
        String sPassword = bQatar ? sPortalPassword : savedData.getString("sAIMS_Password", "");
        if (sCrewID.isEmpty())
            sMsg += "- e-Crew ID missing\n";
        if (sPassword.isEmpty())
            sMsg += "- e-Crew password missing\n";
        else if (ob.decrypt(sPassword).isEmpty())
            sMsg += "- cannot decrypt e-Crew password, please enter it again\n";

        if (hasPortalLoin(ctx, sAirline) && !bQatar) {
            if (sPortalID.isEmpty())
                sMsg += "- airline portal login id missing\n";
            // DHL logs into its portal with the e-Crew password.
            if (!sAirline.equals(Activity_Main.ICAO_DHL_MFA)) {
                if (sPortalPassword.isEmpty())
                    sMsg += "- airline portal password missing\n";
                else if (ob.decrypt(sPortalPassword).isEmpty())
                    sMsg += "- cannot decrypt airline portal password, please enter it again\n";
            }
        }
        return sMsg;
    }

    /**
     * True when bProductLicensePurchases holds an unexpired licence of the airline's product
     * family: cfg_* for Condor, qtr_* for Qatar, aims_* for every other airline (see LicenseCheck).
     */
    static boolean hasUserLicence(SharedPreferences savedData, String sAirline) {
        String sFamily = sAirline.equals(Activity_Main.ICAO_CONDOR) ? "cfg_" : sAirline.equals(Activity_Main.ICAO_QATAR) ? "qtr_" : "aims_";
        long lNow = System.currentTimeMillis();
        for (String sEntry : savedData.getStringSet("bProductLicensePurchases", new HashSet<String>())) {
            Long lExpiry = getLicenceExpiry(sEntry);
            if (lExpiry != null && sEntry.toLowerCase(Locale.ENGLISH).startsWith(sFamily)
                    && (lExpiry == -1L || lExpiry > lNow))
                return true;
        }
        return false;
    }

    /**
     * Storage of the user licences: the preference bProductLicensePurchases is a StringSet with
     * one entry per purchase, "sku|expiryMillis" (no separator between entries is needed), for
     * example "aims_1y|1767225600000". expiryMillis is -1 for a subscription, which has no expiry
     * date. Returns the expiry, or null when the entry does not have this form.
     */
    static Long getLicenceExpiry(String sEntry) {
        String[] parts = sEntry.split("\\|");
        if (parts.length != 2 || parts[0].isEmpty()) return null;
        try {
            return Long.parseLong(parts[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    //------------------------------------------------------------------------------------------
    // airline servers
    //------------------------------------------------------------------------------------------

    /**
     * The base URL (scheme://host, no trailing '/') of the airline's e-Crew server or portal.
     * The custom airline XXX uses the server url typed in the settings, PIA and Condor the server
     * chosen there (both saved as sSpecialServerUrl); "" when none is known.
     */
    public static String getBaseURL(Context ctx, String sAirline) {
        String sUrl = "";
        if (sAirline == null) return sUrl;

        if (sAirline.equals(Activity_Main.ICAO_CUSTOM_XXX) || sAirline.equals(Activity_Main.ICAO_PAKISTAN_INT) || sAirline.equals(Activity_Main.ICAO_CONDOR)) {
            sUrl = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0).getString("sSpecialServerUrl", "");
            if (sUrl == null) sUrl = "";
        }
        if (sUrl.isEmpty()) {
            if (sAirline.equals(Activity_Main.ICAO_CONDOR)) sUrl = "https://portal.airline.example";
            else if (sAirline.equals(Activity_Main.ICAO_AERLINGUS)) sUrl = "https://ecrew.aerlingus.com";
            else if (sAirline.equals(Activity_Main.ICAO_DHL_MFA)) sUrl = "https://ecrew.aviweb.dhl.com";
            else if (sAirline.equals(Activity_Main.ICAO_AEGEAN)) sUrl = "https://extranet.aegeanair.com";
            else if (sAirline.equals(Activity_Main.ICAO_EASYJET_CON)) sUrl = "https://connected.easyjet.com";
            else if (sAirline.equals(Activity_Main.ICAO_QATAR)) sUrl = "https://tops.qatarairways.com.qa";
        }
        while (sUrl.endsWith("/")) sUrl = sUrl.substring(0, sUrl.length() - 1);
        return sUrl;
    }

    /** True when the airline logs in at its airline portal before AIMS e-Crew. */
    public static boolean hasPortalLoin(Context ctx, String sAirline) {
        return PORTAL_LOGIN_AIRLINES.contains(sAirline);
    }

    /** Whether rosters of this airline come in the U.S. date format (MM/DD/YYYY) by default. */
    public static boolean getDefaultUSDateFormat(Context ctx, String sAirline) {
        String airline = sAirline == null ? "" : sAirline.toLowerCase(Locale.ENGLISH);
        return airline.equals("gti") || airline.equals("oae") || airline.equals("qxe") || airline.equals("scx");
    }

    //------------------------------------------------------------------------------------------
    // encodings and stored secrets
    //------------------------------------------------------------------------------------------

    /** Base64 (no line breaks) of the UTF-8 text; "" for null. */
    public static String b64(String s) {
        if (s == null) return "";
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** MD5 of the UTF-8 text as hex, upper case when bUpperCase; "" for null or on failure. */
    public static String md5(String s, boolean bUpperCase) {
        if (s == null) return "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format(Locale.ENGLISH, bUpperCase ? "%02X" : "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            log("md5: " + e);
            return "";
        }
    }

    /**
     * Reversible encryption of the stored passwords and the OTP seed: AES-GCM with a key derived
     * from the app's package and this device's ANDROID_ID, stored as Base64 of IV + cipher text.
     * decrypt returns "" when a value is empty or cannot be decrypted (wrong key, altered text).
     */
    public static class obfuscate2 {

        static final int IV_LENGTH = 12, TAG_BITS = 128;
        private final SecretKeySpec key;

        public obfuscate2(Context ctx) {
            String sId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] hash;
            try {
                hash = MessageDigest.getInstance("SHA-256")
                        .digest((ctx.getPackageName() + "|" + sId).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            key = new SecretKeySpec(hash, "AES");
        }

        /** Returns the cipher text as a storable String, or null when encryption fails. */
        public String encrypt(String plain) {
            if (plain == null) return null;
            try {
                byte[] iv = new byte[IV_LENGTH];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
                byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
                byte[] out = new byte[IV_LENGTH + enc.length];
                System.arraycopy(iv, 0, out, 0, IV_LENGTH);
                System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            } catch (Exception e) {
                log("encrypt: " + e);
                return null;
            }
        }

        /** Returns the plain text, or "" when there is none or it cannot be decrypted. */
        public String decrypt(String stored) {
            if (stored == null || stored.isEmpty()) return "";
            try {
                byte[] in = Base64.decode(stored, Base64.NO_WRAP);
                if (in.length <= IV_LENGTH) return "";
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
                return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
            } catch (Exception e) {
                log("decrypt: " + e);
                return "";
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // JavaScript for the WebViews
    //------------------------------------------------------------------------------------------

    /** A loadable URL that runs js: "javascript:(function(){js})()". */
    public static String jsFunction(String js) {
        return "javascript:(function(){" + js + "})()";
    }

    /**
     * JS that defines and starts the function fnName: it looks for the element with the id (or
     * else the name) sElement up to iMaxTries times, every iIntervalMs ms, then runs jsIfFound
     * (pasted as it is) or jsIfNotFound.
     */
    public static String jsWaitForElement(String fnName, String jsIfFound, String jsIfNotFound, String sElement,
                                          int iMaxTries, int iIntervalMs) {
        String fn = "window." + fnName;
        return fn + "_tries=0;"
                + fn + "=function(){"
                + "var _el=document.getElementById('" + sElement + "');"
                + "if(_el==null){var _els=document.getElementsByName('" + sElement + "');if(_els.length>0)_el=_els[0];}"
                + "if(_el!=null){" + jsIfFound + "}"
                + "else if(++" + fn + "_tries<" + iMaxTries + "){setTimeout(" + fn + "," + iIntervalMs + ");}"
                + "else{" + jsIfNotFound + "}"
                + "};"
                + fn + "();";
    }

    /** JS statement that runs js after iDelayMs ms. */
    public static String jsExecuteWithDelay(String js, int iDelayMs) {
        return "setTimeout(function(){" + js + "}," + iDelayMs + ");";
    }

    /** JS that runs js iDelayMs ms after the document has finished loading. */
    public static String jsExecuteWhenPageLoaded(String js, int iDelayMs) {
        String jsDelayed = jsExecuteWithDelay(js, iDelayMs);
        return "if(document.readyState=='complete'){" + jsDelayed + "}"
                + "else{window.addEventListener('load',function(){" + jsDelayed + "});}";
    }

    /**
     * Makes s fit inside a single-quoted JS string of a "javascript:" URL: quotes, backslashes and
     * control characters are escaped, and '%' is URL-encoded, since the WebView URL-decodes such
     * URLs. Any other text comes back unchanged; null gives "".
     */
    public static String formatJsCharAndUrlEncode(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '%': sb.append("%25"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                        sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }

    /** True if s contains ", ', \ or %. */
    public static boolean bContainsSpecialCharacter(String s) {
        if (s == null) return false;
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\'' || c == '\\' || c == '%') return true;
        }
        return false;
    }

    /** Removes all WebView cookies (after an invalid session or a server error). */
    public static void clearCookies(Context ctx) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        log("cookies cleared");
    }

    //------------------------------------------------------------------------------------------
    // files under <external storage>/DutyDroid/
    //------------------------------------------------------------------------------------------

    /**
     * Writes (or appends) content to &lt;external storage&gt;sDir/sFileName, sDir like
     * "/DutyDroid/Debug/", creating the folders. Returns the File, also when writing failed.
     */
    public static File writeFile(String content, String sDir, String sFileName, boolean bAppend) {
        File folder = new File(Environment.getExternalStorageDirectory(), sDir);
        if (!folder.isDirectory() && !folder.mkdirs()) log("writeFile: cannot create " + folder);
        File file = new File(folder, sFileName);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, bAppend), StandardCharsets.UTF_8)) {
            w.write(content == null ? "" : content);
        } catch (IOException e) {
            log("writeFile: " + e);
        }
        return file;
    }

    /** The text of &lt;external storage&gt;sDir/sFileName; "" when it cannot be read. */
    public static String loadFile(String sDir, String sFileName, Context ctx) {
        File file = new File(new File(Environment.getExternalStorageDirectory(), sDir), sFileName);
        StringBuilder sb = new StringBuilder();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
        } catch (IOException e) {
            log("loadFile: " + e);
            return "";
        }
        return sb.toString();
    }

    public static void deleteFile(String sDir, String sFileName) {
        File file = new File(new File(Environment.getExternalStorageDirectory(), sDir), sFileName);
        if (file.exists() && !file.delete()) log("deleteFile: cannot delete " + file);
    }

    /** Sorted names of the files in sDir ending in sExt; null when there are none. */
    public static String[] getFileList(String sDir, String sExt) {
        File[] files = new File(Environment.getExternalStorageDirectory(), sDir).listFiles();
        List<String> names = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase(Locale.ENGLISH).endsWith(sExt.toLowerCase(Locale.ENGLISH)))
                    names.add(f.getName());
            }
        }
        if (names.isEmpty()) return null;
        String[] result = names.toArray(new String[0]);
        Arrays.sort(result);
        return result;
    }

    /** Size such as "512 B", "1.2 KB", "3.4 MB". */
    public static String formatFileSize(long lBytes) {
        if (lBytes < 1024) return lBytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = lBytes / 1024.0;
        int i = 0;
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", size, units[i]);
    }

    //------------------------------------------------------------------------------------------
    // text
    //------------------------------------------------------------------------------------------

    public static Spanned formatFromHtml(String sHtml) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(sHtml, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(sHtml);
    }

    /** The text in red. */
    public static CharSequence redText(String s) {
        SpannableString red = new SpannableString(s == null ? "" : s);
        red.setSpan(new ForegroundColorSpan(Color.RED), 0, red.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return red;
    }

    /** The app's version name, e.g. "2.7957". */
    public static String getVersionString() {
        return BuildConfig.VERSION_NAME;
    }

    //------------------------------------------------------------------------------------------
    // app and device
    //------------------------------------------------------------------------------------------

    /** Opens an e-mail to the developer with the crash report. */
    public static void sendCrashReport(String sReport, Context ctx) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DutyDroid v" + getVersionString() + " - crash report");
        emailIntent.putExtra(Intent.EXTRA_TEXT, sReport);
        Intent chooser = Intent.createChooser(emailIntent, "Send mail...");
        if (!(ctx instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
    }

    /** Asks both home-screen widgets (WidgetProvider, WidgetProvider_Small) to redraw. */
    public static void refreshWidget(Context ctx) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        if (appWidgetManager == null) return;
        for (String sProvider : WIDGET_PROVIDERS) {
            ComponentName provider = new ComponentName(ctx, sProvider);
            int[] ids = appWidgetManager.getAppWidgetIds(provider);
            if (ids == null || ids.length == 0) continue;
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setComponent(provider);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            ctx.sendBroadcast(intent);
        }
    }

    /** True if a network is connected or connecting (as AirportInfo checks it). */
    public static boolean bInternetConnection(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr == null ? null : connMgr.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    //------------------------------------------------------------------------------------------
    // auto-update status log (StringSet "autoupdatelog", shown in Preferences)
    //------------------------------------------------------------------------------------------

    /**
     * Adds "epochMillis|msg" to the log. Preferences shows the entries as HTML lines, so line
     * breaks in msg are stored as "&lt;br&gt;".
     */
    public static void SaveAutoUpdateStatusLog(String msg, Context ctx) {
        SharedPreferences savedData = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        Set<String> log = new HashSet<>(savedData.getStringSet("autoupdatelog", new HashSet<String>()));
        String sEntry = String.valueOf(msg).replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>");
        log.add(System.currentTimeMillis() + "|" + sEntry);
        savedData.edit().putStringSet("autoupdatelog", log).commit();
    }

    /** Drops entries older than a week, and entries without a numeric time stamp. */
    public static void DumpoldAutoUpdateStatusLogEntries(Context ctx) {
        SharedPreferences savedData = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        Set<String> log = new HashSet<>(savedData.getStringSet("autoupdatelog", new HashSet<String>()));
        long lOldest = System.currentTimeMillis() - AUTOUPDATELOG_MAX_AGE;
        Set<String> keep = new HashSet<>();
        for (String sEntry : log) {
            int i = sEntry.indexOf('|');
            try {
                if (i > 0 && Long.parseLong(sEntry.substring(0, i)) >= lOldest) keep.add(sEntry);
            } catch (NumberFormatException ignored) {
                // not a log entry: dropped
            }
        }
        if (keep.size() != log.size())
            savedData.edit().putStringSet("autoupdatelog", keep).commit();
    }

    static void log(String msg) {
        Activity_Main.writelog(LOG_TAG, msg);
    }
}
