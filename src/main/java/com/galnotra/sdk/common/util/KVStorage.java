package com.galnotra.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnotra.sdk.base.config.SDKConfig;

import java.util.Map;

/**
 * A named key-value file (SharedPreferences). Without a context of its own it uses the SDK
 * context, so instances can be made before the SDK is initialised.
 */
public class KVStorage {
    /** Cached server answers with an age limit. */
    public static final KVStorage CACHE = new KVStorage("lilith_sdk_cache");

    private static final String TIME_SUFFIX = "#time";

    private final String name;
    private final Context context;
    private volatile SharedPreferences prefs;

    public KVStorage(String name) {
        this(null, name);
    }

    public KVStorage(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /** Without a context of its own, the file is looked up in the current SDK context each time. */
    private SharedPreferences prefs() {
        if (context == null) {
            return SDKConfig.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        SharedPreferences p = prefs;
        if (p == null) {
            p = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            prefs = p;
        }
        return p;
    }

    /** The value, or def when absent or written more than maxAgeMillis ago. */
    public String getStringWithExpiration(String key, String def, long maxAgeMillis) {
        SharedPreferences p = prefs();
        String value = p.getString(key, null);
        long time = p.getLong(key + TIME_SUFFIX, 0L);
        if (value == null || System.currentTimeMillis() - time > maxAgeMillis) {
            return def;
        }
        return value;
    }

    /** Stores the value with the time of writing; null removes it. */
    public void putStringWithExpiration(String key, String value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key).remove(key + TIME_SUFFIX);
        } else {
            editor.putString(key, value).putLong(key + TIME_SUFFIX, System.currentTimeMillis());
        }
        editor.apply();
    }

    public Map<String, ?> getAll() {
        return prefs().getAll();
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return prefs().edit();
    }
}
