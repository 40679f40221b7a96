/*
 * Reads the persisted logged-in flag from preferences under the key AppHelper supplies, with false
 * as the default.
 */
package auth.login.check;

import android.content.Context;

import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.util.PreferenceUtil;

/**
 * The app's persisted logged-in flag. It can stay true while the SDK session is gone, e.g. after
 * a session timeout unlinked it locally.
 */
public final class LoginChecker {
    private LoginChecker() {
    }

    public static boolean isLoggedIn(Context context) {
        // Boolean.TRUE.equals turns a null or non-Boolean stored value into false instead of
        // failing on unboxing.
        return Boolean.TRUE.equals(PreferenceUtil.get(context, AppHelper.getInstance().getLoggedInKey(), false));
    }
}
