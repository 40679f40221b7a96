/*
 * Reads the enable_phone_login boolean resource through the app context on every call; nothing is
 * cached.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.mepwl.R;

/** The app's login settings. */
final class LoginSettings {
    private LoginSettings() {
    }

    /** Whether the app lets a domain that signs in by phone first log in with a phone number. */
    static boolean isPhoneLoginEnabled() {
        return AppHelper.getContext().getResources().getBoolean(R.bool.enable_phone_login);
    }
}
