/*
 * Holds one cached feed post as a Sugar ORM row: the author's name, thumbnail and profile type,
 * the text, a quoted-by value, three counters, three flags about the caller's own actions, the
 * post type, a time and one URL. Unlike the chat records, the time here is a long rather than a
 * decimal string, and the class has no toString.
 */
package com.pelririx.app.model.db;

import com.orm.SugarRecord;

/**
 * A cached feed post. urls holds only the post's first URL. Queried by CODE.
 */
public class PostDO extends SugarRecord {
    /**
     * Rows are looked up by this code; this class does not enforce that codes are unique, so
     * refreshing a post means finding and updating the existing row.
     */
    private String code;
    /**
     * The counters are long and start at 0 on a new row; they change only when set and saved
     * again.
     */
    private long commentCount;
    private long likeCount;
    private long repostCount;
    /**
     * The flags default to false and are separate from the counters, so toggling a like updates
     * both: liking a post with 4 likes sets likedByMe true and likeCount 5.
     */
    private boolean likedByMe;
    private boolean postedByMe;
    private boolean reposted;
    private String profileName;
    private String profileThumbUrl;
    /**
     * Plain text rather than ProfileType, so its case follows what was stored; ProfileType names
     * are upper case, such as "PUBLIC".
     */
    private String profileType;
    private String quotedBy;
    private String text;
    /**
     * A long, so it compares numerically as stored, unlike the decimal-string times of the chat
     * records.
     */
    private long time;
    private String type;
    /**
     * A single string despite the plural name; it fills the list in CreatePostReq.Post only when
     * wrapped, e.g. with Collections.singletonList(urls).
     */
    private String urls;

    /**
     * Sugar ORM builds objects from rows through this no-argument constructor.
     */
    public PostDO() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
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

    public boolean isPostedByMe() {
        return postedByMe;
    }

    public void setPostedByMe(boolean postedByMe) {
        this.postedByMe = postedByMe;
    }

    public boolean isReposted() {
        return reposted;
    }

    public void setReposted(boolean reposted) {
        this.reposted = reposted;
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

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public String getQuotedBy() {
        return quotedBy;
    }

    public void setQuotedBy(String quotedBy) {
        this.quotedBy = quotedBy;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrls() {
        return urls;
    }

    public void setUrls(String urls) {
        this.urls = urls;
    }
}
