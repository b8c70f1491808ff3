/*
 * Wraps one SharedPreferences file per name, and caches instances in a static map so callers share
 * one object per name. The Context is process-wide static state: every read or write goes through
 * preferences(), which throws NullPointerException if init has not run. Writes use apply(), so
 * reads see a new value at once while the disk write happens later.
 */
package com.tapsdk.tapad.internal.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named SharedPreferences store of the application set by init, which must run first.
 */
public class PreferenceStore {
    private static final Map<String, PreferenceStore> STORES = new ConcurrentHashMap<>();
    private static Context appContext;
    private final String name;

    private PreferenceStore(String name) {
        this.name = name;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static PreferenceStore getInstance(String name) {
        PreferenceStore store = STORES.get(name);
        if (store == null) {
            store = new PreferenceStore(name);
            STORES.put(name, store);
        }
        return store;
    }

    /**
     * The SharedPreferences is looked up on every call rather than held, so getInstance may run
     * before init as long as init runs before the first read or write.
     */
    private SharedPreferences preferences() {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Object get(String key) {
        // Returns the stored object as it is, or null when the key is absent.
        return preferences().getAll().get(key);
    }

    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public void putStringSet(String key, Set<String> values) {
        preferences().edit().putStringSet(key, values).apply();
    }

    /**
     * A copy, which the caller may change and put back.
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        Set<String> values = preferences().getStringSet(key, defaultValue);
        return values == null ? null : new HashSet<>(values);
    }
}
