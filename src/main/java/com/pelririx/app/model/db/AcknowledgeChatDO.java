/*
 * Maps one chat message to a table through Sugar ORM's SugarRecord, which derives the upper-case
 * column names from the field names. The class only moves values in and out, and rows are read and
 * written through the methods SugarRecord supplies.
 */
package com.pelririx.app.model.db;

import com.orm.SugarRecord;

/**
 * A stored chat message. sent is null for a message from the other side; time is epoch
 * milliseconds as a decimal string; messageCodeStatus is a ChatMessage.MessageStatus name.
 * Columns: CHAT_ID, CODE, DISPLAY_NAME, MESSAGE_CODE_STATUS, TEXT, TIME, SENT.
 */
public class AcknowledgeChatDO extends SugarRecord {
    private String chatId;
    private String code;
    private String displayName;
    /**
     * Stored as a name string, not an ordinal; MessageStatus.valueOf throws on a null or unknown
     * name, so check before converting.
     */
    private String messageCodeStatus;
    private String text;
    /**
     * Text, so compare after parsing: as strings "999" sorts after "1000".
     */
    private String time;
    /**
     * Boxed so the null that marks a message from the other side can be stored; unboxing null
     * throws, so test with Boolean.TRUE.equals(sent).
     */
    private Boolean sent;

    /**
     * Sugar ORM creates objects through this no-argument constructor when it reads rows back, so
     * it has to stay.
     */
    public AcknowledgeChatDO() {
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMessageCodeStatus() {
        return messageCodeStatus;
    }

    public void setMessageCodeStatus(String messageCodeStatus) {
        this.messageCodeStatus = messageCodeStatus;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Boolean getSent() {
        return sent;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    @Override
    public String toString() {
        return "AcknowledgeChatDO{" +
                "chatId='" + chatId + '\'' +
                ", code='" + code + '\'' +
                ", displayName='" + displayName + '\'' +
                ", messageCodeStatus='" + messageCodeStatus + '\'' +
                ", text='" + text + '\'' +
                ", time='" + time + '\'' +
                ", sent=" + sent +
                '}';
    }
}
