/*
 * Each entry first points the SDK at the requested domain through ClientSession.switchDomain,
 * which is skipped for a null or empty domain, and then works with the core in SdkHolder. Logins
 * go through SdkLogin and, on success, add an Account built from that core to AccountManager,
 * which replaces any kept account of the same domain. Sign-up registers through the login
 * interactor and then chains into the same login path, so the caller hears a single result for
 * both steps.
 */
package com.belrazo.mepsdk;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.UseCaseCallback;
import com.belrazo.mepwl.config.AppConfig;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;

/**
 * Logs in and signs up at a domain (an empty one: the domain the SDK is set up for), and shows the
 * main screen. The logged-in account is kept and current.
 */
public final class SdkLauncher {
    private SdkLauncher() {
    }

    /** Sets the SDK core up for the domain; the callback hears the domain the core serves. */
    public static void setupDomain(String domain, UseCaseCallback<String, ?> callback) {
        useDomain(domain);
        // Reports SdkHolder's domain, not the argument, so an empty domain yields the one already
        // set; a core must be set or this throws.
        callback.onSuccess(SdkHolder.getSdk().getDomain());
    }

    /** account is an email, or with phone an E.164 number. */
    public static void loginWithDomain(String domain, String account, String password, boolean phone,
            final ApiCallback<Void> callback) {
        useDomain(domain);
        ApiCallback<Void> keep = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // The account is kept before the caller hears success, so the store already holds
                // it when callback runs.
                AccountManager.getInstance().addAccount(new Account(SdkHolder.getSdk()));
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        };
        // No client id is passed and no verification code is asked for.
        if (phone) {
            SdkLogin.loginWithPhone(account, password, null, false, keep);
        } else {
            SdkLogin.loginWithEmail(account, password, null, false, keep);
        }
    }

    /** Registers the account with the password at the domain, then logs it in. */
    public static void signupWithDomain(final String domain, final String account, final String password,
            final boolean phone, final ApiCallback<Void> callback) {
        useDomain(domain);
        // The account goes in the email slot, or with phone in the phone slot; the other slot is
        // null, as are the remaining fields.
        InteractorFactory.getInstance().makeLoginInteractor().registerWithInvitationToken(phone ? null : account,
                phone ? account : null, password, null, null, null, null, null, new CompletionCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // loginWithDomain repeats useDomain with the same domain before signing
                        // in.
                        loginWithDomain(domain, account, password, phone, callback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onError(errorCode, errorMessage);
                    }
                });
    }

    public static void showMain(Context context) {
        SdkNavigator.launchMain(context);
    }

    private static void useDomain(String domain) {
        if (!TextUtils.isEmpty(domain)) {
            ClientSession.switchDomain(domain, AppConfig.get());
        }
    }
}
