// Stand-in for FirebaseJobDispatcher of firebase-jobdispatcher (com.firebase:firebase-jobdispatcher),
// which no registry serves; written from the app's calls. Hands the jobs to its driver.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    private final GooglePlayDriver mDriver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job; a job with the same tag is replaced only when the job says so. */
    public void mustSchedule(Job job) {
        mDriver.schedule(job, 0);
    }

    /** Cancels the pending job with this tag; unknown tags are ignored. */
    public void cancel(String tag) {
        mDriver.cancel(tag);
    }

    /** Cancels every pending job scheduled through the dispatcher. */
    public void cancelAll() {
        mDriver.cancelAll();
    }
}
