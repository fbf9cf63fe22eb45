/*
 * An outgoing event that adds to the common event fields the code of the message being confirmed
 * and an acknowledged flag.
 */
package com.pelririx.app.model.event.outgoing;

import com.pelririx.app.model.event.EventDTO;

/**
 * MESSAGE_ACKNOWLEDGEMENT_EVENT: tells the server a message from the other side arrived.
 */
public class MessageAcknowledgementEventDTO extends EventDTO {
    private String messageCode;
    /**
     * Primitive, so the flag is false unless setAcknowledged(true) is called before sending.
     */
    private boolean acknowledged;

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    /**
     * super.toString() begins with this class's simple name, so the name appears twice in the
     * output.
     */
    @Override
    public String toString() {
        return "MessageAcknowledgementEventDTO{" +
                "messageCode='" + messageCode + '\'' +
                ", acknowledged=" + acknowledged +
                ", " + super.toString() +
                '}';
    }
}
