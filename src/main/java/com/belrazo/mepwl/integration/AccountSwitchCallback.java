/*
 * Finishes an account switch started by AccountSelectCallback by replaying the link that opened
 * the scheme activity once the app restarts under the new account. On success the saved intent is
 * started again after a relaunch, either directly here or through SwitchAccountTask. On failure a
 * switch-error dialog may close the activity through DismissFinisher, or the activity closes at
 * once.
 */
package com.belrazo.mepwl.integration;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.Snackbar;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.ActivityTaskQueue;
import com.belrazo.mepsdk.SdkBridge;
import com.belrazo.util.Log;

class AccountSwitchCallback implements CompletionCallback<Void> {

    final AccountSelectCallback selectCallback;
    final Activity activity;
    final Snackbar snackbar;
    final Account account;

    AccountSwitchCallback(AccountSelectCallback selectCallback, Activity activity, Snackbar snackbar, Account account) {
        this.selectCallback = selectCallback;
        this.activity = activity;
        this.snackbar = snackbar;
        this.account = account;
    }

    @Override
    public void onCompleted(Void v) {
        ProgressHelper.hide();
        // Read before finish so the same link intent can be started again after the relaunch.
        Intent i = selectCallback.domainCallback.activity.getIntent();
        Log.i("MoxoSchemeActivity", "MoxoSchemeActivity isTaskRoot={}", selectCallback.domainCallback.activity.isTaskRoot());

        // As task root, the relaunch runs now from the activity captured in onConfirm. Otherwise
        // both the relaunch and the restart wait in the queue for whichever activity is on top.
        if (selectCallback.domainCallback.activity.isTaskRoot()) {
            selectCallback.domainCallback.activity.finish();
            SdkBridge.relaunch(activity, false, true);
            ActivityTaskQueue.getInstance().post(new ActivityTask() {
                @Override
                public void run(Activity topActivity) {
                    topActivity.startActivity(i);
                }
            });
        } else {
            selectCallback.domainCallback.activity.finish();
            ActivityTaskQueue.getInstance().post(new SwitchAccountTask(this, i));
        }
    }

    @Override
    public void onError(int errorCode, String errorDescription) {
        ProgressHelper.hide();
        // Only a visible snackbar is dismissed; a null one is skipped.
        if (null != snackbar && snackbar.isShown()) {
            snackbar.dismiss();
        }
        // A 408 code shows the switch-error dialog with the original intent. Any other code closes
        // the activity at once.
        if (errorCode == 408) {
            SdkBridge.showSwitchAccountError(selectCallback.domainCallback.activity, account, selectCallback.domainCallback.activity.getIntent(), new DismissFinisher(this));
        } else {
            selectCallback.domainCallback.activity.finish();
        }
    }
}
