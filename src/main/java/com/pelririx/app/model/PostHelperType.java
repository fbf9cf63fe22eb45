package com.pelririx.app.model;

/**
 * What a PostRepository.PostFetchTask does: start caching the first posts, or fetch posts for the
 * feed.
 */
public enum PostHelperType {
    INIT_POST_CACHING,FETCH_POSTS
}
