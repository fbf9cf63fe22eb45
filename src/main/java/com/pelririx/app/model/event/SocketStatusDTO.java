/*
 * Carries one flag telling whether the socket is connected; a new instance reports false until
 * set.
 */
package com.pelririx.app.model.event;

public class SocketStatusDTO {
    private boolean socketConnected;

    public boolean isSocketConnected() {
        return socketConnected;
    }

    public void setSocketConnected(boolean socketConnected) {
        this.socketConnected = socketConnected;
    }


}
