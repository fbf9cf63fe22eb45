/*
 * Response on top of BaseRes that lists, for each chat thread code, the time its profile was last
 * updated. This list lets a client work out which contact profiles need fetching again.
 */
package com.pelririx.app.model.response;

import java.util.List;

public class SyncUpdatedUserProfilesResponse extends BaseRes {

    private List<UserProfilesUpdatedDTO> userProfilesUpdated;

    public List<UserProfilesUpdatedDTO> getUserProfilesUpdated() {
        return userProfilesUpdated;
    }

    public void setUserProfilesUpdated(List<UserProfilesUpdatedDTO> userProfilesUpdated) {
        this.userProfilesUpdated = userProfilesUpdated;
    }

    public static class UserProfilesUpdatedDTO {
        private String chatThreadCode;
        /**
         * Kept as a long with a default of 0. Its unit is not fixed in this class.
         */
        private long lastProfileUpdatedTime;

        public String getChatThreadCode() {
            return chatThreadCode;
        }

        public void setChatThreadCode(String chatThreadCode) {
            this.chatThreadCode = chatThreadCode;
        }

        public long getLastProfileUpdatedTime() {
            return lastProfileUpdatedTime;
        }

        public void setLastProfileUpdatedTime(long lastProfileUpdatedTime) {
            this.lastProfileUpdatedTime = lastProfileUpdatedTime;
        }
    }
}
