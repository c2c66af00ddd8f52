// Stand-in for JobService of firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which no
// registry serves; written from the app's calls. The driver's alarm starts this service with the
// job in the Intent; the service runs the job on the main thread and schedules what follows it.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends Service {

    /** Jobs started and not yet finished, by tag. */
    private final Map<String, JobParameters> mRunning = new HashMap<>();
    private int mLastStartId;

    /**
     * Runs the job. Returns true when work goes on after the return; the service then calls
     * jobFinished itself once it is done.
     */
    public abstract boolean onStartJob(JobParameters job);

    /** The job was stopped before jobFinished; returns true to have it retried. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        Job job = intent == null ? null : GooglePlayDriver.jobFromIntent(intent, getClass());
        if (job != null) {
            GooglePlayDriver driver = new GooglePlayDriver(this);
            driver.started(job.tag);
            JobParameters params = new JobParameters(job, intent.getIntExtra(GooglePlayDriver.EXTRA_RETRIES, 0));
            if (job.needsNetwork() && !isNetworkConnected()) {
                // Waits for the network with the job's retry strategy.
                driver.schedule(job, params.retries + 1);
            } else {
                mRunning.put(job.tag, params);
                if (!onStartJob(params)) {
                    jobFinished(params, false);
                }
            }
        }
        if (mRunning.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Ends a job that onStartJob left running. needsReschedule retries it with its retry strategy;
     * otherwise a recurring job is scheduled again with its trigger.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (mRunning.get(job.getTag()) != job) {
            return;
        }
        mRunning.remove(job.getTag());
        reschedule(job, needsReschedule);
        if (mRunning.isEmpty()) {
            stopSelf(mLastStartId);
        }
    }

    @Override
    public void onDestroy() {
        for (JobParameters job : new ArrayList<>(mRunning.values())) {
            reschedule(job, onStopJob(job));
        }
        mRunning.clear();
        super.onDestroy();
    }

    private void reschedule(JobParameters job, boolean retry) {
        if (retry) {
            new GooglePlayDriver(this).schedule(job.job, job.retries + 1);
        } else if (job.job.recurring) {
            new GooglePlayDriver(this).schedule(job.job, 0);
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
