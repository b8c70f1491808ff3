/*
 * Reads typed values from the "config" PreferenceStore, which needs PreferenceStore.init first.
 */
package com.tapsdk.tapad.internal.o;

import com.tapsdk.tapad.internal.preference.PreferenceStore;

/**
 * Remote config values, kept in the PreferenceStore named "config".
 */
public class ConfigStore {
    private static final ConfigStore INSTANCE = new ConfigStore();

    public static ConfigStore getInstance() {
        return INSTANCE;
    }

    public <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = PreferenceStore.getInstance("config").get(key);
        // A missing key and a value of another type both give defaultValue; an int stored as
        // Integer and asked for as Long returns the default.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
