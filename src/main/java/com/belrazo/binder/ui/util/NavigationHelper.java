/*
 * Starts MainActivity for an account and, optionally, one of its chats. FLAG_ACTIVITY_CLEAR_TOP
 * brings an existing MainActivity forward and closes the activities above it.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.mepsdk.internal.landing.MainActivity;

public final class NavigationHelper {
    private NavigationHelper() {
    }

    /**
     * The main screen, showing the account of that id ("account_id") and, when one is given, its
     * chat ("chat_id"); extras (may be null) go along.
     */
    public static void showAccount(Activity activity, String accountId, String chatId, Bundle extras) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The ids are put after the extras, so they replace any "account_id" or "chat_id" keys in
        // extras. A null chatId is still stored as a null extra.
        intent.putExtra("account_id", accountId);
        intent.putExtra("chat_id", chatId);
        activity.startActivity(intent);
    }
}
