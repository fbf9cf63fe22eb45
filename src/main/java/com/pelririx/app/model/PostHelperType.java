package com.pelririx.app.model;

/**
 * Two modes with no behaviour attached here.
 */
public enum PostHelperType {
    INIT_POST_CACHING,FETCH_POSTS
}
