/*
 * Handles the scheduling broadcast by creating or refreshing the periodic auto-update check job,
 * or cancelling it when autoupdate_enabled is off. On Android 6 and newer it uses the platform
 * JobScheduler with periodic job id 371324, which runs UpdateJobService. Older versions get a
 * recurring Firebase job tagged JOB_NAME_LOOP that runs UpdateJobServiceFirebase. Each onReceive
 * reloads the preferences into fields before either scheduling method reads them. In both paths
 * the check period is a quarter of the configured interval with a lower floor.
 */
package com.raldatix.dutydroid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.raldatix.dutydroid.tools.StaticTools;
import com.raldatix.dutydroid.tools.TimeTools;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.List;

public class UpdateScheduleReceiver extends BroadcastReceiver {

    static final String LOG_TAG = "UpdSchdRec";
    // for jobservice
    static final int AUTO_UPDATE_ID = 13464654;
    /**
     * Used by both scheduling methods to split the configured interval into check periods.
     */
    static final int INTERVAL_DIVIDER = 4; // check 4 times per interval
    static final String AUTOUPDATE_BROADCAST_NAME = "com.raldatix.dutydroid.updatebroadcast";

    // for alarm manager
    Context mCtx;
    Intent auto_intent = null;
    PendingIntent auto_pendingintent = null;
    AlarmManager auto_alarmmanager = null;
    TimeTools myTimeTools = null;

    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    boolean init;
    boolean stop;
    boolean autoupdate;


    /**
     * The "setBy" extra, defaulting to "unknown", and the "init" flag are only logged. The
     * platform path is chosen by API level alone.
     */
    public void onReceive(Context context, Intent intent) {
        mCtx = context;

        myTimeTools = new TimeTools(context);
        // get data
        this.savedData = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        this.sp_editor = savedData.edit();

        String wokenBy = "unknown";
        if (intent.hasExtra("setBy")) {
            wokenBy = intent.getStringExtra("setBy");
        }

        init = intent.getBooleanExtra("init", false);
        autoupdate = savedData.getBoolean("autoupdate_enabled", false);

        log("UpdateScheduleReceiver - onReceive, init: " + init + " wokenBy: " + wokenBy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ---------------------
            // --- Android 6 Up  ---
            // ---------------------
            JobSchedulerMethod(context);
        } else {
            // ---------------------
            // --- Android below ---
            // ---------------------
            // --- Firebase method ---
            FirebaseJobDispatcherMethod(context);
        } // --- Firebase end ---
    }

    /**
     * When off, it cancels both job tags and then every dispatcher job. When on, it cancels the
     * loop job before scheduling a new one with the current period.
     */
    private void FirebaseJobDispatcherMethod(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        if (!autoupdate) {
            // ------------------------
            // --- AUTOUPDATE - OFF ---
            // ------------------------
            log("stopping JobService");
            dispatcher.cancel(UpdateJobServiceFirebase.JOB_NAME_LOOP);
            dispatcher.cancel(UpdateJobServiceFirebase.JOB_NAME_RUN);
            dispatcher.cancelAll();
        } else {
            // ------------------------
            // --- AUTOUPDATE - ON  ---
            // ------------------------
            // starts loop job
            long lInterval = 0;
            // The default is 180,000 ms (3 min), used when the interval is at most 720,000 ms (12
            // min). Example: 12 h gives 10,800,000 ms, while 0.1 h (360,000 ms) keeps 3 min.
            long dtLoopMin = 15 * 12 * 1000;
            lInterval = (long) ((Float.parseFloat(savedData.getString("autoupdate_interval", "12.0"))) * (1000 * 60 * 60)); // should use the same interval from service
            if (lInterval > (INTERVAL_DIVIDER * dtLoopMin)) {
                // split interval
                dtLoopMin = lInterval / INTERVAL_DIVIDER; // check x times in the given interval
                dtLoopMin = Math.max(dtLoopMin, 3 * 60 * 1000);
            }

            dispatcher.cancel(UpdateJobServiceFirebase.JOB_NAME_LOOP);
            ScheduleFirebaseJobLooper(context, dtLoopMin);
        }
    }

