/*
 * Static check that AccountManager holds at least one account.
 */
package com.belrazo.mepsdk;

import com.belrazo.mepsdk.account.AccountManager;

/** Whether the device keeps any account. */
public final class AccountRegistry {
    private AccountRegistry() {
    }

    public static boolean hasAccounts() {
        return !AccountManager.getInstance().getAccounts().isEmpty();
    }
}
