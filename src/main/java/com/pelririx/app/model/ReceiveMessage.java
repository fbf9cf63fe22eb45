/*
 * Holds one received chat message as plain fields: a code, the chat thread id, a sent flag, a time
 * string and the text.
 */
package com.pelririx.app.model;

public class ReceiveMessage {
    private String code;
    private String chatThreadId;
    /**
     * Boxed, so sent stays null until set, and unboxing getSent() into a boolean then throws
     * NullPointerException.
     */
    private Boolean sent;
    /**
     * Kept as a String; nothing here parses or checks its format.
     */
    private String time;
    private String text;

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
        this.time= time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Prints every field, the message text included, in a fixed order.
        return "ReceiveMessage{" +
                "code='" + code + '\'' +
                ", chatThreadId='" + chatThreadId + '\'' +
                ", sent=" + sent +
                ", time='" + time + '\'' +
                ", text='" + text + '\'' +
                '}';
    }
}
