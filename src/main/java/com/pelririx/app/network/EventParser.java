/*
 * Turns a JSON string into one of five incoming event types. It tries each DTO class in a fixed
 * order and keeps the first whose type field equals that class's expected string, so the first
 * match ends the search. Returns null when no type matches.
 */
package com.pelririx.app.network;

import com.pelririx.app.model.event.EventDTO;
import com.pelririx.app.model.event.incoming.ForwardMessageAcknowledgementEventDTO;
import com.pelririx.app.model.event.incoming.ForwardMessageSeenEventDTO;
import com.pelririx.app.model.event.incoming.ForwardProfileUpdatedEventDTO;
import com.pelririx.app.model.event.incoming.ForwardRecipientOnlineEventDTO;
import com.pelririx.app.model.event.incoming.ForwardUserTypingEventDTO;
import com.pelririx.app.utils.JsonUtils;

public class EventParser {

    /**
     * Each attempt parses the whole string again. For example,
     * {"type":"FORWARD_USER_TYPING_EVENT"} is parsed as an acknowledgement, then as a seen event,
     * then as an online event, each failing the type check. The fourth parse, as a typing event,
     * matches and is returned.
     */
    public static EventDTO parse(String json) {
        EventDTO eventDTO = null;
        ForwardMessageAcknowledgementEventDTO forwardMessageAcknowledgementEventDTO = JsonUtils.fromJson(json, ForwardMessageAcknowledgementEventDTO.class);
        if (forwardMessageAcknowledgementEventDTO != null && forwardMessageAcknowledgementEventDTO.getType().equals("FORWARD_MESSAGE_ACKNOWLEDGEMENT_EVENT")) {
            eventDTO = forwardMessageAcknowledgementEventDTO;
        } else {
            ForwardMessageSeenEventDTO forwardMessageSeenEventDTO = JsonUtils.fromJson(json, ForwardMessageSeenEventDTO.class);
            if (forwardMessageSeenEventDTO != null && forwardMessageSeenEventDTO.getType().equals("FORWARD_MESSAGE_SEEN_EVENT")) {
                eventDTO = forwardMessageSeenEventDTO;
            } else {
                ForwardRecipientOnlineEventDTO forwardRecipientOnlineEventDTO = JsonUtils.fromJson(json, ForwardRecipientOnlineEventDTO.class);
                if (forwardRecipientOnlineEventDTO != null && forwardRecipientOnlineEventDTO.getType().equals("FORWARD_RECIPIENT_ONLINE_EVENT")) {
                    eventDTO = forwardRecipientOnlineEventDTO;
                } else {
                    ForwardUserTypingEventDTO forwardUserTypingEventDTO = JsonUtils.fromJson(json, ForwardUserTypingEventDTO.class);
                    if (forwardUserTypingEventDTO != null && forwardUserTypingEventDTO.getType().equals("FORWARD_USER_TYPING_EVENT")) {
                        eventDTO = forwardUserTypingEventDTO;
                    } else {
                        ForwardProfileUpdatedEventDTO forwardProfileUpdatedEventDTO = JsonUtils.fromJson(json, ForwardProfileUpdatedEventDTO.class);
                        // The profile event expects "PROFILE_UPDATED_EVENT", without the FORWARD_
                        // prefix the other four use.
                        if (forwardProfileUpdatedEventDTO != null && forwardProfileUpdatedEventDTO.getType().equals("PROFILE_UPDATED_EVENT")) {
                            eventDTO = forwardProfileUpdatedEventDTO;
                        }
                    }
                }
            }
        }
        // Stays null if no parse produced a matching type.
        return eventDTO;
    }
}
