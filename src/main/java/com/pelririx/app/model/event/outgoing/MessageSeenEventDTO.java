package com.pelririx.app.model.event.outgoing;

import com.pelririx.app.model.event.EventDTO;

/**
 * MESSAGE_SEEN_EVENT: tells the server a message from the other side was shown.
 */
public class MessageSeenEventDTO extends EventDTO {
    private String messageCode;

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    @Override
    public String toString() {
        return "MessageSeenEventDTO{" +
                "messageCode='" + messageCode + '\'' +
                ", " + super.toString() +
                '}';
    }
}
