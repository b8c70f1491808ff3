/*
 * A parcelable log record that embeds its appId's TdsTrackerConfig, so each stored message carries
 * its own upload settings.
 */
package com.tapsdk.tapad.internal.tracker.experiment.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.tapsdk.tapad.internal.tracker.dispatch.TdsTrackerConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * One log record waiting for upload, with the config of its appId, its contents, the common params
 * and its creation time in seconds.
 */
public class ExpTrackMessage implements Parcelable {
    public static final Creator<ExpTrackMessage> CREATOR = new Creator<ExpTrackMessage>() {
        @Override
        public ExpTrackMessage createFromParcel(Parcel in) {
            return new ExpTrackMessage(in);
        }

        @Override
        public ExpTrackMessage[] newArray(int size) {
            return new ExpTrackMessage[size];
        }
    };
    public TdsTrackerConfig tdsTrackerConfig;
    /**
     * These initializers matter to the Parcel constructor: they run before its body, which gives
     * readMap empty maps to fill.
     */
    public Map<String, String> logContentsMap = new HashMap<>();
    public Map<String, String> logCommonParams = new HashMap<>();
    public long createTime;

    public ExpTrackMessage(TdsTrackerConfig tdsTrackerConfig, Map<String, String> logContentsMap,
                           long createTime, Map<String, String> logCommonParams) {
        this.tdsTrackerConfig = tdsTrackerConfig;
        // Stores the given maps themselves, not copies, so later changes by the caller show
        // through; a null map replaces the empty default.
        this.logContentsMap = logContentsMap;
        this.createTime = createTime;
        this.logCommonParams = logCommonParams;
    }

    protected ExpTrackMessage(Parcel in) {
        // readParcelable reads the class name that writeParcelable wrote and builds the config
        // through TdsTrackerConfig.CREATOR.
        tdsTrackerConfig = in.readParcelable(TdsTrackerConfig.class.getClassLoader());
        in.readMap(logContentsMap, String.class.getClassLoader());
        in.readMap(logCommonParams, String.class.getClassLoader());
        createTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: config, contents, common params, then
        // createTime.
        dest.writeParcelable(tdsTrackerConfig, flags);
        dest.writeMap(logContentsMap);
        dest.writeMap(logCommonParams);
        dest.writeLong(createTime);
    }
}
