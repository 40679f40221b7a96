/*
 * Hands out interactors through one eagerly created instance. Each make call builds a new object,
 * so callers never share an interactor.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.SdkAccountInteractor;

/** Makes the interactors the SDK API works through; each call gives a new one on the current core. */
public class InteractorFactory {
    private static final InteractorFactory INSTANCE = new InteractorFactory();

    public static InteractorFactory getInstance() {
        return INSTANCE;
    }

    public AccountInteractor makeLoginInteractor() {
        // Returned as an SdkAccountInteractor behind the AccountInteractor type.
        return new SdkAccountInteractor();
    }

    public MyProfileInteractor makeMyProfileInteractor() {
        return new MyProfileInteractor();
    }
}
