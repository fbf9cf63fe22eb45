package com.pelririx.app.model.response;

/**
 * A new auth token issued for the stored refresh token.
 */
public class RefreshAuthTokenRes extends BaseRes {
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }
}
