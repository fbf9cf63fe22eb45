/*
 * Keeps one Matrix that maps bitmap pixels to view coordinates. fitToFrame resets it to the
 * smallest scale that covers the square frame, and pan and zoom gestures then change it, each
 * followed by keepFrameCovered. getCroppedBitmap maps the frame back through the inverse matrix to
 * pick out bitmap pixels. Setting a bitmap or resizing the view resets any pan and zoom.
 */
package com.pelririx.app.utils.zoocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a bitmap behind a centred square crop frame. Dragging pans and pinching zooms, always
 * keeping the frame covered by the image; getCroppedBitmap() returns the framed part of the
 * bitmap at its own resolution.
 */
public class CropperView extends View {

    /**
     * Zoom can go up to 8 times the fitting scale.
     */
    private static final float MAX_ZOOM = 8f;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final ScaleGestureDetector scaleDetector;
    /**
     * The covering scale from the last fit, and the lower bound for zooming.
     */
    private float minScale = 1f;
    /**
     * The centre of the fingers at the last event; each move pans by the change from it.
     */
    private float lastFocusX;
    private float lastFocusY;

    public CropperView(Context context) {
        this(context, null);
    }

    public CropperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The area outside the frame is shaded with translucent black.
        shadePaint.setColor(Color.argb(160, 0, 0, 0));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitToFrame();
        invalidate();
    }

    /** The framed part of the bitmap; holds null while no bitmap is set. */
    public CroppedBitmap getCroppedBitmap() {
        if (bitmap == null) {
            return new CroppedBitmap(null);
        }
        Rect region;
        // Before layout the matrix is still the identity, because fitToFrame returned early, so
        // this takes the centred square that the fit will show.
        if (getWidth() == 0 || getHeight() == 0) {
            // Not laid out yet: the frame shows the centred square of the image.
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int left = (bitmap.getWidth() - side) / 2;
            int top = (bitmap.getHeight() - side) / 2;
            region = new Rect(left, top, left + side, top + side);
        } else {
            Matrix inverse = new Matrix();
            // For a 2000x1000 bitmap in a 500x500 view, the scale is 0.5 and the offset is -250,
            // so the frame (0,0,500,500) maps back to bitmap pixels (500,0,1500,1000).
            matrix.invert(inverse);
            RectF mapped = getFrame();
            inverse.mapRect(mapped);
            region = new Rect();
            mapped.round(region);
            // Clips rounding overshoot to the bitmap; with no overlap the result holds null.
            if (!region.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
                return new CroppedBitmap(null);
            }
        }
        return new CroppedBitmap(Bitmap.createBitmap(bitmap, region.left, region.top, region.width(), region.height()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits the image on every size change, which discards any pan and zoom.
        fitToFrame();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        RectF frame = getFrame();
        // Four strips around the frame shade everything except the frame itself.
        canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // The scale detector sees every event, and panning below also runs during a pinch as the
        // finger centre moves.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Pans by the movement of the centre of the fingers still down.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        if (count == 0) {
            return true;
        }
        float focusX = sumX / count;
        float focusY = sumY / count;
        // Only moves pan the image; other actions just record the new centre.
        if (action == MotionEvent.ACTION_MOVE) {
            matrix.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
            keepFrameCovered();
            invalidate();
        }
        lastFocusX = focusX;
        lastFocusY = focusY;
        return true;
    }

    private RectF getFrame() {
        // The frame side is the view's shorter side, centred: a 1080x1920 view gets a 1080 square
        // with its top at 420.
        float side = Math.min(getWidth(), getHeight());
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        return new RectF(left, top, left + side, top + side);
    }

    /** Scales the image to just cover the frame, centred. */
    private void fitToFrame() {
        matrix.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF frame = getFrame();
        // The larger ratio makes both bitmap sides at least as big as the frame.
        minScale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        matrix.setScale(minScale, minScale);
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * minScale / 2f,
                frame.centerY() - bitmap.getHeight() * minScale / 2f);
    }

    private void zoom(float factor, float focusX, float focusY) {
        float[] values = new float[9];
        matrix.getValues(values);
        // The matrix holds only a uniform scale and a translation, so MSCALE_X is the current
        // scale.
        float current = values[Matrix.MSCALE_X];
        // With a fitting scale of 0.5, the zoom is clamped to the range 0.5 to 4.
        float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, current * factor));
        matrix.postScale(target / current, target / current, focusX, focusY);
        keepFrameCovered();
        invalidate();
    }

    private void keepFrameCovered() {
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(image);
        RectF frame = getFrame();
        // Since the scale never drops below the fitting scale, the image is at least as large as
        // the frame, so on each axis at most one edge can fall inside the frame; the image shifts
        // by that gap.
        float dx = image.left > frame.left ? frame.left - image.left : image.right < frame.right ? frame.right - image.right : 0;
        float dy = image.top > frame.top ? frame.top - image.top : image.bottom < frame.bottom ? frame.bottom - image.bottom : 0;
        matrix.postTranslate(dx, dy);
    }

    /** Result of getCroppedBitmap(). */
    public static class CroppedBitmap {
        private final Bitmap bitmap;

        CroppedBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
