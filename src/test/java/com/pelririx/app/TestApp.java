package com.pelririx.app;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelririx.app.model.db.RegisteredContactDO;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.profile.ContactCache;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** The app started by a signed-in user for one test: the screens and services it starts, run as Android would. */
public class TestApp {
    private static final AtomicInteger NUMBERS = new AtomicInteger((int) (System.nanoTime() % 1000000));

    public final Application app = RuntimeEnvironment.getApplication();
    public final TestBackend.User me;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    public TestApp() {
        forgetSingletons();
        me = TestBackend.signIn(app, newMobile(), "me" + NUMBERS.get() + "@example.com", "Me");
    }

    /** A new test is a new process: the app's singletons and static caches must not keep the last test's. */
    private static void forgetSingletons() {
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
        ContactCache.setRegisteredContacts(new ArrayList<RegisteredContactDO>());
        ContactCache.setContactMap(new HashMap<String, String>());
        SessionPrefs.barcodeBitmap = null;
    }

    public static String newMobile() {
        return "91-98" + String.format("%08d", NUMBERS.incrementAndGet() % 100000000);
    }

    /** Another user signed up on the stand-in under its public name. */
    public static TestBackend.User peer(String name) {
        return TestBackend.signUp(newMobile(), name.toLowerCase() + NUMBERS.get() + "@example.com", name);
    }

    /** The peer puts the mobile in its phone's contacts; returns the chat thread the stand-in makes with it. */
    public static String contactThread(TestBackend.User peer, String mobile) {
        return peer.call("contact/sync", "{\"contacts\":{\"" + mobile.substring(3) + "\":\"Me\"}}")
                .getAsJsonArray("activeContacts").get(0).getAsJsonObject().get("chatThreadId").getAsString();
    }

    /** The user's raw client on its message or event socket; what arrives goes into the list, if any. */
    public static WebSocketClient socket(TestBackend.User user, String kind, final List<JsonObject> into) throws Exception {
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + TestBackend.server().webSocketPort()
                + "/" + kind + "/" + user.mobile + "/" + user.authToken)) {
            @Override
            public void onMessage(String message) {
                if (into != null) {
                    into.add(JsonParser.parseString(message).getAsJsonObject());
                }
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        if (!client.connectBlocking(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("peer socket not open");
        }
        return client;
    }

    /** Creates, starts and resumes the activity; destroyed by close. */
    public <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller;
    }

    /** The activity started, and the services it started run. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = build(type, intent).get();
        runServices();
        return activity;
    }

    /** Runs one service start as Android does: one instance per class, created on its first start. */
    @SuppressWarnings("unchecked")
    public <S extends Service> ServiceController<S> run(Intent intent) {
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

    /** Runs every service started since the last call; an IntentService handles its intent and ends. */
    @SuppressWarnings("unchecked")
    public void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    run(intent);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper for the time given, then the services started meanwhile. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        runServices();
    }

    /** Runs the main looper (and the services it starts) until the condition holds. */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(10, condition);
    }

    public void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        TestBackend.waitFor(seconds, () -> idle(16), condition);
    }

    /** Lets real time pass (network answers) while the main looper runs. */
    public void settle(long millis) throws InterruptedException {
        TestBackend.settle(millis, () -> idle(0));
    }

    /** The next started activity of this type, or with no component when type is null (others on the way are skipped). */
    public Intent next(Class<? extends Activity> type) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (type == null ? next.getComponent() == null : next.getComponent() != null
                    && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Ends the activities, last started first, and the services. */
    public void destroyAll() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            beforeDestroy(controller);
            controller.destroy();
        }
    }

    /** Called before a service is destroyed: lets a subclass wait for the service's own threads. */
    protected void beforeDestroy(ServiceController<? extends Service> controller) {
    }
}
