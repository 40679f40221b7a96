/*
 * Static reads over the AccountManager store, plus a pass-through to ClientSession for opening a
 * chat.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.common.ApiCallback;

/** The app's accounts and chats, as the SDK sees them. */
public final class SdkManager {
    private SdkManager() {
    }

    /** Whether a kept account is logged in. */
    public static boolean hasLoggedInAccount() {
        // Walks the live account list; an empty store gives false.
        for (Account account : AccountManager.getInstance().getAccounts()) {
            if (account.getState() == Account.State.LOGGED_IN) {
                return true;
            }
        }
        return false;
    }

    /** See ClientSession.openChat. */
    public static void openChat(String chatId, long sequence, ApiCallback<Void> callback) {
        ClientSession.openChat(chatId, sequence, callback);
    }
}
