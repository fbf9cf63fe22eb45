package com.pelririx.app;

import android.content.Context;
import android.os.Looper;

import com.pelririx.app.prefs.SharedPrefsHelper;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * One backend stand-in for the whole test run (SocketService keeps the socket address it read
 * first in a static), and the wait that lets the main looper deliver network answers.
 */
public final class TestBackend {

    private static BackendServer server;

    private TestBackend() {
    }

    public static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = new BackendServer();
                server.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Points the app's host setting at the stand-in on this machine. */
    public static BackendServer pointApp(Context context) {
        BackendServer backend = server();
        SharedPrefsHelper.putString(context, "ipTobePointed", "127.0.0.1");
        SharedPrefsHelper.putInt2(context, "httpPort", backend.httpPort());
        SharedPrefsHelper.putInt2(context, "webSocketPort", backend.webSocketPort());
        return backend;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
