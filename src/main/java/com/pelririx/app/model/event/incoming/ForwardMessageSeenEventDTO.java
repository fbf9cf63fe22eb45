/*
 * An incoming event that adds a message code to the common event fields and has no setter for it.
 */
package com.pelririx.app.model.event.incoming;

import com.pelririx.app.model.event.EventDTO;

/**
 * FORWARD_MESSAGE_SEEN_EVENT: the recipient has seen the message with this code.
 */
public class ForwardMessageSeenEventDTO extends EventDTO {
    private String messageCode;

    public String getMessageCode() {
        return messageCode;
    }

    /**
     * super.toString() repeats this class's simple name, so the name appears twice in the output.
     */
    @Override
    public String toString() {
        return "ForwardMessageSeenEventDTO{" +
                "messageCode='" + messageCode + '\'' +
                ", " + super.toString() +
                '}';
    }
}
