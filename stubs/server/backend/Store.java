// Part of the stand-in for the app's backend (see BackendServer): its in-memory state.
package backend;

import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory state of the backend stand-in. Every reader and writer synchronises on the Store.
 */
final class Store {
    static final String[] ADJECTIVES = {"Silent", "Brave", "Curious", "Gentle", "Lucky", "Quiet", "Swift", "Witty", "Calm", "Bright", "Misty", "Sunny"};
    static final String[] ANIMALS = {"Otter", "Falcon", "Panda", "Lynx", "Heron", "Fox", "Koala", "Owl", "Dolphin", "Badger", "Robin", "Tiger"};
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, User> refreshTokens = new HashMap<String, User>();
    final Map<String, String> otps = new HashMap<String, String>();
    /** email (lower case) -> pending code, with the user it was sent for. */
    final Map<String, String> emailCodes = new HashMap<String, String>();
    final Map<String, User> emailCodeOwners = new HashMap<String, User>();
    final Map<String, User> barcodes = new HashMap<String, User>();
    final Map<String, ChatThread> threads = new LinkedHashMap<String, ChatThread>();
    final Map<String, Message> messages = new HashMap<String, Message>();
    /** Creation order, oldest first. */
    final Map<String, Post> posts = new LinkedHashMap<String, Post>();
    final Map<String, Comment> comments = new HashMap<String, Comment>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final List<String> codeLog = new ArrayList<String>();
    final Map<String, String> lastCodes = new HashMap<String, String>();
    long tokenLifetimeMillis = 60L * 60 * 1000;
    private long lastTick;

