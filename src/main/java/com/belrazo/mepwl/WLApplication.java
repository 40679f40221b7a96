/*
 * Sets up the SDK when the app process starts and runs the app-wide handling of session timeouts
 * and logouts. onCreate wires the SDK listeners, registers a local broadcast receiver, and starts
 * a main-looper handler that checks for session expiry on a repeating timer or on demand. An
 * expired session is unlinked locally: M0 does this per account, queued by expiry time in
 * sessionTimedOutAccounts, and M1 does it for the single session. onUserLoggedOut then switches
 * accounts, shows an expiry dialog or opens the onboarding page. The activity lifecycle callbacks
 * re-show pending dialogs and landing fragments on resume and dismiss dialogs whose owner is
 * destroyed, so the flags sessionExpired and localUnlink and the two dialog fields are shared
 * across all these paths.
 */
package com.belrazo.mepwl;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import lib.shared.account.AccountMode;
import lib.shared.log.LogLevel;
import lib.shared.module.ModuleManager;
import lib.shared.provider.AppProvider;

import com.belrazo.binder.common.activity.BaseActivity;
import com.belrazo.binder.common.feature.FeatureConfig;
import com.belrazo.binder.config.BinderConfig;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.model.interactor.InteractorSetup;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.ring.RingScreenActivity;
import com.belrazo.binder.ui.util.AccountDataHelper;
import com.belrazo.binder.ui.util.ActivityStack;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ChatHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PrefHelper;
import com.belrazo.binder.ui.util.TopActivityRunner;
import com.belrazo.binder.ui.util.TopActivityTask;
import com.belrazo.core.CoreManager;
import com.belrazo.mepsdk.MEPEvents;
import com.belrazo.mepsdk.MEPFeatures;
import com.belrazo.mepsdk.MEPSdk;
import com.belrazo.mepsdk.MEPUiHelper;
import com.belrazo.mepsdk.account.MultiAccountManager;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.mepsdk.internal.landing.LandingFragment;
import com.belrazo.mepsdk.quicklink.QuickLinkHandler;
import com.belrazo.mepsdk.util.ActivityMonitor;
import com.belrazo.mepwl.acra.CrashReporter;
import com.belrazo.mepwl.config.AppConfig;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.meet.MeetProvider;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.prefs.SecurePrefs;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.util.Log;
import com.radaee.pdf.Global;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract so a concrete application class can extend it. It can override shouldSkipSessionCheck,
 * isModuleInstallAllowed and onModuleInstallRequested to change startup and module installation.
 */
