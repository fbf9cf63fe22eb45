package com.pelririx.app.model.response;

/**
 * Both flags default to false when absent.
 */
public class ConfirmOTPRes extends BaseRes {
    boolean otpVerified;
    boolean emailVerified;

    public boolean isOtpVerified() {
        return otpVerified;
    }

    public void setOtpVerified(boolean otpVerified) {
        this.otpVerified = otpVerified;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }
}
