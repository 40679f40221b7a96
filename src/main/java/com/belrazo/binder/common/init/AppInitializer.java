/*
 * Singleton app setup: init makes a new SdkClient with a null argument and stores it in SdkHolder
 * as the configured core, replacing any earlier one.
 */
package com.belrazo.binder.common.init;

import android.app.Application;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.isdk.SdkClient;

/** App-wide setup at SDK initialization. */
public class AppInitializer {
    private static final AppInitializer INSTANCE = new AppInitializer();

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    /** A new core from here on, with no domain until a link configures the domain's core. */
    public void init(Application application) {
        SdkHolder.setSdk(new SdkClient(null));
    }
}
