/*
 * Receives the user's answer to the account-switch prompt that DomainQueryCallback opens when a
 * link's host matches a saved account. Confirming starts the switch and hands the rest to
 * AccountSwitchCallback; cancelling closes the scheme activity.
 */
package com.belrazo.mepwl.integration;

import android.app.Activity;
import android.support.design.widget.Snackbar;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.mepsdk.SdkBridge;
import com.belrazo.mepsdk.account.AccountManager;

class AccountSelectCallback implements SdkBridge.SwitchAccountListener {

    /**
     * Kept so the switch callbacks can reach the scheme activity and its original intent.
     */
    final DomainQueryCallback domainCallback;

    AccountSelectCallback(DomainQueryCallback domainCallback) {
        this.domainCallback = domainCallback;
    }

    @Override
    public void onConfirm(Account account) {
        // The snackbar goes on the current top activity, which is also later used for the
        // relaunch.
        Activity currentActivity = ActivityTracker.getInstance().getTopActivity();
        Snackbar snackbar = AccountManager.getInstance().showSwitchingSnackbar(currentActivity);
        AccountManager.getInstance().switchAccount(account, new AccountSwitchCallback(this, currentActivity, snackbar, account));
    }

    @Override
    public void onCancel() {
        ProgressHelper.hide();
        domainCallback.activity.finish();
    }
}
