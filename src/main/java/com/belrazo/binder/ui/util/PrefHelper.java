/*
 * Static front for PreferenceUtil, so both classes read and write the same shared-preferences
 * file.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;

/** The app's preferences; the one store is PreferenceUtil's. */
public final class PrefHelper {
    private PrefHelper() {
    }

    public static void put(Context context, String key, Object value) {
        PreferenceUtil.put(context, key, value);
    }

    public static Object get(Context context, String key, Object defValue) {
        return PreferenceUtil.get(context, key, defValue);
    }

    public static void remove(Context context, String key) {
        // PreferenceUtil treats null as a removal, so a later get returns the caller's default.
        PreferenceUtil.put(context, key, null);
    }
}
