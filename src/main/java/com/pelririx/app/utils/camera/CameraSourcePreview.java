/*
 * Starting the camera waits for two flags: startRequested, set by start, and surfaceAvailable, set
 * by the surface callbacks. Whichever comes second calls startIfReady, which starts the source on
 * the SurfaceView's holder and requests a new layout. onLayout sizes the single SurfaceView child
 * from the source's aspect ratio so it covers the whole view, centred, with the overflow outside
 * the bounds. stop clears the request and stops the camera; release also releases the source and
 * forgets it.
 */
package com.pelririx.app.utils.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview in a SurfaceView that fills this view without distortion (the
 * overflow is cropped). The camera starts once both start() was called and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    private boolean startRequested;
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                // The surface callback cannot pass errors to anyone, so a failed start is only
                // logged.
                try {
                    startIfReady();
                } catch (IOException | SecurityException e) {
                    Log.e(TAG, "Could not start the camera source", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The preview size is fixed when the camera starts; the layout crops it to fit.
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only records the loss; the camera keeps running until stop is called.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException, SecurityException {
        this.cameraSource = cameraSource;
        // A null source clears any pending request instead of starting.
        startRequested = cameraSource != null;
        startIfReady();
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        stop();
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            // Cleared before starting, so a recreated surface does not restart the camera unless
            // start is called again.
            startRequested = false;
            cameraSource.start(surfaceView.getHolder());
            // The aspect ratio is known only once the source has started, so the child is laid out
            // again.
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int childWidth = width;
        int childHeight = height;
        // Before the first start the ratio is 0, and the child fills the view exactly.
        float ratio = cameraSource != null ? cameraSource.getPreviewAspectRatio() : 0f;
        if (ratio > 0 && height > 0) {
            // Example: a 1080x1600 view with ratio 0.5625 has 0.675 > 0.5625, so childHeight
            // becomes round(1080 / 0.5625) = 1920 and childTop is (1600 - 1920) / 2 = -160,
            // cropping 160 px at top and bottom.
            if (width / (float) height > ratio) {
                childHeight = Math.round(width / ratio);
            } else {
                childWidth = Math.round(height * ratio);
            }
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        // Negative offsets centre the overflow on both sides.
        int childLeft = (width - childWidth) / 2;
        int childTop = (height - childHeight) / 2;
        surfaceView.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }
}
