// Part of the stand-in for the app's backend (see BackendServer): its HTTP API calls.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import backend.Store.ChatThread;
import backend.Store.Comment;
import backend.Store.Message;
import backend.Store.Post;
import backend.Store.Profile;
import backend.Store.Stamp;
import backend.Store.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The JSON calls under /api/: one JSON object in, the answer (success true, or an ApiError that
 * becomes success false with errors[0]) out. Runs under the Store lock.
 */
final class Api {
    /**
     * Paths in this set are the only calls whose handlers never read the caller: requestOtp,
     * confirmOtp and refresh take only the body, so these three can be served before any user is
     * known.
     */
    static final Set<String> NO_AUTH = new HashSet<String>(Arrays.asList("auth/otp", "auth/otp/confirm", "auth/refresh"));
    /**
     * Holds every path the switch in call handles, plus document/upload, which the switch does not
     * handle and which reaches upload instead; a path present in only one of the two places is
     * handled inconsistently between them.
     */
    static final Set<String> CALLS = new HashSet<String>(Arrays.asList("auth/otp", "auth/otp/confirm", "auth/email/confirm",
            "auth/email/resend", "auth/refresh", "profile/get", "profile/update", "profile/settings", "profile/deep-link",
            "profile/by-chat", "profile/updated", "contact/sync", "contact/block", "chat/block", "chat/delete",
            "barcode/generate", "barcode/scan", "device/fingerprint", "document/upload", "post/create", "post/fetch-all",
            "post/fetch-mine", "post/like", "post/likes", "post/reposts", "post/comments", "post/comment",
            "post/comment/delete", "post/repost", "post/delete", "post/spam"));
    /**
     * The values a visibility setting may take; updateSettings checks every setting except
     * defaultPostProfileType against this set after upper-casing, so "within_contacts" is accepted
     * and stored as WITHIN_CONTACTS.
     */
    private static final Set<String> VISIBILITIES = new HashSet<String>(Arrays.asList("EVERYONE", "WITHIN_CONTACTS", "NOBODY"));
    private static final Set<String> POST_TYPES = new HashSet<String>(Arrays.asList("IMAGE", "GIF", "VIDEO", "QUOTE"));
    /**
     * Used by page when pageSize is missing, not a whole number, zero or negative.
     */
    private static final int DEFAULT_PAGE_SIZE = 30;

    /**
     * code is the numeric error id of the answer; the message is the human text. Codes used here:
     * 100 bad or missing input, 101 to 104 bad OTP, email code, refresh token or QR code, 105 and
     * 106 not the caller's comment or post, 107 unknown user, thread, post or comment, 153 post
     * already deleted.
     */
    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Store store;
    private final SocketHub hub;
    private final Gson gson = new Gson();

    Api(Store store, SocketHub hub) {
        this.store = store;
        this.hub = hub;
    }

    /**
     * The whole dispatch runs inside synchronized (store), so two calls never change users,
     * threads or posts at the same time. success is set to true before the handler runs; when a
     * handler throws ApiError the half-filled out object is dropped, and the exception leaves the
     * block, releasing the lock. Changes a handler made before throwing are not undone, which is
     * why most handlers validate everything before they change anything.
     */
    JsonObject call(String path, User caller, JsonObject body) throws ApiError {
        synchronized (store) {
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            switch (path) {
                case "auth/otp": requestOtp(body); break;
                case "auth/otp/confirm": confirmOtp(body, out); break;
                case "auth/email/confirm": confirmEmail(caller, body, out); break;
                case "auth/email/resend": resendEmail(caller, body); break;
                case "auth/refresh": refresh(body, out); break;
                case "profile/get": getProfile(caller, out); break;
                case "profile/update": updateProfile(caller, body); break;
                case "profile/settings": updateSettings(caller, body); break;
                case "profile/deep-link": profileByDeepLink(caller, body, out); break;
                case "profile/by-chat": profileByChat(caller, body, out); break;
                case "profile/updated": updatedProfiles(caller, out); break;
                case "contact/sync": syncContacts(caller, body, out); break;
                case "contact/block": blockContact(caller, body, out); break;
                case "chat/block": blockThread(caller, body, out); break;
                case "chat/delete": deleteThread(caller, body); break;
                case "barcode/generate": generateBarcode(caller, body, out); break;
                case "barcode/scan": scanBarcode(caller, body, out); break;
                // Stores whatever fcmKey was sent; a missing or non-text value stores null.
                case "device/fingerprint": caller.fcmKey = str(body, "fcmKey"); break;
                case "post/create": createPost(caller, body, out); break;
                case "post/fetch-all": fetchAll(caller, body, out); break;
                case "post/fetch-mine": fetchMine(caller, body, out); break;
                case "post/like": likePost(caller, body); break;
                case "post/likes": listStamps(livePost(body), false, out); break;
                case "post/reposts": listStamps(livePost(body), true, out); break;
                case "post/comments": listComments(caller, body, out); break;
                case "post/comment": createComment(caller, body, out); break;
                case "post/comment/delete": deleteComment(caller, body); break;
                case "post/repost": repost(caller, body); break;
                case "post/delete": deletePost(caller, body); break;
                // The spam flag hides the post only from this caller (see canSee); spamBy is a
                // set, so reporting twice changes nothing.
                case "post/spam": livePost(body).spamBy.add(caller.mobile); break;
                default: throw new ApiError(100, "Unknown call " + path);
            }
            return out;
        }
    }

