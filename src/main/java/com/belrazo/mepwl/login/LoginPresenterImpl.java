/*
 * Implements the login presenter over a single view reference and one LoginViewInfo. Every request
 * shows progress on the view, and every reply first checks that a view is still attached, because
 * cleanup and destroy clear it; replies that arrive after that are dropped. Domain checks go to
 * the binder provider, login and sign-up go to SdkLauncher.setupDomain with a task plus a
 * ViewCallback, and SMS and email codes go to the login interactor through toView.
 */
package com.belrazo.mepwl.login;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.core.CoreManager;
import com.belrazo.mepsdk.SdkLauncher;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

/**
 * Drives the login page. A login or sign-up first sets the SDK core up for the domain; then
 * DomainLoginTask / DomainSignupTask load its binder and run it with the typed values.
 */
public class LoginPresenterImpl implements LoginPresenter {
    private static final String TAG = "LoginPresenterImpl";

    LoginView view;
    private final LoginViewInfo loginViewInfo = new LoginViewInfo();

    @Override
    public void setBinder(String domain) {
        // Only records the domain; nothing is loaded here.
        setDomain(domain);
    }

    @Override
    public void attachView(LoginView view) {
        this.view = view;
    }

    @Override
    public void cleanup() {
        view = null;
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public LoginViewInfo getLoginView() {
        return loginViewInfo;
    }

    /** Whether the domain signs in by phone first. */
    @Override
    public boolean isMeetSupported() {
        return loginViewInfo.phoneFirst;
    }

    @Override
    public void setDomain(String domain) {
        // Changing the domain clears phoneFirst, which described the previous domain; setting the
        // same domain again keeps it.
        if (!TextUtils.equals(domain, loginViewInfo.domain)) {
            loginViewInfo.domain = domain;
            loginViewInfo.phoneFirst = false;
        }
    }

    /** Loads the domain's binder: it tells whether the domain exists and how its users sign in. */
    @Override
    public void checkDomain(final String domain) {
        setDomain(domain);
        showProgress();
        CoreManager.getInstance().getBinderProvider().loadBinder(domain, new CompletionCallback<Binder>() {
            @Override
            public void onCompleted(Binder binder) {
                // phoneFirst is taken from the binder's isAdmin(), and it is stored even when no
                // view is attached.
                loginViewInfo.phoneFirst = binder.isAdmin();
                if (view != null) {
                    view.hideProgress();
                    view.onDomainSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // On error, the domain set above stays recorded; only the view hears about the
                // failure.
                if (view != null) {
                    view.hideProgress();
                    view.onRequestError(errorCode, errorMessage);
                }
            }
        });
    }

    /** On success the view hears onDomainChecked(true); an unknown user is offered sign-up. */
    @Override
    public void loginWithCredentials(String domain, String username, String password, String type, boolean fromPhone, boolean fromMeet) {
        // The username and password are left out of the log line.
        Log.d(TAG, "loginWithCredentials: domain={}, type={}, fromMeet={}", domain, type, fromMeet);
        showProgress();
        // ViewCallback(fromPhone, true) marks this as a login, so a 404 reply offers sign-up
        // instead of showing an error.
        SdkLauncher.setupDomain(domain, new DomainLoginTask(this, null, domain, username, password, fromPhone,
                new ViewCallback(fromPhone, true)));
    }

    /** Registers the account (an email, or with mobile an E.164 number) and password, then logs in. */
    @Override
    public void signUp(String domain, String account, String password, boolean mobile) {
        showProgress();
        // Marked as not a login, so a 404 here is shown as an error through showErrorCode.
        SdkLauncher.setupDomain(domain, new DomainSignupTask(this, null, domain, account, password, mobile,
                new ViewCallback(mobile, false)));
    }

    /** Sends a code to the number, or with verify checks the code sent; a checked number may sign up. */
    @Override
    public void verifyPhone(String domain, String countryCode, String phone, String verificationCode, boolean verify) {
        AccountInteractor interactor = InteractorFactory.getInstance().makeLoginInteractor();
        showProgress();
        if (verify) {
            // The two parts are joined with nothing between them: countryCode "1" and phone
            // "5550100" give "15550100".
            interactor.verifyLocalSmsCode(domain, countryCode + phone, verificationCode, toView(true));
        } else {
            // Sending a code only ends progress; the sign-up page is offered only after a code has
            // been verified.
            interactor.sendLocalSmsCode(domain, countryCode + phone, null, 1, toView(false));
        }
    }

    /** Sends a password-reset code to the email, in the page's domain. */
    @Override
    public void requestPasswordReset(String email) {
        showProgress();
        // Uses the domain recorded on the page, not one passed in, so it is null until a domain
        // has been set or restored.
        InteractorFactory.getInstance().makeLoginInteractor().sendLocalEmailCode(loginViewInfo.domain, email, null, 2,
                toView(false));
    }

    @Override
    public void logoutAndSwitch(String domain, AccountManager.SwitchCallback callback) {
        AccountManager.getInstance().logoutAndSwitch(domain, callback);
    }

    private void showProgress() {
        // Skipped when there is no view, so a request started while detached shows no progress.
        if (view != null) {
            view.showProgress();
        }
    }

    /** Ends the view's progress; success may offer sign-up, errors go to onRequestError. */
    private <T> CompletionCallback<T> toView(final boolean signUpNext) {
        // With signUpNext true, success also switches the page to sign-up; errors always go to
        // onRequestError with the raw code.
        return new CompletionCallback<T>() {
            @Override
            public void onCompleted(T result) {
                if (view != null) {
                    view.hideProgress();
                    if (signUpNext) {
                        view.showSignUpPage();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.onRequestError(errorCode, errorMessage);
                }
            }
        };
    }

    /** Reports a login or sign-up to the view. */
    private class ViewCallback implements ApiCallback<Void> {
        private final boolean fromPhone;
        /**
         * True for a login, false for a sign-up; only a login turns a 404 into the sign-up offer.
         */
        private final boolean login;

        ViewCallback(boolean fromPhone, boolean login) {
            this.fromPhone = fromPhone;
            this.login = login;
        }

        @Override
        public void onCompleted(Void result) {
            if (view != null) {
                view.hideProgress();
                // Success of a login and of a sign-up both report here, and the fragment then
                // opens the main screen.
                view.onDomainChecked(true);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (view == null) {
                return;
            }
            view.hideProgress();
            // A login failing with 404 shows the sign-up page; a sign-up failing with 404, or a
            // login failing with 401, goes to showErrorCode.
            if (login && errorCode == 404) {
                view.showSignUpPage();
            } else {
                view.showErrorCode(errorCode, fromPhone);
            }
        }
    }
}
