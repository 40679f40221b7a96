/*
 * The app-facing static entry point, and init must run before the rest. init initializes the chat
 * client and activity trackers, creates the client, and registers a logout hook once per process.
 * That hook clears the stored logged-in flag and tells the client's listeners. The other calls
 * forward to the session, core, account and meet layers, and core failures go through fail, which
 * turns server codes into SDK codes and messages before calling back.
 */
package com.belrazo.mepsdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.common.registry.SdkRegistry;
import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.meet.MeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.binder.ui.util.PreferenceUtil;
import com.belrazo.core.CoreManager;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.util.ActivityMonitor;
import com.belrazo.mepwl.config.AppConfig;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import lib.shared.log.LogLevel;

/** The SDK's static API. Callbacks hear SDK error codes (ErrorCode); a null callback is allowed. */
public final class MEPSdk {
    /**
     * Null until init runs. getClient, isSessionExpiredHandled, the logout hook and localUnlink
     * all read it.
     */
    private static MEPClientImpl client;
    /**
     * Stops a second init from registering another logout hook. The hook reads client each time it
     * runs, so it always reaches the newest client.
     */
    private static boolean logoutListenerRegistered;

    private MEPSdk() {
    }

    public static void setLogLevel(LogLevel level) {
        // Log is given the level's priority value.
        Log.setLevel(level.priority);
    }

    /**
     * Initializes the SDK in the application and makes its client; the client's listeners hear
     * each logout from then on, after which nobody is logged in to the app. Activities are tracked
     * (top activity, session time) from here.
     */
    public static void init(Context context) {
        // Only the application is used from here on, so an Activity passed in is not held by the
        // SDK.
        Application app = (Application) context.getApplicationContext();
        ChatClientInternal.initialize(app);
        ActivityTracker.getInstance().init(app);
        ActivityMonitor.getInstance().init(app);
        // A new client is made on every init, so listeners added to an earlier client stop hearing
        // logouts.
        client = new MEPClientImpl();
        if (!logoutListenerRegistered) {
            logoutListenerRegistered = true;
            SdkRegistry.register(() -> {
                // The logged-in flag is set to false before the listeners run, so they already see
                // the user as logged out.
                PreferenceUtil.put(AppHelper.getContext(), AppHelper.getInstance().getLoggedInKey(), false);
                client.notifyUserLoggedOut();
            });
        }
    }

    /** Sets the SDK up for the base domain: its core becomes the configured one. */
    public static void setup(String baseDomain, AppConfig config) {
        ClientSession.switchDomain(baseDomain, config);
    }

    public static MEPClientImpl getClient() {
        return client;
    }

    /** Completes when the SDK core is set up for a domain; otherwise the server cannot be reached. */
    public static void checkReady(ApiCallback<Void> callback) {
        // The check runs synchronously, and the callback is called before checkReady returns.
        if (CoreManager.getInstance().isReady()) {
            callback.onCompleted(null);
        } else {
            // 3000 is treated as a server code, so the caller hears whatever SDK code and message
            // ErrorCodeUtils gives for it.
            fail(callback, 3000);
        }
    }

    /**
     * Ends the timed-out session on this device only (see ChatClientInternal.localUnlink) and marks
     * the current account timed out; then the client's listeners hear onUserLoggedOut.
     */
    public static void localUnlink(final ApiCallback<Void> callback) {
        // The account is looked up by the configured core's domain before unlinking. If none is
        // found, no account is marked.
        final Account current = AccountManager.getInstance().findAccount(SdkHolder.getSdk().getDomain());
        ChatClientInternal.localUnlink(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (current != null) {
                    AccountManager.getInstance().setSessionTimedOut(current, true);
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
                // Listeners hear the logout only on success, and after the caller's callback.
                client.notifyUserLoggedOut();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    // The error code goes to the caller as it came, without fail's conversion, and
                    // no account is marked.
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /** The app handles an expired session itself: the client has a timeout listener. */
    public static boolean isSessionExpiredHandled() {
        // This is false as long as getTimeoutListener returns null.
        return client.getTimeoutListener() != null;
    }

    /** Whether a user is linked (an SDK session). */
    public static boolean isLoggedIn() {
        return ChatClientInternal.isLinked();
    }

    /**
     * A push notification's payload: its text extras by key ("chat_id", "feed_sequence", "user_id",
     * "action_loc_key" ...). An intent without extras is no push.
     */
    public static void parseRemoteNotification(Intent intent, ApiCallback<Map<String, String>> callback) {
        // Only String extras enter the map; values of other types are left out, so a numeric
        // feed_sequence extra would be missing.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            callback.onError(ErrorCode.MEPInvalidParamsError.getCode(), "not a push notification");
            return;
        }
        Map<String, String> payload = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                payload.put(key, (String) value);
            }
        }
        // Extras with no String values still complete, with an empty map.
        callback.onCompleted(payload);
    }

    /** Opens the chat at the feed sequence (0: the latest); an unknown chat is MEPObjectNotFoundError. */
    public static void openChatById(String chatId, long sequence, final ApiCallback<Void> callback) {
        ClientSession.openChat(chatId, sequence, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // errorCode is converted by fail as a server code, and the core's message is
                // replaced by the SDK message for the converted code.
                fail(callback, errorCode);
            }
        });
    }

    /** Joins the meet as the linked user, with audio, and opens the meet screen. */
    public static void joinMeet(String meetId, final ApiCallback<Void> callback) {
        MeetManager.getInstance().joinMeet(meetId, new MeetManager.JoinCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                // The meet status is reset with both flags false whether the join fails or
                // succeeds.
                MeetManager.getInstance().updateMeetStatus(false, false);
                fail(callback, errorCode);
            }

            @Override
            public void onJoined(String sessionKey) {
                MeetManager.getInstance().updateMeetStatus(false, false);
                // Media starts with true then false after the status reset. The meet screen is
                // started from the application context, which is why NEW_TASK is added.
                MeetManager.getInstance().startMeetMedia(true, false);
                Context context = AppHelper.getContext();
                context.startActivity(new Intent(context, MeetActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onAuthentication(MeetManager.AuthInfo authentication) {
            }
        }, null);
    }

    /**
     * serverCode passes through ErrorCodeUtils twice: first to an SDK code, then that code to its
     * message. With a null callback the conversion still runs, but nobody hears the result.
     */
    private static void fail(ApiCallback<Void> callback, int serverCode) {
        int code = ErrorCodeUtils.convertToSDKErrorCode(serverCode);
        if (callback != null) {
            callback.onError(code, ErrorCodeUtils.convertToSDKErrorMessage(code));
        }
    }
}
