/*
 * Holds one eagerly created AppConfig; the private constructor leaves get() as the only way to
 * reach it, and it always returns the same object.
 */
package com.belrazo.mepwl.config;

/** The app's settings for the SDK, handed over whenever the SDK is set up for a domain. */
public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig get() {
        return INSTANCE;
    }
}
