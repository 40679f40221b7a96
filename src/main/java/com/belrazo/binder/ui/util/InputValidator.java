/*
 * Validates an email: null or empty fails, and otherwise Patterns.EMAIL_ADDRESS must match the
 * whole string.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;
import android.util.Patterns;

/** Checks of what a user typed. */
public final class InputValidator {
    private InputValidator() {
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
