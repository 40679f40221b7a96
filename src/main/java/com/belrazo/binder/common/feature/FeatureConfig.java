/*
 * Answers feature switches by R.bool resource id: isEnabled prefers a value set during this run,
 * kept in an in-memory sparse array, and otherwise falls back to the resource through
 * ResourceManager. The core.config FeatureConfig delegates here, so both see the same overrides.
 */
package com.belrazo.binder.common.feature;

import android.util.SparseBooleanArray;

import com.belrazo.binder.core.resource.ResourceManager;

/**
 * The app's feature switches: each is its R.bool value, unless it was switched for this run.
 */
public class FeatureConfig {
    private static final FeatureConfig INSTANCE = new FeatureConfig();

    /**
     * A key present here wins even when its value is false, which is why isEnabled checks
     * indexOfKey rather than reading with a default.
     */
    private final SparseBooleanArray switched = new SparseBooleanArray();

    public static FeatureConfig getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(int boolResId) {
        int at = switched.indexOfKey(boolResId);
        // Example: after disable(id), isEnabled(id) is false even if the R.bool is true.
        return at >= 0 ? switched.valueAt(at) : ResourceManager.getInstance().getBoolean(boolResId);
    }

    /** Switches the feature for this run (until the process ends). */
    public void setEnabled(int boolResId, boolean enabled) {
        switched.put(boolResId, enabled);
    }

    public void disable(int boolResId) {
        setEnabled(boolResId, false);
    }
}
