/*
 * Holds one entry of a chat list: the other party's chat id and display name, the last message's
 * text, time and status, a blocked flag and an unseen-message count. Identity rests on chatId
 * alone, so two instances that differ in text, status or count still compare equal and hash alike.
 */
package com.pelririx.app.model;

public class ChatVO {

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public int getUnSeenMessageCount() {
        return unSeenMessageCount;
    }

    public void setUnSeenMessageCount(int unSeenMessageCount) {
        this.unSeenMessageCount = unSeenMessageCount;
    }

    /**
     * chatId is the only field equals and hashCode read, so changing it while the object sits in a
     * hash-based collection changes its hash bucket.
     */
    private String chatId;
    private String displayName;
    private String lastChatText;
    private String lastChatTime;
    private boolean blocked;
    private int unSeenMessageCount = 0;
    private String lastMessageStatus;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLastChatText() {
        return lastChatText;
    }

    public void setLastChatText(String lastChatText) {
        this.lastChatText = lastChatText;
    }

    public String getLastChatTime() {
        return lastChatTime;
    }

    public void setLastChatTime(String lastChatTime) {
        this.lastChatTime = lastChatTime;
    }

    public String getLastMessageStatus() {
        return lastMessageStatus;
    }

    public void setLastMessageStatus(String lastMessageStatus) {
        this.lastMessageStatus = lastMessageStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rejects null and accepts subclasses, so equals(null) returns false before any
        // chatId is read.
        if (!(o instanceof ChatVO)) return false;

        ChatVO chatVO = (ChatVO) o;

        // Only chat ids are compared; a null chatId on this object throws NullPointerException,
        // while a null chatId on the other object just gives false.
        return getChatId().equals(chatVO.getChatId());

    }

    @Override
    public int hashCode() {
        // Hashes chatId alone to stay consistent with equals, and throws NullPointerException here
        // too when chatId is null.
        return getChatId().hashCode();
    }
}
