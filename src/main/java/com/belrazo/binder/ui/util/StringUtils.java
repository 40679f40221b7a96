/*
 * Null-or-empty test for strings, done by TextUtils: both null and "" give true.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }
}
