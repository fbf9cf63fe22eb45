// Part of the stand-in for the app's backend (see BackendServer): its message and event WebSockets.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.Store.ChatThread;
import backend.Store.Message;
import backend.Store.Session;
import backend.Store.User;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The two sockets of a user: /event/&lt;mobile&gt;/&lt;token&gt; and /message/&lt;mobile&gt;/&lt;token&gt;.
 * Any token ever issued to that mobile opens them, expired or not, since the app never renews the
 * token of a socket. Messages wait in the recipient's queue until it acknowledges them.
 */
final class SocketHub extends WebSocketServer {
    /** The type EventParser matches for a profile update (it has no FORWARD_ prefix). */
    static final String PROFILE_UPDATED = "PROFILE_UPDATED_EVENT";

    private final Store store;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    /** What a connection is: whose, and which of the two sockets. */
    private static final class Peer {
        final User user;
        final boolean events;

        Peer(User user, boolean events) {
            this.user = user;
            this.events = events;
        }
    }

    SocketHub(Store store, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
        setReuseAddr(true);
    }

    void startAndWait() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("WebSocket server did not start");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (startError != null) {
            throw new IOException("WebSocket server did not start", startError);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String[] parts;
        try {
            parts = new URI(conn.getResourceDescriptor()).getPath().split("/");
        } catch (URISyntaxException e) {
            parts = new String[0];
        }
        synchronized (store) {
            Session session = parts.length == 4 ? store.sessions.get(parts[3]) : null;
            boolean events = parts.length == 4 && parts[1].equals("event");
            if (session == null || !session.user.mobile.equals(parts[2]) || !events && !parts[1].equals("message")) {
                conn.close(CloseFrame.POLICY_VALIDATION, "Unknown token");
                return;
            }
            User user = session.user;
            conn.setAttachment(new Peer(user, events));
            if (events) {
                user.eventSockets.add(conn);
                for (JsonObject event : user.pendingEvents) {
                    send(conn, event);
                }
                user.pendingEvents.clear();
            } else {
                user.messageSockets.add(conn);
                for (Message message : user.pendingMessages) {
                    send(conn, delivery(message));
                }
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Peer peer = conn.getAttachment();
        if (peer == null) {
            return;
        }
        synchronized (store) {
            if (!peer.events) {
                peer.user.messageSockets.remove(conn);
                return;
            }
            boolean wasOnline = peer.user.isOnline();
            peer.user.eventSockets.remove(conn);
            if (peer.user.eventSockets.isEmpty()) {
                peer.user.online = false;
                if (wasOnline) {
                    peer.user.lastOnlineTime = System.currentTimeMillis();
                    notifyTrackers(peer.user);
                }
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        } else {
            System.out.println("[backend] socket error: " + ex);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Peer peer = conn.getAttachment();
        JsonObject o;
        try {
            o = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (peer == null) {
            return;
        }
        synchronized (store) {
            if (peer.events) {
                onEvent(peer.user, o);
            } else {
                onChatMessage(peer.user, o);
            }
        }
    }

    /** Stores a message under its client code, echoes it with sent true and delivers or queues it. */
    private void onChatMessage(User sender, JsonObject o) {
        String code = Api.str(o, "code");
        String text = Api.str(o, "text");
        ChatThread thread = store.threads.get(String.valueOf(Api.str(o, "chatThreadId")));
        if (code == null || text == null || text.isEmpty() || thread == null || !thread.has(sender)) {
            System.out.println("[backend] dropped message from " + sender.mobile + ": " + o);
            return;
        }
        Message message = store.messages.get(code);
        if (message == null) {
            String time = Api.str(o, "time");
            if (time == null || !time.matches("\\d+")) {
                time = String.valueOf(System.currentTimeMillis());
            }
            User recipient = thread.other(sender);
            message = new Message(code, thread, sender, recipient, time, text);
            store.messages.put(code, message);
            thread.deletedBy.remove(sender.mobile);
            if (!thread.blocked()) {
                thread.deletedBy.remove(recipient.mobile);
                recipient.pendingMessages.add(message);
                for (WebSocket socket : new ArrayList<WebSocket>(recipient.messageSockets)) {
                    send(socket, delivery(message));
                }
            }
        } else if (message.from != sender) {
            return;
        }
        JsonObject echo = delivery(message);
        echo.addProperty("sent", true);
        for (WebSocket socket : new ArrayList<WebSocket>(sender.messageSockets)) {
            send(socket, echo);
        }
    }

    private void onEvent(User user, JsonObject o) {
        String type = String.valueOf(Api.str(o, "type"));
        if (type.equals("MESSAGE_ACKNOWLEDGEMENT_EVENT") || type.equals("MESSAGE_SEEN_EVENT")) {
            Message message = store.messages.get(String.valueOf(Api.str(o, "messageCode")));
            if (message == null || message.to != user) {
                return;
            }
            user.pendingMessages.remove(message);
            boolean seen = type.equals("MESSAGE_SEEN_EVENT");
            if (seen ? message.seen : message.acknowledged) {
                return;
            }
            message.acknowledged = true;
            message.seen |= seen;
            JsonObject event = event(seen ? "FORWARD_MESSAGE_SEEN_EVENT" : "FORWARD_MESSAGE_ACKNOWLEDGEMENT_EVENT", message.thread.id);
            event.addProperty("messageCode", message.code);
            forward(message.from, event, true);
        } else if (type.equals("USER_TYPING_EVENT")) {
            ChatThread thread = memberThread(user, o);
            if (thread != null && !thread.blocked()) {
                JsonObject event = event("FORWARD_USER_TYPING_EVENT", thread.id);
                event.addProperty("typing", Boolean.TRUE.equals(Api.bool(o, "typing")));
                forward(thread.other(user), event, false);
            }
        } else if (type.equals("USER_ONLINE_EVENT")) {
            boolean wasOnline = user.isOnline();
            user.online = Boolean.TRUE.equals(Api.bool(o, "online"));
            if (wasOnline != user.isOnline()) {
                if (wasOnline) {
                    user.lastOnlineTime = System.currentTimeMillis();
                }
                notifyTrackers(user);
            }
        } else if (type.equals("TRACK_RECIPIENT_ONLINE_EVENT")) {
            ChatThread thread = memberThread(user, o);
            if (thread != null && Boolean.TRUE.equals(Api.bool(o, "keepTrack"))) {
                thread.trackers.add(user);
                sendOnlineState(thread, user);
            } else if (thread != null) {
                thread.trackers.remove(user);
            }
        } else if (type.equals("PING_MESSAGE_EVENT")) {
            // Only counted: the app reads no answer to it.
            user.pings++;
        }
    }

    private ChatThread memberThread(User user, JsonObject o) {
        ChatThread thread = store.threads.get(String.valueOf(Api.str(o, "chatThreadCode")));
        return thread != null && thread.has(user) ? thread : null;
    }

    /** Tells everyone tracking user in a thread about user's online state. */
    void notifyTrackers(User user) {
        for (ChatThread thread : store.threadsOf(user)) {
            User other = thread.other(user);
            if (thread.trackers.contains(other)) {
                sendOnlineState(thread, other);
            }
        }
    }

    /** The other member's state as watcher may see it under that member's lastSeenVisibility. */
    private void sendOnlineState(ChatThread thread, User watcher) {
        if (thread.blocked()) {
            return;
        }
        User other = thread.other(watcher);
        JsonObject event = event("FORWARD_RECIPIENT_ONLINE_EVENT", thread.id);
        boolean visible = Store.visibleTo(other, "lastSeenVisibility", watcher);
        event.addProperty("online", visible && other.isOnline());
        if (visible && !other.isOnline() && other.lastOnlineTime != null) {
            event.addProperty("lastOnlineTime", other.lastOnlineTime);
        }
        forward(watcher, event, false);
    }

    /** Sends an event to all event sockets of to; with none open it waits there if queue is set. */
    void forward(User to, JsonObject event, boolean queue) {
        if (to.eventSockets.isEmpty()) {
            if (queue) {
                to.pendingEvents.add(event);
            }
            return;
        }
        for (WebSocket socket : new ArrayList<WebSocket>(to.eventSockets)) {
            send(socket, event);
        }
    }

    static JsonObject event(String type, String chatThreadCode) {
        long now = System.currentTimeMillis();
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("id", chatThreadCode + "_" + now);
        event.addProperty("time", now);
        event.addProperty("chatThreadCode", chatThreadCode);
        return event;
    }

    /** A message as its recipient gets it: no sent flag, time kept as the sender's string. */
    private static JsonObject delivery(Message message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", message.code);
        o.addProperty("chatThreadId", message.thread.id);
        o.addProperty("time", message.time);
        o.addProperty("text", message.text);
        return o;
    }

    private static void send(WebSocket socket, JsonObject json) {
        try {
            socket.send(json.toString());
        } catch (RuntimeException e) {
            System.out.println("[backend] send failed: " + e);
        }
    }
}
