package com.pelririx.app.model.response;

/**
 * The user's current QR code text.
 */
public class GenerateBarcodeRes extends BaseRes {
    private String barcode;

    public String getBarcode() {
        return barcode;
    }
}
