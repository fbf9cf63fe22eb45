// Small stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Google Play services and Google's servers, so it is not used here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Each start intent is handed to {@link #onMessageReceived} as a message made from its extras. */
public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called for every incoming message; subclasses override it (the base does nothing, as in the library). */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
