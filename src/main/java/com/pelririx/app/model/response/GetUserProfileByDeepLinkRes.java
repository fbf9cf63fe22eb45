/*
 * Adds to the BaseRes envelope one nested profile with read-only name, status and image link.
 */
package com.pelririx.app.model.response;

/**
 * The profile behind a deep link, as the caller may see it.
 */
public class GetUserProfileByDeepLinkRes extends BaseRes {
    /**
     * Stays null unless filled, so check it, and isSuccess, before reading its fields.
     */
    private UserProfile userProfile;

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public static class UserProfile {
        private String name;
        private String status;
        private String profileImageLink;

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }

        public String getProfileImageLink() {
            return profileImageLink;
        }
    }
}
