/*
 * Turns ActivityTask's matches test into an overridable accept, so subclasses pick the activity.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;

/** Work for the next activity that comes to the top and that it accepts (see TopActivityRunner). */
public abstract class TopActivityTask extends ActivityTask {

    /** By default any activity. */
    public boolean accept(Activity activity) {
        return true;
    }

    /**
     * Final, so subclasses can only filter through accept.
     */
    @Override
    public final boolean matches(Activity activity) {
        return accept(activity);
    }
}
