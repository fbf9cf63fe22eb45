package com.pelririx.app.model;

import com.pelririx.app.utils.cropper.CropImageView;

/**
 * A crop result together with the profile type it was made for.
 */
public class CropImageVO {
    private ProfileType profileType;
    private CropImageView.CropResult cropResult;

    public ProfileType getProfileType() {
        return profileType;
    }

    public void setProfileType(ProfileType profileType) {
        this.profileType = profileType;
    }

    public CropImageView.CropResult getCropResult() {
        return cropResult;
    }

    public void setCropResult(CropImageView.CropResult cropResult) {
        this.cropResult = cropResult;
    }
}
