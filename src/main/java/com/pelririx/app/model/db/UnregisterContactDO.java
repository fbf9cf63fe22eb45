/*
 * Records, as a Sugar ORM row, an address-book number and name that the server did not match to a
 * user, with getters, setters and a toString for logs.
 */
package com.pelririx.app.model.db;

import com.orm.SugarRecord;

/**
 * An address-book contact already sent to the server without a match. Queried by MOBILE_NUMBER.
 */
public class UnregisterContactDO extends SugarRecord {
    /**
     * Lookups compare this as stored text, so one number written with and without spaces, e.g.
     * "555 0100" and "5550100", counts as two contacts.
     */
    private String mobileNumber;
    private String name;

    /**
     * Sugar ORM builds objects from rows through this no-argument constructor.
     */
    public UnregisterContactDO() {
    }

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

    @Override
    public String toString() {
        return "UnregisterContactDO{" +
                "mobileNumber='" + mobileNumber + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
