/*
 * Application subclass, built on SugarApp, that sets up process-wide state once at startup. It
 * keeps a static reference to itself, a shared Otto bus that accepts posts from any thread, and
 * the activity last recorded as current. onCreate also starts Crashlytics crash reporting and
 * installs a default CookieManager backed by PersistentCookieStore that accepts all cookies, so
 * code that consults the default CookieHandler shares one persisted cookie jar.
 */
package com.pelririx.app;

import android.content.IntentFilter;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.orm.SugarApp;
import com.pelririx.app.model.Activities;
import com.pelririx.app.receiver.NetworkChangeReceiver;
import com.pelririx.app.utils.PersistentCookieStore;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

public class AppController extends SugarApp{

    /**
     * ThreadEnforcer.ANY lets register, unregister and post run on any thread; ChatAdapter
     * registers on this bus.
     */
    public static Bus bus = new Bus(ThreadEnforcer.ANY);
    private static AppController instance;

    private static Activities currentActivity;

    private static Map<Activities, Boolean> activityFlags = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment has run.
        instance = this;

        // The receiver is registered here only on API 24 (N) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(new NetworkChangeReceiver(),
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        CookieManager cookieManager = new CookieManager(
                new PersistentCookieStore(this), CookiePolicy.ACCEPT_ALL
        );
        // Applies process-wide, to every later user of the default CookieHandler.
        CookieHandler.setDefault(cookieManager);

    }

    public static AppController getInstance() {
        return instance;
    }

    public static Activities getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activities activity) {
        AppController.currentActivity = activity;
    }
}
