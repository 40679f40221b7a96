/*
 * Acts on a tapped notification, and only meet invitations lead anywhere: they end in
 * RingManager's ring screen for the meet's binder. When the notification belongs to another saved
 * account, that account is logged in first, and the meet opens only after the switch succeeds.
 * Otherwise the meet opens at once, and the binder is always read fresh through
 * MeetManager.fetchMeetBinder.
 */
package com.belrazo.binder.ui.notification;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.ring.RingManager;
import com.belrazo.binder.ui.util.ToastHelper;
import com.belrazo.mepsdk.NotificationUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

/** Opens what a tapped notification is about. */
public final class NotificationRouter {
    private static final String TAG = "NotificationRouter";

    private NotificationRouter() {
    }

    /**
     * A meet invitation ("action_loc_key" MIA, the meet in "session_key") opens the meet's ring
     * screen, silent; for another kept account ("user_id") that account is made current first.
     */
    public static void route(Activity activity, Intent intent) {
        // Any other action key, or none at all, does nothing.
        if (!"MIA".equals(intent.getStringExtra("action_loc_key"))) {
            return;
        }
        final String meetId = intent.getStringExtra("session_key");
        Account account = AccountManager.getInstance().getAccountById(intent.getStringExtra("user_id"));
        // An unknown user id still opens the meet, under the current account.
        if (NotificationUtils.isForCurrentAccount(intent) || account == null) {
            openMeet(meetId);
            return;
        }
        AccountManager.getInstance().loginAccount(account, false, new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                openMeet(meetId);
            }

            // When the switch fails the invitation is dropped with only a log entry, and the user
            // sees nothing.
            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "route: switch to {} failed, {} {}", account, errorCode, message);
            }
        });
    }

    private static void openMeet(String meetId) {
        // true forces a server read, so any cached binder for this meet is refreshed.
        MeetManager.getInstance().fetchMeetBinder(meetId, true, new CompletionCallback<Binder>() {
            @Override
            public void onCompleted(Binder binder) {
                // false opens the screen without playing a ringtone.
                RingManager.getInstance().showIncomingRing(binder, false);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "openMeet: {} {}", errorCode, message);
                // The only feedback the user gets when the binder lookup fails.
                ToastHelper.showToast(AppHelper.getContext(), R.string.Join_Failed);
            }
        });
    }
}
