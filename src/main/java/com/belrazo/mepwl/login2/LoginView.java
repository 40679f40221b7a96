/*
 * Screen callbacks that the login presenter drives: progress, flow pages, the resend controls,
 * error and conflict displays, and the final login result. showRetry gets a Runnable that repeats
 * the failed request.
 */
package com.belrazo.mepwl.login2;

import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.mvp.base.BaseView;
import com.belrazo.binder.ui.vo.PasswordRule;

import java.util.List;

public interface LoginView extends BaseView {

    void showPasswordRules(List<PasswordRule> rules);

    void showTooManyRequests();

    void showRetry(Runnable retry);

    void showError();

    void onLoginResult(boolean signIn);

    void showNotAllowed();

    void showCodeSent();

    void startResendCountdown();

    void showVerifyRequired(boolean phoneMode);

    void showAccountConflict(String email, String phone);

    void showAccountExists();

    void showUserBlocked(GroupUser accountInfo);

    void showResendButton();

    void showVerifyLimit();

    void showVerifyPage();

    void resetCodeInput();

    void onUserInfoLoaded();

    /**
     * checkAccount sends 100, 200 or 0 here.
     */
    void showErrorCode(int errorCode);
}
