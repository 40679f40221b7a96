/*
 * Shared screen helpers: a connectivity check, a mode check forwarded to AppUtils, two fixed error
 * alerts through MXAlertDialog, and a connection gate. checkCanProceed calls isNetworkAvailable
 * first and builds its Retry dialog only when there is no connection. Callers go ahead on true and
 * on false leave the next step to the dialog.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.mepwl.R;

/** Checks and dialogs that many screens share. */
public final class UIHelper {
    private UIHelper() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network. A network that is still
        // connecting is not counted as available.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** M0: the multi-account mode (see AppUtils.isM0). */
    public static boolean isM0Case(Context context) {
        return AppUtils.isM0(context);
    }

    /** A general error alert; onDone runs when it is closed. */
    public static void showErrorDialog(Activity activity, Runnable onDone) {
        // Title and message are fixed strings, and the single OK button closes the alert, after
        // which onDone runs.
        MXAlertDialog.showAlert(activity, activity.getString(R.string.Something_went_wrong),
                activity.getString(R.string.Please_try_again_later), R.string.OK, onDone);
    }

    /** The no-connection alert; onDone runs when it is closed. */
    public static void showNetworkErrorDialog(Activity activity, Runnable onDone) {
        MXAlertDialog.showAlert(activity, activity.getString(R.string.No_Internet_Connection),
                activity.getString(R.string.Please_check_your_network_connection_and_try_again), R.string.OK, onDone);
    }

    /**
     * True when there is a connection. Otherwise the no-connection dialog offers Retry, which runs
     * retry, and this returns false.
     */
    public static boolean checkCanProceed(Context context, Runnable retry) {
        if (isNetworkAvailable(context)) {
            return true;
        }
        new AlertDialogBuilder(context)
                .setTitle(R.string.No_Internet_Connection)
                .setMessage(R.string.Please_check_your_network_connection_and_try_again)
                .setPositiveButton(R.string.Retry, (dialog, which) -> retry.run())
                .setNegativeButton(R.string.Cancel, null)
                .show();
        return false;
    }

    public static void hideKeyboard(Activity activity, View view) {
        // The keyboard is hidden through SystemUtil, which uses the activity's focused view or,
        // without one, its window.
        SystemUtil.hideKeyboard(activity);
    }
}
