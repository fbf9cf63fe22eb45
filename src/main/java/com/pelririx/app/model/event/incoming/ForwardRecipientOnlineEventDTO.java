/*
 * An EventDTO subtype adding a chat thread code, an online flag and a last-online time.
 */
package com.pelririx.app.model.event.incoming;

import com.pelririx.app.model.event.EventDTO;

public class ForwardRecipientOnlineEventDTO extends EventDTO {
    private String chatThreadCode;
    /**
     * A boxed Long, so it may be null when no time was set, and unboxing it to long would then
     * throw NullPointerException.
     */
    private Long lastOnlineTime;
    private boolean online;

    public Long getLastOnlineTime() {
        return lastOnlineTime;
    }

    public void setLastOnlineTime(Long lastOnlineTime) {
        this.lastOnlineTime = lastOnlineTime;
    }

    public String getChatThreadCode() {
        return chatThreadCode;
    }

    public void setChatThreadCode(String chatThreadCode) {
        this.chatThreadCode = chatThreadCode;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
