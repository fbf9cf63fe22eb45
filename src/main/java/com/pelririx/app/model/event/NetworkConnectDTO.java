/*
 * Carries one flag telling whether the network is connected; a new instance reports false until
 * set.
 */
package com.pelririx.app.model.event;

public class NetworkConnectDTO {
    private boolean networkConnected;

    public boolean isNetworkConnected() {
        return networkConnected;
    }

    public void setNetworkConnected(boolean networkConnected) {
        this.networkConnected = networkConnected;
    }
}
