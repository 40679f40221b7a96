/*
 * Counts the app's started activities through lifecycle callbacks it registers with the
 * application. onActivityStarted and onActivityStopped move the count. A start from zero sets the
 * become-foreground flag, and the next start clears it. init() must run after AppHelper has a
 * context, and it registers only when the application differs from the one it last registered
 * with.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.belrazo.binder.ui.app.AppHelper;

/** Tracks whether the app is in the foreground: the count of its started activities. */
public class Foreground implements Application.ActivityLifecycleCallbacks {
    private static final Foreground INSTANCE = new Foreground();
    /**
     * Static, so repeated init() calls with the same application add no second registration.
     */
    private static Application registered;

    private int started;
    private boolean becameForeground;

    public static Foreground getInstance() {
        return INSTANCE;
    }

    /** An activity of the app is started (visible). */
    public boolean isForeground() {
        return started > 0;
    }

    /**
     * The app has just come to the foreground: from the start of its first visible activity until
     * another activity starts.
     */
    public boolean isBecomeForeground() {
        return becameForeground;
    }

    /** Registers with the application stored in AppHelper, once per application. */
    public static void init() {
        Application application = (Application) AppHelper.getContext().getApplicationContext();
        if (application != registered) {
            application.registerActivityLifecycleCallbacks(INSTANCE);
            registered = application;
            INSTANCE.started = 0;
            INSTANCE.becameForeground = false;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // For example, with no visible activity, A starting sets the flag true and the count to 1;
        // B then starting over A clears the flag and makes the count 2.
        becameForeground = started == 0;
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
