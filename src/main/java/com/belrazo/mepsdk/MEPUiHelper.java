/*
 * Holds the hooks the app registers (link handlers, account and session listeners) and a set of
 * module names, all in static fields, and provides the screens and checks the app uses around
 * notification taps and expired sessions. Notification intents are read for a user id and looked
 * up in the AccountManager store, or checked through NotificationUtils. The two timeout dialogs
 * share one builder, which makes a dialog the back key cannot close, so the user always leaves
 * through one of its two buttons. Session expiry compares a recorded session time with the
 * elapsed-realtime clock plus sessionExpiredInterval. The class cannot be instantiated.
 */
package com.belrazo.mepsdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.MultiAccountManager;
import com.belrazo.mepsdk.quicklink.QuickLinkHandler;
import com.belrazo.mepwl.R;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's side of the app's screens: the handlers and listeners the app gives it, the single
 * account's (M1) session expiry, and the session dialogs and screens it shows.
 */
public final class MEPUiHelper {
    /** Handles a link (uri) for the SDK. */
    public interface UriHandler {
        void handle(Uri uri);
    }

    /** Hears about the landing page: a request code to handle on onboarding, or to show it now. */
    public interface AccountListener {
        void setPendingRequestCode(int requestCode);

        void onShowLanding();
    }

    /** Hears session events with the context they happened in. */
    public interface SessionListener {
        void onContextEvent(Context context);
    }

    /** Idle time (ms) after which the single account's (M1) session expires. */
    public static long sessionExpiredInterval = 3000000000L;

    private static UriHandler deepLinkHandler;
    private static UriHandler schemeHandler;
    private static QuickLinkHandler quickLinkHandler;
    private static AccountListener accountListener;
    private static SessionListener sessionListener;
    /**
     * Names stay for the life of the process; being a set, a name installed twice is kept once.
     */
    private static final Set<String> installedModules = new HashSet<>();

    private MEPUiHelper() {
    }

    /**
     * Each of these setters overwrites its static hook, so the last registration wins and null
     * clears it; nothing here checks the value.
     */
    public static void setDeepLinkHandler(UriHandler handler) {
        deepLinkHandler = handler;
    }

    public static void setSchemeHandler(UriHandler handler) {
        schemeHandler = handler;
    }

    public static void setQuickLinkHandler(QuickLinkHandler handler) {
        quickLinkHandler = handler;
    }

    public static void setAccountListener(AccountListener listener) {
        accountListener = listener;
    }

    public static void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    /** Installs the module for this run; an empty name is no module. */
    public static boolean installModule(String module) {
        if (TextUtils.isEmpty(module)) {
            return false;
        }
        // add returns false for a name already present, yet the method still returns true, so true
        // means the name is now in the set, not that it is new.
        installedModules.add(module);
        return true;
    }

    /** Opens the main window (the main screen); with no activity, from the app's context. */
    public static void showMEPWindow(Activity activity) {
        // With a null activity the application context is used, and SdkNavigator.launchMain then
        // adds FLAG_ACTIVITY_NEW_TASK.
        SdkNavigator.launchMain(activity != null ? activity : AppHelper.getContext());
    }

    /** The "switching account" bar over the activity, not shown yet. */
    public static Snackbar createSwitchingSnackbar(Activity activity) {
        // The bar is indefinite, so the caller must show it and later dismiss it.
        return NotificationUtils.createProgressSnackbar(activity);
    }

    /** The kept account a notification is for ("user_id" or "userId"; none: the current one); null when not kept. */
    public static Account getAccountFromIntent(Intent intent) {
        // The intent must not be null. "user_id" is tried first and "userId" only when it is
        // missing or empty, the same order NotificationUtils.isForCurrentAccount uses.
        String userId = intent.getStringExtra("user_id");
        if (TextUtils.isEmpty(userId)) {
            userId = intent.getStringExtra("userId");
        }
        if (TextUtils.isEmpty(userId)) {
            // With no core in SdkHolder there is no current domain to look up, so null is
            // returned.
            return SdkHolder.getSdk() == null ? null : AccountManager.getInstance().findAccount(SdkHolder.getSdk().getDomain());
        }
        // An id that no kept account has also gives null.
        return AccountManager.getInstance().getAccountById(userId);
    }

