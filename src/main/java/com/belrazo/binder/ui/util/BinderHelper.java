/*
 * Tells whether a binder's meet is already joined or being joined, by turning the binder into its
 * meet id through UserBinder and asking MeetManager.isMeetReady.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.MeetManager;

public final class BinderHelper {
    private BinderHelper() {
    }

    /** Whether the binder's meet is joined here already, or a join of it is under way. */
    public static boolean isBinderReady(Binder binder, Context context) {
        // The context is unused, and a null meet id counts as ready only while a join is under
        // way.
        return MeetManager.getInstance().isMeetReady(new UserBinder(binder.getObjectId()).getMeetId());
    }
}
