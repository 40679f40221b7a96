/*
 * Shows a short-duration toast whose text comes from a string resource id.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {
    private ToastHelper() {
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
