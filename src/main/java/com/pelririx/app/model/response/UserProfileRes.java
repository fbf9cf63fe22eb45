/*
 * Carries the user's profiles and settings in three mutable classes. The outer response holds a
 * list of UserProfile entries and one UserSettings object, each reached through plain getters and
 * setters. Profiles and settings keep their enum-like values as strings, so no check on them
 * happens in this file.
 */
package com.pelririx.app.model.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's profiles (anonymous first, then public once set) and settings.
 */
public class UserProfileRes extends BaseRes {
    /**
     * Starts as an empty list, so getUserProfiles gives an empty list rather than null until
     * setUserProfiles replaces it, which may also set null.
     */
    private List<UserProfile> userProfiles = new ArrayList<>();
    /**
     * Null until setUserSettings is called.
     */
    private UserSettings userSettings;

    public List<UserProfile> getUserProfiles() {
        return userProfiles;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getUserProfiles.
     */
    public void setUserProfiles(List<UserProfile> userProfiles) {
        this.userProfiles = userProfiles;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * type is a ProfileType name.
     */
    public static class UserProfile {
        private String name;
        private String status;
        private String profileImageLink;
        private String user;
        private String type;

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

        /**
         * user and type have setters but no getters, so nothing in this file reads them back.
         */
        public void setUser(String user) {
            this.user = user;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Visibility values are ProfileManager.ProfileVisibility names; defaultPostProfileType is a
     * ProfileType name.
     */
    public static class UserSettings {
        /**
         * Held as a raw string; setDefaultPostProfileType accepts any value, including null.
         */
        private String defaultPostProfileType;
        private String lastSeenVisibility;
        private String publicPostVisibility;
        private String statusVisibility;

        public String getDefaultPostProfileType() {
            return defaultPostProfileType;
        }

        public void setDefaultPostProfileType(String defaultPostProfileType) {
            this.defaultPostProfileType = defaultPostProfileType;
        }

        public String getLastSeenVisibility() {
            return lastSeenVisibility;
        }

        /**
         * Each visibility setter stores the string as given, with no check against the visibility
         * names.
         */
        public void setLastSeenVisibility(String lastSeenVisibility) {
            this.lastSeenVisibility = lastSeenVisibility;
        }

        public String getPublicPostVisibility() {
            return publicPostVisibility;
        }

        public void setPublicPostVisibility(String publicPostVisibility) {
            this.publicPostVisibility = publicPostVisibility;
        }

        public String getStatusVisibility() {
            return statusVisibility;
        }

        public void setStatusVisibility(String statusVisibility) {
            this.statusVisibility = statusVisibility;
        }
    }
}
