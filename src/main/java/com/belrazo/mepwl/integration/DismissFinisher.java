/*
 * Closes the scheme activity when the switch-error dialog from AccountSwitchCallback is dismissed,
 * reaching it through the callback chain back to DomainQueryCallback.
 */
package com.belrazo.mepwl.integration;

import android.content.DialogInterface;

class DismissFinisher implements DialogInterface.OnDismissListener {

    final AccountSwitchCallback switchCallback;

    DismissFinisher(AccountSwitchCallback switchCallback) {
        this.switchCallback = switchCallback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switchCallback.selectCallback.domainCallback.activity.finish();
    }
}
