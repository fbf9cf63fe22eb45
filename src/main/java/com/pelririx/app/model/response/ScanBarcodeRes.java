package com.pelririx.app.model.response;

/**
 * The chat thread opened by scanning someone's QR code, and the name to show for its owner.
 */
public class ScanBarcodeRes extends BaseRes {
    private String chatThreadId;
    private String userName;

    public String getChatThreadId() {
        return chatThreadId;
    }

    public String getUserName() {
        return userName;
    }
}
