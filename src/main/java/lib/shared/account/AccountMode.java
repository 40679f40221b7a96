/*
 * Answers whether the app runs in multi-account mode by asking AppUtils.isM0 on each call.
 */
package lib.shared.account;

import android.content.Context;

import com.belrazo.binder.ui.util.AppUtils;

/** The app's account mode: several accounts side by side (multi-account, M0) or one (M1). */
public final class AccountMode {
    private AccountMode() {
    }

    public static boolean isMultiAccount(Context context) {
        return AppUtils.isM0(context);
    }
}
