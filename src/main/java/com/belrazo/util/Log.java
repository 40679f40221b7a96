/*
 * Formats each message by filling "{}" placeholders with the arguments in order. One static level
 * applies to all tags; each method writes only if its priority is at least that level.
 */
package com.belrazo.util;

/**
 * Logging with SLF4J-style "{}" placeholders, filled in order with the arguments, over
 * android.util.Log.
 */
public final class Log {
    /**
     * Starts at VERBOSE, the lowest priority, so every message passes until setLevel raises it.
     */
    private static int level = android.util.Log.VERBOSE;

    private Log() {
    }

    /** Messages less severe than that android.util.Log priority are dropped. */
    public static void setLevel(int priority) {
        level = priority;
    }

    public static void d(String tag, String format, Object... args) {
        // For example, after setLevel(android.util.Log.INFO), DEBUG's priority is lower than INFO,
        // so debug messages are dropped while i, w and e still write.
        if (level <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, format(format, args));
        }
    }

    public static void i(String tag, String format, Object... args) {
        if (level <= android.util.Log.INFO) {
            android.util.Log.i(tag, format(format, args));
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (level <= android.util.Log.WARN) {
            android.util.Log.w(tag, format(format, args));
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (level <= android.util.Log.ERROR) {
            android.util.Log.e(tag, format(format, args));
        }
    }

    /** Extra placeholders stay as they are; extra arguments are dropped. */
    static String format(String format, Object... args) {
        // A null format gives the text "null", and with no arguments the format is returned
        // unchanged, placeholders included.
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", start);
            // Stops once the format has no further placeholder.
            if (at < 0) break;
            // For example, "a {} b {}" with the single argument 1 gives "a 1 b {}", and "x {}"
            // with arguments 1 and 2 gives "x 1".
            sb.append(format, start, at).append(arg);
            start = at + 2;
        }
        // Appends whatever follows the last filled placeholder.
        return sb.append(format, start, format.length()).toString();
    }
}
