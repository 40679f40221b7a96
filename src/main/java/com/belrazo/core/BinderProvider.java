/*
 * Sends a LOAD_BINDER request through CoreRequest and builds a Binder from the reply's binder_id.
 * That binder is stored as the current one before the caller's callback hears it. Errors pass
 * through unchanged, and the stored binder is left as it was.
 */
package com.belrazo.core;

import com.belrazo.binder.core.CoreRequest;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.isdk.protocol.JsonObject;

/**
 * Loads a domain's sign-in binder from the SDK core: how its org signs users in, and its name.
 * An unknown domain fails with 3000.
 */
public class BinderProvider {
    private Binder currentBinder;

    /** The binder loaded last; before any load, an empty one (every setting off, no name). */
    public Binder getCurrentBinder() {
        // Before any load this returns a new empty Binder on each call, so changes made to it are
        // not kept.
        return currentBinder != null ? currentBinder : new Binder();
    }

    /** The binder of the domain the core is configured for. */
    public void loadBinder(CompletionCallback<Binder> callback) {
        loadBinder(null, callback);
    }

    public void loadBinder(String domain, final CompletionCallback<Binder> callback) {
        CoreRequest.send(null, "LOAD_BINDER", domain, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject data) {
                Binder binder = new Binder();
                binder.setObjectId(data.getString("binder_id"));
                // Stored before the callback runs, so getCurrentBinder inside the callback already
                // returns this binder.
                currentBinder = binder;
                callback.onCompleted(binder);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // On error currentBinder keeps its last successful value.
                callback.onError(errorCode, errorMessage);
            }
        });
    }
}
