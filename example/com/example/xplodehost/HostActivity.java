/*
 * The only screen of the example host app. It builds a one-label view in code and sets up the SDK:
 * the preload flag first, then this activity as status listener, then initialization with a handle
 * and secret. It forwards its resume and pause to the SDK. Public methods stand in for button
 * handlers that show a promotion, attach a dock, or log an event or purchase. Each listener
 * callback only prints its arguments, and presentation is always allowed.
 */
package com.example.xplodehost;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaderia.sdk.PromotionPresentFailedReason;
import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.XplodeListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The one screen of the example host app: it calls the SDK as an integrating app does, and
 * prints every listener callback.
 */
public class HostActivity extends Activity implements XplodeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built in code with no resource file: a frame holding one label.
        FrameLayout content = new FrameLayout(this);
        TextView text = new TextView(this);
        text.setText("Example host");
        content.addView(text);
        setContentView(content);
        // The preload flag and this listener are set before initialize, so both are in place for
        // whatever initialization reports.
        Xplode.preloadPromotionsOnLaunch(true);
        Xplode.addStatusListener(this);
        Xplode.initialize(this, "example-handle", "example-secret");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Xplode.onResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK is told about the pause before the framework's own pause runs; onResume does the
        // reverse and forwards after super.
        Xplode.onPause(this);
        super.onPause();
    }

    /** A button of the host app would call these. */
    public void showOffer(String breakpoint) {
        Xplode.showPromotion(this, breakpoint);
    }

    public void addDock(String breakpoint) {
        Xplode.setupPromotionDock(this, breakpoint, true);
    }

    public void levelUp(int level) {
        // Property values are stored as text, so level 2 is sent as "2".
        Map props = new HashMap();
        props.put("level", String.valueOf(level));
        Xplode.logEvent("level_up", props);
    }

    public void purchased() {
        // The purchase is passed as one JSON string with order id, product id and purchase time;
        // nothing here parses it.
        Xplode.logMonetization("{\"orderId\":\"order-1\",\"productId\":\"coins_100\",\"purchaseTime\":\"1765500000000\"}");
    }

    @Override
    public void onSDKInitialized(boolean initialized) {
        System.out.println("listener: onSDKInitialized(" + initialized + ")");
    }

    @Override
    public boolean onPromotionPresent(String promotionName) {
        System.out.println("listener: onPromotionPresent(" + promotionName + ") -> true");
        // Returning true lets every named promotion be presented; false would stop it.
        return true;
    }

    @Override
    public void onPromotionPresentFailed(String promotionName, PromotionPresentFailedReason reason) {
        System.out.println("listener: onPromotionPresentFailed(" + promotionName + ", " + reason + ")");
    }

    @Override
    public void onPromotionPresentCancelled(String promotionName) {
        System.out.println("listener: onPromotionPresentCancelled(" + promotionName + ")");
    }

    @Override
    public void onPromotionClosed(String promotionName) {
        System.out.println("listener: onPromotionClosed(" + promotionName + ")");
    }

    @Override
    public void onPromotionClicked(String promotionName) {
        System.out.println("listener: onPromotionClicked(" + promotionName + ")");
    }

    @Override
    public void onVideoPlaybackFinished(String promotionName) {
        System.out.println("listener: onVideoPlaybackFinished(" + promotionName + ")");
    }
}
