/*
 * Decodes a file in two passes, one for its size and one for its pixels, choosing a power-of-two
 * sample size from the bounds. It then scales the image down and rotates it upright in one matrix
 * step. A last round trip through compress gives the result the loss of the chosen format. The
 * fluent setters change the bounds, quality and format that compressToBitmap reads on each call.
 */
package com.pelririx.app.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Decodes an image file into a Bitmap that fits the maximum width and height (by default both
 * are the longer side of the screen), upright by its EXIF orientation, keeping the aspect ratio, and passed once through
 * the chosen format and quality.
 */
public class Compressor {

    private int maxWidth;
    private int maxHeight;
    /**
     * Passed to Bitmap.compress on a scale of 0 to 100; the PNG format ignores it.
     */
    private int quality = 80;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    public Compressor(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // On a 1080x1920 screen both bounds become 1920.
        maxWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        maxHeight = maxWidth;
    }

    public Compressor setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public Compressor setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public Compressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public Compressor setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
        return this;
    }

    public Bitmap compressToBitmap(File imageFile) throws IOException {
        String path = imageFile.getAbsolutePath();
        // The rotation is read first because it decides which bound applies to which stored side.
        int rotation = exifRotation(path);
        // The bounds apply to the upright image, so they swap for a stored image lying on its side.
        boolean sideways = rotation == 90 || rotation == 270;
        int boundWidth = sideways ? maxHeight : maxWidth;
        int boundHeight = sideways ? maxWidth : maxHeight;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A bounds-only decode returns no bitmap but fills in outWidth and outHeight; a size of
        // zero or less means the file could not be read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot decode image " + path);
        }
        options.inSampleSize = 1;
        // For a 4000x3000 file with 1920 bounds, halving gives 2000x1500, and 1500 is below 1920,
        // so the sample size stays 1 and the image is never decoded smaller than the bounds.
        while (options.outWidth / (options.inSampleSize * 2) >= boundWidth
                && options.outHeight / (options.inSampleSize * 2) >= boundHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + path);
        }

        // The scale is capped at 1, so the image only ever shrinks: 4000x3000 into 1920 bounds
        // gives min(0.48, 0.64) = 0.48, which makes 1920x1440.
        float scale = Math.min(1f, Math.min(boundWidth / (float) bitmap.getWidth(), boundHeight / (float) bitmap.getHeight()));
        if (scale < 1f || rotation != 0) {
            Matrix matrix = new Matrix();
            // The scale comes before the rotation, so the bounds already swapped above fit the
            // upright result.
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, quality, out);
        byte[] bytes = out.toByteArray();
        // If the compressed bytes cannot be decoded, the scaled and rotated bitmap is returned
        // without that loss.
        Bitmap compressed = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return compressed != null ? compressed : bitmap;
    }

    private static int exifRotation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flip and transpose orientations are treated as upright.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // No readable EXIF data (e.g. a PNG): the image is taken as stored.
            return 0;
        }
    }
}
