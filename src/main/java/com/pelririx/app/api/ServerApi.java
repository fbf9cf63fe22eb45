/*
 * Builds each request body either from a request model with JsonUtils or from key/value pairs with
 * body(), then sends it to the URL for its URLFactory.Request entry. Every post() ends in
 * requestWithEtag. For typed results, parsing() converts the raw body with JsonUtils.fromJson, and
 * listener() adapts a ResponseCallback to the manager's listener type. Several calls wrap the
 * caller's callback so local stores (SessionPrefs, DAOs, ChatListManager, the event bus) are
 * updated before the result is passed on. One lazily created instance is kept for the process and
 * holds the application context.
 */
package com.pelririx.app.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.android.volley.Request;
import com.pelririx.app.AppController;
import com.pelririx.app.dao.AcknowledgeChatDao;
import com.pelririx.app.dao.ChatProfileDao;
import com.pelririx.app.dao.RegisteredContactDao;
import com.pelririx.app.dao.SyncUpdatedUserProfileDao;
import com.pelririx.app.dao.UnAcknowledgedChatDao;
import com.pelririx.app.model.db.GetProfileByChatIdDO;
import com.pelririx.app.model.db.SyncUpdatedUserProfileDO;
import com.pelririx.app.model.request.CreatePostReq;
import com.pelririx.app.model.request.DeleteChatThreadReq;
import com.pelririx.app.model.request.GetPostReq;
import com.pelririx.app.model.request.OTPReq;
import com.pelririx.app.model.request.PostLikeReq;
import com.pelririx.app.model.request.RefreshAuthTokenReq;
import com.pelririx.app.model.request.UpdateUserProfileReq;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.model.response.ConfirmOTPRes;
import com.pelririx.app.model.response.GenerateBarcodeRes;
import com.pelririx.app.model.response.OTPRes;
import com.pelririx.app.model.response.PostRes;
import com.pelririx.app.model.response.ProfileByChatIdRes;
import com.pelririx.app.model.response.RefreshAuthTokenRes;
import com.pelririx.app.model.response.ScanBarcodeRes;
import com.pelririx.app.model.response.SyncUpdatedUserProfilesResponse;
import com.pelririx.app.network.NetworkRequestManager;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.profile.ChatListManager;
import com.pelririx.app.service.ContactsProfileSyncService;
import com.pelririx.app.utils.AppUtils;
import com.pelririx.app.utils.JsonUtils;
import com.pelririx.app.utils.Logger;
import com.pelririx.app.utils.URLFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every backend call as a JSON POST through one shared NetworkRequestManager, which handles the
 * success flag, errors, 401 refresh-and-retry and 502. String callbacks get the raw body; typed
 * callbacks get it parsed.
 */
public class ServerApi {
    private static final String TAG = "ServerApi";
    /**
     * Created on the first getInstance call and then reused. getInstance is synchronized, so two
     * threads cannot each create one.
     */
    private static ServerApi instance;

    /**
     * Always the application context, set by getInstance. Holding it in the static instance
     * therefore does not keep an activity alive.
     */
    private final Context context;
    private final NetworkRequestManager requestManager;

    private ServerApi(Context context) {
        this.context = context;
        this.requestManager = new NetworkRequestManager(context);
    }

