/*
 * Wraps two private SharedPreferences files, one for settings and one for cache, behind a lazily
 * created shared instance. Every accessor takes a PrefsType and picks the file through
 * choosePrefs. Reads use a fixed or caller-given default, and writes use apply, so they are saved
 * asynchronously.
 */
package com.syronix.android.faceswap.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PrefsManager 封装
 */
public class PrefsManager {

    /**
     * Selects which of the two preference files an accessor uses.
     */
    public enum PrefsType {
        SETTING, CACHE;
    }

    private SharedPreferences mSetting;
    private SharedPreferences mCache;
    /**
     * Volatile, so that the double-checked null test in getInstance sees a fully built instance.
     */
    private static volatile PrefsManager sInstance;

    /**
     * Only the first call's context is used to open the files; later contexts are ignored until
     * release clears the instance.
     */
    public static PrefsManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PrefsManager.class) {
                if (sInstance == null) {
                    sInstance = new PrefsManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Drops the shared instance so the next getInstance builds a new one. Instances already handed
     * out still hold the same SharedPreferences objects.
     */
    public static void release() {
        synchronized (PrefsManager.class) {
            if (sInstance != null) {
                sInstance = null;
            }
        }
    }

    private PrefsManager(Context context) {
        // Each file name is the package name with a suffix appended directly, with no separator.
        String cache = context.getPackageName() + "shared_pref";
        String setting = context.getPackageName() + "setting_shared_pref";
        mCache = context.getSharedPreferences(cache, Context.MODE_PRIVATE);
        mSetting = context.getSharedPreferences(setting, Context.MODE_PRIVATE);
    }

    private SharedPreferences choosePrefs(PrefsType prefsType) {
        SharedPreferences choosedPrefs;
        switch (prefsType) {
            case SETTING: {
                choosedPrefs = mSetting;
                break;
            }
            case CACHE: {
                choosedPrefs = mCache;
                break;
            }
            // A null prefsType throws NullPointerException at the switch before this branch is
            // reached.
            default: {
                choosedPrefs = mCache;
                break;
            }
        }
        return choosedPrefs;
    }

    public boolean contains(String key, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        return prefs.contains(key);
    }

    public void putInt(String key, int value, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        // Returns -1 when the key is absent, so a stored -1 looks the same as a missing key; use
        // contains or getIntOrDefault to tell them apart.
        return prefs.getInt(key, -1);
    }

    public int getIntOrDefault(String key, int defValue, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        return prefs.getInt(key, defValue);
    }

    public void putString(String key, String value, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        // A missing key reads as an empty string.
        return prefs.getString(key, "");
    }

    public String getStringOrDefault(String key, String defValue, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        return prefs.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        // A missing key reads as false.
        return prefs.getBoolean(key, false);
    }

    public boolean getBooleanOrDefault(String key, boolean defValue, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        return prefs.getBoolean(key, defValue);
    }

    public void putLong(String key, long value, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        prefs.edit().putLong(key, value).apply();
    }

    public float getFloat(String key, float defValue, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        return prefs.getFloat(key, defValue);
    }

    public void putFloat(String key, float value, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        prefs.edit().putFloat(key, value).apply();
    }

    public long getLong(String key, PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        // A missing key reads as 0. getLong has no form that takes a default, while getFloat only
        // has that form.
        return prefs.getLong(key, 0);
    }

    public void clearAll(PrefsType prefsType) {
        SharedPreferences prefs = choosePrefs(prefsType);
        // Clears only the chosen file; the other file keeps its entries.
        prefs.edit().clear().apply();
    }
}
