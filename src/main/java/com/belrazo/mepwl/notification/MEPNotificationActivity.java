/*
 * Turns a tapped notification into navigation: onCreate decides when, and on which activity, the
 * launching intent is handled, and handleIntent splits meet-join accept actions from remote
 * pushes. Each handler picks a path from four checks: whether the notification targets the current
 * account, whether the SDK session is linked, whether that session timed out, and whether
 * LoginChecker reports a login. SDK parsing, account login and logout, and meet binder fetches all
 * report back through callbacks. Terminal branches call finishNotificationActivity. All handlers
 * are static and take the host activity as a parameter, so they can also run on an activity that
 * ActivityTracker finds later.
 */
package com.belrazo.mepwl.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import auth.login.check.LoginChecker;

import com.belrazo.binder.core.push.PushHandler;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.ring.RingManager;
import com.belrazo.binder.ui.notification.NotificationRouter;
import com.belrazo.binder.ui.util.ActivityCallback;
import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.binder.ui.util.BinderHelper;
import com.belrazo.binder.ui.util.NavigationHelper;
import com.belrazo.binder.ui.util.ToastHelper;
import com.belrazo.mepsdk.ErrorCode;
import com.belrazo.mepsdk.MEPSdk;
import com.belrazo.mepsdk.NotificationUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.util.DialogUtils;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.mepwl.startup.StartupHelper;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.Map;

public class MEPNotificationActivity extends AppCompatActivity {
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity. It is
     * used only to delay handleIntent by one second in onCreate.
     */
    private Handler handler = new Handler();

