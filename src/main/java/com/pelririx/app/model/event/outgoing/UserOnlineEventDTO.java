package com.pelririx.app.model.event.outgoing;

import com.pelririx.app.model.event.EventDTO;

/**
 * USER_ONLINE_EVENT: whether this user has a chat open.
 */
public class UserOnlineEventDTO extends EventDTO {
    private boolean online;

    public void setOnline(boolean online) {
        this.online = online;
    }
}
