package com.pelririx.app.utils.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.pelririx.app.utils.zoocrop.CropperView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Square cropper for a picture given by Uri: the image is loaded in the background, panned and
 * zoomed under the frame, and the framed part is scaled to the requested size in the background.
 */
public class CropImageView extends CropperView {

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        onSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    /** Decodes the image off the main thread, no larger than needed for the screen, then shows it. */
    public void setImageUriAsync(final Uri uri) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    decode(uri, options);
                    options.inSampleSize = 1;
                    while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
                        options.inSampleSize *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = decode(uri, options);
                    if (bitmap == null) {
                        throw new IOException("Cannot decode image " + uri);
                    }
                    return bitmap;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                Exception error = result instanceof Exception ? (Exception) result : null;
                if (error == null) {
                    setImageBitmap((Bitmap) result);
                }
                if (onSetImageUriCompleteListener != null) {
                    onSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        if (uri == null) {
            throw new IOException("No image uri");
        }
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Scales the framed part of the image to reqWidth x reqHeight off the main thread and hands it
     * to the OnCropImageCompleteListener; the result's bitmap is null when no image is shown.
     */
    public void getCroppedImageAsync(final int reqWidth, final int reqHeight) {
        final Bitmap cropped = getCroppedBitmap().getBitmap();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return cropped == null ? null : Bitmap.createScaledBitmap(cropped, reqWidth, reqHeight, true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (onCropImageCompleteListener != null) {
                    onCropImageCompleteListener.onCropImageComplete(CropImageView.this, new CropResult(null, bitmap));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A crop: the Uri of a saved cropped image, or the cropped Bitmap (either may be null). */
    public static class CropResult {
        private final Uri uri;
        private final Bitmap bitmap;

        public CropResult(Uri uri, Bitmap bitmap) {
            this.uri = uri;
            this.bitmap = bitmap;
        }

        public Uri getUri() {
            return uri;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
