/*
 * forward looks the account up in AccountManager. It then either starts the login page at once or
 * after a failed switch, or sends a copy of the share again once the switch completes.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

/** Hands a share to the stored account it names ("user_id"), for when no session is current. */
public final class ShareIntentForwarder {
    private ShareIntentForwarder() {
    }

    /**
     * Switches to that account, then delivers the share again; the login page gets it when the
     * account is gone or its session has expired.
     */
    public static void forward(Intent shareIntent) {
        Context context = AppHelper.getContext();
        Account account = AccountManager.getInstance().getAccountById(shareIntent.getStringExtra("user_id"));
        // The login intent is built before the switch, so both failure paths use the same one, and
        // it wraps the share. FLAG_ACTIVITY_NEW_TASK is what Android needs to start an activity
        // from a context that is not an activity.
        Intent login = OnBoardingActivity.createLoginPageIntent(context, shareIntent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (account == null) {
            context.startActivity(login);
            return;
        }
        AccountManager.getInstance().switchAccount(account, new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // A copy is started so the caller's intent isn't given the new flag.
                context.startActivity(new Intent(shareIntent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            @Override
            public void onError(int errorCode, String message) {
                context.startActivity(login);
            }
        });
    }
}
