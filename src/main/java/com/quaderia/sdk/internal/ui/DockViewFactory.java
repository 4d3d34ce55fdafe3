/*
 * Builds one promotion dock as a tree of views, all in code. A FrameLayout root holds a horizontal
 * bar with, in order, the icon, a column of title and message, an optional badge and the action
 * label. The flags and texts passed in decide which parts show and what they read. The views that
 * later code changes are handed back in a DockViews. The message view is instead found by its tag.
 */
package com.quaderia.sdk.internal.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaderia.sdk.internal.utils.DisplayUtils;
import com.quaderia.sdk.internal.views.DockBackground;

/**
 * Builds the promotion dock's views in code: a full-width bar with the promotion's icon, its
 * title, a message line (hidden until bound), an optional badge and the action label.
 */
public final class DockViewFactory {

    /**
     * PromotionState.bindMessage and ActivityRegistry.presentPromotion find the message view by
     * this tag, since DockViews holds no field for it.
     */
    public static final String MESSAGE_TAG = "xplode_dock_message";

    private DockViewFactory() {
    }

    /**
     * The views of one dock.
     */
    public static class DockViews {
        public View root;
        public View frame;
        public ImageView image;
        public TextView title;
        public TextView action;
    }

    /**
     * @param showImage whether the bar shows the promotion icon
     * @param recommendedApps whether the dock is for recommended apps, which shows a badge
     * @param showAction whether the bar shows the action label
     * @param bottom whether the dock sits at the bottom of the screen
     * @param newApps the badge number of a recommended-apps dock, shown when above 0
     * @param totalApps the number of recommended apps, shown with the badge when above 0
     */
    public static DockViews create(Context context, String name, String title, String message, String actionLabel,
                                   boolean showImage, boolean recommendedApps, boolean showAction, boolean bottom,
                                   int newApps, int totalApps) {
        float density = context.getResources().getDisplayMetrics().density;
        // The 8 dp unit spaces the bar, the icon, the badge and the action, and doubles as the
        // action's horizontal padding.
        int padding = DisplayUtils.dpToPx(8, density);
        DockViews views = new DockViews();

        FrameLayout root = new FrameLayout(context);
        // PromotionState.attach adds root with its own layout params, which carry its margins, so
        // these params last only until then.
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, bottom ? Gravity.BOTTOM : Gravity.TOP));
        views.root = root;

        LinearLayout frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.HORIZONTAL);
        frame.setGravity(Gravity.CENTER_VERTICAL);
        frame.setPadding(padding, padding, padding, padding);
        // The 64 dp floor matches the height createRequest assumes for a bounce before root has
        // been laid out.
        frame.setMinimumHeight(DisplayUtils.dpToPx(64, density));
        frame.setBackground(new DockBackground());
        root.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        views.frame = frame;

        int iconSize = DisplayUtils.dpToPx(48, density);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // GONE rather than INVISIBLE, so a hidden icon leaves no 48 dp gap.
        image.setVisibility(showImage ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        imageParams.rightMargin = padding;
        frame.addView(image, imageParams);
        views.image = image;

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the texts whatever width the icon, badge and action leave. A
        // long title then wraps to two lines and is cut with an ellipsis, instead of pushing the
        // action off the bar.
        frame.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // An empty or null title falls back to the name. presentPromotion applies the same rule
        // when the promotion changes.
        titleView.setText(TextUtils.isEmpty(title) ? name : title);
        texts.addView(titleView);
        views.title = titleView;

        TextView messageView = new TextView(context);
        messageView.setTag(MESSAGE_TAG);
        messageView.setTextColor(0xFFDDE6F0);
        messageView.setTextSize(14);
        messageView.setText(message);
        // Stays hidden even when a message is passed. bindMessage shows it only for non-empty
        // text, and presentPromotion rebinds it only once it is visible.
        messageView.setVisibility(View.GONE);
        texts.addView(messageView);

        // For example, newApps 3 with totalApps 10 reads "3/10", and with totalApps 0 it reads
        // "3". The badge is not kept in DockViews, so later code cannot change it.
        if (recommendedApps && newApps > 0) {
            TextView badge = new TextView(context);
            badge.setText(totalApps > 0 ? newApps + "/" + totalApps : String.valueOf(newApps));
            badge.setTextColor(Color.WHITE);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setPadding(padding, padding / 2, padding, padding / 2);
            GradientDrawable badgeShape = new GradientDrawable();
            badgeShape.setColor(0xFFD32F2F);
            badgeShape.setCornerRadius(iconSize);
            badge.setBackground(badgeShape);
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeParams.rightMargin = padding;
            // Added after the texts, so it sits between them and the action.
            frame.addView(badge, badgeParams);
        }

        TextView action = new TextView(context);
        action.setText(actionLabel);
        action.setTextColor(Color.BLACK);
        action.setTextSize(15);
        action.setTypeface(Typeface.DEFAULT_BOLD);
        action.setPadding(2 * padding, padding, 2 * padding, padding);
        GradientDrawable actionShape = new GradientDrawable();
        actionShape.setColor(0xFFFFC107);
        actionShape.setCornerRadius(padding / 2f);
        action.setBackground(actionShape);
        // Shown only when showAction is set and the label is non-empty.
        action.setVisibility(showAction && !TextUtils.isEmpty(actionLabel) ? View.VISIBLE : View.GONE);
        frame.addView(action);
        views.action = action;

        return views;
    }
}
