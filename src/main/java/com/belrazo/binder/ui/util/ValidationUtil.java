/*
 * Forwards email validation to InputValidator, so both classes always give the same answer.
 */
package com.belrazo.binder.ui.util;

/** The sign-up screens' name for InputValidator. */
public final class ValidationUtil {
    private ValidationUtil() {
    }

    public static boolean isValidEmail(String email) {
        return InputValidator.isValidEmail(email);
    }
}
