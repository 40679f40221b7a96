/*
 * Holds at most one progress dialog in a static field, tied to its owner activity, so show(),
 * hide() and release() called from any screen all act on that same dialog.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;

/** The one progress indicator of the app, shown over one activity at a time. */
public final class ProgressHelper {
    private static ProgressDialog dialog;

    private ProgressHelper() {
    }

    /** Shows it over the activity; one shown over another activity moves here. */
    public static void show(Activity activity) {
        // Same owner means it is already showing there, so no second dialog is stacked.
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            return;
        }
        hide();
        dialog = new ProgressDialog(activity);
        dialog.setOwnerActivity(activity);
        // Not cancelable, so only hide() or release() removes it; the back key does not.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void hide() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /** Hides it when it is shown over that activity. */
    public static void release(Activity activity) {
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            hide();
        }
    }
}
