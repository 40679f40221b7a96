/*
 * Finishes a domain sign-up after DomainSignupTask has loaded the binder. Success signs up with
 * the domain, account, password and phone flag stored on the task. An error hides progress and
 * shows code 3000 if the presenter still has a view.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.mepsdk.SdkLauncher;

class DomainSignupCallback implements CompletionCallback<Binder> {
    final DomainSignupTask task;

    DomainSignupCallback(DomainSignupTask task) {
        this.task = task;
    }

    @Override
    public void onCompleted(Binder binder) {
        SdkLauncher.signupWithDomain(task.domain, task.account, task.password, task.phone, task.callback);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        if (task.presenter.view != null) {
            task.presenter.view.hideProgress();
            task.presenter.view.showErrorCode(3000, false);
        }
    }
}