public abstract class WLApplication extends MultiDexApplication
        implements MEPEvents.AppListener, Application.ActivityLifecycleCallbacks, MEPUiHelper.AccountListener,
        MEPUiHelper.SessionListener, ModuleManager.Installer {

    private static final String TAG = "WLApp";

    /**
     * Set to true when a timed-out session of the current user is unlinked locally.
     * onUserLoggedOut reads it to skip clearing the logged-in preference and the biometric user,
     * and to pass false to showLoginPage. The session-expired branches and the single-account
     * branch reset it to false after they read it.
     */
    private boolean localUnlink = false;

    /**
     * Holds the expiry dialog built by showSessionExpiredDialog or showAccountExpiredDialog.
     * showAccountExpiredDialog refuses to build a second one while this one is showing. Its
     * dismiss listener clears sessionExpired.
     */
    private AlertDialog sessionTimeoutDialog;

    /**
     * The session timeout dialog shown for a timeout notification
     */
    private AlertDialog currentSessionTimeoutDialog;

    /**
     * The pending code, handled when the onboarding page resumes
     */
    private int pendingRequestCode;

    /**
     * The session timed out accounts, keyed by domain
     */
    private Map<String, Long> sessionTimedOutAccounts = new HashMap<>(5);

    /**
     * Indicates whether session expired
     */
    private boolean sessionExpired;

    /**
     * Stores the biometric login user ids and domains
     */
    private SecurePrefs biometricPrefs;

    /**
     * Opens scheme URIs only after the SDK side is ready. In multi-account mode it waits for the
     * account manager's prepare step, otherwise for MEPSdk.checkReady. If checkReady reports an
     * error, the URI is not opened and nothing else happens.
     */
    private final MEPUiHelper.UriHandler schemeListener = uri -> {
        if (AccountMode.isMultiAccount(getApplicationContext())) {
            MultiAccountManager.getInstance().prepare(
                    () -> startActivity(MoxoSchemeActivity.createIntent(WLApplication.this, uri, false)));
        } else {
            MEPSdk.checkReady(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    startActivity(MoxoSchemeActivity.createIntent(WLApplication.this, uri, false));
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
    };

    /**
     * Forces a session timeout check when the action is received.
     */
    private BroadcastReceiver sessionCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the force-check action is acted on. Any other action that reaches this receiver
            // is ignored.
            if ("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
                // Forwards the request to the handler as message 100. The same what value means
                // the handler runs the same check code whether the request came from this
                // broadcast or from the timer.
                final Message msg = Message.obtain();
                msg.what = 100;
                // The extra may be absent. Then obj is null and the handler runs a full scan of
                // sessions instead of showing a dialog for one notification.
                msg.obj = intent.getParcelableExtra("next_task_intent");
                sessionTimeoutHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Checks session timeout and schedules the next check after 30 seconds.
     */
    Handler sessionTimeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only message 100 is handled. The same value is re-posted below, which keeps one
            // check repeating on the main looper.
            if (msg.what == 100) {

                // A non-null obj means a forced check that carries a notification intent. A null
                // obj means a periodic scan. The M0/M1 split picks the per-account or the
                // single-session handling.
                if (AppUtils.isM0(WLApplication.this)) {
                    checkM0SessionTimeout((Intent) msg.obj);
                } else {
                    checkM1SessionTimeout((Intent) msg.obj);
                }

                // The next check comes 30 * 1000 = 30000 ms after this one, and it always carries
                // a null obj, so follow-up checks are scans. A forced check handled while the next
                // one is pending posts none, so the chain stays single.
                if (!hasMessages(100)) {
                    super.sendEmptyMessageDelayed(100, 30 * 1000);
                }
            }
        }
    };

    /**
     * When this returns true, onCreate skips its whole setup block. That includes SDK init, the
     * listeners, the broadcast receiver and the first timeout check, so no periodic check ever
     * starts.
     */
    protected boolean shouldSkipSessionCheck() {
        return AppUtils.isInitDisabled(this) || AppUtils.isSetupDisabled(this);
    }

    @Override
    public void setPendingRequestCode(int requestCode) {
        // The code is stored here until OnBoardingActivity next resumes. onActivityResumed acts
        // only on 80000 and 80010, and clears the code only after a landing fragment was actually
        // shown.
        pendingRequestCode = requestCode;
    }

    @Override
    public void onContextEvent(Context context) {
        // Do nothing now
    }

    @Override
    public void onShowLanding() {
        // Only a BaseActivity can host the fragment here, with origin 3. showLandingFragment may
        // still do nothing if the app is not M0 or the user state is not 200 or 300.
        if (AppHelper.getCurrentActivity() instanceof BaseActivity) {
            showLandingFragment(AppHelper.getCurrentActivity(), 3);
        }
    }

    @Override
    public void requestModuleInstall(String module, ModuleManager.Callback listener) {
        // When the module is allowed, it is installed synchronously and the optional listener gets
        // INSTALLED or FAILED. When it is not allowed, the request goes to
        // onModuleInstallRequested and the listener is never called.
        if (isModuleInstallAllowed(module)) {
            boolean result = MEPUiHelper.installModule(module);
            Log.i(TAG, "requestModuleInstall: result={}", result);
            if (listener != null) {
                listener.onResult(result ? ModuleManager.Result.INSTALLED : ModuleManager.Result.FAILED);
            }
        } else {
            onModuleInstallRequested(module);
        }
    }

    /**
     * Called by the SDK after a logout; the branch depends on account mode, sessionExpired and
     * foreground state. In multi-account mode, an expiry switches away from the current account. A
     * foreground logout without expiry switches to another account or to the login page. A
     * background logout without expiry only logs. In single-account mode, an expiry shows the
     * expired dialog and the login page, and any other logout goes straight to the login page.
     */
    @Override
    public void onUserLoggedOut() {
        // The top activity is read once, up front. The asynchronous switch callbacks below reuse
        // this reference even if the activity stack has changed by the time they run.
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        Log.i(TAG, "onUserLoggedOut: top activity={}", topActivity);
        Log.d(TAG, "onUserLoggedOut: mIsSessionExpired={}, mIsLocalUnlink={}", sessionExpired, localUnlink);

        if (AccountMode.isMultiAccount(this)) {
            // sessionExpired is set earlier by localUnlinkForM0 for the current user, or by
            // localUnlinkForM1. This branch therefore handles a logout caused by a local unlink
            // after a timeout.
            if (sessionExpired) {
                if (!localUnlink) {
                    // clean up the logged in status
                    PrefHelper.put(getApplicationContext(), AppHelper.getInstance().getLoggedInKey(), false);
                    removeBiometricUser();
                }
                Log.i(TAG, "onUserLoggedOut: session timeout for m0");
                // switch to next available account if there is any
                String currentDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
                Account currentAccount = MultiAccountManager.getInstance().getAccount(currentDomain);

                switchFromCurrentTimeoutAccount(topActivity, currentAccount);
                localUnlink = false;
            } else if (Foreground.getInstance().isForeground()) {
                boolean isUnsolicitedLoggedOut = MultiAccountManager.getInstance().isUnsolicitedLoggedOut();
                Account lastAccount = MultiAccountManager.getInstance().getLastAccount();

                Log.i(TAG, "onUserLoggedOut(), isUnsolicitedLoggedOut={}, lastAccount={}", isUnsolicitedLoggedOut, lastAccount);
                // An unsolicited logout, or no remembered last account, takes the generic
                // next-account switch. Otherwise the code switches away from the known last
                // account so it can show that account's logged-out dialog.
                if (isUnsolicitedLoggedOut || lastAccount == null) {
                    if (!localUnlink) {
                        // clean up the logged in status
                        PrefHelper.put(getApplicationContext(), AppHelper.getInstance().getLoggedInKey(), false);
                    }
                    // The login page opens only when the switch yields no account (null).
                    // localUnlink is read when this callback runs, not when the switch starts.
                    MultiAccountManager.getInstance().switchToNextAccount(new CompletionCallback<Account>() {
                        @Override
                        public void onCompleted(Account account) {
                            if (account == null) {
                                // no other account, go to login page
                                showLoginPage(!localUnlink);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {

                        }
                    }, true);

                    // Reset unsolicited logged out flag
                    MultiAccountManager.getInstance().setUnsolicitedLoggedOut(false);
                } else {
                    // Captured as a final local so the switch callbacks get the value from this
                    // moment. The field itself may change before they run.
                    final boolean needToLogIn = !localUnlink;
                    if (needToLogIn) {
                        // clean up the logged in status
                        PrefHelper.put(getApplicationContext(), AppHelper.getInstance().getLoggedInKey(), false);
                    }

                    // switch to next account if there is any, otherwise show login page
                    MultiAccountManager.getInstance().switchFromAccount(lastAccount, new MultiAccountManager.SwitchListener() {
                        @Override
                        public void onLoggedOut(Account newAccount) {
                            // No account was left to switch to, so the login page opens first.
                            // Then a logged-out dialog for the account is queued on the top
                            // activity. Each of its three actions first clears the account state,
                            // then opens the chat, removes the account, or starts re-adding its
                            // domain.
                            showLoginPage(needToLogIn);
                            TopActivityRunner.getInstance().post(new TopActivityTask() {
                                @Override
                                public void run(Activity activity) {
                                    MultiAccountManager.getInstance().showLoggedOutDialog(activity, newAccount, (dialog, which) -> {
                                        MultiAccountManager.getInstance().clearAccountState(newAccount, null);
                                        ChatHelper.startChat(activity, newAccount.getChatId(), null, null);
                                    }, (dialog, which) -> {
                                        MultiAccountManager.getInstance().clearAccountState(newAccount, null);
                                        MultiAccountManager.getInstance().removeAccount(activity, newAccount);
                                    }, (dialog, which) -> {
                                        MultiAccountManager.getInstance().clearAccountState(newAccount, null);
                                        AddAccountActivity.start(activity, newAccount.getDomain());
                                    });
                                }
                            });
                        }

                        @Override
                        public void onSwitched(Account oldAccount, Account newAccount) {
                            // The switch succeeded, so the main window is shown on the activity
                            // captured at the start. A logged-out dialog about the old account is
                            // then queued with the same three actions as above.
                            MEPUiHelper.showMEPWindow(topActivity);
                            TopActivityRunner.getInstance().post(new TopActivityTask() {
                                @Override
                                public void run(Activity activity) {
                                    MultiAccountManager.getInstance().showLoggedOutDialog(activity, oldAccount, (dialog, which) -> {
                                        MultiAccountManager.getInstance().clearAccountState(oldAccount, null);
                                        ChatHelper.startChat(activity, oldAccount.getChatId(), null, null);
                                    }, (dialog, which) -> {
                                        MultiAccountManager.getInstance().clearAccountState(oldAccount, null);
                                        MultiAccountManager.getInstance().removeAccount(activity, oldAccount);
                                    }, (dialog, which) -> {
                                        MultiAccountManager.getInstance().clearAccountState(oldAccount, null);
                                        AddAccountActivity.start(activity, oldAccount.getDomain());
                                    });
                                }
                            });
                        }

                        @Override
                        public void onSkipped(Account account) {
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                        }
                    });
                }
            } else {
                Log.d(TAG, "onUserLoggedOut: app in background");
            }
        } else {
            if (sessionExpired) {
                Log.i(TAG, "onUserLoggedOut: session timeout for m1");
                // For a normal logout the logged-in preference and the biometric user are cleared.
                // A local unlink leaves both as they are, because its own path decides what to
                // clean.
                if (!localUnlink) {
                    PrefHelper.put(getApplicationContext(), AppHelper.getInstance().getLoggedInKey(), false);
                    removeBiometricUser();
                }
                // In the foreground, this clears the flag, queues the expired dialog and opens the
                // login page. In the background it finishes all activities instead, and the dialog
                // is not queued.
                runAfterSessionTimedOut(topActivity, () -> {
                    setSessionExpired(false);
                    TopActivityRunner.getInstance().post(new TopActivityTask() {
                        @Override
                        public void run(Activity activity) {
                            showSessionExpiredDialog(activity);
                        }
                    });

                    showLoginPage(true);
                }, true);
                localUnlink = false;
            } else {
                if (!localUnlink) {
                    removeBiometricUser();
                }
                // A normal logout passes true and a local unlink passes false to showLoginPage.
                // The flag is then cleared so the next logout starts fresh.
                showLoginPage(!localUnlink);
                // Reset LocalUnlink flag
                localUnlink = false;
            }
        }
    }

    private boolean hasSessionTimedOutAccount() {
        // handleTimeoutAction uses this to decide whether more timed-out accounts are waiting to
        // be processed after a dialog is dismissed.
        Log.d(TAG, "hasSessionTimedOutAccount: mSessionTimedOutList={}", sessionTimedOutAccounts);
        return !sessionTimedOutAccounts.isEmpty();
    }

    /**
     * Locally unlinks an M0 account whose session timed out.
     *
     * @param context The context that triggers the local unlink action
     * @param a       The account to be local unlinked
     */
    private void localUnlinkForM0(final Context context, final Account a) {
        Log.d(TAG, "localUnlinkForM0: context={}, a={}", context, a);
        // A null account, or one already logged out, is skipped. A domain found expired again on a
        // later scan therefore does not start a second unlink.
        if (a == null || a.getState() == Account.State.LOGGED_OUT) {
            Log.w(TAG, "localUnlinkForM0: invalid account or already logged out!");
            return;
        }
        // Local data and the stored session time are reset before the asynchronous unlink starts.
        // They are cleared even if the unlink later reports an error.
        AccountDataHelper.clear(a.getUserId());
        MultiAccountManager.setSessionTime(a.getDomain(), 0);
        final boolean isMyself = a.isMyself();
        Log.d(TAG, "localUnlinkForM0: isMyself={}", isMyself);
        // Only for the current user are sessionExpired and localUnlink set. That lets
        // onUserLoggedOut take its timeout branch when the unlink logs this user out.
        if (isMyself) {
            setSessionExpired(true);
            localUnlink = true;
        }
        MultiAccountManager.getInstance().localUnlink(a, new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {

                // Accounts other than the current user get their dialog here, and only when the
                // context is an Activity. runAfterSessionTimedOut is called with false, so in the
                // background nothing happens. The domain then stays in sessionTimedOutAccounts,
                // and onActivityResumed shows it later.
                if (!isMyself && (context instanceof Activity)) {
                    runAfterSessionTimedOut((Activity) context, () -> showAccountExpiredDialog(context, a, null), false);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "localUnlinkForM0: errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Local unlink for 1.0 account.
     */
    private void localUnlinkForM1() {
        Log.d(TAG, "localUnlinkForM1: ");
        // Local data and the session are cleared, and both flags are set, before the SDK unlink is
        // called. onUserLoggedOut then sees an expired local unlink when the SDK reports the
        // logout.
        AccountDataHelper.clearCurrent();
        MultiAccountManager.clearSession(ChatClientDelegateImpl.getInstance().getBaseDomain());
        sessionExpired = true;
        localUnlink = true;
        MEPSdk.localUnlink(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "localUnlinkForM1: success");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "localUnlinkForM1 onError: errorCode={}, msg={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * The listener is optional, and nothing happens when none is set.
     */
    private void fireTimeoutListener(Context context) {
        // The listener is read from the SDK client on every call, so a listener registered after
        // startup is still picked up.
        EventListener<Context> eventListener = MEPSdk.getClient().getTimeoutListener();
        if (eventListener != null) {
            eventListener.onEvent(context);
        }
    }

    /**
     * Shows the single-session expired dialog unless the SDK reports that expiry is already
     * handled elsewhere. Log In opens onboarding, and Dismiss only closes the dialog. The dismiss
     * listener clears sessionExpired, which stops onActivityResumed from showing it again. The
     * context must be an Activity because it is cast to set the dialog's owner, which
     * onActivityDestroyed compares against.
     */
    final void showSessionExpiredDialog(final Context context) {
        if (context == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }

        if (!MEPSdk.isSessionExpiredHandled()) {
            AlertDialogBuilder builder = new AlertDialogBuilder(context);
            builder.setTitle(AppHelper.getResString(R.string.session_expired))
                    .setMessage(AppHelper.getResString(R.string.To_continue_please_log_in_again))
                    .setPositiveButton(AppHelper.getResString(R.string.Log_In), (dialog, which) -> {
                        Log.d(TAG, "showSessionExpiredDialog: click positive button");
                        dialog.dismiss();
                        startActivity(OnBoardingActivity.createIntent(WLApplication.this, false));
                    })
                    .setNegativeButton(AppHelper.getResString(R.string.Dismiss), (dialog, which) -> {
                        Log.d(TAG, "showSessionExpiredDialog: click negative button");
                        dialog.dismiss();
                    })
                    .setCancelable(false);
            sessionTimeoutDialog = builder.show();
            sessionTimeoutDialog.setOnDismissListener(dialogInterface -> {
                Log.d(TAG, "showSessionExpiredDialog: dismissed");
                setSessionExpired(false);
            });
            sessionTimeoutDialog.setOwnerActivity((Activity) context);
        }
    }

    /**
     * Shows the session timeout dialog for an M0 account. Logging in shows the add account page, dismissing
     * goes on with the next timed out account.
     *
     * @param context       The context that triggers the event
     * @param a             The account whose session expired
     * @param pendingIntent The intent to continue with after logging in
     */
    final void showAccountExpiredDialog(final Context context, final Account a, final Intent pendingIntent) {
        // Only an Activity can own the dialog, so any other context is rejected.
        if (!(context instanceof Activity)) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }

        // Only one expiry dialog shows at a time. A request that arrives while one is showing is
        // dropped here. The account's domain stays in sessionTimedOutAccounts, so a later resume
        // or check shows it.
        if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
            Log.d(TAG, "showSessionExpiredDialog: waiting for old dialog dismiss...");
            return;
        }

        final Activity activity = (Activity) context;
        if (a != null) {
            // Built as a Runnable so the same code runs from both outcomes of readGroupObject
            // below.
            Runnable showDialog = () -> {
                // try to get an active activity
                boolean isFinishing = AppUtils.isFinishing(activity);
                Log.d(TAG, "showSessionExpiredDialog: isFinishing={}", isFinishing);
                // If the passed activity is finishing, the dialog is built on the current top
                // activity instead, so it is not attached to a closing window.
                Activity owner = isFinishing ? ActivityStack.getInstance().getTopActivity() : activity;
                AlertDialogBuilder builder = new AlertDialogBuilder(owner);
                builder.setTitle(AppHelper.formatResString(R.string.Brand_name_Session_expired, a.getBrandName()))
                        .setMessage(AppHelper.getResString(R.string.To_continue_please_log_in_again))
                        .setPositiveButton(AppHelper.getResString(R.string.Log_In), (dialog, which) -> {
                            Log.d(TAG, "showSessionExpiredDialog: click positive button");
                            dialog.dismiss();
                            // Log In opens the add-account page for this account's domain. The
                            // pending intent is passed along so the flow can continue after
                            // logging in.
                            handleTimeoutAction(context, a, true, pendingIntent);
                        })
                        .setNegativeButton(AppHelper.getResString(R.string.Dismiss), (dialog, which) -> {
                            Log.d(TAG, "showSessionExpiredDialog: click negative button");
                            dialog.dismiss();
                            // Dismiss removes the account, then moves on to the next timed-out
                            // account if any are left.
                            MultiAccountManager.getInstance().removeAccount(activity, a);
                            handleTimeoutAction(context, a, false, pendingIntent);

                        })
                        .setCancelable(false);
                sessionTimeoutDialog = builder.show();
                sessionTimeoutDialog.setOnDismissListener(dialogInterface -> {
                    Log.d(TAG, "showSessionExpiredDialog: dismissed");
                    setSessionExpired(false);
                });
                sessionTimeoutDialog.setOwnerActivity(activity);

                // remove from the list
                sessionTimedOutAccounts.remove(a.getDomain());
                Log.d(TAG, "showSessionExpiredDialog: expired for {}...", a.getDomain());
            };
            // The dialog is shown whether readGroupObject succeeds or fails. A failed read only
            // logs and never blocks the prompt.
            a.readGroupObject(new CompletionCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    showDialog.run();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "readGroupObject: errorCode={}, message={}", errorCode, errorMsg);
                    showDialog.run();
                }
            });
        } else {
            Log.w(TAG, "showSessionExpiredDialog: invalid account!");
        }
    }

    /**
     * Switches away from the current account after its session timed out. A snackbar shows the
     * switch in progress, but only when the activity is not finishing. The AtomicReference gives
     * the anonymous callbacks a holder they can read; it stays empty when no snackbar was created.
     */
    private void switchFromCurrentTimeoutAccount(Activity activity, final Account a) {
        Log.d(TAG, "switchFromCurrentTimeoutAccount: a={}, activity={}", a, activity);
        if (a != null) {
            final AtomicReference<Snackbar> snackbarRef = new AtomicReference<>(null);
            if (!AppUtils.isFinishing(activity)) {
                snackbarRef.set(MEPUiHelper.createSwitchingSnackbar(activity));
            }

            Log.d(TAG, "switchFromCurrentTimeoutAccount: switching to the next account...");
            MultiAccountManager.getInstance().switchFromAccount(a, new MultiAccountManager.SwitchListener() {
                @Override
                public void onLoggedOut(Account account) {
                    Log.d(TAG, "onLoggedOut: ");
                    if (snackbarRef.get() != null && snackbarRef.get().isShown()) {
                        snackbarRef.get().dismiss();
                    }

                    runAfterSessionTimedOut(activity, () -> {
                        Log.d(TAG, "onLoggedOut: show login page");
                        sessionTimedOutAccounts.remove(account.getDomain());

                        TopActivityRunner.getInstance().post(new TopActivityTask() {
                            @Override
                            public void run(Activity topActivity) {
                                showAccountExpiredDialog(topActivity, a, null);
                            }
                        });

                        showLoginPage(!localUnlink);
                    }, true);
                }

                @Override
                public void onSkipped(Account account) {
                }

                @Override
                public void onSwitched(Account oldAccount, Account newAccount) {
                    Log.d(TAG, "onSwitched: ");
                    // dismiss the Snackbar
                    if (snackbarRef.get() != null && snackbarRef.get().isShown()) {
                        snackbarRef.get().dismiss();
                    }

                    runAfterSessionTimedOut(activity, () -> {
                        Log.d(TAG, "switchFromCurrentTimeoutAccount: show MEP window");
                        sessionTimedOutAccounts.remove(oldAccount.getDomain());
                        setSessionExpired(false);
                        TopActivityRunner.getInstance().post(new TopActivityTask() {
                            @Override
                            public void run(Activity topActivity) {
                                showAccountExpiredDialog(topActivity, a, null);
                            }
                        });
                        MEPUiHelper.showMEPWindow(activity);
                    }, true);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // dismiss the snack bar
                    if (snackbarRef.get() != null && snackbarRef.get().isShown()) {
                        snackbarRef.get().dismiss();
                    }
                }
            });

            // The snackbar is shown only after the switch has started. This line is reached only
            // when the snackbar was created.
            if (snackbarRef.get() != null) {
                snackbarRef.get().show();
            }
        } else {
            Log.w(TAG, "switchFromCurrentTimeoutAccount: invalid account!");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted(), activity={}, becomeForeground={}",
                activity.getClass().getSimpleName(), Foreground.getInstance().isBecomeForeground());
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // The order of steps matters. Pending onboarding codes are handled first. A landing
        // fragment shown on a BaseActivity returns early, which skips the dialog and foreground
        // checks. Then a pending expiry dialog is restored on activities that may own it. Last,
        // the first resume after coming to the foreground fires the timeout listener and re-checks
        // every account's state.
        Log.d(TAG, "onActivityResumed(), activity={}, becomeForeground={}",
                activity.getClass().getSimpleName(), Foreground.getInstance().isBecomeForeground());

        if (activity instanceof OnBoardingActivity) {
            // Code 80000 shows the landing fragment with origin 1, and 80010 with origin 2. The
            // code is cleared only when the fragment was actually shown, so a failed attempt is
            // retried on the next resume.
            if (pendingRequestCode == 80000) {
                if (showLandingFragment(activity, 1)) {
                    pendingRequestCode = 0;
                    return;
                }
            } else if (pendingRequestCode == 80010) {
                if (showLandingFragment(activity, 2)) {
                    pendingRequestCode = 0;
                    return;
                }
            }
        }

        if (activity instanceof BaseActivity) {
            if (showLandingFragment(activity, 3)) {
                return;
            }
        }

        boolean isDialogOwner = isDialogOwner(activity);
        Log.d(TAG, "onActivityResumed: dialog owner={}, mIsSessionExpired={}",
                isDialogOwner, sessionExpired);

        if (isDialogOwner) {

            if (AppUtils.isM0(WLApplication.this)) {
                // check session time out dialog for m0 account
                Account a = getEarliestTimedOutAccount();
                if (a != null) {
                    showAccountExpiredDialog(activity, a, null);
                }
            } else {
                // check session timeout dialog for m1
                if (sessionExpired && (sessionTimeoutDialog == null || !sessionTimeoutDialog.isShowing())) {
                    showSessionExpiredDialog(activity);
                }
            }
        }

        // The timeout listener fires only on the resume that brings the app to the foreground. It
        // does not fire for the splash screen, or while ActivityMonitor reports active, which
        // onActivityPaused resets.
        if (Foreground.getInstance().isBecomeForeground() && !(activity instanceof SplashActivity)
                && !ActivityMonitor.getInstance().isActive()) {
            fireTimeoutListener(activity);
        }

        if (Foreground.getInstance().isBecomeForeground()) {

            // Splash, scheme and notification activities are only passed through. The
            // account-state check is therefore deferred to the first top activity that is none of
            // them and not a dialog activity.
            if (activity instanceof SplashActivity
                    || activity instanceof MoxoSchemeActivity
                    || activity instanceof MEPNotificationActivity) {
                TopActivityRunner.getInstance().post(new TopActivityTask() {
                    @Override
                    public boolean accept(Activity activity) {
                        return !(activity instanceof MXAlertDialog)
                                && !(activity instanceof SplashActivity)
                                && !(activity instanceof MoxoSchemeActivity)
                                && !(activity instanceof MEPNotificationActivity);
                    }

                    @Override
                    public void run(Activity activity) {
                        handleAllAccountState(activity);
                    }
                });
            } else {
                handleAllAccountState(activity);
            }
        }
    }

    /**
     * Re-checks the logged-in state of all accounts. It does nothing in single-account mode or
     * while a session expiry is being handled, so it does not compete with the timeout flow.
     */
    private void handleAllAccountState(Activity activity) {
        Log.d(TAG, "handleAllAccountState(), isSessionExpired={}", sessionExpired);

        if (!AccountMode.isMultiAccount(this) || sessionExpired) {
            return;
        }

        MultiAccountManager.AccountStateListener listener = new MultiAccountManager.AccountStateListener() {
            @Override
            public void onSwitchedAway(Account currentAccount, Account newAccount, List<Account> accounts) {
                // The current account was logged out and another account took over. The main
                // window is shown, and a dialog about the old account is queued. Its remove action
                // re-checks the remaining accounts, with no listener.
                MEPUiHelper.showMEPWindow(activity);
                TopActivityRunner.getInstance().post(new TopActivityTask() {
                    @Override
                    public void run(Activity activity) {

                        MultiAccountManager.getInstance().showLoggedOutDialog(activity, currentAccount, (dialog, which) -> {
                            MultiAccountManager.getInstance().clearAccountState(currentAccount, null);
                            ChatHelper.startChat(activity, currentAccount.getChatId(), null, null);
                        }, (dialog, which) -> {
                            MultiAccountManager.getInstance().clearAccountState(currentAccount, null);
                            MultiAccountManager.getInstance().removeAccount(activity, currentAccount);
                            MultiAccountManager.getInstance().checkAccountsState(null, accounts);
                        }, (dialog, which) -> {
                            MultiAccountManager.getInstance().clearAccountState(currentAccount, null);
                            AddAccountActivity.start(activity, currentAccount.getDomain());
                        });
                    }
                });
            }

            @Override
            public void onAllLoggedOut(Account account, List<Account> accounts) {
                // Every account is logged out, so the login page opens and a dialog about the last
                // account is queued on the top activity.
                showLoginPage(true);
                TopActivityRunner.getInstance().post(new TopActivityTask() {
                    @Override
                    public void run(Activity activity) {
                        MultiAccountManager.getInstance().showLoggedOutDialog(activity, account, (dialog, which) -> {
                            MultiAccountManager.getInstance().clearAccountState(account, null);
                            ChatHelper.startChat(activity, account.getChatId(), null, null);
                        }, (dialog, which) -> {
                            MultiAccountManager.getInstance().clearAccountState(account, null);
                            MultiAccountManager.getInstance().removeAccount(activity, account);
                        }, (dialog, which) -> {
                            MultiAccountManager.getInstance().clearAccountState(account, null);
                            AddAccountActivity.start(activity, account.getDomain());
                        });
                    }
                });
            }

            @Override
            public void onAccountLoggedOut(Account account, List<Account> accounts) {
                Activity topActivity = ActivityStack.getInstance().getTopActivity();
                // Only one account, not the current one, is logged out, so a dialog opens on the
                // top activity. The account's state is cleared when the dialog is dismissed by any
                // path, and a removal triggers a re-check of the remaining accounts.
                MultiAccountManager.getInstance().showAccountDialog(topActivity, account, (dialog, which) -> {
                    ChatHelper.startChat(topActivity, account.getChatId(), null, null);
                }, (dialog, which) -> {
                    MultiAccountManager.getInstance().removeAccount(topActivity, account);
                    MultiAccountManager.getInstance().checkAccountsState(null, accounts);
                }, (dialog, which) -> {
                    AddAccountActivity.start(topActivity, account.getDomain());
                }, new Dialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MultiAccountManager.getInstance().clearAccountState(account, null);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        };

        MultiAccountManager.getInstance().checkAccountsState(listener, null);
    }

    private void setSessionExpired(boolean isSessionExpired) {
        Log.d(TAG, "setSessionExpired: expired={}", isSessionExpired);
        this.sessionExpired = isSessionExpired;
    }

    /**
     * Runs the task after session timed out
     *
     * @param activity            The activity which is active. It is either the topmost activity or the
     *                            active non-topmost activity.
     * @param task                The task to run if the app is in foreground.
     * @param finishAllActivities True to finish all activities when the app is in background.
     */
    private void runAfterSessionTimedOut(Activity activity, Runnable task, boolean finishAllActivities) {
        Log.d(TAG, "runAfterSessionTimedOut: finishAllActivities={}", finishAllActivities);
        // The task runs only when the activity is alive and the app is in the foreground.
        // Otherwise nothing runs, and with finishAllActivities true every activity in the task is
        // finished instead.
        boolean isFinishing = AppUtils.isFinishing(activity);
        if (!isFinishing && Foreground.getInstance().isForeground()) {
            Log.d(TAG, "runAfterSessionTimedOut: run block");
            if (task != null) {
                task.run();
            }
        } else {
            // With finishAllActivities false and the app in the background, nothing happens at all
            // and the task is dropped. For example, localUnlinkForM0 passes false for a
            // non-current account, and its dialog waits for onActivityResumed.
            if (!AppUtils.isFinishing(activity) && finishAllActivities) {
                Log.d(TAG, "runAfterSessionTimedOut: app in background, finishing all activities...");
                // finish all activities
                ActivityCompat.finishAffinity(activity);
            }
        }
    }

    private Account getEarliestTimedOutAccount() {
        // Returns the account whose domain has the smallest stored expiry time. For example, {x:
        // 1000, y: 500} gives y. It returns null when the map is empty, the domain is empty, or
        // the account manager has no account for that domain.
        if (sessionTimedOutAccounts != null && !sessionTimedOutAccounts.isEmpty()) {
            Long min = Collections.min(sessionTimedOutAccounts.values());
            Log.d(TAG, "getEarliestTimedOutAccount: min={}", min);
            String earliestDomain = null;
            for (Map.Entry<String, Long> entry : sessionTimedOutAccounts.entrySet()) {
                if (entry.getValue() == min) {
                    earliestDomain = entry.getKey();
                    break;
                }
            }

            Log.d(TAG, "getEarliestTimedOutAccount: earliestDomain={}", earliestDomain);
            if (!TextUtils.isEmpty(earliestDomain)) {
                return MultiAccountManager.getInstance().getAccount(earliestDomain);
            }
            return null;
        }
        return null;
    }

    private boolean isDialogOwner(Activity activity) {
        // The ring screen is checked first, so it never owns the dialog even if it also matches a
        // later type. Any activity that is neither a BaseActivity nor an OnBoardingActivity is not
        // an owner either.
        boolean result = false;
        if (activity instanceof RingScreenActivity) {
            // a ringer screen never owns the session timeout dialog
            result = false;
        } else if (activity instanceof BaseActivity || activity instanceof OnBoardingActivity) {
            result = true;
        }
        return result;
    }

    /**
     * Checks session timeout for M0 accounts.
     *
     * @param notificationIntent The timeout notification intent, or null to check all accounts
     */
    private void checkM0SessionTimeout(final Intent notificationIntent) {
        if (notificationIntent != null) {
            // receive timeout notification broadcast
            Log.d(TAG, "checkM0SessionTimeout: notificationIntent={}", notificationIntent);
            // A new notification replaces any expiry dialog still on screen, so two timeout
            // dialogs are never stacked.
            if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
                // close session timeout dialog
                Log.d(TAG, "checkM0SessionTimeout: dismiss old session timeout dialog");
                sessionTimeoutDialog.dismiss();
                sessionTimeoutDialog = null;
            }
            final Account accountFromNotificationIntent = MEPUiHelper.getAccountFromIntent(notificationIntent);
            final boolean needSwitch = MEPUiHelper.isSwitchIntent(notificationIntent);
            Log.d(TAG, "checkM0SessionTimeout: accountFromNotificationIntent={}, switch={}",
                    accountFromNotificationIntent, needSwitch);
            // A notification whose intent has no account is ignored. needSwitch above is only
            // logged.
            if (accountFromNotificationIntent == null) {
                return;
            }

            // The dialog is built on the top activity and its reference is stored in
            // currentSessionTimeoutDialog. The click and dismiss listeners read that field to find
            // the owner activity.
            Runnable showDialog = () -> currentSessionTimeoutDialog = MEPUiHelper.showAccountTimeoutDialog(
                    ActivityStack.getInstance().getTopActivity(),
                    accountFromNotificationIntent,
                    notificationIntent,
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the negative button continues the timeout queue here. Other
                            // buttons are handled by the helper that builds the dialog.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                // cancel, check the next timed out account
                                if (currentSessionTimeoutDialog != null) {
                                    handleTimeoutAction(currentSessionTimeoutDialog.getOwnerActivity(),
                                            accountFromNotificationIntent, false, notificationIntent);
                                }
                            }
                        }
                    },
                    new Dialog.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing a dialog owned by the ring screen also finishes that
                            // screen.
                            if (currentSessionTimeoutDialog != null && currentSessionTimeoutDialog.getOwnerActivity() instanceof RingScreenActivity) {
                                Log.d(TAG, "checkM0SessionTimeout: finish ringer screen");
                                currentSessionTimeoutDialog.getOwnerActivity().finish();
                            }
                        }
                    });
            // As in showAccountExpiredDialog, the dialog is shown whether readGroupObject succeeds
            // or fails.
            accountFromNotificationIntent.readGroupObject(new CompletionCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    showDialog.run();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    showDialog.run();
                }
            });
        } else {
            // received from handler message
            List<Account> accounts = MultiAccountManager.getInstance().getAccounts();
            // Each expired account is queued with its expiry time, and its session is cleared.
            // Only the earliest one is unlinked per pass. For example, after {x: 1000, y: 500}
            // only y is unlinked now, and x waits for checkNextTimeout or a later tick.
            for (Account a : accounts) {
                if (MultiAccountManager.isSessionExpired(a)) {
                    String domain = a.getDomain();
                    Log.d(TAG, "checkM0SessionTimeout: session expired in {}", domain);
                    sessionTimedOutAccounts.put(domain, MultiAccountManager.getSessionExpiredTime(a));
                    MultiAccountManager.clearSession(domain);
                }
            }

            Log.d(TAG, "checkM0SessionTimeout: mSessionTimedOutList={}", sessionTimedOutAccounts);
            Account a = getEarliestTimedOutAccount();
            if (a != null) {
                Log.d(TAG, "checkM0SessionTimeout: a={}", a);
                localUnlinkForM0(ActivityStack.getInstance().getTopActivity(), a);
            }
        }
    }

    /**
     * Two comma-separated lists are kept in secure preferences: user ids and domains. Each id
     * equal to the base domain followed by one of the two SSO suffixes causes the base domain to
     * be removed from the domain list. Every other non-empty id is kept. Both lists are rebuilt
     * with a comma before each entry. For example, ",u1,<base>pure_sso_login_user_id" becomes
     * ",u1", and the domains ",<base>,d2" become ",d2". The empty first element that split yields
     * is dropped by the isEmpty check.
     */
    private void removeBiometricUser() {
        if (biometricPrefs != null) {
            String userId = biometricPrefs.getString("key_biometric_user_id", "");
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            String[] userIds = userId.split(",");
            StringBuffer userIdNew = new StringBuffer();
            for (int i = 0; i < userIds.length; i++) {
                if (userIds[i].equals(AppHelper.getResString(R.string.moxo_base_domain) + "pure_sso_login_user_id") || userIds[i].equals(AppHelper.getResString(R.string.moxo_base_domain) + "hybrid_sso_login_user_id")) {
                    String domains = biometricPrefs.getString("key_biometric_domain", "");
                    if (TextUtils.isEmpty(domains)) {
                        return;
                    }
                    String[] domain = domains.split(",");
                    StringBuffer domainNew = new StringBuffer();
                    for (int j = 0; j < domain.length; j++) {
                        if (!(domain[j].equals(AppHelper.getResString(R.string.moxo_base_domain)) || TextUtils.isEmpty(domain[j]))) {
                            domainNew.append("," + domain[j]);
                        }
                    }
                    biometricPrefs.putString("key_biometric_domain", domainNew.toString());
                } else if (!TextUtils.isEmpty(userIds[i])) {
                    userIdNew.append("," + userIds[i]);
                }
            }
            biometricPrefs.putString("key_biometric_user_id", userIdNew.toString());
        }
    }


    /**
     * With a notification intent, this replaces any visible expiry dialog with a timeout dialog on
     * the top activity. Its positive button opens onboarding with the intent as next_task_intent,
     * so the task continues after login. Without an intent, the session is unlinked only if
     * MEPUiHelper reports it expired.
     */
    private void checkM1SessionTimeout(final Intent notificationIntent) {
        if (notificationIntent != null) {
            // receive timeout notification broadcast
            Log.d(TAG, "checkM1SessionTimeout: notificationIntent={}", notificationIntent);
            if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
                // close session timeout dialog
                Log.d(TAG, "checkM1SessionTimeout: dismiss old session timeout dialog");
                sessionTimeoutDialog.dismiss();
                sessionTimeoutDialog = null;
            }
            currentSessionTimeoutDialog = MEPUiHelper.showTimeoutDialog(
                    ActivityStack.getInstance().getTopActivity(),
                    notificationIntent,
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Intent intent = OnBoardingActivity.createIntent(WLApplication.this, false);
                                if (notificationIntent != null) {
                                    intent.putExtra("next_task_intent", notificationIntent);
                                }
                                startActivity(intent);
                            }
                        }
                    },
                    new Dialog.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
        } else if (MEPUiHelper.isSessionExpired()) {
            // received from handler message
            Log.i(TAG, "checkM1SessionTimeout: Session expired");
            localUnlinkForM1();
        }
    }

    private void checkNextTimeout() {
        Log.d(TAG, "checkNextTimeout: ");
        // sessionExpired is cleared before the rescan. The next account is then handled as a new
        // expiry, and the earliest remaining domain is picked.
        setSessionExpired(false);

        checkM0SessionTimeout(null);
    }

    private void showLoginPage(boolean isFromForceLogout) {
        Log.d(TAG, "showLoginPage: isFromLogout={}, mIsSessionExpired={}", isFromForceLogout, sessionExpired);
        // The add-account page may keep the user there, but only when no session expired. An
        // expiry always leads on to the login page.
        if (AddAccountActivity.isStayOnPage() && !sessionExpired) {
            Log.w(TAG, "showLoginPage: stay on adding account page!");
            return;
        }

        // Dismissing here also runs the dialog's dismiss listener, which clears sessionExpired.
        // The field is left set, though.
        if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
            Log.d(TAG, "showLoginPage: dismiss session timeout dialog");
            sessionTimeoutDialog.dismiss();
        }

        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        Log.d(TAG, "showLoginPage: topActivity={}", topActivity);
        // A stored referrer URI takes precedence, and only once, because it is removed before the
        // scheme activity starts. Otherwise onboarding opens, unless it is already the top
        // activity.
        String referrerRegisterUri = (String) PrefHelper.get(this, "referrer_register_uri", "");
        if (!TextUtils.isEmpty(referrerRegisterUri)) {
            PrefHelper.remove(this, "referrer_register_uri");
            startActivity(MoxoSchemeActivity.createIntent(this, Uri.parse(referrerRegisterUri), true));
        } else if (!(topActivity instanceof OnBoardingActivity)) {
            startActivity(OnBoardingActivity.createIntent(this, isFromForceLogout));
        }
    }

    private void showAddAccountPage(Context context, String domain, Intent pendingIntent) {
        Log.d(TAG, "showAddAcctPage: ");
        // Entry 23 in the activity registry is registered as AddAccountActivity in onCreate for
        // M0. The domain and next_task_intent extras are added only when present.
        Intent intent = new Intent(context, ActivityRegistry.getActivityClass(23));
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        if (pendingIntent != null) {
            intent.putExtra("next_task_intent", pendingIntent);
        }
        context.startActivity(intent);
    }

    private boolean showLandingFragment(Activity activity, int from) {
        // The landing fragment is shown only for M0, and only when the session user's state is 200
        // or 300. Any activity other than OnBoardingActivity is cast to BaseActivity, so callers
        // must pass one of these two types. A true result tells callers to stop further resume
        // handling.
        if (AppUtils.isM0(this)){
            if (CoreManager.getInstance().getSession().getUser().getState() == 200
                    || CoreManager.getInstance().getSession().getUser().getState() == 300) {
                if (activity instanceof OnBoardingActivity) {
                    LandingFragment.newInstance(from).showIn(((OnBoardingActivity) activity).getSupportFragmentManager());
                } else {
                    LandingFragment.newInstance(from).showIn(((BaseActivity) activity).getSupportFragmentManager());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * @param context       the context that handle the timeout action for m0 account
     * @param a             the account that performs timeout action
     * @param loginAgain    true to show the add account page
     * @param pendingIntent the intent to continue with after logging in
     */
    private void handleTimeoutAction(Context context, Account a, boolean loginAgain, Intent pendingIntent) {
        Log.d(TAG, "handleTimeoutAction: a={}, showAddAcctPage={}",
                a, loginAgain);
        // Log In goes to the add-account page. Dismiss continues with the next timed-out account,
        // but only while the queue is not empty. An empty queue ends the timeout flow.
        if (loginAgain) {
            // show add account page
            showAddAccountPage(context, a.getDomain(), pendingIntent);
        } else {
            if (hasSessionTimedOutAccount()) {
                checkNextTimeout();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Reset on every pause. onActivityResumed reads the monitor to decide whether to fire the
        // timeout listener.
        ActivityMonitor.getInstance().reset();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A dialog left showing on a destroyed activity leaks its window. So each expiry dialog
        // owned by this activity is dismissed and its field cleared. A dialog owned by another
        // activity is kept.
        if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()
                && sessionTimeoutDialog.getOwnerActivity() == activity) {
            Log.d(TAG, "onActivityDestroyed: dismissing session timeout dialog...");
            sessionTimeoutDialog.dismiss();
            sessionTimeoutDialog = null;
        }

        if (currentSessionTimeoutDialog != null && currentSessionTimeoutDialog.isShowing()
                && currentSessionTimeoutDialog.getOwnerActivity() == activity) {
            Log.d(TAG, "onActivityDestroyed: dismissing current session timeout dialog...");
            currentSessionTimeoutDialog.dismiss();
            currentSessionTimeoutDialog = null;

        }
    }

    @Override
    public void onCreate() {
        // All setup below, except the log level and super.onCreate, is skipped when
        // shouldSkipSessionCheck returns true.
        MEPSdk.setLogLevel(LogLevel.VERBOSE);
        if (!shouldSkipSessionCheck()) {
            // start session timeout checking periodically
            IntentFilter filter = new IntentFilter("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
            // The receiver is registered before the first check is posted, so a forced check sent
            // early still reaches the handler.
            LocalBroadcastManager.getInstance(this).registerReceiver(sessionCheckReceiver, filter);

            ModuleManager.setInstaller(this);
            MEPUiHelper.setDeepLinkHandler(uri -> {
                Intent intent = MoxoSchemeActivity.createIntent(WLApplication.this, uri, false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            });
            MEPFeatures.setEnabled(true);
            MEPUiHelper.setQuickLinkHandler(new QuickLinkHandler(this));
            MEPUiHelper.setSchemeHandler(schemeListener);
            MEPUiHelper.setAccountListener(this);
            AppHelper.getInstance().setAppProvider(new AppProvider());
            AppHelper.getInstance().setDomainRefreshTask(new Runnable() {
                @Override
                public void run() {
                    MultiAccountManager.refresh(ChatClientDelegateImpl.getInstance().getBaseDomain());
                }
            });
            AppHelper.getInstance().setClientName("Acme Android");

            CrashReporter.getInstance().init(this);

            InteractorSetup.init(this);
            MEPSdk.init(this);
            // The base domain comes from preferences. When no value is stored, it falls back to
            // the string resource.
            MEPSdk.setup((String) PrefHelper.get(this, "key_pref_app_base_domain",
                    getString(R.string.moxo_base_domain)), AppConfig.get());
            MEPSdk.getClient().addListener(this);
            MEPUiHelper.setSessionListener(this);
            biometricPrefs = new SecurePrefs(getApplicationContext(),"key_biometric_file_name");
            // create notification channels
            createNotificationChannels(getString(R.string.notification_channel_id));
            // The first check is posted without delay. It runs on the main looper only after
            // onCreate returns, when the activity registry and lifecycle callbacks below are
            // already set up. With a null obj it is a scan.
            sessionTimeoutHandler.sendEmptyMessage(100);
            registerActivityLifecycleCallbacks(this);
            initPdfLibrary();
            // init meet impl.
            MEPSdk.getClient().setMeetProvider(new MeetProvider());
            // Static flags are set here from the feature configuration, so they are in place
            // before any activity starts.
            ActivityMonitor.siteNameEnabled = FeatureConfig.getInstance().isEnabled(R.bool.enable_site_name);
            // Enable adding web files
            BinderConfig.getInstance().setAddWebFileEnabled(FeatureConfig.getInstance().isEnabled(R.bool.enable_add_web_file));

            // The M0 timeout interval goes to the account manager and the M1 one to MEPUiHelper.
            // Registry entries 22 to 24 are needed only on the M0 path, where showAddAccountPage
            // looks up entry 23.
            if (AppUtils.isM0(this)) {
                MultiAccountManager.sessionExpiredInterval = readSessionExpiredInterval();
                ActivityRegistry.register(22, MultiMeetRingActivity.class);
                ActivityRegistry.register(23, AddAccountActivity.class);
                ActivityRegistry.register(24, MEPNotificationActivity.class);
            } else {
                MEPUiHelper.sessionExpiredInterval = readSessionExpiredInterval();
            }
        }
        super.onCreate();
    }

    private long readSessionExpiredInterval() {
        // The interval is parsed from a string resource. An empty value, or one that is not a
        // valid long such as "abc", falls back to the fixed default. In the second case a stack
        // trace is printed.
        String interval = getResources().getString(R.string.session_expired_interval);
        if (!TextUtils.isEmpty(interval)) {
            try {
                return Long.parseLong(interval);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 3000000000L;
    }

    private void initPdfLibrary() {
        // If the PDF library fails to initialise, the native PDF feature is switched off so the
        // system API is used instead. The feature is changed only when it was enabled.
        if (!Global.Init(this)) {
            // check the configuration
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_native_pdf)) {
                FeatureConfig.getInstance().disable(R.bool.enable_native_pdf);
                Log.d(TAG, "PDF library is not licensed, use system API instead.");
            }
        }
    }

    /**
     * Override to check whether this module is allowed to be installed. The default implementation always
     * return true.
     *
     * @param module The module name which needs to be installed
     * @return True if it can be installed. False otherwise.
     */
    protected boolean isModuleInstallAllowed(String module) {
        return true;
    }

    /**
     * Hook called when isModuleInstallAllowed refuses a module. The default does nothing, and the
     * install listener is not notified on this path.
     */
    protected void onModuleInstallRequested(String module) {

    }

    /**
     * Creates two channels: one at default importance with the given id, and a high-importance one
     * with "(HIGH)" appended, so "chat" becomes "chat(HIGH)". Both use the app name, and the
     * second adds " High Priority".
     */
    private void createNotificationChannels(String channelId) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(null);
            // Register the NotificationChannel with the system. You can't change the
            // importance or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            // create a high priority channel
            NotificationChannel highPriorityChannel = new NotificationChannel(
                    channelId + "(HIGH)",
                    getString(R.string.app_name) + " High Priority",
                    NotificationManager.IMPORTANCE_HIGH);
            highPriorityChannel.setDescription(null);
            highPriorityChannel.enableVibration(true);
            // Android reads the pattern as alternating off and on times, starting with off. These
            // 31 entries of 1000 ms give 15 one-second buzzes with one-second gaps, about 31
            // seconds in total.
            highPriorityChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000});
            highPriorityChannel.enableLights(true);
            // The sound is a raw resource addressed by an android.resource URI. Its
            // communication-request usage lets the system treat it like an incoming call request.
            highPriorityChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.msg_calling),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST).build());
            notificationManager.createNotificationChannel(highPriorityChannel);
        }
    }
}
