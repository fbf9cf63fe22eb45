// Small stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which needs Google Play services and is not served here.
package com.firebase.jobdispatcher;

/** Runs the jobs a {@link FirebaseJobDispatcher} is given. */
public interface Driver {
    void schedule(Job job);
}
