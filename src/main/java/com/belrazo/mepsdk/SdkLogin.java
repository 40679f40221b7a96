/*
 * Both public entries funnel into login, which passes exactly one of email or phone (the other
 * null) to the login interactor and relays its result: completion always with null, errors with
 * code and message unchanged.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;

/**
 * Signs in to the configured core with a local account (email or phone, and password). Errors
 * keep the server's codes (3000: the server cannot be reached).
 */
public final class SdkLogin {
    private SdkLogin() {
    }

    public static void loginWithEmail(String email, String password, String clientId, boolean needVerificationCode,
            ApiCallback<Void> callback) {
        login(email, null, password, clientId, needVerificationCode, callback);
    }

    public static void loginWithPhone(String phone, String password, String clientId, boolean needVerificationCode,
            ApiCallback<Void> callback) {
        login(null, phone, password, clientId, needVerificationCode, callback);
    }

    private static void login(String email, String phone, String password, String clientId,
            boolean needVerificationCode, final ApiCallback<Void> callback) {
        InteractorFactory.getInstance().makeLoginInteractor().loginWithLocal(email, phone, password, clientId,
                needVerificationCode, new CompletionCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        callback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onError(errorCode, errorMessage);
                    }
                });
    }
}
