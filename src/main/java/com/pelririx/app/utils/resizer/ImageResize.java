package com.pelririx.app.utils.resizer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Decodes an image file scaled to fit inside the given width and height, keeping its aspect ratio.
 */
public final class ImageResize {

    private ImageResize() {
    }

    /**
     * @param config pixel format of the result; null for ARGB_8888
     */
    public static Bitmap resize(File source, int width, int height, Bitmap.Config config) throws IOException {
        String path = source.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0 || width <= 0 || height <= 0) {
            throw new IOException("Cannot resize " + path + " to " + width + "x" + height);
        }
        // Decodes at the largest power-of-two reduction that still covers the target size.
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config != null ? config : Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            throw new IOException("Cannot decode " + path);
        }
        float scale = Math.min(width / (float) decoded.getWidth(), height / (float) decoded.getHeight());
        int targetWidth = Math.max(1, Math.round(decoded.getWidth() * scale));
        int targetHeight = Math.max(1, Math.round(decoded.getHeight() * scale));
        if (targetWidth == decoded.getWidth() && targetHeight == decoded.getHeight()) {
            return decoded;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }
}
