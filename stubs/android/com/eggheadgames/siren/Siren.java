// Small stand-in for the Siren library (com.eggheadgames:siren), which is not served here.
package com.eggheadgames.siren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads {"<applicationId>":{"minVersionName":"x.y"}} from a URL and, when the installed
 * versionName is older, asks the user to update. An unreachable URL or bad JSON is ignored.
 */
public class Siren {

    private static Siren instance;
    private final Context context;

    private Siren(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Siren getInstance(Context context) {
        if (instance == null) {
            instance = new Siren(context);
        }
        return instance;
    }

    /**
     * The type argument is never read here, so every call fetches the URL again; the library uses
     * it to limit how often a check runs, such as once a day.
     */
    public void checkVersion(final Activity activity, SirenVersionCheckType type, final String appDescriptionUrl) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String pkg = context.getPackageName();
                    String installed = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
                    JSONObject app = new JSONObject(fetch(appDescriptionUrl)).optJSONObject(pkg);
                    // Only minVersionName is read here, while the library can also compare a
                    // minVersionCode.
                    final String min = app == null ? null : app.optString("minVersionName", null);
                    Log.d("Siren", "version check: installed " + installed + ", minimum " + min);
                    if (min != null && compareVersions(installed, min) < 0) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog(activity, min);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.d("Siren", "version check skipped: " + e);
                }
            }
        }, "siren-check").start();
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Compares dotted numeric versions part by part ("1.10" is newer than "1.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? leadingNumber(x[i]) : 0;
            int q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    private void showUpdateDialog(final Activity activity, String minVersionName) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("A new version of this app is available. Please update to version " + minVersionName + " now.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName()));
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("Siren", "no store app to open", e);
                        }
                    }
                })
                .setNegativeButton("Next time", null)
                .show();
    }
}
