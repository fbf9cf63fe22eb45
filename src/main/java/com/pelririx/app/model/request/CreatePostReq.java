package com.pelririx.app.model.request;

import java.io.Serializable;
import java.util.List;

/**
 * Body of a create-post call. Serializable because it travels back from the compose screens as an
 * Intent extra.
 */
public class CreatePostReq implements Serializable {
    private Post post;

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    /**
     * profileType is "anonymous" or "public"; type is IMAGE, GIF, VIDEO or QUOTE.
     */
    public static class Post implements Serializable {
        private String profileType;
        private String text;
        private String quotedBy;
        private String type;
        private List<String> urls;

        public void setProfileType(String profileType) {
            this.profileType = profileType;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setQuotedBy(String quotedBy) {
            this.quotedBy = quotedBy;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUrls(List<String> urls) {
            this.urls = urls;
        }
    }
}
