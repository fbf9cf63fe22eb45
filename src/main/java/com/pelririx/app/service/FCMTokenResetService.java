/*
 * Reacts to a refreshed Firebase instance-id token by saving it in SessionPrefs and then sending
 * it to the server through ServerApi.sendDeviceFingerprint.
 */
package com.pelririx.app.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.prefs.SessionPrefs;

public class FCMTokenResetService extends FirebaseInstanceIdService {


    private ServerApi apiManager;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // apiManager must be assigned here, before registerFcmToken runs, because that method uses
        // it.
        apiManager = ServerApi.getInstance(getApplicationContext());
        registerFcmToken(FirebaseInstanceId.getInstance().getToken());
    }

    private void registerFcmToken(final String fcmKey) {
        // The key is stored locally before the network call, so it is kept whatever that call
        // returns.
        SessionPrefs.setFcmKey(fcmKey, getApplicationContext());

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onError(BaseRes.Error error) {
            }
        };
        apiManager.sendDeviceFingerprint(callback, fcmKey);

    }
}
