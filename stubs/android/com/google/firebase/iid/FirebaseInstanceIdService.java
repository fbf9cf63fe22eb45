// Small stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which needs Google Play services and Google's servers, so it is not used here.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A start of this service means the token changed: {@link #onTokenRefresh} is called. */
public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Subclasses read the new token here with FirebaseInstanceId.getInstance().getToken(); the base does nothing, as in the library. */
    public void onTokenRefresh() {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
