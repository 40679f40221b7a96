/*
 * Contract for the login screen's presenter, typed with LoginView and String. It covers checking
 * domains, logging in with credentials, signing up, verifying phones, requesting password resets
 * and logging out to switch accounts.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.base.mvp.Presenter;
import com.belrazo.mepsdk.account.AccountManager;

public interface LoginPresenter extends Presenter<LoginView, String> {
    LoginViewInfo getLoginView();

    boolean isMeetSupported();

    void setDomain(String domain);

    void loginWithCredentials(String domain, String username, String password, String type, boolean fromPhone, boolean fromMeet);

    void checkDomain(String domain);

    void signUp(final String domain, final String account, final String password, boolean mobile);

    void verifyPhone(final String domain, final String countryCode, final String phone, String verificationCode, boolean verify);

    void requestPasswordReset(String email);

    /**
     * AddAccountFragment passes an AccountSwitchCallback here, which resumes its domain-success
     * flow.
     */
    void logoutAndSwitch(String domain, AccountManager.SwitchCallback callback);
}
