package com.pelririx.app.model;

/**
 * A contact from the phone's address book: number and display name.
 */
public class MobileContactVO {
    private String mobileNumber;
    private String name;

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
