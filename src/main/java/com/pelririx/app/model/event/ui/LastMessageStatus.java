/*
 * UI event value that pairs a chat id with a ChatMessage.MessageStatus. Both fields start null and
 * are set only through the setters.
 */
package com.pelririx.app.model.event.ui;

import com.pelririx.app.model.ChatMessage;

public class LastMessageStatus {
    private String chatId;
    private ChatMessage.MessageStatus messageStatus;

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public ChatMessage.MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(ChatMessage.MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }
}
