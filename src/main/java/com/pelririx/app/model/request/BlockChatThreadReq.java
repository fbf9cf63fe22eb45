/*
 * Request body holding the single chat thread id to block, null until set.
 */
package com.pelririx.app.model.request;

public class BlockChatThreadReq {
    private String chatThreadId;

    public String getChatThreadId() {
        return chatThreadId;
    }

    public void setChatThreadId(String chatThreadId) {
        this.chatThreadId = chatThreadId;
    }
}
