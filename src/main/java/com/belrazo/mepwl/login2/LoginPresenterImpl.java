package com.belrazo.mepwl.login2;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.AccountInfo;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.vo.PasswordRule;
import com.belrazo.core.CoreManager;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.mepsdk.SdkClient;
import com.belrazo.mepsdk.SdkLogin;
import com.belrazo.mepsdk.domain.DomainTask;
import com.belrazo.mepsdk.task.TaskExecutor;
import com.belrazo.mepsdk.util.EmailVerifyUtil;
import com.belrazo.mepwl.config.AppConfig;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds flow state across async steps. Every callback checks view for null because cleanup() can
 * detach the view while requests are still in flight; late results are then dropped silently.
 */
class LoginPresenterImpl implements LoginPresenter {
    private final static String TAG = "LoginPresenterImpl";

    private LoginView view;
    private GroupUser account;

    private String email;
    private String phone;
    private String countryCode;
    private boolean usePhone;

    private String token;
    private String chatId;
    private Binder userInfo;
    private TaskExecutor verifyTask;

    private final AccountInteractor loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();

    /**
     * Email-flow constructor. usePhone stays false, and registerWithEmail needs the non-null
     * account set here.
     */
    LoginPresenterImpl(String email, GroupUser account, String token) {
        this.email = email;
        this.account = account;
        this.token = token;
    }

    /**
     * Phone-flow constructor. account stays null, so registerWithEmail cannot be used on an
     * instance built this way.
     */
    LoginPresenterImpl(String token, String phone, String countryCode, boolean usePhone) {
        this.token = token;
        this.phone = phone;
        this.countryCode = countryCode;
        this.usePhone = usePhone;
    }

