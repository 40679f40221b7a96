package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.belrazo.binder.ui.app.AppHelper;

/** Tracks whether the app is in the foreground: the count of its started activities. */
public class Foreground implements Application.ActivityLifecycleCallbacks {
    private static final Foreground INSTANCE = new Foreground();
    private static Application registered;

    private int started;

    /** Registers with the application stored in AppHelper, once per application. */
    public static void init() {
        Application application = (Application) AppHelper.getContext().getApplicationContext();
        if (application != registered) {
            application.registerActivityLifecycleCallbacks(INSTANCE);
            registered = application;
            INSTANCE.started = 0;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
