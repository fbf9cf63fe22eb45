/*
 * Response listing active contacts on top of BaseRes. SyncActivatedUsersService parses it from
 * JSON and saves each entry as a registered contact, using its user id, chat thread id and blocked
 * flag.
 */
package com.pelririx.app.model.response;

import java.util.List;

public class ActivatedUsersRes extends BaseRes {

    private List<ActiveContactDTO> activeContacts;

    public List<ActiveContactDTO> getActiveContacts() {
        return activeContacts;
    }

    public void setActiveContacts(List<ActiveContactDTO> activeContacts) {
        this.activeContacts = activeContacts;
    }

    /**
     * One active contact. It is static so it can be built without an outer ActivatedUsersRes, as a
     * JSON mapper needs.
     */
    public static class ActiveContactDTO {

        /**
         * The sync service takes the last 10 characters of this id as its local lookup key, so the
         * id must be at least 10 characters long.
         */
        private String userId;
        private String chatThreadId;
        private boolean blocked;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getChatThreadId() {
            return chatThreadId;
        }

        public void setChatThreadId(String chatThreadId) {
            this.chatThreadId = chatThreadId;
        }

        public boolean isBlocked() {
            return blocked;
        }

        public void setBlocked(boolean blocked) {
            this.blocked = blocked;
        }
    }

}
