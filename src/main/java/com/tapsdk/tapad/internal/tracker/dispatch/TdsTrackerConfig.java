/*
 * Holds every per-appId setting the experiment log dispatcher needs as public mutable fields, and
 * can travel inside a Parcel, which is how ExpTrackMessage embeds it. The Parcel layout is
 * positional: writeToParcel writes fourteen strings, then batchSize and sdkVersion. The Parcel
 * constructor reads them back in that same order.
 */
package com.tapsdk.tapad.internal.tracker.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where and how one appId's experiment logs are uploaded; filled by the caller. A topicName ends in
 * "/" + appId, which is how stored topics are matched to their appId again.
 */
public class TdsTrackerConfig implements Parcelable {
    public static final Creator<TdsTrackerConfig> CREATOR = new Creator<TdsTrackerConfig>() {
        @Override
        public TdsTrackerConfig createFromParcel(Parcel in) {
            return new TdsTrackerConfig(in);
        }

        @Override
        public TdsTrackerConfig[] newArray(int size) {
            return new TdsTrackerConfig[size];
        }
    };
    public String appId;
    public String topicName;
    /**
     * project and logStore make up the upload path /putrecords/<project>/<logStore>, as the test's
     * takeUpload checks.
     */
    public String project;
    public String logStore;
    /**
     * Uploads are signed with HMAC-SHA1 keyed by accessKeySecret and sent as "LOG
     * <accessKeyId>:<signature>" in the Authorization header, as the test verifies.
     */
    public String accessKeyId;
    public String accessKeySecret;
    public String endpoint;
    public String sdkVersionName;
    public String appPackageName;
    public String appVersion;
    public String ram;
    public String rom;
    public String networkType;
    public String mobileType;
    /**
     * The message count that triggers an immediate upload: with batchSize 2 the test's two
     * messages go out in one request, and with 5 they wait.
     */
    public int batchSize;
    public int sdkVersion;

    public TdsTrackerConfig() {
    }

    /**
     * Any reordering here or in writeToParcel shifts every later field; null strings come back as
     * null.
     */
    protected TdsTrackerConfig(Parcel in) {
        appId = in.readString();
        topicName = in.readString();
        project = in.readString();
        logStore = in.readString();
        accessKeyId = in.readString();
        accessKeySecret = in.readString();
        endpoint = in.readString();
        sdkVersionName = in.readString();
        appPackageName = in.readString();
        appVersion = in.readString();
        ram = in.readString();
        rom = in.readString();
        networkType = in.readString();
        mobileType = in.readString();
        batchSize = in.readInt();
        sdkVersion = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(topicName);
        dest.writeString(project);
        dest.writeString(logStore);
        dest.writeString(accessKeyId);
        dest.writeString(accessKeySecret);
        dest.writeString(endpoint);
        dest.writeString(sdkVersionName);
        dest.writeString(appPackageName);
        dest.writeString(appVersion);
        dest.writeString(ram);
        dest.writeString(rom);
        dest.writeString(networkType);
        dest.writeString(mobileType);
        dest.writeInt(batchSize);
        dest.writeInt(sdkVersion);
    }
}
