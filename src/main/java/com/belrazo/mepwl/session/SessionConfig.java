/*
 * Returns the app's AppConfig and holds no state of its own; the private constructor prevents
 * instances.
 */
package com.belrazo.mepwl.session;

import com.belrazo.mepwl.config.AppConfig;

/** The settings a session is set up with for a domain: the app's (AppConfig). */
public final class SessionConfig {
    private SessionConfig() {
    }

    public static AppConfig get() {
        return AppConfig.get();
    }
}