    /**
     * Draws random 24-character ids until one is not yet in store.files, so an upload never
     * overwrites another file. The answer lists the single new id under uploadedFiles.
     */
    JsonObject upload(User caller, byte[] content) {
        synchronized (store) {
            String fileId;
            do {
                fileId = store.randomString(24);
            } while (store.files.containsKey(fileId));
            store.files.put(fileId, content);
            JsonObject file = new JsonObject();
            file.addProperty("fileId", fileId);
            JsonArray files = new JsonArray();
            files.add(file);
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.add("uploadedFiles", files);
            return out;
        }
    }

    // ---- auth ----

    private void requestOtp(JsonObject body) throws ApiError {
        // The number is trimmed here and in confirmOtp, so " 98765" and "98765" share one code. A
        // new request replaces any earlier code for the number, so only the latest one confirms.
        String mobile = required(str(body, "mobileNumber"), "mobileNumber").trim();
        String code = store.randomDigits(6);
        store.otps.put(mobile, code);
        store.sendCode("OTP", mobile, code);
    }

    /**
     * The code is removed only after a match, so it is single use, while a wrong code leaves it in
     * place for another try. An emailId that differs from the stored address only in letter case
     * keeps the old spelling and its verified flag. An unverified address gets a fresh email code
     * on every login. Each login stores one more refresh token for the user; none is removed here.
     */
    private void confirmOtp(JsonObject body, JsonObject out) throws ApiError {
        String mobile = required(str(body, "mobileNumber"), "mobileNumber").trim();
        String otp = str(body, "otp");
        String expected = store.otps.get(mobile);
        if (expected == null || otp == null || !expected.equals(otp.trim())) {
            throw new ApiError(101, "Invalid OTP");
        }
        store.otps.remove(mobile);
        User user = store.users.get(mobile);
        if (user == null) {
            user = store.createUser(mobile);
        }
        String email = str(body, "emailId");
        if (email != null && !email.trim().isEmpty() && !email.trim().equalsIgnoreCase(user.email)) {
            user.email = email.trim();
            user.emailVerified = false;
        }
        if (!user.emailVerified && user.email != null) {
            sendEmailCode(user);
        }
        String refreshToken = store.randomString(48);
        store.refreshTokens.put(refreshToken, user);
        out.addProperty("otpVerified", true);
        out.addProperty("emailVerified", user.emailVerified);
        out.addProperty("authToken", store.issueAuthToken(user).token);
        out.addProperty("refreshToken", refreshToken);
        out.addProperty("barcode", user.barcode);
    }

    /**
     * The lower-cased address is the key in both maps, so confirmEmail finds the code whatever
     * case the client sends; emailCodeOwners ties the code to this user, and a newer code for the
     * same address replaces the older one and its owner.
     */
    private void sendEmailCode(User user) {
        String code = store.randomDigits(6);
        String key = user.email.toLowerCase();
        store.emailCodes.put(key, code);
        store.emailCodeOwners.put(key, user);
        store.sendCode("Email code", user.email, code);
    }

    /**
     * A blank emailId falls back to the caller's stored address. The code must exist, belong to
     * this very User object and match after trimming, else 102. On success both map entries are
     * removed, so the code cannot be reused, and the address is stored in the spelling sent.
     */
    private void confirmEmail(User caller, JsonObject body, JsonObject out) throws ApiError {
        String email = str(body, "emailId");
        if (email == null || email.trim().isEmpty()) {
            email = caller.email;
        }
        String key = email == null ? "" : email.trim().toLowerCase();
        String otp = str(body, "otp");
        String expected = store.emailCodes.get(key);
        if (expected == null || store.emailCodeOwners.get(key) != caller || otp == null || !expected.equals(otp.trim())) {
            throw new ApiError(102, "Invalid code");
        }
        store.emailCodes.remove(key);
        store.emailCodeOwners.remove(key);
        caller.email = email.trim();
        caller.emailVerified = true;
        out.addProperty("otpVerified", true);
        out.addProperty("emailVerified", true);
    }

