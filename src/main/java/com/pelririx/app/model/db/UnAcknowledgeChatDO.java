/*
 * Keeps one own outgoing message as a Sugar ORM row until the server echoes it. Its fields match
 * those of SentMessage, with chatId in place of chatThreadId, and the class only holds values,
 * with a toString for logs.
 */
package com.pelririx.app.model.db;

import com.orm.SugarRecord;

/**
 * An own message the server has not echoed yet, resent when the message socket opens again.
 * Queried by CODE and CHAT_ID.
 */
public class UnAcknowledgeChatDO extends SugarRecord {
    private String chatId;
    /**
     * Lookups by CODE match every row holding this value, since this class does not make codes
     * unique.
     */
    private String code;
    private String displayName;
    /**
     * Boxed, so it can be null; unboxing a null throws, so test with Boolean.TRUE.equals(sent).
     */
    private Boolean sent;
    /**
     * Text, so as strings "999" sorts after "1000"; parse the values before comparing them.
     */
    private String time;
    private String text;

    /**
     * Sugar ORM builds objects from rows through this no-argument constructor.
     */
    public UnAcknowledgeChatDO() {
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

    public Boolean getSent() {
        return sent;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "UnAcknowledgeChatDO{" +
                "chatId='" + chatId + '\'' +
                ", code='" + code + '\'' +
                ", displayName='" + displayName + '\'' +
                ", sent=" + sent +
                ", time='" + time + '\'' +
                ", text='" + text + '\'' +
                '}';
    }
}
