package com.pelririx.app.model.response;

import java.util.List;

/**
 * The likes of one post; time is epoch milliseconds.
 */
public class LikesRes extends BaseRes {
    private List<Like> likes;

    public List<Like> getLikes() {
        return likes;
    }

    public static class Like {
        private String code;
        private long time;

        public String getCode() {
            return code;
        }

        public long getTime() {
            return time;
        }
    }
}