    /**
     * A new address replaces the old one and clears its verified flag before the check; required
     * then fails with 100 only when neither the body nor the user has an address.
     */
    private void resendEmail(User caller, JsonObject body) throws ApiError {
        String email = str(body, "emailId");
        if (email != null && !email.trim().isEmpty() && !email.trim().equalsIgnoreCase(caller.email)) {
            caller.email = email.trim();
            caller.emailVerified = false;
        }
        required(caller.email, "emailId");
        sendEmailCode(caller);
    }

    /**
     * Only a new auth token is issued; the refresh token itself stays mapped and can be used
     * again.
     */
    private void refresh(JsonObject body, JsonObject out) throws ApiError {
        String refreshToken = str(body, "refreshToken");
        User user = refreshToken == null ? null : store.refreshTokens.get(refreshToken);
        if (user == null) {
            throw new ApiError(103, "Invalid refresh token");
        }
        out.addProperty("authToken", store.issueAuthToken(user).token);
    }

    // ---- profiles ----

    private void getProfile(User caller, JsonObject out) {
        // The anonymous profile always comes first and the public one second, only when the user
        // has one; clients reading the array by position rely on this order.
        JsonArray profiles = new JsonArray();
        profiles.add(gson.toJsonTree(caller.anonymous));
        if (caller.publicProfile != null) {
            profiles.add(gson.toJsonTree(caller.publicProfile));
        }
        out.add("userProfiles", profiles);
        out.add("userSettings", gson.toJsonTree(caller.settings));
    }

    /**
     * type is upper-cased, so "public" works. When the chosen profile does not exist yet, a new
     * PUBLIC profile named after the mobile number is created and stored as the public profile. A
     * blank name is ignored, a present status key replaces the status even with null, and any
     * profileImageLink text, empty included, is kept. Afterwards the update time moves on and the
     * other member of each of the caller's threads is sent a PROFILE_UPDATED event naming that
     * thread.
     */
    private void updateProfile(User caller, JsonObject body) throws ApiError {
        JsonObject p = obj(body, "userProfile");
        if (p == null) {
            throw new ApiError(100, "userProfile is required");
        }
        String type = required(str(p, "type"), "type").toUpperCase();
        if (!type.equals("PUBLIC") && !type.equals("ANONYMOUS")) {
            throw new ApiError(100, "Unknown profile type " + type);
        }
        Profile target = type.equals("PUBLIC") ? caller.publicProfile : caller.anonymous;
        if (target == null) {
            target = caller.publicProfile = new Profile(caller.mobile, caller.mobile, "PUBLIC");
        }
        String name = str(p, "name");
        if (name != null && !name.trim().isEmpty()) {
            target.name = name.trim();
        }
        if (p.has("status")) {
            target.status = str(p, "status");
        }
        String link = str(p, "profileImageLink");
        if (link != null) {
            target.profileImageLink = link;
        }
        caller.lastProfileUpdatedTime = store.tick();
        for (ChatThread thread : store.threadsOf(caller)) {
            JsonObject event = SocketHub.event(SocketHub.PROFILE_UPDATED, thread.id);
            hub.forward(thread.other(caller), event, true);
        }
    }

    /**
     * Only keys the user's settings map already has are read; other keys in the body are ignored.
     * Values go through the temporary map and are applied with putAll only when all have passed,
     * so one invalid value (error 100) leaves every setting unchanged. Example:
     * {"defaultPostProfileType":"anonymous","lastSeen":"bad"} stores nothing if lastSeen is a
     * setting, because BAD is not a visibility.
     */
    private void updateSettings(User caller, JsonObject body) throws ApiError {
        JsonObject s = obj(body, "userSettings");
        if (s == null) {
            throw new ApiError(100, "userSettings is required");
        }
        Map<String, String> updated = new LinkedHashMap<String, String>();
        for (String key : caller.settings.keySet()) {
            String value = str(s, key);
            if (value == null) {
                continue;
            }
            value = value.toUpperCase();
            boolean valid = key.equals("defaultPostProfileType") ? value.equals("PUBLIC") || value.equals("ANONYMOUS") : VISIBILITIES.contains(value);
            if (!valid) {
                throw new ApiError(100, "Invalid " + key + " " + value);
            }
            updated.put(key, value);
        }
        caller.settings.putAll(updated);
        // Runs after the settings change, so trackers are told about the new values.
        hub.notifyTrackers(caller);
    }