    /** The notification is for another account than the current one. */
    public static boolean isSwitchIntent(Intent intent) {
        // An intent that names no user, or one read while no current user is known, never counts
        // as a switch.
        return !NotificationUtils.isForCurrentAccount(intent);
    }

    /**
     * The expired session of an account, over owner: Log In opens the add-account page (registry
     * slot 23) for its domain, then to go on with the notification; both buttons are told to
     * the listener. Null without an owner.
     */
    public static AlertDialog showAccountTimeoutDialog(Activity owner, Account account, Intent notificationIntent,
            DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener onDismiss) {
        // account must also be non-null: its brand name builds the title and its domain goes into
        // the Log In intent.
        if (owner == null) {
            return null;
        }
        return showExpiredDialog(owner, AppHelper.formatResString(R.string.Brand_name_Session_expired,
                account.getBrandName()), (d, which) -> {
                    // The notification intent travels under "next_task_intent". The listener is
                    // called only after startActivity, with the same dialog and button.
                    Intent intent = new Intent(owner, ActivityRegistry.getActivityClass(23));
                    intent.putExtra("domain", account.getDomain());
                    intent.putExtra("next_task_intent", notificationIntent);
                    owner.startActivity(intent);
                    listener.onClick(d, which);
                }, listener, onDismiss);
    }

    /** The expired session (M1) for a notification, over owner: Log In and Dismiss go to the listener. */
    public static AlertDialog showTimeoutDialog(Activity owner, Intent notificationIntent,
            DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener onDismiss) {
        if (owner == null) {
            return null;
        }
        // Both buttons get the same listener, so the caller tells Log In from Dismiss by the which
        // argument (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE).
        return showExpiredDialog(owner, owner.getString(R.string.session_expired), listener, listener, onDismiss);
    }

    /** A session-expired dialog over owner, which cannot be cancelled: Log In and Dismiss. */
    private static AlertDialog showExpiredDialog(Activity owner, CharSequence title, DialogInterface.OnClickListener onLogIn,
            DialogInterface.OnClickListener onDismissClick, DialogInterface.OnDismissListener onDismiss) {
        // setCancelable(false) stops back presses and outside touches from closing the dialog, so
        // it closes only through one of its two buttons.
        AlertDialog dialog = new AlertDialogBuilder(owner)
                .setTitle(title)
                .setMessage(R.string.To_continue_please_log_in_again)
                .setPositiveButton(R.string.Log_In, onLogIn)
                .setNegativeButton(R.string.Dismiss, onDismissClick)
                .setOnDismissListener(onDismiss)
                .setCancelable(false)
                .show();
        // Set after show so that getOwnerActivity on the returned dialog gives owner.
        dialog.setOwnerActivity(owner);
        return dialog;
    }

    /** The linked session of the base domain has been idle for sessionExpiredInterval. */
    public static boolean isSessionExpired() {
        // The time is looked up for the delegate's base domain, which AccountManager.switchAccount
        // sets whenever it changes the current account.
        long time = MultiAccountManager.getSessionTime(ChatClientDelegateImpl.getInstance().getBaseDomain());
        // The session counts as expired only while logged in and with a positive recorded time;
        // zero or less never expires. The time is compared with SystemClock.elapsedRealtime, so it
        // is on that clock: with a time of 1000, expiry starts once elapsedRealtime reaches 1000 +
        // sessionExpiredInterval.
        return MEPSdk.isLoggedIn() && time > 0 && SystemClock.elapsedRealtime() >= time + sessionExpiredInterval;
    }
}
