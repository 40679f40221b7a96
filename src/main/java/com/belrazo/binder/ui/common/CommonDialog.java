/*
 * Builds an alert dialog from the fragment's arguments. The nested Builder gathers the title,
 * message and button texts into a Bundle and keeps the click listeners apart from it. create()
 * sets the Bundle as the arguments and hands the listeners to the fragment directly.
 * onCreateDialog() then adds a button only when the Bundle holds its key, and each click goes to
 * its listener when one was given.
 */
package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.core.base.BaseDialogFragment;

/** A dialog fragment with a title, a message and up to two buttons, whose clicks go to listeners. */
public class CommonDialog extends BaseDialogFragment {
    /**
     * Set only by Builder.create() and not kept in the arguments, so a CommonDialog made any other
     * way has no listeners.
     */
    private OnButtonClickListener positiveListener;
    private OnButtonClickListener negativeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(args.getCharSequence("title"));
        builder.setMessage(args.getCharSequence("message"));
        // A button with no text key is left out, so a dialog built without setNegativeButton()
        // shows only a positive button.
        if (args.containsKey("positive")) {
            builder.setPositiveButton(args.getCharSequence("positive"), (d, w) -> {
                if (positiveListener != null) {
                    positiveListener.onClickPositive(this);
                }
            });
        }
        if (args.containsKey("negative")) {
            builder.setNegativeButton(args.getCharSequence("negative"), (d, w) -> {
                if (negativeListener != null) {
                    negativeListener.onClickNegative(this);
                }
            });
        }
        return builder.create();
    }

    public static class Builder {
        private final Context context;
        private final Bundle args = new Bundle();
        private OnButtonClickListener positiveListener;
        private OnButtonClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public void setTitle(int resId) {
            args.putCharSequence("title", context.getText(resId));
        }

        public void setMessage(int resId) {
            args.putCharSequence("message", context.getText(resId));
        }

        public void setPositiveButton(CharSequence text, OnButtonClickListener listener) {
            args.putCharSequence("positive", text);
            // Calling it again replaces both the text and the listener.
            positiveListener = listener;
        }

        public void setNegativeButton(int resId, OnButtonClickListener listener) {
            args.putCharSequence("negative", context.getText(resId));
            negativeListener = listener;
        }

        public CommonDialog create() {
            CommonDialog dialog = new CommonDialog();
            dialog.setArguments(args);
            dialog.positiveListener = positiveListener;
            dialog.negativeListener = negativeListener;
            return dialog;
        }
    }
}
