/*
 * Response on top of BaseRes that carries one OTP string.
 */
package com.pelririx.app.model.response;

public class OTPRes extends BaseRes {
    String otp;

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
