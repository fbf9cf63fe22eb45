/*
 * Plain holder, outside the ORM, for the four text fields of a registered contact without the
 * blocked flag that RegisteredContactDO keeps; mobileNumber is the only field with a getter.
 */
package com.pelririx.app.model;

/**
 * In-memory copy of a stored registered contact.
 */
public class RegisteredContactVO {
    private String chatId;
    private String mobileNumber;
    private String name;
    private String status;

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