    @Override
    public void attachView(LoginView view) {
        this.view = view;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void cleanup() {
        // Only detaches; pending requests keep running, and their callbacks skip the view.
        this.view = null;
    }

    @Override
    public void loadUserInfo(String userId) {
        // The result is cached so the getters below prefer it. Errors are ignored, so the getters
        // keep falling back to the current binder.
        CoreManager.getInstance().getBinderManager().loadBinder(userId, new CompletionCallback<Binder>() {
            @Override
            public void onCompleted(Binder binder) {
                userInfo = binder;
                if (view != null) {
                    view.onUserInfoLoaded();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    @Override
    public void setCountryCode(String countryCode) {
        // This also resets the mode to email, so later send, check and resend calls use the email
        // path until submitPhone runs.
        this.countryCode = countryCode;
        usePhone = false;
    }

    @Override
    public void submitEmail(String email, String countryCode) {
        // The mode must be set before sendCode, which reads the field to pick the request and the
        // success step.
        usePhone = false;
        this.countryCode = countryCode;
        sendCode(email);
    }

    @Override
    public void submitPhone(String phone, String countryCode) {
        usePhone = true;
        this.countryCode = countryCode;
        sendCode(phone);
    }

    @Override
    public void checkAccount(String account, String code) {
        if (view != null) {
            view.showProgress();
        }

        final CompletionCallback<GroupUser> callback = new CompletionCallback<GroupUser>() {
            @Override
            public void onCompleted(GroupUser accountInfo) {
                if (view != null) {
                    view.hideProgress();
                    // Order matters: null is checked first, and needsVerification before
                    // isBlocked, so an account that is both shows verify-required.
                    if (null == accountInfo) {
                        view.showUserBlocked(accountInfo);
                    } else if (accountInfo.needsVerification()) {
                        // verify required
                        view.showVerifyRequired(usePhone);
                    } else if (accountInfo.isBlocked()) {
                        view.showUserBlocked(accountInfo);
                    } else {
                        view.showAccountConflict(usePhone ? null : countryCode, usePhone ? countryCode : null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    // Server codes are mapped to view codes: 400→100, 2070→200, and every other
                    // error reports 0. 3000 offers a retry with the same account and code.
                    if (errorCode == 400) {
                        view.showErrorCode(100);
                    } else if (errorCode == 2070) {
                        view.showErrorCode(200);
                    } else if (errorCode == 3000) {
                        view.showRetry(() -> checkAccount(account, code));
                        view.showErrorCode(0);
                    } else {
                        view.showError();
                        view.showErrorCode(0);
                    }
                }
            }
        };

        // The mode is read when the call is made, not when the callback was built.
        if (usePhone) {
            loginInteractor.verifyLocalSmsCode(account, countryCode, code, callback);
        } else {
            loginInteractor.verifyLocalEmailCode(account, countryCode, code, callback);
        }
    }

    @Override
    public void loadPasswordRules(String countryCode) {
        // Only rules with a positive count are kept, always in the order character, lowercase,
        // uppercase, digit, special. For example, {"character":8,"digit":0} yields a single
        // character rule of 8. An empty object shows an empty list. A null result or an error
        // leaves the view untouched.
        loginInteractor.getPasswordRule(countryCode, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject object) {
                if (object != null) {
                    List<PasswordRule> rules = new ArrayList<>();
                    if (object.has("character")) {
                        PasswordRule rule = new PasswordRule("character", object.getInt("character"));
                        if (rule.getCount() > 0) {
                            rules.add(rule);
                        }
                    }

                    if (object.has("lowercase")) {
                        PasswordRule rule = new PasswordRule("lowercase", object.getInt("lowercase"));
                        if (rule.getCount() > 0) {
                            rules.add(rule);
                        }
                    }

                    if (object.has("uppercase")) {
                        PasswordRule rule = new PasswordRule("uppercase", object.getInt("uppercase"));
                        if (rule.getCount() > 0) {
                            rules.add(rule);
                        }
                    }

                    if (object.has("digit")) {
                        PasswordRule rule = new PasswordRule("digit", object.getInt("digit"));
                        if (rule.getCount() > 0) {
                            rules.add(rule);
                        }
                    }

                    // A special rule needs both keys and a non-empty character set; otherwise it
                    // is skipped whatever its count.
                    if (object.has("special") && object.has("special_characters") &&
                            !StringUtils.isEmpty(object.getString("special_characters"))) {
                        PasswordRule rule = new PasswordRule("special", object.getInt("special"),
                                object.getString("special_characters"));
                        if (rule.getCount() > 0) {
                            rules.add(rule);
                        }
                    }
                    if (view != null)
                        view.showPasswordRules(rules);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    @Override
    public void registerEmailCode(String email, String code, String lastName, String password, String firstName, String nickname) {
        if (view != null) {
            view.showProgress();
        }
        // Progress is shown here. On success it stays visible until loginAccount finishes, and it
        // is hidden on error.
        registerAccount(email, false, firstName, lastName, password, null, code, nickname);
    }

    @Override
    public void registerWithEmail(String email, String lastName, String password, String firstName, String nickname) {
        // The login identity is the stored email when present, else the stored phone.
        String email1 = this.account.getEmail();
        String phone = this.account.getPhoneNumber();
        final CompletionCallback<Void> callback = new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                boolean usePhone = TextUtils.isEmpty(email1);
                String account = usePhone ? phone : email1;
                // Progress is not hidden here; loginAccount hides it once login finishes.
                loginAccount(null, account, usePhone, email, nickname);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 3000) {
                        view.showRetry(() -> registerWithEmail(email, lastName, password, firstName, nickname));
                    } else if (errorCode == 2070) {
                        view.showNotAllowed();
                    } else if (errorCode == 409) {
                        view.showAccountExists();
                    } else {
                        view.showError();
                    }
                }
            }
        };

        if (view != null) {
            view.showProgress();
        }

        loginInteractor.registerWithInvitationToken(email1, phone, email, this.email, lastName, password, firstName, null, callback);
    }

    @Override
    public void registerWithPhone(String phone, String code, String lastName, String password, String firstName, String nickname, String firstName1) {
        if (view != null) {
            view.showProgress();
        }
        // As with the email variant, progress stays visible until login completes or registration
        // fails.
        registerAccount(phone, true, nickname, lastName, password, firstName, code, firstName1);
    }

    /**
     * On success the flow returns to the phone or email step. On any error the code input is
     * hidden and the complete step is shown, after the retry or error display. 413 gets no special
     * handling here.
     */
    @Override
    public void resendCode(String account) {
        if (view != null) {
            view.showProgress();
        }

        final CompletionCallback<Void> callback = new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.hideCodeInput();
                    if (usePhone) {
                        view.showPhoneStep();
                    } else {
                        view.showEmailStep();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 3000) {
                        view.showRetry(() -> resendCode(account));
                    } else {
                        view.showError();
                    }
                    view.hideCodeInput();
                    view.showCompleteStep();
                }
            }
        };

        if (usePhone) {
            loginInteractor.sendLocalSmsCode(account, countryCode, token,
                    1, callback);
        } else {
            loginInteractor.sendLocalEmailCode(account, countryCode, token,
                    1, callback);
        }
    }

    @Override
    public String getChatId() {
        return chatId;
    }

    @Override
    public boolean isEnabled() {
        // These getters use loadUserInfo's result when it exists, else the current binder's.
        return userInfo != null ? userInfo.isEnabled() : CoreManager.getInstance().getBinderManager().getCurrentBinder().isEnabled();
    }

    @Override
    public String getUserName() {
        return userInfo != null ? userInfo.getUserName() : CoreManager.getInstance().getBinderManager().getCurrentBinder().getUserName();
    }

    @Override
    public boolean isAdmin() {
        return userInfo != null ? userInfo.isAdmin() : CoreManager.getInstance().getBinderManager().getCurrentBinder().isAdmin();
    }

    @Override
    public boolean isGuest() {
        return userInfo != null ? userInfo.isGuest() : CoreManager.getInstance().getBinderManager().getCurrentBinder().isGuest();
    }

    @Override
    public boolean isPhoneMode() {
        return usePhone;
    }

    @Override
    public void initialize(Void arg) {

    }

    /**
     * On success the code input is cleared; phone mode shows the phone step, email mode the
     * complete step. On error the complete step is always shown after the retry, rate-limit or
     * error display.
     */
    private void sendCode(String account) {
        if (view != null) {
            view.showProgress();
        }

        final CompletionCallback<Void> callback = new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.clearCodeInput();
                    if (usePhone) {
                        view.showPhoneStep();
                    } else {
                        view.showCompleteStep();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 3000) {
                        view.showRetry(() -> sendCode(account));
                    } else if (errorCode == 413) {
                        view.showTooManyRequests();
                    } else {
                        view.showError();
                    }
                    view.showCompleteStep();
                }
            }
        };

        if (usePhone) {
            loginInteractor.sendLocalSmsCode(account, countryCode, token,
                    1, callback);
        } else {
            loginInteractor.sendLocalEmailCode(account, countryCode, token,
                    1, callback);
        }
    }

    /**
     * The parameter usePhone chooses the sign-up call, while the field usePhone is what the
     * interactor and the later login receive. A retry reuses the parameter. The phone path sends
     * the stored phone; the email path sends the token.
     */
    private void registerAccount(final String account, final boolean usePhone, final String Email,
                                 final String lastName, final String password, final String inviteCode, String code, final String firstName) {
        final CompletionCallback<Void> callback = new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void param) {
                // Progress stays visible; loginAccount hides it.
                loginAccount(account, countryCode, LoginPresenterImpl.this.usePhone, Email, firstName);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // 409 is a conflict, 2070 not allowed, 2086 the verification limit, and 3000
                // retries with identical arguments.
                if (errorCode == 409) {
                    view.showAccountConflict(LoginPresenterImpl.this.usePhone ? null : countryCode,
                            LoginPresenterImpl.this.usePhone ? countryCode : null);
                } else if (errorCode == 2070) {
                    view.showNotAllowed();
                } else if (errorCode == 2086) {
                    view.showVerifyLimit();
                } else if (errorCode == 3000) {
                    view.showRetry(() -> registerAccount(account, usePhone, Email, lastName, password,
                            inviteCode, code, firstName));
                } else {
                    view.showError();
                }
            }
        };

