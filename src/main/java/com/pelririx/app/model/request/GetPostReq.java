/*
 * Paging request for posts, carrying an offset post code, a page size, a latest flag and a maximum
 * last-updated value.
 */
package com.pelririx.app.model.request;

public class GetPostReq {
    /**
     * Starts as an empty string rather than null, so it is serialized even when no offset is set.
     */
    private String offsetPostCode="";
    /**
     * The default is 0 unless a caller sets it.
     */
    private int pageSize;
    /**
     * Defaults to true, while maxLastUpdatedOn defaults to 0.
     */
    private boolean latest=true;
    private long maxLastUpdatedOn;

    public String getOffsetPostCode() {
        return offsetPostCode;
    }

    public void setOffsetPostCode(String offsetPostCode) {
        this.offsetPostCode = offsetPostCode;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isLatest() {
        return latest;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }

    public long getMaxLastUpdatedOn() {
        return maxLastUpdatedOn;
    }

    public void setMaxLastUpdatedOn(long maxLastUpdatedOn) {
        this.maxLastUpdatedOn = maxLastUpdatedOn;
    }
}
