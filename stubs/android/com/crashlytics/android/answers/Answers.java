// Small stand-in for Crashlytics Answers (com.crashlytics.sdk.android), which needs Google's servers and is not served here.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Analytics: logged events are written to the log and kept in memory, nothing is sent. */
public class Answers {

    private static final Answers INSTANCE = new Answers();
    private final List<CustomEvent> events = Collections.synchronizedList(new ArrayList<CustomEvent>());

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        events.add(event);
        Log.i("Answers", "event: " + event);
    }

    /** The events logged so far in this process, oldest first. */
    public List<CustomEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
