/*
 * Reads and writes one private SharedPreferences file through the application context. put picks
 * the typed editor method from the value's runtime type, and get reads the raw stored object back.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's preferences: one store, values of the common types. */
public final class PreferenceUtil {
    /**
     * The file name. Values written under a different name are not read here.
     */
    private static final String NAME = "mep_preferences";

    private PreferenceUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used, so any Context passed in reaches the same file.
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** value may be a String, Boolean, Integer, Long or Float; null removes the key. */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as a Double, is stored as its toString text and comes back from
            // get as a String.
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after this put already sees the new value.
        editor.apply();
    }

    /** The stored value, or defaultValue when the key is not set. */
    public static Object get(Context context, String key, Object defaultValue) {
        // getAll gives each value in its stored type, so callers must cast to the type they put. A
        // missing key gives null, which selects the default.
        Object value = prefs(context).getAll().get(key);
        return value != null ? value : defaultValue;
    }
}
