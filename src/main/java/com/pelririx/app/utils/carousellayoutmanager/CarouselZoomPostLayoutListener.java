package com.pelririx.app.utils.carousellayoutmanager;

import android.view.View;

/**
 * Shrinks items by their distance from the centre (the centre one at full size) and moves them
 * in so the smaller items stay next to their neighbours.
 */
public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    private static final float SHRINK_PER_ITEM = 0.25f;

    @Override
    public void transformChild(View child, float itemPositionToCenterDiff) {
        float distance = Math.abs(itemPositionToCenterDiff);
        float scale = 1f / (1f + SHRINK_PER_ITEM * distance);
        child.setScaleX(scale);
        child.setScaleY(scale);
        // Pulls the item towards the centre by about the width lost to shrinking on the way.
        child.setTranslationX(-Math.signum(itemPositionToCenterDiff) * (1f - scale) * distance * child.getWidth() / 2f);
    }
}
