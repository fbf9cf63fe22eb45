/*
 * A Sugar ORM record pairing a message code with a seenUpdated flag, which starts false until set.
 */
package com.pelririx.app.model.db;

import com.orm.SugarRecord;

public class UpdateSeenEventDO extends SugarRecord {
    private String messageCode;
    private boolean seenUpdated;

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public boolean isSeenUpdated() {
        return seenUpdated;
    }

    public void setSeenUpdated(boolean seenUpdated) {
        this.seenUpdated = seenUpdated;
    }

    @Override
    public String toString() {
        // Prints both fields in a fixed order.
        return "UpdateSeenEventDO{" +
                "messageCode='" + messageCode + '\'' +
                ", seenUpdated=" + seenUpdated +
                '}';
    }
}
