/*
 * Sets the dock's busy flag for as long as the animation it listens to runs. While busy is set,
 * ActivityRegistry.presentPromotion starts no further bounce.
 */
package com.quaderia.sdk.internal.ui.dock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Marks a dock busy while its bounce runs.
 */
public class PromotionListener extends AnimatorListenerAdapter {

    final PromotionState state;

    public PromotionListener(PromotionState state) {
        this.state = state;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        state.busy = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        state.busy = false;
    }
}
