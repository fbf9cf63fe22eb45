/*
 * Holds one feed post as a mutable bean. It carries author profile fields, text, attached urls,
 * like, comment and repost counts, and flags about the current user, each read and written through
 * a plain getter and setter. Identity rests on the code field alone through equals and hashCode,
 * so every other field can change while the post sits in a hash-based collection.
 */
package com.pelririx.app.model.response;

import java.util.List;

/**
 * One feed post. Two posts are equal when their codes are equal, which is how the adapters and
 * caches find an updated copy of a post they already hold. time is epoch milliseconds.
 */
public class Posts {
    private String code;
    private String type;
    private String text;
    private String quotedBy;
    private String profileType;
    private String profileName;
    private String profileThumbUrl;
    /**
     * Held and returned as the same list instance, so changes made through the getter's result
     * show in this post.
     */
    private List<String> urls;
    private long likeCount;
    private long commentCount;
    private long repostCount;
    private boolean likedByMe;
    private boolean reposted;
    private boolean postedByMe;
    private long time;

    public String getCode() {
        return code;
    }

    /**
     * Changing the code of a post already held in a HashSet, or used as a HashMap key, leaves it
     * under its old hash, where lookups no longer find it.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getQuotedBy() {
        return quotedBy;
    }

    public void setQuotedBy(String quotedBy) {
        this.quotedBy = quotedBy;
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileThumbUrl() {
        return profileThumbUrl;
    }

    public void setProfileThumbUrl(String profileThumbUrl) {
        this.profileThumbUrl = profileThumbUrl;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public long getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    public long getRepostCount() {
        return repostCount;
    }

    public void setRepostCount(long repostCount) {
        this.repostCount = repostCount;
    }

    public boolean isLikedByMe() {
        return likedByMe;
    }

    public void setLikedByMe(boolean likedByMe) {
        this.likedByMe = likedByMe;
    }

    public boolean isReposted() {
        return reposted;
    }

    public void setReposted(boolean reposted) {
        this.reposted = reposted;
    }

    public boolean isPostedByMe() {
        return postedByMe;
    }

    public void setPostedByMe(boolean postedByMe) {
        this.postedByMe = postedByMe;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a class check, so a subclass instance with the same code
        // also counts as equal.
        if (!(o instanceof Posts)) return false;
        Posts other = (Posts) o;
        // Null-safe: two posts with null codes are equal to each other, and a null code never
        // equals a non-null one.
        return code != null ? code.equals(other.code) : other.code == null;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal posts share a hash; every post with a
        // null code hashes to 0.
        return code != null ? code.hashCode() : 0;
    }
}
