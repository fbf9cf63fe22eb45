// Small stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which needs Google Play services and is not served here.
package com.firebase.jobdispatcher;

/** Back-off for a job that asks to be rescheduled: initial seconds, doubled per retry, capped. */
public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    private final int initialBackoff;
    private final int maximumBackoff;

    private RetryStrategy(int initialBackoff, int maximumBackoff) {
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    /** Seconds to wait before retry number {@code attempt} (0 for the first). */
    long backoffSeconds(int attempt) {
        return Math.min((long) initialBackoff << Math.min(attempt, 20), maximumBackoff);
    }
}
