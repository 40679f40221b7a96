/*
 * Lets a user add another account from the login screen, on top of the BaseLoginFragment flow. A
 * completed login or auth result asks the activity-scoped AccountViewModel to add the account.
 * addAccountObserver then switches to that account, or during a meeting reports the domain as
 * checked at once, and switchAccountObserver stores the switched account. jumpToMain queues any
 * pending intent or URI for the main screens, starts loading or the main screen, and finishes the
 * activity. With no registered accounts, login and auth results go to the base class instead.
 */
package com.belrazo.mepwl.login;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.InputValidator;
import com.belrazo.binder.ui.util.PendingActivityTasks;
import com.belrazo.binder.ui.util.UIHelper;
import com.belrazo.mepsdk.AccountRegistry;
import com.belrazo.mepsdk.SdkLauncher;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.AccountViewModel;
import com.belrazo.mepsdk.account.LoadingActivity;
import com.belrazo.mepsdk.data.DataResult;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.auth.LoginHelper;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.util.Log;

public class AddAccountFragment extends BaseLoginFragment {
    /**
     * Scoped to the hosting activity, so the same instance is shared by everything in that
     * activity that asks for it.
     */
    private AccountViewModel accountViewModel;
    /**
     * The account reported by a completed switch; jumpToMain starts LoadingActivity for it when it
     * is set, or the main screen when it is null.
     */
    private Account mAccount;

    /**
     * Shared with AccountSwitchCallback, which sets it after a switch, and read by
     * AddAccountActivity when it finishes. The logout button and the non-meet path of jumpToMain
     * clear it.
     */
    boolean mIsAccountSwitched;

    /**
     * Follows the add-account request: it shows progress while requesting, and on completion
     * either reports the domain as checked during a meeting or switches to the new account. The
     * switch result then arrives at switchAccountObserver, and a failure shows an error.
     */
    private final Observer<DataResult<Account>> addAccountObserver = resource -> {
        if (resource != null) {
            DataResult.State state = resource.getState();
            Log.d("AddAccountFragment", "addAccountObserver: state={}", state);
            if (state == DataResult.State.REQUESTING) {
                  showProgress();
            } else if (state == DataResult.State.COMPLETED) {
                  hideProgress();
                  Account acct = resource.getData();
                  // During a meeting no switch is requested, and the base onDomainChecked is
                  // called directly, so switchAccountObserver is skipped and mAccount stays as it
                  // was.
                  if (MeetManager.isMeetInProgress()) {
                      super.onDomainChecked(true);
                  } else {
                      accountViewModel.switchAccount(acct, false);
                  }
            } else if (state == DataResult.State.FAILED) {
                  hideProgress();
                  int error = resource.getErrorCode();
                // Error code 1 is treated as the user already being logged in and offers a logout.
                // Any other code is shown, flagged as phone when meetings are supported and phone
                // login is enabled.
                if (error == 1) {
                    showAlreadyLoggedInDialog();
                } else {
                    boolean phoneLogin = presenter.isMeetSupported() && LoginSettings.isPhoneLoginEnabled();
                    showErrorCode(error, phoneLogin);
                }
            }
        }
    };

