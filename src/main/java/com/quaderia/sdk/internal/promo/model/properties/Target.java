/*
 * Describes where a promotion leads, built from a JSON object and passed between components as a
 * Parcelable. Equality compares all six fields, so two separately parsed targets with the same
 * values compare equal. hashCode mixes the same fields so that equal targets hash alike.
 */
package com.quaderia.sdk.internal.promo.model.properties;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Target implements Parcelable {

    public final String type;
    public final String appNativeId;
    public final String link;
    public final boolean sponsored;
    public final String tracking;
    /**
     * This is the only non-final field, and it feeds equals and hashCode, so changing it changes
     * how the object compares and hashes.
     */
    public String invokeLink;

    /**
     * type and tracking are required and throw JSONException when missing. The other strings
     * default to the empty string and sponsored defaults to false, so no field is null after this
     * constructor.
     */
    public Target(JSONObject json) throws JSONException {
        this.type = json.getString("type");
        this.appNativeId = json.optString("appNativeId");
        this.link = json.optString("link");
        this.invokeLink = json.optString("invokeLink");
        this.tracking = json.getString("tracking");
        this.sponsored = json.optBoolean("sponsored");
    }

    /**
     * The field order here (type, appNativeId, link, invokeLink, tracking, sponsored) differs from
     * the declaration order and must match the private Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(appNativeId);
        dest.writeString(link);
        dest.writeString(invokeLink);
        dest.writeString(tracking);
        dest.writeByte(sponsored ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("hiding")
    public static final Creator CREATOR = new Creator() {

        @Override
        public Target createFromParcel(Parcel source) {
            return new Target(source);
        }

        @Override
        public Target[] newArray(int size) {
            return new Target[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Target target = (Target) o;

        if (sponsored != target.sponsored) return false;
        if (appNativeId != null ? !appNativeId.equals(target.appNativeId) : target.appNativeId != null)
            return false;
        if (invokeLink != null ? !invokeLink.equals(target.invokeLink) : target.invokeLink != null)
            return false;
        if (link != null ? !link.equals(target.link) : target.link != null) return false;
        if (tracking != null ? !tracking.equals(target.tracking) : target.tracking != null)
            return false;
        // type is compared without a null check, relying on it having been filled from the
        // required JSON key.
        if (!type.equals(target.type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field's hash, counting
        // null as 0 and sponsored as 1 or 0.
        int result = type.hashCode();
        result = 31 * result + (appNativeId != null ? appNativeId.hashCode() : 0);
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (invokeLink != null ? invokeLink.hashCode() : 0);
        result = 31 * result + (tracking != null ? tracking.hashCode() : 0);
        result = 31 * result + (sponsored ? 1 : 0);
        return result;
    }

    private Target(Parcel in) {
        this.type = in.readString();
        this.appNativeId = in.readString();
        this.link = in.readString();
        this.invokeLink = in.readString();
        this.tracking = in.readString();
        this.sponsored = in.readByte() != 0;
    }
}
