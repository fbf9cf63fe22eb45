package com.pelririx.app.activity;

import android.support.v7.app.AppCompatActivity;

import com.pelririx.app.prefs.AppState;

/**
 * Base of the app's screens. Each screen reports here when it comes to the front (onResume) and
 * when it leaves (onStop, if no other screen has become current), so SocketService knows whether
 * to post notifications.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Records the app's foreground state in AppState, where SocketService reads it.
     */
    protected void setInForeground(boolean inForeground) {
        AppState.setAppForeground(inForeground, getApplicationContext());
    }

    /**
     * Same as setInForeground.
     */
    protected void setActivityVisible(boolean visible) {
        setInForeground(visible);
    }
}
