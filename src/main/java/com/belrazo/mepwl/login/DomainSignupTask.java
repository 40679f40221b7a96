package com.belrazo.mepwl.login;

import com.belrazo.core.CoreManager;
import com.belrazo.mepsdk.domain.UseCaseCallback;
import com.belrazo.sdk.common.ApiCallback;

/**
 * On success the binder is loaded first, and only then does DomainSignupCallback sign up with the
 * stored values. The core's domain is not used.
 */
class DomainSignupTask extends UseCaseCallback<String, Void> {
    final LoginPresenterImpl presenter;
    final String domain;
    final String account;
    final String password;
    final boolean phone;
    final ApiCallback callback;

    DomainSignupTask(LoginPresenterImpl presenter, Void param, String domain, String account, String password, boolean phone, ApiCallback callback) {
        super(param);
        this.presenter = presenter;
        this.domain = domain;
        this.account = account;
        this.password = password;
        this.phone = phone;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String coreDomain) {
        CoreManager.getInstance().getBinderProvider().loadBinder(new DomainSignupCallback(this));
    }
}
