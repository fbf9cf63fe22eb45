package com.pelririx.app.model.response;

import java.util.List;

/**
 * A page of posts and the latest lastUpdatedOn among them (epoch milliseconds), used as the bound
 * of the next "latest" fetch.
 */
public class PostRes extends BaseRes {
    private List<Posts> posts;
    private long maxLastUpdatedOn;

    public List<Posts> getPosts() {
        return posts;
    }

    public long getMaxLastUpdatedOn() {
        return maxLastUpdatedOn;
    }
}
