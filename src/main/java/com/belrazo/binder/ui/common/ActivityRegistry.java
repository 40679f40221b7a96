/*
 * Maps integer slots to activity classes in one static table shared across the whole process.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.util.SparseArray;

/** The app's screens by slot number, for code that cannot name their classes. */
public final class ActivityRegistry {
    private static final SparseArray<Class<? extends Activity>> SLOTS = new SparseArray<>();

    private ActivityRegistry() {
    }

    public static void register(int slot, Class<? extends Activity> cls) {
        // A second register() for the same slot replaces the earlier class.
        SLOTS.put(slot, cls);
    }

    /** Null when nothing is registered in that slot. */
    public static Class<? extends Activity> getActivityClass(int slot) {
        return SLOTS.get(slot);
    }
}
