package com.pelririx.app.qr;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelririx.app.R;
import com.pelririx.app.TestApp;
import com.pelririx.app.TestBackend;
import com.pelririx.app.activity.HomeActivity;
import com.pelririx.app.activity.WelcomeActivity;
import com.pelririx.app.prefs.SessionPrefs;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** A signed-in user's app started from the launcher, the phone's gallery, and QR images read with ZXing. */
final class QrApp extends TestApp {

    QrApp() {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // as on a phone: bytes that are no image (e.g. an empty stored picture) decode to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // the system's share sheet
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    /** Launcher to HomeActivity, as a phone starts the app. */
    HomeActivity startHome() {
        start(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        idle(1100);
        return start(HomeActivity.class, next(HomeActivity.class));
    }

    /** The activity started and the main looper run for 100 ms; the services it starts are not run here. */
    @Override
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = build(type, intent).get();
        idle(100);
        return activity;
    }

    /** The next started activity of this type, any for null (others on the way are skipped), or null. */
    @Override
    public Intent next(Class<? extends Activity> type) {
        return type == null ? shadowOf(app).getNextStartedActivity() : super.next(type);
    }

    @Override
    public void waitFor(Callable<Boolean> condition) throws Exception {
        TestBackend.waitFor(condition);
    }

    @Override
    public void idle(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    void close() {
        destroyAll();
        SessionPrefs.setLoggedIn(false, app);
    }

    /** The text of the QR code an image view shows, or null. */
    static String shown(Activity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_code_preview)).getDrawable();
        return drawable == null ? null : read(drawable.getBitmap());
    }

    /** The text of the QR code in the bitmap, or null. */
    static String read(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    /** The QR code of the text as a size x size module matrix, quiet zone included. */
    static BitMatrix matrix(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** A picture in the phone's gallery: the QR code of the text, or a blank page for null. */
    Uri galleryImage(String text) throws Exception {
        BitMatrix matrix = text == null ? null : matrix(text, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                bitmap.setPixel(x, y, matrix != null && matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    /** The phone's media store, as far as pictures go: each inserted picture is kept in memory. */
    public static final class Gallery extends ContentProvider {
        private final AtomicInteger ids = new AtomicInteger();
        private final Map<Uri, ByteArrayOutputStream> pictures = new ConcurrentHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            final Uri picture = ContentUris.withAppendedId(uri, ids.incrementAndGet());
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            resolver.registerOutputStreamSupplier(picture, () -> {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                pictures.put(picture, bytes);
                return bytes;
            });
            resolver.registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(pictures.get(picture).toByteArray()));
            return picture;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return pictures.containsKey(uri) ? 1 : 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return pictures.remove(uri) != null ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }
    }
}
