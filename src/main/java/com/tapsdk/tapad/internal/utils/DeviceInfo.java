/*
 * Enum singleton that lazily loads or creates the device id and caches it in memory after the
 * first call.
 */
package com.tapsdk.tapad.internal.utils;

import com.tapsdk.tapad.internal.preference.PreferenceStore;

import java.util.UUID;

/**
 * The device id: a random UUID made once and kept in preferences.
 */
public enum DeviceInfo {
    INSTANCE;

    private static final String KEY_DEVICE_ID = "device_id";
    private String deviceId;

    /**
     * synchronized so that two first calls cannot each create a UUID; PreferenceStore.init must
     * have run first.
     */
    public synchronized String getDeviceId() {
        if (deviceId == null) {
            PreferenceStore store = PreferenceStore.getInstance("device_info");
            deviceId = store.getString(KEY_DEVICE_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                store.putString(KEY_DEVICE_ID, deviceId);
            }
        }
        return deviceId;
    }
}
