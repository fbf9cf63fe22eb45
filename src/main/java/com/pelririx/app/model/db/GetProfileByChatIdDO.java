/*
 * Caches, as a Sugar ORM row, the profile of the other member of a chat thread, and the same class
 * serves as the event posted after a fetch, so one instance can be saved and handed to listeners
 * alike. Its fields are plain strings with getters, setters and a toString for logs.
 */
package com.pelririx.app.model.db;

import com.orm.SugarRecord;

/**
 * The other member's profile for one chat thread, as the server reports it. Also posted on the
 * bus after a fetch. Queried by CHAT_ID.
 */
public class GetProfileByChatIdDO extends SugarRecord {
    private String chatId;
    private String displayName;
    private String status;
    /**
     * Null until set, so code loading the image from it has to handle a missing link.
     */
    private String profileImageLink;

    /**
     * Sugar ORM creates objects from rows through this no-argument constructor.
     */
    public GetProfileByChatIdDO() {
    }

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

    @Override
    public String toString() {
        return "GetProfileByChatIdDO{" +
                "chatId='" + chatId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", status='" + status + '\'' +
                ", profileImageLink='" + profileImageLink + '\'' +
                '}';
    }
}
