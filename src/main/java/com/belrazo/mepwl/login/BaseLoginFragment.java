/*
 * Runs a two-step login screen over LoginPresenter. The domain step calls presenter.checkDomain,
 * and onDomainSuccess swaps to the credentials step, which shows either the phone input or the
 * email input. The single action button logs in or signs up, depending on the signUp flag that
 * showSignUpPage sets. Presenter replies land in the LoginView methods here: a completed login or
 * sign-up reaches onDomainChecked(true), which opens the main screen and finishes the host
 * activity, and all errors end in the shared error text view.
 */
package com.belrazo.mepwl.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.base.PresenterFragment;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.InputValidator;
import com.belrazo.binder.ui.util.PendingActivityTasks;
import com.belrazo.binder.ui.util.UIHelper;
import com.belrazo.mepsdk.SdkLauncher;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.auth.LoginHelper;

/**
 * The login page: the domain first, then an email (or, for a domain that signs in by phone
 * first, a phone number) and the password. A successful login opens the main screen. An
 * unknown user is offered sign-up on the same page.
 */
public class BaseLoginFragment extends PresenterFragment<LoginPresenter> implements LoginView {
    /** Takes over the flow for a domain argument once the view exists (AddAccountFragment asks it). */
    DomainArgHelper loginHelper = new DomainArgHelper();
    /** The "domain" argument, null when none was given. */
    String domainArg;
    /**
     * Set as soon as a login request starts, before its outcome is known; InstanceState saves and
     * restores it.
     */
    boolean authSucceeded;
    /**
     * True once the credentials step has been shown; onViewCreated reads it to return straight to
     * that step after recreation.
     */
    boolean credentialsShown;
    /**
     * Once showSignUpPage sets it, this class never clears it, so the button keeps signing up for
     * the rest of the fragment's life.
     */
    private boolean signUp;

    private View domainPage;
    private View credentialsPage;
    private EditText domainField;
    /** The email input. */
    EditText emailField;
    EditPhoneNumberView phoneNumberView;
    EditText passwordField;
    private Button loginButton;
    private TextView errorView;

    /** Runs the domain step at once for a given domain. */
    static class DomainArgHelper {
        boolean canHandle(String domain) {
            return !TextUtils.isEmpty(domain);
        }

        void handle(Activity activity, String domain, BaseLoginFragment fragment) {
            // Needs the views found in onViewCreated; an earlier call fails on the still-null
            // domain field.
            fragment.domainField.setText(domain);
            fragment.performContinue();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new presenter is made for each fragment creation, so the LoginViewInfo it owns starts
        // empty unless InstanceState.restore fills it.
        presenter = new LoginPresenterImpl();
        domainArg = getArguments() != null ? getArguments().getString("domain") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        domainPage = view.findViewById(R.id.login_domain_page);
        credentialsPage = view.findViewById(R.id.login_credentials_page);
        domainField = view.findViewById(R.id.login_domain);
        emailField = view.findViewById(R.id.login_email);
        phoneNumberView = view.findViewById(R.id.login_phone_number);
        passwordField = view.findViewById(R.id.login_password);
        loginButton = view.findViewById(R.id.login_button);
        errorView = view.findViewById(R.id.login_error);
        phoneNumberView.setFragmentManager(getFragmentManager());
        view.findViewById(R.id.login_continue).setOnClickListener(v -> performContinue());
        loginButton.setOnClickListener(v -> {
            if (signUp) {
                performSignUp();
            } else {
                performLogin();
            }
        });
        // A host opened for a known account (onboarding after sign-up) brings its email.
        emailField.setText(getActivity().getIntent().getStringExtra("email"));
        // Attached before the restored step is replayed, because onDomainSuccess asks the
        // presenter whether phone login applies.
        presenter.attachView(this);
        if (credentialsShown) {
            onDomainSuccess();
        }
    }

    /** The typed domain, trimmed; may be empty (the domain the app is set up for). */
    public String getDomain() {
        return domainField.getText().toString().trim();
    }

    /** The domain step's Continue: checks the domain. */
    protected void performContinue() {
        errorView.setVisibility(View.GONE);
        UIHelper.hideKeyboard(getActivity(), getView());
        presenter.checkDomain(getDomain());
    }

    /** The credentials step's Log In: checks the input, then authenticates with it. */
    protected void performLogin() {
        // Stops unless checkCanProceed allows the login; the method passes a reference to itself
        // as the check's second argument.
        if (!UIHelper.checkCanProceed(getContext(), this::performLogin)) {
            return;
        }
        UIHelper.hideKeyboard(getActivity(), getView());
        String password = passwordField.getText().toString();
        if (isPhoneLogin()) {
            authSuccess(phoneNumberView.getE164Number(), password, LoginHelper.TYPE_PHONE);
            return;
        }
        String email = emailField.getText().toString().replaceAll(" ", "");
        if (!InputValidator.isValidEmail(email)) {
            // 1234 is this class's own code for a bad email, and showErrorCode maps it to the
            // email error text.
            showErrorCode(1234, false);
            return;
        }
        authSuccess(email, password, 100);
    }

