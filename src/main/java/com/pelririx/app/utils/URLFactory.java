package com.pelririx.app.utils;

import android.content.Context;

import com.pelririx.app.AppController;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.prefs.SharedPrefsHelper;

/**
 * Builds backend addresses from the stored host ("ipTobePointed") and the optional "httpPort" and
 * "webSocketPort" prefs. A host on this machine is reached over plain http/ws, any other over
 * https/wss.
 */
public class URLFactory {

    public enum Request {
        REQUEST_OTP("auth/otp"),
        CONFIRM_OTP("auth/otp/confirm"),
        CONFIRM_EMAIL("auth/email/confirm"),
        RESEND_EMAIL_OTP("auth/email/resend"),
        REFRESH_AUTH_TOKEN("auth/refresh"),
        GET_USER_PROFILE("profile/get"),
        UPDATE_USER_PROFILE("profile/update"),
        UPDATE_USER_SETTINGS("profile/settings"),
        GET_USER_PROFILE_DEEP_LINK("profile/deep-link"),
        FETCH_PROFILE_BY_CHAT_ID("profile/by-chat"),
        SYNC_UPDATED_PROFILES("profile/updated"),
        SYNC_ACTIVE_CONTACTS("contact/sync"),
        BLOCK_CONTACT("contact/block"),
        BLOCK_CHAT_THREAD("chat/block"),
        REMOVE_CHAT("chat/delete"),
        GENERATE_BARCODE("barcode/generate"),
        SCAN_BARCODE("barcode/scan"),
        SEND_DEVICE_FINGERPRINT("device/fingerprint"),
        UPLOAD_DOCUMENT("document/upload"),
        CREATE_POST("post/create"),
        FETECH_ALL_POST("post/fetch-all"),
        FETCH_PERSONAL_POSTS("post/fetch-mine"),
        LIKE_POST("post/like"),
        FETCH_LIKES("post/likes"),
        FETCH_REPOSTS("post/reposts"),
        FETCH_COMMENTS("post/comments"),
        POST_COMMENT("post/comment"),
        DELETE_COMMENT("post/comment/delete"),
        REPOST_POST("post/repost"),
        DELETE_POST("post/delete"),
        SPAM_POST("post/spam");

        private final String path;

        Request(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public static String getURL(Request request) {
        return getHttpBase() + "/api/" + request.getPath();
    }

    /**
     * Address of an uploaded document, served by a plain GET.
     */
    public static String getDocumentUrl(String fileId) {
        return getHttpBase() + "/api/document/" + fileId;
    }

    /**
     * Scheme placed directly before the host of a socket address.
     */
    public static String getWebSocketProtocolSecurityType() {
        return isLocalHost(getHost()) ? "ws://" : "wss://";
    }

    /**
     * Placed directly after the host: the optional port, then "/kind/", ready for
     * "mobile/token".
     */
    public static String getWebSocketPortAndPath(String kind) {
        return getPortSuffix("webSocketPort") + "/" + kind + "/";
    }

    private static String getHttpBase() {
        String host = getHost();
        return (isLocalHost(host) ? "http://" : "https://") + host + getPortSuffix("httpPort");
    }

    /**
     * Null before the application is created; the prefs helpers then fall back to their defaults.
     */
    private static Context getContext() {
        AppController app = AppController.getInstance();
        return app != null ? app.getApplicationContext() : null;
    }

    private static String getHost() {
        return SessionPrefs.getIpToBePointed(getContext());
    }

    private static boolean isLocalHost(String host) {
        return host.startsWith("127.") || host.equalsIgnoreCase("localhost");
    }

    private static String getPortSuffix(String key) {
        int port = SharedPrefsHelper.getInt(getContext(), key);
        return port > 0 ? ":" + port : "";
    }
}
