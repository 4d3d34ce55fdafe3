/*
 * Holds one set of breakpoint options parsed from a JSON string and passes them between Android
 * components as a Parcelable. The public constructor reads the JSON. writeToParcel and the private
 * Parcel constructor must agree on field order, and CREATOR connects the two for the framework.
 */
package com.quaderia.sdk.internal.promo.model.properties;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.logging.Logger;

@SuppressWarnings("all")
public class BreakpointSettings implements Parcelable {

    public boolean checkForContentHashMatchOnPresent;
    public float frequency;
    public boolean cacheResources;
    public long cacheExpiration;
    public boolean reloadOnPresent;
    public String tracking;
    public String hash;

    /**
     * Five keys are required, and a missing or mistyped one raises JSONException, which is logged
     * and rethrown as IllegalArgumentException. hash and tracking are optional and become the
     * empty string when absent.
     */
    public BreakpointSettings(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getString coerces a JSON number to text, so both 0.5 and "0.5" end up as 0.5f. A
            // non-numeric string makes Float.valueOf throw NumberFormatException, which this catch
            // does not handle.
            this.frequency = Float.valueOf(jsonObject.getString("frequency"));
            this.cacheResources = jsonObject.getBoolean("cacheResources");
            this.cacheExpiration = jsonObject.getLong("cacheExpiration");
            this.reloadOnPresent = jsonObject.getBoolean("reloadOnPresent");
            this.checkForContentHashMatchOnPresent = jsonObject.getBoolean("checkForContentHashMatchOnPresent");
            this.hash = jsonObject.optString("hash");
            this.tracking = jsonObject.optString("tracking");

        } catch (JSONException e) {
            Logger.log("Exception when parsing JSON response: " + e.getMessage());
            throw new IllegalArgumentException("Response JSON is malformed!");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is frequency, cacheResources, cacheExpiration, reloadOnPresent,
        // checkForContentHashMatchOnPresent, hash, tracking. Reordering breaks createFromParcel.
        dest.writeFloat(this.frequency);
        // Parcel has no boolean writer, so each flag travels as one byte: 1 for true, 0 for false.
        dest.writeByte(this.cacheResources ? (byte) 1 : (byte) 0);
        dest.writeLong(this.cacheExpiration);
        dest.writeByte(this.reloadOnPresent ? (byte) 1 : (byte) 0);
        dest.writeByte(this.checkForContentHashMatchOnPresent ? (byte) 1 : (byte) 0);
        dest.writeString(this.hash);
        dest.writeString(this.tracking);
    }

    @SuppressWarnings("hiding")
    public static final Creator CREATOR = new Creator() {
        @Override
        public BreakpointSettings createFromParcel(Parcel source) {
            return new BreakpointSettings(source);
        }

        @Override
        public BreakpointSettings[] newArray(int size) {
            return new BreakpointSettings[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; any nonzero byte reads back
     * as true.
     */
    private BreakpointSettings(Parcel in) {
        this.frequency = in.readFloat();
        this.cacheResources = in.readByte() != 0;
        this.cacheExpiration = in.readLong();
        this.reloadOnPresent = in.readByte() != 0;
        this.checkForContentHashMatchOnPresent = in.readByte() != 0;
        this.hash = in.readString();
        this.tracking = in.readString();
    }
}
