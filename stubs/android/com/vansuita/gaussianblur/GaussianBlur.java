// Small stand-in for the GaussianBlur library (com.github.jrvansuita:GaussianBlur), which is not served here.
package com.vansuita.gaussianblur;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/** Scales a bitmap down and blurs it (three box-blur passes, close to a Gaussian) into an ImageView. */
public class GaussianBlur {

    private static final int MAX_RADIUS = 25;
    private static final float MAX_SIZE = 800;

    private float size = MAX_SIZE;
    private int radius = MAX_RADIUS;

    private GaussianBlur() {
    }

    public static GaussianBlur with(Context context) {
        return new GaussianBlur();
    }

    /** Longest side, in pixels, of the bitmap that is blurred. */
    public GaussianBlur size(float size) {
        this.size = Math.max(1, Math.min(size, MAX_SIZE));
        return this;
    }

    public GaussianBlur radius(int radius) {
        this.radius = Math.max(0, Math.min(radius, MAX_RADIUS));
        return this;
    }

    public void put(Bitmap bitmap, ImageView imageView) {
        imageView.setImageBitmap(render(bitmap));
    }

    private Bitmap render(Bitmap source) {
        float scale = Math.min(1f, size / Math.max(source.getWidth(), source.getHeight()));
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        int passRadius = Math.max(1, radius / 3);
        for (int pass = 0; radius > 0 && pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, passRadius);
            boxBlur(buffer, pixels, h, w, passRadius);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * One running-sum box blur along rows of {@code in} (rows of length {@code w}, {@code h} rows);
     * written transposed into {@code out}, so calling it twice blurs both directions.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r) {
        int window = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                a += p >>> 24; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
                int add = in[row + Math.min(x + r + 1, w - 1)];
                int drop = in[row + Math.max(x - r, 0)];
                a += (add >>> 24) - (drop >>> 24);
                red += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                green += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                blue += (add & 0xff) - (drop & 0xff);
            }
        }
    }
}
