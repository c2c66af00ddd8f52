/*
 * Runs the Firebase JobDispatcher auto-update jobs. Each start reads the saved settings, works out
 * how long until the next update is due, and stores a status summary in shared preferences. A
 * "job_id_loop" run acts as a ping: once the due time is near, it schedules a one-off "job_id_run"
 * job through scheduleUpdateJobService. A "job_id_run" run checks the preconditions and starts
 * UpdateServiceAIMS, or UpdateServiceAVIASO when sAirline is "CFG". When a service is started, the
 * job stays open until the broadcast receiver hears a status other than "working" and calls
 * jobFinished with the stored parameters.
 */
package com.raldatix.dutydroid;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.Calendar;
import java.util.Date;

public class UpdateJobServiceFirebase extends JobService {

    static final String LOG_TAG = "FireBaseJobSrvc";
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    final long dtCheck = 1000 * 60 * 3;                         // run check every
    final long lMinDelay = 1000 * 60 * 15;                      // minimum timespan between tasks
    final long lMinDelayBetweenAutoUpdates = 1000 * 60 * 60;    // one hour
    /**
     * Set by onStartJob from sAirline. It picks the service class, the broadcast action and the
     * due-time rules, and onStopJob and isServiceRunning read it too, so they depend on onStartJob
     * having run first.
     */
    boolean bCFG; // decide what update to use.
    final static String JOB_NAME_CHECK = "job_id_check";
    final static String JOB_NAME_LOOP = "job_id_loop";
    final static String JOB_NAME_RUN = "job_id_run";
    boolean bReSchedule;
    boolean bNotFinished;
    /**
     * Stored only when an update service is started, so the receiver can hand the same parameters
     * to jobFinished.
     */
    JobParameters jobParams;
    JobParameters receivedParams = null;
    TimeTools myTimeTools = null;

    /** Receiver for intents sent by UpdateService via a sendBroadcast() */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            log("BroadcastReceiver - onReceive");

            String statusMessage = "";
            String serviceStatus = "undefined";
            int bar = 0;
            Bundle extra = intent.getExtras();

            boolean bIsAutoUpdate = savedData.getBoolean("bAutoStart", false);

            // Get extra data included in the Intent
            if (extra == null){
                statusMessage = savedData.getString("progressmsg", ""); //get last update message
                serviceStatus = savedData.getString("service_status", "undefined");
                bar = savedData.getInt("progress", 0); //get last progress bar %
            } else {
                statusMessage = extra.getString("progressmsg", "");
                serviceStatus = extra.getString("service_status", "undefined");
                bar = extra.getInt("progress", 0);
            }

            // The status decides the exit. "working" keeps the job open. "finished" ends it with
            // no reschedule. Any other status, including the default "undefined", ends it asking
            // for a reschedule; for example "error" gives bMainFinished true and bService true, so
            // jobFinished(params, true).
            boolean bService = false;
            boolean bMainFinished = false;
            if (bCFG) {
                bMainFinished = !serviceStatus.equals("working");
                if (!bMainFinished || !serviceStatus.equals("finished")) {
                    bService = true;
                }
            } else {
                bMainFinished = !serviceStatus.equals("working");
                if (!bMainFinished || !serviceStatus.equals("finished")) {
                    bService = true;
                }
            }

