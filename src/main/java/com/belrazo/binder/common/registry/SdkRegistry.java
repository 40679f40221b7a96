/*
 * Static list of SdkHandler instances that DefaultSdkHandler walks on each SDK event, kept in
 * registration order; registering the same handler twice makes it hear each event twice.
 */
package com.belrazo.binder.common.registry;

import com.belrazo.binder.common.sdk.handler.SdkHandler;

import java.util.ArrayList;
import java.util.List;

/** The handlers that hear SDK events. */
public final class SdkRegistry {
    private static final List<SdkHandler> HANDLERS = new ArrayList<>();

    private SdkRegistry() {
    }

    public static void register(SdkHandler handler) {
        HANDLERS.add(handler);
    }

    public static List<SdkHandler> getHandlers() {
        // Returns the live list, not a copy, so a caller's changes are seen by every later reader.
        return HANDLERS;
    }
}
