/*
 * Forwards each ValueAnimator frame to a Lottie-related static handler on either
 * WidgetLibraryActivity or WidgetsFragment, depending on kind.
 */
package com.talsano.widget.activity;

import android.animation.ValueAnimator;

import com.talsano.widget.fragment.WidgetsFragment;

public final class WidgetAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    /**
     * Held as Object because it can be either host type. The switch casts it, so target must match
     * kind or onAnimationUpdate throws ClassCastException.
     */
    public final Object target;

    public WidgetAnimatorUpdateListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0:
                WidgetLibraryActivity.onLottieAnimatorUpdate((WidgetLibraryActivity) target, animation);
                break;
            default:
                WidgetsFragment.onLottieGuideAnimatorUpdate((WidgetsFragment) target, animation);
                break;
        }
    }
}
