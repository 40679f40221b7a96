package com.belrazo.mepwl.login2;

import com.belrazo.binder.mvp.base.Presenter;

/**
 * Drives code-verification sign-up and login. Code sending and checking go by phone or email
 * according to the mode last set by submitPhone, submitEmail or setCountryCode.
 */
public interface LoginPresenter extends Presenter<LoginView, Void> {
    void checkAccount(String account, String code);

    void loadPasswordRules(String countryCode);

    void registerEmailCode(String email, String code, String lastName, String password, String firstName, String nickname);

    void registerWithEmail(String email, String lastName, String password, String firstName, String nickname);

    void registerWithPhone(String phone, String code, String lastName, String password, String firstName, String nickname, String firstName1);

    void resendCode(String account);

    String getChatId();

    boolean isAdmin();

    boolean isEnabled();

    boolean isGuest();

    boolean isPhoneMode();

    String getUserName();

    void loadUserInfo(String userId);

    void setCountryCode(String countryCode);

    void submitEmail(String email, String countryCode);

    void submitPhone(String phone, String countryCode);
}
