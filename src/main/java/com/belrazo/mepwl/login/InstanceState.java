/*
 * Copies the login page's domain, phone-first flag, step and auth flag into a Bundle and back,
 * using the presenter's LoginViewInfo for the first two. Both methods need the presenter created
 * in BaseLoginFragment.onCreate. restore must run before onViewCreated, which reads
 * credentialsShown to reopen the credentials step.
 */
package com.belrazo.mepwl.login;

import android.os.Bundle;

/** Keeps a login page's step and domain across recreation. */
enum InstanceState {
    INSTANCE;

    void save(BaseLoginFragment fragment, Bundle outState) {
        LoginViewInfo info = fragment.loginViewInfo();
        outState.putString("login_domain", info.domain);
        outState.putBoolean("login_phone_first", info.phoneFirst);
        outState.putBoolean("login_credentials", fragment.credentialsShown);
        outState.putBoolean("login_auth_succeeded", fragment.authSucceeded);
    }

    /** savedInstanceState is null on first creation. */
    void restore(BaseLoginFragment fragment, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        LoginViewInfo info = fragment.loginViewInfo();
        // Assigned directly rather than through setDomain, so the domain change does not reset the
        // phone-first flag.
        info.domain = savedInstanceState.getString("login_domain");
        info.phoneFirst = savedInstanceState.getBoolean("login_phone_first");
        fragment.credentialsShown = savedInstanceState.getBoolean("login_credentials");
        fragment.authSucceeded = savedInstanceState.getBoolean("login_auth_succeeded");
    }
}
