// Stand-in for GooglePlayDriver of firebase-jobdispatcher (com.firebase:firebase-jobdispatcher),
// which no registry serves; written from the app's calls. Where the library hands jobs to Google
// Play services, this driver sets an AlarmManager alarm per job tag that starts the job's
// JobService with the job in the Intent.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

public class GooglePlayDriver {

    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    /** Pending jobs: tag -> class name of the JobService. */
    static final String PREFS_PENDING = "com.firebase.jobdispatcher.pending";

    static final String EXTRA_RECURRING = "recurring";
    static final String EXTRA_WINDOW_START = "window_start";
    static final String EXTRA_WINDOW_END = "window_end";
    static final String EXTRA_REPLACE_CURRENT = "replace_current";
    static final String EXTRA_INITIAL_BACKOFF = "initial_backoff";
    static final String EXTRA_MAXIMUM_BACKOFF = "maximum_backoff";
    static final String EXTRA_CONSTRAINTS = "constraints";
    static final String EXTRA_RETRIES = "retries";

    private final Context mContext;
    private final SharedPreferences mPending;

    public GooglePlayDriver(Context context) {
        mContext = context;
        mPending = context.getSharedPreferences(PREFS_PENDING, Context.MODE_PRIVATE);
    }

    /**
     * Sets the alarm of the job. retries 0 waits for the job's trigger window; a retry (1 or more)
     * waits for the back-off of its retry strategy.
     */
    void schedule(Job job, int retries) {
        if (retries == 0 && !job.replaceCurrent && mPending.contains(job.tag)) {
            return;
        }
        long start;
        long end;
        if (retries == 0) {
            start = job.trigger.windowStart;
            end = job.trigger.windowEnd;
        } else {
            start = job.retryStrategy.backoffSeconds(retries - 1);
            end = start;
        }
        Intent intent = intentFor(job.tag, job.service.getName())
                .putExtra(EXTRA_RECURRING, job.recurring)
                .putExtra(EXTRA_WINDOW_START, job.trigger.windowStart)
                .putExtra(EXTRA_WINDOW_END, job.trigger.windowEnd)
                .putExtra(EXTRA_REPLACE_CURRENT, job.replaceCurrent)
                .putExtra(EXTRA_INITIAL_BACKOFF, job.retryStrategy.initialBackoff)
                .putExtra(EXTRA_MAXIMUM_BACKOFF, job.retryStrategy.maximumBackoff)
                .putExtra(EXTRA_CONSTRAINTS, job.constraints)
                .putExtra(EXTRA_RETRIES, retries);
        PendingIntent operation = PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager().setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + start * 1000, (end - start) * 1000, operation);
        mPending.edit().putString(job.tag, job.service.getName()).apply();
    }

    void cancel(String tag) {
        String serviceName = mPending.getString(tag, null);
        if (serviceName == null) {
            return;
        }
        PendingIntent operation = PendingIntent.getService(mContext, 0, intentFor(tag, serviceName),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (operation != null) {
            alarmManager().cancel(operation);
            operation.cancel();
        }
        started(tag);
    }

    void cancelAll() {
        for (String tag : mPending.getAll().keySet()) {
            cancel(tag);
        }
    }

    /** The job's alarm went off: it is no longer pending. */
    void started(String tag) {
        mPending.edit().remove(tag).apply();
    }

    /** Rebuilds the job that an Intent of schedule() carries, for the service that received it. */
    static Job jobFromIntent(Intent intent, Class<? extends JobService> service) {
        if (!ACTION_EXECUTE.equals(intent.getAction()) || intent.getData() == null) {
            return null;
        }
        int[] constraints = intent.getIntArrayExtra(EXTRA_CONSTRAINTS);
        return new Job(service, intent.getData().getSchemeSpecificPart(),
                intent.getBooleanExtra(EXTRA_RECURRING, false),
                Trigger.executionWindow(intent.getIntExtra(EXTRA_WINDOW_START, 0), intent.getIntExtra(EXTRA_WINDOW_END, 0)),
                intent.getBooleanExtra(EXTRA_REPLACE_CURRENT, false),
                new RetryStrategy(intent.getIntExtra(EXTRA_INITIAL_BACKOFF, 30), intent.getIntExtra(EXTRA_MAXIMUM_BACKOFF, 3600)),
                constraints != null ? constraints : new int[0]);
    }

    /** PendingIntents match on action, data (the tag) and component, not on extras. */
    private Intent intentFor(String tag, String serviceName) {
        return new Intent(ACTION_EXECUTE, Uri.fromParts("job", tag, null)).setClassName(mContext, serviceName);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }
}
