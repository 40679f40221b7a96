/*
 * Runs a code-based sign-up and login flow for one account. It sends a code by SMS or email,
 * checks it, registers the user by QR or sign-up token, invitation or internal-user invitation,
 * and then logs in. The fields account and usePhone hold the current identifier and channel:
 * submitPhone, submitEmail or setAccount set them, and the send, check and register calls read
 * them when they run. Each registration ends in loginAccount, and a non-empty token adds an
 * email-status check before the result reaches the view.
 */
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
import com.belrazo.mepsdk.account.AccountManager;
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
 * Callbacks read the view field when they finish, not when the request starts, so a response that
 * arrives after cleanup makes no UI calls.
 */
class LoginPresenterImpl implements LoginPresenter {
    private final static String TAG = "LoginPresenterImpl";

    /**
     * Set by attachView and cleared by cleanup; every UI call below is guarded against null.
     */
    private LoginView view;
    private GroupUser invitedUser;

    /**
     * Read only by registerWithInvitation, as the token for the invitation sign-up call.
     */
    private String signUpToken;
    /**
     * Sent only on the internal-user registration path.
     */
    private String invitationToken;
    /**
     * Current email or phone; which one it is depends on usePhone, and both are replaced together
     * by submitEmail and submitPhone.
     */
    private String account;
    /**
     * Chooses SMS versus email for sending and checking codes and for registration, and picks
     * which slot of showAccountConflict receives the account.
     */
    private boolean usePhone;

    /**
     * Passed with every code request and with QR registration; when non-empty, a successful login
     * also runs verifyEmailStatus before onLoginResult.
     */
    private String token;
    private String chatId;
    /**
     * Null until loadUserInfo succeeds; while null, the getters read the current binder instead.
     */
    private Binder userInfo;
    /**
     * Holds the executor created for a login when the SDK is not yet logged in.
     */
    private TaskExecutor loginTask;

    /**
     * A single interactor serves code sending, code checks, password rules and every registration
     * call.
     */
    private final AccountInteractor loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();

    /**
     * Email-flow constructor. usePhone stays false, and registerWithInvitation needs the non-null
     * invitedUser set here.
     */
    LoginPresenterImpl(String signUpToken, GroupUser invitedUser, String token) {
        this.signUpToken = signUpToken;
        this.invitedUser = invitedUser;
        this.token = token;
    }

    /**
     * Phone-flow constructor. invitedUser stays null, so registerWithInvitation cannot be used on an
     * instance built this way.
     */
    LoginPresenterImpl(String token, String invitationToken, String account, boolean usePhone) {
        this.token = token;
        this.invitationToken = invitationToken;
        this.account = account;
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
        // Requests that are still pending keep running, but their results then make no UI calls.
        this.view = null;
    }

