/*
 * Starts the dashboard activity with the caller's extras plus a "from" marker, and clears any
 * activities that sit above an existing dashboard in the task.
 */
package com.belrazo.mepwl.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;

/** Opens the signed-in user's home (the dashboard), saying where the user came from. */
public final class HomeLauncher {
    private HomeLauncher() {
    }

    /** extras (may be null) go along with the intent; from names the flow, e.g. "signup". */
    public static void launch(Activity activity, Bundle extras, String from) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // This is put after the extras, so it overrides any "from" key the bundle carried.
        intent.putExtra("from", from);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
