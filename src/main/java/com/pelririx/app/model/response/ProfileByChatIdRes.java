/*
 * Profile details for one chat thread, wrapped in a nested ChatThreadDetailsDTO. Unlike most
 * responses in this package it does not extend BaseRes, so it has no shared error fields.
 * ContactsProfileSyncService requests one of these for each queued chat id.
 */
package com.pelririx.app.model.response;

public class ProfileByChatIdRes {
    private ChatThreadDetailsDTO chatThreadDetails;

    public ChatThreadDetailsDTO getChatThreadDetails() {
        return chatThreadDetails;
    }

    public void setChatThreadDetails(ChatThreadDetailsDTO chatThreadDetails) {
        this.chatThreadDetails = chatThreadDetails;
    }

    /**
     * Holds a chat id with a display name, a profile image link and a status text. All of them are
     * plain strings that start null.
     */
    public static class ChatThreadDetailsDTO {

        private String chatId;
        private String displayName;
        private String profileImageLink;
        private String status;

        public String getChatId() {
            return chatId;
        }

        public void setChatId(String chatId) {
            this.chatId = chatId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getProfileImageLink() {
            return profileImageLink;
        }

        public void setProfileImageLink(String profileImageLink) {
            this.profileImageLink = profileImageLink;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

    }
}
