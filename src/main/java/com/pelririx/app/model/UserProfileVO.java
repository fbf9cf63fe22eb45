/*
 * Holds one profile as a mutable bean for the edit and view screens, keeping the type as the
 * ProfileType enum rather than its numeric code or name string.
 */
package com.pelririx.app.model;

/**
 * A profile as edited or shown in the app. type may be null for another user's profile.
 */
public class UserProfileVO {
    private String user;
    private String name;
    private String status;
    private String profileImageLink;
    /**
     * Check for null before switching on it or calling name() or getType(), since each throws
     * NullPointerException on a null enum.
     */
    private ProfileType type;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProfileImageLink() {
        return profileImageLink;
    }

    public void setProfileImageLink(String profileImageLink) {
        this.profileImageLink = profileImageLink;
    }

    public ProfileType getType() {
        return type;
    }

    public void setType(ProfileType type) {
        this.type = type;
    }
}
