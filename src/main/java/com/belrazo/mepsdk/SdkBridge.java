/*
 * Glue code that the app's link and share screens call into. It sets up activity tracking and a
 * logout handler once, relaunches the main screen, and shows two dialogs about switching accounts.
 * initialize must run before getLogoutHandler returns anything, because the handler is only
 * created there. The handler logs out through ClientSession and then reopens the link, so a link
 * meant for another account is handled again once the session has ended. The dialogs only report
 * the user's choice through listeners; switching or logging in is left to those listeners and to
 * the login page.
 */
package com.belrazo.mepsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

/** What the app's link and share screens ask of the SDK beyond a session. */
public final class SdkBridge {
    private static final String TAG = "SdkBridge";

    /** Logs out for a link that needs another account. */
    public interface LogoutHandler {
        void logout(Uri uri);
    }

    /** The answer to the offer to switch to another account. */
    public interface SwitchAccountListener {
        void onConfirm(Account account);

        void onCancel();
    }

    private static LogoutHandler logoutHandler;

    private SdkBridge() {
    }

    /**
     * Tracks the app's activities, and sets the logout handler: it ends the session, then opens
     * the link again.
     */
    public static void initialize() {
        // The tracker is initialised on every call, but the logout handler below only on the
        // first.
        ActivityTracker.getInstance().init((Application) AppHelper.getContext().getApplicationContext());
        if (logoutHandler == null) {
            // Created only while none exists, so later calls keep the first handler.
            logoutHandler = uri -> ClientSession.logout(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Context context = AppHelper.getContext();
                    // The link is reopened as ACTION_VIEW limited to this app's package, so only
                    // this app can take it. NEW_TASK is needed because the start comes from the
                    // application context, not an activity.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // On failure the link is only logged, not reopened.
                    Log.w(TAG, "logout for {} failed, {} {}", uri, errorCode, errorMessage);
                }
            });
        }
    }

    public static LogoutHandler getLogoutHandler() {
        return logoutHandler;
    }

    /** Starts the app over at its main screen, as a new task; clearTask drops the screens below. */
    public static void relaunch(Activity activity, boolean animate, boolean clearTask) {
        // NEW_TASK is always added; when asked, CLEAR_TASK also finishes every activity of the
        // task before MainActivity starts.
        Intent intent = new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (clearTask ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
        activity.startActivity(intent);
        if (!animate) {
            // Must follow startActivity directly; zero for both resources turns the transition
            // off.
            activity.overridePendingTransition(0, 0);
        }
    }

    /** Offers to switch to the account (of a link's domain). */
    public static void confirmSwitchAccount(Activity activity, Account account, SwitchAccountListener listener) {
        // The listener hears onConfirm with the account or onCancel, and must perform the switch
        // itself.
        MXAlertDialog.showConfirm(activity, activity.getString(R.string.Switch_Account),
                activity.getString(R.string.This_link_is_for_s_Switch_to_that_account, account.getDomain()),
                R.string.Switch, R.string.Cancel, new MXAlertDialog.OnAlertClickListener() {
                    @Override
                    public void onPositiveClick() {
                        listener.onConfirm(account);
                    }

                    @Override
                    public void onNegativeClick() {
                        listener.onCancel();
                    }
                });
    }

    /**
     * The account's session has expired: Log In opens the login page, which runs intent after
     * login; Dismiss closes. onDismiss hears either.
     */
    public static void showSwitchAccountError(Activity activity, Account account, Intent intent,
            DialogInterface.OnDismissListener onDismiss) {
        new AlertDialogBuilder(activity)
                .setTitle(R.string.Session_Expired)
                .setMessage(activity.getString(R.string.Your_session_for_s_has_expired, account.getDomain()))
                .setPositiveButton(R.string.Log_In, (dialog, which) ->
                        activity.startActivity(OnBoardingActivity.createLoginPageIntent(activity, intent)))
                .setNegativeButton(R.string.Dismiss, null)
                .setOnDismissListener(onDismiss)
                .show();
    }
}
