/*
 * Callbacks the login presenter drives on the screen: errors by code or by field, domain check
 * results, sign-up navigation and which login options to offer.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.base.mvp.BaseView;

public interface LoginView extends BaseView {
    void showErrorCode(int errorCode, boolean fromPhone);
    void onDomainChecked(boolean success);
    void onDomainSuccess();
    void showSignUpPage();

    void showPasswordError(String type, String msg);
    void showPhoneError(String type, String msg);
    void showEmailError(String type);

    void onRequestError(int errorCode, String errMsg);
    void showLoginOptions(boolean hasPhone, boolean hasEmail);
}
