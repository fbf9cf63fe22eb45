/*
 * Request for a page of posts chosen by a deep-link filter. It holds a page size, an offset post
 * code and a filter value whose type is nested in GetUserProfileByDeepLinkReq.
 */
package com.pelririx.app.model.request;

public class FetchPostsByDeepLinkReq {
    /**
     * The page size is kept here as a String, unlike the int pageSize in GetPostReq, so callers
     * must format the number themselves.
     */
    private String pageSize;
    private String offsetPostCode;
    private GetUserProfileByDeepLinkReq.DeepLinkFilter deepLinkFilter;

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getOffsetPostCode() {
        return offsetPostCode;
    }

    public void setOffsetPostCode(String offsetPostCode) {
        this.offsetPostCode = offsetPostCode;
    }

    public GetUserProfileByDeepLinkReq.DeepLinkFilter getDeepLinkFilter() {
        return deepLinkFilter;
    }

    public void setDeepLinkFilter(GetUserProfileByDeepLinkReq.DeepLinkFilter deepLinkFilter) {
        this.deepLinkFilter = deepLinkFilter;
    }
}
