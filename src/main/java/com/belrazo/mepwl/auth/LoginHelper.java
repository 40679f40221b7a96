/*
 * Logs in through the SDK by email or phone and, on success, adds an Account built from the
 * current SDK to the account store before telling the caller. login first points the SDK client at
 * the given domain when one is passed, then picks the phone or email call by type; both calls
 * share one ApiCallback. Failures are counted on the helper instance and handed back with the
 * account placed in either the email or the phone slot.
 */
package com.belrazo.mepwl.auth;

import android.app.Activity;
import android.text.TextUtils;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.mepsdk.SdkClient;
import com.belrazo.mepsdk.SdkLogin;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.config.AppConfig;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

/**
 * Logs the app in to a domain with a local account, and keeps the account in the account store.
 * type 100: the account is an email; 300: a phone number (E.164).
 */
public class LoginHelper {
    private static final String TAG = "LoginHelper";
    public static final int TYPE_PHONE = 300;

    public interface LoginCallback {
        void onSuccess();

        /** retryTimes: the failed attempts of this helper so far. */
        void onFailure(String email, String phone, int retryTimes);
    }

    private final Activity activity;
    /**
     * Private and only ever incremented, so it counts failures over every login call on this
     * instance; nothing in this class resets it.
     */
    private int retryTimes;

    public LoginHelper(Activity activity) {
        this.activity = activity;
    }

    public void login(String domain, final String account, String password, final int type, final LoginCallback callback) {
        // An empty or null domain leaves the SDK's current domain setup as it is.
        if (!TextUtils.isEmpty(domain)) {
            SdkClient.configure(domain, AppConfig.get());
        }
        ApiCallback<Void> result = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void r) {
                AccountManager.getInstance().addAccount(new Account(SdkHolder.getSdk()));
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "login failed: {} {}", errorCode, errorMessage);
                retryTimes++;
                callback.onFailure(type == TYPE_PHONE ? null : account, type == TYPE_PHONE ? account : null, retryTimes);
            }
        };
        String clientId = activity.getString(R.string.moxo_client_id);
        // Any type other than TYPE_PHONE, whether 100 or anything else, goes the email route.
        if (type == TYPE_PHONE) {
            SdkLogin.loginWithPhone(account, password, clientId, false, result);
        } else {
            SdkLogin.loginWithEmail(account, password, clientId, false, result);
        }
    }
}
