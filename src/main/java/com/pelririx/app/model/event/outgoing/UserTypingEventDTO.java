package com.pelririx.app.model.event.outgoing;

import com.pelririx.app.model.event.EventDTO;

/**
 * USER_TYPING_EVENT: whether this user is typing in the given chat thread.
 */
public class UserTypingEventDTO extends EventDTO {
    private String chatThreadCode;
    private boolean typing;

    public String getChatThreadCode() {
        return chatThreadCode;
    }

    public void setChatThreadCode(String chatThreadCode) {
        this.chatThreadCode = chatThreadCode;
    }

    public void setTyping(boolean typing) {
        this.typing = typing;
    }
}
