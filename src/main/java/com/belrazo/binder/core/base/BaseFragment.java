/*
 * Fragment base that lazily builds a non-cancelable progress dialog, passes permission results on
 * to its PermissionHelper, shows dialogs through its fragment manager, and closes CommonDialogs on
 * either button. The progress dialog belongs to the view: onDestroyView dismisses it and drops the
 * reference, so the next view builds a new one against the current activity.
 */
package com.belrazo.binder.core.base;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.permission.PermissionHelper;

/**
 * Base of the app's fragments: a progress dialog, and runtime permissions that are asked through
 * this fragment, so their results come back to mPermissionHelper here.
 */
public class BaseFragment extends Fragment {
    protected final PermissionHelper mPermissionHelper = new PermissionHelper(this);
    protected View mRootView;
    private Dialog progress;

    public void showProgress() {
        // Built at most once per view, and only when attached; with no activity nothing is built,
        // progress stays null and the call does nothing.
        if (progress == null && getActivity() != null) {
            progress = new Dialog(getActivity());
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress.setContentView(new ProgressBar(getActivity()));
            // Not cancelable, so back or an outside tap can't close it; within this class only
            // hideProgress and onDestroyView dismiss it.
            progress.setCancelable(false);
        }
        if (progress != null) {
            // Repeated calls show the same dialog again, so they do not stack dialogs.
            progress.show();
        }
    }

    public void hideProgress() {
        // Does nothing when no dialog was built yet, so it may be called before any showProgress.
        if (progress != null) {
            progress.dismiss();
        }
    }

    /** Back pressed in the host: true when this fragment handled it. */
    public boolean handleBack() {
        return false;
    }

    /** Shows the dialog under the tag, in this fragment's fragment manager. */
    public void showDialog(DialogFragment dialog, String tag) {
        // Uses the manager this fragment itself is in, not its child fragment manager.
        dialog.show(getFragmentManager(), tag);
    }

    /** A CommonDialog's button: closes the dialog; subclasses act on the dialog's tag. */
    public void onClickPositive(CommonDialog dialog) {
        // dismissAllowingStateLoss closes the dialog even after the host saved its state, where
        // dismiss would throw IllegalStateException.
        dialog.dismissAllowingStateLoss();
    }

    public void onClickNegative(CommonDialog dialog) {
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroyView() {
        // Dismissed and forgotten before the view goes, so the dialog does not outlive its window;
        // a later view builds a fresh one.
        hideProgress();
        progress = null;
        super.onDestroyView();
    }
}
