/*
 * Thin wrapper over one named SharedPreferences file that holds settings strings, expiry times and
 * failure counters. Callers choose both the file name and the keys. Each write is committed
 * synchronously, so a read right after a save returns the new value.
 */
package com.zalteza.zapr.basesdk.adsettings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the downloaded settings, their expiry time and the failed request count in the shared
 * preferences file of the given name.
 */
public class BaseSettingsManagerPrefs {

    private final SharedPreferences mPrefs;

    /**
     * Uses the application context, so an instance does not hold on to an Activity.
     */
    private BaseSettingsManagerPrefs(Context context, String name) {
        mPrefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on every call; wrappers with the same name all share the one
     * preferences file.
     */
    public static BaseSettingsManagerPrefs getInstance(Context context, String name) {
        return new BaseSettingsManagerPrefs(context, name);
    }

    public String getData(String key) {
        return mPrefs.getString(key, null);
    }

    public void saveData(String key, String data) {
        mPrefs.edit().putString(key, data).commit();
    }

    /**
     * @return the stored expiry time in milliseconds, 0 when none is stored
     */
    public long getTTL(String key) {
        return mPrefs.getLong(key, 0);
    }

    public void saveTTL(String key, long ttlInMillis) {
        mPrefs.edit().putLong(key, ttlInMillis).commit();
    }

    /**
     * Returns 0 when no count has been stored under the key.
     */
    public int getRequestFailedCount(String key) {
        return mPrefs.getInt(key, 0);
    }

    public void setRequestFailedCount(String key, int count) {
        mPrefs.edit().putInt(key, count).commit();
    }
}
