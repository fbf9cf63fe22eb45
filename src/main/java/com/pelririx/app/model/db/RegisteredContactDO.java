/*
 * Stores one app user from the address book as a Sugar ORM row: a chat id, a name, the mobile
 * number, a blocked flag and a status text. RegisteredContactVO carries the same strings but not
 * the flag.
 */
package com.pelririx.app.model.db;

import com.orm.SugarRecord;

/**
 * A contact who uses the app. mobileNumber is the server's user id. Queried by MOBILE_NUMBER.
 */
public class RegisteredContactDO extends SugarRecord {
    /**
     * Null until set, so code opening a chat from a contact has to handle a contact with no chat
     * id.
     */
    private String chatId;
    private String name;
    private String mobileNumber;
    /**
     * Defaults to false, and it is dropped when a row is copied into RegisteredContactVO, which
     * has no such field.
     */
    private boolean blocked;
    private String status;

    /**
     * Sugar ORM builds objects from rows through this no-argument constructor.
     */
    public RegisteredContactDO() {
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "RegisteredContactDO{" +
                "chatId='" + chatId + '\'' +
                ", name='" + name + '\'' +
                ", mobileNumber='" + mobileNumber + '\'' +
                ", blocked=" + blocked +
                ", status='" + status + '\'' +
                '}';
    }
}
