package com.pelririx.app.utils.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal carousel: the item at the scroll position sits in the middle of the RecyclerView and
 * up to maxVisibleItems items are laid out on each side of it. All items take the size of the
 * first one. A PostLayoutListener can transform each child by its distance from the centre.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;

    /** Told the adapter position of the item that becomes the centre one. */
    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    /** Called for each laid-out child with its distance from the centre, in items (negative: left). */
    public interface PostLayoutListener {
        void transformChild(View child, float itemPositionToCenterDiff);
    }

    private final List<OnCenterItemSelectionListener> selectionListeners = new ArrayList<>();
    private PostLayoutListener postLayoutListener;
    private int maxVisibleItems = 2;
    private int itemWidth;
    private int itemHeight;
    /** Scroll offset in pixels; item i is centred when it equals i * itemWidth. */
    private int scrollOffset;
    private int centerItemPosition = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(int orientation) {
        if (orientation != HORIZONTAL) {
            throw new IllegalArgumentException("Only HORIZONTAL (0) is supported, not " + orientation);
        }
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    public void setMaxVisibleItems(int maxVisibleItems) {
        if (maxVisibleItems < 1) {
            throw new IllegalArgumentException("maxVisibleItems must be at least 1");
        }
        this.maxVisibleItems = maxVisibleItems;
        requestLayout();
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        selectionListeners.add(listener);
    }

    /** Pixels to scroll so that the nearest item is exactly centred. */
    int getOffsetToCenter() {
        if (itemWidth == 0 || getItemCount() == 0) {
            return 0;
        }
        return nearestPosition() * itemWidth - scrollOffset;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            scrollOffset = 0;
            notifyCenterItem(RecyclerView.NO_POSITION);
            return;
        }
        detachAndScrapAttachedViews(recycler);
        View first = recycler.getViewForPosition(0);
        addView(first);
        measureChildWithMargins(first, 0, 0);
        itemWidth = getDecoratedMeasuredWidth(first);
        itemHeight = getDecoratedMeasuredHeight(first);
        detachAndScrapView(first, recycler);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset(state.getItemCount())));
        fill(recycler, state.getItemCount());
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || itemWidth == 0) {
            return 0;
        }
        int target = Math.max(0, Math.min(scrollOffset + dx, maxOffset(state.getItemCount())));
        int consumed = target - scrollOffset;
        scrollOffset = target;
        fill(recycler, state.getItemCount());
        return consumed;
    }

    private int maxOffset(int itemCount) {
        return Math.max(0, (itemCount - 1) * itemWidth);
    }

    private int nearestPosition() {
        return Math.round(scrollOffset / (float) itemWidth);
    }

    private void fill(RecyclerView.Recycler recycler, int itemCount) {
        detachAndScrapAttachedViews(recycler);
        int center = nearestPosition();
        int parentCenterX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;
        // Farthest items first, so the centre item is drawn on top of its neighbours.
        for (int distance = maxVisibleItems; distance >= 0; distance--) {
            for (int position : new int[]{center - distance, center + distance}) {
                if (position < 0 || position >= itemCount) {
                    continue;
                }
                View child = recycler.getViewForPosition(position);
                addView(child);
                measureChildWithMargins(child, 0, 0);
                int left = parentCenterX - itemWidth / 2 + position * itemWidth - scrollOffset;
                layoutDecoratedWithMargins(child, left, top, left + itemWidth, top + itemHeight);
                if (postLayoutListener != null) {
                    postLayoutListener.transformChild(child, (position * itemWidth - scrollOffset) / (float) itemWidth);
                }
                if (distance == 0) {
                    break;
                }
            }
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
        notifyCenterItem(center);
    }

    private void notifyCenterItem(int position) {
        if (position != centerItemPosition) {
            centerItemPosition = position;
            if (position != RecyclerView.NO_POSITION) {
                for (OnCenterItemSelectionListener listener : selectionListeners) {
                    listener.onCenterItemChanged(position);
                }
            }
        }
    }
}
