package com.pelririx.app.utils.camera;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Told about each barcode that newly appears in the camera frames, on the main thread.
 */
public interface BarcodeDetectionListener {
    void onBarcodeDetected(Barcode barcode);
}
