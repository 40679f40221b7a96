/*
 * Reads notification intents against the account store. The user named in the intent is compared
 * with the current account, which is the kept account whose domain matches the core in SdkHolder.
 * When they differ, switchToAccountIfNeeded asks the user before handing an account back through
 * AccountSelectCallback, and MEPUiHelper builds its notification checks on these helpers. The
 * remaining methods are small UI and push helpers that share no state.
 */
package com.belrazo.mepsdk;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.WindowManager;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.core.push.PushHandler;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.isdk.SdkClient;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.R;

/**
 * Helpers for notification taps. A notification names its account's user in "user_id" (a push)
 * or "userId" (accept to join); none means the current account.
 */
public final class NotificationUtils {
    private NotificationUtils() {
    }

    /** The answer to switchToAccountIfNeeded. */
    public interface AccountSelectCallback {
        void onSelected(Account account);

        void onCancel();
    }

    /** A scheduled meet's binder, not a one-to-one call's. */
    public static boolean isMeet(Binder binder) {
        // Builds a UserBinder from the binder's object id only to ask isUCMeet, and returns the
        // opposite.
        return !new UserBinder(binder.getObjectId()).isUCMeet();
    }

    /** The notification is for the current account, or names no user, or no current user is known. */
    public static boolean isForCurrentAccount(Intent notificationIntent) {
        String userId = notificationIntent.getStringExtra("user_id");
        if (TextUtils.isEmpty(userId)) {
            userId = notificationIntent.getStringExtra("userId");
        }
        Account current = getCurrentAccount();
        SdkClient sdk = SdkHolder.getSdk();
        // The current id comes from the kept current account, else from the core's user object id,
        // else it is null. Example: intent "u2" against current "u1" gives false; an empty intent
        // id or no current id gives true.
        String currentId = current != null ? current.getId() : sdk != null ? sdk.getUserObjectId() : null;
        return TextUtils.isEmpty(userId) || TextUtils.isEmpty(currentId) || userId.equals(currentId);
    }

    /** The current account's session timed out (see AccountManager.setSessionTimedOut). */
    public static boolean isSessionTimeout(Intent notificationIntent) {
        Account current = getCurrentAccount();
        // The flag is read for the current account, not for the user the intent names; with no
        // current account the answer is false.
        return current != null && AccountManager.getInstance().isSessionTimedOut(current);
    }

    /** The "switching account" bar over the activity, not shown yet. */
    public static Snackbar createProgressSnackbar(Activity activity) {
        // Indefinite, so it stays until dismissed; the caller decides when to show it.
        return Snackbar.make(activity.findViewById(android.R.id.content), R.string.Switching_account,
                Snackbar.LENGTH_INDEFINITE);
    }

    /** A translucent status bar, or the theme's own. */
    public static void applyStatusBarStyle(Activity activity, boolean translucent) {
        if (translucent) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** The current account is selected at once; for another, the user is asked to switch to it. */
    public static void switchToAccountIfNeeded(Activity activity, Account account, AccountSelectCallback callback) {
        // The comparison is by identity: only the very object the store holds as current skips the
        // dialog, while an equal copy is still asked about. A null account with no current account
        // is selected at once.
        if (account == getCurrentAccount()) {
            callback.onSelected(account);
            return;
        }
        // Not cancellable, so exactly one of onSelected or onCancel is heard, and only after a
        // button is pressed.
        new AlertDialogBuilder(activity)
                .setTitle(R.string.Switch_Account)
                .setMessage(activity.getString(R.string.This_notification_is_for_s_Switch_to_that_account, account.getDomain()))
                .setPositiveButton(R.string.Switch, (dialog, which) -> callback.onSelected(account))
                .setNegativeButton(R.string.Cancel, (dialog, which) -> callback.onCancel())
                .setCancelable(false)
                .show();
    }

    public static PushHandler getPushHandler() {
        // A new handler on the application context on every call; nothing is cached.
        return new PushHandler(AppHelper.getContext());
    }

    /** The kept account whose core is the configured one; null when none is kept. */
    private static Account getCurrentAccount() {
        SdkClient sdk = SdkHolder.getSdk();
        // Also null when a core is set but no kept account has its domain.
        return sdk == null ? null : AccountManager.getInstance().findAccount(sdk.getDomain());
    }
}
