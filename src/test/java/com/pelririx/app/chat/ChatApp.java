package com.pelririx.app.chat;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelririx.app.TestApp;
import com.pelririx.app.TestBackend;
import com.pelririx.app.R;
import com.pelririx.app.activity.ChatActivity;
import com.pelririx.app.activity.HomeActivity;
import com.pelririx.app.activity.WelcomeActivity;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.service.SocketService;

import org.java_websocket.client.WebSocketClient;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** The app started by a signed-in user, the services it starts, and a peer on the stand-in. */
final class ChatApp extends TestApp {

    ChatApp() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // The socket service's ping round, which also reconnects dropped sockets.
        SessionPrefs.setPingEvent(3000, app);
    }

    /** A peer that has my number in its phone, so the stand-in makes our contact thread. */
    static Peer peer(String name, String withMobile) throws Exception {
        Peer peer = new Peer(peer(name));
        peer.threadId = contactThread(peer.user, withMobile);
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

    /** Ends the activities and services and the socket service's ping loop. */
    void close() throws Exception {
        SessionPrefs.setLoggedIn(false, app);
        destroyAll();
        settle(300);
    }

    @Override
    protected void beforeDestroy(ServiceController<? extends Service> controller) {
        if (controller.get() instanceof SocketService) {
            // Logged out, its ping loop ends after the round, which may still open sockets.
            try {
                java.lang.reflect.Field ping = SocketService.class.getDeclaredField("pingThread");
                ping.setAccessible(true);
                ((Thread) ping.get(controller.get())).join(15000);
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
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
            eventSocket = socket(user, "event", events);
            messageSocket = socket(user, "message", messages);
            return this;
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
