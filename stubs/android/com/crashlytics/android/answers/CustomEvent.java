// Small stand-in for Crashlytics Answers (com.crashlytics.sdk.android), which needs Google's servers and is not served here.
package com.crashlytics.android.answers;

public class CustomEvent {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    /** The event name. */
    @Override
    public String toString() {
        return eventName;
    }
}
