/*
 * Runs a sign-up flow whose pages sit in one ViewFlipper and are switched by showPage: email or
 * phone entry (0), code verification (1), profile and password (3), and pages 2, 4 and 5, which
 * the presenter's answers lead to. onCreate checks the arguments built by the static create*Bundle
 * methods and builds the LoginPresenter. onViewCreated binds every page, picks the first one and
 * attaches this class as the presenter's view. The presenter answers through the LoginView
 * callbacks, several of which change page after 1500 ms on the shared Handler. The fields email,
 * phoneNumber, invitedUser, isNormalUser and verificationCode hold the identity being registered,
 * and the page, resend, registration and login steps all read them.
 */
package com.belrazo.mepwl.login2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.core.base.BaseDialogFragment;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.resource.ResourceManager;
import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputLayout;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.ActivityStack;
import com.belrazo.binder.ui.util.ActivityUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PhoneNumberHelper;
import com.belrazo.binder.ui.util.PreferenceUtil;
import com.belrazo.binder.ui.util.SystemUtil;
import com.belrazo.binder.ui.util.ValidationUtil;
import com.belrazo.binder.ui.vo.PasswordRule;
import com.belrazo.binder.ui.widget.MXListView;
import com.belrazo.mepsdk.SdkManager;
import com.belrazo.mepsdk.SdkNavigator;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.MXCompoundedLogoView;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepsdk.widget.PasswordRuleAdapter;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.auth.LoginHelper;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.home.HomeLauncher;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import java.net.URL;
import java.util.List;

