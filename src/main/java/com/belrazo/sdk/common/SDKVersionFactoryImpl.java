/*
 * Reports the SDK's version by returning ChatClientInternal.getVersion() each time it is asked.
 */
package com.belrazo.sdk.common;

import com.belrazo.sdk.ChatClientInternal;

/** Tells the core which SDK version it runs in. */
public class SDKVersionFactoryImpl {

    public String getVersion() {
        return ChatClientInternal.getVersion();
    }
}
