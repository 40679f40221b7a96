/*
 * Reads and writes strings in one SharedPreferences file whose name the caller gives, opened in
 * MODE_PRIVATE at construction. Two instances with the same file name share the same values.
 */
package com.belrazo.mepwl.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** Sensitive values (the biometric login's users) in a private preferences file of their own. */
public class SecurePrefs {
    private final SharedPreferences prefs;

    public SecurePrefs(Context context, String fileName) {
        prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getString right after sees the new value.
        prefs.edit().putString(key, value).apply();
    }
}
