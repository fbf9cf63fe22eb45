package com.pelririx.app.model;

/**
 * There is no equals or hashCode, so two contacts are equal only if they are the same instance.
 */
public class ContactVO {

    private String anonymousName;
    /**
     * Stays "N/A" until a status is set, and setStatus can overwrite it with null.
     */
    private String status="N/A";
    private boolean blocked;
    private String chatId;
    private String contact;

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getAnonymousName() {
        return anonymousName;
    }

    public void setAnonymousName(String anonymousName) {
        this.anonymousName = anonymousName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    /**
     * The output includes the contact value.
     */
    @Override
    public String toString() {
        return "ContactVO{" +
                "anonymousName='" + anonymousName + '\'' +
                ", status='" + status + '\'' +
                ", chatId='" + chatId + '\'' +
                ", blocked=" + blocked +
                ", contact='" + contact + '\'' +
                '}';
    }
}
