/*
 * An incoming event that adds a message code to the common event fields and has no setter for it.
 */
package com.pelririx.app.model.event.incoming;

import com.pelririx.app.model.event.EventDTO;

/**
 * FORWARD_MESSAGE_ACKNOWLEDGEMENT_EVENT: the recipient got the message with this code.
 */
public class ForwardMessageAcknowledgementEventDTO extends EventDTO {
    private String messageCode;

    public String getMessageCode() {
        return messageCode;
    }

    /**
     * EventDTO's text starts with the runtime simple name, so the class name appears twice in the
     * output.
     */
    @Override
    public String toString() {
        return "ForwardMessageAcknowledgementEventDTO{" +
                "messageCode='" + messageCode + '\'' +
                ", " + super.toString() +
                '}';
    }
}
