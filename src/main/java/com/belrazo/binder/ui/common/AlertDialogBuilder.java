/*
 * Wraps the AppCompat AlertDialog builder; CommonDialog builds its dialogs with it.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/** The app's alert dialogs. */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
