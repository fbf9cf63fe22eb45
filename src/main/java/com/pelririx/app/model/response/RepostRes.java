/*
 * Read-only list of repost entries, each with its code, the reposter and a time; nothing here
 * assigns the fields, so an unset list reads as null and an unset time as 0.
 */
package com.pelririx.app.model.response;

import java.util.List;

/**
 * The reposts of one post; time is epoch milliseconds.
 */
public class RepostRes extends BaseRes {
    private List<Repost> reposts;

    public List<Repost> getReposts() {
        return reposts;
    }

    public static class Repost {
        private String code;
        private String repostedBy;
        private long time;

        public String getCode() {
            return code;
        }

        public String getRepostedBy() {
            return repostedBy;
        }

        public long getTime() {
            return time;
        }
    }
}