            // --- exit job ---
            if (bMainFinished) {
                if (bService) {
                    saveStatusText("run..closing - reschedule update..");
                } else {
                    // update successful
                    saveStatusText("run..closing - update successful.");
                }
                // Unregistering before jobFinished means later broadcasts with the same action no
                // longer reach this finished job.
                unregisterReceiver(receiver);
                jobFinished(jobParams, bService);
            }
        }
    };

    /**
     * Both tags share the same preamble: read settings, compute timing, store the status summary.
     * Only then does the tag choose the action. The return value is bNotFinished, which is true
     * only when an update service was started and the receiver registered; otherwise the job
     * counts as done when this returns.
     */
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        bReSchedule=true;
        bNotFinished=false;
        receivedParams = jobParams;

        // launcher
        this.savedData = getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        this.sp_editor = savedData.edit();
        myTimeTools = new TimeTools(this);

        // Any other value, including an unset sAirline, takes the AIMS path.
        bCFG = savedData.getString("sAirline", "").equals("CFG");

        // With auto update off, the job cancels both named jobs and then every job of this
        // dispatcher, and returns false.
        if (!savedData.getBoolean("autoupdate_enabled", false)) {
            // -----------------------
            // --- auto update OFF ---
            // -----------------------
            // shutdown asap
            log("stopping JobService");
            saveStatusText("AutoUpdate function disabled.\nstopping services..");

            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
            dispatcher.cancel("job_id_loop");
            dispatcher.cancel("job_id_run");
            dispatcher.cancelAll();
            bNotFinished = false;
        } else {
            // --- autoupdate is ON
            long lInterval = (long) ((Float.parseFloat(savedData.getString("autoupdate_interval", "12.0"))) * (1000 * 60 * 60));
            long dtLoopMin = lInterval / 4;

            long now = new Date().getTime();
            long timestamp = 0;
            // lastTry feeds the one-hour wait in the run branch and the status text.
            long lastTry = savedData.getLong("lAutoUpdateServiceLastTimeStarted", 0);
            long next;
            ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetwork = conManager.getActiveNetworkInfo();
            // Counts any active network that is connected or connecting.
            boolean bConnected = !(wifiNetwork == null) && wifiNetwork.isConnectedOrConnecting();
            // isServiceRunning can stop a service as a side effect, so this call may end an update
            // that has been running too long.
            boolean bRunning = isServiceRunning(this);

            // -1 means nothing due, 0 this month, 1 next month. The value is sent to the service
            // as the "sMonth" string extra.
            int m_nRunSpecialUpdateForMonth = -1;
            if (bCFG) {
                // -------------------
                // --- CFG airline ---
                // -------------------
                SQL mySQL = new SQL(this);
                // Last-update timestamps for month offsets 0 and 1 come from SQL. The earlier of
                // the two is kept in timestamp for the loop's ping text.
                long monthTimstamp = mySQL.lGetMonthTimeStamp(0);
                long nextMonthTimeStamp = mySQL.lGetMonthTimeStamp(1); // next month timestamp
                mySQL.close();
                timestamp = Math.min(monthTimstamp,nextMonthTimeStamp);

                long dtLastUpdateNextMonth = now - nextMonthTimeStamp;                            // delta timespan
                long dtLastUpdate = now - monthTimstamp;

                // 7 days is 604,800,000 ms. On the last two days of the month (today >= max - 1)
                // lInterval is used instead; in a 31-day month that is days 30 and 31.
                long dtInterval_Next = 1000 * 3600 * 24 * 7;           // next month: default is every 7 days
                Calendar calendar = Calendar.getInstance();
                int today = calendar.get(Calendar.DAY_OF_MONTH);
                if (today >= calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1) {      // end of month: regular interval
                    dtInterval_Next = lInterval;
                }
                // From day 13 until the last two days the next-month interval is one day (86,400,000
                // ms).
                if (today >= 13 && today < calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1) {   // starting from the 13th update every day
                    dtInterval_Next = 1000 * 3600 * 24;
                }

                // earliest due update of this month and next month
                next = Math.min(lInterval - dtLastUpdate, dtInterval_Next - dtLastUpdateNextMonth);

                // When both months are due, this month wins because it is tested first.
                boolean bRunUpdateThisMonth = (lInterval - dtLastUpdate) <= 0;
                boolean bRunUpdateNextMonth = (dtInterval_Next - dtLastUpdateNextMonth) <= 0;

                next = Math.max(next, lMinDelay);                                         // minimum delay between tasks
                if (bRunUpdateThisMonth) {
                    m_nRunSpecialUpdateForMonth = 0;
                } else if (bRunUpdateNextMonth) {
                    m_nRunSpecialUpdateForMonth = 1;
                }

                sp_editor.putString("autoupdate_status_string", "* Auto Update Status (" + myTimeTools.Long2ddMMyyHHmm(now) + ")<br>" +
                                "* - Last Updates / Interval:<br>" +
                                "* this month: " + myTimeTools.Long2ddMMyyHHmm(monthTimstamp) + " / " + TimeTools.s_Long2TimeSpanHHMM(lInterval) + "<br>" +
                                "* next month: " + myTimeTools.Long2ddMMyyHHmm(nextMonthTimeStamp) + " / " + TimeTools.s_Long2TimeSpanHHMM(dtInterval_Next) + "<br>" +
                                "* last try: " + myTimeTools.Long2ddMMyyHHmm(lastTry) + "<br>" +
                                "* next update planned: ~" + myTimeTools.Long2ddMMyyHHmm(next + now)).commit();
            } else {
                // --------------------
                // --- AIMS airline ---
                // --------------------
                timestamp = savedData.getLong("timestamp", 0);
                // Example: a 12 h interval with the last update 10 h ago gives next = 2 h. An
                // overdue update gives a negative value, lifted to 15 min.
                next = lInterval - (now - timestamp);                           // delta timespan
                next = Math.max(next, lMinDelay);                               // minimum delay of 15min between tasks

                // --- status text ---
                String sStatus = "-------------------------<br>" +
                        " Auto Update Status (" + myTimeTools.Long2ddMMyyHHmm(now) +
                        "<br>-------------------------<br>" +
                        "last: " + myTimeTools.Long2ddMMyyHHmm(timestamp) + "<br>" +
                        "* last try: " + myTimeTools.Long2ddMMyyHHmm(lastTry) + "<br>" +
                        "interval: " + TimeTools.s_Long2TimeSpanHHMM(lInterval) + "<br>" +
                        "next planned: " + myTimeTools.Long2ddMMyyHHmm(next + now) + "<br>" +
                        "-------------------------";
                sp_editor.putString("autoupdate_status_string", sStatus).commit();
            }

            // --------------------------
            // --- job START COMMANDS ---
            // --------------------------
            if (jobParams.getTag().equals("job_id_run")) {
                // --- CHECK FOR COMMANDS TO START UPDATE ---

                // --- check for data needed for update
                Bundle bundle = StaticTools.getSetupProblems(this, "bAutoStart");
                // An empty message means no setup problem; a non-empty one blocks the start and is
                // logged.
                String sUpdatePossible = bundle.getString(StaticTools.BUNDLE_MSG, "");
                boolean bCheck = bundle.getBoolean(StaticTools.BUNDLE_VALIDATION_CHECK, false);
                boolean bUserOk = bundle.getBoolean(StaticTools.BUNDLE_USER_LICENSE, false);
                boolean bTrialOk = bundle.getBoolean(StaticTools.BUNDLE_TRIAL_PERIOD, false);

                // update already running? ..or close to start
                if (bRunning) {
                    saveStatusText("run: update already running!");
                } else if ((now - lastTry) < 1000 * 60 * 60) {                  // <1h since update started
                    saveStatusText("last try only " + TimeTools.s_Long2TimeSpanHHMM(now - lastTry)
                            + "ago.\nwaiting another " + TimeTools.s_Long2TimeSpanHHMM(1000 * 60 * 60 - (now - lastTry)));
                } else if (!bConnected) {
                    saveStatusText("run: no con (rescheduling)");
                } else if (sUpdatePossible.length()!=0) {
                        saveStatusText("run: setup problem:\n" + sUpdatePossible);
                } else if(bCFG) {
                    // if airline is CFG start special download
                    if (m_nRunSpecialUpdateForMonth<0) {
                        saveStatusText("run: no update due yet");
                    } else {
                        if (m_nRunSpecialUpdateForMonth == 0) {
                            saveStatusText("run: starting THIS month..");
                        } else {
                            saveStatusText("run: starting NEXT month..");
                        }
                        Intent service_Intent = new Intent(this, UpdateServiceAVIASO.class);
                        service_Intent.putExtra("bAutoStart", true); // it's a run from auto update service
                        service_Intent.putExtra("sMonth", "" + m_nRunSpecialUpdateForMonth);
                        this.startService(service_Intent);

                        // The job is kept open; it ends only when a broadcast with this receiver's
                        // action arrives or onStopJob runs.
                        bNotFinished = true;
                        this.jobParams = jobParams;
                        registerReceiver(receiver, new IntentFilter("com.raldatix.dutydroid.updateservicereceiverAVIASO"));
                    }
                } else {
                    // --- START UPDATES ---
                    // start AIMS update
                    saveStatusText("run: starting update..");
                    Intent service_Intent = new Intent(this, UpdateServiceAIMS.class);
                    service_Intent.putExtra("bAutoStart", true); // it's a run from auto update service
                    this.startService(service_Intent);

                    bNotFinished = true;
                    this.jobParams = jobParams;
                    registerReceiver(receiver, new IntentFilter("com.raldatix.dutydroid.updateservicereceiverAIMS"));
                }

            } else if (jobParams.getTag().equals("job_id_loop")) { // --- PING... ---
                // With a 12 h interval, dtLoopMin is 3 h. A next of 5 h only logs the expected
                // time; a next of 2 h schedules a run job with a window of 2 h to 2.4 h.
                if (next > dtLoopMin) {
                    // dont reset (save battery)
                    saveStatusText("..ping: (next: " + myTimeTools.Long2Time(timestamp + lInterval) + ")");
                } else {
                    // A run job is not scheduled while an update service counts as running.
                    if (isServiceRunning(this)) {
                        saveStatusText("..ping: (update is running)");
                    } else {
                        scheduleUpdateJobService(next);
                    }
                }
                // Lack of connection is only logged here; the run branch is where it blocks an
                // update.
                if (!bConnected) {
                    saveStatusText("info: no con.");
                }
            }
        }
        // --- END ---
        return bNotFinished;
    }

    /**
     * Called when the dispatcher stops the job early. It stops the service type chosen by bCFG and
     * drops the receiver. The unregister sits in a try because unregisterReceiver throws when the
     * receiver was never registered. Returning true asks the dispatcher to retry the job.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        saveStatusText("onStopJob - UpdateService running: " + isServiceRunning(this));
        saveStatusText("onStopJob - requesting reschedule");

        // stop service
        if (bCFG) {
            // CFG
            Intent service = new Intent(this,UpdateServiceAVIASO.class);
            this.stopService(new Intent(service));
        } else {
            // AIMS
            Intent service = new Intent(this,UpdateServiceAIMS.class);
            this.stopService(new Intent(service));
        }

        if (this.receiver!=null) {
            try { this.unregisterReceiver(this.receiver); } catch (Exception e) { }
        }
        return true;
    }

    /**
     * Widens the end of the run window by 20% beyond next.
     */
    static final float fTolerance = 0.2f; // 20%  - twenty percent

    /**
     * Builds a one-off run job whose window opens at next and closes at 1.2 × next, with floors of
     * 30 s and 3 min. Example: next = 7,200,000 ms gives a window of 7200 s to 8640 s. Because
     * replaceCurrent is set, repeated pings move the single pending run job instead of adding
     * more. If next is not positive, the window (0, 0) asks for an immediate run.
     */
    void scheduleUpdateJobService(long next) {
        // setup a one-off run job within a window starting after next

        float fSecUntilNext = (float)next;
        long minus = Math.max((long)(1.0f * fSecUntilNext), 30*1000);
        long plus = Math.max((long)((1.0f + fTolerance) * fSecUntilNext), 3*60*1000);
        long now = new Date().getTime();

        // --- SETUP RUN JOB ---
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job.Builder jobBuilder = dispatcher.newJobBuilder();
        jobBuilder.setService(UpdateJobServiceFirebase.class);
        jobBuilder.setTag(JOB_NAME_RUN);    // This is the name we will give to our job
        jobBuilder.setRecurring(false);          // one-off job
        jobBuilder.setLifetime(1); // until next boot
        jobBuilder.setReplaceCurrent(true);     // overwrites last job

        jobBuilder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        jobBuilder.setConstraints(2);   // any network connection
        if (next>0) {
            jobBuilder.setTrigger(Trigger.executionWindow((int)minus / 1000, (int)plus / 1000));
        } else {
            jobBuilder.setTrigger(Trigger.executionWindow(0, 0));
        }
        Job myJob = jobBuilder.build();
        // mustSchedule throws if the dispatcher cannot schedule the job, unlike schedule, which
        // returns a result code.
        dispatcher.mustSchedule(myJob);

        // -----------------------------
        // --- inform about schedule ---
        // -----------------------------
        if (next > 1000 * 60 * 15) {
            // flextime
            saveStatusText("ping: scheduling flextime  (" + myTimeTools.Long2Time(now + minus) + " - "
                    + myTimeTools.Long2Time(now + plus) + ")");
        } else {
            saveStatusText("ping: scheduling now");
        }
    }

    /**
     * Looks for the current service type by class name among running services. If it is not found,
     * the result is false. If it is found, the start time recorded in
     * lUpdateServiceLastTimeStarted decides the result.
     */
    boolean isServiceRunning(Context context) {
        // dont forget to check if shared preferences UpdateService is running
        SharedPreferences savedData = (bCFG) ? context.getSharedPreferences(Activity_Main.PREFS_FILE, 0) :  context.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String serviceName = (bCFG) ? context.getPackageName() + ".UpdateServiceAVIASO" : context.getPackageName() + ".UpdateServiceAIMS";
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                long lNow = new Date().getTime();
                long timestampService = savedData.getLong("lUpdateServiceLastTimeStarted", 0);

                long lastTimeUsed = lNow - timestampService;
                // A recorded start more than 5 min old stops the service and reports it as not
                // running. For example, 7 min ago returns false after stopService; 3 min ago
                // returns true.
                if (lastTimeUsed > (1000 * 60 * 5)) {
                    log("found active UpdateService: " + TimeTools.s_Long2TimeSpanHHMM(lastTimeUsed) + " ago. ..trying to stop");
                    Intent service_Intent;
                    if (bCFG) {
                        service_Intent = new Intent(context, UpdateServiceAVIASO.class);
                    } else {
                        service_Intent = new Intent(context, UpdateServiceAIMS.class);
                    }
                    context.stopService(new Intent(service_Intent));
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prefixes "FireSrv: " and writes the text both to the auto-update status log and to the app
     * log.
     */
    void saveStatusText(String sInfo) {
        StaticTools.SaveAutoUpdateStatusLog("FireSrv: " + sInfo, this);
        log(sInfo);
    }

    public static void log(String text) {
        Activity_Main.writelog(LOG_TAG, text);
    }
}
