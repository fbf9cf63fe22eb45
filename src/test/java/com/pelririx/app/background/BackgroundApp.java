package com.pelririx.app.background;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelririx.app.TestBackend;
import com.pelririx.app.dao.AcknowledgeChatDao;
import com.pelririx.app.model.db.AcknowledgeChatDO;
import com.pelririx.app.prefs.SessionPrefs;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** A signed-in app for one test: the screens and services it starts, run as Android would. */
final class BackgroundApp {
    private static final AtomicInteger NUMBERS = new AtomicInteger((int) (System.nanoTime() % 1000000));

    final Application app = RuntimeEnvironment.getApplication();
    final TestBackend.User me;
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    BackgroundApp() {
        // A new test is a new process: the app's singletons must not keep the last test's context.
        String[] singletons = {"api.ServerApi", "profile.ChatListManager", "profile.ProfileManager", "profile.PostRepository",
                "dao.RegisteredContactDao", "dao.UpdateSeenEventDao", "dao.ChatProfileDao", "dao.UnregisteredContactDao",
                "dao.ChatListDao", "dao.UnAcknowledgedChatDao", "dao.PostDao", "dao.UserSettingsStore",
                "dao.SyncUpdatedUserProfileDao", "dao.RecentChatCountDao", "dao.AcknowledgeEventDao",
                "dao.AcknowledgeChatDao", "dao.DisplayNameDao", "dao.UserProfileDao"};
        try {
            for (String name : singletons) {
                java.lang.reflect.Field field = Class.forName("com.pelririx.app." + name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        me = TestBackend.signIn(app, newMobile(), "me" + NUMBERS.get() + "@example.com", "Me");
    }

    static String newMobile() {
        return "91-96" + String.format("%08d", NUMBERS.incrementAndGet() % 100000000);
    }

    /** A peer that has my number in its phone; returns its chat thread with me. */
    String peerThread(TestBackend.User peer) {
        return peer.call("contact/sync", "{\"contacts\":{\"" + me.mobile.substring(3) + "\":\"Me\"}}")
                .getAsJsonArray("activeContacts").get(0).getAsJsonObject().get("chatThreadId").getAsString();
    }

    static TestBackend.User peer(String name) {
        String mobile = newMobile();
        return TestBackend.signUp(mobile, mobile.substring(3) + "@example.com", name);
    }

    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller;
    }

    /** Runs one service start as Android does: one instance per class, created on its first start. */
    @SuppressWarnings("unchecked")
    <S extends Service> ServiceController<S> run(Intent intent) {
        try {
            Class<S> type = (Class<S>) Class.forName(intent.getComponent().getClassName());
            ServiceController<S> controller = (ServiceController<S>) services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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

    /** The next started activity of this class (others on the way are skipped), or null. */
    Intent nextActivity(Class<? extends Activity> type) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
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
        WebSocketClient socket = new WebSocketClient(new URI("ws://127.0.0.1:" + TestBackend.server().webSocketPort()
                + "/message/" + peer.mobile + "/" + peer.authToken)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        socket.connectBlocking();
        socket.send("{\"code\":\"" + thread + System.nanoTime() + "\",\"chatThreadId\":\"" + thread + "\",\"time\":\""
                + System.currentTimeMillis() + "\",\"text\":\"" + text + "\"}");
        Thread.sleep(200);
        socket.closeBlocking();
    }

    /** Runs the main looper until the condition holds (network answers arrive meanwhile). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(10, condition);
    }

    static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets real time pass while the main looper runs. */
    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(0, TimeUnit.MILLISECONDS);
        }
    }

    /** Ends the screens and services, and the socket service's ping loop with the session. */
    void close() throws InterruptedException {
        SessionPrefs.setLoggedIn(false, app);
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        settle(300);
    }
}
