// Small stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which needs Google Play services and Google's servers, so it is not used here.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The device token: a random value made once and kept in SharedPreferences. */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    /** Done by FirebaseInstanceIdService when it starts (the library does it at app start). */
    static synchronized void init(Context context) {
        if (instance == null) {
            instance = new FirebaseInstanceId(context.getApplicationContext());
        }
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Firebase is not initialized in this process");
        }
        return instance;
    }

    public synchronized String getToken() {
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
