/*
 * Singleton that reads R.bool values from the resources of AppHelper.getContext() at each call,
 * with nothing cached here.
 */
package com.belrazo.binder.core.resource;

import com.belrazo.binder.ui.app.AppHelper;

/** The app's configuration values from its resources. */
public class ResourceManager {
    private static final ResourceManager INSTANCE = new ResourceManager();

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(int resId) {
        return AppHelper.getContext().getResources().getBoolean(resId);
    }
}
