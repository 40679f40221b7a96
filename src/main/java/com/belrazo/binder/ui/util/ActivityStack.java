/*
 * Passes each call through to ActivityTracker and keeps no list of its own, so its answers depend
 * on the tracker's lifecycle callbacks having been registered by ActivityTracker.init.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;

/** The app's live activities, as ActivityTracker tracks them. */
public class ActivityStack {
    private static final ActivityStack INSTANCE = new ActivityStack();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    /**
     * Finishes every tracked activity of that class or a subclass, not only the top one.
     */
    public void finishActivity(Class<? extends Activity> cls) {
        ActivityTracker.getInstance().finishActivity(cls);
    }

    /** The activity on top; null when there is none. */
    public Activity getTopActivity() {
        return ActivityTracker.getInstance().getTopActivity();
    }
}
