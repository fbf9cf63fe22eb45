// Small stand-in for Google Play services vision (com.google.android.gms:play-services-vision), which needs Google Play services and is not used here.
package com.google.android.gms.vision;

import android.util.SparseArray;

/** Finds items of type T in frames and hands them to its processor. */
public abstract class Detector<T> {

    private final Object lock = new Object();
    private Processor<T> processor;

    /** The items found in the frame, keyed by a tracking id. */
    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    /** Runs {@link #detect} and hands the result to the processor; does nothing while none is set. */
    public void receiveFrame(Frame frame) {
        synchronized (lock) {
            if (processor == null) {
                return;
            }
            SparseArray<T> items = detect(frame);
            processor.receiveDetections(new Detections<T>(items == null ? new SparseArray<T>() : items,
                    frame.getMetadata(), isOperational()));
        }
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (lock) {
            this.processor = processor;
        }
    }

    public void release() {
        synchronized (lock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;
        private final Frame.Metadata metadata;
        private final boolean operational;

        public Detections(SparseArray<T> items, Frame.Metadata metadata, boolean operational) {
            this.items = items;
            this.metadata = metadata;
            this.operational = operational;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }

        public Frame.Metadata getFrameMetadata() {
            return metadata;
        }

        public boolean detectorIsOperational() {
            return operational;
        }
    }
}
