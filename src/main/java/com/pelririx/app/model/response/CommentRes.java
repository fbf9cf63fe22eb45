/*
 * Adds to the BaseRes envelope a list of comments for one post, each with a code, its text, the
 * author, a thumbnail URL, a self flag and a time. Comment has setters as well as getters, so
 * instances can be filled locally as well as read from an answer.
 */
package com.pelririx.app.model.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of one post. time is epoch milliseconds; bySelf marks the caller's own comments.
 */
public class CommentRes extends BaseRes {
    /**
     * Starts as an empty ArrayList, so a new instance never returns null here; getComments hands
     * out this same list, so changes made by the caller show up in the response.
     */
    private List<Comment> comments = new ArrayList<>();

    public List<Comment> getComments() {
        return comments;
    }

    public static class Comment {
        private String code;
        private String comment;
        private String commentedBy;
        private String thumbUrl;
        /**
         * Primitive, so it reads false unless set.
         */
        private boolean bySelf;
        /**
         * Primitive long, so it reads 0 unless set.
         */
        private long time;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public void setCommentedBy(String commentedBy) {
            this.commentedBy = commentedBy;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
        }

        public boolean isBySelf() {
            return bySelf;
        }

        public void setBySelf(boolean bySelf) {
            this.bySelf = bySelf;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }
}