    /**
     * Recurring Firebase job with a window from dtLoopMin to 1.5 × dtLoopMin; 3 h gives 10800 s to
     * 16200 s.
     */
    private void ScheduleFirebaseJobLooper(Context context, long dtLoopMin) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = dispatcher.newJobBuilder()
                .setService(UpdateJobServiceFirebase.class)
                .setTag(UpdateJobServiceFirebase.JOB_NAME_LOOP)    // This is the name we will give to our job
                .setRecurring(true)  // set true for periodic jobs and false for one-off
                .setLifetime(1)  // until next boot
                .setTrigger(Trigger.executionWindow((int)dtLoopMin / 1000, (int)(dtLoopMin * 1.5 / 1000)))
                .setReplaceCurrent(true) // replaces an already scheduled job with the same tag
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(2)   // any network connection
                .build();
        dispatcher.mustSchedule(myJob);
    }

    // ---------------------
    // --- Android 6 Up  ---
    // ---------------------
    private void JobSchedulerMethod(Context context) {
        long lInterval = 0;
        if (autoupdate) {
            // ------------------------
            // --- AUTOUPDATE - ON  ---
            // ------------------------
            // starts loop job
            long dtLoopMin = 5 * 60 * 1000;
            lInterval = (long) ((Float.parseFloat(savedData.getString("autoupdate_interval", "12.0"))) * (1000 * 60 * 60)); // should use the same interval from service
            if (lInterval > (INTERVAL_DIVIDER * dtLoopMin)) {
                // split interval
                dtLoopMin = lInterval / INTERVAL_DIVIDER; // check 4 times in the given interval
                dtLoopMin = Math.max(dtLoopMin, 5 * 60 * 1000);
            }

            // start looper service
            boolean bStartLoop = false;
            // A pending job 371324 with the expected period is left alone, so repeated broadcasts
            // do not restart its period. A differing period cancels every job of this app and
            // schedules a new one. If no such job is pending, it is scheduled fresh.
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            for (JobInfo jobInfo : jobs) {
                if (jobInfo.getId() == 371324) {
                    bStartLoop = true;
                    // interval changed -> reschedule
                    long lExpected = dtLoopMin;
                    // From Android 7 the system raises periods below getMinPeriodMillis, so the
                    // expected value is raised the same way before comparing; a 5 min dtLoopMin is
                    // expected as 15 min.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        lExpected = Math.max(dtLoopMin, JobInfo.getMinPeriodMillis());
                    }
                    if (jobInfo.getIntervalMillis() != lExpected) {
                        jobScheduler.cancelAll();
                        ScheduleJobLooper(context, dtLoopMin);
                        break;
                    }
                }
            }
            if (!bStartLoop) {
                ScheduleJobLooper(context, dtLoopMin);
            }
        } else {
            // ------------------------
            // --- AUTOUPDATE - OFF ---
            // ------------------------
            log("stopping JobService");
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> m_sJobInfo = jobScheduler.getAllPendingJobs();
            // cancelAll removes every job this app has with JobScheduler, including the looper.
            jobScheduler.cancelAll();
        }
    }

    /**
     * Periodic job 371324 runs UpdateJobService with no network requirement and is persisted
     * across reboots, which JobScheduler only allows with the RECEIVE_BOOT_COMPLETED permission.
     * Scheduling the same id replaces any pending job with that id.
     */
    private void ScheduleJobLooper(Context context, long lMillis) {
        // looper job
        ComponentName serviceComponent = new ComponentName(context, UpdateJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(371324, serviceComponent);
        builder.setPeriodic(lMillis);
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE); // no network required
        builder.setRequiresDeviceIdle(false); // device should not do any work
        builder.setRequiresCharging(false); // we don't care if the device is charging or not
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    // update display message
    void saveStatusText(String sInfo) {
        StaticTools.SaveAutoUpdateStatusLog(sInfo, mCtx);
        log(sInfo);
    }

    public void log(String text) {
        Activity_Main.writelog(LOG_TAG, text);
    }
}
