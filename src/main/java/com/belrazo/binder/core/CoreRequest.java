/*
 * Static helper that builds an ApiRequest of the given type, sends it on the given or configured
 * SdkClient, and turns the response into a call to a CompletionCallback. Each call gets a fresh
 * request id, an optional domain argument and the key-value params, and the reply is logged before
 * the callback hears it.
 */
package com.belrazo.binder.core;

import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.isdk.SdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.util.Log;

import java.util.UUID;

/** One request to the SDK core: its data (may be null) or its error goes to the callback. */
public final class CoreRequest {
    private static final String TAG = "CoreRequest";

    private CoreRequest() {
    }

    /**
     * sdk null means the configured core; domain null or "" the core's own domain. params are
     * key, value pairs.
     */
    public static void send(SdkClient sdk, String type, String domain, CompletionCallback<JsonObject> callback,
            Object... params) {
        ApiRequest req = new ApiRequest(type);
        // A new random UUID per call, so each send carries its own request id.
        req.setRequestId(UUID.randomUUID().toString());
        // Both null and "" skip the domain argument, leaving the choice to the core.
        if (domain != null && !domain.isEmpty()) {
            req.addArgument("domain", domain);
        }
        // Params are read in pairs, e.g. send(..., "a", 1, "b", true) adds a=1 and b=true; an odd
        // count throws ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            req.addParam((String) params[i], params[i + 1]);
        }
        (sdk != null ? sdk : SdkHolder.getSdk()).sendRequest(req, (ApiResponse resp, String body) -> {
            Log.d(TAG, "{} -> {}", req, resp);
            // Success passes resp.getData as is, which onCompleted must accept as null; failure
            // passes the error code and message instead.
            if (resp.isSuccess()) {
                callback.onCompleted(resp.getData());
            } else {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }
}
