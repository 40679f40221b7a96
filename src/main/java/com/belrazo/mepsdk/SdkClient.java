/*
 * A thin static front over ClientSession and AppHelper for login state and core setup; it is not
 * the com.belrazo.isdk.SdkClient core that AccountManager creates for each account.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.mepwl.config.AppConfig;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.common.SDKVersionFactoryImpl;

/** The app's view of the SDK: its session, and the domain its core is set up for. */
public final class SdkClient {
    private SdkClient() {
    }

    public static boolean isLoggedIn() {
        return ClientSession.isLoggedIn();
    }

    /** Sets the core up for the domain's server; a core already made for it is kept, with its session. */
    public static void configure(String domain, AppConfig config) {
        // Both factories are set before initCore runs, so they are in place when it is called.
        AppHelper.getInstance().setBizServerFactory(new SDKBizServerFactory(domain));
        AppHelper.getInstance().setVersionFactory(new SDKVersionFactoryImpl());
        AppHelper.getInstance().initCore();
    }
}
