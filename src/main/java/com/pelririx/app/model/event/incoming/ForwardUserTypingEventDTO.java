/*
 * An EventDTO subtype adding a chat thread code and a typing flag, which is false until set.
 */
package com.pelririx.app.model.event.incoming;

import com.pelririx.app.model.event.EventDTO;

public class ForwardUserTypingEventDTO extends EventDTO {
    private String chatThreadCode;
    private boolean typing;

    public String getChatThreadCode() {
        return chatThreadCode;
    }

    public void setChatThreadCode(String chatThreadCode) {
        this.chatThreadCode = chatThreadCode;
    }

    public boolean isTyping() {
        return typing;
    }

    public void setTyping(boolean typing) {
        this.typing = typing;
    }
}
