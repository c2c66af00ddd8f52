// Stand-in for JobParameters of firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which
// no registry serves; written from the app's calls.
package com.firebase.jobdispatcher;

/**
 * The job a JobService is asked to run, and how many retries of it were made before.
 */
public class JobParameters {

    final Job job;
    final int retries;

    JobParameters(Job job, int retries) {
        this.job = job;
        this.retries = retries;
    }

    public String getTag() {
        return job.tag;
    }
}
