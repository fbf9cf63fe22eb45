/*
 * On each incoming Firebase message, whatever its payload, this service logs the message, starts
 * SocketService and posts one fixed "New Messages" notification that opens HomeActivity. The
 * message data is only logged and never read into the notification text.
 */
package com.pelririx.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelririx.app.R;
import com.pelririx.app.activity.HomeActivity;

public class FallbackFireBaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("FallbackFcm", remoteMessage.toString() + " " + remoteMessage.getData());
        startSocketService();
        showNewMessageNotification();
    }

    private void startSocketService() {
        Intent socketServiceIntent = new Intent(getApplicationContext(), SocketService.class);
        startService(socketServiceIntent);
    }

    private void showNewMessageNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = "New Messages";
        String message = "New messages are there in your chat list";
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a running HomeActivity and clears the
        // activities above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The request code is the current time in milliseconds cut down to an int. Each call
        // therefore gets its own PendingIntent rather than matching an earlier one.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
        Notification n = new Notification.Builder(this).setContentTitle(title).setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_logo1)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pIntent).setAutoCancel(true).setSound(uri).build();

        // Because the id is always 0, each new notification replaces the previous one instead of
        // adding another.
        notificationManager.notify(0, n);

    }
}
