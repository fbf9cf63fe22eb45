/*
 * Outgoing event payload that adds one text message to the fields inherited from EventDTO.
 */
package com.pelririx.app.model.event.outgoing;

import com.pelririx.app.model.event.EventDTO;

public class PingMessageEventDTO extends EventDTO {
    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