    /**
     * Needs no activity and never finishes one; feedback uses the application context. Callers may
     * therefore finish their host right after calling it, while the binder fetch is still running.
     */
    private static void acceptToJoin(String meetId) {
        Log.i("MEPNotificationActivity","acceptToJoin: meetId={}", meetId);
        MeetManager.getInstance().fetchMeetBinder(meetId,true,new CompletionCallback<Binder>() {

            @Override
            public void onCompleted(Binder meetBinder) {
                Log.d("MEPNotificationActivity", "retrieveMeetBinder(), onCompleted");
                // An invalid binder ends the flow silently, with no toast and no join.
                if (meetBinder.isInvalid()){
                    return;
                }

                if(NotificationUtils.isMeet(meetBinder)){
                    // A meet binder that BinderHelper already reports as ready is not joined
                    // again; only a binder that is not ready gets its meet status updated and
                    // MEPSdk.joinMeet called.
                    if (BinderHelper.isBinderReady(meetBinder, AppHelper.getContext())){
                        return;
                    }
                    MeetManager.getInstance().updateMeetStatus(true, false);
                    MEPSdk.joinMeet(meetId,null);
                }
                else{
                    // A binder that fails NotificationUtils.isMeet shows the incoming ring UI
                    // instead of joining.
                    RingManager.getInstance().showIncomingRing(meetBinder,true);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MEPNotificationActivity", "retrieveMeetBinder(), errorCode={}, message={}", errorCode, message);
                // A fetch error is the only case that shows a toast.
                ToastHelper.showToast(AppHelper.getContext(), R.string.Join_Failed);
            }
        });
    }

    /**
     * Only the current-account branch finishes the activity here, unless switchFromLoggedOutUser
     * runs, which finishes it itself. The other-account branch relies on switchAccount, which
     * finishes it on every path.
     */
    private static void handleNormalNotification(String userId, Activity activity, Intent notificationIntent) {
        Log.d("MEPNotificationActivity","handleNormalNotification: userId={}, activity={}, notificationIntent={}", userId, activity, notificationIntent);
        if (NotificationUtils.isForCurrentAccount(notificationIntent)) {
            if (MEPSdk.isLoggedIn()) {
                Log.d("MEPNotificationActivity", "handleNormalNotification: current user is linked");
                // The host activity is handed to StartupHelper.onLinked before the finish below,
                // so onLinked gets a live activity.
                StartupHelper.onLinked(activity);
            } else if (NotificationUtils.isSessionTimeout(notificationIntent)) {
                Log.d("MEPNotificationActivity", "handleNormalNotification: current user is session timeout");
                showSessionExpiredDialog(activity, notificationIntent);
            } else if(LoginChecker.isLoggedIn(activity)) {
                switchFromLoggedOutUser(activity, notificationIntent);
                return; // it finishes this activity itself
            }
            finishNotificationActivity(activity);
        } else {
            // Both callback methods are empty, so a successful switch does no further routing for
            // this notification.
            switchAccount(activity, userId, notificationIntent, new CompletionCallback() {
                @Override
                public void onCompleted(Object result) {
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    private static void handleRemoteNotification(Activity activity, final Intent intent) {
        Log.d("MEPNotificationActivity", "handleRemoteNotification: ");
        // The account id is read from the "user_id" extra, while the accept-to-join path reads
        // "userId".
        final String userId = intent.getStringExtra("user_id");
        MEPSdk.parseRemoteNotification(intent, new ApiCallback<Map<String, String>>() {
            @Override
            public void onCompleted(Map<String, String> result) {
                Log.i("MEPNotificationActivity", "parseRemoteNotification: result={}", result);
                // A null result is not dispatched; it only finishes.
                if (result == null) {
                    finishNotificationActivity(activity);
                } else {
                    // The chat id is checked in the parsed map, but the action comes from the raw
                    // intent's "action_loc_key" extra.
                    boolean hasChatId = result.containsKey("chat_id");
                    String action = intent.getStringExtra("action_loc_key");
                    // The checks run in order: meet action, then binder actions, then chat id. For
                    // example, action "BHA" with a chat_id in the result goes to
                    // handleNormalNotification, not to the chat handler.
                    if("MIA".equals(action)) {
                        handleMeetAction(userId, activity, intent);
                    } else if(isBinderNotificationKey(action)) {
                        handleNormalNotification(userId, activity, intent);
                    } else if(hasChatId) {
                        handleChatNotification(result, userId, activity, intent);
                    } else {
                        // An unknown or missing action with no chat id is dropped; the activity
                        // only finishes.
                        finishNotificationActivity(activity);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("MEPNotificationActivity", "parseRemoteNotification: errorCode={}, errorMsg={}", errorCode, errorMsg);
                finishNotificationActivity(activity);
            }
        });
    }

    private static boolean isBinderNotificationKey(String action) {
        // Calls equals on the literals, so a null action returns false instead of throwing.
        return "BHA".equals(action) || "CHA".equals(action) || "MVA".equals(action) || "MUA".equals(action) || "MCA".equals(action);
    }

    private static void finishNotificationActivity(Activity activity) {
        Log.d("MEPNotificationActivity", "finishNotificationActivity: activity={}", activity);
        // The instanceof check means that when a handler runs on a host found through
        // ActivityTracker (an onboarding, main or dashboard activity), these calls leave that host
        // open.
        if (activity instanceof MEPNotificationActivity) {
            activity.finish();
        }
    }

    private static void openChat(Activity activity, Map<String, String> result, long seq) {
        Log.d("MEPNotificationActivity", "openChat: activity={}", activity);
        String chatId = result.get("chat_id");
        MEPSdk.openChatById(chatId, seq, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void data) {
                finishNotificationActivity(activity);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A not-found error only adds a warning log. Both outcomes finish the same way, so
                // the activity closes whether or not the chat opened.
                if (errorCode == ErrorCode.MEPObjectNotFoundError.getCode()) {
                    Log.w("MEPNotificationActivity", "openChat: show main window");
                }
                finishNotificationActivity(activity);
            }
        });
    }

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, MEPNotificationActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a non-Activity
        // context such as a service or the application. An Activity context keeps the launch in
        // its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static void handleAcceptToJoin(Activity activity, Intent notificationIntent) {
        // A null intent returns without finishing. handleIntent never passes null, so this only
        // matters for other callers.
        if (notificationIntent == null) {
            Log.w("MEPNotificationActivity", "handleAcceptToJoin: empty intent!");
            return;
        }
        // The extras here are "meetId" and "userId", not the keys the remote notification path
        // uses.
        final String meetId = notificationIntent.getStringExtra("meetId");
        final String userId = notificationIntent.getStringExtra("userId");
        Log.d("MEPNotificationActivity", "handleAcceptToJoin: meetId={}, userId={}, notificationIntent={}", meetId, userId, notificationIntent.getExtras());

        if (NotificationUtils.isForCurrentAccount(notificationIntent)) {
            if (MEPSdk.isLoggedIn()) {
                Log.d("MEPNotificationActivity", "handleAcceptToJoin: current user is linked");
                acceptToJoin(meetId);
            } else if (NotificationUtils.isSessionTimeout(notificationIntent)) {
                Log.d("MEPNotificationActivity", "handleAcceptToJoin: current user is session timeout");
                showSessionExpiredDialog(activity, notificationIntent);
            } else if(LoginChecker.isLoggedIn(activity)) {
                switchFromLoggedOutUser(activity, notificationIntent);
                return; // it finishes this activity itself
            }
            // In the linked case acceptToJoin has only started its fetch, and the host finishes at
            // once without waiting for it.
            finishNotificationActivity(activity);
        } else {
            Log.d("MEPNotificationActivity", "handleAcceptToJoin: meet from another account");
            switchAccount(activity, userId, notificationIntent, new CompletionCallback() {
                @Override
                public void onCompleted(Object result) {
                    // The join starts only after the switch succeeds. switchAccount finishes the
                    // host before it calls this callback.
                    acceptToJoin(meetId);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("MEPNotificationActivity", "switchAccount: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    private static void showAccountSwitchDialogs(final Activity activity, final Account account, final Intent notificationIntent) {
        // Passes three click listeners and one dismiss listener; AccountManager decides which
        // dialog or button triggers each one.
        AccountManager.getInstance().switchAccountWithDialogs(activity, account, (dialog, which) -> {
            AccountManager.getInstance().logout(account, null);
            // Logs the account out, then opens that account's view through NavigationHelper.
            NavigationHelper.showAccount(activity, account.getId(), null, null);
        },
        (dialog, which) -> {
            AccountManager.getInstance().logout(account, null);
            // Logs the account out, then asks AccountManager to switch to it from this host.
            AccountManager.getInstance().switchAccount(activity, account);
        },
        (dialog, which) -> {
            // Starts the registry's activity and carries the original notification intent under
            // "next_task_intent", plus the account's domain.
            Intent signInIntent = new Intent(activity, ActivityRegistry.getActivityClass(23));
            signInIntent.putExtra("next_task_intent", notificationIntent);
            signInIntent.putExtra("domain", account.getDomain());
            activity.startActivity(signInIntent);
        },
        dialog -> finishNotificationActivity(activity)
        );
    }

    private static void handleChatNotification(final Map<String, String> result, final String userId, final Activity activity, final Intent notificationIntent) {
        Log.d("MEPNotificationActivity", "handleChatNotification: result={}, userId={}, activity={}, notificationIntent={}", result, userId, activity, notificationIntent);
        // A missing, empty or unparseable "feed_sequence" leaves the sequence at 0. For example,
        // "42" gives 42, while "abc" throws NumberFormatException, which is swallowed, so the
        // value stays 0.
        long tmpSeq = 0;
        String seqStr = result.get("feed_sequence");
        if (!TextUtils.isEmpty(seqStr)) {
            try {
                tmpSeq = Long.parseLong(seqStr);
            } catch (NumberFormatException nfe) {
            }
        }
        // Copied into a final local because tmpSeq is reassigned, and the anonymous callbacks
        // below can only capture effectively final variables.
        final long seq = tmpSeq;
        // This method never finishes the activity itself. openChat finishes it on either outcome,
        // and showSessionExpiredDialog, switchFromLoggedOutUser and switchAccount finish it on
        // their own.
        if (NotificationUtils.isForCurrentAccount(notificationIntent)) {
            if (MEPSdk.isLoggedIn()) {
                Log.d("MEPNotificationActivity", "handleChatNotification: current user is linked");
                openChat(activity, result, seq);
            } else if (NotificationUtils.isSessionTimeout(notificationIntent)) {
                Log.d("MEPNotificationActivity", "handleChatNotification: current user is session timeout");
                showSessionExpiredDialog(activity, notificationIntent);
            } else if(LoginChecker.isLoggedIn(activity)) {
                switchFromLoggedOutUser(activity, notificationIntent);
            }else {
                Log.d("MEPNotificationActivity", "handleChatNotification: current user is unlinked");
            }
        } else {
            // Switch account, then open the chat
            switchAccount(activity, userId, notificationIntent, new CompletionCallback() {
                @Override
                public void onCompleted(Object data) {
                    Log.d("MEPNotificationActivity", "switchAccount: success");
                    // The switch callback has already finished the host by now, so openChat's own
                    // finish call finds the activity already closing.
                    openChat(activity, result, seq);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("MEPNotificationActivity", "switchAccount: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    private static void handleIntent(Activity activity, Intent notificationIntent) {
        Log.d("MEPNotificationActivity", "handleIntent: activity={}, intent={}", activity, notificationIntent);
        // A null intent is ignored, and nothing here finishes the host.
        if (notificationIntent != null) {
            String action = notificationIntent.getAction();
            Log.d("MEPNotificationActivity", "handleIntent: action={}", action);
            // Only this exact action goes to the meet-join path. Every other intent, including one
            // with no action, goes through SDK remote-notification parsing.
            if ("com.belrazo.action.ACCEPT_TO_JOIN_MEET".equals(action)) {
                handleAcceptToJoin(activity, notificationIntent);
            } else {
                handleRemoteNotification(activity, notificationIntent);
            }
        }
    }

    private static void showSessionExpiredDialog(Activity activity, Intent intent) {
        Log.d("MEPNotificationActivity", "showSessionExpiredDialog: activity={}", activity);
        // The dialog call gets only the intent, not the activity, so the host can be finished
        // right after it.
        DialogUtils.showDialog(intent);
        finishNotificationActivity(activity);
    }

    private static void switchAccount(final Activity activity, final String userId, final Intent notificationIntent, final CompletionCallback completionCallback) {
        Log.d("MEPNotificationActivity", "switchAccount: ");
        // An id with no stored account goes to the else branch, which finishes without ever
        // calling completionCallback.
        final Account account = AccountManager.getInstance().getAccountById(userId);
        if (account != null) {
            // The snackbar is created on the host up front, but it is shown only once an account
            // has been selected.
            final Snackbar progress = NotificationUtils.createProgressSnackbar(activity);
            final CompletionCallback<Void> switchCallback = new CompletionCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    // On success the order is: dismiss progress, finish the host, set the status
                    // bar style, then notify the caller. This means caller follow-ups such as
                    // openChat or acceptToJoin run after the host has been asked to finish.
                    Log.i("MEPNotificationActivity", "switchAccount: success");
                    if (progress != null && progress.isShown())
                        progress.dismiss();
                    finishNotificationActivity(activity);
                    // The style flag is false on Android P (API 28) and later, and true on older
                    // versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        NotificationUtils.applyStatusBarStyle(activity, false);
                    } else {
                        NotificationUtils.applyStatusBarStyle(activity, true);
                    }
                    if (completionCallback != null) {
                        completionCallback.onCompleted(null); // success
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (progress != null && progress.isShown())
                        progress.dismiss();
                    Log.e("MEPNotificationActivity", "switchAccount: errorCode={}, message={}", errorCode, message);
                    // Code 408 shows the session-expired dialog. Code 2085 opens the
                    // account-switch dialogs, which finish the host when they close. Any other
                    // code just finishes. In none of these cases does the caller's callback get a
                    // call.
                    if (errorCode == 408) {
                        showSessionExpiredDialog(activity, notificationIntent);
                        finishNotificationActivity(activity);
                    } else if (errorCode == 2085) {
                        showAccountSwitchDialogs(activity, account, notificationIntent);
                    } else {
                        finishNotificationActivity(activity);
                    }
                }
            };

            // NotificationUtils decides whether a selection step is needed. The Account passed to
            // onSelected shadows the outer one, and it is the account that gets logged in.
            NotificationUtils.switchToAccountIfNeeded(activity, account, new NotificationUtils.AccountSelectCallback() {
                @Override
                public void onSelected(Account account) {
                    progress.show();
                    AccountManager.getInstance().loginAccount(account, false, switchCallback);
                }

                @Override
                public void onCancel() {
                    // A cancelled selection finishes the host and never notifies the caller.
                    finishNotificationActivity(activity);
                }
            });
        } else {
            finishNotificationActivity(activity);
        }
    }

    /**
     * Routing needs a linked SDK session, or else a positive LoginChecker result. For another
     * account the intent is only routed when LoginChecker reports a login, and otherwise it is
     * dropped. The activity is always finished at the end, or by switchFromLoggedOutUser.
     */
    private static void handleMeetAction(String userId, Activity activity, Intent notificationIntent) {
        // The "session_key" extra is read only for this log line.
        Log.d("MEPNotificationActivity", "handleMIA: userId={}, meetId={}, activity={}, notificationIntent={}", userId, notificationIntent.getStringExtra("session_key"), activity, notificationIntent);
        if (NotificationUtils.isForCurrentAccount(notificationIntent)) {
            if (MEPSdk.isLoggedIn()) {
                Log.d("MEPNotificationActivity", "handleMIA: current user is linked");
                NotificationRouter.route(activity, notificationIntent);
            } else if (NotificationUtils.isSessionTimeout(notificationIntent)) {
                Log.d("MEPNotificationActivity", "handleMIA: current user is session timeout");
                // A timed-out SDK session still routes if LoginChecker reports a login; the
                // expired dialog appears only when it does not.
                if (LoginChecker.isLoggedIn(activity)) {
                    NotificationRouter.route(activity, notificationIntent);
                } else {
                    showSessionExpiredDialog(activity, notificationIntent);
                }
            } else if(LoginChecker.isLoggedIn(activity)) {
                switchFromLoggedOutUser(activity, notificationIntent);
                return; // it finishes this activity itself
            }
        } else {
            // For another account there is no switch here. NotificationRouter gets the intent as
            // is, and only when LoginChecker reports a login.
            if (LoginChecker.isLoggedIn(activity)) {
                Log.d("MEPNotificationActivity", "handleMIA: switching account...");
                NotificationRouter.route(activity, notificationIntent);
            }
        }
        // This one call covers the linked, timed-out and neither-logged-in cases. Only the
        // switchFromLoggedOutUser branch returns before reaching it.
        finishNotificationActivity(activity);
    }

    /**
     * This needs a non-empty base domain with a matching stored account. Otherwise it only logs.
     * It finishes the notification activity on every path; after the logged-out dialogs, when they
     * close.
     */
    private static void switchFromLoggedOutUser(Activity activity, Intent notificationIntent) {
        String baseDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
        Log.d("MEPNotificationActivity", "switchFromCurrentLoggedOutUser: baseDomain={}", baseDomain);
        // The account is looked up before the emptiness check, but its result is used only when
        // the domain is non-empty.
        Account currentAcct = AccountManager.getInstance().getAccountByDomain(baseDomain);
        Log.d("MEPNotificationActivity", "switchFromCurrentLoggedOutUser: currentAcct={}", currentAcct);

        if (!TextUtils.isEmpty(baseDomain) && currentAcct != null) {
            Log.d("MEPNotificationActivity", "switchFromCurrentLoggedOutUser: last account is logged out, switching to the next...");
            final Snackbar progress = NotificationUtils.createProgressSnackbar(activity);
            progress.show();
            // Each listener outcome ends the flow differently. onLoggedOut shows the
            // account-switch dialogs on this host. onSwitched finishes the host and defers the
            // dialogs. onError just finishes.
            AccountManager.getInstance().logoutAccount(currentAcct, new AccountManager.AccountListener() {
                @Override
                public void onLoggedOut(Account account) {
                    Log.d("MEPNotificationActivity", "onLoggedOut: ");
                    if (progress != null && progress.isShown()) progress.dismiss();
                    showAccountSwitchDialogs(activity, account, notificationIntent);
                }

                @Override
                public void onSwitched(final Account fromAcct, final Account toAcct) {
                    Log.d("MEPNotificationActivity", "onSwitched: ");
                    if (progress != null && progress.isShown()) progress.dismiss();
                    finishNotificationActivity(activity);
                    // matches returns true for any activity, so the dialogs for the account just
                    // logged out appear on whichever activity ActivityTracker reports next, since
                    // this host is already finishing.
                    ActivityTracker.getInstance().addCallback(new ActivityCallback() {
                        @Override
                        public void run(Activity activity) {
                            showAccountSwitchDialogs(activity, fromAcct, notificationIntent);
                        }

                        @Override
                        public boolean matches(Activity activity) {
                            return true;
                        }
                    });
                    // This uses the same API-level style rule as switchAccount, applied to the
                    // host that was just asked to finish.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        NotificationUtils.applyStatusBarStyle(activity, false);
                    } else {
                        NotificationUtils.applyStatusBarStyle(activity, true);
                    }

                }

                @Override
                public void onAccountChanged(Account newAcct) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    // On error the progress bar is dismissed, no dialog is shown, and this activity
                    // finishes.
                    if (progress != null && progress.isShown()) progress.dismiss();
                    finishNotificationActivity(activity);
                }
            });
        } else {
            Log.w("MEPNotificationActivity", "switchFromCurrentLoggedOutUser: cannot switch!");
            finishNotificationActivity(activity);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the holder layout, which gives the snackbars and dialogs shown from this host a
        // view to attach to.
        super.setContentView(R.layout.activity_notification_holder);
        final Intent intent = getIntent();
        Log.d("MEPNotificationActivity", "onCreate: intent={}", intent);
        // Without a linked session handling happens later: on the onboarding activity once it
        // appears (this activity finishes at once), or one second later with this instance as
        // host, which the handlers finish.
        if (!MEPSdk.isLoggedIn()) {
            Log.d("MEPNotificationActivity", "onCreate: not logged in");
            if (StartupHelper.needsOnBoarding(this)) {
                // The callback is registered before the splash screen starts, so the onboarding
                // activity is matched when it appears. The intent is then handled there, and
                // finishNotificationActivity leaves that activity open.
                ActivityTracker.getInstance().addCallback(new ActivityCallback() {
                    @Override
                    public boolean matches(Activity activity) {
                        Log.d("MEPNotificationActivity", "match: activity={}", activity);
                        return (activity instanceof OnBoardingActivity);
                    }

                    @Override
                    public void run(Activity activity) {
                        handleIntent(activity, intent);
                    }
                });
                startActivity(SplashActivity.createIntent(this));
                finish();
            } else {
                // Because this instance is the host, finishNotificationActivity calls inside the
                // handlers apply to it as well, and its snackbar and dialogs show on it.
                handler.postDelayed(() -> handleIntent(this, intent), 1000L);
            }
            // Returning here skips the null-intent check and the push handler. On this path a null
            // intent reaches handleIntent later and is ignored.
            return;
        }
        // With a linked session, a null intent closes the activity at once with nothing to route.
        if (intent == null) {
            finish();
            return;
        }
        boolean mainViewAbsent = StartupHelper.isMainViewAbsent(this);
        Log.d("MEPNotificationActivity", "onCreate: mainViewAbsent={}", mainViewAbsent);
        if (mainViewAbsent) {
            // With a linked session but no main view, handling waits until a MainActivity or
            // DashboardActivity appears after the splash screen, and this instance finishes now.
            ActivityTracker.getInstance().addCallback(new ActivityCallback() {
                @Override
                public boolean matches(Activity activity) {
                    Log.d("MEPNotificationActivity", "match: activity={}", activity);
                    return (activity instanceof MainActivity || activity instanceof DashboardActivity);
                }

                @Override
                public void run(Activity activity) {
                    Log.d("MEPNotificationActivity", "run: activity={}", activity);
                    handleIntent(activity, intent);
                }
            });
            startActivity(SplashActivity.createIntent(this));
            finish();
        } else {
            // When the main view exists, handling runs one second later with this instance as
            // host, so the handlers' finish calls close it.
            handler.postDelayed(() -> handleIntent(MEPNotificationActivity.this, intent), 1000L);
        }
        // Runs right away on every logged-in, non-null path, including after finish() in the
        // splash branch. That puts it before the delayed or tracked handleIntent call.
        PushHandler pushHandler = NotificationUtils.getPushHandler();
        if (pushHandler != null) {
            pushHandler.handle(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Only logs; delayed runnables on the handler are left in place.
        Log.d("MEPNotificationActivity", "onDestroy: ");
        super.onDestroy();
    }

}
