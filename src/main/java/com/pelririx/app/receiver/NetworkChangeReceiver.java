package com.pelririx.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelririx.app.AppController;
import com.pelririx.app.model.event.NetworkConnectDTO;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.service.SocketService;
import com.pelririx.app.utils.Logger;

/**
 * Posts every connectivity change on the bus. When the network is back for a logged-in user, the
 * socket service is restarted with "from_receiver" so it builds fresh socket clients.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public NetworkChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        boolean connected = networkInfo != null && networkInfo.isConnected();

        NetworkConnectDTO networkConnectDTO = new NetworkConnectDTO();
        networkConnectDTO.setNetworkConnected(connected);
        AppController.bus.post(networkConnectDTO);

        if (connected && SessionPrefs.isLoggedIn(context)) {
            Intent socketIntent = new Intent(context, SocketService.class);
            socketIntent.putExtra("from_receiver", true);
            try {
                context.startService(socketIntent);
            } catch (IllegalStateException e) {
                // Background starts are refused from Android O on; the next foreground start
                // connects instead.
                Logger.error("NetworkChangeReceiver", "SocketService not started: " + e.getMessage());
            }
        }
    }
}
