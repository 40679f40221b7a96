/*
 * Keeps the multi-account logic in one singleton on top of AccountManager's account store.
 * Per-domain session times in preferences decide expiry, and switching moves the current role to
 * the next logged-in account. checkAccountsState reports logged-out accounts one at a time to a
 * remembered listener, while clearedStates holds those already reported, so each logout is
 * reported once until the account logs in again. localUnlink and removeAccount end or drop an
 * account, and the dialog methods build the prompt shown for a logged-out account.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.AccountInfo;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.PrefHelper;
import com.belrazo.mepsdk.MEPSdk;
import com.belrazo.mepsdk.util.CoreReadyWaiter;
import com.belrazo.mepwl.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts in multi-account mode (M0): a view of AccountManager's store, plus each domain's
 * session time (when its session was last active), the switches away from an account that is
 * logged out, and the dialogs about such accounts.
 */
public class MultiAccountManager {
    private static final String TAG = "MultiAccountManager";
    private static final MultiAccountManager INSTANCE = new MultiAccountManager();

    /** Idle time (ms) after which an account's session expires. */
    public static long sessionExpiredInterval = 3000000000L;

    /**
     * Only stored and read back here; nothing in this class resets it on its own.
     */
    private boolean unsolicitedLoggedOut;
    /**
     * The last non-null listener given to checkAccountsState, kept so that later calls passing
     * null still report somewhere.
     */
    private AccountStateListener stateListener;
    /**
     * Logged-out accounts whose state was already reported through clearAccountState; kept without
     * duplicates and pruned at the start of checkAccountsState.
     */
    private final List<Account> clearedStates = new ArrayList<>();

    /** Hears switchFromAccount. */
    public interface SwitchListener {
        /** No logged-in account is left: the account was the last. */
        void onLoggedOut(Account account);

        void onSwitched(Account oldAccount, Account newAccount);

        /** The account is not the current one: nothing to switch from. */
        void onSkipped(Account account);

        void onError(int errorCode, String errorMsg);
    }

    /** Hears checkAccountsState: which accounts turned out logged out. */
    public interface AccountStateListener {
        /** The current account is logged out and newAccount is current now; others are still to report. */
        void onSwitchedAway(Account currentAccount, Account newAccount, List<Account> others);

        /** Every account is logged out; others are still to report. */
        void onAllLoggedOut(Account account, List<Account> others);

        /** Another account than the current one is logged out; others are still to report. */
        void onAccountLoggedOut(Account account, List<Account> others);

        void onError(int errorCode, String errorMsg);
    }

    public static MultiAccountManager getInstance() {
        return INSTANCE;
    }

    /**
     * One preference key per domain keeps each domain's session time apart.
     */
    private static String sessionKey(String domain) {
        return "key_session_time_" + domain;
    }

    /** When the domain's session was last active (SystemClock.elapsedRealtime); 0: none (cleared). */
    public static long getSessionTime(String domain) {
        // A missing key reads back as the default 0L, the value that means no session.
        return (Long) PrefHelper.get(AppHelper.getContext(), sessionKey(domain), 0L);
    }

    public static void setSessionTime(String domain, long time) {
        // A time of 0 is handed to PrefHelper as null instead of as a number.
        PrefHelper.put(AppHelper.getContext(), sessionKey(domain), time != 0 ? time : null);
    }

    public static void clearSession(String domain) {
        setSessionTime(domain, 0);
    }

    /** When the account's session expires (or expired). */
    public static long getSessionExpiredTime(Account account) {
        // Example: a session time of 1000 gives an expiry at 1000 + sessionExpiredInterval on the
        // same elapsed-realtime clock; with no session the result is just the interval.
        return getSessionTime(account.getDomain()) + sessionExpiredInterval;
    }

    /** The account's session has a time and has been idle for sessionExpiredInterval. */
    public static boolean isSessionExpired(Account account) {
        // The time > 0 check keeps a cleared domain from counting as expired; without it, 0 +
        // interval would be passed once the device had been up longer than the interval.
        return getSessionTime(account.getDomain()) > 0 && SystemClock.elapsedRealtime() >= getSessionExpiredTime(account);
    }

