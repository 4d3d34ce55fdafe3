package com.quaderia.sdk.internal.promo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaderia.sdk.internal.promo.model.properties.BreakpointSettings;

/**
 * A named place in the app where a promotion can show: its settings and its promotion, either of
 * which may be missing. active is set when it was read from the cache. Parcelable, so the
 * promotion screen gets it as an Intent extra; the promotion travels as its JSON text.
 */
public class Breakpoint implements Parcelable {

    public final String name;
    public final BreakpointSettings settings;
    public final Promotion promotion;
    public boolean active;

    public Breakpoint(String name, BreakpointSettings settings, Promotion promotion) {
        this.name = name;
        this.settings = settings;
        this.promotion = promotion;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other misreads the parcel.
     */
    private Breakpoint(Parcel in) {
        this.name = in.readString();
        this.active = in.readByte() != 0;
        this.settings = in.readParcelable(BreakpointSettings.class.getClassLoader());
        String json = in.readString();
        // A null string stands for a missing promotion. A promotion whose JSON no longer parses
        // also comes back null.
        this.promotion = json == null ? null : Promotion.fromJson(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte(active ? (byte) 1 : (byte) 0);
        dest.writeParcelable(settings, flags);
        // Only the JSON text is written, since Promotion is not Parcelable. fromJson rebuilds the
        // same subclass from its "type".
        dest.writeString(promotion == null ? null : promotion.json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Breakpoint> CREATOR = new Creator<Breakpoint>() {
        @Override
        public Breakpoint createFromParcel(Parcel source) {
            return new Breakpoint(source);
        }

        @Override
        public Breakpoint[] newArray(int size) {
            return new Breakpoint[size];
        }
    };
}