    /**
     * Answers the profile the caller is shown for that thread, as chosen by store.profileSeenBy,
     * not necessarily the other member's public one.
     */
    private void profileByDeepLink(User caller, JsonObject body, JsonObject out) throws ApiError {
        ChatThread thread = deepLinkThread(caller, body);
        Profile seen = store.profileSeenBy(thread, caller);
        JsonObject profile = new JsonObject();
        profile.addProperty("name", seen.name);
        profile.addProperty("status", seen.status);
        profile.addProperty("profileImageLink", seen.profileImageLink);
        out.add("userProfile", profile);
    }

    private void profileByChat(User caller, JsonObject body, JsonObject out) throws ApiError {
        ChatThread thread = memberThread(caller, str(body, "chatThreadId"));
        Profile seen = store.profileSeenBy(thread, caller);
        JsonObject details = new JsonObject();
        details.addProperty("chatId", thread.id);
        details.addProperty("displayName", seen.name);
        details.addProperty("profileImageLink", seen.profileImageLink);
        details.addProperty("status", seen.status);
        out.add("chatThreadDetails", details);
    }

    /**
     * One entry per thread of the caller with the other member's last profile change; the app
     * compares these times to decide which profiles to fetch again.
     */
    private void updatedProfiles(User caller, JsonObject out) {
        JsonArray list = new JsonArray();
        for (ChatThread thread : store.threadsOf(caller)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("chatThreadCode", thread.id);
            entry.addProperty("lastProfileUpdatedTime", thread.other(caller).lastProfileUpdatedTime);
            list.add(entry);
        }
        out.add("userProfilesUpdated", list);
    }

    // ---- contacts, threads, QR codes ----

