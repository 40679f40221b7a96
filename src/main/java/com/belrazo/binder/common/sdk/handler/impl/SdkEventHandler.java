/*
 * An SdkHandler that only writes an info log line on logout; DefaultSdkHandler reaches it once it
 * is registered in SdkRegistry.
 */
package com.belrazo.binder.common.sdk.handler.impl;

import com.belrazo.binder.common.sdk.handler.SdkHandler;
import com.belrazo.util.Log;

/** Records the SDK's session events in the log. */
public class SdkEventHandler implements SdkHandler {
    private static final String TAG = "SdkEventHandler";

    @Override
    public void onLogout() {
        Log.i(TAG, "user logged out");
    }
}
