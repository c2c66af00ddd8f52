// Stand-in for RetryStrategy of firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which
// no registry serves; written from the app's calls.
package com.firebase.jobdispatcher;

/**
 * How long a job that asked to be rescheduled waits before its next try.
 */
public class RetryStrategy {

    /** Exponential back-off from 30 s, doubled on each retry, to at most one hour. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    final int initialBackoff;
    final int maximumBackoff;

    RetryStrategy(int initialBackoffSeconds, int maximumBackoffSeconds) {
        initialBackoff = initialBackoffSeconds;
        maximumBackoff = maximumBackoffSeconds;
    }

    /** Seconds to wait before retry number retries + 1 (retries counts the ones already made). */
    int backoffSeconds(int retries) {
        long backoff = (long) initialBackoff << Math.min(retries, 20);
        return (int) Math.min(backoff, maximumBackoff);
    }
}
