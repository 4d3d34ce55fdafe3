// Stands in for the repackaged animation library's animator (a NineOldAndroids-style
// ObjectAnimator), handing on to android.animation.
package com.quaderia.sdk.dependencies.b.a;

import android.animation.Animator;
import android.os.Handler;
import android.os.Looper;

/**
 * An animator that may be set up on any thread; it starts on the main looper.
 */
public final class l {

    final Animator animator;

    public l(Animator animator) {
        this.animator = animator;
    }

    public void a(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void a() {
        new Handler(Looper.getMainLooper()).post(animator::start);
    }
}
