/*
 * Reads user settings from the app preferences file and reports them to Firebase Analytics, once
 * as persistent user properties and once as parameters of an "app_open" event. Every value is sent
 * as a string, with booleans turned into "true" or "false" by string concatenation. Which history
 * key is sent depends on whether sAirline equals Activity_Main.ICAO_CONDOR.
 */
package com.raldatix.dutydroid.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.raldatix.dutydroid.Activity_Main;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FireBaseAnalyticTools {

   /**
    * Missing strings fall back to "?" except autoupdate_interval, which falls back to "-1.0";
    * missing booleans report "false".
    */
   public static void UpdateUserProperties(Context ctx){
        // get prefs
        SharedPreferences prefs = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);


        String sAirline             = prefs.getString("sAirline", "?");
        String output_timeformat    = prefs.getString("output_timeformat", "?");
        String autoupdate_interval  = prefs.getString("autoupdate_interval", "-1.0");
        String calendar_enabled     = prefs.getBoolean("calendar_enabled", false) + "";


        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

       mFirebaseAnalytics.setUserProperty("sAirline", sAirline);
       mFirebaseAnalytics.setUserProperty("output_timeformat", output_timeformat);
       mFirebaseAnalytics.setUserProperty("autoupdate_interval", autoupdate_interval);

       // Only the history flag matching the airline branch is set, so the other branch's
       // properties keep whatever value Firebase last recorded.
       if (sAirline.equals(Activity_Main.ICAO_CONDOR)){
           String pdf_history_enabled       = prefs.getBoolean("pdf_history_enabled", false) + "";
           mFirebaseAnalytics.setUserProperty("pdf_history_enabled", pdf_history_enabled);
       }
       else{
           String pdf_history_enabled_AIMS  = prefs.getBoolean("pdf_history_enabled_AIMS", false) + "";
           String bUseHttps                 = prefs.getBoolean("bUseHttpsUrlCon", false) + "";
           String bLiveUpdate               = prefs.getBoolean("bLiveUpdate", false) + "";
           mFirebaseAnalytics.setUserProperty("pdf_history_enabled_AIMS", pdf_history_enabled_AIMS);
           mFirebaseAnalytics.setUserProperty("bUseHttpsUrlCon", bUseHttps);
           mFirebaseAnalytics.setUserProperty("bLiveUpdate", bLiveUpdate);

       }
       mFirebaseAnalytics.setUserProperty("calendar_enabled", calendar_enabled);
   }

    /**
     * Sends the same settings as one event instead of properties; here a missing
     * autoupdate_interval is reported as "?" rather than "-1.0".
     */
    public static void LogAppOpen(Context ctx){
        // get prefs
        SharedPreferences prefs = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        String sAirline 	= prefs.getString("sAirline", "?");


        Bundle app_open = new Bundle();
        app_open.putString("sAirline", prefs.getString("sAirline", "?") + "");
        app_open.putString("output_timeformat", prefs.getString("output_timeformat", "?") + "");
        app_open.putString("autoupdate_interval", prefs.getString("autoupdate_interval", "?") + "");

        if (sAirline.equals(Activity_Main.ICAO_CONDOR)){
            app_open.putString("pdf_history_enabled", prefs.getBoolean("pdf_history_enabled", false) + "");
        }
        else{
            app_open.putString("pdf_history_enabled_AIMS", prefs.getBoolean("pdf_history_enabled_AIMS", false) + "");
        }

        app_open.putString("calendar_enabled", prefs.getBoolean("calendar_enabled", false) + "");
        // The event name "app_open" groups these parameters in the analytics reports for each
        // start this method is called for.
        mFirebaseAnalytics.logEvent("app_open", app_open);
    }

}
