/*
 * Starts screens by their class, copying the caller's Bundle into the intent extras.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.call.CallActivity;
import com.belrazo.binder.ui.meet.MeetActivity;
import com.belrazo.sdk.meet.model.Meet;

/** Opens the app's screens. */
public final class Navigator {
    private Navigator() {
    }

    /** The screen of the meet in progress; args become its extras. */
    public static void openMeet(Context context, Bundle args) {
        // No new-task flag is added here, unlike in FragmentLauncher, so the context must be one
        // that can start an activity as it is.
        context.startActivity(new Intent(context, MeetActivity.class).putExtras(args));
    }

    /** The screen of the joined call; args (the peer user under "call_peer_user") become its extras. */
    public static void openCall(Activity activity, Meet meet, Bundle args) {
        // CallActivity reads "call_peer_user" from these extras to set its title.
        activity.startActivity(new Intent(activity, CallActivity.class).putExtras(args));
    }
}
