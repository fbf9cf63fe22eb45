/*
 * Stores one pending acknowledgement as a Sugar ORM row, holding a message code and a flag, with
 * getters, setters and a toString for logs.
 */
package com.pelririx.app.model.db;

import com.orm.SugarRecord;

/**
 * A message acknowledgement still to be sent. Columns: MESSAGE_CODE, ACKNOWLEDGED.
 */
public class AcknowledgeEventDO extends SugarRecord {
    private String messageCode;
    /**
     * Primitive, so a new instance starts false and the column never holds null.
     */
    private boolean acknowledged;

    /**
     * Needed by Sugar ORM to build objects from rows.
     */
    public AcknowledgeEventDO() {
    }

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    @Override
    public String toString() {
        return "AcknowledgeEventDO{" +
                "messageCode='" + messageCode + '\'' +
                ", acknowledged=" + acknowledged +
                '}';
    }
}
