/*
 * Clears per-account data on the device. clear drops the pending action of any saved account, and
 * also resets the session state when that account is the signed-in one. clearCurrent does only the
 * session reset.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.session.SessionState;

/** Clears what the app keeps on the device for an account: its pending action and session state. */
public final class AccountDataHelper {
    private AccountDataHelper() {
    }

    /** The account of that user id; the session state only when it is the current account's. */
    public static void clear(String userId) {
        Account account = AccountManager.getInstance().getAccountById(userId);
        // An unknown user id does nothing, not even the session reset.
        if (account != null) {
            account.setPendingAction(null);
            if (account.isMyself()) {
                clearCurrent();
            }
        }
    }

    /** The signed-in session's state. */
    public static void clearCurrent() {
        // Uses the app context, so it can run without any activity.
        SessionState.resetForLoggedOut(AppHelper.getContext());
    }
}