    @Override
    public void loadUserInfo(String domain) {
        // On error nothing changes: userInfo keeps its previous value and the view gets no
        // callback.
        CoreManager.getInstance().getBinderManager().loadBinder(domain, new CompletionCallback<Binder>() {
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
    public void setAccount(String account) {
        // Forces email mode without sending anything, so a later checkAccount or resendCode uses
        // the email endpoints.
        this.account = account;
        usePhone = false;
    }

    @Override
    public void submitEmail(String domain, String email) {
        // The mode and account are set before sendCode because its request and callback both read
        // them.
        usePhone = false;
        this.account = email;
        sendCode(domain);
    }

    @Override
    public void submitPhone(String domain, String phone) {
        // The callback reads usePhone when it completes, so changing the mode before the response
        // arrives changes which resend control shows.
        usePhone = true;
        this.account = phone;
        sendCode(domain);
    }

    @Override
    public void checkAccount(String domain, String code) {
        if (view != null) {
            view.showProgress();
        }

        // One callback serves both channels; it reads usePhone and account again when the result
        // comes back.
        final CompletionCallback<GroupUser> callback = new CompletionCallback<GroupUser>() {
            @Override
            public void onCompleted(GroupUser accountInfo) {
                if (view != null) {
                    view.hideProgress();
                    // Checks run in order. A null result goes to showUserBlocked as null, and
                    // verification outranks blocking, so a blocked account that also needs
                    // verification shows the verify prompt.
                    if (null == accountInfo) {
                        view.showUserBlocked(accountInfo);
                    } else if (accountInfo.needsVerification()) {
                        // verify required
                        view.showVerifyRequired(usePhone);
                    } else if (accountInfo.isBlocked()) {
                        view.showUserBlocked(accountInfo);
                    } else {
                        // Puts the account in the email slot in email mode and in the phone slot
                        // in phone mode; for example, phone mode gives (null, phone).
                        view.showAccountConflict(usePhone ? null : account, usePhone ? account : null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    // Server codes are mapped to view codes: 400→100, 2070→200, and every other
                    // error reports 0. 3000 offers a retry with the same domain and code.
                    if (errorCode == 400) {
                        view.showErrorCode(100);
                    } else if (errorCode == 2070) {
                        view.showErrorCode(200);
                    } else if (errorCode == 3000) {
                        // The retry reuses this domain and code but reads account and usePhone
                        // again when it runs.
                        view.showRetry(() -> checkAccount(domain, code));
                        view.showErrorCode(0);
                    } else {
                        view.showError();
                        view.showErrorCode(0);
                    }
                }
            }
        };

        // The channel is fixed here, at call time, from the current usePhone.
        if (usePhone) {
            loginInteractor.verifyLocalSmsCode(domain, account, code, callback);
        } else {
            loginInteractor.verifyLocalEmailCode(domain, account, code, callback);
        }
    }

    @Override
    public void loadPasswordRules(String domain) {
        // Errors are ignored, and so is a null response, so the view may never receive any rules.
        loginInteractor.getPasswordRule(domain, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject object) {
                if (object != null) {
                    // Rules are collected in a fixed order: character, lowercase, uppercase,
                    // digit, then special. One whose getCount() is not positive is dropped; for
                    // example, {"character":8,"digit":0} yields only the character rule.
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

                    // The special rule needs its count, a special_characters key and a non-empty
                    // character set; if any is missing it is left out silently.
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
    public void registerWithQrToken(String domain, String code, String firstName, String lastName, String password, String clientId) {
        if (view != null) {
            view.showProgress();
        }
        // The QR path sends no title, and internalUser=false selects registerWithQrToken together
        // with the token field.
        registerAccount(domain, false, password, firstName, lastName, null, code, clientId);
    }

    @Override
    public void registerWithInvitation(String password, String firstName, String lastName, String title, String clientId) {
        String email = invitedUser.getEmail();
        String phone = invitedUser.getPhoneNumber();
        // This onCompleted does not hide progress; loginAccount's callbacks do that once login
        // ends.
        final CompletionCallback<Void> callback = new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // Email wins when present. For example, an empty email with a phone set logs in by
                // phone, and the null domain leaves the SDK configuration untouched.
                boolean usePhone = TextUtils.isEmpty(email);
                String account = usePhone ? phone : email;
                loginAccount(null, account, usePhone, password, clientId);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    // Unlike registerAccount, 409 here shows account-exists rather than the
                    // conflict dialog, and 2086 has no special case.
                    if (errorCode == 3000) {
                        view.showRetry(() -> registerWithInvitation(password, firstName, lastName, title, clientId));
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

        // Sends both the email and the phone from the invited user, plus signUpToken; token and
        // invitationToken are not used.
        loginInteractor.registerWithInvitationToken(email, phone, password, signUpToken, firstName, lastName, title, null, callback);
    }

    @Override
    public void registerInternalUser(String domain, String code, String firstName, String lastName, String title, String password, String clientId) {
        if (view != null) {
            view.showProgress();
        }
        // internalUser=true routes to registerInternalUser with the stored invitationToken and the
        // given title.
        registerAccount(domain, true, password, firstName, lastName, title, code, clientId);
    }

    /**
     * On success the code input is reset and the resend countdown (phone) or the code-sent notice
     * (email) shows. On any error the code input is reset and the resend button is shown, after the
     * retry or error display. 413 gets no special handling here.
     */
    @Override
    public void resendCode(String domain) {
        if (view != null) {
            view.showProgress();
        }

        final CompletionCallback<Void> callback = new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.resetCodeInput();
                    if (usePhone) {
                        view.startResendCountdown();
                    } else {
                        view.showCodeSent();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 3000) {
                        view.showRetry(() -> resendCode(domain));
                    } else {
                        view.showError();
                    }
                    view.resetCodeInput();
                    view.showResendButton();
                }
            }
        };

        // Same channel choice and arguments as sendCode; only the success and error UI differs.
        if (usePhone) {
            loginInteractor.sendLocalSmsCode(domain, account, token,
                    1, callback);
        } else {
            loginInteractor.sendLocalEmailCode(domain, account, token,
                    1, callback);
        }
    }

    @Override
    public String getChatId() {
        return chatId;
    }

    @Override
    public boolean isEnabled() {
        // Each status getter in this group prefers the loaded userInfo and otherwise asks the
        // binder manager for the current binder.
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
        // Reflects the last of submitPhone, submitEmail, setAccount or the constructor argument.
        return usePhone;
    }

    @Override
    public void initialize(Void arg) {

    }

    /**
     * On success the verify page shows; phone mode starts the resend countdown, email mode shows the
     * resend button. On error the resend button is always shown after the retry, rate-limit or
     * error display.
     */
    private void sendCode(String domain) {
        if (view != null) {
            view.showProgress();
        }

        final CompletionCallback<Void> callback = new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    // The verify page shows before the resend control, for both channels.
                    view.showVerifyPage();
                    if (usePhone) {
                        view.startResendCountdown();
                    } else {
                        view.showResendButton();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 3000) {
                        view.showRetry(() -> sendCode(domain));
                    } else if (errorCode == 413) {
                        view.showTooManyRequests();
                    } else {
                        view.showError();
                    }
                    view.showResendButton();
                }
            }
        };

        if (usePhone) {
            loginInteractor.sendLocalSmsCode(domain, account, token,
                    1, callback);
        } else {
            loginInteractor.sendLocalEmailCode(domain, account, token,
                    1, callback);
        }
    }

    /**
     * The parameter internalUser chooses the sign-up call, while the field usePhone is what the
     * interactor and the later login receive. A retry reuses the parameter. The internal-user path
     * sends the stored invitation token; the other path sends the token.
     */
    private void registerAccount(final String domain, final boolean internalUser, final String password,
                                 final String firstName, final String lastName, final String title, String code, final String clientId) {
        final CompletionCallback<Void> callback = new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void param) {
                // The login uses the account and usePhone fields as they stand when registration
                // completes, not when it started.
                loginAccount(domain, account, usePhone, password, clientId);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // A conflict shows the current account in its mode's slot, the same way
                // checkAccount does.
                if (errorCode == 409) {
                    view.showAccountConflict(usePhone ? null : account, usePhone ? account : null);
                } else if (errorCode == 2070) {
                    view.showNotAllowed();
                } else if (errorCode == 2086) {
                    view.showVerifyLimit();
                } else if (errorCode == 3000) {
                    // The retry repeats the same sign-up path because internalUser and code are
                    // captured, while account and usePhone are read again.
                    view.showRetry(() -> registerAccount(domain, internalUser, password, firstName, lastName,
                            title, code, clientId));
                } else {
                    view.showError();
                }
            }
        };

        if (internalUser) {
            loginInteractor.registerInternalUser(domain, account, usePhone, password, firstName,
                    lastName, title, invitationToken, code, callback);
        } else {
            loginInteractor.registerWithQrToken(domain, account, usePhone, password, firstName,
                    lastName, token, code, callback);
        }
    }

    /**
     * Two paths. If the client is already logged in, it logs in through AccountManager and
     * switches to that account. Otherwise it configures the SDK when a domain is given and runs an
     * SdkLogin call through a TaskExecutor.
     */
    private void loginAccount(final String domain, final String account,
                              final boolean usePhone, final String password, String clientId) {
        // Used only on the not-logged-in path, where success reports signIn=false, either directly
        // or through verifyEmailStatus.
        final ApiCallback<Void> callback = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void param) {
                if (view != null) {
                    view.hideProgress();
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
                        view.showRetry(() -> loginAccount(domain, account, usePhone, password, clientId));
                    } else {
                        view.showError();
                    }
                }
            }
        };

        if (SdkClient.isLoggedIn()) {
            // domain may be null here, as registerWithInvitation passes it.
            AccountManager.getInstance().login(domain, account, password, usePhone, new CompletionCallback<AccountInfo>() {
                @Override
                public void onCompleted(AccountInfo accountInfo) {
                    // The switch is skipped during a meeting; the result is reported as a new sign-up.
                    if (MeetManager.isInMeeting()) {
                        if (view != null) {
                            view.hideProgress();
                            view.onLoginResult(false);
                        }
                    } else {
                        // A failed switch is reported as onLoginResult(false) with no error
                        // display.
                        AccountManager.getInstance().switchAccount(accountInfo, false, new CompletionCallback<Void>() {
                            @Override
                            public void onCompleted(Void param) {
                                if (view != null) {
                                    view.hideProgress();
                                    if (!TextUtils.isEmpty(LoginPresenterImpl.this.token)) {
                                        verifyEmailStatus(true);
                                    } else {
                                        // Only a completed switch reports signIn=true.
                                        view.onLoginResult(true);
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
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
                            view.showRetry(() -> loginAccount(domain, account, usePhone, password, clientId));
                        } else {
                            view.showError();
                        }
                    }
                }
            });
        } else {
            // The listener acts only on failure, offering a retry; success is reported through the
            // callback passed to SdkLogin.
            loginTask = new TaskExecutor(new TaskExecutor.Listener() {
                @Override
                public void onResult(boolean success) {
                    if (!success) {
                        if (view != null) {
                            view.hideProgress();
                            view.showRetry(() -> loginAccount(domain, account, usePhone, password, clientId));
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

            // The SDK is configured only when a domain is given; otherwise it is left as already
            // configured.
            if (!TextUtils.isEmpty(domain)) {
                SdkClient.configure(domain, AppConfig.get());
            }
            // onExecute ignores its domain argument and chooses the phone or email login from the
            // captured usePhone parameter.
            loginTask.execute(new DomainTask<String, Void>(null) {
                @Override
                public void onExecute(String coreDomain) {
                    if (usePhone) {
                        SdkLogin.loginWithPhone(account, password, clientId, true, callback);
                    } else {
                        SdkLogin.loginWithEmail(account, password, clientId, true, callback);
                    }
                }
            }, null);
        }
    }

    /**
     * Success and onVerified both report onLoginResult(signIn). onError shows an error but never
     * reports a login result. Progress display is driven by EmailVerifyUtil.
     */
    private void verifyEmailStatus(boolean signIn) {
        // Uses the token field; signIn passes through unchanged, false after a fresh login and
        // true after an account switch.
        EmailVerifyUtil.verify(token, new EmailVerifyUtil.Callback() {
            @Override
            public void onFinished() {
                if (null != view) {
                    view.onLoginResult(signIn);
                }
            }

            @Override
            public void onVerified(String email) {
                // A verified email ends exactly like onFinished, and the email itself is not used.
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
