/*
 * Immutable value for one password-policy rule. matches counts the qualifying characters of a
 * password and compares the total with count.
 */
package com.belrazo.binder.ui.vo;

/**
 * One rule of a domain's password policy: at least count characters of a kind ("character" counts
 * all, "lowercase", "uppercase", "digit", or "special" from specialCharacters).
 */
public class PasswordRule {
    private final String type;
    private final int count;
    private final String specialCharacters;

    public PasswordRule(String type, int count) {
        // No special characters are given, so a "special" rule built this way never counts any
        // character.
        this(type, count, null);
    }

    public PasswordRule(String type, int count, String specialCharacters) {
        this.type = type;
        this.count = count;
        this.specialCharacters = specialCharacters;
    }

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public String getSpecialCharacters() {
        return specialCharacters;
    }

    /** Whether the password has at least count characters of this rule's kind. */
    public boolean matches(String password) {
        if (password == null) {
            // A null password passes only rules that require zero or fewer characters.
            return count <= 0;
        }
        if ("character".equals(type)) {
            // length counts UTF-16 chars, so a character outside the Basic Multilingual Plane
            // counts as two.
            return password.length() >= count;
        }
        int n = 0;
        for (char ch : password.toCharArray()) {
            // The type is compared for every character. An unknown type adds nothing, so it passes
            // only when count is 0 or less.
            switch (type) {
                case "lowercase":
                    n += Character.isLowerCase(ch) ? 1 : 0;
                    break;
                case "uppercase":
                    n += Character.isUpperCase(ch) ? 1 : 0;
                    break;
                case "digit":
                    n += Character.isDigit(ch) ? 1 : 0;
                    break;
                case "special":
                    // For example, specialCharacters "!@" and password "a!b@!" give n = 3.
                    n += specialCharacters != null && specialCharacters.indexOf(ch) >= 0 ? 1 : 0;
                    break;
                default:
                    break;
            }
        }
        // For example, type "digit" with count 2: "ab1c2" gives n = 2 and passes, while "ab1"
        // gives 1 and fails.
        return n >= count;
    }
}
