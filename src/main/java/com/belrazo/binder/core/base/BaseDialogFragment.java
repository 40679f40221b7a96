/*
 * Base DialogFragment that also defines OnButtonClickListener, the two-button contract for
 * CommonDialog; BaseFragment has matching onClickPositive and onClickNegative methods.
 */
package com.belrazo.binder.core.base;

import android.support.v4.app.DialogFragment;

import com.belrazo.binder.ui.common.CommonDialog;

/** Base of the app's dialog fragments. */
public class BaseDialogFragment extends DialogFragment {
    /** Hears the buttons of a CommonDialog. */
    public interface OnButtonClickListener {
        void onClickPositive(CommonDialog dialog);

        void onClickNegative(CommonDialog dialog);
    }
}