public class SignUpFragment extends BaseFragment
        implements LoginView, BaseDialogFragment.OnButtonClickListener {
    public static final String TAG = SignUpFragment.class.getSimpleName();

    /**
     * Values of the "type" argument. isEmailType only compares against the first one, so it is
     * true for phone-number verification as well as email.
     */
    private static final int TYPE_VERIFY_EMAIL_CODE = 100;
    private static final int TYPE_SIGN_UP_TOKEN = 200;

    private Toolbar toolbar;
    private LoginPresenter presenter;

    private EmailPhoneNumberSwitch emailPhoneSwitch;

    private ViewFlipper viewFlipper;

    private View emailGroup;
    private EditText emailInput;
    private EditPhoneNumberView phoneNumberInput;
    private View continueButton;
    private TextView errorText;

    private TextView countText;
    private TextView verifySubtitle;
    private MXVerifyCodeView verifyCodeView;
    private View confirmedView;
    private TextView verifyErrorText;
    private TextView resendButton;
    private View codeSentView;

    private BrandingTextInputLayout invitedIdLayout;
    private EditText invitedIdInput;
    private EditText passwordInput;
    private MXListView passwordRulesList;
    private PasswordRuleAdapter passwordRulesAdapter;
    private BrandingTextInputLayout firstNameLayout;
    private EditText firstNameInput;
    private BrandingTextInputLayout lastNameLayout;
    private EditText lastNameInput;
    private BrandingTextInputLayout jobTitleLayout;
    private EditText jobTitleInput;
    private View submitButton;
    private TextView submitTitle;

    private TextView existedSubtitle;
    private View loginButton;

    /**
     * onCreate overwrites this default from the arguments. A missing "type" reads as 0, which
     * matches neither constant and leaves invalidArguments true.
     */
    private int type = TYPE_VERIFY_EMAIL_CODE;
    private String domain;
    /**
     * Starts as the "code" argument. The code view replaces it with each complete code typed, and
     * clears it on partial input or an error. submitSignUp sends whatever value it holds then.
     */
    private String verificationCode = null;
    /**
     * Identity fixed by the arguments or by the invited user. When set, email and phoneNumber win
     * over the input fields in resolveEmail and resolvePhoneNumber. showPage(0) nulls them both.
     */
    private String email;
    private String phoneNumber;
    private GroupUser invitedUser;
    private boolean isNormalUser = false;
    private String qrToken;

    /**
     * The single runnable currently posted for the resend area, either the countdown or the
     * code-sent timer; null means none is posted. ResendCountdownRunnable stops rescheduling
     * itself once this is null.
     */
    private Runnable pendingRunnable = null;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     */
    private final Handler handler = new Handler();

    /**
     * Read once at construction. It chooses the root and toolbar colours, the page backgrounds,
     * and whether the logos are shown.
     */
    private final boolean siteNameEnabled = ResourceManager.getInstance().getBoolean(R.bool.enable_site_name);

    /**
     * Stays true unless onCreate finds a complete argument set. onViewCreated then presses back
     * and binds nothing.
     */
    private boolean invalidArguments;

    /**
     * Identifies the user by object and item id, which onCreate turns into a GroupUser. onCreate
     * accepts this bundle only with a non-empty code, because without one it falls back to
     * requiring a qr token, and this bundle never stores one.
     */
    public static Bundle createVerifyBundle(
            String domain,
            GroupUser user,
            boolean isPhoneMode,
            @Nullable String code) {
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString("domain", domain);
        }
        args.putInt("type", TYPE_VERIFY_EMAIL_CODE);

        args.putString("object_id", user.getObjectId());
        args.putString("item_id", user.getId());
        args.putBoolean("is_phone_number", isPhoneMode);
        args.putString("code", code);
        return args;
    }

    /**
     * onCreate stores the account id as phoneNumber or email depending on isPhoneMode. It accepts
     * the bundle when code, account and qr token are all non-empty, or, with no code, whenever the
     * qr token is non-empty.
     */
    public static Bundle createAccountBundle(
            String domain,
            String accountId,
            boolean isPhoneMode,
            boolean isNormalUser,
            @Nullable String code,
            String qrToken) {
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString("domain", domain);
        }
        args.putInt("type", TYPE_VERIFY_EMAIL_CODE);

        args.putString("account", accountId);
        args.putBoolean("is_phone_number", isPhoneMode);
        args.putBoolean("is_normal_user", isNormalUser);
        args.putString("qr_token", qrToken);
        args.putString("code", code);
        return args;
    }

    /**
     * Carries no code and no account, so onCreate accepts it only when token is non-empty, and the
     * flow starts on page 0.
     */
    public static Bundle createQrBundle(String token, boolean isNormalUser) {
        Bundle args = new Bundle();
        args.putInt("type", TYPE_VERIFY_EMAIL_CODE);

        args.putString("qr_token", token);
        args.putBoolean("is_normal_user", isNormalUser);
        return args;
    }

    /**
     * Valid in onCreate when signUpToken is non-empty. The qr token is stored only if non-empty,
     * and the flow always starts on page 3.
     */
    public static Bundle createSignUpTokenBundle(
            String signUpToken, GroupUser user, @Nullable String qrToken) {
        Bundle args = new Bundle();
        args.putInt("type", TYPE_SIGN_UP_TOKEN);

        args.putString("sign_up_token", signUpToken);
        args.putString("object_id", user.getObjectId());
        args.putString("item_id", user.getId());
        if (!TextUtils.isEmpty(qrToken)) {
            args.putString("qr_token", qrToken);
        }
        return args;
    }

    private String resolveEmail() {
        if (TextUtils.isEmpty(email)) {
            return getTrimmedText(emailInput);
        } else {
            return email;
        }
    }

    /**
     * A stored number takes priority; otherwise the typed number in E.164 form from the phone view
     * is used.
     */
    private String resolvePhoneNumber() {
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumberInput.getE164Number();
        } else {
            return phoneNumber;
        }
    }

    /**
     * A null Editable is read as "", so callers can test the result with TextUtils.isEmpty without
     * a null check.
     */
    private static String getTrimmedText(EditText editText) {
        Editable value = editText.getText();
        if (value == null) {
            return "";
        }
        return value.toString().trim();
    }

    /**
     * Reads the "code" argument rather than the verificationCode field, so it stays true after the
     * user types another code. Such flows open on page 3, and handleBack leaves the back press to
     * the host.
     */
    private boolean hasVerifyCode() {
        return isEmailType() && !TextUtils.isEmpty(getArguments().getString("code"));
    }

    private boolean isEmailType() {
        return type == TYPE_VERIFY_EMAIL_CODE;
    }

    private boolean isInvitedType() {
        return type == TYPE_SIGN_UP_TOKEN;
    }

    /** Launch account page */
    private void launchLogin(String email, String phoneNumber) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The qr token is forwarded only for non-normal users. The "is_normal_user" argument
        // decides, and the isNormalUser field is the fallback when that argument is absent.
        // Example: with the argument true and a token "t", the token becomes null.
        String qrToken = this.qrToken;
        if (!TextUtils.isEmpty(qrToken)
                && getArguments().getBoolean("is_normal_user", isNormalUser)) {
            qrToken = null;
        }

        // With an account already signed in, the add-account screen opens with CLEAR_TOP and the
        // email and phone are not passed on. Otherwise onboarding receives them together with the
        // chosen token.
        if (SdkManager.hasLoggedInAccount()) {
            Intent intent = AddAccountActivity.createIntent(activity, domain);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent =
                    OnBoardingActivity.createIntent(activity, null, email, phoneNumber, qrToken, true);
            startActivity(intent);
        }
    }

    public static SignUpFragment newInstance(Bundle args) {
        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each page content view gets either the onboarding drawable or plain white.
     */
    private void applyPageBackground(View rootView) {
        if (siteNameEnabled) {
            rootView.setBackgroundResource(R.drawable.on_boarding_bg);
        } else {
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * The logo appears only when site names are enabled; otherwise its space is removed with GONE.
     */
    private void setupLogo(MXCompoundedLogoView logoView) {
        if (siteNameEnabled) {
            logoView.showLogo(Gravity.START | Gravity.CENTER_VERTICAL, false, siteNameEnabled);
        } else {
            logoView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the flipper child first, then fixes the toolbar, fields and state for that page. Pages
     * 0 and 3 return early, page 1 breaks, and pages 2, 4 and 5 only get the back arrow.
     */
    private void showPage(int index) {
        viewFlipper.setDisplayedChild(index);
        switch (index) {
            case 0: // email page
                setBackVisible(true);
                // Going back to entry drops the identity from onCreate so the user can type
                // another one. isNormalUser falls back to the argument, not to an invited user's
                // flag.
                invitedUser = null;
                email = null;
                phoneNumber = null;
                isNormalUser = getArguments().getBoolean("is_normal_user", false);
                return;
            case 1: // verification page
                setBackVisible(true);
                // Chooses the destination shown in the subtitle. In phone mode with no stored
                // number, the typed number is shown in international form; a stored number goes
                // through PhoneNumberHelper.formatNumber. In email mode resolveEmail is used.
                String sendTo =
                        presenter.isPhoneMode()
                                ? (TextUtils.isEmpty(phoneNumber)
                                ? phoneNumberInput.getInternationalNumber()
                                : PhoneNumberHelper.formatNumber(phoneNumber))
                                : resolveEmail();
                String verifyText =
                        getResources()
                                .getString(
                                        R.string.We_just_sent_a_verification_code_to_your_email, sendTo);
                verifySubtitle.setText(verifyText);
                // Clears the code boxes, errors and confirmed mark left by an earlier attempt.
                resetCodeInput();
                break;
            case 3: // submit information page
                // No back arrow on the profile page; handleBack can still leave it.
                setBackVisible(false);
                // reset email field error showing
                setEmailError(false, null);

                // For invitations, the identity the invitation belongs to is shown, preferring
                // email over phone. Other flows hide that field.
                if (isInvitedType()) {
                    submitTitle.setText(R.string.Create_your_account);
                    invitedIdLayout.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(email)) {
                        invitedIdLayout.setHint(getResources().getString(R.string.Email_Address));
                        invitedIdInput.setText(email);
                    } else if (!TextUtils.isEmpty(phoneNumber)) {
                        invitedIdLayout.setHint(getResources().getString(R.string.Phone_Number));
                        invitedIdInput.setText(PhoneNumberHelper.getDisplayNumber(invitedUser));
                    }
                } else {
                    submitTitle.setText(R.string.Setup_your_profile);
                    invitedIdLayout.setVisibility(View.GONE);
                }

                // Prefills the names and job title from the invited user; a name-locked user's
                // name fields are disabled.
                if (invitedUser != null) {
                    firstNameInput.setText(invitedUser.getFirstName());
                    lastNameInput.setText(invitedUser.getLastName());
                    jobTitleInput.setText(invitedUser.getJobTitle());

                    if (invitedUser.isNameLocked()) {
                        firstNameLayout.setEnabled(false);
                        lastNameLayout.setEnabled(false);
                    } else {
                        firstNameLayout.setEnabled(true);
                        lastNameLayout.setEnabled(true);
                    }
                } else {
                    // Without an invited user the fields are emptied and re-enabled, so a name
                    // lock from an earlier user does not carry over.
                    firstNameInput.setText("");
                    lastNameInput.setText("");
                    jobTitleInput.setText("");
                    firstNameLayout.setEnabled(true);
                    lastNameLayout.setEnabled(true);
                }
                // The job title field is shown only to normal users.
                jobTitleLayout.setVisibility(isNormalUser ? View.VISIBLE : View.GONE);
                passwordInput.requestFocus();
                // These setText calls fire the shared text watcher, which may enable submit.
                // Disabling it last means page 3 always opens with submit off until the next edit.
                passwordInput.setText(null);
                passwordRulesList.setVisibility(View.VISIBLE);
                submitButton.setEnabled(false);
                return;
            default:
                setBackVisible(true);
        }
    }

    /**
     * Acts only when the error state flips. A call with error true while an error is already shown
     * keeps the old message and icon.
     */
    private void setEmailError(boolean error, String message) {
        if (invitedIdLayout.isErrorEnabled() != error) {
            if (error) {
                invitedIdLayout.setErrorEnabled(true);
                invitedIdLayout.setError(message);
                // Set a warning icon on the right
                Drawable warningIcon = getResources().getDrawable(R.drawable.ic_meet_warning);
                // mutate gives this drawable its own state, so the colour filter does not recolour
                // other users of the same resource.
                warningIcon = warningIcon.mutate();
                // Bounds are needed because setCompoundDrawables, unlike the intrinsic-bounds
                // variant, draws with the drawable's current bounds.
                warningIcon.setBounds(
                        0,
                        0,
                        warningIcon.getIntrinsicWidth(),
                        warningIcon.getIntrinsicHeight());
                // LightingColorFilter multiplies RGB by black, which gives zero, then adds warning
                // red. The icon becomes solid warning red and keeps its alpha.
                warningIcon.setColorFilter(
                        new LightingColorFilter(
                                Color.BLACK, getResources().getColor(R.color.warning_red)));
                invitedIdInput.setCompoundDrawables(null, null, warningIcon, null);
            } else {
                invitedIdLayout.setErrorEnabled(false);
                invitedIdInput.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    private void setBackVisible(boolean visible) {
        if (visible) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assume invalid; only the complete argument sets below clear this flag.
        invalidArguments = true;

        Bundle args = getArguments();
        // Null arguments are read as an empty bundle, so type is 0 and the page stays invalid.
        if (args == null) {
            args = new Bundle();
        }

        type = args.getInt("type");
        qrToken = args.getString("qr_token");
        String signUpToken = args.getString("sign_up_token");
        domain = args.getString("domain");
        verificationCode = args.getString("code");
        isNormalUser = args.getBoolean("is_normal_user", false);

        String account = args.getString("account");
        boolean isPhoneMode = args.getBoolean("is_phone_number", false);
        String objectId = args.getString("object_id");
        String itemId = args.getString("item_id");
        // Both ids are needed to rebuild the user. Its email, phone and normal flag then override
        // the values taken from the arguments.
        if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
            invitedUser = new GroupUser(objectId, itemId);
            email = invitedUser.getEmail();
            phoneNumber = invitedUser.getPhoneNumber();
            isNormalUser = invitedUser.isNormalUser();
        }

        // Rules for code verification: no code requires a qr token; a code with an invited user is
        // enough; otherwise both account and qr token are needed. Example: createQrBundle("t",
        // true) gives no code and token "t", so the arguments are valid.
        if (type == TYPE_VERIFY_EMAIL_CODE) {
            if (TextUtils.isEmpty(verificationCode)) {
                invalidArguments = TextUtils.isEmpty(qrToken);
            } else if (invitedUser != null) {
                invalidArguments = false;
            } else if (TextUtils.isEmpty(account) || TextUtils.isEmpty(qrToken)) {
                invalidArguments = true;
            } else {
                // The account id becomes the stored identity, which resolveEmail or
                // resolvePhoneNumber and launchLogin use later.
                if (isPhoneMode) {
                    phoneNumber = account;
                } else {
                    email = account;
                }
                invalidArguments = false;
            }
        } else if (type == TYPE_SIGN_UP_TOKEN) {
            if (invitedUser != null) {
                isNormalUser = invitedUser.isNormalUser();
            }
            // Invitations need both a sign-up token and the rebuilt user.
            invalidArguments = TextUtils.isEmpty(signUpToken) || invitedUser == null;
        }

        // For a normal user the qr token goes in the second slot, otherwise in the first; the
        // account slot gets the phone or the email per isPhoneMode. Example: isNormalUser false
        // and token "t" give ("t", null, email, false).
        if (isEmailType()) {
            presenter =
                    new LoginPresenterImpl(
                            isNormalUser ? null : qrToken,
                            isNormalUser ? qrToken : null,
                            isPhoneMode ? phoneNumber : email,
                            isPhoneMode);
        } else {
            // Invitation flows hand the sign-up token, invited user and qr token to the presenter
            // instead.
            presenter = new LoginPresenterImpl(signUpToken, invitedUser, qrToken);
        }
        // Built in onCreate, so the same adapter and its rules outlive a destroyed and recreated
        // view.
        passwordRulesAdapter = new PasswordRuleAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is inherited from BaseFragment.
        mRootView =  inflater.inflate(R.layout.fragment_signup, container, false);
        // The root colour follows siteNameEnabled; each page then sets its own background through
        // applyPageBackground.
        mRootView.setBackgroundColor(
                getResources()
                        .getColor(
                                siteNameEnabled
                                        ? R.color.clr_m0_onboarding_background
                                        : R.color.white));
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the countdown or code-sent timer, so neither touches views after they are gone.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity activity = getActivity();

        // Returns before any view is bound or the presenter is attached, so no callback of this
        // class is wired for invalid arguments.
        if (invalidArguments) {
            Log.w(TAG, "Illegal arguments, exit this page!");
            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }

        toolbar = view.findViewById(R.id.signup_toolbar);
        toolbar.setNavigationOnClickListener(
                v -> {
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                });
        toolbar.setBackgroundColor(
                getResources()
                        .getColor(
                                siteNameEnabled
                                        ? R.color.clr_m0_onboarding_background
                                        : R.color.white));

        ImageView belrazoLogo = view.findViewById(R.id.iv_belrazo_logo);

        // From Android Q, force-dark is turned off for the logo so the system does not recolour
        // it. In dark mode the white variant is set instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            belrazoLogo.setForceDarkAllowed(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ActivityUtil.isDarkMode(getActivity())) {
            belrazoLogo.setImageResource(R.drawable.ic_m0_belrazo_logo_white);
        }
        belrazoLogo.setVisibility(siteNameEnabled ? View.VISIBLE : View.GONE);
        viewFlipper = view.findViewById(R.id.signup_viewflipper);
        // email/phone page
        applyPageBackground(view.findViewById(R.id.email_content_view));
        setupLogo(view.findViewById(R.id.signup_email_page_logo));
        errorText = view.findViewById(R.id.signup_email_page_error);
        emailGroup = view.findViewById(R.id.signup_email_page_email_group);
        emailInput = view.findViewById(R.id.signup_email_page_email);
        // Typing hides the entry error and enables continue only for a valid trimmed email.
        emailInput.addTextChangedListener(
                new SimpleTextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        errorText.setVisibility(View.GONE);
                        continueButton.setEnabled(ValidationUtil.isValidEmail(s.toString().trim()));
                    }
                });
        phoneNumberInput = view.findViewById(R.id.signup_email_page_edit_phone_number);
        phoneNumberInput.setFragmentManager(getFragmentManager());
        // The same rule for phone entry, with validity decided by the phone view.
        phoneNumberInput.setPhoneNumberWatcher(
                number -> {
                    errorText.setVisibility(View.GONE);
                    continueButton.setEnabled(phoneNumberInput.isValidNumber());
                });
        emailPhoneSwitch = view.findViewById(R.id.signup_email_page_switch);
        continueButton = view.findViewById(R.id.signup_email_page_continue);
        continueButton.setEnabled(false);
        // Phone entry sends the E.164 number. Email entry either asks the presenter for a code or,
        // for guests, skips straight to page 3.
        continueButton.setOnClickListener(
                v -> {
                    if (emailPhoneSwitch.isPhoneNumberSelected()) {
                        presenter.submitPhone(domain, phoneNumberInput.getE164Number());
                    } else {
                        // A guest skips verification: the email is stored (email mode) and the
                        // profile page opens at once.
                        if (presenter.isGuest()) {
                            presenter.setAccount(getTrimmedText(emailInput));
                            showPage(3);
                        } else {
                            presenter.submitEmail(domain, getTrimmedText(emailInput));
                        }
                    }
                });
        // Swaps the visible input and re-checks continue for the input now shown. Example: a valid
        // email is typed, then phone is selected with no number, so continue becomes disabled.
        emailPhoneSwitch.setOnSelectedListener(
                isPhoneSelected -> {
                    if (isPhoneSelected) {
                        emailGroup.setVisibility(View.GONE);
                        phoneNumberInput.setVisibility(View.VISIBLE);
                        continueButton.setEnabled(phoneNumberInput.isValidNumber());
                    } else {
                        emailGroup.setVisibility(View.VISIBLE);
                        phoneNumberInput.setVisibility(View.GONE);
                        continueButton.setEnabled(ValidationUtil.isValidEmail(getTrimmedText(emailInput)));
                    }
                });

        // verification page
        applyPageBackground(view.findViewById(R.id.verification_content_view));
        setupLogo(view.findViewById(R.id.signup_verify_page_logo));

        countText = view.findViewById(R.id.signup_verify_page_count);
        verifySubtitle = view.findViewById(R.id.signup_verify_page_subtitle);
        verifyCodeView = view.findViewById(R.id.signup_verify_page_code);
        verifyCodeView.setFocusable(true);
        // Focusing the code view while it shows an error clears the wrong code, so retyping starts
        // at the first digit.
        verifyCodeView.setOnChildFocusChangeListener(
                hasFocus -> {
                    if (hasFocus && verifyCodeView.isErrorEnabled()) {
                        resetCodeInput();
                    }
                });
        verifyCodeView.setOnCodeChangeListener(
                (index, content) -> {
                    verifyErrorText.setVisibility(View.GONE);
                    // Each partial code clears any saved one. Once all getDigitCount() digits are in,
                    // the code is saved, and input and resend stay disabled until the presenter
                    // answers, for example through showErrorCode.
                    if (content.length() != verifyCodeView.getDigitCount()) {
                        // clear last verification code;
                        verificationCode = null;
                        verifyCodeView.setErrorEnabled(false);
                    } else {
                        // save current verification code
                        verificationCode = content;
                        verifyCodeView.setEnabled(false);
                        resendButton.setEnabled(false);
                        presenter.checkAccount(domain, content);
                    }
                });
        confirmedView = view.findViewById(R.id.signup_verify_page_confirmed);
        verifyErrorText = view.findViewById(R.id.signup_verify_page_error);
        resendButton = view.findViewById(R.id.signup_verify_page_send);
        // Disabled at once, so a second tap cannot send another request before the presenter
        // answers.
        resendButton.setOnClickListener(
                v -> {
                    resendButton.setEnabled(false);
                    presenter.resendCode(domain);
                });
        codeSentView = view.findViewById(R.id.signup_verify_page_code_sent);
        // invited page
        applyPageBackground(view.findViewById(R.id.invited_content_view));
        setupLogo(view.findViewById(R.id.signup_invited_page_logo));
        // Page 2 continues to the profile page, which showPage(3) prefills from invitedUser.
        view.findViewById(R.id.signup_invited_page_continue)
                .setOnClickListener(v -> showPage(3));
        // submit information page
        applyPageBackground(view.findViewById(R.id.submit_content_view));
        setupLogo(view.findViewById(R.id.signup_submit_page_logo));
        // With IME "next" the focus moves invited id, then password, then first name, then last
        // name. Any other action or field returns false and gets the default handling.
        TextView.OnEditorActionListener editorListener =
                (v, actionId, event) -> {
                    if (actionId != EditorInfo.IME_ACTION_NEXT) {
                        return false;
                    }
                    switch (v.getId()) {
                        case R.id.signup_submit_page_invited_id:
                            passwordInput.requestFocus();
                            break;
                        case R.id.signup_submit_page_password:
                            firstNameInput.requestFocus();
                            break;
                        case R.id.signup_submit_page_first_name:
                            lastNameInput.requestFocus();
                            break;
                        default:
                            return false;
                    }
                    return true;
                };
        // Shared by password, first name and last name. Submit turns on only when both trimmed
        // names are non-empty and the password passes the rules loaded by showPasswordRules.
        SimpleTextWatcher textWatcher =
                new SimpleTextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String password = passwordInput.getText().toString();
                        if (!TextUtils.isEmpty(password)) {
                            // Only ever shows the rules list; nothing in this watcher hides it.
                            passwordRulesList.setVisibility(View.VISIBLE);
                        }
                        boolean passwordMatch = passwordRulesAdapter.validate(password);

                        boolean enabled = !TextUtils.isEmpty(getTrimmedText(firstNameInput));
                        enabled = enabled && !TextUtils.isEmpty(getTrimmedText(lastNameInput));
                        submitButton.setEnabled(enabled && passwordMatch);
                    }
                };

        submitTitle = view.findViewById(R.id.signup_submit_page_title);
        invitedIdLayout = view.findViewById(R.id.signup_submit_page_invited_id_group);
        invitedIdLayout.setHintDisabledColorEnabled(false);
        invitedIdLayout.setCustomErrorColor(getResources().getColor(R.color.warning_red));
        invitedIdInput = view.findViewById(R.id.signup_submit_page_invited_id);

        passwordInput = view.findViewById(R.id.signup_submit_page_password);
        passwordInput.setOnEditorActionListener(editorListener);
        passwordInput.addTextChangedListener(textWatcher);
        // Every path through this listener leaves the rules list visible. It returns early only
        // when focus is lost and the list is already visible.
        passwordInput.setOnFocusChangeListener(
                (v, hasFocus) -> {
                    if (!hasFocus && passwordRulesList.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    passwordRulesList.setVisibility(View.VISIBLE);
                });
        passwordRulesList = view.findViewById(R.id.signup_submit_page_password_rules);
        passwordRulesList.setAdapter(passwordRulesAdapter);
        firstNameLayout = view.findViewById(R.id.signup_submit_page_first_name_group);
        firstNameInput = view.findViewById(R.id.signup_submit_page_first_name);
        firstNameInput.setOnEditorActionListener(editorListener);
        firstNameInput.addTextChangedListener(textWatcher);
        lastNameLayout = view.findViewById(R.id.signup_submit_page_last_name_group);
        lastNameInput = view.findViewById(R.id.signup_submit_page_last_name);
        lastNameInput.addTextChangedListener(textWatcher);
        jobTitleLayout = view.findViewById(R.id.signup_submit_page_job_title_group);
        jobTitleInput = view.findViewById(R.id.signup_submit_page_job_title);
        submitButton = view.findViewById(R.id.signup_submit_page_submit);
        submitButton.setOnClickListener(
                v -> {
                    setEmailError(false, null);
                    showTermsDialog();
                });
        // existed page
        applyPageBackground(view.findViewById(R.id.existed_content_view));
        setupLogo(view.findViewById(R.id.signup_existed_page_logo));
        existedSubtitle = view.findViewById(R.id.signup_existed_page_subtitle);
        loginButton = view.findViewById(R.id.signup_existed_page_login);
        // Runs with the presenter's state as it is before loadUserInfo below, so the entry inputs
        // and welcome text have an initial layout.
        onUserInfoLoaded();
        // conflict page
        applyPageBackground(view.findViewById(R.id.conflict_content_view));
        setupLogo(view.findViewById(R.id.signup_conflict_page_logo));
        view.findViewById(R.id.signup_conflict_page_contact_us)
                .setOnClickListener(
                        v -> {
                            // Opens contact us with this fragment's activity.
                            Intent intent = ContactUsActivity.createIntent(activity, null);
                            startActivity(intent);
                        });

        // initialize current status
        if (isInvitedType()) {
            showPage(3);
        } else if (hasVerifyCode()) {
            showPage(3);
        } else {
            showPage(0);
        }

        // Attached only after every view is bound and the first page is shown, so callbacks find
        // their views. User info is fetched only when a domain was given.
        presenter.attachView(this);
        presenter.loadPasswordRules(domain);
        if (!TextUtils.isEmpty(domain)) {
            presenter.loadUserInfo(domain);
        }
    }

    /**
     * A verification limit leads to page 5.
     */
    @Override
    public void showVerifyLimit() {
        showPage(5);
    }

    @Override
    public void showVerifyRequired(boolean isPhone) {
        confirmedView.setVisibility(View.VISIBLE);
        // The confirmation mark stays up for 1500 ms before the page changes. This delayed action
        // is posted directly, not through pendingRunnable, so showResendButton and onDestroyView
        // don't remove it.
        handler.postDelayed(
                () -> {
                    // Ends any countdown. In code flows it returns to entry with an
                    // inactive-account message; showPage(0) also clears the stored identity.
                    showResendButton();
                    if (isEmailType()) {
                        continueButton.setEnabled(false);
                        errorText.setText(
                                isPhone
                                        ? R.string
                                        .The_account_associated_with_this_phone_number_is_no_longer_active
                                        : R.string
                                                .The_account_associated_with_this_email_address_is_no_longer_active);
                        errorText.setVisibility(View.VISIBLE);
                        showPage(0);
                    }
                },
                1500);
        // Input and resend stay disabled while the 1500 ms delay runs.
        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);
    }

    @Override
    public void showAccountConflict(String email, String phone) {
        confirmedView.setVisibility(View.VISIBLE);
        // After the delay the login button is bound to the email and phone the presenter reported,
        // then page 4 is shown.
        handler.postDelayed(
                () -> {
                    showResendButton();
                    loginButton.setOnClickListener(
                            (view) -> {
                                launchLogin(email, phone);
                            });
                    showPage(4);
                },
                1500);
        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);
    }

    @Override
    public void showAccountExists() {
        // No delay here. Login uses the stored identity, or whatever is typed in the inputs.
        launchLogin(resolveEmail(), resolvePhoneNumber());
    }

    @Override
    public void showUserBlocked(GroupUser user) {
        // The returned user is kept only when its normal-user flag matches the current flow.
        if (user != null && user.isNormalUser() == isNormalUser) {
            invitedUser = user;
        }
        confirmedView.setVisibility(View.VISIBLE);
        handler.postDelayed(
                () -> {
                    showResendButton();
                    // A null user goes to the profile page with the current identity. A matching
                    // user goes to page 2, from which continue opens page 3 prefilled. A mismatch
                    // ends on the limit page.
                    if (user == null) {
                        showPage(3);
                    } else if (user.isNormalUser() == isNormalUser) {
                        showPage(2);
                    } else {
                        showVerifyLimit();
                    }
                },
                1500);
        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);
    }

    @Override
    public void showNotAllowed() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The session-expired dialog resends a code to the resolved email or phone, then shows the
        // verification page.
        new AlertDialogBuilder(activity)
                .setTitle(R.string.Session_Expired)
                .setMessage(
                        R.string
                                .Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again)
                .setPositiveButton(
                        R.string.Send_New_Verification_Code,
                        (d, w) -> {
                            if (presenter.isPhoneMode()) {
                                presenter.submitPhone(domain, resolvePhoneNumber());
                            } else {
                                presenter.submitEmail(domain, resolveEmail());
                            }
                            showVerifyPage();
                        })
                .show();
    }

    @Override
    public void showRetry(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Offers a retry after a network failure; Dismiss does nothing.
        MXAlertDialog.showConfirmDialog(
                activity,
                getResources().getString(R.string.No_Internet_Connection),
                getResources()
                        .getString(R.string.Please_try_again_once_you_have_a_network_connection),
                R.string.Retry,
                R.string.Dismiss,
                new MXAlertDialog.Callback() {
                    @Override
                    public void onPositive() {
                        // Posting on a new Handler runs the retry after this click callback
                        // returns, instead of inside it.
                        new Handler().post(runnable);
                    }

                    @Override
                    public void onNegative() {}
                });
    }

    @Override
    public boolean handleBack() {
        // Returning false leaves the back press to the host: invitations, flows started with a
        // code, and page 0.
        if (!isEmailType() || hasVerifyCode()) {
            return false;
        }
        int index = viewFlipper.getDisplayedChild();
        if (index == 0) {
            return false;
        } else if (index == 1) {
            // Leaving verification stops the countdown so no timer outlives the page.
            showResendButton();
        } else if (index == 3 && invitedUser != null) {
            showPage(2);
            return true;
        }
        // Every other page goes to entry. Example: page 4, or page 3 without an invited user, goes
        // to page 0, which also clears the stored identity.
        showPage(0);
        return true;
    }

    @Override
    public void showVerifyPage() {
        showPage(1);
    }

    @Override
    public void showErrorCode(int code) {
        // Codes 100 and 200 each set their own message; for any other code only the error state
        // below is shown.
        verificationCode = null;
        if (code == 100) {
            verifyErrorText.setText(R.string.Incorrect_verification_code_Please_try_again);
            verifyErrorText.setVisibility(View.VISIBLE);
        } else if (code == 200) {
            verifyErrorText.setText(
                    R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue);
            verifyErrorText.setVisibility(View.VISIBLE);
        }
        // Re-enables input and resend. With the error state on, the next focus on the code view
        // clears it through the focus listener.
        verifyCodeView.setErrorEnabled(true);
        verifyCodeView.setEnabled(true);
        resendButton.setEnabled(true);
    }

    @Override
    public void showTooManyRequests() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Shows the wait message with only a Dismiss button.
        new AlertDialogBuilder(activity)
                .setTitle(R.string.Too_Many_Requests)
                .setMessage(
                        R.string
                                .Please_wait_60_seconds_before_requesting_a_new_verification_code)
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    @Override
    public void showError() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActivityUtil.showError(activity, null);
        }
    }

    @Override
    public void showCodeSent() {
        // The "code sent" notice shows for 2000 ms, then showResendButton swaps in the resend
        // button.
        pendingRunnable = new ClearPendingRunnable();
        handler.postDelayed(pendingRunnable, 2000);
        // The notice replaces both the countdown and the resend button until the timer fires.
        countText.setVisibility(View.GONE);
        codeSentView.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);
    }

    @Override
    public void startResendCountdown() {
        // A countdown still running from an earlier code is stopped first.
        handler.removeCallbacks(pendingRunnable);
        // The first tick runs at once, so the countdown appears immediately.
        pendingRunnable = new ResendCountdownRunnable();
        handler.post(pendingRunnable);
        countText.setVisibility(View.VISIBLE);
        codeSentView.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
    }

    @Override
    public void showResendButton() {
        // Nulling pendingRunnable also stops a countdown tick that is already running from posting
        // another.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        countText.setVisibility(View.GONE);
        codeSentView.setVisibility(View.GONE);
        resendButton.setVisibility(View.VISIBLE);
        resendButton.setEnabled(true);
    }

    @Override
    public void resetCodeInput() {
        // Empties and re-enables the code view and hides every verification marker.
        verifyCodeView.clear();
        verifyCodeView.setEnabled(true);
        verifyCodeView.setErrorEnabled(false);
        verifyErrorText.setVisibility(View.GONE);
        confirmedView.setVisibility(View.GONE);
    }

    @Override
    public void showPasswordRules(List<PasswordRule> rules) {
        // Notifies the list so it redraws with the new rules.
        passwordRulesAdapter.setRules(rules);
        passwordRulesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUserInfoLoaded() {
        // Admins start on phone entry and others on email. The switch is shown only when the
        // presenter reports isEnabled. Example: an admin with the switch disabled gets phone entry
        // only.
        emailGroup.setVisibility(presenter.isAdmin() ? View.GONE : View.VISIBLE);
        phoneNumberInput.setVisibility(presenter.isAdmin() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setVisibility(presenter.isEnabled() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setPhoneNumberSelected(presenter.isAdmin());

        // Falls back to a generic welcome when the presenter has no user name.
        String userName = presenter.getUserName();
        if (TextUtils.isEmpty(userName)) {
            existedSubtitle.setText(R.string.Welcome_back_Please_log_in_to_continue);
        } else {
            existedSubtitle.setText(
                    getString(R.string.Welcome_back_to_x_Please_log_in_to_continue, userName));
        }
    }

    @Override
    public void onLoginResult(boolean signIn) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Called once registration is done, to sign in with the same credentials.
        final LoginHelper loginHelper = new LoginHelper(activity);
        // Trimmed the same way as in submitSignUp, so the password sent here matches the one
        // registered.
        final String password = getTrimmedText(passwordInput);
        LoginHelper.LoginCallback callback = new LoginHelper.LoginCallback() {
            @Override
            public void onSuccess() {
                // signIn chooses between the main screen and the home launcher with the "signup"
                // source.
                if (signIn) {
                    SdkNavigator.launchMain(getContext());
                } else {
                    HomeLauncher.launch(activity, null, "signup");
                }

                // A chat id from the presenter is opened after the launch.
                String chatId = presenter.getChatId();
                if (!TextUtils.isEmpty(chatId)) {
                    SdkManager.openChat(chatId, 0, null);
                }
                // Finishes this activity and, unless it is onboarding itself, any onboarding
                // activity still on the stack.
                activity.finish();
                if (!(activity instanceof OnBoardingActivity)) {
                    ActivityStack.getInstance().finishActivity(OnBoardingActivity.class);
                }
            }

            @Override
            public void onFailure(String email, String phone, int retryTimes) {}
        };

        // Phone login applies when phone entry is selected in a code flow, or when a stored phone
        // number exists, for example an invitation by phone.
        boolean isPhoneMode = isEmailType() && emailPhoneSwitch.isPhoneNumberSelected();
        // The base domain is written to preferences and then read back. Login uses that value; the
        // local variable hides the domain field.
        PreferenceUtil.put(getContext(), "key_pref_app_base_domain", AppHelper.getResourceString(R.string.moxo_base_domain));
        if (isPhoneMode || !TextUtils.isEmpty(phoneNumber)) {
            String domain = (String) PreferenceUtil.get(getContext(), "key_pref_app_base_domain", "");

            loginHelper.login(domain, resolvePhoneNumber(), password, LoginHelper.TYPE_PHONE, callback);
        } else {
            String domain = (String) PreferenceUtil.get(getContext(), "key_pref_app_base_domain", "");
            loginHelper.login(domain, resolveEmail(), password, 100, callback);
        }
    }

    /**
     * Hides the keyboard first. Both buttons report back to this class, and the "terms_of_service"
     * tag lets the click handlers tell this dialog apart.
     */
    private void showTermsDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        SystemUtil.hideKeyboard(activity);
        CommonDialog.Builder builder = new CommonDialog.Builder(activity);
        builder.setTitle(R.string.Terms_of_Service);
        builder.setMessage(R.string.By_creating_an_account_you_agree);
        builder.setNegativeButton(R.string.View_terms_policies, this);
        builder.setPositiveButton(getString(R.string.I_agree).toUpperCase(), this);
        super.showDialog(builder.create(), "terms_of_service");
    }

    /**
     * Three routes. Invitations send the job title with no code. Normal users send the code and
     * job title. All others send the code with no job title.
     */
    private void submitSignUp() {
        String password = getTrimmedText(passwordInput);
        String firstName = getTrimmedText(firstNameInput);
        String lastName = getTrimmedText(lastNameInput);
        String clientId = getString(R.string.moxo_client_id);
        String jobTitle = getTrimmedText(jobTitleInput);
        if (isInvitedType()) {
            presenter.registerWithInvitation(password, firstName, lastName, jobTitle, clientId);
        } else {
            if (isNormalUser) {
                presenter.registerInternalUser(
                        domain, verificationCode, firstName, lastName, jobTitle, password, clientId);
            } else {
                presenter.registerWithQrToken(
                        domain, verificationCode, firstName, lastName, password, clientId);
            }
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // The base handling runs first; only the terms dialog starts registration.
        super.onClickPositive(dialog);
        if ("terms_of_service".equals(dialog.getTag())) {
            submitSignUp();
        }
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
        super.onClickNegative(dialog);
        if ("terms_of_service".equals(dialog.getTag())) {
            // Without a terms URL the button does nothing beyond the base handling.
            URL url = AppHelper.getInstance().getTermsUrl();
            if (url != null) {
               SystemUtil.openUrl(getActivity(), url);
            }
        }
    }

    /**
     * Empty before and after hooks, so the watchers above override only onTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * Each instance counts from 60, so startResendCountdown restarts the full minute. Trace: 60 is
     * shown at once, then 59 down to 1, one per second, and at 60 s the resend button appears.
     */
    private final class ResendCountdownRunnable implements Runnable {
        int timeLeft = 60;

        @Override
        public void run() {
            // When the count is used up it hands over to showResendButton, which also clears
            // pendingRunnable.
            if (timeLeft <= 0) {
                showResendButton();
            } else {
                // showResendButton and onDestroyView set pendingRunnable to null. That ends the
                // chain here with no further post, as does a detached fragment.
                if (pendingRunnable != null && getContext() != null) {
                    countText.setText(
                            getResources().getString(R.string.Resend_in_xs, timeLeft));
                    timeLeft--;
                    handler.postDelayed(this, 1000);
                }
            }
        }
    }

    /**
     * Posted by showCodeSent; after its delay it swaps the code-sent notice for the resend button.
     */
    private final class ClearPendingRunnable implements Runnable {
        @Override
        public void run() {
            showResendButton();
        }
    }
}
