package com.quaderia.sdk.internal.ui.dock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaderia.sdk.dependencies.b.a.l;
import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.ui.DockViewFactory;
import com.quaderia.sdk.internal.utils.DisplayUtils;
import com.quaderia.sdk.internal.utils.ImageLoader;

/**
 * The promotion dock of one activity: its promotion and texts, its views, where it sits and
 * whether it shows. The view methods run on the main thread.
 */
public final class PromotionState {

    static final long SLIDE_DELAY = 300;

    static final long SLIDE_DURATION = 300;

    final Context context;

    public volatile boolean loaded;
    public volatile boolean busy;
    public volatile Promotion promotion;
    public final View.OnTouchListener touchListener;
    public Breakpoint dockBreakpoint;
    public boolean setupDone;
    public String name;
    public String title;
    public String message;
    public String actionLabel;
    public String imageUrl;
    public final boolean bottom;
    public DockViewFactory.DockViews dockViews;
    public boolean statusBarInset;
    public int dockInset;
    public final String dockKey;
    public boolean deferred;
    public final boolean animateIn;
    public final long slideDelay;
    public volatile boolean visible;
    public int top;

    /** The slide under way or waiting for its delay, if any. */
    ValueAnimator sliding;

    /**
     * @param position 0 puts the dock at the bottom of the screen, 1 at the top
     */
    public PromotionState(Context context, boolean autoShow, View.OnTouchListener listener, String tag, int position) {
        this.context = context;
        this.animateIn = autoShow;
        this.touchListener = listener;
        this.dockKey = tag;
        // Any position other than 0 puts the dock at the top.
        this.bottom = position == 0;
        // Top docks start below the status bar unless this is cleared; bottom docks use dockInset
        // instead.
        this.statusBarInset = true;
        this.slideDelay = SLIDE_DELAY;
    }

