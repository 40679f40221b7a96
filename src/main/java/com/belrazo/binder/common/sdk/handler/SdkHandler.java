package com.belrazo.binder.common.sdk.handler;

/** Hears session events of the SDK. */
public interface SdkHandler {
    /** The user was logged out at the server and the session cleared. */
    void onLogout();
}
