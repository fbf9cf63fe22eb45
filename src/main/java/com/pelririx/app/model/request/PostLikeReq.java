/*
 * Request naming a post by its code, with a like flag set to true or false. The flag defaults to
 * false.
 */
package com.pelririx.app.model.request;

public class PostLikeReq {
    private String postCode;
    private boolean like;

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }
}
