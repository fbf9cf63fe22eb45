package com.pelririx.app.chat;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelririx.app.TestBackend;
import com.pelririx.app.R;
import com.pelririx.app.activity.ChatActivity;
import com.pelririx.app.activity.HomeActivity;
import com.pelririx.app.activity.WelcomeActivity;
import com.pelririx.app.model.db.RegisteredContactDO;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.profile.ContactCache;
import com.pelririx.app.service.SocketService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** The app started by a signed-in user, the services it starts, and a peer on the stand-in. */
final class ChatApp {
    private static final AtomicInteger NUMBERS = new AtomicInteger((int) (System.nanoTime() % 1000000));

    final Application app = RuntimeEnvironment.getApplication();
    final TestBackend.User me;
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    ChatApp() {
        forgetSingletons();
        me = TestBackend.signIn(app, newMobile(), "me" + NUMBERS.get() + "@example.com", "Me");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // The socket service's ping round, which also reconnects dropped sockets.
        SessionPrefs.setPingEvent(3000, app);
    }

    /** A new test is a new process: the app's singletons must not keep the last test's context. */
    private static void forgetSingletons() {
        String[] singletons = {"api.ServerApi", "profile.ChatListManager", "profile.ProfileManager", "profile.PostRepository",
                "dao.RegisteredContactDao", "dao.UpdateSeenEventDao", "dao.ChatProfileDao", "dao.UnregisteredContactDao",
                "dao.ChatListDao", "dao.UnAcknowledgedChatDao", "dao.PostDao", "dao.UserSettingsStore", "dao.UserProfileDao",
                "dao.SyncUpdatedUserProfileDao", "dao.RecentChatCountDao", "dao.AcknowledgeEventDao", "dao.AcknowledgeChatDao"};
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
        ContactCache.setContactMap(new java.util.HashMap<String, String>());
    }

    static String newMobile() {
        return "91-98" + String.format("%08d", NUMBERS.incrementAndGet() % 100000000);
    }

    /** A peer that has my number in its phone, so the stand-in makes our contact thread. */
    static Peer peer(String name, String withMobile) throws Exception {
        String mobile = newMobile();
        Peer peer = new Peer(TestBackend.signUp(mobile, name.toLowerCase() + NUMBERS.get() + "@example.com", name));
        JsonObject sync = peer.user.call("contact/sync", "{\"contacts\":{\"" + withMobile.substring(3) + "\":\"Me\"}}");
        peer.threadId = sync.getAsJsonArray("activeContacts").get(0).getAsJsonObject().get("chatThreadId").getAsString();
        return peer;
    }

    /** Launcher to HomeActivity, as a phone starts the app; runs the services started on the way. */
    HomeActivity startHome() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        start(WelcomeActivity.class, launcher);
        idle(1100);
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(HomeActivity.class.getName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        HomeActivity home = (HomeActivity) start(HomeActivity.class, next);
        idle(100);
        return home;
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        runServices();
        return controller.get();
    }

