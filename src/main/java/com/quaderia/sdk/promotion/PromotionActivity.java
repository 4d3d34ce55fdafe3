/*
 * Builds a full-screen promotion from the Breakpoint in the launching intent, picks an
 * interstitial, grid, recommended-apps or video layout by the promotion's subtype, and lays a
 * close button over it. On first creation it reports the presentation to the PromotionManager,
 * passing the tracking ids of the shown items for grids and recommended apps. A 250 ms fade-in
 * ends in opened(), which posts the start event and starts any video. Item and action taps go
 * through click(), which reports, opens the target and calls close(). The closing flag, set once
 * in close(), turns later calls of opened, close and click into no-ops, and playing ties the video
 * listeners to close() so the stop event is posted at most once.
 */
package com.quaderia.sdk.promotion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quaderia.sdk.SDKNotInitializedException;
import com.quaderia.sdk.dependencies.a.b.a.i;
import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.promo.BreakpointStorage;
import com.quaderia.sdk.internal.promo.CancelRequestsTask;
import com.quaderia.sdk.internal.promo.MediaCache;
import com.quaderia.sdk.internal.promo.PromotionManager;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.InterstitialPromotion;
import com.quaderia.sdk.internal.promo.model.MediaPromotion;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.promo.model.properties.PromotionItem;
import com.quaderia.sdk.internal.promo.model.properties.Target;
import com.quaderia.sdk.internal.utils.DisplayUtils;
import com.quaderia.sdk.internal.utils.ImageLoader;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;

import sdk.logging.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The promotion screen, started by the SDK with the breakpoint to show (extra "p"). It shows an
 * interstitial, a grid, a list of recommended apps or a video, with views built in code; reports
 * the presentation and each click to the server; opens the tapped target; and posts the open,
 * close and playback events. The host app declares it in its manifest.
 */
public class PromotionActivity extends Activity {

    /**
     * Scrim behind everything: black at alpha 0xE6, which is 230 of 255, about 90% opaque.
     */
    static final int SCRIM = 0xE6000000;

    /**
     * Fill of the rounded panels; alpha 0xF0 leaves them nearly opaque.
     */
    static final int PANEL = 0xF01E3A5F;

    /**
     * Opaque fill of the action buttons, which get black label text.
     */
    static final int ACCENT = 0xFFFFC107;

    /**
     * Read from extra "p"; when it or its promotion is null the screen finishes in onCreate
     * without building views.
     */
    Breakpoint breakpoint;

    /**
     * Carried in every posted event; it stays null when the breakpoint is missing, and onDestroy
     * still posts with it then.
     */
    String name;

    /**
     * The presentation time, sent with both the present report and each click report.
     */
    long presentTime;

    /**
     * From extra "has_p", false when absent; sent only with click reports.
     */
    boolean fromDock;

    /**
     * Set only by close(); once true, opened, close and click return at once.
     */
    boolean closing;

    FrameLayout root;

    /**
     * Set only by media() when the promotion has a video, so it is null for the other types and
     * for a media promotion without one.
     */
    VideoView video;

    /**
     * True from the start in opened() until completion, an error or close, whichever comes first.
     */
    boolean playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParcelableExtra returns null when the extra is absent, which the checks below handle.
        breakpoint = getIntent().getParcelableExtra("p");
        name = breakpoint == null ? null : breakpoint.name;
        // The orientation call doubles as the initialization check: an uninitialized SDK throws
        // and the screen finishes before any view or report exists.
        try {
            setRequestedOrientation(XplodeSdk.getInstance().promotionOrientation);
        } catch (SDKNotInitializedException e) {
            Logger.warn("Promotion screen started before the SDK was initialized.");
            finish();
            return;
        }
        Promotion promotion = breakpoint == null ? null : breakpoint.promotion;
        if (promotion == null) {
            Logger.warn("Promotion screen started without a promotion.");
            finish();
            return;
        }
        // Defaults to the creation time when the launcher passed none.
        presentTime = getIntent().getLongExtra("p_present", System.currentTimeMillis());
        fromDock = getIntent().getBooleanExtra("has_p", false);
        // The image loader must be set up before the builders below call load().
        ImageLoader.initialize(getApplicationContext());

