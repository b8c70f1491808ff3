/*
 * Pairs an ad's ExposureParams with its ExposureReporter so both travel together through a Parcel,
 * and runs a click report through them in order.
 */
package com.tapsdk.tapad.internal.z;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class ExposureRecord implements Parcelable {
    public static final Creator<ExposureRecord> CREATOR = new Creator<ExposureRecord>() {
        @Override
        public ExposureRecord createFromParcel(Parcel in) {
            return new ExposureRecord(in);
        }

        @Override
        public ExposureRecord[] newArray(int size) {
            return new ExposureRecord[size];
        }
    };
    public ExposureParams params;
    public ExposureReporter reporter;

    protected ExposureRecord(Parcel in) {
        // Read in the order writeToParcel writes them: params first, then reporter.
        params = in.readParcelable(ExposureParams.class.getClassLoader());
        reporter = in.readParcelable(ExposureReporter.class.getClassLoader());
    }

    public ExposureRecord(ExposureParams params, ExposureReporter reporter) {
        this.params = params;
        this.reporter = reporter;
    }

    public void report(int clickPos, Map<String, String> queryParams) {
        // When the newer monitor is on, any click URLs not yet sent by a valid exposure or an
        // earlier click go out first, before the reporter handles the click position.
        if (params.newViewMonitor) {
            params.reportClickSupplement();
        }
        reporter.report(clickPos, queryParams);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(params, flags);
        dest.writeParcelable(reporter, flags);
    }
}
