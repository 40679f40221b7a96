/*
 * Small helpers for activities: a dark-mode test on the context's configuration, and an error
 * alert built with AlertDialogBuilder.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.mepwl.R;

public final class ActivityUtil {
    private ActivityUtil() {
    }

    public static boolean isDarkMode(Context context) {
        // Masks uiMode down to its night bits; both "not set" and "no" give false.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** An error alert with the message, or a general one when message is empty. */
    public static void showError(Activity activity, String message) {
        // A null or empty message falls back to the generic string, and OK only dismisses the
        // alert.
        new AlertDialogBuilder(activity)
                .setMessage(TextUtils.isEmpty(message) ? activity.getString(R.string.Something_went_wrong) : message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }
}
