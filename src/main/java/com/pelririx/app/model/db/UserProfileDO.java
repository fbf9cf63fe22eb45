/*
 * A Sugar ORM record holding two parallel versions of the user's profile, public and anonymous,
 * each with a name, a status and an image link. The accessors read and write the fields directly
 * with no checks, and SugarRecord supplies persistence.
 */
package com.pelririx.app.model.db;

import com.orm.SugarRecord;

public class UserProfileDO extends SugarRecord {
    /**
     * Names and statuses start null, unlike the image links below.
     */
    private String anonymousName;
    private String publicName;
    private String anonymousStatus;
    private String publicStatus;
    /**
     * Both image links start as empty strings rather than null, so a new record's links can be
     * read as strings without a null check.
     */
    private String anonymousImageLink="";
    private String publicImageLink="";

    public String getAnonymousName() {
        return anonymousName;
    }

    public void setAnonymousName(String anonymousName) {
        this.anonymousName = anonymousName;
    }

    public String getPublicName() {
        return publicName;
    }

    public void setPublicName(String publicName) {
        this.publicName = publicName;
    }

    public String getAnonymousStatus() {
        return anonymousStatus;
    }

    public void setAnonymousStatus(String anonymousStatus) {
        this.anonymousStatus = anonymousStatus;
    }

    public String getPublicStatus() {
        return publicStatus;
    }

    public void setPublicStatus(String publicStatus) {
        this.publicStatus = publicStatus;
    }

    public String getAnonymousImageLink() {
        return anonymousImageLink;
    }

    public void setAnonymousImageLink(String anonymousImageLink) {
        this.anonymousImageLink = anonymousImageLink;
    }

    public String getPublicImageLink() {
        return publicImageLink;
    }

    public void setPublicImageLink(String publicImageLink) {
        this.publicImageLink = publicImageLink;
    }

    @Override
    public String toString() {
        // Prints all six profile fields, anonymous and public alike, in a fixed order.
        return "UserProfileDO{" +
                "anonymousName='" + anonymousName + '\'' +
                ", publicName='" + publicName + '\'' +
                ", anonymousStatus='" + anonymousStatus + '\'' +
                ", publicStatus='" + publicStatus + '\'' +
                ", anonymousImageLink='" + anonymousImageLink + '\'' +
                ", publicImageLink='" + publicImageLink + '\'' +
                '}';
    }
}
