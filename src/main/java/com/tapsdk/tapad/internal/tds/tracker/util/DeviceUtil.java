/*
 * Static helpers, each a one-line read of android.os.Build except getOs, which returns a constant.
 */
package com.tapsdk.tapad.internal.tds.tracker.util;

import android.os.Build;

/**
 * Device fields of the common log params, read from android.os.Build; never null, since a null
 * value cannot go into a log record.
 */
public class DeviceUtil {
    public static String getDeviceVersion() {
        return orEmpty(Build.DEVICE);
    }

    public static String getModel() {
        return orEmpty(Build.MODEL);
    }

    public static String getCpu() {
        // SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the primary one; an
        // empty array yields an empty string instead of an index error.
        return Build.SUPPORTED_ABIS.length > 0 ? orEmpty(Build.SUPPORTED_ABIS[0]) : "";
    }

    public static String getOs() {
        return "android";
    }

    public static String getSystemVersion() {
        return orEmpty(Build.VERSION.RELEASE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
