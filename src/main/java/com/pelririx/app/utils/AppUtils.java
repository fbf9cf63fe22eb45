package com.pelririx.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelririx.app.prefs.SessionPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppUtils {

    private static final String TAG = "AppUtils";
    private static final int QR_CODE_SIZE = 512;

    /**
     * With showToast, an offline check also tells the user "No internet connection".
     */
    public static boolean isNetworkAvailable(Context context, boolean showToast) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();
        if (!available && showToast) {
            showToast("No internet connection", context);
        }
        return available;
    }

    /**
     * Safe from any thread: off the main thread the toast is posted to it.
     */
    public static void showToast(final String message, final Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Glide model for a server image: the url with the session's bearer token. A null or empty url
     * is returned as is, so Glide shows its placeholder. Glide scales to the target view, so width
     * and height are not sent.
     */
    public static Object getGlideUrl(String url, int width, int height, Context context) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        return new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Authorization", "Bearer " + SessionPrefs.getAuthToken(context))
                .build());
    }

    public static String getImageUrl(String fileId) {
        return URLFactory.getDocumentUrl(fileId);
    }

    public static byte[] getBitMapBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Writes the bitmap as JPEG to the FeedbackApp folder of external storage, where the camera
     * captures go, under fileName as given. Returns the file; when it cannot be written the error
     * is logged and the file does not exist.
     */
    public static File saveBitmapToExternalStorage(Bitmap bitmap, String fileName) {
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + "FeedbackApp");
        root.mkdirs();
        File file = new File(root, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            Logger.error(TAG, "Cannot save " + file + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return file;
    }

    /**
     * Black-on-white QR code of the text; null when the text is empty or cannot be encoded.
     */
    public static Bitmap generateQRCodeBitmap(String text) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);
        } catch (WriterException | IllegalArgumentException e) {
            Logger.error(TAG, "QR code not generated: " + e);
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * A blank value shows "<label> cannot be empty".
     */
    public static boolean isPlainTextValid(String value, String label, Context context) {
        if (TextUtils.isBlank(value)) {
            showToast(label + " cannot be empty", context);
            return false;
        }
        return true;
    }

    /**
     * The national number without country code: 10 to 15 digits, as the contact matching uses the
     * last 10 digits.
     */
    public static boolean isPhoneNumberValid(String number) {
        return number != null && number.matches("\\d{10,15}");
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens the keyboard for the focused field.
     */
    public static void showKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void playSendSound(Context context) {
        playTone(ToneGenerator.TONE_PROP_ACK, 150);
    }

    /**
     * The default notification sound.
     */
    public static void playReceiveSound(Context context) {
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "Receive sound not played: " + e);
        }
    }

    /**
     * Plays a tone on the notification stream and frees the generator afterwards. A device without
     * a free audio channel just stays silent.
     */
    static void playTone(int tone, final int durationMs) {
        final ToneGenerator generator;
        try {
            generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        } catch (RuntimeException e) {
            Logger.error(TAG, "Tone not played: " + e);
            return;
        }
        generator.startTone(tone, durationMs);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                generator.release();
            }
        }, durationMs + 100);
    }
}
