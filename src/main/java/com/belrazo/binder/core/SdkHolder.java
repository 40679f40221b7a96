/*
 * Static holder of the configured SdkClient, written by AppInitializer.init and read by
 * CoreRequest, EntityBase and Account.isMyself.
 */
package com.belrazo.binder.core;

import com.belrazo.isdk.SdkClient;

/**
 * Holds the SDK core of the configured domain. Set by the app start; null before that.
 */
public final class SdkHolder {
    /**
     * volatile so a core set on one thread is seen by readers on other threads.
     */
    private static volatile SdkClient sdk;

    private SdkHolder() {
    }

    public static SdkClient getSdk() {
        return sdk;
    }

    public static void setSdk(SdkClient client) {
        sdk = client;
    }
}
