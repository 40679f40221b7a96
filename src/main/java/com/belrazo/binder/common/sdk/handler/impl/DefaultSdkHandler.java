/*
 * Fans an SDK logout out to each handler in SdkRegistry, in registration order; with none
 * registered the event goes nowhere.
 */
package com.belrazo.binder.common.sdk.handler.impl;

import com.belrazo.binder.common.registry.SdkRegistry;
import com.belrazo.binder.common.sdk.handler.SdkHandler;

/** AppHelper's handler: passes each event on to every handler in the SdkRegistry. */
public class DefaultSdkHandler implements SdkHandler {

    @Override
    public void onLogout() {
        for (SdkHandler handler : SdkRegistry.getHandlers()) {
            handler.onLogout();
        }
    }
}
