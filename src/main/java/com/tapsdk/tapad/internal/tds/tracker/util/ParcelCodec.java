/*
 * Round-trips a Parcelable through a pooled Parcel and its byte array.
 */
package com.tapsdk.tapad.internal.tds.tracker.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into the bytes of a marshalled Parcel and back.
 */
public class ParcelCodec {
    public static byte[] serialize(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            // Recycling in finally returns the Parcel to the pool even when writeToParcel throws;
            // marshall has already copied the bytes out.
            parcel.recycle();
        }
    }

    public static <T> T deserialize(byte[] data, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end, so without rewinding
            // createFromParcel would read nothing.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
