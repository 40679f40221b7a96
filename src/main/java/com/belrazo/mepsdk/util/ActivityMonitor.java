/*
 * A singleton lifecycle callback: init attaches it to the application, and only onActivityResumed
 * does any work. That method reads the core client from SdkHolder and the per-domain session time
 * kept by MultiAccountManager. Callers read the outcome through isActive and clear it with reset.
 */
package com.belrazo.mepsdk.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.isdk.SdkClient;
import com.belrazo.mepsdk.MEPUiHelper;
import com.belrazo.mepsdk.account.MultiAccountManager;

/**
 * Keeps the signed-in session alive while the user moves through the app: each resumed screen
 * renews the current domain's session time, unless that session has expired already. Active: the
 * last resume renewed a live session (until reset).
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private static final ActivityMonitor INSTANCE = new ActivityMonitor();

    /** Whether site names are on (enable_site_name), as the app start recorded it; only recorded here. */
    public static boolean siteNameEnabled;

    private Application registered;
    /**
     * Result of the last resume check. Both init with a new application and reset clear it, and a
     * resume while signed out leaves it unchanged.
     */
    private boolean active;

    public static ActivityMonitor getInstance() {
        return INSTANCE;
    }

    /** Registers with the application, once per application. */
    public void init(Application application) {
        // Comparing with the last application makes a repeat call for the same one do nothing, so
        // the callbacks are not registered twice.
        if (application != registered) {
            application.registerActivityLifecycleCallbacks(this);
            registered = application;
            active = false;
        }
    }

    public boolean isActive() {
        return active;
    }

    public void reset() {
        active = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SdkClient sdk = SdkHolder.getSdk();
        if (sdk == null || !sdk.isLoggedIn()) {
            return;
        }
        String domain = sdk.getDomain();
        long time = MultiAccountManager.getSessionTime(domain);
        long interval = AppUtils.isM0(activity) ? MultiAccountManager.sessionExpiredInterval
                : MEPUiHelper.sessionExpiredInterval;
        // A stored time of 0 counts as live. Example: time 10000 and interval 5000. A resume at
        // 14000 is live and moves the time to 14000. A resume at 16000 is not live, and because
        // the time is no longer renewed, the session stays expired for later resumes too.
        active = time == 0 || SystemClock.elapsedRealtime() < time + interval;
        if (active) {
            MultiAccountManager.setSessionTime(domain, SystemClock.elapsedRealtime());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
