/*
 * Once a carousel's scrolling stops, this scrolls it on to the nearest centred item, using the
 * offset that the layout manager reports.
 */
package com.pelririx.app.utils.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;

/**
 * When a CarouselLayoutManager's scrolling stops, scrolls on until the nearest item is centred.
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The smooth scroll started here ends in another idle state, so this runs again; the dx
        // check ends that chain once the offset is zero.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager instanceof CarouselLayoutManager) {
            int dx = ((CarouselLayoutManager) layoutManager).getOffsetToCenter();
            if (dx != 0) {
                recyclerView.smoothScrollBy(dx, 0);
            }
        }
    }
}