        if (usePhone) {
            loginInteractor.registerInternalUser(account, countryCode, this.usePhone, Email, lastName,
                    password, inviteCode, phone, code, callback);
        } else {
            loginInteractor.registerWithQrToken(account, countryCode, this.usePhone, Email, lastName,
                    password, token, code, callback);
        }
    }

    /**
     * With an active SDK session, the account is added and then switched to, unless a meeting is
     * running. Without a session, the SDK is configured and login runs through a TaskExecutor.
     * When a token exists, email verification reports the final result instead of this method.
     */
    private void loginAccount(final String email, final String account,
                              final boolean usePhone, final String firstName, String nickname) {
        final ApiCallback<Void> callback = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void param) {
                if (view != null) {
                    view.hideProgress();
                    // verifyEmailStatus calls onLoginResult itself once verification finishes.
                    if (!TextUtils.isEmpty(LoginPresenterImpl.this.token)) {
                        verifyEmailStatus(false);
                    } else {
                        view.onLoginResult(false);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 3000) {
                        view.showRetry(() -> loginAccount(email, account, usePhone, firstName, nickname));
                    } else {
                        view.showError();
                    }
                }
            }
        };

        if (SdkClient.isLoggedIn()) {
            com.belrazo.mepsdk.account.AccountManager.getInstance().login(email, account, firstName, usePhone, new CompletionCallback<AccountInfo>() {
                @Override
                public void onCompleted(AccountInfo accountInfo) {
                    // The switch is skipped during a meeting; the result is reported with no hint.
                    if (MeetManager.isInMeeting()) {
                        if (view != null) {
                            view.hideProgress();
                            view.onLoginResult(false);
                        }
                    } else {
                        com.belrazo.mepsdk.account.AccountManager.getInstance().switchAccount(accountInfo, false, new CompletionCallback<Void>() {
                            @Override
                            public void onCompleted(Void param) {
                                if (view != null) {
                                    view.hideProgress();
                                    if (!TextUtils.isEmpty(LoginPresenterImpl.this.token)) {
                                        verifyEmailStatus(true);
                                    } else {
                                        view.onLoginResult(true);
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                // A failed switch still ends the flow through onLoginResult(false)
                                // rather than an error.
                                if (view != null) {
                                    view.hideProgress();
                                    view.onLoginResult(false);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                        if (errorCode == 3000) {
                            view.showRetry(() -> loginAccount(email, account, usePhone, firstName, nickname));
                        } else {
                            view.showError();
                        }
                    }
                }
            });
        } else {
            // The listener reacts only to failure, offering a retry. Success and API errors arrive
            // through callback. The field keeps a reference to the running task.
            verifyTask = new TaskExecutor(new TaskExecutor.Listener() {
                @Override
                public void onResult(boolean success) {
                    if (!success) {
                        if (view != null) {
                            view.hideProgress();
                            view.showRetry(() -> loginAccount(email, account, usePhone, firstName, nickname));
                        }
                    }
                }

                @Override
                public void onStop() {
                }

                @Override
                public void onStart() {

                }
            }, 10);

            // The SDK is configured only when an email is given; otherwise it is left as already
            // configured.
            if (!TextUtils.isEmpty(email)) {
                SdkClient.configure(email, AppConfig.get());
            }
            verifyTask.execute(new DomainTask<String, Void>(null) {
                @Override
                public void onExecute(String eid) {
                    if (usePhone) {
                        SdkLogin.loginWithPhone(account, firstName, nickname, true, callback);
                    } else {
                        SdkLogin.loginWithEmail(account, firstName, nickname, true, callback);
                    }
                }
            }, null);
        }
    }

    /**
     * Success and onVerified both report onLoginResult(showHint). onError shows an error but never
     * reports a login result. Progress display is driven by EmailVerifyUtil.
     */
    private void verifyEmailStatus(boolean showHint) {
        EmailVerifyUtil.verify(token, new EmailVerifyUtil.Callback() {
            @Override
            public void onFinished() {
                if (null != view) {
                    view.onLoginResult(showHint);
                }
            }

            @Override
            public void onVerified(String email) {
                onFinished();
            }

            @Override
            public void onError(int errorCode) {
                Log.e("jsmith", "onError==errorCode=" + errorCode);
                if (view != null) {
                    view.showError();
                }
            }

            @Override
            public void showProgress() {
                if (null != view) {
                    view.showProgress();
                }
            }

            @Override
            public void hideProgress() {
                if (null != view) {
                    view.hideProgress();
                }
            }
        });
    }
}
