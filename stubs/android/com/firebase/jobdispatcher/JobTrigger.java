// Small stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which needs Google Play services and is not served here.
package com.firebase.jobdispatcher;

/** When a job runs: within [windowStart, windowEnd] seconds from now (and from each run when recurring). */
public class JobTrigger {
    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
