// Small stand-in for Crashlytics NDK (com.crashlytics.sdk.android), which needs Google's servers and is not served here.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/** Native crash reporting kit: native crashes are left to the platform's own log. */
public class CrashlyticsNdk extends Kit {
}
