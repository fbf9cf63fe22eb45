// Small stand-in for Google Play services vision (com.google.android.gms:play-services-vision), which needs Google Play services and is not used here.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

/** One image to run a detector on: camera bytes (NV21 and the like, luminance first) or a bitmap. */
public class Frame {

    private final Metadata metadata;
    private final ByteBuffer imageData;
    private final Bitmap bitmap;

    private Frame(Metadata metadata, ByteBuffer imageData, Bitmap bitmap) {
        this.metadata = metadata;
        this.imageData = imageData;
        this.bitmap = bitmap;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** width*height luminance bytes, row by row. */
    public ByteBuffer getGrayscaleImageData() {
        if (bitmap == null) {
            return imageData;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] gray = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            gray[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
        }
        return ByteBuffer.wrap(gray);
    }

    public static class Builder {
        private final Metadata metadata = new Metadata();
        private ByteBuffer imageData;
        private Bitmap bitmap;

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            // Only the buffer size is checked here and any format is accepted, while the library
            // rejects formats other than NV16, NV21 and YV12 with IllegalArgumentException.
            if (data == null || data.capacity() < width * height) {
                throw new IllegalArgumentException("image data smaller than " + width + "x" + height);
            }
            imageData = data;
            bitmap = null;
            metadata.width = width;
            metadata.height = height;
            metadata.format = format;
            return this;
        }

        public Builder setBitmap(Bitmap image) {
            bitmap = image;
            imageData = null;
            metadata.width = image.getWidth();
            metadata.height = image.getHeight();
            metadata.format = -1;
            return this;
        }

        public Builder setId(int id) {
            metadata.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            metadata.timestampMillis = timestampMillis;
            return this;
        }

        /** Quarter turns clockwise, 0..3. */
        public Builder setRotation(int rotation) {
            metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            if (imageData == null && bitmap == null) {
                throw new IllegalStateException("a frame needs image data or a bitmap");
            }
            return new Frame(metadata.copy(), imageData, bitmap);
        }
    }

    public static class Metadata {
        private int width;
        private int height;
        private int id;
        private long timestampMillis;
        private int rotation;
        private int format = -1;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getId() {
            return id;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        public int getRotation() {
            return rotation;
        }

        /** The ImageFormat of the image data; -1 for a bitmap. */
        public int getFormat() {
            return format;
        }

        Metadata copy() {
            Metadata m = new Metadata();
            m.width = width;
            m.height = height;
            m.id = id;
            m.timestampMillis = timestampMillis;
            m.rotation = rotation;
            m.format = format;
            return m;
        }
    }
}