    String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    String randomDigits(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    /** Strictly increasing millisecond clock, so every change gets its own lastUpdatedOn. */
    long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    long clock() {
        return Math.max(System.currentTimeMillis(), lastTick);
    }

    /** Records a code sent to a phone or mailbox: the stand-in's SMS and mail gateway. */
    void sendCode(String label, String to, String code) {
        String line = label + " for " + to + ": " + code;
        System.out.println("[backend] " + line);
        codeLog.add(line);
        lastCodes.put(to.toLowerCase(), code);
    }

    Session issueAuthToken(User user) {
        Session session = new Session(randomString(40), user, System.currentTimeMillis() + tokenLifetimeMillis);
        sessions.put(session.token, session);
        return session;
    }

    User userForValidToken(String token) {
        Session session = token == null ? null : sessions.get(token);
        return session != null && System.currentTimeMillis() < session.expiresAt ? session.user : null;
    }

    User createUser(String mobile) {
        User user = new User(mobile);
        user.anonymous = new Profile(ADJECTIVES[random.nextInt(ADJECTIVES.length)] + " " + ANIMALS[random.nextInt(ANIMALS.length)]
                + " " + (100 + random.nextInt(900)), mobile, "ANONYMOUS");
        user.lastProfileUpdatedTime = tick();
        newBarcode(user);
        users.put(mobile, user);
        return user;
    }

    void newBarcode(User user) {
        if (user.barcode != null) {
            barcodes.remove(user.barcode);
        }
        String code;
        do {
            code = randomString(24);
        } while (barcodes.containsKey(code));
        user.barcode = code;
        barcodes.put(code, user);
    }

    /** Last ten digits of a phone number, the key contacts are matched by. */
    static String numberKey(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    User userByNumber(String number) {
        User exact = users.get(number);
        if (exact != null) {
            return exact;
        }
        String key = numberKey(number);
        for (User user : users.values()) {
            if (!key.isEmpty() && numberKey(user.mobile).equals(key)) {
                return user;
            }
        }
        return null;
    }

    /** Applies one of the EVERYONE / WITHIN_CONTACTS / NOBODY settings of owner to viewer. */
    static boolean visibleTo(User owner, String setting, User viewer) {
        String visibility = owner.settings.get(setting);
        if (owner == viewer || visibility == null || "EVERYONE".equalsIgnoreCase(visibility)) {
            return true;
        }
        return "WITHIN_CONTACTS".equalsIgnoreCase(visibility) && owner.contacts.containsKey(numberKey(viewer.mobile));
    }

    ChatThread contactThread(User a, User b, boolean create) {
        for (ChatThread thread : threads.values()) {
            if (!thread.qr && thread.has(a) && thread.has(b)) {
                return thread;
            }
        }
        return create ? newThread(a, b, false) : null;
    }

    ChatThread qrThread(User scanner, User owner) {
        for (ChatThread thread : threads.values()) {
            if (thread.qr && thread.a == scanner && thread.b == owner) {
                return thread;
            }
        }
        return newThread(scanner, owner, true);
    }

    private ChatThread newThread(User a, User b, boolean qr) {
        String id;
        do {
            id = randomString(20);
        } while (threads.containsKey(id));
        ChatThread thread = new ChatThread(id, a, b, qr);
        threads.put(id, thread);
        return thread;
    }

    List<ChatThread> threadsOf(User user) {
        List<ChatThread> list = new ArrayList<ChatThread>();
        for (ChatThread thread : threads.values()) {
            if (thread.has(user)) {
                list.add(thread);
            }
        }
        return list;
    }

    /**
     * The profile of the other member of a thread as viewer may see it: the anonymous one for a QR
     * thread seen by the QR owner, otherwise the public one (anonymous while none is set). The
     * status is left out where the owner's statusVisibility hides it.
     */
    Profile profileSeenBy(ChatThread thread, User viewer) {
        User other = thread.other(viewer);
        Profile shown = thread.qr && thread.b == viewer ? other.anonymous : other.publicOrAnonymous();
        Profile copy = new Profile(shown.name, other.mobile, shown.type);
        copy.profileImageLink = shown.profileImageLink;
        copy.status = visibleTo(other, "statusVisibility", viewer) ? shown.status : null;
        return copy;
    }

    static final class Session {
        final String token;
        final User user;
        long expiresAt;

        Session(String token, User user, long expiresAt) {
            this.token = token;
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    /** Serialised as is in profile answers. */
    static final class Profile {
        String name;
        String status;
        String profileImageLink;
        String user;
        String type;

        Profile(String name, String user, String type) {
            this.name = name;
            this.user = user;
            this.type = type;
        }
    }

    static final class User {
        final String mobile;
        String email;
        boolean emailVerified;
        String fcmKey;
        int pings;
        String barcode;
        Profile anonymous;
        Profile publicProfile;
        final Map<String, String> settings = new LinkedHashMap<String, String>();
        /** numberKey -> name, from the address book the user synced. */
        final Map<String, String> contacts = new HashMap<String, String>();
        long lastProfileUpdatedTime;
        boolean online;
        Long lastOnlineTime;
        final Set<WebSocket> eventSockets = new LinkedHashSet<WebSocket>();
        final Set<WebSocket> messageSockets = new LinkedHashSet<WebSocket>();
        /** Messages sent to this user and not yet acknowledged by it, oldest first. */
        final List<Message> pendingMessages = new ArrayList<Message>();
        /** Forwarded events waiting for the event socket. */
        final List<JsonObject> pendingEvents = new ArrayList<JsonObject>();

        User(String mobile) {
            this.mobile = mobile;
            settings.put("defaultPostProfileType", "ANONYMOUS");
            settings.put("lastSeenVisibility", "EVERYONE");
            settings.put("publicPostVisibility", "EVERYONE");
            settings.put("statusVisibility", "EVERYONE");
        }

        Profile publicOrAnonymous() {
            return publicProfile != null ? publicProfile : anonymous;
        }

        Profile profile(String type) {
            return "PUBLIC".equalsIgnoreCase(type) ? publicOrAnonymous() : anonymous;
        }

        boolean isOnline() {
            return online && !eventSockets.isEmpty();
        }
    }

    static final class ChatThread {
        final String id;
        /** For a QR thread a is the scanner and b the owner of the scanned code. */
        final User a;
        final User b;
        final boolean qr;
        final Set<String> blockedBy = new HashSet<String>();
        final Set<String> deletedBy = new HashSet<String>();
        /** Members that asked to follow the other member's online state. */
        final Set<User> trackers = new HashSet<User>();

        ChatThread(String id, User a, User b, boolean qr) {
            this.id = id;
            this.a = a;
            this.b = b;
            this.qr = qr;
        }

        boolean has(User user) {
            return a == user || b == user;
        }

        User other(User user) {
            return a == user ? b : a;
        }

        boolean blocked() {
            return !blockedBy.isEmpty();
        }
    }

    static final class Message {
        final String code;
        final ChatThread thread;
        final User from;
        final User to;
        final String time;
        final String text;
        boolean acknowledged;
        boolean seen;

        Message(String code, ChatThread thread, User from, User to, String time, String text) {
            this.code = code;
            this.thread = thread;
            this.from = from;
            this.to = to;
            this.time = time;
            this.text = text;
        }
    }

    static final class Post {
        String code;
        User author;
        String type;
        String text;
        String quotedBy;
        String profileType;
        List<String> urls = new ArrayList<String>();
        long time;
        long lastUpdatedOn;
        boolean deleted;
        /** mobile -> like, in like order. */
        final Map<String, Stamp> likes = new LinkedHashMap<String, Stamp>();
        final Map<String, Stamp> reposts = new LinkedHashMap<String, Stamp>();
        final List<Comment> comments = new ArrayList<Comment>();
        final Set<String> spamBy = new HashSet<String>();
    }

    /** A like or repost: its own code and when it happened. */
    static final class Stamp {
        final String code;
        final long time;

        Stamp(String code, long time) {
            this.code = code;
            this.time = time;
        }
    }

    static final class Comment {
        String code;
        Post post;
        User author;
        String text;
        long time;
    }
}
