package com.pelririx.app.model.request;

/**
 * Body of a profile update. type is a ProfileType name; profileImageLink is left null when the
 * image did not change.
 */
public class UpdateUserProfileReq {
    private UserProfile userProfile;

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public static class UserProfile {
        private String name;
        private String status;
        private String user;
        private String type;
        private String profileImageLink;

        public void setName(String name) {
            this.name = name;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setProfileImageLink(String profileImageLink) {
            this.profileImageLink = profileImageLink;
        }
    }
}
