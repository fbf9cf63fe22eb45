// Small stand-in for Google Play services vision (com.google.android.gms:play-services-vision), which needs Google Play services and is not used here.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    /** The symbology, e.g. {@link #QR_CODE}. */
    public int format;
    /** The encoded text, exactly as stored in the code. */
    public String rawValue;
    /** The text to show the user. */
    public String displayValue;
}
