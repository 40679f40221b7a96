/*
 * Static checks about the running app: which process this is, whether multi-account mode is on,
 * whether SDK init or setup must be skipped, and whether an activity is gone. isInitDisabled
 * relies on isRemoteService, and isSetupDisabled relies on the stored base domain.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.belrazo.binder.common.feature.FeatureConfig;
import com.belrazo.mepwl.R;

import java.util.List;

public final class AppUtils {
    private AppUtils() {
    }

    /** Whether this process is one of the app's service processes ("package:name"), not its main one. */
    public static boolean isRemoteService(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // When the system gives no list, the process is treated as the main one.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // The entry for this pid decides, because its process name equals the package name
            // only in the main process.
            if (info.pid == Process.myPid()) {
                return !context.getPackageName().equals(info.processName);
            }
        }
        // When no entry matches this pid, the process also counts as the main one.
        return false;
    }

    /** Multi-account mode (M0): several accounts side by side; R.bool.enable_multi_account. */
    public static boolean isM0(Context context) {
        // The context is not used; the answer comes from FeatureConfig.
        return FeatureConfig.getInstance().isEnabled(R.bool.enable_multi_account);
    }

    /** The SDK is not initialized in the app's service processes. */
    public static boolean isInitDisabled(Context context) {
        return isRemoteService(context);
    }

    /** The SDK cannot be set up without a base domain (stored, or the app's moxo_base_domain). */
    public static boolean isSetupDisabled(Context context) {
        // PrefHelper is given the resource string as the default, and the result is cast to
        // String, so a null or empty value disables setup.
        return TextUtils.isEmpty((String) PrefHelper.get(context, "key_pref_app_base_domain",
                context.getString(R.string.moxo_base_domain)));
    }

    /** A null activity counts as finishing, as does a destroyed one. */
    public static boolean isFinishing(Activity activity) {
        // The checks run in order, so a null activity is never dereferenced.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
