/*
 * The vision MultiProcessor calls create for each barcode it starts tracking. The returned tracker
 * overrides only onNewItem, so the listener hears of each tracked barcode once, when it first
 * appears, not on updates or loss. Detection runs off the main thread, so each report is posted to
 * the main looper through one handler shared by all trackers.
 */
package com.pelririx.app.utils.camera;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Gives every barcode the detector starts tracking a Tracker that hands it to the listener on the
 * main thread.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final BarcodeDetectionListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BarcodeTrackerFactory(BarcodeDetectionListener listener) {
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(int id, final Barcode item) {
                // The barcode is captured as a final field and delivered later on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBarcodeDetected(item);
                    }
                });
            }
        };
    }
}
