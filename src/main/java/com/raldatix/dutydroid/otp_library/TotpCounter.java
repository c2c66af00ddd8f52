package com.raldatix.dutydroid.otp_library;

/**
 * The time counter of RFC 6238: the number of whole time steps since the Unix epoch.
 */
public class TotpCounter {

    private final long mTimeStep;

    /**
     * @param timeStep length of one time step in seconds (must be greater than 0).
     */
    public TotpCounter(long timeStep) {
        if (timeStep < 1) {
            throw new IllegalArgumentException("Time step must be positive: " + timeStep);
        }
        mTimeStep = timeStep;
    }

    /**
     * Returns the counter value for a time given in seconds since the epoch; times before the epoch
     * count down from -1.
     */
    public long getValueAtTime(long time) {
        return Math.floorDiv(time, mTimeStep);
    }
}
