// Small stand-in for Crashlytics (com.crashlytics.sdk.android), which needs Google's servers and is not served here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** Crash reporting kit: crashes are left to the platform's own log. */
public class Crashlytics extends Kit {
}
