/*
 * The Builder fills facing, focus, flash and fps into a new instance. start opens the first camera
 * with that facing and configures preview size, fps range, rotation, focus and flash. It then
 * attaches the surface and starts a FrameFeeder thread. That thread receives NV21 buffers through
 * the preview callback and passes them to the detector. cameraLock guards camera, frameFeeder and
 * previewAspectRatio across start, stop, setFlashMode, takePicture and the picture callback. stop
 * undoes start and may be followed by another start; release also releases the detector.
 */
package com.pelririx.app.utils.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs a camera (android.hardware.Camera) preview on a surface and feeds the preview frames (NV21)
 * to a vision Detector on a background thread; also switches the flash and takes JPEG pictures.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";
    /**
     * configure picks the supported preview size nearest to this target, measured by the summed
     * width and height difference.
     */
    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        /** Gets the JPEG data of the picture, on the main thread. */
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            // Checked before construction, so a Builder always holds a usable instance.
            if (context == null || detector == null) {
                throw new IllegalArgumentException("A context and a detector are required");
            }
            cameraSource = new CameraSource(context, detector);
        }

        /** 0 for the back camera, 1 for the front one (Camera.CameraInfo.CAMERA_FACING_*). */
        public Builder setFacing(int facing) {
            if (facing != Camera.CameraInfo.CAMERA_FACING_BACK && facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera facing: " + facing);
            }
            cameraSource.facing = facing;
            return this;
        }

        /** A Camera.Parameters.FOCUS_MODE_* value, or null for the camera's default. */
        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        /** A Camera.Parameters.FLASH_MODE_* value, or null for the camera's default. */
        public Builder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            // Zero and negative rates are rejected; configure multiplies the rate by 1000 to match
            // the camera's fps range units.
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            cameraSource.requestedFps = fps;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    private final Context context;
    private final Detector<?> detector;
    /**
     * Guards camera, frameFeeder and previewAspectRatio; the picture callback also takes it before
     * restarting the preview.
     */
    private final Object cameraLock = new Object();
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Null focus and flash modes leave the camera's own defaults in place.
     */
    private String focusMode;
    private String flashMode;
    private float requestedFps = 30f;
    private Camera camera;
    private FrameFeeder frameFeeder;
    /**
     * Set by configure, stays 0 until the first start, and is not reset by stop.
     */
    private float previewAspectRatio;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /** Opens the camera and starts the preview on the surface; does nothing when already started. */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            // A second start while running is ignored, even with a different surface holder.
            if (camera != null) {
                return;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Throws IOException when no camera has the requested facing; this happens before
            // opening, so there is nothing to clean up.
            int cameraId = findCamera(info);
            try {
                // Camera.open throws RuntimeException when the camera cannot be opened, for
                // example while it is in use; that is rethrown as IOException.
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new IOException("Cannot open camera " + cameraId, e);
            }
            try {
                Camera.Size previewSize = configure(camera, info);
                camera.setPreviewDisplay(holder);
                // Rotation is passed in quarter turns, e.g. 270 degrees becomes 3, the unit
                // Frame.Builder.setRotation takes.
                frameFeeder = new FrameFeeder(camera, previewSize.width, previewSize.height, frameRotation(info) / 90);
                // In buffer mode, frames are delivered only into buffers handed over with
                // addCallbackBuffer; when none is free, the camera drops the frame.
                camera.setPreviewCallbackWithBuffer(frameFeeder);
                // NV21 uses 12 bits per pixel, so 1280x720 needs 1280*720*12/8 = 1,382,400 bytes.
                int bufferSize = (int) Math.ceil(previewSize.width * previewSize.height
                        * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0);
                // Three buffers let one wait in the feeder and one be in the detector while the
                // camera fills the third.
                for (int i = 0; i < 3; i++) {
                    camera.addCallbackBuffer(new byte[bufferSize]);
                }
                camera.startPreview();
                frameFeeder.start();
            } catch (IOException | RuntimeException e) {
                // Undoes whatever was set up: the camera is open here, and frameFeeder may still
                // be null. The lock is reentrant, so stop can take it on this thread.
                stop();
                throw e instanceof IOException ? (IOException) e : new IOException("Cannot start camera preview", e);
            }
        }
    }

    /** Stops the preview and frees the camera; start() may be called again. */
    public void stop() {
        synchronized (cameraLock) {
            // The feeder is finished before the camera is released, so its thread no longer hands
            // buffers back to that camera.
            if (frameFeeder != null) {
                frameFeeder.finish();
                frameFeeder = null;
            }
            if (camera != null) {
                // Detaching the callback first stops frames from reaching the feeder that was just
                // finished.
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.w(TAG, "Could not detach the preview surface", e);
                }
                camera.release();
                // Cleared so a later start opens a camera again.
                camera = null;
            }
        }
    }

    /** Stops the camera and releases the detector, for when the source is no longer needed. */
    public void release() {
        stop();
        // Runs after stop has joined the feeder thread, so no detector call is in progress.
        detector.release();
    }

    /**
     * Sets a Camera.Parameters.FLASH_MODE_* value (e.g. torch on or off) on the running camera and
     * keeps it for later starts; false when the running camera doesn't support it.
     */
    public boolean setFlashMode(String mode) {
        synchronized (cameraLock) {
            // Kept even when the camera is not running or lacks the mode; configure applies it on
            // the next start if supported.
            flashMode = mode;
            if (camera == null || mode == null) {
                return false;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!isSupported(parameters.getSupportedFlashModes(), mode)) {
                return false;
            }
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return true;
        }
    }

    /** Takes a JPEG picture and restarts the preview afterwards; does nothing while not started. */
    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            // The adapter is built only when the caller supplied a shutter callback.
            Camera.ShutterCallback cameraShutter = shutter == null ? null : new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    shutter.onShutter();
                }
            };
            // No raw-data callback; only the JPEG one.
            camera.takePicture(cameraShutter, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera takenWith) {
                    if (jpeg != null) {
                        jpeg.onPictureTaken(data);
                    }
                    synchronized (cameraLock) {
                        // The preview stops after a picture. It is restarted only if the camera
                        // that took it is still the open one; after stop, or stop and a new start,
                        // the restart is skipped.
                        if (camera == takenWith) {
                            camera.startPreview();
                        }
                    }
                }
            });
        }
    }

    /** Width / height of the preview as shown on the screen; 0 before the first start. */
    float getPreviewAspectRatio() {
        synchronized (cameraLock) {
            return previewAspectRatio;
        }
    }

    /**
     * Fills info for the chosen camera, which configure and frameRotation use later; the first
     * camera with the requested facing wins.
     */
    private int findCamera(Camera.CameraInfo info) throws IOException {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        throw new IOException("No camera with facing " + facing);
    }

    /** Degrees the camera image must turn clockwise to be upright on the screen. */
    private int frameRotation(Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns 0 to 3 for the four quarter turns, so multiplying by 90 gives
        // degrees.
        int displayDegrees = windowManager.getDefaultDisplay().getRotation() * 90;
        // Example: a back camera with orientation 90 and the display turned to 90 gives (90 - 90 +
        // 360) % 360 = 0; a front camera with orientation 270 and display 0 gives 270.
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + displayDegrees) % 360
                : (info.orientation - displayDegrees + 360) % 360;
    }

    private Camera.Size configure(Camera camera, Camera.CameraInfo info) {
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size previewSize = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Starts from the current size and replaces it only on a strictly smaller
                // distance. Example: 1920x1080 scores 640+360 = 1000 and 1280x960 scores 0+240 =
                // 240, so 1280x960 wins.
                if (Math.abs(size.width - PREVIEW_WIDTH) + Math.abs(size.height - PREVIEW_HEIGHT)
                        < Math.abs(previewSize.width - PREVIEW_WIDTH) + Math.abs(previewSize.height - PREVIEW_HEIGHT)) {
                    previewSize = size;
                }
            }
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null && !fpsRanges.isEmpty()) {
            // Fps ranges are in thousandths, so 30 fps becomes 30000; [15000, 30000] scores 15000
            // and [30000, 30000] scores 0, which is chosen.
            int target = (int) (requestedFps * 1000);
            int[] best = fpsRanges.get(0);
            for (int[] range : fpsRanges) {
                if (Math.abs(target - range[0]) + Math.abs(target - range[1]) < Math.abs(target - best[0]) + Math.abs(target - best[1])) {
                    best = range;
                }
            }
            parameters.setPreviewFpsRange(best[0], best[1]);
        }

        int rotation = frameRotation(info);
        // The front camera's preview is mirrored, so the display turns the other way.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - rotation) % 360 : rotation);
        // Sets the rotation the camera applies to captured JPEG pictures.
        parameters.setRotation(rotation);
        boolean sideways = rotation == 90 || rotation == 270;
        // On a sideways rotation, width and height swap: a 1280x720 preview turned 90 degrees
        // gives 720/1280 = 0.5625.
        previewAspectRatio = sideways ? previewSize.height / (float) previewSize.width : previewSize.width / (float) previewSize.height;

        // Modes the camera does not list are skipped without error.
        if (focusMode != null && isSupported(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && isSupported(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
        return previewSize;
    }

    private static boolean isSupported(List<String> supported, String mode) {
        // A null list means the camera reports no support for the feature.
        return supported != null && supported.contains(mode);
    }

    /**
     * Hands the newest preview frame to the detector on its own thread; a frame that arrives while
     * another waits replaces it. Buffers go back to the camera when done with.
     */
    private class FrameFeeder extends Thread implements Camera.PreviewCallback {
        private final Camera frameCamera;
        private final int width;
        private final int height;
        private final int rotation;
        /**
         * Frame timestamps count from the feeder's creation.
         */
        private final long startMillis = SystemClock.elapsedRealtime();
        /**
         * At most one frame waits; guarded by this object's monitor, which the preview callback
         * and the feeder thread share.
         */
        private byte[] pending;
        private boolean active = true;
        /**
         * Only the first detector failure is logged, so a detector that fails every frame does not
         * flood the log.
         */
        private boolean failureLogged;
        private int frameId;

        FrameFeeder(Camera camera, int width, int height, int rotation) {
            super("CameraSource frames");
            this.frameCamera = camera;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        @Override
        public synchronized void onPreviewFrame(byte[] data, Camera camera) {
            // An older frame still waiting goes back to the camera unprocessed, so the detector
            // always gets the newest one.
            if (pending != null) {
                frameCamera.addCallbackBuffer(pending);
            }
            pending = data;
            notifyAll();
        }

        void finish() {
            synchronized (this) {
                // Setting active false under the monitor makes run exit at its next check,
                // including from wait.
                active = false;
                notifyAll();
            }
            try {
                // Waits for a detector call in progress to end. stop calls this while holding
                // cameraLock, and run never takes cameraLock, so the wait cannot deadlock.
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (this) {
                    // The loop re-checks after every wake-up, so a spurious wake-up is harmless.
                    while (active && pending == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // A frame still pending when the feeder finishes is dropped.
                    if (!active) {
                        return;
                    }
                    // The frame is taken and cleared under the lock; onPreviewFrame may then store
                    // a new one while the detector runs.
                    data = pending;
                    pending = null;
                }
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(SystemClock.elapsedRealtime() - startMillis)
                        .setRotation(rotation)
                        .build();
                try {
                    detector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    if (!failureLogged) {
                        failureLogged = true;
                        Log.w(TAG, "The detector failed on a frame", e);
                    }
                } finally {
                    synchronized (this) {
                        // After finish, the buffer is not handed back, since the camera may be
                        // about to be released.
                        if (active) {
                            frameCamera.addCallbackBuffer(data);
                        }
                    }
                }
            }
        }
    }
}
