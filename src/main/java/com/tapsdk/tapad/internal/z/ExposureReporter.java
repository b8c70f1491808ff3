/*
 * Holds an ad's click URLs and macro entities. On report it passes them all to TrackerManager,
 * with the click position added. Because it is Parcelable, it can cross Android components with
 * both lists, and writeToParcel and CREATOR must keep the order: URLs first, then entities.
 */
package com.tapsdk.tapad.internal.z;

import android.os.Parcel;
import android.os.Parcelable;

import com.tapsdk.tapad.model.entities.TrackEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports an ad's clicks to its click URLs, with the click position and the ad's macros.
 */
public class ExposureReporter implements Parcelable {
    public static final Creator<ExposureReporter> CREATOR = new Creator<ExposureReporter>() {
        @Override
        public ExposureReporter createFromParcel(Parcel in) {
            return new ExposureReporter(in.createStringArrayList(), in.createTypedArrayList(TrackEntity.CREATOR));
        }

        @Override
        public ExposureReporter[] newArray(int size) {
            return new ExposureReporter[size];
        }
    };
    final List<String> clickUrls = new ArrayList<>();
    final List<TrackEntity> entities = new ArrayList<>();

    public ExposureReporter(List<String> clickUrls, List<TrackEntity> entities) {
        // Copies both lists, so later changes to the caller's lists have no effect; passing null
        // throws NullPointerException.
        this.clickUrls.addAll(clickUrls);
        this.entities.addAll(entities);
    }

    public void report(int clickPos, Map<String, String> queryParams) {
        Map<String, String> params = new HashMap<>();
        // A fresh map on each call keeps earlier click positions out of later reports; clickPos 3
        // is stored as "3" under click_pos.
        params.put("click_pos", String.valueOf(clickPos));
        TrackerManager.getInstance().sendListWithExtra(clickUrls, params, entities, queryParams);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(clickUrls);
        dest.writeTypedList(entities);
    }
}
