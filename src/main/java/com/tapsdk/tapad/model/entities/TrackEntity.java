/*
 * Parcels as two strings, key then value.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A macro written in a tracking URL, such as __REQ_ID__, and the value that replaces it.
 */
public class TrackEntity implements Parcelable {
    public static final Creator<TrackEntity> CREATOR = new Creator<TrackEntity>() {
        @Override
        public TrackEntity createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so key is read before value, which matches
            // writeToParcel.
            return new TrackEntity(in.readString(), in.readString());
        }

        @Override
        public TrackEntity[] newArray(int size) {
            return new TrackEntity[size];
        }
    };
    public String key;
    public String value;

    public TrackEntity(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null key or value parcels and reads back as null.
        dest.writeString(key);
        dest.writeString(value);
    }
}
