package com.pelririx.app.model;

import com.pelririx.app.utils.DateUtils;

/**
 * One row of the chat view. The Type ordinal is the ListView view type, so SENT must stay 0 and
 * RECEIVED 1. MessageStatus names are stored and read back with valueOf.
 */
public class ChatMessage {
    private String message;
    private long timestamp;
    private Type type;
    private String chatId;
    private String chatCode;
    private MessageStatus messageStatus;

    public ChatMessage(String message, long timestamp, Type type) {
        this.message = message;
        this.timestamp = timestamp;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Time of day in 12-hour form; the date is shown separately by the chat view.
     */
    public String getFormattedTime() {
        return DateUtils.getFormattedTimeIn12Hr(Long.toString(timestamp));
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getChatCode() {
        return chatCode;
    }

    public void setChatCode(String chatCode) {
        this.chatCode = chatCode;
    }

    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    public enum Type {
        SENT,
        RECEIVED
    }

    public enum MessageStatus {
        PENDING,
        SENT,
        RECEIVED,
        SEEN,
        UNSEEN
    }
}
