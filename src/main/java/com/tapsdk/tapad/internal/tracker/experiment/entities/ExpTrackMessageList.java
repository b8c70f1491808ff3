/*
 * A Parcelable holding a list of ExpTrackMessage, written as one typed list with no other fields.
 */
package com.tapsdk.tapad.internal.tracker.experiment.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The unsent messages of one topic, as they are stored in its file.
 */
public class ExpTrackMessageList implements Parcelable {
    public static final Creator<ExpTrackMessageList> CREATOR = new Creator<ExpTrackMessageList>() {
        @Override
        public ExpTrackMessageList createFromParcel(Parcel in) {
            // createTypedArrayList pairs with writeTypedList and builds each element through
            // ExpTrackMessage.CREATOR; a list written as null comes back as null rather than
            // empty.
            return new ExpTrackMessageList(in.createTypedArrayList(ExpTrackMessage.CREATOR));
        }

        @Override
        public ExpTrackMessageList[] newArray(int size) {
            return new ExpTrackMessageList[size];
        }
    };
    public List<ExpTrackMessage> trackMessageList;

    public ExpTrackMessageList(List<ExpTrackMessage> trackMessageList) {
        this.trackMessageList = trackMessageList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Elements are written without their class name, which is why reading needs the CREATOR.
        dest.writeTypedList(trackMessageList);
    }
}