    public static synchronized ServerApi getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; later calls ignore their argument.
            instance = new ServerApi(context.getApplicationContext());
        }
        return instance;
    }

    public void requestOtp(String mobileNumber, ResponseCallback<OTPRes> callback) {
        OTPReq req = new OTPReq();
        req.setMobileNumber(mobileNumber);
        // Uses a typed request model, unlike the short bodies that body() builds from pairs.
        post(URLFactory.Request.REQUEST_OTP, JsonUtils.toJson(req, OTPReq.class), OTPRes.class, callback);
    }

    public void confirmOtp(String mobileNumber, String otp, String emailId, ResponseCallback<ConfirmOTPRes> callback) {
        // Sent as one JSON object with the keys mobileNumber, otp and emailId, taken from the
        // pairs in body().
        post(URLFactory.Request.CONFIRM_OTP, body("mobileNumber", mobileNumber, "otp", otp, "emailId", emailId), ConfirmOTPRes.class, callback);
    }

    public void confirmEmail(String emailId, String otp, ResponseCallback<ConfirmOTPRes> callback) {
        post(URLFactory.Request.CONFIRM_EMAIL, body("emailId", emailId, "otp", otp), ConfirmOTPRes.class, callback);
    }

    public void resendEmailOtp(String emailId, ResponseCallback<BaseRes> callback) {
        post(URLFactory.Request.RESEND_EMAIL_OTP, body("emailId", emailId), BaseRes.class, callback);
    }

    /**
     * Sent through request(), which never refreshes, so a failing refresh cannot start another.
     */
    public void refreshAuthToken(final ResponseCallback<RefreshAuthTokenRes> callback) {
        RefreshAuthTokenReq req = new RefreshAuthTokenReq();
        req.setRefreshToken(SessionPrefs.getRefreshToken(context));
        // The refresh token is read from SessionPrefs when the call is made, so the most recently
        // stored one is sent.
        requestManager.request(Request.Method.POST, URLFactory.getURL(URLFactory.Request.REFRESH_AUTH_TOKEN), JsonUtils.toJson(req, RefreshAuthTokenReq.class),
                listener(parsing(RefreshAuthTokenRes.class, callback)));
    }

    /**
     * The new code is stored with its bitmap, which the QR screen shows when it opens.
     */
    public void generateBarcode(final ResponseCallback<GenerateBarcodeRes> callback, boolean reset) {
        // The body is {"reset": true} or {"reset": false}, built by body() from a boolean value.
        post(URLFactory.Request.GENERATE_BARCODE, body("reset", reset), GenerateBarcodeRes.class, new ResponseCallback<GenerateBarcodeRes>() {
            @Override
            public void onSuccess(GenerateBarcodeRes response) {
                // The code is stored before the bitmap is built. If generateQRCodeBitmap returns
                // null, the new code is still kept and the stored bitmap is left as it was.
                SessionPrefs.setBarcode(response.getBarcode(), context);
                Bitmap bitmap = AppUtils.generateQRCodeBitmap(response.getBarcode());
                if (bitmap != null) {
                    SessionPrefs.setBarcodeBitmap(bitmap, context);
                }
                // The callback may be null. Storing happens either way, so this method can be
                // called only to refresh the stored code.
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(BaseRes.Error error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void scanBarcode(String barcode, ResponseCallback<ScanBarcodeRes> callback) {
        post(URLFactory.Request.SCAN_BARCODE, body("barcode", barcode), ScanBarcodeRes.class, callback);
    }

    /**
     * On success the chat's list row and stored messages are deleted as well.
     */
    public void removeChat(final String chatId, final ResponseCallback<Object> callback) {
        DeleteChatThreadReq req = new DeleteChatThreadReq();
        req.setChatThreadId(chatId);
        // Uses the untyped post(), so the caller's ResponseCallback<Object> receives the raw body
        // rather than a parsed model.
        post(URLFactory.Request.REMOVE_CHAT, JsonUtils.toJson(req, DeleteChatThreadReq.class), new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Local cleanup runs only after the server answers with success. On error, the
                // list row and the messages stay.
                ChatListManager.getInstance(context).removeChat(chatId);
                AcknowledgeChatDao.getInstance(context).deleteByChatId(chatId);
                UnAcknowledgedChatDao.getInstance(context).deleteChatsById(chatId);
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(BaseRes.Error error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * The callback gets the blocked state the server answers, which is also stored on the chat.
     */
    public void blockChatThread(boolean block, final String chatId, final ResponseCallback<Boolean> callback) {
        // The body is {"chatThreadId": chatId, "block": block}. The shared blocked() callback
        // handles the answer.
        post(URLFactory.Request.BLOCK_CHAT_THREAD, body("chatThreadId", chatId, "block", block), blocked(block, chatId, false, callback));
    }

    /**
     * The callback gets the blocked state the server answers, which is also stored on the contact.
     */
    public void blockContact(boolean block, final String mobileNumber, final ResponseCallback<Boolean> callback) {
        // The body is {"mobileNumber": mobileNumber, "block": block}. blocked() stores the result
        // on the registered contact rather than on a chat.
        post(URLFactory.Request.BLOCK_CONTACT, body("mobileNumber", mobileNumber, "block", block), blocked(block, mobileNumber, true, callback));
    }

    /**
     * Shared by both block calls. contact selects the store that gets the result: id is the mobile
     * number for contacts and the chat id otherwise.
     */
    private ResponseCallback<String> blocked(final boolean block, final String id, final boolean contact, final ResponseCallback<Boolean> callback) {
        return new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                boolean blocked = block;
                try {
                    // The server's "blocked" field wins. If it is absent, or the body is not a
                    // JSON object, the requested value is used. So a reply of {} after block=true
                    // still stores and returns true.
                    blocked = new JSONObject(response).optBoolean("blocked", block);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The stored state and the callback's value are the same resolved value, so the
                // screen and the store agree.
                if (contact) {
                    RegisteredContactDao.getInstance(context).setBlocked(blocked, id);
                } else {
                    ChatListManager.getInstance(context).setChatBlocked(blocked, id);
                }
                if (callback != null) {
                    callback.onSuccess(blocked);
                }
            }

            @Override
            public void onError(BaseRes.Error error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        };
    }

    public void createPost(CreatePostReq req, ResponseCallback<Object> callback) {
        // The raw body goes to a callback typed for Object; nothing is parsed.
        post(URLFactory.Request.CREATE_POST, JsonUtils.toJson(req, CreatePostReq.class), callback);
    }

    public void fetchAllPosts(GetPostReq req, ResponseCallback<String> callback) {
        // The caller gets the raw body and parses it itself, unlike fetchPersonalPosts below,
        // which returns a PostRes.
        post(URLFactory.Request.FETECH_ALL_POST, JsonUtils.toJson(req, GetPostReq.class), callback);
    }

    public void fetchPersonalPosts(GetPostReq req, ResponseCallback<PostRes> callback) {
        post(URLFactory.Request.FETCH_PERSONAL_POSTS, JsonUtils.toJson(req, GetPostReq.class), PostRes.class, callback);
    }

    public void likePost(String postCode, boolean like, ResponseCallback<String> callback) {
        PostLikeReq req = new PostLikeReq();
        req.setPostCode(postCode);
        req.setLike(like);
        post(URLFactory.Request.LIKE_POST, JsonUtils.toJson(req, PostLikeReq.class), callback);
    }

    /**
     * Lists who liked the post in {"postCode"}.
     */
    public void fetchLikes(Map<String, String> req, ResponseCallback<String> callback) {
        // The caller's map is serialized as it is, so its keys make up the whole body.
        post(URLFactory.Request.FETCH_LIKES, JsonUtils.toJson(req), callback);
    }

    /**
     * Lists who reposted the post in {"postCode"}.
     */
    public void fetchReposts(Map<String, String> req, ResponseCallback<String> callback) {
        post(URLFactory.Request.FETCH_REPOSTS, JsonUtils.toJson(req), callback);
    }

    /**
     * Lists the comments on the post in {"postCode"}.
     */
    public void fetchComments(Map<String, String> req, ResponseCallback<String> callback) {
        post(URLFactory.Request.FETCH_COMMENTS, JsonUtils.toJson(req), callback);
    }

    public void deleteComment(Map<String, String> req, ResponseCallback<String> callback) {
        // The caller's map becomes the body unchanged; its keys are not checked here.
        post(URLFactory.Request.DELETE_COMMENT, JsonUtils.toJson(req), callback);
    }

    public void postComment(Map<String, String> req, ResponseCallback<String> callback) {
        post(URLFactory.Request.POST_COMMENT, JsonUtils.toJson(req), callback);
    }

    /**
     * Records a repost of the post in {"postCode"}.
     */
    public void repostPost(Map<String, String> req, ResponseCallback<String> callback) {
        post(URLFactory.Request.REPOST_POST, JsonUtils.toJson(req), callback);
    }

    public void updateUserProfile(UpdateUserProfileReq req, ResponseCallback<Object> callback) {
        post(URLFactory.Request.UPDATE_USER_PROFILE, JsonUtils.toJson(req, UpdateUserProfileReq.class), callback);
    }

    /**
     * The profile is stored and posted on the bus for the open chat screens before the callback
     * runs.
     */
    public void fetchProfileByChatId(final String chatId, final ResponseCallback<ProfileByChatIdRes> callback) {
        post(URLFactory.Request.FETCH_PROFILE_BY_CHAT_ID, body("chatThreadId", chatId), ProfileByChatIdRes.class, new ResponseCallback<ProfileByChatIdRes>() {
            @Override
            public void onSuccess(ProfileByChatIdRes response) {
                // A null response, or one without thread details, skips storing and posting, but
                // the callback still gets the response.
                ProfileByChatIdRes.ChatThreadDetailsDTO details = response != null ? response.getChatThreadDetails() : null;
                if (details != null) {
                    GetProfileByChatIdDO profile = new GetProfileByChatIdDO();
                    // Falls back to the requested chat id when the server omits one, so the stored
                    // profile is keyed by the chat that was asked for.
                    profile.setChatId(details.getChatId() != null ? details.getChatId() : chatId);
                    profile.setDisplayName(details.getDisplayName());
                    profile.setStatus(details.getStatus());
                    profile.setProfileImageLink(details.getProfileImageLink());
                    ChatProfileDao.getInstance(context).saveProfile(profile);
                    // Posted after saving, so a subscriber that reads ChatProfileDao finds the new
                    // profile.
                    AppController.bus.post(profile);
                }
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(BaseRes.Error error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void sendDeviceFingerprint(ResponseCallback<Object> callback, String fcmKey) {
        // The body is {"fcmKey": fcmKey}; the raw reply goes to the Object-typed callback.
        post(URLFactory.Request.SEND_DEVICE_FINGERPRINT, body("fcmKey", fcmKey), callback);
    }

    /**
     * Sends {"contacts": {number: name}}; the callback gets the raw ActivatedUsersRes body.
     */
    public void syncActiveContacts(Map<String, String> numberToName, ResponseCallback<String> callback) {
        // The map is nested as the value of "contacts" rather than spread into the top level of
        // the body.
        post(URLFactory.Request.SYNC_ACTIVE_CONTACTS, body("contacts", numberToName), callback);
    }

    /**
     * Stores each thread's profile update time, which flags the changed ones, then starts
     * ContactsProfileSyncService to fetch the flagged profiles.
     */
    public void syncUpdatedUserProfiles() {
        // Sent with an empty JSON object as its body. There is no caller callback; results go only
        // into the DAO and the service.
        post(URLFactory.Request.SYNC_UPDATED_PROFILES, "{}", SyncUpdatedUserProfilesResponse.class, new ResponseCallback<SyncUpdatedUserProfilesResponse>() {
            @Override
            public void onSuccess(SyncUpdatedUserProfilesResponse response) {
                if (response != null && response.getUserProfilesUpdated() != null) {
                    SyncUpdatedUserProfileDao dao = SyncUpdatedUserProfileDao.getInstance(context);
                    // One stored row per updated thread, keyed by its chat thread code and holding
                    // its last update time.
                    for (SyncUpdatedUserProfilesResponse.UserProfilesUpdatedDTO updated : response.getUserProfilesUpdated()) {
                        SyncUpdatedUserProfileDO syncUpdate = new SyncUpdatedUserProfileDO();
                        syncUpdate.setChatId(updated.getChatThreadCode());
                        syncUpdate.setLastProfileUpdatedTime(updated.getLastProfileUpdatedTime());
                        dao.saveSyncUpdate(syncUpdate);
                    }
                }
                // The service is started even when the response lists no updates. startService can
                // throw IllegalStateException when the platform does not allow a service start
                // from the background.
                try {
                    context.startService(new Intent(context, ContactsProfileSyncService.class));
                } catch (IllegalStateException e) {
                    // Background start not allowed; the next sync starts it again.
                    Logger.error(TAG, "ContactsProfileSyncService not started: " + e.getMessage());
                }
            }

            @Override
            public void onError(BaseRes.Error error) {
                // Errors are only logged, because this call has no callback to tell.
                Logger.error(TAG, "syncUpdatedUserProfiles failed: " + error.getMessage());
            }
        });
    }

    /**
     * Builds a JSON object body from alternating keys and values.
     */
    private static String body(Object... keysAndValues) {
        // LinkedHashMap keeps the pairs in argument order. A repeated key keeps its last value.
        Map<String, Object> map = new LinkedHashMap<>();
        // The bound i + 1 < length drops a trailing key that has no value: body("a", 1, "b") gives
        // {"a":1}. Each key must be a String, or the cast throws ClassCastException.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return JsonUtils.toJson(map);
    }

    private void post(URLFactory.Request request, String body, ResponseCallback<? super String> callback) {
        // Every post path goes through requestWithEtag, with null passed as its last argument.
        requestManager.requestWithEtag(Request.Method.POST, URLFactory.getURL(request), body, listener(callback), null);
    }

    private <T> void post(URLFactory.Request request, String body, Class<T> resClass, ResponseCallback<T> callback) {
        // Typed overload: it wraps the callback in parsing(), so the caller gets the model of
        // resClass instead of the raw body.
        post(request, body, parsing(resClass, callback));
    }

    /**
     * Returns a String callback that converts the body on success and passes errors through
     * unchanged. A null callback makes both a no-op.
     */
    private static <T> ResponseCallback<String> parsing(final Class<T> resClass, final ResponseCallback<T> callback) {
        return new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (callback != null) {
                    // fromJson parses with the class given here, for example ConfirmOTPRes for
                    // both confirmation calls.
                    callback.onSuccess(JsonUtils.fromJson(response, resClass));
                }
            }

            @Override
            public void onError(BaseRes.Error error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        };
    }

    /**
     * Adapts a ResponseCallback to NetworkRequestManager's listener. The ? super String bound lets
     * ResponseCallback<Object> callers be passed directly.
     */
    private static NetworkRequestManager.ResponseListener<String> listener(final ResponseCallback<? super String> callback) {
        return new NetworkRequestManager.ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(BaseRes.Error error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        };
    }
}
