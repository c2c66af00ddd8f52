// Stand-in for Job of firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which no
// registry serves; written from the app's calls.
package com.firebase.jobdispatcher;

/**
 * A job for the dispatcher: which JobService runs it under which tag, when, and how often.
 */
public class Job {

    /** Constraint: the job runs only while a network is connected. */
    static final int ON_ANY_NETWORK = 2;

    final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final Trigger trigger;
    final boolean replaceCurrent;
    final RetryStrategy retryStrategy;
    final int[] constraints;

    Job(Class<? extends JobService> service, String tag, boolean recurring, Trigger trigger,
        boolean replaceCurrent, RetryStrategy retryStrategy, int[] constraints) {
        this.service = service;
        this.tag = tag;
        this.recurring = recurring;
        this.trigger = trigger;
        this.replaceCurrent = replaceCurrent;
        this.retryStrategy = retryStrategy;
        this.constraints = constraints;
    }

    boolean needsNetwork() {
        for (int constraint : constraints) {
            if (constraint == ON_ANY_NETWORK) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {

        private Class<? extends JobService> mService;
        private String mTag;
        private boolean mRecurring = false;
        private Trigger mTrigger = Trigger.executionWindow(0, 0);
        private boolean mReplaceCurrent = false;
        private RetryStrategy mRetryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int[] mConstraints = new int[0];

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        /** A recurring job is scheduled again with its trigger each time it has finished. */
        public Builder setRecurring(boolean recurring) {
            mRecurring = recurring;
            return this;
        }

        /**
         * Only lifetime 1 (until the next boot) is offered: the jobs are alarms, which a reboot
         * clears.
         */
        public Builder setLifetime(int lifetime) {
            if (lifetime != 1) {
                throw new IllegalArgumentException("Only lifetime 1 (until next boot) is supported: " + lifetime);
            }
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            mTrigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            mReplaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            mRetryStrategy = retryStrategy;
            return this;
        }

        /** Of the constraints, ON_ANY_NETWORK (2) is enforced. */
        public Builder setConstraints(int... constraints) {
            mConstraints = constraints.clone();
            return this;
        }

        public Job build() {
            if (mService == null || mTag == null || mTag.isEmpty()) {
                throw new IllegalStateException("A job needs a service and a tag");
            }
            return new Job(mService, mTag, mRecurring, mTrigger, mReplaceCurrent, mRetryStrategy, mConstraints);
        }
    }
}