    private void syncContacts(User caller, JsonObject body, JsonObject out) {
        // Keys are normalized with Store.numberKey and entries whose normalized key is empty are
        // skipped; a value that is not text is stored as null.
        JsonObject contacts = obj(body, "contacts");
        if (contacts != null) {
            for (Map.Entry<String, JsonElement> entry : contacts.entrySet()) {
                String key = Store.numberKey(entry.getKey());
                if (!key.isEmpty()) {
                    caller.contacts.put(key, str(contacts, entry.getKey()));
                }
            }
        }
        // Keyed by user, so two spellings of one number in a single sync give one entry, and
        // insertion order fixes the order of activeContacts.
        Map<User, ChatThread> active = new LinkedHashMap<User, ChatThread>();
        // A non-empty contacts object is treated as a change of phone contacts and answers only
        // registered users among the sent numbers; an empty or missing one is the full sync and
        // answers every user in the caller's contacts, then every other partner of a non-QR
        // thread. QR threads never appear in this list.
        if (contacts != null && contacts.size() > 0) {
            // a phone-contacts change: only the registered users among the numbers sent
            for (String number : contacts.keySet()) {
                User user = store.userByNumber(number);
                if (user != null && user != caller) {
                    active.put(user, store.contactThread(caller, user, true));
                }
            }
        } else {
            // the login sync: every contact and every chat partner
            for (User user : store.users.values()) {
                if (user != caller && caller.contacts.containsKey(Store.numberKey(user.mobile))) {
                    active.put(user, store.contactThread(caller, user, true));
                }
            }
            for (ChatThread thread : store.threadsOf(caller)) {
                if (!thread.qr && !active.containsKey(thread.other(caller))) {
                    active.put(thread.other(caller), thread);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<User, ChatThread> entry : active.entrySet()) {
            JsonObject contact = new JsonObject();
            contact.addProperty("userId", entry.getKey().mobile);
            contact.addProperty("chatThreadId", entry.getValue().id);
            // blocked reports only whether the caller blocked the thread; a block by the other
            // member is not shown here.
            contact.addProperty("blocked", entry.getValue().blockedBy.contains(caller.mobile));
            list.add(contact);
        }
        out.add("activeContacts", list);
    }

    /**
     * The caller and an unknown number both give 107; the thread is found or made by
     * store.contactThread before blocking.
     */
    private void blockContact(User caller, JsonObject body, JsonObject out) throws ApiError {
        User other = store.userByNumber(required(str(body, "mobileNumber"), "mobileNumber"));
        if (other == null || other == caller) {
            throw new ApiError(107, "Unknown user");
        }
        setBlocked(caller, store.contactThread(caller, other, true), bool(body, "block"), out);
    }

    private void blockThread(User caller, JsonObject body, JsonObject out) throws ApiError {
        setBlocked(caller, memberThread(caller, str(body, "chatThreadId")), bool(body, "block"), out);
    }

    /** A missing block flag toggles. */
    private void setBlocked(User caller, ChatThread thread, Boolean block, JsonObject out) {
        // Example: with no block flag and the caller already in blockedBy, blocked becomes false
        // and the caller is removed, so each call without the flag flips the state; the answer
        // always tells the resulting state.
        boolean blocked = block != null ? block : !thread.blockedBy.contains(caller.mobile);
        if (blocked) {
            thread.blockedBy.add(caller.mobile);
        } else {
            thread.blockedBy.remove(caller.mobile);
        }
        out.addProperty("blocked", blocked);
    }

    /** Hides the thread for the caller: its undelivered messages to the caller are dropped. */
    private void deleteThread(User caller, JsonObject body) throws ApiError {
        ChatThread thread = memberThread(caller, str(body, "chatThreadId"));
        // Adding to deletedBy hides the thread, and removing the tracker stops the caller's
        // updates for it; the other member's thread is untouched.
        thread.deletedBy.add(caller.mobile);
        thread.trackers.remove(caller);
        // An iterator is used so matching messages can be removed while walking the list; messages
        // of other threads stay queued.
        for (Iterator<Message> it = caller.pendingMessages.iterator(); it.hasNext(); ) {
            if (it.next().thread == thread) {
                it.remove();
            }
        }
    }

    private void generateBarcode(User caller, JsonObject body, JsonObject out) {
        // A code is made on first use or when reset is true; otherwise the same code is returned
        // each time.
        if (Boolean.TRUE.equals(bool(body, "reset")) || caller.barcode == null) {
            store.newBarcode(caller);
        }
        out.addProperty("barcode", caller.barcode);
    }

    /**
     * Unknown codes and the caller's own code both give 104. Removing the caller from deletedBy
     * makes a thread the caller deleted visible again when the same code is scanned later.
     * userName is the owner's public name when it has one, else the anonymous one.
     */
    private void scanBarcode(User caller, JsonObject body, JsonObject out) throws ApiError {
        String code = str(body, "barcode");
        User owner = code == null ? null : store.barcodes.get(code.trim());
        if (owner == null || owner == caller) {
            throw new ApiError(104, "Invalid QR Code!!");
        }
        ChatThread thread = store.qrThread(caller, owner);
        thread.deletedBy.remove(caller.mobile);
        out.addProperty("chatThreadId", thread.id);
        out.addProperty("userName", owner.publicOrAnonymous().name);
    }

    // ---- posts ----

    private void createPost(User caller, JsonObject body, JsonObject out) throws ApiError {
        JsonObject p = obj(body, "post");
        if (p == null) {
            throw new ApiError(100, "post is required");
        }
        String type = required(str(p, "type"), "type").toUpperCase();
        if (!POST_TYPES.contains(type)) {
            throw new ApiError(100, "Unknown post type " + type);
        }
        // Only primitive entries of urls are kept, as text; objects, arrays and nulls inside the
        // array are dropped silently.
        List<String> urls = new ArrayList<String>();
        JsonElement urlArray = p.get("urls");
        if (urlArray != null && urlArray.isJsonArray()) {
            for (JsonElement url : urlArray.getAsJsonArray()) {
                if (url.isJsonPrimitive()) {
                    urls.add(url.getAsString());
                }
            }
        }
        String text = str(p, "text");
        // QUOTE posts need non-blank text and may have no urls; every other type needs at least
        // one url, while text is optional and stored as "" when missing.
        if (type.equals("QUOTE") ? text == null || text.trim().isEmpty() : urls.isEmpty()) {
            throw new ApiError(100, type.equals("QUOTE") ? "text is required" : "urls are required");
        }
        // Without profileType the caller's defaultPostProfileType is used in lower case, e.g.
        // PUBLIC gives "public"; a sent value keeps its own case. Everything that reads
        // profileType later compares it ignoring case.
        String profileType = str(p, "profileType");
        if (profileType == null) {
            profileType = caller.settings.get("defaultPostProfileType").toLowerCase();
        } else if (!profileType.equalsIgnoreCase("PUBLIC") && !profileType.equalsIgnoreCase("ANONYMOUS")) {
            throw new ApiError(100, "Unknown profileType " + profileType);
        }
        Post post = new Post();
        do {
            post.code = store.randomString(16);
        } while (store.posts.containsKey(post.code));
        post.author = caller;
        post.type = type;
        post.text = text == null ? "" : text;
        post.quotedBy = str(p, "quotedBy");
        post.profileType = profileType;
        post.urls = urls;
        // time and lastUpdatedOn start equal; page relies on time for order and on lastUpdatedOn
        // for refreshes.
        post.time = post.lastUpdatedOn = store.tick();
        store.posts.put(post.code, post);
        out.add("post", postJson(post, caller));
    }

    /**
     * The author name and image come from the profile the post was made under, so an anonymous
     * post never shows the public name. likedByMe, reposted and postedByMe depend on the viewer,
     * so the same post gives different JSON to different users.
     */
    private JsonObject postJson(Post post, User viewer) {
        Profile profile = post.author.profile(post.profileType);
        JsonObject o = new JsonObject();
        o.addProperty("code", post.code);
        o.addProperty("type", post.type);
        o.addProperty("text", post.text);
        o.addProperty("quotedBy", post.quotedBy);
        o.addProperty("profileType", post.profileType);
        o.addProperty("profileName", profile.name);
        o.addProperty("profileThumbUrl", profile.profileImageLink);
        JsonArray urls = new JsonArray();
        for (String url : post.urls) {
            urls.add(url);
        }
        o.add("urls", urls);
        o.addProperty("likeCount", (long) post.likes.size());
        o.addProperty("commentCount", (long) post.comments.size());
        o.addProperty("repostCount", (long) post.reposts.size());
        o.addProperty("likedByMe", post.likes.containsKey(viewer.mobile));
        o.addProperty("reposted", post.reposts.containsKey(viewer.mobile));
        o.addProperty("postedByMe", post.author == viewer);
        o.addProperty("time", post.time);
        o.addProperty("lastUpdatedOn", post.lastUpdatedOn);
        return o;
    }

    /**
     * Deleted posts and posts the viewer reported as spam are hidden. Anonymous posts are
     * otherwise visible to everyone; public posts also need the author's publicPostVisibility
     * setting to admit the viewer.
     */
    private boolean canSee(Post post, User viewer) {
        if (post.deleted || post.spamBy.contains(viewer.mobile)) {
            return false;
        }
        return !"PUBLIC".equalsIgnoreCase(post.profileType) || Store.visibleTo(post.author, "publicPostVisibility", viewer);
    }

    /** The feed (GetPostReq) or, with a deepLinkFilter, the posts of a thread's other member. */
    private void fetchAll(User caller, JsonObject body, JsonObject out) throws ApiError {
        List<Post> matching = new ArrayList<Post>();
        if (obj(body, "deepLinkFilter") != null) {
            ChatThread thread = deepLinkThread(caller, body);
            User other = thread.other(caller);
            // && binds before ||: the anonymous posts are shown when the caller is member b of a
            // QR thread or when the other member has no public profile; otherwise only public
            // posts of that member match.
            String shownType = thread.qr && thread.b == caller || other.publicProfile == null ? "ANONYMOUS" : "PUBLIC";
            for (Post post : store.posts.values()) {
                if (post.author == other && shownType.equalsIgnoreCase(post.profileType) && canSee(post, caller)) {
                    matching.add(post);
                }
            }
            // Posts of one member come back newest first, while the feed below comes back oldest
            // first.
            page(caller, matching, body, false, out);
        } else {
            for (Post post : store.posts.values()) {
                if (canSee(post, caller)) {
                    matching.add(post);
                }
            }
            page(caller, matching, body, true, out);
        }
    }

    /**
     * The caller's own posts skip canSee, so posts the caller marked as spam still appear; only
     * deleted ones are left out.
     */
    private void fetchMine(User caller, JsonObject body, JsonObject out) {
        List<Post> matching = new ArrayList<Post>();
        for (Post post : store.posts.values()) {
            if (post.author == caller && !post.deleted) {
                matching.add(post);
            }
        }
        page(caller, matching, body, true, out);
    }

    /**
     * posts is in creation order (post times are distinct and increasing). Takes up to pageSize posts older than offsetPostCode (newest
     * when empty; with latest set the offset is not applied: the app's refresh sends its newest post
     * there and wants what changed since), only those changed after maxLastUpdatedOn when latest is
     * set, and answers them oldest first or newest first.
     */
    private void page(User caller, List<Post> posts, JsonObject body, boolean oldestFirst, JsonObject out) {
        String offset = str(body, "offsetPostCode");
        // A missing or unknown offset code, or latest set to true, starts from the newest post.
        Post offsetPost = offset == null || Boolean.TRUE.equals(bool(body, "latest")) ? null : store.posts.get(offset);
        int end = posts.size();
        // Drops the tail of posts at or after the offset post's time. Example: times 1 to 5 with
        // offset time 4 give end 3; with pageSize 2 the loop takes times 3 and 2, and oldestFirst
        // answers them as 2 then 3.
        while (offsetPost != null && end > 0 && posts.get(end - 1).time >= offsetPost.time) {
            end--;
        }
        // since is 0 only when latest is explicitly false; when latest is true or missing,
        // maxLastUpdatedOn (default 0) filters out posts not changed after it.
        long since = Boolean.FALSE.equals(bool(body, "latest")) ? 0 : num(body, "maxLastUpdatedOn", 0);
        int pageSize = (int) num(body, "pageSize", DEFAULT_PAGE_SIZE);
        if (pageSize <= 0) {
            pageSize = DEFAULT_PAGE_SIZE;
        }
        List<Post> result = new ArrayList<Post>();
        long max = since;
        // Walks newest to oldest, so the page holds the newest matching posts older than the
        // offset, even when result is reversed later.
        for (int i = end - 1; i >= 0 && result.size() < pageSize; i--) {
            Post post = posts.get(i);
            if (post.lastUpdatedOn > since) {
                result.add(post);
                max = Math.max(max, post.lastUpdatedOn);
            }
        }
        if (oldestFirst) {
            Collections.reverse(result);
        }
        JsonArray list = new JsonArray();
        for (Post post : result) {
            list.add(postJson(post, caller));
        }
        out.add("posts", list);
        // max is the largest lastUpdatedOn returned, or the sent since when nothing newer came
        // back; only when both are 0 is store.clock() answered instead, giving the client a value
        // for its next refresh.
        out.addProperty("maxLastUpdatedOn", max > 0 ? max : store.clock());
    }

    /**
     * Missing, unknown and deleted posts all give 107, so likes, reposts, comments and spam
     * reports never reach a deleted post.
     */
    private Post livePost(JsonObject body) throws ApiError {
        Post post = store.posts.get(String.valueOf(str(body, "postCode")));
        if (post == null || post.deleted) {
            throw new ApiError(107, "Unknown post");
        }
        return post;
    }

    private void likePost(User caller, JsonObject body) throws ApiError {
        Post post = livePost(body);
        // A missing like flag means like. Only a real change of state moves lastUpdatedOn, so
        // liking twice or unliking a post never liked leaves it as is. The stamp time is
        // wall-clock milliseconds, unlike the post's own times.
        boolean like = !Boolean.FALSE.equals(bool(body, "like"));
        if (like && !post.likes.containsKey(caller.mobile)) {
            post.likes.put(caller.mobile, new Stamp(store.randomString(16), System.currentTimeMillis()));
            post.lastUpdatedOn = store.tick();
        } else if (!like && post.likes.remove(caller.mobile) != null) {
            post.lastUpdatedOn = store.tick();
        }
    }

    /**
     * The map holds one stamp per mobile number; reposts also name each reposter by the profile
     * from shownName, while likes carry only code and time.
     */
    private void listStamps(Post post, boolean reposts, JsonObject out) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Stamp> entry : (reposts ? post.reposts : post.likes).entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("code", entry.getValue().code);
            if (reposts) {
                o.addProperty("repostedBy", shownName(store.users.get(entry.getKey())).name);
            }
            o.addProperty("time", entry.getValue().time);
            list.add(o);
        }
        out.add(reposts ? "reposts" : "likes", list);
    }

