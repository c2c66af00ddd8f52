// Stand-in for Trigger of firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which no
// registry serves; written from the app's calls.
package com.firebase.jobdispatcher;

/**
 * When a job runs: within a window given in seconds from the moment it is scheduled.
 */
public class Trigger {

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /**
     * @param windowStart earliest start, seconds from now (0 or more).
     * @param windowEnd   latest start, seconds from now (not before windowStart).
     */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Bad execution window: " + windowStart + " - " + windowEnd);
        }
        return new Trigger(windowStart, windowEnd);
    }
}
