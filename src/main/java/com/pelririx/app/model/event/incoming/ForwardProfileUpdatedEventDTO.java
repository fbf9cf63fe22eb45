/*
 * An EventDTO subtype that adds only a chat thread code to whatever EventDTO already holds.
 */
package com.pelririx.app.model.event.incoming;

import com.pelririx.app.model.event.EventDTO;

public class ForwardProfileUpdatedEventDTO extends EventDTO {
    private String chatThreadCode;

    public String getChatThreadCode() {
        return chatThreadCode;
    }

    public void setChatThreadCode(String chatThreadCode) {
        this.chatThreadCode = chatThreadCode;
    }
}
