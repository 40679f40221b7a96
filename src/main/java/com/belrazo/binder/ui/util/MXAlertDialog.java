/*
 * Shows an alert from any context by starting itself as an activity with NEW_TASK. The static show
 * methods put the title, message and button ids in the intent and park the callbacks in static
 * fields; onCreate then moves those callbacks into the instance and builds the dialog. Each start
 * overwrites callbacks not yet picked up, so the last show before an onCreate decides them. Each
 * button finishes the activity first and then reports, and the dialog cannot be cancelled.
 */
package com.belrazo.binder.ui.util;

import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.common.framework.R;

/**
 * An alert that any context can show, an application context too: a screen of its own that
 * shows the message with OK (or the given buttons), and closes on a button.
 */
public class MXAlertDialog extends AppCompatActivity {
    /**
     * A hand-over slot that start fills and the next onCreate empties.
     */
    private static Runnable pendingOnOk;
    private static OnAlertClickListener pendingListener;
    /**
     * This instance's own callbacks, which later shows cannot replace.
     */
    private Runnable onOk;
    private OnAlertClickListener listener;

    /** Which button of a confirm closed it. */
    public interface OnAlertClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    /** Which button of a confirm dialog closed it. */
    public interface Callback {
        void onPositive();

        void onNegative();
    }

    /** onOk (may be null) runs when OK closes the alert. */
    public static void showAlert(Context context, String message, Runnable onOk) {
        // Shows no title, an OK button and no second button.
        showAlert(context, null, message, R.string.OK, onOk);
    }

    /** An alert with a title (may be null) and one button; onOk (may be null) runs when it closes the alert. */
    public static void showAlert(Context context, String title, String message, int buttonResId, Runnable onOk) {
        // A negative id of 0 means no second button, which onCreate tests for.
        start(context, title, message, buttonResId, 0, onOk, null);
    }

    /** A question with two buttons; the listener hears which one closed it. */
    public static void showConfirm(Context context, String title, String message, int positiveResId,
            int negativeResId, OnAlertClickListener listener) {
        // A confirm has no onOk; the listener receives both answers.
        start(context, title, message, positiveResId, negativeResId, null, listener);
    }

    /** showConfirm with a Callback. */
    public static void showConfirmDialog(Context context, String title, String message, int positiveResId,
            int negativeResId, Callback callback) {
        // Adapts Callback to OnAlertClickListener. The callback must not be null, because it is
        // called without a check.
        showConfirm(context, title, message, positiveResId, negativeResId, new OnAlertClickListener() {
            @Override
            public void onPositiveClick() {
                callback.onPositive();
            }

            @Override
            public void onNegativeClick() {
                callback.onNegative();
            }
        });
    }

    private static void start(Context context, String title, String message, int positiveResId, int negativeResId,
            Runnable onOk, OnAlertClickListener listener) {
        // Set before startActivity, so they are in place when onCreate reads them.
        pendingOnOk = onOk;
        pendingListener = listener;
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        // Passed as resource ids, which the builder resolves in onCreate.
        intent.putExtra("positive", positiveResId);
        intent.putExtra("negative", negativeResId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken and cleared at once, so a later alert cannot reuse them.
        onOk = pendingOnOk;
        listener = pendingListener;
        pendingOnOk = null;
        pendingListener = null;
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(getIntent().getStringExtra("title"))
                .setMessage(getIntent().getStringExtra("message"))
                .setCancelable(false)
                .setPositiveButton(getIntent().getIntExtra("positive", R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When both onOk and the listener are set, both run after finish, onOk
                        // first.
                        finish();
                        if (onOk != null) {
                            onOk.run();
                        }
                        if (listener != null) {
                            listener.onPositiveClick();
                        }
                    }
                });
        int negativeResId = getIntent().getIntExtra("negative", 0);
        // A value of 0, which is also the default when the extra is absent, leaves the alert with
        // one button.
        if (negativeResId != 0) {
            builder.setNegativeButton(negativeResId, (dialog, which) -> {
                finish();
                if (listener != null) {
                    listener.onNegativeClick();
                }
            });
        }
        builder.show();
    }
}
