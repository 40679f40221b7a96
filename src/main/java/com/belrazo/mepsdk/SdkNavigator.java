/*
 * The single place that starts MainActivity, used by MEPUiHelper, SdkLauncher and AccountManager.
 */
package com.belrazo.mepsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belrazo.mepsdk.internal.landing.MainActivity;

/** Opens the SDK's screens. */
public final class SdkNavigator {
    private SdkNavigator() {
    }

    /** The main screen; one already open comes back to the top. */
    public static void launchMain(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            // Android refuses to start an activity from a non-Activity context without NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