    /** The profile a user acts under on posts of others: the one its defaultPostProfileType names. */
    private static Profile shownName(User user) {
        return user.profile(user.settings.get("defaultPostProfileType"));
    }

    /**
     * A second repost by the same user is ignored, and no call here removes a repost.
     */
    private void repost(User caller, JsonObject body) throws ApiError {
        Post post = livePost(body);
        if (!post.reposts.containsKey(caller.mobile)) {
            post.reposts.put(caller.mobile, new Stamp(store.randomString(16), System.currentTimeMillis()));
            post.lastUpdatedOn = store.tick();
        }
    }

    /**
     * Comments keep the order they were added. Each commenter is shown under the profile its
     * defaultPostProfileType names when listed, not necessarily the one used when commenting.
     */
    private void listComments(User caller, JsonObject body, JsonObject out) throws ApiError {
        JsonArray list = new JsonArray();
        for (Comment comment : livePost(body).comments) {
            Profile profile = shownName(comment.author);
            JsonObject o = new JsonObject();
            o.addProperty("code", comment.code);
            o.addProperty("comment", comment.text);
            o.addProperty("commentedBy", profile.name);
            o.addProperty("thumbUrl", profile.profileImageLink);
            o.addProperty("bySelf", comment.author == caller);
            o.addProperty("time", comment.time);
            list.add(o);
        }
        out.add("comments", list);
    }

