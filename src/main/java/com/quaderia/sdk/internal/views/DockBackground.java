package com.quaderia.sdk.internal.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The dock's background: a solid dark blue bar, fully opaque for a top dock and slightly
 * translucent for a bottom one.
 */
public final class DockBackground extends Drawable {

    static final int COLOR = 0x1E3A5F;

    public boolean opaque;

    final Paint paint = new Paint();

    int alpha = 255;

    @Override
    public void draw(Canvas canvas) {
        int base = opaque ? 255 : 230;
        // The drawable's alpha scales the base into the top byte: translucent 230 with alpha 128
        // gives 115.
        paint.setColor(((base * alpha / 255) << 24) | COLOR);
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Opaque only when the dock is opaque and no extra alpha is set, so the system may skip
        // drawing what lies behind.
        return opaque && alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
