/*
 * Sends its request as a local broadcast, so only receivers registered in this process for that
 * action see it, and nothing is shown if none is registered.
 */
package com.belrazo.mepsdk.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belrazo.binder.ui.app.AppHelper;

/** Dialogs that the app shows on the SDK's behalf, on whichever screen is on top. */
public final class DialogUtils {
    private DialogUtils() {
    }

    /**
     * The session-expired dialog for a notification: asks the app for a forced session check with
     * the notification as "next_task_intent", to go on with after logging in again.
     */
    public static void showDialog(Intent intent) {
        Intent check = new Intent("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
        // The notification intent travels as this extra, for the receiver to read.
        check.putExtra("next_task_intent", intent);
        LocalBroadcastManager.getInstance(AppHelper.getContext()).sendBroadcast(check);
    }
}
