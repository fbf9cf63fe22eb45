/*
 * UI event that carries an updated UserProfileVO together with its ProfileType. Both fields start
 * null until they are set, so a receiver should check them before use.
 */
package com.pelririx.app.model.event.ui;

import com.pelririx.app.model.ProfileType;
import com.pelririx.app.model.UserProfileVO;

public class ProfileUpdatedEvent {
    private UserProfileVO userProfileVO;
    private ProfileType profileType;
    public UserProfileVO getUserProfileVO() {
        return userProfileVO;
    }

    public void setUserProfileVO(UserProfileVO userProfileVO) {
        this.userProfileVO = userProfileVO;
    }

    public ProfileType getProfileType() {
        return profileType;
    }

    public void setProfileType(ProfileType profileType) {
        this.profileType = profileType;
    }
}
