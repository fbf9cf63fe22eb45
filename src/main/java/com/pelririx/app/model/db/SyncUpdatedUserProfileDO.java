/*
 * A Sugar ORM record that pairs a chat id with a last profile-update time and a profile-updated
 * flag; SugarRecord supplies the row id and the save and query calls.
 */
package com.pelririx.app.model.db;

import com.orm.SugarRecord;

public class SyncUpdatedUserProfileDO extends SugarRecord {
    private String chatId;
    /**
     * Starts at 0, so a freshly built record has time 0 while its flag is already true.
     */
    private long lastProfileUpdatedTime=0;
    // Initial value is true
    private boolean isProfileUpdated=true;

    public boolean isProfileUpdated() {
        return isProfileUpdated;
    }

    /**
     * The setter drops the is prefix of the field name but writes that same field directly.
     */
    public void setProfileUpdated(boolean profileUpdated) {
        isProfileUpdated = profileUpdated;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public long getLastProfileUpdatedTime() {
        return lastProfileUpdatedTime;
    }

    public void setLastProfileUpdatedTime(long lastProfileUpdatedTime) {
        this.lastProfileUpdatedTime = lastProfileUpdatedTime;
    }

    @Override
    public String toString() {
        // Prints chatId, the update time and the flag together.
        return "SyncUpdatedUserProfileDO{" +
                "chatId='" + chatId + '\'' +
                ", lastProfileUpdatedTime=" + lastProfileUpdatedTime +
                ", isProfileUpdated=" + isProfileUpdated +
                '}';
    }
}
