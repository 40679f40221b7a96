package com.belrazo.mepwl.login;

import com.belrazo.core.CoreManager;
import com.belrazo.mepsdk.domain.UseCaseCallback;
import com.belrazo.sdk.common.ApiCallback;

/**
 * On success the binder is loaded first, and only then does DomainSignupCallback sign up with the
 * stored values. The token is not used.
 */
class DomainSignupTask extends UseCaseCallback<String, Void> {
    final LoginPresenterImpl presenter;
    final String domain;
    final String email;
    final String password;
    final boolean flag;
    final ApiCallback callback;

    DomainSignupTask(LoginPresenterImpl presenter, Void providerParam, String domain, String email, String password, boolean flag, ApiCallback callback) {
        super(providerParam);
        this.presenter = presenter;
        this.domain = domain;
        this.email = email;
        this.password = password;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String token) {
        CoreManager.getInstance().getBinderProvider().loadBinder(new DomainSignupCallback(this));
    }
}
