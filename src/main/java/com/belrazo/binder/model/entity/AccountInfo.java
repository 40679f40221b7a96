/*
 * Immutable wrapper carrying the Account a login produced, with no other data.
 */
package com.belrazo.binder.model.entity;

/** What a login yields: the account it signed in, not yet the current one. */
public class AccountInfo {
    private final Account account;

    public AccountInfo(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
