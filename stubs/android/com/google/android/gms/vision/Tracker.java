// Small stand-in for Google Play services vision (com.google.android.gms:play-services-vision), which needs Google Play services and is not used here.
package com.google.android.gms.vision;

/** Follows one detected item across frames; override the calls you need (the base ignores them, as in the library). */
public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
