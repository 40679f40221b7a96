/*
 * SdkClient response listener built for one resource request with a property key and an
 * EntityBase.Callback. EntityBase.requestResource registers it under the request id; on the final
 * response it gives the callback the "path" field of the data, or the error code and message.
 */
package com.belrazo.binder.core;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.SdkClient;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.util.Log;

/**
 * Response listener of a resource request: forwards the resource path or the error to the
 * entity callback.
 */
public class ResourceCallback implements SdkClient.ResponseListener {
    private static final String TAG = "ResourceCallback";

    /**
     * Used here only to say in the log which property the response belongs to.
     */
    private final String propertyKey;
    private final EntityBase.Callback callback;

    public ResourceCallback(String propertyKey, EntityBase.Callback callback) {
        this.propertyKey = propertyKey;
        this.callback = callback;
    }

    @Override
    public void onCompleted(ApiResponse resp, String userData) {
        Log.d(TAG, "onCompleted(), property={}, resp={}", propertyKey, resp);
        // A null callback is allowed: the response is logged and then dropped.
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            JsonObject data = resp.getData();
            // Missing data gives the callback a null path rather than an exception.
            callback.onCompleted(data != null ? data.getString("path") : null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Partial responses are ignored, so the callback hears only the final result.
     */
    @Override
    public void onPartialResponse(ApiResponse resp, String userData) {
    }
}
