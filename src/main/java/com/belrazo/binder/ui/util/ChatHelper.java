/*
 * Sends the user to a chat through the SDK: the main screen when no chat id is given, and
 * ClientSession.openChat otherwise.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.text.TextUtils;

import com.belrazo.mepsdk.ClientSession;
import com.belrazo.mepsdk.SdkNavigator;
import com.belrazo.sdk.common.ApiCallback;

/** Opens chats. */
public final class ChatHelper {
    private ChatHelper() {
    }

    /**
     * Opens the chat at the feed sequence (null: the latest); with no chat id, the chat list (the
     * main screen). callback may be null.
     */
    public static void startChat(Activity activity, String chatId, Long sequence, ApiCallback<Void> callback) {
        // Null and empty ids both take this branch, and the callback is then never called.
        if (TextUtils.isEmpty(chatId)) {
            SdkNavigator.launchMain(activity);
        } else {
            // A null sequence is sent as 0L, and the callback is passed on as given, null
            // included.
            ClientSession.openChat(chatId, sequence != null ? sequence : 0L, callback);
        }
    }
}
