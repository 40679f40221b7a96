/*
 * Parses colour strings with android.graphics.Color, returning the caller's default instead of
 * throwing.
 */
package com.belrazo.util;

import android.graphics.Color;
import android.text.TextUtils;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** Returns defaultColor for a null, empty or unparsable colour string. */
    public static int parseColor(String color, int defaultColor) {
        // Null and empty strings return early, so the catch below only has to handle
        // IllegalArgumentException.
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
