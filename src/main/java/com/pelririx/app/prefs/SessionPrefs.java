/*
 * Holds session and profile values, each stored under its own key in shared preferences through
 * SharedPrefsHelper, and many of them also kept in static fields. Setters write both the static
 * field and the preference. Getters follow one of three patterns: read the preference on every
 * call; return the static field when it is set and otherwise read the preference without caching
 * it; or read the preference once and cache it in the static field. Bitmaps are stored as Base64
 * text of PNG bytes, and URIs as their string form.
 */
package com.pelririx.app.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class SessionPrefs {
    private static String userName;
    private static String refreshToken;
    private static String mobileNumber;
    private static String authToken;
    private static Boolean isLoggedIn;
    /**
     * Written by setPingEvent, but getPingEvent reads only the preference.
     */
    public static long pingEvent;
    public static String emailId;

    public static String publicProfileAbsolutePath;
    public static String anonymousProfileAbsolutePath;
    public static Uri anonymousUri;
    public static Uri publicUri;
    public static String barcode;
    public static String ipToBePointed;

    public static String publicProfileAbsolutePathSynced;
    public static String anonymousProfileAbsolutePathSynced;
    public static Uri anonymousUriSynced;
    public static Uri publicUriSynced;
    public static Bitmap barcodeBitmap;
    public static Bitmap anonymousProfileBitmap;

    /**
     * Written by setOtpVerified, but isOtpVerified reads only the preference.
     */
    public static boolean otpVerified;

    public static boolean isOtpVerified(Context context) {
        return SharedPrefsHelper.getBooleanWithDefault(context, "otpVerified", false);
    }

    public static void setOtpVerified(boolean otpVerified, Context context) {
        SessionPrefs.otpVerified = otpVerified;
        SharedPrefsHelper.putBoolean(context, "otpVerified", otpVerified);
    }

    public static long getPingEvent(Context context) {
        // When the stored value is 0 or missing, 15 * 1000 = 15000 is returned. Any other stored
        // value, including a negative one, is returned unchanged.
        if(SharedPrefsHelper.getLong(context, "pingEvent") == 0) {
            return 15 * 1000;
        }
        return SharedPrefsHelper.getLong(context, "pingEvent");
    }

    public static void setPingEvent(long pingEvent, Context context) {
        SessionPrefs.pingEvent = pingEvent;
        SharedPrefsHelper.putLong(context, "pingEvent", pingEvent);
    }

    public static String getEmailId(Context context) {
        // The static field wins when it is set. Otherwise the preference is returned but not
        // cached, so each call reads preferences until setEmailId runs.
        if(emailId == null) {
            return SharedPrefsHelper.getString(context, "emailId");
        }
        return emailId;
    }

    public static void setEmailId(String emailId, Context context) {
        SessionPrefs.emailId = emailId;
        SharedPrefsHelper.putString(context, "emailId", emailId);
    }

    public static String getFcmKey(Context context) {
        // Returns "" when no key has been stored.
        return SharedPrefsHelper.getString(context, "fcmKey");
    }

    public static void setFcmKey(String fcmKey, Context context) {
        SharedPrefsHelper.putString(context, "fcmKey", fcmKey);
    }

    public static String getCookie(Context context) {
        // "N/A" comes back only when the key is missing. Calling setCookie with null or an empty
        // string removes the key, so the default returns.
        return SharedPrefsHelper.getStringWithDefault(context, "cookie", "N/A");
    }

    public static void setCookie(String cookie, Context context) {
        SharedPrefsHelper.putString(context, "cookie", cookie);
    }

    public static boolean isProfileCompleted(Context context) {
        return SharedPrefsHelper.getBooleanWithDefault(context, "profileCompleted", false);
    }

    /**
     * Set once phone and email are verified: from then on the entry screen opens profile editing.
     */
    public static void setProfileCompleted(boolean profileCompleted, Context context) {
        SharedPrefsHelper.putBoolean(context, "profileCompleted", profileCompleted);
    }

    public static String getPublicProfileAbsolutePath(Context context) {
        // Unlike getEmailId, this caches what it reads. Once the static field is non-null, later
        // calls return it without reading preferences, and only the setter changes it.
        if(publicProfileAbsolutePath == null) {
            return publicProfileAbsolutePath = SharedPrefsHelper.getString(context, "publicProfileAbsolutePath");
        }
        return publicProfileAbsolutePath;
    }

    public static void setPublicProfileAbsolutePath(Context context, String publicProfileAbsolutePath) {
        SessionPrefs.publicProfileAbsolutePath = publicProfileAbsolutePath;
        SharedPrefsHelper.putString(context, "publicProfileAbsolutePath", publicProfileAbsolutePath);
    }

    public static String getAnonymousProfileAbsolutePath(Context context) {
        if(anonymousProfileAbsolutePath == null) {
            return anonymousProfileAbsolutePath = SharedPrefsHelper.getString(context, "anonymousProfileAbsolutePath");
        }
        return anonymousProfileAbsolutePath;
    }

    public static void setAnonymousProfileAbsolutePath(Context context, String anonymousProfileAbsolutePath) {
        SessionPrefs.anonymousProfileAbsolutePath = anonymousProfileAbsolutePath;
        SharedPrefsHelper.putString(context, "anonymousProfileAbsolutePath", anonymousProfileAbsolutePath);
    }

    public static Uri getAnonymousUri(Context context) {
        if(anonymousUri == null) {
            try {
                // With the key missing, the null default makes Uri.parse throw. The exception is
                // swallowed and null is returned, and the next call tries again.
                return anonymousUri = Uri.parse(SharedPrefsHelper.getStringWithDefault(context, "anonymousUri", null));
            } catch(Exception e) {
                // ignore null parsing exception
            }
        }
        return anonymousUri;
    }

    public static void setAnonymousUri(Uri anonymousUri, Context context) {
        SessionPrefs.anonymousUri = anonymousUri;
        // The argument must not be null, because toString is called on it before it is stored.
        SharedPrefsHelper.putString(context, "anonymousUri", anonymousUri.toString());
    }

    public static Uri getPublicUri(Context context) {
        if(publicUri == null) {
            try {
                return publicUri = Uri.parse(SharedPrefsHelper.getStringWithDefault(context, "publicUri", null));
            } catch(Exception e) {
                // ignore null parsing exception
            }
        }
        return publicUri;
    }

    public static void setPublicUri(Uri publicUri, Context context) {
        SessionPrefs.publicUri = publicUri;
        // Same precondition as setAnonymousUri: the Uri must not be null.
        SharedPrefsHelper.putString(context, "publicUri", publicUri.toString());
    }

    public static String getIpToBePointed(Context context) {
        if(ipToBePointed == null) {
            // The static field is public and has no setter in this class. While it is null, the
            // preference under "ipTobePointed" is read each time, falling back to the built-in
            // host name.
            return SharedPrefsHelper.getStringWithDefault(context, "ipTobePointed", "app.chatservice.example");
        }
        return ipToBePointed;
    }

    public static String getBarcode(Context context) {
        if(barcode == null) {
            // The value read is not cached; the static field is filled only by setBarcode.
            return SharedPrefsHelper.getString(context, "barcode");
        }
        return barcode;
    }

    public static void setBarcode(String barcode, Context context) {
        SessionPrefs.barcode = barcode;
        SharedPrefsHelper.putString(context, "barcode", barcode);
    }

    public static boolean isLoggedIn(Context context) {
        // A null Boolean means no login state has been set in this process, so the preference is
        // read, defaulting to false.
        if(isLoggedIn == null) {
            return SharedPrefsHelper.getBooleanWithDefault(context, "isLoggedIn", false);
        }
        return isLoggedIn;
    }

    public static void setLoggedIn(boolean loggedIn, Context context) {
        SessionPrefs.isLoggedIn = loggedIn;
        SharedPrefsHelper.putBoolean(context, "isLoggedIn", loggedIn);
    }

    public static String getRefreshToken(Context context) {
        if(refreshToken == null) {
            // Falls back to the preference, or "" when it is unset, and does not cache it.
            return SharedPrefsHelper.getString(context, "refreshToken");
        }
        return refreshToken;
    }

    public static void setRefreshToken(String refreshToken, Context context) {
        SessionPrefs.refreshToken = refreshToken;
        SharedPrefsHelper.putString(context, "refreshToken", refreshToken);
    }

    /**
     * This class has no getter for the user name; it is only written here.
     */
    public static void setUserName(String userName, Context context) {
        SessionPrefs.userName = userName;
        SharedPrefsHelper.putString(context, "userName", userName);
    }

    public static String getMobileNumber(Context context) {
        if(mobileNumber == null) {
            return SharedPrefsHelper.getString(context, "mobileNumber");
        }
        return mobileNumber;
    }

    public static void setMobileNumber(String mobileNumber, Context context) {
        SessionPrefs.mobileNumber = mobileNumber;
        SharedPrefsHelper.putString(context, "mobileNumber", mobileNumber);
    }

    public static String getAuthToken(Context context) {
        if(authToken == null) {
            // When nothing is stored, the text "authExpired" is returned. Passing null or an empty
            // string to setAuthToken removes the key, so this default comes back.
            return SharedPrefsHelper.getStringWithDefault(context, "authToken", "authExpired");
        }
        return authToken;
    }

    public static void setAuthToken(String authToken, Context context) {
        SessionPrefs.authToken = authToken;
        SharedPrefsHelper.putString(context, "authToken", authToken);
    }

    public static Bitmap getBarcodeBitmap(Context context) {
        if(barcodeBitmap == null) {
            String barCodeEncoded = SharedPrefsHelper.getString(context, "barcodeBitmap");
            // The same bytes are decoded twice. One bitmap is cached in the static field and a
            // separate one is returned, so the first caller gets a different object from later
            // callers.
            byte[] imageAsBytes = Base64.decode(barCodeEncoded.getBytes(), Base64.DEFAULT);
            barcodeBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        }
        return barcodeBitmap;
    }

    public static void setBarcodeBitmap(Bitmap barCodeBitmap, Context context) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output. Base64
        // DEFAULT encoding is reversed by the DEFAULT decode in getBarcodeBitmap.
        barCodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        String barCodeEncoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        SessionPrefs.barcodeBitmap = barCodeBitmap;
        SharedPrefsHelper.putString(context, "barcodeBitmap", barCodeEncoded);
    }

    public static Bitmap getAnonymousProfileBitmap(Context context) {
        if(anonymousProfileBitmap == null) {
            String anonymousProfileEncoded = SharedPrefsHelper.getString(context, "anonymousProfileBitmap");
            // Decoded the same way as the barcode bitmap. This class has no setter for this key.
            byte[] imageAsBytes = Base64.decode(anonymousProfileEncoded.getBytes(), Base64.DEFAULT);
            anonymousProfileBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        }
        return anonymousProfileBitmap;
    }

    public static String getPublicProfileAbsolutePathSynced(Context context) {
        // The Synced getters and setters mirror the plain path and Uri ones, under their own keys
        // and static fields.
        if(publicProfileAbsolutePathSynced == null) {
            return publicProfileAbsolutePathSynced = SharedPrefsHelper.getString(context, "publicProfileAbsolutePathSynced");
        }
        return publicProfileAbsolutePathSynced;
    }

    public static void setPublicProfileAbsolutePathSynced(Context context, String publicProfileAbsolutePathSynced) {
        SessionPrefs.publicProfileAbsolutePathSynced = publicProfileAbsolutePathSynced;
        SharedPrefsHelper.putString(context, "publicProfileAbsolutePathSynced", publicProfileAbsolutePathSynced);
    }

    public static String getAnonymousProfileAbsolutePathSynced(Context context) {
        if(anonymousProfileAbsolutePathSynced == null) {
            return anonymousProfileAbsolutePathSynced = SharedPrefsHelper.getString(context, "anonymousProfileAbsolutePathSynced");
        }
        return anonymousProfileAbsolutePathSynced;
    }

    public static void setAnonymousProfileAbsolutePathSynced(Context context, String anonymousProfileAbsolutePathSynced) {
        SessionPrefs.anonymousProfileAbsolutePathSynced = anonymousProfileAbsolutePathSynced;
        SharedPrefsHelper.putString(context, "anonymousProfileAbsolutePathSynced", anonymousProfileAbsolutePathSynced);
    }

    public static Uri getAnonymousUriSynced(Context context) {
        if(anonymousUriSynced == null) {
            try {
                // A missing key makes Uri.parse throw on the null default, so null is returned and
                // not cached.
                return anonymousUriSynced = Uri.parse(SharedPrefsHelper.getStringWithDefault(context, "anonymousUriSynced", null));
            } catch(Exception e) {
                // ignore null parsing exception
            }
        }
        return anonymousUriSynced;
    }

    public static void setAnonymousUriSynced(Context context, Uri anonymousUriSynced) {
        SessionPrefs.anonymousUriSynced = anonymousUriSynced;
        // The Uri must not be null, because toString is called on it.
        SharedPrefsHelper.putString(context, "anonymousUriSynced", anonymousUriSynced.toString());
    }

    public static Uri getPublicUriSynced(Context context) {
        if(publicUriSynced == null) {
            try {
                return publicUriSynced = Uri.parse(SharedPrefsHelper.getStringWithDefault(context, "publicUriSynced", null));
            } catch(Exception e) {
                // ignore null parsing exception
            }
        }
        return publicUriSynced;
    }

    public static void setPublicUriSynced(Context context, Uri publicUriSynced) {
        SessionPrefs.publicUriSynced = publicUriSynced;
        SharedPrefsHelper.putString(context, "publicUriSynced", publicUriSynced.toString());
    }

    public static long getMaxLastUpdatedOn(Context context) {
        // Reads and writes go through the application context and return 0 when nothing was
        // stored.
        return SharedPrefsHelper.getLong(context.getApplicationContext(), "maxLastUpdatedOn");
    }

    public static void setMaxLastUpdatedOn(Context context, long timestamp) {
        SharedPrefsHelper.putLong(context.getApplicationContext(), "maxLastUpdatedOn", timestamp);
    }

    public static int getKeyboardHeight(Context context) {
        // Returns 0 until a height has been stored.
        return SharedPrefsHelper.getInt(context.getApplicationContext(), "keyboardHeight");
    }

    public static void setKeyboardHeight(Context context, int keyboardHeight) {
        SharedPrefsHelper.putInt(context.getApplicationContext(), "keyboardHeight", keyboardHeight);
    }

    /**
     * Defaults to false when never written, so a fresh install reports false until
     * setFirstRunQrShown(…, true) runs.
     */
    public static boolean isFirstRunQrShown(Context context) {
        return SharedPrefsHelper.getBoolean(context.getApplicationContext(), "userFirstTime");
    }

    /**
     * Writes to the same "userFirstTime" key that isFirstRunQrShown reads.
     */
    public static void setFirstRunQrShown(Context context, boolean shown) {
        SharedPrefsHelper.putBoolean(context.getApplicationContext(), "userFirstTime", shown);
    }
}
