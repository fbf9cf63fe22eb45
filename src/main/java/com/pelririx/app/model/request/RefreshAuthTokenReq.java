/*
 * Request holding one refresh token string. The field is package-private and null until set.
 */
package com.pelririx.app.model.request;

public class RefreshAuthTokenReq {
    String refreshToken;

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
