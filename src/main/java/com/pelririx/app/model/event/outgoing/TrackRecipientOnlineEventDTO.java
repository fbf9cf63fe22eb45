/*
 * Outgoing event payload that adds a chat thread code and a keepTrack flag to EventDTO's fields.
 * The flag defaults to false.
 */
package com.pelririx.app.model.event.outgoing;

import com.pelririx.app.model.event.EventDTO;

public class TrackRecipientOnlineEventDTO extends EventDTO {

    private String chatThreadCode;
    private boolean keepTrack;

    public String getChatThreadCode() {
        return chatThreadCode;
    }

    public void setChatThreadCode(String chatThreadCode) {
        this.chatThreadCode = chatThreadCode;
    }

    public boolean isKeepTrack() {
        return keepTrack;
    }

    public void setKeepTrack(boolean keepTrack) {
        this.keepTrack = keepTrack;
    }

    @Override
    public String toString() {
        // Prints only this class's two fields, not the inherited ones, e.g.
        // TrackRecipientOnlineEventDTO{chatThreadCode='abc', keepTrack=true}.
        return "TrackRecipientOnlineEventDTO{" +
                "chatThreadCode='" + chatThreadCode + '\'' +
                ", keepTrack=" + keepTrack +
                '}';
    }
}
