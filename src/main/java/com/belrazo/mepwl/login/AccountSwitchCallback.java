/*
 * Resumes AddAccountFragment after a logout-and-switch. Bound, unbound and switched outcomes all
 * continue the base domain-success flow, and only a switch sets the flag that makes
 * AddAccountActivity show the main screen when it finishes.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.mepsdk.account.AccountManager;

class AccountSwitchCallback implements AccountManager.SwitchCallback {
    final AddAccountFragment fragment;

    AccountSwitchCallback(AddAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAccountUnbound(Account unboundAccount) {
        fragment.proceedDomainSuccess();
    }

    @Override
    public void onAccountBound(Account boundAccount) {
        fragment.proceedDomainSuccess();
    }

    @Override
    public void onAccountSwitched(Account boundAccount, Account unboundAccount) {
        fragment.mIsAccountSwitched = true;
        fragment.proceedDomainSuccess();
    }

    @Override
    public void onError(int errorCode, String errMsg) {}
}
