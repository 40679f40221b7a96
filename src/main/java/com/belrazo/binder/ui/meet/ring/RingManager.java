/*
 * Plays the default ringtone for an incoming meet and opens RingScreenActivity for its binder. At
 * most one ringtone is held, in ringtone, and stopRing is the only way it ends;
 * MeetManager.updateMeetStatus and the ring screen's onDestroy both call stopRing.
 */
package com.belrazo.binder.ui.meet.ring;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.ui.app.AppHelper;

/** The incoming ring of a call or meet: its screen, and the ringtone while it rings. */
public class RingManager {
    private static final RingManager INSTANCE = new RingManager();

    /**
     * Non-null only after a ringtone has been started, until stopRing clears it.
     */
    private Ringtone ringtone;

    public static RingManager getInstance() {
        return INSTANCE;
    }

    /** Opens the ring screen for the binder's meet; with ring, the ringtone plays until stopRing. */
    public void showIncomingRing(Binder binder, boolean ring) {
        Context context = AppHelper.getContext();
        if (ring) {
            // Stops any ringtone already playing, so two never overlap.
            stopRing();
            // getRingtone can return null; the screen still opens, only without sound.
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                ringtone.play();
            }
        }
        Intent intent = new Intent(context, RingScreenActivity.class);
        intent.putExtra("binder_id", binder.getObjectId());
        // NEW_TASK lets the activity start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void stopRing() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
