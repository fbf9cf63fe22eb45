package com.pelririx.app.utils.cropper;

import android.content.Intent;
import android.net.Uri;

/**
 * Reads a crop handed back by an activity (request code 203): the cropped image's Uri is the
 * result Intent's data.
 */
public final class CropImage {

    private CropImage() {
    }

    /** Never null; without a result Intent the crop holds neither Uri nor Bitmap. */
    public static ActivityResult getActivityResult(Intent data) {
        return new ActivityResult(data != null ? data.getData() : null);
    }

    public static class ActivityResult extends CropImageView.CropResult {
        public ActivityResult(Uri uri) {
            super(uri, null);
        }
    }
}