    /** Runs every service started since the last call, one instance per class as Android does. */
    @SuppressWarnings("unchecked")
    void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    ServiceController<? extends Service> controller = services.get(type);
                    if (controller == null) {
                        controller = Robolectric.buildService(type, intent).create();
                        services.put(type, controller);
                    }
                    controller.withIntent(intent).startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper (and the services it starts) until the condition holds. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(10, condition);
    }

    void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle(16);
        }
    }

    /** Lets real time pass (network answers) while the main looper runs. */
    void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle(0);
        }
    }

    void idle(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        runServices();
    }

    /** Ends the activities and services and the socket service's ping loop. */
    void close() throws Exception {
        SessionPrefs.setLoggedIn(false, app);
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof SocketService) {
                // Logged out, its ping loop ends after the round, which may still open sockets.
                java.lang.reflect.Field ping = SocketService.class.getDeclaredField("pingThread");
                ping.setAccessible(true);
                ((Thread) ping.get(controller.get())).join(15000);
            }
            controller.destroy();
        }
        settle(300);
    }

    /** From the Contacts tab, once the login sync has brought the peer: taps its row. */
    ChatActivity openChat(HomeActivity home, final Peer peer) throws Exception {
        home.findViewById(R.id.tab_contacts).performClick();
        idle(100);
        waitFor(() -> {
            home.findViewById(R.id.tab_chats).performClick();
            home.findViewById(R.id.tab_contacts).performClick();
            idle(50);
            return row(home, R.id.contac_rv, peer.user.mobile) != null;
        });
        row(home, R.id.contac_rv, peer.user.mobile).findViewById(R.id.rl_contact_cntr).performClick();
        ChatActivity chat = start(ChatActivity.class, next(ChatActivity.class));
        idle(100);
        return chat;
    }

    /** The texts of the chat bubbles, each with its tick state. */
    static List<String> bubbles(Activity chat) {
        List<String> out = new ArrayList<>();
        android.widget.ListView list = (android.widget.ListView) chat.findViewById(R.id.chat_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView status = (ImageView) row.findViewById(R.id.iv_sent_message_status);
            String tick = status == null ? "in" : status.getDrawable() == null ? "none"
                    : chat.getResources().getResourceEntryName(shadowOf(status.getDrawable()).getCreatedFromResId());
            out.add(text(row, R.id.message_text_view) + ":" + tick);
        }
        return out;
    }

    ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException("not started here: " + activity);
    }

    /** The next started activity of this type, or with no component when type is null. */
    Intent next(Class<? extends Activity> type) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (type == null ? next.getComponent() == null : next.getComponent() != null
                    && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    /** The shown row of a list whose name text is name, or null. */
    static View row(Activity activity, int listId, String name) {
        ViewGroup list = (ViewGroup) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView nameView = (TextView) row.findViewById(R.id.anonymous_name_tv);
            if (nameView != null && name.equals(nameView.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Taps the search icon of the shown tab and types the query. */
    void search(Activity home, String query) {
        home.findViewById(R.id.searchIcon).performClick();
        ((android.support.v7.widget.SearchView) ((android.support.v7.widget.Toolbar) home.findViewById(R.id.searchtoolbar))
                .getMenu().findItem(R.id.action_filter_search).getActionView()).setQuery(query, false);
        idle(100);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Another phone: the stand-in user with raw clients on its message and event sockets. */
    static final class Peer {
        final TestBackend.User user;
        String threadId;
        final List<JsonObject> messages = new CopyOnWriteArrayList<>();
        final List<JsonObject> events = new CopyOnWriteArrayList<>();
        WebSocketClient messageSocket;
        WebSocketClient eventSocket;

        Peer(TestBackend.User user) {
            this.user = user;
        }

        Peer connect() throws Exception {
            eventSocket = socket("event", events);
            messageSocket = socket("message", messages);
            return this;
        }

        private WebSocketClient socket(String kind, final List<JsonObject> into) throws Exception {
            WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + TestBackend.server().webSocketPort()
                    + "/" + kind + "/" + user.mobile + "/" + user.authToken)) {
                @Override
                public void onMessage(String message) {
                    into.add(JsonParser.parseString(message).getAsJsonObject());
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

        /** Sends a text; the code is made unique on the stand-in, which keeps messages of all tests. */
        String send(String code, String text) {
            code = threadId + code;
            messageSocket.send("{\"code\":\"" + code + "\",\"chatThreadId\":\"" + threadId + "\",\"time\":\""
                    + System.currentTimeMillis() + "\",\"text\":\"" + text + "\"}");
            return code;
        }

        void event(String type, String fields) {
            eventSocket.send("{\"type\":\"" + type + "\",\"id\":\"" + System.nanoTime() + "\",\"time\":"
                    + System.currentTimeMillis() + fields + "}");
        }

        /** The texts that reached this peer from others, in order. */
        List<String> received() {
            List<String> texts = new ArrayList<>();
            for (JsonObject o : messages) {
                if (!o.has("sent")) {
                    texts.add(o.get("text").getAsString());
                }
            }
            return texts;
        }

        boolean got(List<JsonObject> list, String key, String value) {
            for (JsonObject o : list) {
                if (o.has(key) && value.equals(o.get(key).getAsString())) {
                    return true;
                }
            }
            return false;
        }

        static void close(Peer... peers) {
            for (Peer peer : peers) {
                if (peer != null && peer.messageSocket != null) {
                    peer.messageSocket.close();
                    peer.eventSocket.close();
                }
            }
        }
    }
}