        root = new FrameLayout(this);
        root.setBackgroundColor(SCRIM);
        // Stays null for interstitial and media promotions; for grids and recommended apps it
        // becomes a set, empty when no item has a tracking id.
        Set<String> shownIds = null;
        if (promotion instanceof InterstitialPromotion) {
            root.addView(interstitial((InterstitialPromotion) promotion));
        } else if (promotion instanceof GridPromotion) {
            shownIds = trackingIds(((GridPromotion) promotion).items);
            root.addView(grid(promotion, ((GridPromotion) promotion).items));
        } else if (promotion instanceof RecommendedAppsPromotion) {
            shownIds = trackingIds(((RecommendedAppsPromotion) promotion).items);
            root.addView(recommendedApps(promotion, ((RecommendedAppsPromotion) promotion).items));
        } else if (promotion instanceof MediaPromotion) {
            // media() also sets the video field, which the report below and opened() read.
            root.addView(media((MediaPromotion) promotion));
        }
        // Added last so it draws above the content: a 48 dp square in the top end corner.
        root.addView(closeButton(), new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END));
        setContentView(root);

        // A null state means a first creation, so a screen recreated after rotation, for example,
        // does not report again.
        if (savedInstanceState == null) {
            PromotionManager manager = XplodeSdk.getPromotionManager();
            if (promotion instanceof MediaPromotion) {
                // The media report says whether a video view was built.
                manager.reportMediaPresent(breakpoint, presentTime, video != null);
            } else {
                manager.reportPresent(breakpoint, presentTime, shownIds);
            }
            if (promotion instanceof RecommendedAppsPromotion) {
                // Gets the same id set that reportPresent would have received.
                TaskExecutor.getInstance().execute(new CancelRequestsTask(manager, shownIds));
            }
        }

        // The content fades from transparent to opaque over 250 ms; only at the end does opened()
        // post and start the video.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(root, "alpha", 0f, 1f);
        fadeIn.setDuration(250);
        fadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                opened();
            }
        });
        fadeIn.start();
    }

    /**
     * The content is on screen: tells so, and starts the video if there is one.
     */
    void opened() {
        // A close during the fade-in skips the start event and the video.
        if (closing) {
            return;
        }
        EventBus.getInstance().post(new PromotionEvents.SessionStarted(name));
        if (video != null) {
            video.start();
            // Marks playback so close() and the error listener know there is something to stop.
            playing = true;
            EventBus.getInstance().post(new PromotionEvents.AdClosed(name));
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Starts closing: tells so, stops a playing video, and finishes without a transition.
     */
    void close() {
        // Back, the close button and click() can all reach here; only the first call posts and
        // finishes.
        if (closing) {
            return;
        }
        // Set first, so taps that arrive while finishing are ignored.
        closing = true;
        EventBus.getInstance().post(new PromotionEvents.PromotionCancelled(name));
        // A video that already completed or failed has playing false, so stopPlayback and the stop
        // event are skipped.
        if (playing) {
            playing = false;
            video.stopPlayback();
            EventBus.getInstance().post(new PromotionEvents.AdShown(name));
        }
        finish();
        // Called right after finish(), zero resources remove the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the system destroys the screen only to recreate it, so this
        // posts only when the screen goes away for good, including the early finishes in onCreate,
        // where name may be null.
        if (isFinishing()) {
            EventBus.getInstance().post(new PromotionEvents.PromotionRequested(name));
        }
    }

    /**
     * Reports the click, opens the target and closes the screen.
     *
     * @param type the index of the tapped item, 0 when the promotion has one target
     */
    void click(Target target, int type) {
        // After the first click or close further taps do nothing, so a click is reported at most
        // once.
        if (closing) {
            return;
        }
        // Reported before opening, with a null tracking value when there is no target; type is the
        // item index, 0 for single-target layouts.
        XplodeSdk.getPromotionManager().reportClick(breakpoint, presentTime, fromDock,
                target == null ? null : target.tracking, type);
        // With no target the click is still reported and the screen still closes.
        if (target != null) {
            open(target);
        }
        close();
    }

    /**
     * Opens the installed app (at its invoke link when there is one), else the link.
     */
    void open(Target target) {
        // Resolution order: the installed app at its invoke link, then the installed app's launch
        // intent, then the web link. For example, an appNativeId that is not installed gives a
        // null launch intent, so the link is used.
        Intent intent = null;
        if (!TextUtils.isEmpty(target.appNativeId)) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(target.appNativeId);
            // The invoke link is used only when the app is installed, and setPackage limits it to
            // that app.
            if (launch != null && !TextUtils.isEmpty(target.invokeLink)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target.invokeLink));
                intent.setPackage(target.appNativeId);
            } else {
                intent = launch;
            }
        }
        if (intent == null && !TextUtils.isEmpty(target.link)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target.link));
        }
        // No app and no link: nothing opens, and click() still closes the screen.
        if (intent == null) {
            return;
        }
        // NEW_TASK starts the target in its own task, apart from this screen, which finishes right
        // after.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("No activity found to open promotion target " + intent.getData());
        }
    }

    View interstitial(final InterstitialPromotion promotion) {
        FrameLayout frame = new FrameLayout(this);
        // screen[0] is the width and screen[1] the height, as fits() compares them.
        int[] screen = DisplayUtils.screenSize(this);
        ImageView background = new ImageView(this);
        background.setTag("background");
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The whole background is one tap target, reported with index 0 like the action button.
        background.setOnClickListener(v -> click(promotion.target, 0));
        PromotionImage image = background(promotion, screen);
        // With no background image the view stays empty over the scrim.
        if (image != null) {
            load(image, screen[0], screen[1], com.quaderia.sdk.dependencies.a.b.a.l.b, background);
        }
        frame.addView(background);

        LinearLayout panel = panel();
        if (promotion.icon != null) {
            ImageView icon = new ImageView(this);
            load(promotion.icon, dp(60), dp(60), com.quaderia.sdk.dependencies.a.b.a.l.a, icon);
            panel.addView(icon, new LinearLayout.LayoutParams(dp(60), dp(60)));
        }
        panel.addView(text(promotion.title, 22, true));
        panel.addView(text(promotion.message, 16, false));
        panel.addView(actionButton(promotion.actionLabel, v -> click(promotion.target, 0)));
        // Full width: a wrap-content panel would take the icon's width and cut the texts.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.setMargins(dp(24), 0, dp(24), dp(24));
        frame.addView(panel, params);
        return frame;
    }

    /**
     * The first background made for the screen's shape: type 1, or the rotated type 2 when only
     * that one fits the current orientation.
     */
    static PromotionImage background(InterstitialPromotion promotion, int[] screen) {
        // Example on a portrait 1080 by 1920 screen: a type 1 image of 1920 by 1080 does not fit
        // and a type 2 image of 1080 by 1920 does, so type 2 is returned. When both or neither
        // fit, type 1 wins; without a type 1 image the type 2 one is returned, and with neither
        // the result is null.
        List<PromotionImage> images = promotion.imagesOfType(1);
        List<PromotionImage> rotated = promotion.imagesOfType(2);
        PromotionImage image = images.isEmpty() ? null : images.get(0);
        PromotionImage other = rotated.isEmpty() ? null : rotated.get(0);
        if (image == null || (other != null && fits(other, screen) && !fits(image, screen))) {
            return other;
        }
        return image;
    }

    /**
     * An image with a zero or negative side never fits; because the test uses >=, a square image
     * or screen counts as landscape.
     */
    static boolean fits(PromotionImage image, int[] screen) {
        return image.width > 0 && image.height > 0 && (image.width >= image.height) == (screen[0] >= screen[1]);
    }

    View grid(Promotion promotion, List<PromotionItem> items) {
        LinearLayout list = panel();
        list.addView(text(promotion.title, 22, true));
        LinearLayout row = null;
        for (int index = 0; index < items.size(); index++) {
            // A row starts at index 0, 3, 6 and so on, so 7 items give rows of 3, 3 and 1.
            if (index % 3 == 0) {
                row = new LinearLayout(this);
                list.addView(row);
            }
            final PromotionItem item = items.get(index);
            // The index is the type reported with the tile's click.
            final int type = index;
            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(dp(8), dp(8), dp(8), dp(8));
            tile.setTag("item:" + index);
            tile.setOnClickListener(v -> click(item.target, type));
            tile.addView(icon(item), new LinearLayout.LayoutParams(dp(60), dp(60)));
            tile.addView(text(item.name, 14, false));
            // row is never null here because index 0 always creates one; each tile is 96 dp wide.
            row.addView(tile, new LinearLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return scroll(list);
    }

    View recommendedApps(Promotion promotion, List<PromotionItem> items) {
        LinearLayout list = panel();
        list.addView(text(promotion.title, 22, true));
        for (int index = 0; index < items.size(); index++) {
            final PromotionItem item = items.get(index);
            final int type = index;
            // One listener serves the row and its button, so both report the same index.
            View.OnClickListener listener = v -> click(item.target, type);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));
            row.setTag("item:" + index);
            row.setOnClickListener(listener);
            row.addView(icon(item), new LinearLayout.LayoutParams(dp(60), dp(60)));
            TextView label = text(item.name, 16, false);
            label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            label.setPadding(dp(12), dp(4), dp(12), dp(4));
            // Zero width with weight 1 lets the label take the space left between the icon and the
            // button.
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Every row shows the promotion's single action label.
            row.addView(actionButton(promotion.actionLabel, listener));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return scroll(list);
    }

    /**
     * The video, from the media cache when it is there, else from its url; the end card follows
     * it. Without a video only the end card shows.
     */
    View media(final MediaPromotion promotion) {
        final FrameLayout frame = new FrameLayout(this);
        // No video: only the end card shows, and video stays null, so opened() starts nothing.
        if (promotion.video == null) {
            frame.addView(endCard(promotion), centered());
            return frame;
        }
        // The cached file is used when it exists; otherwise the key itself is parsed as the URI.
        File file = MediaCache.file(this, promotion.video.key);
        video = new VideoView(this);
        video.setTag("video");
        video.setVideoURI(file.exists() ? Uri.fromFile(file) : Uri.parse(promotion.video.key));
        // The end card is added last to the frame, so it draws over the final video frame.
        video.setOnCompletionListener(player -> {
            playing = false;
            EventBus.getInstance().post(new PromotionEvents.AdClicked(name));
            frame.addView(endCard(promotion), centered());
        });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own; the end card appears instead.
        video.setOnErrorListener((player, what, extra) -> {
            Logger.warn("Could not play the video of promotion " + name + " (" + what + ", " + extra + ").");
            // An error before playback started posts nothing.
            if (playing) {
                playing = false;
                EventBus.getInstance().post(new PromotionEvents.AdShown(name));
            }
            frame.addView(endCard(promotion), centered());
            return true;
        });
        frame.addView(video, centered());
        return frame;
    }

    View endCard(final MediaPromotion promotion) {
        LinearLayout panel = panel();
        panel.setTag("end_card");
        panel.addView(text(promotion.title, 22, true));
        panel.addView(text(promotion.message, 16, false));
        // The end card reports its click with index 0, like the other single-target layouts.
        panel.addView(actionButton(promotion.actionLabel, v -> click(promotion.target, 0)));
        return panel;
    }

    FrameLayout.LayoutParams centered() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
    }

    ImageView icon(PromotionItem item) {
        ImageView icon = new ImageView(this);
        // Without an icon the view stays empty but still fills the 60 dp slot the caller gives it.
        if (item.icon != null) {
            load(item.icon, dp(60), dp(60), com.quaderia.sdk.dependencies.a.b.a.l.a, icon);
        }
        return icon;
    }

    /**
     * Loads the image as prepareImages preloads it, so it comes from the cache.
     */
    void load(PromotionImage image, int width, int height, com.quaderia.sdk.dependencies.a.b.a.l mode, ImageView view) {
        ImageLoader.getInstance().load(new i(BreakpointStorage.imageSource(image), width, height, mode), view);
    }

    static Set<String> trackingIds(List<PromotionItem> items) {
        // Null and empty ids are skipped and duplicates collapse; an empty list gives an empty
        // set, never null.
        Set<String> ids = new HashSet<String>();
        for (PromotionItem item : items) {
            if (!TextUtils.isEmpty(item.trackingId)) {
                ids.add(item.trackingId);
            }
        }
        return ids;
    }

    LinearLayout panel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(PANEL);
        shape.setCornerRadius(dp(8));
        panel.setBackground(shape);
        return panel;
    }

    View scroll(View content) {
        ScrollView scroll = new ScrollView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The 56 dp top margin keeps the content below the 48 dp close button.
        params.setMargins(dp(16), dp(56), dp(16), dp(16));
        scroll.setLayoutParams(params);
        scroll.addView(content);
        return scroll;
    }

    TextView text(String value, int sizeSp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setPadding(0, dp(4), 0, dp(4));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // A null or empty value hides the view with GONE, so it takes no space; setTextSize takes
        // sp.
        view.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        return view;
    }

    TextView actionButton(String label, View.OnClickListener listener) {
        // Built on text(), so an empty label leaves the button hidden and untappable.
        TextView button = text(label, 16, true);
        button.setTag("action");
        button.setTextColor(Color.BLACK);
        button.setPadding(dp(20), dp(10), dp(20), dp(10));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ACCENT);
        shape.setCornerRadius(dp(4));
        button.setBackground(shape);
        button.setOnClickListener(listener);
        return button;
    }

    TextView closeButton() {
        TextView close = new TextView(this);
        close.setTag("close");
        close.setText("\u00D7");
        close.setContentDescription("Close");
        close.setTextColor(Color.WHITE);
        close.setTextSize(28);
        close.setTypeface(Typeface.DEFAULT_BOLD);
        close.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(0xCC333333);
        close.setBackground(shape);
        // Goes straight to close(), so closing this way reports no click.
        close.setOnClickListener(v -> close());
        return close;
    }

    int dp(int value) {
        // Converts dp to pixels with the current display density; every size in this class passes
        // through here.
        return DisplayUtils.dpToPx(value, getResources().getDisplayMetrics().density);
    }
}
