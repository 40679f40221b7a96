package com.belrazo.binder.core.base;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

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
        if (progress == null && getActivity() != null) {
            progress = new Dialog(getActivity());
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress.setContentView(new ProgressBar(getActivity()));
            progress.setCancelable(false);
        }
        if (progress != null) {
            progress.show();
        }
    }

    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroyView() {
        hideProgress();
        progress = null;
        super.onDestroyView();
    }
}
