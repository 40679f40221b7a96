/*
 * Base for work that ActivityTaskQueue holds until a resumed activity passes matches; the task
 * then runs once with that activity.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;

/** Work for an activity that is not on top yet; see ActivityTaskQueue. */
public abstract class ActivityTask {

    /** Whether the task runs on that activity; by default on any. */
    public boolean matches(Activity activity) {
        // Override this to wait for one particular screen.
        return true;
    }

    public abstract void run(Activity activity);
}
