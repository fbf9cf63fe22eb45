// Small stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which needs Google Play services and is not served here.
package com.firebase.jobdispatcher;

public final class Lifetime {
    /** Kept across reboots by the real dispatcher; this stand-in keeps jobs for the life of the process. */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
