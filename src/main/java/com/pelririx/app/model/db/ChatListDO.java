/*
 * Stores one chat-list entry as a Sugar ORM row: who the chat is with, a blocked flag, the count
 * of unseen messages and a summary of the last message with its time and status. Apart from a
 * toString for logs, the class only holds values, and lookups by the CHAT_ID column derived from
 * chatId find the row of one thread.
 */
package com.pelririx.app.model.db;

import com.orm.SugarRecord;

/**
 * One row of the chat list. timestamp is epoch milliseconds as a decimal string and
 * lastMessageStatus a ChatMessage.MessageStatus name. Queried by CHAT_ID.
 */
public class ChatListDO extends SugarRecord {
    private String chatId;
    /**
     * Primitive, so a new row starts unblocked.
     */
    private boolean blocked;
    private String displayName;
    private String mobileNumber;
    /**
     * Primitive int starting at 0, so "no unseen messages" and "never counted" both read as 0.
     */
    private int unSeenMessageCount;
    /**
     * Text, not a number: ordering by it as strings puts "999" after "1000", so compare parsed
     * long values when the digit counts can differ.
     */
    private String timestamp;
    private String lastMessage;
    /**
     * Null on a new row until set, and MessageStatus.valueOf throws on null, so check before
     * converting.
     */
    private String lastMessageStatus;

    /**
     * Sugar ORM builds objects from rows through this no-argument constructor.
     */
    public ChatListDO() {
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public int getUnSeenMessageCount() {
        return unSeenMessageCount;
    }

    public void setUnSeenMessageCount(int unSeenMessageCount) {
        this.unSeenMessageCount = unSeenMessageCount;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageStatus() {
        return lastMessageStatus;
    }

    public void setLastMessageStatus(String lastMessageStatus) {
        this.lastMessageStatus = lastMessageStatus;
    }

    @Override
    public String toString() {
        return "ChatListDO{" +
                "chatId='" + chatId + '\'' +
                ", blocked=" + blocked +
                ", displayName='" + displayName + '\'' +
                ", mobileNumber='" + mobileNumber + '\'' +
                ", unSeenMessageCount=" + unSeenMessageCount +
                ", timestamp='" + timestamp + '\'' +
                ", lastMessage='" + lastMessage + '\'' +
                ", lastMessageStatus='" + lastMessageStatus + '\'' +
                '}';
    }
}
