package com.pelririx.app.feed;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelririx.app.TestApp;
import com.pelririx.app.TestBackend;
import com.pelririx.app.activity.HomeActivity;
import com.pelririx.app.activity.WelcomeActivity;
import com.pelririx.app.prefs.SessionPrefs;

import java.util.concurrent.Callable;

/** The app started by a signed-in user, as a phone starts it, with peers on the stand-in. */
final class FeedApp extends TestApp {

    /** An anonymous quote post by user; returns its code. */
    static String quote(TestBackend.User user, String text) {
        return post(user, "anonymous", text);
    }

    /** A quote post by user under its anonymous or public profile; returns its code. */
    static String post(TestBackend.User user, String profileType, String text) {
        return user.call("post/create", "{\"post\":{\"profileType\":\"" + profileType + "\",\"type\":\"QUOTE\",\"text\":\""
                + text + "\",\"quotedBy\":\"Q\"}}").getAsJsonObject("post").get("code").getAsString();
    }

    /** Launcher to HomeActivity, as a phone starts the app. */
    HomeActivity startHome() throws Exception {
        start(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        idle(1100);
        HomeActivity home = start(HomeActivity.class, next(HomeActivity.class));
        idle(100);
        return home;
    }

    @Override
    public void waitFor(final Callable<Boolean> condition) throws Exception {
        TestBackend.waitFor(() -> {
            idle(16);
            return condition.call();
        });
    }

    void close() {
        SessionPrefs.setLoggedIn(false, app);
        destroyAll();
        idle(300);
    }

    /** The shown texts under view, each followed by '|'. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
