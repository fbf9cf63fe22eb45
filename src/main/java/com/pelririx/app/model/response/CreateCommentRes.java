/*
 * Response carrying the code of a newly created comment, plus the fields from BaseRes.
 */
package com.pelririx.app.model.response;

public class CreateCommentRes extends BaseRes {
    private String commentCode;

    public String getCommentCode() {
        return commentCode;
    }

    public void setCommentCode(String commentCode) {
        this.commentCode = commentCode;
    }
}
