/*
 * Request body holding the single chat thread id to delete, null until set.
 */
package com.pelririx.app.model.request;

public class DeleteChatThreadReq {
    private String chatThreadId;

    public String getChatThreadId() {
        return chatThreadId;
    }

    public void setChatThreadId(String chatThreadId) {
        this.chatThreadId = chatThreadId;
    }
}
