/*
 * Sends a single VERIFY_EMAIL core request carrying the token as its "token" argument. The
 * callback's progress calls bracket the request, and hideProgress always comes before the outcome
 * callback.
 */
package com.belrazo.mepsdk.util;

import android.text.TextUtils;

import com.belrazo.binder.core.CoreRequest;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.isdk.protocol.JsonObject;

/**
 * Verifies the signed-in user's email with the sign-up token the user came with. A user with no
 * email (signed up by phone) finishes without verification.
 */
public final class EmailVerifyUtil {
    public interface Callback {
        void onFinished();

        void onVerified(String email);

        void onError(int errorCode);

        void showProgress();

        void hideProgress();
    }

    private EmailVerifyUtil() {
    }

    public static void verify(String token, final Callback callback) {
        callback.showProgress();
        CoreRequest.send(null, "VERIFY_EMAIL", null, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject data) {
                callback.hideProgress();
                String email = data != null ? data.getString("email") : null;
                if (TextUtils.isEmpty(email)) {
                    callback.onFinished();
                } else {
                    callback.onVerified(email);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.hideProgress();
                // Only the code reaches the callback; the server's message is dropped.
                callback.onError(errorCode);
            }
        }, "token", token);
    }
}
