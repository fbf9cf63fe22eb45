/*
 * Describes one contact for display: display name, status text, mobile number, chat id and a
 * blocked flag, each set through a plain setter.
 */
package com.pelririx.app.model;

/**
 * No equals or hashCode is overridden, so two ContactVO objects with the same chatId are still
 * distinct in sets and maps.
 */
public class ContactVO {

    private String displayName;
    /**
     * A contact whose status is never set reports N/A rather than null.
     */
    private String status="N/A";
    private boolean blocked;
    private String chatId;
    private String mobileNumber;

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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    /**
     * The output includes the mobile number.
     */
    @Override
    public String toString() {
        // Writes all five fields in a fixed order, so logging a ContactVO puts its chat id and
        // display name in the log along with the number.
        return "ContactVO{" +
                "displayName='" + displayName + '\'' +
                ", status='" + status + '\'' +
                ", chatId='" + chatId + '\'' +
                ", blocked=" + blocked +
                ", mobileNumber='" + mobileNumber + '\'' +
                '}';
    }
}
