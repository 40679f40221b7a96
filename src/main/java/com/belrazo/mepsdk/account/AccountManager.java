/*
 * Keeps a list of Account objects, each holding a com.belrazo.isdk.SdkClient core. It moves the
 * app between them by changing the core in SdkHolder and the chat delegate's base domain. Every
 * session action is a CoreRequest on the account's own core (LOGIN, READ_SESSION, LOCAL_LOGOUT),
 * and the list and the current account change only in success callbacks. Per-domain
 * session-timeout flags and the logged-in flag are stored through PreferenceUtil. loginAccount
 * checks state before switching, logoutAccount adapts logoutAndSwitch to a listener, and the
 * Activity-taking switchAccount falls back to the login page.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;

import com.belrazo.binder.core.CoreRequest;
import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.AccountInfo;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.util.PreferenceUtil;
import com.belrazo.isdk.SdkClient;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.mepsdk.SdkNavigator;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one account store: at most one account per domain, each with its own SDK core. The
 * current account is the one whose core SdkHolder holds. The store lives as long as the app.
 */
public class AccountManager {
    private static final String TAG = "AccountManager";
    private static AccountManager instance;

    private final Context app;
    /**
     * New accounts are appended, so index 0 is the earliest kept of those left; logoutAndSwitch
     * picks the next current account from there.
     */
    private final List<Account> accounts = new ArrayList<>();

    private AccountManager(Context app) {
        this.app = app;
    }

    public static synchronized AccountManager getInstance() {
        Context app = AppHelper.getContext().getApplicationContext();
        // A store made for another application context is replaced by a new, empty one, so its
        // kept accounts are no longer reachable through getInstance.
        if (instance == null || instance.app != app) {
            instance = new AccountManager(app);
        }
        return instance;
    }

    public static boolean hasAccount(String domain) {
        return getInstance().findAccount(domain) != null;
    }

    /** Keeps the account (a live session), in place of one of the same domain; the app is then logged in. */
    public void addAccount(Account account) {
        // Case is ignored when matching: keeping an account for "Example.org" drops a kept
        // "example.org". With no match, remove is handed null and removes nothing.
        accounts.remove(findAccount(account.getDomain()));
        accounts.add(account);
        // Clears the domain's timed-out flag, then marks the app logged in under AppHelper's key.
        setSessionTimedOut(account, false);
        PreferenceUtil.put(app, AppHelper.getInstance().getLoggedInKey(), true);
    }

    /** The account of that domain (any case), null when none. */
    public Account findAccount(String domain) {
        for (Account account : accounts) {
            // Accounts without a domain never match, and a null argument matches none.
            if (account.getDomain() != null && account.getDomain().equalsIgnoreCase(domain)) {
                return account;
            }
        }
        return null;
    }

    public Account getAccountById(String userId) {
        for (Account account : accounts) {
            // TextUtils.equals treats two nulls as equal, so a null id finds an account whose id
            // is null.
            if (TextUtils.equals(account.getId(), userId)) {
                return account;
            }
        }
        return null;
    }

    /** Shows, and returns, the "switching account" bar over the activity. */
    public Snackbar showSwitchingSnackbar(Activity activity) {
        // Unlike NotificationUtils.createProgressSnackbar this also shows the bar; it is
        // indefinite, so the caller must dismiss it.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), R.string.Switching_account,
                Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        return snackbar;
    }

