/*
 * Holds the screen state for adding and switching accounts. addAccount and switchAccount each push
 * REQUESTING, then COMPLETED or FAILED, into their own LiveData, which a screen observes through
 * the getters. Both work through AccountManager's shared singleton, so each outcome reflects that
 * store at call time. canAddAccount is the gate that addAccount checks first. Values are set with
 * LiveData.setValue, so both methods must be called on the main thread.
 */
package com.belrazo.mepsdk.account;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.text.TextUtils;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.AccountInfo;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.mepsdk.SdkLauncher;
import com.belrazo.mepsdk.data.DataResult;

/**
 * Adds and switches accounts for a screen. Each request reports REQUESTING, then COMPLETED with the
 * account or FAILED with a code (1: the domain's account is already logged in).
 */
public class AccountViewModel extends ViewModel {
    /**
     * Outcome of addAccount; COMPLETED carries the account taken from the login's AccountInfo.
     */
    private final MutableLiveData<DataResult<Account>> addAccountData = new MutableLiveData<>();
    /**
     * Outcome of switchAccount; COMPLETED carries the same account that was passed in.
     */
    private final MutableLiveData<DataResult<Account>> switchAccountData = new MutableLiveData<>();
    /** Nothing sets or observes it; AddAccountFragment only removes its observers. */
    private final MutableLiveData<Account> accountData = new MutableLiveData<>();

    public LiveData<DataResult<Account>> getAddAccountData() {
        return addAccountData;
    }

    public LiveData<DataResult<Account>> getSwitchAccountData() {
        return switchAccountData;
    }

    public LiveData<Account> getAccountData() {
        return accountData;
    }

    /** No account of the domain (the current core's when empty) is logged in. */
    public boolean canAddAccount(String domain) {
        // An empty or null domain falls back to the current core's domain, so canAddAccount("")
        // asks about the domain already in use.
        Account account = AccountManager.getInstance().findAccount(
                TextUtils.isEmpty(domain) ? SdkHolder.getSdk().getDomain() : domain);
        return account == null || account.getState() == Account.State.LOGGED_OUT;
    }

    /** Signs in the account (an email, or with isPhone an E.164 number) and keeps it; the current account stays. */
    public void addAccount(String domain, String account, String password, boolean isPhone) {
        // REQUESTING goes out first even when the check below fails, so observers always see
        // REQUESTING followed by FAILED(1) rather than a lone failure.
        addAccountData.setValue(DataResult.requesting());
        if (!canAddAccount(domain)) {
            addAccountData.setValue(DataResult.failed(1));
            return;
        }
        AccountManager.getInstance().login(domain, account, password, isPhone, new CompletionCallback<AccountInfo>() {
            @Override
            public void onCompleted(AccountInfo info) {
                addAccountData.setValue(DataResult.completed(info.getAccount()));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                addAccountData.setValue(DataResult.failed(errorCode));
            }
        });
    }

    /** Makes the account current; with showMain the main screen opens after. */
    public void switchAccount(Account account, boolean showMain) {
        switchAccountData.setValue(DataResult.requesting());
        AccountManager.getInstance().switchAccount(account, new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // The main screen opens only after the switch succeeded, and it uses the
                // application context because the view model holds no activity.
                switchAccountData.setValue(DataResult.completed(account));
                if (showMain) {
                    SdkLauncher.showMain(AppHelper.getContext());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                switchAccountData.setValue(DataResult.failed(errorCode));
            }
        });
    }
}