    /** Reads the domain account's org (brand) again. */
    public static void refresh(String domain) {
        // Only an account kept for the domain is re-read; for any other domain nothing happens and
        // nothing is logged.
        Account account = AccountManager.getInstance().findAccount(domain);
        if (account != null) {
            // The result is not passed on: success is ignored and a failure is only logged.
            account.readGroupObject(new CompletionCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "refresh: {} failed, {} {}", domain, errorCode, errorMessage);
                }
            });
        }
    }

    /** Runs onReady once the accounts can be used: the SDK core is set up for a domain. */
    public void prepare(Runnable onReady) {
        // The anonymous waiter only forwards its onReady to the caller's Runnable.
        new CoreReadyWaiter() {
            @Override
            protected void onReady() {
                onReady.run();
            }
        }.start();
    }

    public List<Account> getAccounts() {
        return AccountManager.getInstance().getAccounts();
    }

    public Account getAccount(String domain) {
        return AccountManager.getInstance().findAccount(domain);
    }

    /** The current account (the one logged out last, after a logout); null when none is kept. */
    public Account getLastAccount() {
        // Returns the first account flagged as myself, in the store's order, so if several were
        // flagged the first one wins.
        for (Account account : getAccounts()) {
            if (account.isMyself()) {
                return account;
            }
        }
        return null;
    }

    /** The logout came from the server, not from the user. */
    public boolean isUnsolicitedLoggedOut() {
        return unsolicitedLoggedOut;
    }

    public void setUnsolicitedLoggedOut(boolean unsolicited) {
        unsolicitedLoggedOut = unsolicited;
    }

    /**
     * Returns the first logged-in account other than the current one, in store order, or null when
     * there is none. It serves both to pick the switch target and to tell whether any other
     * account is still logged in.
     */
    private Account nextLoggedIn() {
        for (Account account : getAccounts()) {
            if (!account.isMyself() && account.getState() == Account.State.LOGGED_IN) {
                return account;
            }
        }
        return null;
    }

    /** Makes the next logged-in account current (the callback hears it), or hears null when there is none. */
    public void switchToNextAccount(CompletionCallback<Account> callback, boolean showMain) {
        Account next = nextLoggedIn();
        // With no target the callback hears null at once and nothing is switched, which callers
        // read as no other account being logged in.
        if (next == null) {
            callback.onCompleted(null);
            return;
        }
        // showMain is passed on to AccountManager, and the callback hears next only after the
        // switch completed.
        AccountManager.getInstance().switchAccount(new AccountInfo(next), showMain, new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(next);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /** Switches away from the (current) account to the next logged-in one, if any. */
    public void switchFromAccount(Account account, SwitchListener listener) {
        // Only the current account has a role to hand over; for any other account the listener
        // hears onSkipped and nothing changes.
        if (!account.isMyself()) {
            listener.onSkipped(account);
            return;
        }
        // The main screen is not opened here (showMain false). A null next means no other account
        // is logged in, so the listener hears onLoggedOut instead of onSwitched.
        switchToNextAccount(new CompletionCallback<Account>() {
            @Override
            public void onCompleted(Account next) {
                if (next == null) {
                    listener.onLoggedOut(account);
                } else {
                    listener.onSwitched(account, next);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                listener.onError(errorCode, errorMsg);
            }
        }, false);
    }

    /**
     * Ends the account's timed-out session on this device and marks it timed out; for the current
     * account through MEPSdk.localUnlink, which marks it and whose listeners hear onUserLoggedOut.
     */
    public void localUnlink(Account account, CompletionCallback<Void> callback) {
        // The current account takes the MEPSdk path, whose ApiCallback is adapted to this
        // callback, and the timed-out mark is left to MEPSdk there.
        if (account.isMyself()) {
            MEPSdk.localUnlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
            });
            return;
        }
        AccountManager.getInstance().logout(account, new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // The account is marked only after the logout succeeded; a failed logout reports
                // the error and leaves the mark unset.
                AccountManager.getInstance().setSessionTimedOut(account, true);
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /** Drops the account from the device, with its session time. */
    public void removeAccount(Context context, Account account) {
        // The session time is cleared as well, so a later account of the same domain starts with
        // no session and is not seen as expired.
        getAccounts().remove(account);
        clearSession(account.getDomain());
    }

    /** The account's logged-out state is reported; checkAccountsState leaves it out until it logs in again. */
    public void clearAccountState(Account account, CompletionCallback<Void> callback) {
        // The contains check keeps each account in the list once, however often it is cleared.
        if (!clearedStates.contains(account)) {
            clearedStates.add(account);
        }
        // The callback is optional; it hears success at once, since nothing here is asynchronous.
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Finds the logged-out accounts among accounts (null: all kept) that are not reported yet, and
     * tells the listener (null: the last one given) about the first, with the rest: all logged
     * out, the current one (after switching to the next), or another one.
     */
    public void checkAccountsState(AccountStateListener listener, List<Account> accounts) {
        // A null listener keeps the one from an earlier call, so rechecks can pass null.
        if (listener != null) {
            stateListener = listener;
        }
        List<Account> loggedOut = new ArrayList<>();
        // Accounts that logged in again lose their reported mark first, so a later logout of
        // theirs is reported anew.
        clearedStates.removeIf(account -> account.getState() == Account.State.LOGGED_IN);
        for (Account account : accounts != null ? accounts : getAccounts()) {
            // Accounts passed in but no longer kept are skipped, as are those already reported.
            if (getAccounts().contains(account) && account.getState() == Account.State.LOGGED_OUT
                    && !clearedStates.contains(account)) {
                loggedOut.add(account);
            }
        }
        // With nothing to report, or no listener ever given, it returns without switching
        // anything.
        if (loggedOut.isEmpty() || stateListener == null) {
            return;
        }
        Account current = getLastAccount();
        // The current account is reported first when it is among them, since that case needs a
        // switch. Example: if the current account A and another account C are logged out and B is
        // logged in, first is A and the rest is [C].
        Account first = loggedOut.contains(current) ? current : loggedOut.get(0);
        loggedOut.remove(first);
        // The listener is captured so that one given in a later call does not receive this call's
        // asynchronous result.
        AccountStateListener l = stateListener;
        // All logged out means no other account is logged in and the current one is missing or
        // logged out. In the example, if B were logged out and unreported too, the listener would
        // hear onAllLoggedOut(A, [B, C]).
        if (nextLoggedIn() == null && (current == null || current.getState() == Account.State.LOGGED_OUT)) {
            l.onAllLoggedOut(first, loggedOut);
        } else if (first == current) {
            // Here first is the logged-out current account and another account is logged in, so
            // the switch happens first and then the report, which in the example is
            // onSwitchedAway(A, B, [C]). switchToNextAccount looks the target up again.
            switchToNextAccount(new CompletionCallback<Account>() {
                @Override
                public void onCompleted(Account next) {
                    l.onSwitchedAway(first, next, loggedOut);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    l.onError(errorCode, errorMsg);
                }
            }, false);
        } else {
            // Remaining case: the reported account is not the current one and some account is
            // still logged in, so no switch is made.
            l.onAccountLoggedOut(first, loggedOut);
        }
    }

    /** The logged-out dialog of the account: View (its chat), Remove, Log In. */
    public void showLoggedOutDialog(Activity activity, Account account, DialogInterface.OnClickListener openChat,
            DialogInterface.OnClickListener remove, DialogInterface.OnClickListener logInAgain) {
        // Here the negative button reads Remove and no dismiss listener is set.
        showAccountDialog(activity, account, openChat, remove, logInAgain, null);
    }

    /** showLoggedOutDialog; onDismiss hears it close. */
    public void showAccountDialog(Activity activity, Account account, DialogInterface.OnClickListener openChat,
            DialogInterface.OnClickListener remove, DialogInterface.OnClickListener logInAgain,
            DialogInterface.OnDismissListener onDismiss) {
        // Fixes the negative button's text to Remove and hands on to the package-level builder,
        // which other classes of the package can call with their own text.
        showLoggedOutDialog(activity, account, openChat, R.string.Remove, remove, logInAgain, onDismiss);
    }

    /** The dialog about an account that is logged out: View, the negative button (text), Log In. */
    static void showLoggedOutDialog(Activity activity, Account account, DialogInterface.OnClickListener onView,
            int negativeText, DialogInterface.OnClickListener onNegative, DialogInterface.OnClickListener onLogIn,
            DialogInterface.OnDismissListener onDismiss) {
        // The title includes the account's domain, and a null onDismiss is passed to the builder
        // as is.
        new AlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.Logged_out_of_s, account.getDomain()))
                .setMessage(R.string.Log_in_again_to_continue)
                .setNeutralButton(R.string.View, onView)
                .setNegativeButton(negativeText, onNegative)
                .setPositiveButton(R.string.Log_In, onLogIn)
                .setOnDismissListener(onDismiss)
                .show();
    }
}
