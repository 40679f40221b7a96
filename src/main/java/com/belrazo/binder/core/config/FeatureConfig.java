/*
 * Singleton facade whose getBoolean delegates to common.feature.FeatureConfig.isEnabled, so
 * run-time overrides set there are seen here too.
 */
package com.belrazo.binder.core.config;

/** The app's feature switches (R.bool flags): see binder.common.feature.FeatureConfig, the one store. */
public class FeatureConfig {
    private static final FeatureConfig INSTANCE = new FeatureConfig();

    public static FeatureConfig getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(int resId) {
        return com.belrazo.binder.common.feature.FeatureConfig.getInstance().isEnabled(resId);
    }
}
