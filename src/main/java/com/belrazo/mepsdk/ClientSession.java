/*
 * Static session calls for the SDK: login state and logout through ChatClientInternal, switching
 * the configured domain, and opening a chat screen. openChat sends OPEN_CHAT through CoreRequest.
 * On success it starts the chat activity for the reply's binder_id from the application context
 * and then reports completion; on error it logs and passes the error on.
 */
package com.belrazo.mepsdk;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.core.CoreRequest;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.config.AppConfig;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

/** The signed-in session of the configured SDK core. */
public final class ClientSession {
    private static final String TAG = "ClientSession";

    private ClientSession() {
    }

    public static boolean isLoggedIn() {
        return ChatClientInternal.isLinked();
    }

    /** Ends the session (see ChatClientInternal.unlink). */
    public static void logout(ApiCallback<Void> callback) {
        ChatClientInternal.unlink(callback);
    }

    /** Sets the SDK up for the domain: its core becomes the configured one, signed out if new. */
    public static void switchDomain(String domain, AppConfig config) {
        Log.i(TAG, "switchDomain: {}", domain);
        // The core is configured before the delegate's base domain is set, so both use the same
        // domain.
        SdkClient.configure(domain, config);
        ChatClientDelegateImpl.getInstance().setBaseDomain(domain);
    }

    /**
     * Opens the chat that chat names (a chat id, or a chat link's token) at the feed sequence (0:
     * the latest). callback may be null.
     */
    public static void openChat(String chat, long sequence, ApiCallback<Void> callback) {
        // The chat string goes as the trailing "chat" parameter, and the domain argument is null.
        CoreRequest.send(null, "OPEN_CHAT", null, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject data) {
                Context context = AppHelper.getContext();
                // Only the reply's binder_id is used; the chat screen gets it wrapped in a
                // UserBinderVO.
                UserBinderVO vo = UserBinderVO.from(new UserBinder(data.getString("binder_id")));
                Intent intent = OpenChat.ChatActivity.createIntent(context, vo, "");
                intent.putExtra("feed_sequence", sequence);
                // NEW_TASK is needed because the application context is not an Activity.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                if (callback != null) {
                    // Completion is reported right after startActivity is called, not once the
                    // chat screen is showing.
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // The failure is logged with the requested chat even when callback is null.
                Log.w(TAG, "openChat: {} failed, {} {}", chat, errorCode, message);
                if (callback != null) {
                    // The code and message are passed on as the core gave them.
                    callback.onError(errorCode, message);
                }
            }
        }, "chat", chat);
    }
}
