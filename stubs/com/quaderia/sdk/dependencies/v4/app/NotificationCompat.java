// Stands in for the support-v4 NotificationCompat (r19) that the SDK ships repackaged and
// obfuscated; only the members XplodePushService uses, under their obfuscated names.
package com.quaderia.sdk.dependencies.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Builds notifications from the fields the push service fills in.
 */
public class NotificationCompat {

    static final Impl IMPL = new Impl();

    /** The builder implementation (r19: IMPL). */
    public static Impl a() {
        return IMPL;
    }

    public static class Impl {
        /** build(Builder): a real Notification from the builder's fields and style. */
        public Notification a(final Builder builder) {
            final Notification base = builder.r;
            final Notification.Builder platform = new Notification.Builder(builder.a)
                    .setWhen(base.when)
                    .setSmallIcon(base.icon)
                    .setTicker(base.tickerText)
                    .setDefaults(base.defaults)
                    .setAutoCancel((base.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    .setContentTitle(builder.b)
                    .setContentText(builder.c)
                    .setContentIntent(builder.d)
                    .setLargeIcon(builder.g)
                    .setNumber(builder.i);
            if (builder.l instanceof BigPictureStyle) {
                final BigPictureStyle style = (BigPictureStyle) builder.l;
                final Notification.BigPictureStyle big = new Notification.BigPictureStyle().bigPicture(style.a);
                if (style.g) {
                    big.setSummaryText(style.f);
                }
                platform.setStyle(big.setBigContentTitle(style.e));
            } else if (builder.l instanceof BigTextStyle) {
                final BigTextStyle style = (BigTextStyle) builder.l;
                platform.setStyle(new Notification.BigTextStyle().bigText(style.a).setBigContentTitle(style.e));
            }
            final Notification notification = platform.build();
            notification.flags |= base.flags;
            return notification;
        }
    }

    public static class Builder {
        /** mContext */
        public Context a;
        /** mContentTitle */
        public CharSequence b;
        /** mContentText */
        public CharSequence c;
        /** mContentIntent */
        public PendingIntent d;
        /** mLargeIcon */
        public Bitmap g;
        /** mNumber */
        public int i;
        /** mStyle */
        public Style l;
        /** mNotification: when, icon, ticker, defaults and flags */
        public Notification r = new Notification();

        public Builder(final Context context) {
            this.a = context;
            this.r.when = System.currentTimeMillis();
        }

        /** setStyle(Style) */
        public Builder a(final Style style) {
            this.l = style;
            return this;
        }
    }

    public abstract static class Style {
        /** mBigContentTitle */
        public CharSequence e;
        /** mSummaryText */
        public CharSequence f;
        /** mSummaryTextSet */
        public boolean g;
    }

    public static class BigPictureStyle extends Style {
        /** mPicture */
        public Bitmap a;

        /** setSummaryText(CharSequence) */
        public BigPictureStyle a(final CharSequence summary) {
            this.f = summary;
            this.g = true;
            return this;
        }
    }

    public static class BigTextStyle extends Style {
        /** mBigText */
        public CharSequence a;

        public BigTextStyle(final Builder builder) {
            builder.a(this);
        }
    }
}