    /**
     * Copies the texts out of the promotion. The views are not updated here, so callers refresh
     * them.
     */
    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
        this.name = promotion.name;
        this.title = promotion.title;
        this.message = promotion.message;
        this.actionLabel = promotion.actionLabel;
        this.imageUrl = promotion.url;
    }

    /**
     * Loads the image at url into the dock (unless keepImage) and returns a bounce of the dock,
     * not yet started.
     */
    public l createRequest(String url, boolean keepImage) {
        if (!keepImage) {
            loadImage(context, dockViews.image, url);
        }
        View root = dockViews.root;
        // Before the first layout the height is 0, so the bar's 64 dp minimum is used.
        float height = root.getHeight() > 0 ? root.getHeight() : DisplayUtils.dpToPx(64, root.getResources().getDisplayMetrics().density);
        // The jump is a third of the height, toward the inside of the screen. For example, a 192
        // px bottom dock goes to -64 px, back to 0, to -32 px, and settles at 0.
        float jump = (bottom ? -height : height) / 3f;
        ObjectAnimator bounce = ObjectAnimator.ofFloat(root, "translationY", 0f, jump, 0f, jump / 2f, 0f);
        bounce.setDuration(600);
        return new l(bounce);
    }

    public void bindMessage(View root, String msg) {
        TextView view = (TextView) root.findViewWithTag(DockViewFactory.MESSAGE_TAG);
        // An empty message leaves the view as it was, either hidden or showing its old text.
        if (view != null && !TextUtils.isEmpty(msg)) {
            view.setText(msg);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void loadImage(Context context, ImageView view, String url) {
        // With no url, the previous image stays in place.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ImageLoader.initialize(context);
        int size = DisplayUtils.dpToPx(48, context.getResources().getDisplayMetrics().density);
        ImageLoader.getInstance().load(new com.quaderia.sdk.dependencies.a.b.a.i(new com.quaderia.sdk.dependencies.a.b.l.a_2(url).a(),
                size, size, com.quaderia.sdk.dependencies.a.b.a.l.a), view);
    }

    /**
     * Adds the dock to the activity's content, above or below everything else there.
     */
    public void attach(Activity activity) {
        View root = dockViews.root;
        // A view can have only one parent, so adding it twice would throw. A second call only
        // refreshes loaded and top.
        if (root.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, bottom ? Gravity.BOTTOM : Gravity.TOP);
            if (bottom) {
                params.bottomMargin = dockInset;
            } else if (statusBarInset) {
                // Only a top dock gets the status-bar margin, and only when statusBarInset is set.
                params.topMargin = statusBarHeight(activity.getResources());
            }
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(root, params);
        }
        loaded = true;
        // Read right after addView and before layout, so the position may still be 0.
        // DockLayoutListener calls updateTop again once the dock has a height.
        updateTop();
    }

    void updateTop() {
        int[] location = new int[2];
        dockViews.root.getLocationOnScreen(location);
        top = location[1];
    }

    /**
     * Puts the dock (view is its root) out of sight at once; every caller passes a duration of 0.
     */
    public void hideView(View view, int durationMs) {
        setVisible(false);
    }

    /**
     * Slides the dock into view after delayMs, with the will-show and did-show events.
     */
    public void slideIn(View view, long delayMs) {
        // Set before the delay runs, so showBreakpoint does not start a second slide in the
        // meantime.
        visible = true;
        // Needs dockBreakpoint to be set. The name is captured now, so the events name this
        // breakpoint even if the dock gets a new one while sliding.
        final String breakpoint = dockBreakpoint.name;
        slide(view, true, delayMs,
                () -> EventBus.getInstance().post(new PromotionEvents.PromotionClicked(breakpoint)),
                () -> EventBus.getInstance().post(new PromotionEvents.PromotionShown(breakpoint)));
    }

    /**
     * Slides the dock out of view, with the will-hide and did-hide events.
     */
    public void slideOut(View view) {
        // Set at once, so a showBreakpoint in the meantime sees the dock as hidden and slides it
        // in again.
        visible = false;
        final String breakpoint = dockBreakpoint.name;
        slide(view, false, 0,
                () -> EventBus.getInstance().post(new PromotionEvents.PromotionLoaded(breakpoint)),
                () -> EventBus.getInstance().post(new PromotionEvents.AdFailed(breakpoint)));
    }

    public void setVisible(boolean visible) {
        // Drops any pending slide first, so its end cannot undo this visibility.
        stopSlide();
        this.visible = visible;
        if (dockViews != null) {
            dockViews.root.setTranslationY(0f);
            // INVISIBLE rather than GONE keeps the dock's height, which the slides and updateTop
            // read.
            dockViews.root.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Moves the view between its place and just beyond its screen edge. Its height is read on
     * every frame, as the view may not be laid out yet when this starts.
     */
    void slide(final View view, final boolean in, long delayMs, final Runnable onStart, final Runnable onEnd) {
        stopSlide();
        // The animated value is the fraction of the height off screen: 1 to 0 slides in, 0 to 1
        // slides out.
        ValueAnimator animator = ValueAnimator.ofFloat(in ? 1f : 0f, in ? 0f : 1f);
        animator.setStartDelay(delayMs);
        animator.setDuration(SLIDE_DURATION);
        animator.addUpdateListener(animation -> view.setTranslationY(
                (bottom ? view.getHeight() : -view.getHeight()) * (Float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                busy = true;
                // Placed at its start position only when the delay ends, so a dock waiting to
                // slide in stays as it was until then.
                view.setTranslationY(in ? (bottom ? view.getHeight() : -view.getHeight()) : 0f);
                view.setVisibility(View.VISIBLE);
                onStart.run();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                busy = false;
                sliding = null;
                view.setTranslationY(0f);
                view.setVisibility(in ? View.VISIBLE : View.INVISIBLE);
                onEnd.run();
            }
        });
        sliding = animator;
        animator.start();
    }

    /**
     * Drops the slide under way without its events, so a later change of visibility stands.
     */
    void stopSlide() {
        if (sliding != null) {
            // Listeners go first, since cancel would otherwise call onAnimationEnd, which runs the
            // end event and sets the end visibility.
            sliding.removeAllListeners();
            sliding.cancel();
            sliding = null;
            busy = false;
        }
    }

    static int statusBarHeight(Resources resources) {
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // When the system dimension is missing this gives 0, so a top dock sits at the very top.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
