/*
 * Gives the signed-in user and ends sessions through the core. Both logout calls go through
 * send(), which tags the request with a fresh random id and maps the core's single response onto
 * the callback. Success becomes onCompleted(null); anything else becomes onError with the
 * response's own code and message.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.User;
import com.belrazo.isdk.SdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.util.Log;

import java.util.UUID;

/** The signed-in user's own profile and session. */
public class MyProfileInteractor {
    private static final String TAG = "MyProfileInteractor";
    /**
     * Taken once when the interactor is made, so it keeps using that core even if SdkHolder later
     * holds another.
     */
    private final SdkClient sdk = SdkHolder.getSdk();

    public User getCurrentUser() {
        return ProfileManager.getInstance().getCurrentUser();
    }

    /** Ends the session on the server. */
    public void logout(CompletionCallback<Void> callback) {
        send(new ApiRequest("LOGOUT"), callback);
    }

    /** Ends the session on this device only. */
    public void localLogout(CompletionCallback<Void> callback) {
        send(new ApiRequest("LOCAL_LOGOUT"), callback);
    }

    private void send(ApiRequest request, final CompletionCallback<Void> callback) {
        request.setRequestId(UUID.randomUUID().toString());
        sdk.sendRequest(request, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String body) {
                Log.d(TAG, "response={}", response);
                if (response.isSuccess()) {
                    // The result type is Void, so null is the only value there is to pass.
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }
}
