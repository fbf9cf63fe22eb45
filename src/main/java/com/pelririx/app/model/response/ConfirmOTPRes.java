/*
 * Response to OTP confirmation on top of BaseRes. It holds two verification flags, an auth token,
 * a refresh token and a barcode string. All the fields are package-private. The flags default to
 * false and the strings default to null.
 */
package com.pelririx.app.model.response;

public class ConfirmOTPRes extends BaseRes {
    boolean otpVerified;
    boolean emailVerified;
    String authToken;
    String refreshToken;
    String barcode;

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

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }
}