    private void performSignUp() {
        boolean phone = isPhoneLogin();
        // The sign-up path only trims the email, whereas login removes every space.
        String account = phone ? phoneNumberView.getE164Number() : emailField.getText().toString().trim();
        presenter.signUp(getDomain(), account, passwordField.getText().toString(), phone);
    }

    /**
     * The account (an email, or for type 300 an E.164 number) and password are known: logs in
     * with them.
     */
    public void authSuccess(String account, String password, int type) {
        // Runs before any server reply; the outcome arrives later through onDomainChecked,
        // showSignUpPage or showErrorCode.
        authSucceeded = true;
        errorView.setVisibility(View.GONE);
        // The type reaches the presenter as a string, so 300 becomes "300", and the last argument
        // is always false here.
        presenter.loginWithCredentials(getDomain(), account, password, String.valueOf(type),
                type == LoginHelper.TYPE_PHONE, false);
    }

    /** After a login: the main screen, where the host's next_task_intent, if any, then runs. */
    public void jumpToMain() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The intent is queued rather than started now, so it runs only once an activity that is a
        // MainActivity shows up.
        final Intent next = activity.getIntent().getParcelableExtra("next_task_intent");
        if (next != null) {
            PendingActivityTasks.getInstance().enqueue(new ActivityTask() {
                @Override
                public boolean matches(Activity main) {
                    return main instanceof MainActivity;
                }

                @Override
                public void run(Activity main) {
                    main.startActivity(next);
                }
            });
        }
        SdkLauncher.showMain(activity);
        activity.finish();
    }

    LoginViewInfo loginViewInfo() {
        return presenter.getLoginView();
    }

    private boolean isPhoneLogin() {
        // True only when the presenter reports phone-first and the app setting allows phone login;
        // it switches both login and sign-up to the phone input.
        return presenter.isMeetSupported() && LoginSettings.isPhoneLoginEnabled();
    }

    @Override
    public void onDomainChecked(boolean success) {
        // A false value is ignored; in the shown presenter, only a completed login or sign-up
        // calls this, and always with true.
        if (success) {
            jumpToMain();
        }
    }

    /** The domain passed: the credentials step. */
    @Override
    public void onDomainSuccess() {
        credentialsShown = true;
        domainPage.setVisibility(View.GONE);
        credentialsPage.setVisibility(View.VISIBLE);
        boolean phone = isPhoneLogin();
        // Exactly one input is offered: the phone input for phone login, otherwise the email
        // input.
        showLoginOptions(phone, !phone);
    }

    @Override
    public void showLoginOptions(boolean hasPhone, boolean hasEmail) {
        // The setting is checked again here, so a caller that passes hasPhone still gets no phone
        // input when phone login is disabled.
        phoneNumberView.setVisibility(hasPhone && LoginSettings.isPhoneLoginEnabled() ? View.VISIBLE : View.GONE);
        emailField.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSignUpPage() {
        signUp = true;
        loginButton.setText(R.string.login_sign_up);
    }

    @Override
    public void showErrorCode(int errorCode, boolean fromPhone) {
        // 3000 shows the domain error text and 1234 the email one; 401 and 404 pick the phone or
        // email credentials text by fromPhone. Any other code is formatted into the generic
        // request error, so 500 gives that text with 500 in it.
        switch (errorCode) {
            case 3000:
                showError(getString(R.string.login_error_domain));
                break;
            case 1234:
                showError(getString(R.string.login_error_email));
                break;
            case 401:
            case 404:
                showError(getString(fromPhone ? R.string.login_error_phone_credentials : R.string.login_error_credentials));
                break;
            default:
                showError(getString(R.string.login_error_request, errorCode));
                break;
        }
    }

    @Override
    public void onRequestError(int errorCode, String errMsg) {
        // Whether the error came from the phone input is judged by the current phone-login state,
        // not by the request that failed.
        showErrorCode(errorCode, isPhoneLogin());
    }

    @Override
    public void showPasswordError(String type, String msg) {
        showError(msg);
    }

    @Override
    public void showPhoneError(String type, String msg) {
        showError(msg);
    }

    @Override
    public void showEmailError(String type) {
        showErrorCode(1234, false);
    }

    private void showError(String text) {
        errorView.setText(text);
        errorView.setVisibility(View.VISIBLE);
    }
}
