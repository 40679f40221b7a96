package com.belrazo.mepwl.login2;

import com.belrazo.binder.mvp.base.Presenter;

/**
 * Drives code-verification sign-up and login. Code sending and checking go by phone or email
 * according to the mode last set by submitPhone, submitEmail or setAccount.
 */
public interface LoginPresenter extends Presenter<LoginView, Void> {
    void checkAccount(String domain, String code);

    void loadPasswordRules(String domain);

    void registerWithQrToken(String domain, String code, String firstName, String lastName, String password, String clientId);

    void registerWithInvitation(String password, String firstName, String lastName, String title, String clientId);

    void registerInternalUser(String domain, String code, String firstName, String lastName, String title, String password, String clientId);

    void resendCode(String domain);

    String getChatId();

    boolean isAdmin();

    boolean isEnabled();

    boolean isGuest();

    boolean isPhoneMode();

    String getUserName();

    void loadUserInfo(String domain);

    void setAccount(String account);

    void submitEmail(String domain, String email);

    void submitPhone(String domain, String phone);
}
