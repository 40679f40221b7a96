/*
 * Cancels the status bar notification behind a tapped push, matching it by the intent's tag and id
 * extras.
 */
package com.belrazo.binder.core.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

/** Handles a tapped push notification: the status bar entry it came from is removed. */
public class PushHandler {
    private final Context context;

    public PushHandler(Context context) {
        // Only the application context is kept, so holding a PushHandler does not pin an activity.
        this.context = context.getApplicationContext();
    }

    /** The entry is the one posted under the push's "chat_id" tag and "notification_id". */
    public void handle(Intent intent) {
        // Without a notification_id extra nothing is cancelled; a missing chat_id gives a null
        // tag, which matches only notifications posted without a tag.
        if (intent.hasExtra("notification_id")) {
            NotificationManagerCompat.from(context).cancel(intent.getStringExtra("chat_id"), intent.getIntExtra("notification_id", 0));
        }
    }
}