    /**
     * Makes the account current once its core confirms the session is alive; 408 when it has
     * expired, and then the current account stays.
     */
    public void switchAccount(Account account, CompletionCallback<Void> callback) {
        // READ_SESSION goes to the target account's own core, and nothing changes until it
        // succeeds.
        CoreRequest.send(account.getClient(), "READ_SESSION", null, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject data) {
                Log.i(TAG, "switchAccount: to {}", account);
                // The core is set before the base domain, and both before the callback, so the
                // callback already sees the new account as current.
                SdkHolder.setSdk(account.getClient());
                ChatClientDelegateImpl.getInstance().setBaseDomain(account.getDomain());
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "switchAccount: {} failed, {} {}", account, errorCode, message);
                callback.onError(errorCode, message);
            }
        });
    }

    /** Makes the account a login yielded current; with showMain the main screen opens then. */
    public void switchAccount(AccountInfo info, boolean showMain, CompletionCallback<Void> callback) {
        switchAccount(info.getAccount(), new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (showMain) {
                    // app is the application context, so launchMain starts the screen in a new
                    // task; the screen opens before the callback runs.
                    SdkNavigator.launchMain(app);
                }
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /** Hears logoutAndSwitch: the account logged out (unbound), and the one made current (bound). */
    public interface SwitchCallback {
        void onAccountUnbound(Account unboundAccount);

        void onAccountBound(Account boundAccount);

        void onAccountSwitched(Account boundAccount, Account unboundAccount);

        void onError(int errorCode, String errMsg);
    }

    public Account getAccountByDomain(String domain) {
        return findAccount(domain);
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    /**
     * Signs the user in to the domain (the current core's when empty) on a core of its own and
     * keeps the account; the current account stays.
     */
    public void login(String domain, String account, String password, boolean usePhone,
            CompletionCallback<AccountInfo> callback) {
        // A fresh core is made on every call; an empty domain needs a core in SdkHolder to take
        // its domain from.
        SdkClient client = new SdkClient(TextUtils.isEmpty(domain) ? SdkHolder.getSdk().getDomain() : domain);
        CoreRequest.send(client, "LOGIN", null, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject data) {
                // SdkHolder is not touched, so the current account stays; addAccount replaces a
                // kept account of the same domain and clears its timed-out flag.
                Account added = new Account(client);
                addAccount(added);
                callback.onCompleted(new AccountInfo(added));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        }, "type", "local_user", usePhone ? "phone_number" : "email", account, "password", password);
    }

    /**
     * The domain's account, once its core has answered whether the session is alive (408: it has
     * expired); getState tells which.
     */
    public void queryAccountStatus(String domain, CompletionCallback<Account> callback) {
        // The domain must be kept; when no account is found this fails before any request is sent.
        Account account = findAccount(domain);
        CoreRequest.send(account.getClient(), "READ_SESSION", null, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject data) {
                callback.onCompleted(account);
            }

            @Override
            public void onError(int errorCode, String message) {
                // 408 still completes with the account, so only other errors reach onError.
                if (errorCode == 408) {
                    callback.onCompleted(account);
                } else {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Logs the domain's (the current core's when empty) account out and drops it. When it was the
     * current account, the next kept account becomes current (switched), or none is left (unbound).
     */
    public void logoutAndSwitch(String domain, SwitchCallback callback) {
        // An empty domain means the current core's domain, so a core must be set.
        Account account = findAccount(TextUtils.isEmpty(domain) ? SdkHolder.getSdk().getDomain() : domain);
        // Decided before the request, by comparing the account's core with SdkHolder's by
        // identity.
        boolean current = account.getClient() == SdkHolder.getSdk();
        CoreRequest.send(account.getClient(), "LOCAL_LOGOUT", null, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject data) {
                // Removed only after LOCAL_LOGOUT succeeds; on error the account stays kept.
                accounts.remove(account);
                if (!current || accounts.isEmpty()) {
                    callback.onAccountUnbound(account);
                    return;
                }
                // Example: kept A, B, C with B current; logging out B leaves A, C, switches to A
                // and reports onAccountSwitched(A, B). If that switch fails, onAccountUnbound(B)
                // is heard instead.
                Account next = accounts.get(0);
                switchAccount(next, new CompletionCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        callback.onAccountSwitched(next, account);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        callback.onAccountUnbound(account);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /** Hears logoutAccount. */
    public interface AccountListener {
        /** The account is logged out and no other account is left. */
        void onLoggedOut(Account account);

        void onSwitched(Account fromAcct, Account toAcct);

        /** The current account is now newAcct (heard before onSwitched). */
        void onAccountChanged(Account newAcct);

        void onError(int errorCode, String message);
    }

    /** Records that the account's session timed out, or (false) that it is alive again. */
    public void setSessionTimedOut(Account account, boolean timedOut) {
        // One flag per domain, under "key_session_timed_out_" followed by the domain as given.
        PreferenceUtil.put(app, "key_session_timed_out_" + account.getDomain(), timedOut);
    }

    public boolean isSessionTimedOut(Account account) {
        // Reads false when nothing was stored; Boolean.TRUE.equals makes any value other than a
        // stored true count as false.
        return Boolean.TRUE.equals(PreferenceUtil.get(app, "key_session_timed_out_" + account.getDomain(), false));
    }

    /**
     * Makes the account current, as switchAccount does; with showMain the main screen opens then.
     * A session that timed out gives 408, an account logged out otherwise 2085.
     */
    public void loginAccount(Account account, boolean showMain, CompletionCallback<Void> callback) {
        // Refused without any request. A logged-out account that carries the timed-out flag still
        // goes on to switchAccount.
        if (account.getState() == Account.State.LOGGED_OUT && !isSessionTimedOut(account)) {
            callback.onError(2085, "account logged out");
            return;
        }
        switchAccount(new AccountInfo(account), showMain, callback);
    }

    /** Ends the account's session on this device; callback may be null. */
    public void logout(Account account, CompletionCallback<Void> callback) {
        // Cleared before the request, so it is cleared even when logout fails; unlike
        // logoutAndSwitch, this leaves the account in the store.
        setSessionTimedOut(account, false);
        CoreRequest.send(account.getClient(), "LOCAL_LOGOUT", null, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject data) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /** logoutAndSwitch, heard by an AccountListener. */
    public void logoutAccount(Account account, AccountListener listener) {
        logoutAndSwitch(account.getDomain(), new SwitchCallback() {
            @Override
            public void onAccountUnbound(Account unboundAccount) {
                listener.onLoggedOut(unboundAccount);
            }

            @Override
            public void onAccountBound(Account boundAccount) {
                listener.onAccountChanged(boundAccount);
            }

            @Override
            public void onAccountSwitched(Account boundAccount, Account unboundAccount) {
                // onAccountChanged comes first with the new account, then onSwitched with the
                // logged-out account first and the new one second.
                listener.onAccountChanged(boundAccount);
                listener.onSwitched(unboundAccount, boundAccount);
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                listener.onError(errorCode, errMsg);
            }
        });
    }

    /** Makes the account current and shows the main screen; when it cannot be, the login page opens. */
    public void switchAccount(Activity activity, Account account) {
        // Success needs nothing more here, since showMain has already opened the main screen.
        loginAccount(account, true, new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
                // Any error, whether 2085, 408 or another, opens the login page with no follow-up
                // intent.
                activity.startActivity(OnBoardingActivity.createLoginPageIntent(activity, null));
            }
        });
    }

    /**
     * The dialog about an account that is logged out: View (onView), Switch Account (onSwitch),
     * Log In (onLogIn); onDismiss hears it close.
     */
    public void switchAccountWithDialogs(Activity activity, Account account, DialogInterface.OnClickListener onView,
            DialogInterface.OnClickListener onSwitch, DialogInterface.OnClickListener onLogIn,
            DialogInterface.OnDismissListener onDismiss) {
        // The Switch Account text is passed as the label; the buttons and the dismiss listener go
        // straight through to MultiAccountManager.
        MultiAccountManager.showLoggedOutDialog(activity, account, onView, R.string.Switch_Account, onSwitch, onLogIn,
                onDismiss);
    }
}
