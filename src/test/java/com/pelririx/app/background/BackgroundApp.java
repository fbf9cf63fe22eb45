package com.pelririx.app.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelririx.app.TestApp;
import com.pelririx.app.TestBackend;
import com.pelririx.app.dao.AcknowledgeChatDao;
import com.pelririx.app.model.db.AcknowledgeChatDO;
import com.pelririx.app.prefs.SessionPrefs;

import org.java_websocket.client.WebSocketClient;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/** A signed-in app for one test: the screens and services it starts, run as Android would. */
final class BackgroundApp extends TestApp {

    /** A peer that has my number in its phone; returns its chat thread with me. */
    String peerThread(TestBackend.User peer) {
        return contactThread(peer, me.mobile);
    }

    /** The next started service of this class; the others started on the way are run. */
    Intent nextService(Class<? extends Service> type) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
            run(next);
        }
        return null;
    }

    /** Discards the service starts made so far. */
    void dropStartedServices() {
        while (shadowOf(app).getNextStartedService() != null) {
            // dropped
        }
    }

    /** Whether the app has stored a chat message with this text. */
    boolean received(String text) {
        for (AcknowledgeChatDO message : AcknowledgeChatDao.getInstance(app).getAllAcknowledgeChats()) {
            if (text.equals(message.getText())) {
                return true;
            }
        }
        return false;
    }

    /** The phone's network goes down or comes back, and the platform broadcasts the change. */
    void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The peer sends a chat message over its own message socket, as its phone would. */
    static void send(TestBackend.User peer, String thread, String text) throws Exception {
        WebSocketClient socket = socket(peer, "message", null);
        socket.send("{\"code\":\"" + thread + System.nanoTime() + "\",\"chatThreadId\":\"" + thread + "\",\"time\":\""
                + System.currentTimeMillis() + "\",\"text\":\"" + text + "\"}");
        Thread.sleep(200);
        socket.closeBlocking();
    }

    /** Ends the screens and services, and the socket service's ping loop with the session. */
    void close() throws InterruptedException {
        SessionPrefs.setLoggedIn(false, app);
        destroyAll();
        TestBackend.settle(300);
    }
}