    private void createComment(User caller, JsonObject body, JsonObject out) throws ApiError {
        Post post = livePost(body);
        String text = str(body, "comment");
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(100, "comment is required");
        }
        // Random 16-character codes are drawn until unused in store.comments, which indexes every
        // comment by code so deleteComment can find it without the post.
        Comment comment = new Comment();
        do {
            comment.code = store.randomString(16);
        } while (store.comments.containsKey(comment.code));
        comment.post = post;
        comment.author = caller;
        comment.text = text;
        comment.time = System.currentTimeMillis();
        // The comment goes both into the post's list and the global index; deleteComment removes
        // it from both so they stay matched.
        post.comments.add(comment);
        store.comments.put(comment.code, comment);
        post.lastUpdatedOn = store.tick();
        out.addProperty("commentCode", comment.code);
    }

    private void deleteComment(User caller, JsonObject body) throws ApiError {
        Comment comment = store.comments.get(String.valueOf(str(body, "commentCode")));
        if (comment == null) {
            throw new ApiError(107, "Unknown comment");
        }
        // Only the author may delete a comment; the post's author cannot.
        if (comment.author != caller) {
            throw new ApiError(105, "Not your comment");
        }
        store.comments.remove(comment.code);
        comment.post.comments.remove(comment);
        comment.post.lastUpdatedOn = store.tick();
    }

    /**
     * Checks in order: unknown post 107, already deleted 153, not the author 106. Deletion only
     * sets the flag and moves lastUpdatedOn, so the post stays in store.posts and a second delete
     * gives 153 instead of 107.
     */
    private void deletePost(User caller, JsonObject body) throws ApiError {
        Post post = store.posts.get(String.valueOf(str(body, "postCode")));
        if (post == null) {
            throw new ApiError(107, "Unknown post");
        }
        if (post.deleted) {
            throw new ApiError(153, "Post already deleted");
        }
        if (post.author != caller) {
            throw new ApiError(106, "Not your post");
        }
        post.deleted = true;
        post.lastUpdatedOn = store.tick();
    }

    // ---- helpers ----

    private ChatThread memberThread(User caller, String threadId) throws ApiError {
        // A missing id, an unknown id and a thread the caller is not in all give the same 107, so
        // the answer does not tell whether the thread exists.
        ChatThread thread = threadId == null ? null : store.threads.get(threadId);
        if (thread == null || !thread.has(caller)) {
            throw new ApiError(107, "Unknown chat thread");
        }
        return thread;
    }

    /**
     * The filter must name CHAT_THREAD in any letter case and carry the thread id as value;
     * membership is checked by memberThread.
     */
    private ChatThread deepLinkThread(User caller, JsonObject body) throws ApiError {
        JsonObject filter = obj(body, "deepLinkFilter");
        String entity = filter == null ? null : str(filter, "entity");
        if (!"CHAT_THREAD".equalsIgnoreCase(entity)) {
            throw new ApiError(100, "Unknown deep link entity " + entity);
        }
        return memberThread(caller, str(filter, "value"));
    }

    /**
     * Rejects null and blank values with 100 but returns the value untrimmed; callers that need it
     * trim it themselves.
     */
    private static String required(String value, String name) throws ApiError {
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(100, name + " is required");
        }
        return value;
    }

    /**
     * Any primitive comes back as text, so a number 5 gives "5" and true gives "true"; a missing
     * key, a JSON null, an object or an array gives null.
     */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static Boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Text values are parsed with Boolean.valueOf, so "TRUE" is true while "yes" or a number
        // such as 1 is false, never null.
        return p.isBoolean() ? p.getAsBoolean() : Boolean.valueOf(p.getAsString().trim());
    }

    /**
     * Numbers and numeric text both work; a missing key, "12.5" or any text that is not a whole
     * number gives the fallback.
     */
    static long num(JsonObject o, String key, long fallback) {
        String value = str(o, key);
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Gives null for a missing key or any value that is not an object, and for a null parent, so
     * lookups can be chained.
     */
    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
