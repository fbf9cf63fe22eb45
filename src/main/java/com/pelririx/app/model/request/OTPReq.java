/*
 * Request holding one mobile number string. The field is package-private and null until set.
 */
package com.pelririx.app.model.request;

public class OTPReq {
    String mobileNumber;

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
}
