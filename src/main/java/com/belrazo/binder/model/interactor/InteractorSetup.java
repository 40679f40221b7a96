/*
 * Stores the application context in AppHelper, not the context passed in, so an activity handed to
 * init() is not the context that gets kept.
 */
package com.belrazo.binder.model.interactor;

import android.app.Application;
import android.content.Context;

import com.belrazo.binder.ui.app.AppHelper;

/** Readies the interactors before the SDK starts: they work on the application's context. */
public final class InteractorSetup {
    private InteractorSetup() {
    }

    public static void init(Context context) {
        AppHelper.getInstance().setApplication((Application) context.getApplicationContext());
    }
}
