/*
 * Process-wide singleton that gives access to one BinderProvider, to whether the SDK core is
 * ready, and to the profile session.
 */
package com.belrazo.core;

import android.text.TextUtils;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.interactor.ProfileManager;

/** The SDK core of the app. */
public class CoreManager {
    private static final CoreManager INSTANCE = new CoreManager();

    public static CoreManager getInstance() {
        return INSTANCE;
    }

    private final BinderProvider binderProvider = new BinderProvider();

    /** The domains' sign-in binders, and the one loaded last. */
    public BinderProvider getBinderManager() {
        // Both getters return the same BinderProvider, so a binder loaded through either one is
        // visible through the other.
        return binderProvider;
    }

    public BinderProvider getBinderProvider() {
        return binderProvider;
    }

    /** The core exists and is configured for a domain. */
    public boolean isReady() {
        // A null core and a core with an empty domain both count as not ready.
        return SdkHolder.getSdk() != null && !TextUtils.isEmpty(SdkHolder.getSdk().getDomain());
    }

    /** The session of the configured core: its signed-in user. */
    public ProfileManager getSession() {
        // Returns ProfileManager's singleton whatever the state of the core.
        return ProfileManager.getInstance();
    }
}
