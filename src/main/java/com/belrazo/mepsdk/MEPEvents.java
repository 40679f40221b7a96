/*
 * Holds the listener interface through which the app hears SDK events; only logout is defined.
 */
package com.belrazo.mepsdk;

/** The SDK's events for the app. */
public final class MEPEvents {
    private MEPEvents() {
    }

    /** Registered with MEPSdk.getClient().addListener. */
    public interface AppListener {
        /** The user was logged out: by the server, or on this device (e.g. a session timeout). */
        void onUserLoggedOut();
    }
}
