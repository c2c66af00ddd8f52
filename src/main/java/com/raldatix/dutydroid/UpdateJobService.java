/*
 * Decides, on each JobScheduler run, whether the automatic roster update should start, and starts
 * it. onStartJob reads preferences and picks the CFG branch or the other branch. The CFG branch
 * uses UpdateAVIASO, with separate due times for this month and next month. The other branch uses
 * UpdateAIMS, with one interval counted from the last timestamp. It writes a status summary, then
 * either logs a ping, schedules a JOB_ID_RUN job through scheduleUpdateJobService, or starts the
 * updater. The updater runs asynchronously, and its listener callback logs the outcome and calls
 * jobFinished with the JobParameters stored just before the start. onStopJob cancels a running
 * updater and asks for a reschedule only while the stored status is "working".
 */
package com.raldatix.dutydroid;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.raldatix.dutydroid.tools.NotificationUtils;
import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;

import java.util.Calendar;
import java.util.Date;

public class UpdateJobService extends JobService
        implements
        UpdateAVIASO.UpdateAviasoListener,
        UpdateAIMS.UpdateAimsListener {

    static final String LOG_TAG = "JobSrvc";
    UpdateAVIASO updAviaso;
    UpdateAIMS updAims;
    JobParameters jobParams;
    TimeTools myTimeTools;
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    final long dtCheck = 3 * 60L * 1000; // 3 minutes
    final long lMinDelay = 15 * 60L * 1000; // 15 minutes
    /**
     * Attempts closer than this to the last recorded system check are skipped, both in bUpdateNow
     * and in the run branch of onStartJob.
     */
    long lMinDelayBetweenAutoUpdates = 30 * 60L * 1000; // 30 minutes
    /** if not set by prefs-value */
    long lInterval = 12 * 60L * 60 * 1000; // 12 hours
    JobParameters receivedParams = null;
    /**
     * Both flags are cleared before an updater starts and set by its callback; onStopJob only
     * reports them.
     */
    boolean bUpdateAviasoOnDestroyCalled = false;
    boolean bUpdateAimsOnDestroyCalled = false;
    /**
     * Read again from the "sAirline" preference on each start. It selects the updater, the
     * due-time rules and the service name checked in isServiceRunning.
     */
    boolean bCFG;
    boolean bReSchedule;
    /**
     * Becomes the return value of onStartJob. It is true only once an updater was started, so the
     * system keeps the job alive until the callback calls jobFinished.
     */
    boolean bNotFinished;

    /**
     * Any id other than JOB_ID_RUN is treated as a check, and only JOB_ID_LOOP may schedule the
     * run job.
     */
    static final int JOB_ID_LOOP = 371324;     // LOOP / PING
    static final int JOB_ID_RUN = 371325;      // SERVICE RUN
    static final int JOB_ID_CHECK = 371326;    // RECOVERY CHECK

    /**
     * The run job's window is lInterval × 0.20 on each side of the due time; with a 12 h interval
     * that is ±2.4 h.
     */
    static final float fTolerance = .20f;   // 20%

    public UpdateJobService() {
    }

    @Override
    public void onUpdateAviasoListener(Bundle b) {
        // Any status other than "finished" is logged as aborted, together with its phase. Clearing
        // updAviaso lets isServiceRunning report idle unless the service itself is listed.
        // jobFinished(..., false) ends the job without a retry.
        String sServiceStatus = b.getString("service_status");
        String sPhase = b.getString(UpdateAVIASO.PHASE_STR );

        bUpdateAviasoOnDestroyCalled =true;
        if (sServiceStatus.equals("working")) {
            // working !?
        }
        if (sServiceStatus.equals("finished")) {
            saveStatusText(greenText("callback: successful (" + sServiceStatus + ")"));
        } else {
            saveStatusText(redText("callback: aborted (" + sServiceStatus + ")\nPhase: "+sPhase));
        }
        updAviaso = null;
        jobFinished(jobParams, false);
    }


    @Override
    public void onUpdateAimsListener(Bundle b) {
        // Same flow as the AVIASO callback, but the phase is read under the key "PHASE".
        String sPhase= b.getString("PHASE");
        String sServiceStatus = b.getString("service_status");
        bUpdateAimsOnDestroyCalled =true;
        if (sServiceStatus.equals("working")) {
            // working !?
        }
        if (sServiceStatus.equals("finished")) {
            saveStatusText(greenText("callback: successful (" + sServiceStatus + ")"));
        } else {
            saveStatusText(redText("callback: aborted (" + sServiceStatus + ")\nPhase: " + sPhase));
        }
        updAims = null;
        jobFinished(jobParams, false);
    }

    /**
     * Returns true, so the system reschedules the job, only when the stored status is "working".
     */
    @Override
    public boolean onStopJob(JobParameters jobParams) {
        // called by system upon requested cancellation of the job (service ist running unexpectedly long etc.)
        String sServiceStatus;
        boolean needReschedule = false;
        boolean bFinished;
        boolean bRunning;

        // Both branches read the same "service_status" key. A missing value matches neither
        // "finished" nor "working", so it leads to no reschedule.
        if (bCFG) {
            sServiceStatus = savedData.getString("service_status", "undifined");
            bFinished = sServiceStatus.equals("finished");
            bRunning = sServiceStatus.equals("working");
            if (updAviaso != null) {
                sServiceStatus += " ("+UpdateAVIASO.PHASE_STR+")";
                // service update in progress !!
                if (bRunning) {
                    // stop the update service
                    saveStatusText("onStopJob - system requests to cancel, stopping current update..");
                    // Only the cancel is requested here; updAviaso keeps its reference until the
                    // callback clears it.
                    updAviaso.onCancel();
                }
            }
        } else {
            sServiceStatus = savedData.getString("service_status", "undefined");
            bFinished = sServiceStatus.equals("finished");
            bRunning = sServiceStatus.equals("working");
            if (updAims != null) {
                sServiceStatus += " ("+UpdateAIMS.PHASE_STR+")";
                // service update in progress !!
                if (bRunning) {
                    // stop the update service
                    saveStatusText("onStopJob - system requests to cancel, stopping current update..");
                    updAims.onCancel();
                }
            }
        }

        if (bFinished) {
            needReschedule = false;
            saveStatusText("onStopJob - finished successful.");
        } else {
            saveStatusText("onStopJob - Status: " + sServiceStatus);
            if (bCFG) {
                saveStatusText("onStopJob - bUpdateAviasoOnDestroyCalled: " + bUpdateAviasoOnDestroyCalled);
            } else {
                saveStatusText("onStopJob - bUpdateAimsOnDestroyCalled: " + bUpdateAimsOnDestroyCalled);
            }
            // For example, a status of "error" gives false, and the job is dropped rather than
            // retried.
            needReschedule = bRunning;
            saveStatusText("onStopJob - Service still working: " + bRunning);
            if (needReschedule) {
                saveStatusText("onStopJob - requesting reschedule");
            } else {
                saveStatusText("onStopJob - not requesting reschedule");
            }
        }
        return needReschedule;
    }

    /**
     * Every path runs synchronously except the updater start, which returns true and finishes
     * later through a listener callback.
     */
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        bReSchedule = true;
        bNotFinished = false;
        receivedParams = jobParams;

        savedData = getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
        myTimeTools = new TimeTools(this);
        // bCFG must be set before isServiceRunning is called, because that method picks the
        // service name and the updater by it.
        bCFG = savedData.getString("sAirline", "").equals("CFG");

        // When auto update is off, every job of this app's scheduler is cancelled, the ping loop
        // included, and the method returns false.
        boolean bEnabled = savedData.getBoolean("autoupdate_enabled", false);

        if (!bEnabled) {
            log("stopping JobService");
            saveStatusText(redText("AutoUpdate function disabled.\nstopping services.."));
            JobScheduler js = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            js.getAllPendingJobs();
            js.cancelAll();
        } else {
            // ***
            // * remove any inactive notification. if there is any, jobfinished() will be called and this
            // * UpdateJobService will relaunch Progessnotification on a new notification id.
            // **
            NotificationUtils notificationUtils = new NotificationUtils(this);
            if (notificationUtils.clearInactiveNotification()) {
                // ProgressNotification for updating was found & cancelled on prior notification id
                log("Found & Cancelled inactive ProgressNotification,");
            }

            // **
            // * AutoUpdate feature ENABLED:
            // **

            // get
            lInterval = (long) (Float.parseFloat(savedData.getString("autoupdate_interval", "12.0")) * (60L * 60 * 1000));
            // calculate
            long lIntervalQuarter = (long) (lInterval / 4);
            // lInterval comes from an hours string. For example, "12.0" gives 43,200,000 ms, with
            // a quarter of 10,800,000 ms (3 h). A value that is not a number throws
            // NumberFormatException.
            long dtNow = new Date().getTime();
            // A missing value defaults to 0, so the first check counts as long ago and is never
            // too soon.
            long lastSystemCheck = savedData.getLong("lAutoUpdateServiceLastTimeStarted", 0);

            ConnectivityManager connManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            boolean bOnline = (info != null && info.isConnectedOrConnecting());

            // Taken once here and used in the run branch; the ping branch checks again later.
            boolean bIsServiceRunning = isServiceRunning(this);

            long lThisMonth = 0L;
            long lNextMonth = 0L;
            long lLast = 0L;
            long lToNextAutoUpdate = -1000L;      // now
            // A negative lToNextAutoUpdate means an update is overdue.
            int iCurrentAutoUpdateMonth = -1;     // -1 none, 0 this month, 1 next month

            String sMonitorText;

            if (bCFG) {     // AviasoUpdate
                SQL sql = new SQL(this);
                lThisMonth = sql.lGetMonthTimeStamp(0);
                lNextMonth = sql.lGetMonthTimeStamp(1);
                // use older month-timestamp to calculate next update  (e.g. if next month was not set yet..).
                lLast = Math.min(lThisMonth, lNextMonth);
                sql.close();
                long lToThisMonth = dtNow - lThisMonth;
                long lToNextMonth = dtNow - lNextMonth;
                long lThis = lInterval; // 12 h
                long lNext = 7 * 24 * 60L * 60 * 1000;  // 7 d
                // setting interval
                Calendar cal = Calendar.getInstance();
                int dom = cal.get(Calendar.DAY_OF_MONTH);
                int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                // For a 30-day month this covers days 29 and 30, where the next month is checked
                // every lInterval.
                if (dom >= lastDayOfMonth - 1) {  // last 2 days of month
                    lNext = lInterval;  // 12 h
                }
                // From day 13 (30 - 17) on, the next month is checked daily until the last two days,
                // and before that every 7 days.
                if (dom >= 30 - 17 && dom < lastDayOfMonth - 1) {       // from 17 days until the last 2 days, daily!
                    // In a 28-day month the daily window is days 13 to 26, followed by the
                    // lInterval checks on days 27 and 28.
                    lNext = 24 * 60L * 60 * 1000;              // 1d
                }

                // Each value is the period minus the age of the last update. For example, with a
                // 12 h interval and this month updated 13 h ago, 12 h − 13 h gives −1 h, so this
                // month is due.
                lToThisMonth = lThis - lToThisMonth;    // pos/neg: gap to set update
                lToNextMonth = lNext - lToNextMonth;
                lToNextAutoUpdate = Math.min(lToThisMonth, lToNextMonth);
                // When both months are due, this month wins.
                if (lToThisMonth <= 0) {
                    iCurrentAutoUpdateMonth = 0; // update THIS month
                } else {
                    if (lToNextMonth <= 0) {
                        iCurrentAutoUpdateMonth = 1; // update NEXT month
                    }
                }
                sMonitorText = "* Auto Update Status (" + myTimeTools.Long2ddMMyyHHmm(dtNow)
                        + ")"
                        + "<br>* - Last Updates / Interval:"
                        + "<br>* this month: " + myTimeTools.Long2ddMMyyHHmm(lThisMonth) + " / " + TimeTools.s_Long2TimeSpanHHMM(lThis)
                        + "<br>* next month: " + myTimeTools.Long2ddMMyyHHmm(lNextMonth) + " / " + TimeTools.s_Long2TimeSpanHHMM(lNext)
                        + "<br>* last try: " + myTimeTools.Long2ddMMyyHHmm(lastSystemCheck)
                ;
                if (lToNextAutoUpdate > 0) {
                    sMonitorText += "<br>* next update planned: ~" + myTimeTools.Long2ddMMyyHHmm(lToNextAutoUpdate + dtNow);
                } else {
                    sMonitorText += "<br>* next update planned immediately";
                }

            } else {        // AIMS update
                // get last update
                lLast = savedData.getLong("timestamp", 0);
                // calculate
                lToNextAutoUpdate = (lLast + lInterval) - dtNow;
                // For example, with a 12 h interval and the last timestamp 10 h ago, the next
                // update is planned in +2 h. A missing timestamp (0) gives a large negative value,
                // so the update is due now.
                sMonitorText = "*Auto Update Status (" + myTimeTools.Long2ddMMyyHHmm(dtNow)
                        + "<br>******************************************************"
                        + "<br>* last: " + myTimeTools.Long2ddMMyyHHmm(lLast)
                        + "<br>* last try: " + myTimeTools.Long2ddMMyyHHmm(lastSystemCheck)
                        + "<br>* interval: " + TimeTools.s_Long2TimeSpanHHMM(lInterval)
                ;
                if (lToNextAutoUpdate > 0) {
                    sMonitorText += "<br>* next update planned: ~" + myTimeTools.Long2ddMMyyHHmm(lToNextAutoUpdate + dtNow);
                } else {
                    sMonitorText += "<br>* next update planned immediately";
                }

            }

            // commit() writes synchronously, so the summary is stored before any update starts.
            sp_editor.putString("autoupdate_status_string", sMonitorText).commit();

            long lSinceLastSystemCheck = dtNow - lastSystemCheck;
            boolean bToSoonForUpdate = lSinceLastSystemCheck < lMinDelayBetweenAutoUpdates;

            // update is due on a ping/check job
            boolean bUpdateNow = jobParams.getJobId() != JOB_ID_RUN
                    && lToNextAutoUpdate <= 0
                    && !bToSoonForUpdate;

            // A JOB_ID_RUN job always enters the start branch. Other jobs start only when the
            // update is due and the last check is at least 30 minutes old. Otherwise only
            // JOB_ID_LOOP may act, and other check ids do nothing.
            if (jobParams.getJobId() != JOB_ID_RUN && !bUpdateNow) {
                // check / ping
                if (jobParams.getJobId() == JOB_ID_LOOP) {
                    // More than a quarter interval away (3 h at 12 h) only logs a ping.
                    if (lToNextAutoUpdate > lIntervalQuarter) {     // ca. 3 hours // ping
                        saveStatusText("..ping. next: " + myTimeTools.Long2Time(lLast + lInterval)
                                + "\nlast update: " + myTimeTools.Long2Time(lLast));
                    } else {
                        // Within a quarter interval and no update running, the run job is
                        // scheduled for the due time; a negative delay is clamped to 0 in
                        // scheduleUpdateJobService.
                        boolean bIsRunning = isServiceRunning(this);
                        if (bIsRunning) {                       // busy, no reschedule
                            saveStatusText("..ping: (update is already running)");
                        } else {
                            // (re)schedule
                            scheduleUpdateJobService(lToNextAutoUpdate);
                        }
                    }
                }
            } else {
                // **
                // * START UPDATE
                // **
                Bundle b1;
                String sMessage;

                // Only the message is used further on; a non-empty message blocks the start below.
                b1 = StaticTools.getSetupProblems(this,"bAutoStart");
                sMessage = b1.getString(StaticTools.BUNDLE_MSG, "");
                b1.getBoolean(StaticTools.BUNDLE_VALIDATION_CHECK, false);
                b1.getBoolean(StaticTools.BUNDLE_USER_LICENSE, false);
                b1.getBoolean(StaticTools.BUNDLE_TRIAL_PERIOD, false);

                if (bUpdateNow) {
                    saveStatusText("- RunNow -");
                }

                // The checks run in order: already running, too soon, offline, setup problem. Each
                // one only logs, so bNotFinished stays false and the job ends at once.
                if (bIsServiceRunning) {                // service still running !?

                    // no reschedule
                    saveStatusText("run: update already running!");

                } else if (lSinceLastSystemCheck < lMinDelayBetweenAutoUpdates) {

                    // no reschedule (was triggered by job scheduler)
                    saveStatusText("last try only " + TimeTools.s_Long2TimeSpanHHMM(lSinceLastSystemCheck)
                            + "ago.\nwaiting another " + TimeTools.s_Long2TimeSpanHHMM(lMinDelayBetweenAutoUpdates - lSinceLastSystemCheck));

                } else if (!bOnline) {
                    // no reschedule
                    saveStatusText("run: no con (rescheduling)");
                } else if (!sMessage.isEmpty()) {
                    // no reschedule
                    saveStatusText(redText("run: setup problem:\n" + sMessage));
                } else {                        // ### all set for autostart service ###
                    // start the service
                    if (bCFG) {     // CFG
                        // A run job can arrive before either month is due; it then only logs the
                        // remaining time.
                        if (iCurrentAutoUpdateMonth < 0) {
                            saveStatusText("run: no update due yet\n(next: " + TimeTools.s_Long2TimeSpanHHMM(lToNextAutoUpdate) + ")");
                        } else {        // start it.
                            int iMonth;
                            if (iCurrentAutoUpdateMonth == 0) {
                                iMonth = 0;
                                saveStatusText(blueText("run: starting THIS month.."));
                            } else {
                                iMonth = 1;
                                saveStatusText(blueText("run: starting NEXT month.."));
                            }
                            Bundle b = new Bundle();
                            b.putBoolean("bAutoStart", true);
                            b.putString("sMonth", "" + iMonth);
                            bUpdateAviasoOnDestroyCalled = false;
                            // This is kept for jobFinished, which the update callback calls later.
                            this.jobParams = jobParams;
                            // onCreate must run before run(b). The month is passed as the string
                            // "0" or "1".
                            updAviaso = new UpdateAVIASO(this);
                            updAviaso.onCreate();
                            updAviaso.run(b);
                            bNotFinished = true;
                        }

                    } else {        // AIMS
                        saveStatusText(greenText("run: starting update.."));
                        Bundle b = new Bundle();
                        b.putBoolean("bAutoStart", true);
                        bUpdateAimsOnDestroyCalled = false;
                        // Stored before the start, because onUpdateAimsListener passes it to
                        // jobFinished.
                        this.jobParams = jobParams;
                        updAims = new UpdateAIMS(this);
                        updAims.onCreate();
                        updAims.run(b);
                        bNotFinished = true;
                    }
                }
            }
        }
        // A false result tells the system the work is done, so no jobFinished call is expected.
        return bNotFinished;
    }

    void scheduleUpdateJobService(long lToNextAutoUpdate) {

        ComponentName serviceComponent = new ComponentName(this, UpdateJobService.class);

        // The job uses the fixed id JOB_ID_RUN, so scheduling again replaces a pending run job
        // instead of adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_RUN, serviceComponent);
        // For example, with a 12 h interval and the update due in 2 h: the minimum is 2 − 2.4 =
        // −0.4 h, clamped to 0, and the maximum is 4.4 h. When the update is overdue by 5 h, the
        // maximum of −2.6 h is raised to 5 minutes.
        long lMin = (long)(lToNextAutoUpdate - (lInterval * fTolerance));      // -20%

        long lMax = (long)(lToNextAutoUpdate + (lInterval * fTolerance));      // +20%
        lMin = Math.max(lMin, 0);
        lMax = Math.max(lMax, 5 * 60L * 1000);
        builder.setMinimumLatency(lMin);
        builder.setOverrideDeadline(lMax);

        // Not persisted, so the scheduled run does not survive a device reboot.
        builder.setPersisted(false);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);

        long dtNow = new Date().getTime();
        JobScheduler jobScheduler = this.getSystemService(JobScheduler.class);
        JobInfo jobInfo = builder.build();

        jobScheduler.schedule(jobInfo);

        // The logged window is rebuilt from the built JobInfo rather than from lMin and lMax.
        long lStart = dtNow + jobInfo.getMinLatencyMillis();
        long lEnd = dtNow + jobInfo.getMaxExecutionDelayMillis();
        saveStatusText("ping: update job scheduled  ("+(myTimeTools.Long2Time(lStart) + " - " + myTimeTools.Long2Time(lEnd)+")"));
    }

    /* checks the running services first, then the update instance held by this job */
    boolean isServiceRunning(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        long dtNow = new Date().getTime();
        long lServiceLastStarted = sp.getLong("lUpdateServiceLastTimeStarted", 0);

        String svcName = bCFG ?
                context.getPackageName() + ".UpdateServiceAVIASO" :
                context.getPackageName() + ".UpdateServiceAIMS"
        ;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A running service whose class name matches counts as running. Otherwise the updater held
        // by this job counts while it exists and is not cancelled.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (svcName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        if (bCFG) {
            return updAviaso != null && !updAviaso.cancelled;
        } else {
            return updAims != null && !updAims.cancelled;
        }
    }

    /**
     * Every line gets the "JobSrv: " prefix in the auto-update status log and is also written to
     * the app log under LOG_TAG.
     */
    void saveStatusText(String status) {
        StaticTools.SaveAutoUpdateStatusLog("JobSrv: "+status,this);
        log(status);
    }

    /**
     * These wrappers add HTML font tags; for example, redText("x") gives "<font
     * color='red'>x</font>" for the status viewer to colour.
     */
    String redText(String text) {
        return "<font color='red'>" + text + "</font>";
    }

    String greenText(String text) {
        return "<font color='green'>" + text + "</font>";
    }

    String blueText(String text) {
        return "<font color='blue'>" + text + "</font>";
    }

    public static void log(String msg) {
        Activity_Main.writelog(LOG_TAG,msg);
    }

}