    /**
     * Log Out clears mIsAccountSwitched and asks the presenter to log out and switch for the
     * current domain. The AccountSwitchCallback then resumes the base domain-success flow, and
     * Cancel only dismisses.
     */
    private void showAlreadyLoggedInDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(R.string.You_are_already_logged_in)
            .setMessage(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account)
            .setPositiveButton(R.string.Log_Out, (dialog, which) -> {
                if (presenter != null) {
                    mIsAccountSwitched = false;
                    presenter.logoutAndSwitch(getDomain(), new AccountSwitchCallback(this));
                }
            })
            .setNegativeButton(R.string.Cancel, null);
        final AlertDialog dialog = builder.show();
        // From API 29 on, the Cancel button opts out of force-dark recolouring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setForceDarkAllowed(false);
        }
    }

    /**
     * Follows the account switch. A completed switch stores the account for jumpToMain and reports
     * the domain as checked. A failed switch ends the activity with RESULT_OK and no data, or does
     * nothing if the fragment is detached.
     */
    private final Observer<DataResult<Account>> switchAccountObserver = resource -> {
        if (resource != null) {
            DataResult.State state = resource.getState();
            Log.d("AddAccountFragment", "switchAccountObserver: state={}", state);
            if (state == DataResult.State.REQUESTING) {
                showProgress();
            } else if (state == DataResult.State.COMPLETED) {
                hideProgress();
                mAccount = resource.getData();
                super.onDomainChecked(true);
            } else if (state == DataResult.State.FAILED) {
                hideProgress();
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK, null);
                    getActivity().finish();
                }
            }
        }
    };

    public static AddAccountFragment newInstance(String domain) {
        AddAccountFragment fragment = new AddAccountFragment();
        Bundle bundle = new Bundle();
        // The bundle is always set, so getArguments is non-null even without a domain.
        if (!TextUtils.isEmpty(domain)) {
            Log.d("AddAccountFragment", "newInstance: domain not empty");
            bundle.putString("domain", domain);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AddAccountFragment", "onCreate: ");

        accountViewModel = ViewModelProviders.of(getActivity()).get(AccountViewModel.class);
        InstanceState.INSTANCE.restore(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        InstanceState.INSTANCE.save(this, outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the loginHelper can handle the domain argument, it takes over the login at once,
        // with this fragment as its callback.
        if (loginHelper != null && loginHelper.canHandle(domainArg)) {
            loginHelper.handle(getActivity(), domainArg, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observers are attached on every start with this fragment as owner. LiveData accepts
        // re-adding the same observer for the same owner and delivers only while the fragment is
        // started.
        accountViewModel.getAddAccountData().observe(this, addAccountObserver);
        accountViewModel.getSwitchAccountData().observe(this, switchAccountObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        accountViewModel.getAccountData().removeObservers(this);
    }

    /**
     * In a meeting only RESULT_OK is set. Otherwise a next intent takes precedence over a next
     * URI, and each is queued as a task whose matches accepts only MainActivity or
     * DashboardActivity. Then LoadingActivity opens for a switched account, or the main screen
     * opens when there is none. The activity is finished in both cases.
     */
    @Override
    public void jumpToMain() {
        final Activity parentActivity = getActivity();
        Log.d("AddAccountFragment", "jumpToMain: mAccount={}, parentActivity={}", mAccount, parentActivity);
        if (MeetManager.isMeetInProgress()) {
            Log.d("AddAccountFragment", "jumpToMain: meet in progress");
            if (parentActivity != null) {
                parentActivity.setResult(Activity.RESULT_OK, null);
            }
        } else {
            mIsAccountSwitched = false;
            Intent intent = parentActivity != null ? parentActivity.getIntent() : null;
            Log.d("AddAccountFragment", "jumpToMain: intent={}", intent);
            if (intent != null && intent.hasExtra("next_task_intent")) {
                final Intent nextIntent = intent.getParcelableExtra("next_task_intent");
                Log.d("AddAccountFragment", "jumpToMain: will execute next intent");
                PendingActivityTasks.getInstance().enqueue(new ActivityTask() {
                    @Override
                    public boolean matches(Activity activity) {
                        return activity instanceof MainActivity || activity instanceof DashboardActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        Log.d("AddAccountFragment", "run: activity={}, nextIntent={}", activity, nextIntent);
                        activity.startActivity(nextIntent);
                    }
                });
            } else if (intent != null && intent.hasExtra("next_task_uri")) {
                final Uri nextUri = intent.getParcelableExtra("next_task_uri");
                PendingActivityTasks.getInstance().enqueue(new ActivityTask() {
                    @Override
                    public boolean matches(Activity activity) {
                        return activity instanceof MainActivity || activity instanceof DashboardActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        // The stored URI is dispatched again through MoxoSchemeActivity as a VIEW
                        // intent with no animation, started from the matching activity that runs
                        // the task.
                        Intent intent = MoxoSchemeActivity.createIntent(activity, nextUri, false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.setAction(Intent.ACTION_VIEW);
                        activity.startActivity(intent);
                    }
                });
            }
            if (mAccount != null) {
                // The pending action is cleared before loading, and when the fragment is detached
                // the application context starts the next screen.
                mAccount.setPendingAction(null);
                LoadingActivity.start(parentActivity != null ? parentActivity : AppHelper.getAppContext(), mAccount);
            } else {
                SdkLauncher.showMain(parentActivity != null ? parentActivity : AppHelper.getAppContext());
            }
        }
        if (parentActivity != null) {
            parentActivity.finish();
        }
    }

    @Override
    public void onDomainSuccess() {
        Log.d("AddAccountFragment", "checkDomainSuccess: ");
        // The dialog can appear only when no domain argument was given. A domain passed through
        // newInstance always proceeds, while a typed domain that the view model refuses shows the
        // dialog.
        if (TextUtils.isEmpty(domainArg) && !accountViewModel.canAddAccount(getDomain())) {
            showAlreadyLoggedInDialog();
        } else {
            super.onDomainSuccess();
        }
    }

    // Runs the base domain-success flow without the already-logged-in check of this class.
    void proceedDomainSuccess() {
        super.onDomainSuccess();
    }

    @Override
    public void onRequestError(int errorCode, String errMsg) {
        // Every request error becomes code 3000 without the phone flag; the given code and message
        // are not shown.
        super.showErrorCode(3000, false);
    }

    @Override
    public void authSuccess(String account, String password, int type) {
        // With no registered accounts, the base class's login flow handles the result instead of
        // the view model.
        if (!AccountRegistry.hasAccounts()) {
            Log.d("AddAccountFragment", "authSuccess: no accounts, use legacy login flow.");
            super.authSuccess(account, password, type);
            return;
        }
        // When the check fails, this call returns and hands over a lambda that repeats it with the
        // same arguments.
        if (!UIHelper.checkCanProceed(getContext(), () -> authSuccess(account, password, type)))
            return;

        // authSucceeded is set before the type is checked, so a type other than 100 or TYPE_PHONE
        // marks success but adds no account.
        authSucceeded = true;
        switch (type) {
            case 100:
                accountViewModel.addAccount(getDomain(), account, password, false);
                break;
            case LoginHelper.TYPE_PHONE:
                accountViewModel.addAccount(getDomain(), account, password, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void performContinue() {
        if (!UIHelper.checkCanProceed(getContext(), () -> performContinue()))
            return;

        if (presenter != null) {
            presenter.setDomain(getDomain());
        }

        // A domain with a stored account has its status queried first. A logged-out account goes
        // straight to domain success, and any other state continues normally. A query error is
        // shown and leaves the flow where it is.
        Account acct = AccountManager.getInstance().getAccountByDomain(getDomain());
        Log.d("AddAccountFragment", "performContinue: acct={}", acct);
        if (acct != null) {
            AccountManager.getInstance().queryAccountStatus(getDomain(), new CompletionCallback<Account>() {
                @Override
                public void onCompleted(Account account) {
                    Log.d("AddAccountFragment", "queryAccountStatus(), account={}, state={}",
                            account, account != null ? account.getState() : null);
                    if (account != null && account.getState() == Account.State.LOGGED_OUT) {
                        // AddAccountFragment.super reaches the base versions from inside the
                        // callback. A logged-out account thus skips this class's already-logged-in
                        // check, and the base performContinue avoids re-entering this override.
                        AddAccountFragment.super.onDomainSuccess();
                    } else {
                        AddAccountFragment.super.performContinue();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    onRequestError(errorCode, errorMessage);
                }
            });
        } else {
            super.performContinue();
        }
    }

    @Override
    protected void performLogin() {
        if (!AccountRegistry.hasAccounts()) {
            Log.d("AddAccountFragment", "performLogin: no accounts, use legacy login flow.");
            super.performLogin();
            return;
        }
        if (!UIHelper.checkCanProceed(getContext(), () -> performLogin()))
            return;

        UIHelper.hideKeyboard(getActivity(), getView());

        final String domain = getDomain();
        // Phone login applies only when meetings are supported and LoginSettings enables phone
        // login; otherwise the email field is used.
        boolean phoneLogin = presenter.isMeetSupported() && LoginSettings.isPhoneLoginEnabled();

        // An empty domain is allowed. A non-empty one must match Patterns.WEB_URL, so
        // 'acme.example.com' passes while 'acme corp' shows error 3000.
        if (!TextUtils.isEmpty(domain) && !Patterns.WEB_URL.matcher(domain).matches()) {
            showErrorCode(3000, phoneLogin);
            return;
        }
        final String password = passwordField.getText().toString();
        if (phoneLogin) {
            // The phone number goes out in the E.164 form that phoneNumberView gives.
            final String phone = phoneNumberView.getE164Number();
            accountViewModel.addAccount(domain, phone, password, true);
        } else {
            String email = emailField.getText().toString();
            if (!TextUtils.isEmpty(email)) {
                email = email.replaceAll(" ", "");
            }
            if (!InputValidator.isValidEmail(email)) {
                showErrorCode(1234, false);
                return;
            }
            accountViewModel.addAccount(domain, email, password, false);
        }
    }
}
