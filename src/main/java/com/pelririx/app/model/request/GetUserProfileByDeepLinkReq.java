package com.pelririx.app.model.request;

/**
 * Asks for the profile behind a deep link. The filter type is shared with FetchPostsByDeepLinkReq.
 */
public class GetUserProfileByDeepLinkReq {
    private DeepLinkFilter deepLinkFilter;

    public void setDeepLinkFilter(DeepLinkFilter deepLinkFilter) {
        this.deepLinkFilter = deepLinkFilter;
    }

    /**
     * entity names what value identifies, e.g. "CHAT_THREAD" with a chat thread id.
     */
    public static class DeepLinkFilter {
        private String entity;
        private String value;

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
