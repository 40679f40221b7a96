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
 * shows the message with OK, and closes on OK.
 */
public class MXAlertDialog extends AppCompatActivity {
    private static Runnable pendingOnOk;
    private Runnable onOk;

    /** onOk (may be null) runs when OK closes the alert. */
    public static void showAlert(Context context, String message, Runnable onOk) {
        pendingOnOk = onOk;
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.putExtra("message", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onOk = pendingOnOk;
        pendingOnOk = null;
        new AlertDialogBuilder(this)
                .setMessage(getIntent().getStringExtra("message"))
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                })
                .show();
    }
}
