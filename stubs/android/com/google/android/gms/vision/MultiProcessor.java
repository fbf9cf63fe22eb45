// Small stand-in for Google Play services vision (com.google.android.gms:play-services-vision), which needs Google Play services and is not used here.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Gives every newly seen item id its own {@link Tracker} from the factory; an id missing for more
 * than three frames in a row is done.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {

    /**
     * This is fixed at three here, while the library's Builder lets setMaxGapFrames change it,
     * with three as the default.
     */
    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> factory;
    private final SparseArray<Tracked<T>> tracked = new SparseArray<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracked<T> entry = tracked.get(id);
            if (entry == null) {
                entry = new Tracked<>(factory.create(item));
                tracked.put(id, entry);
                entry.tracker.onNewItem(id, item);
            }
            entry.missedFrames = 0;
            entry.tracker.onUpdate(detections, item);
        }
        for (int i = tracked.size() - 1; i >= 0; i--) {
            if (items.indexOfKey(tracked.keyAt(i)) >= 0) {
                continue;
            }
            Tracked<T> entry = tracked.valueAt(i);
            if (++entry.missedFrames > MAX_GAP_FRAMES) {
                entry.tracker.onDone();
                tracked.removeAt(i);
            } else {
                entry.tracker.onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < tracked.size(); i++) {
            tracked.valueAt(i).tracker.onDone();
        }
        tracked.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }

    private static final class Tracked<T> {
        final Tracker<T> tracker;
        int missedFrames;

        Tracked(Tracker<T> tracker) {
            this.tracker = tracker;
        }
    }
}
