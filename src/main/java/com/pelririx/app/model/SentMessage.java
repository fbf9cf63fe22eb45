/*
 * Carries one outgoing chat message as a plain mutable bean: its text, the chat thread id, a
 * message code, the chat's display name, the time and a sent flag, with a toString for logging and
 * no other logic.
 */
package com.pelririx.app.model;

/**
 * A message typed by this user, posted on the bus. Same fields as ReceiveMessage plus the display
 * name of the chat; time is epoch milliseconds as a decimal string.
 */
public class SentMessage {
    private String text;
    private String chatThreadId;
    private String code;
    private String displayName;
    /**
     * Kept as text, so compare times after Long.parseLong; compared as strings, "999" sorts after
     * "1000".
     */
    private String time;
    /**
     * Boxed, so besides true and false it can be null; unboxing a null here throws
     * NullPointerException, so test with Boolean.TRUE.equals(sent).
     */
    private Boolean sent;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getChatThreadId() {
        return chatThreadId;
    }

    public void setChatThreadId(String chatThreadId) {
        this.chatThreadId = chatThreadId;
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

    /**
     * A null string field prints as 'null' inside quotes, which looks the same as the text "null".
     */
    @Override
    public String toString() {
        return "SentMessage{" +
                "text='" + text + '\'' +
                ", chatThreadId='" + chatThreadId + '\'' +
                ", code='" + code + '\'' +
                ", displayName='" + displayName + '\'' +
                ", time='" + time + '\'' +
                ", sent=" + sent +
                '}';
    }
}
