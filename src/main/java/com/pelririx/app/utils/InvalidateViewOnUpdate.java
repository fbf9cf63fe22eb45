/*
 * Redraws a view on every animation frame by invalidating it from a ValueAnimator update callback.
 * The view is held through a WeakReference so this listener does not keep it alive; once it is
 * collected, updates do nothing.
 */
package com.pelririx.app.utils;

import android.animation.ValueAnimator;
import android.view.View;

import java.lang.ref.WeakReference;

public class InvalidateViewOnUpdate implements ValueAnimator.AnimatorUpdateListener {

    private final WeakReference<View> viewRef;

    public InvalidateViewOnUpdate(View view) {
        viewRef = new WeakReference<>(view);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        View view = viewRef.get();
        if (view != null) {
            view.invalidate();
        }
    }
}
