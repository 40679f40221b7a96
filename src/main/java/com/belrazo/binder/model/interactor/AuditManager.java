/*
 * Runs one audit subscription at a time under a request id of its own. start() registers a
 * response listener under a fresh id and only then sends the subscribe request; every completed or
 * partial response carrying that id goes through onEvents(), which turns each element of its
 * "event" list into an Event. unsubscribe() removes that listener and sends the matching
 * unsubscribe request. Both start() and cleanup() call it, so an old subscription never outlives a
 * new one.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.isdk.SdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.util.Log;

import java.util.UUID;

/**
 * The signed-in user's audit events: start() subscribes to them at the core, and each event the
 * core pushes goes to the listener until cleanup().
 */
public class AuditManager {
    private static final String TAG = "AuditManager";

    public interface Listener {
        void onLogEvent(Event event);
    }

    public static class Event {
        public final String type;
        public final String action;
        public final long time;
        public final String detail;

        /**
         * Built from one element of the response's "event" list, each field read by its key.
         */
        Event(JsonObject json) {
            type = json.getString("type");
            action = json.getString("action");
            time = json.getLong("time");
            detail = json.getString("detail");
        }
    }

    private Listener listener;
    private SdkClient sdk;
    /**
     * Non-null only while a subscription is live; unsubscribe() takes it as the sign that there is
     * one to end.
     */
    private String requestId;

    AuditManager() {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A subscription still running from an earlier start is ended first. */
    public void start() {
        unsubscribe();
        sdk = SdkHolder.getSdk();
        // A fresh id per start means responses sent under an earlier id no longer reach this
        // subscription's listener.
        requestId = UUID.randomUUID().toString();
        // Both handlers go to onEvents(), so events in partial and completed responses alike reach
        // the listener.
        SdkClient.ResponseListener responses = new SdkClient.ResponseListener() {
            @Override
            public void onCompleted(ApiResponse resp, String tag) {
                onEvents(resp);
            }

            @Override
            public void onPartialResponse(ApiResponse resp, String tag) {
                onEvents(resp);
            }
        };
        // Registered before the request is sent, so no response with this id can arrive before
        // there is a listener for it.
        sdk.addResponseListener(requestId, responses);
        ApiRequest request = new ApiRequest("SUBSCRIBE_AUDIT_EVENTS");
        request.setRequestId(requestId);
        request.setPersistent(true);
        sdk.sendRequest(request);
    }

    public void cleanup() {
        unsubscribe();
        listener = null;
    }

    private void onEvents(ApiResponse resp) {
        if (!resp.isSuccess()) {
            Log.w(TAG, "audit events failed: {}", resp);
            return;
        }
        // A successful response may carry no content, and then there is nothing to deliver.
        if (resp.getContent() == null) {
            return;
        }
        for (JsonObject json : resp.getContent().getObjectList("event")) {
            // Checked for each event, so events that arrive while no listener is set are dropped,
            // not queued.
            if (listener != null) {
                listener.onLogEvent(new Event(json));
            }
        }
    }

    /** Reuses the subscribe request id so the core can match the pair. */
    private void unsubscribe() {
        if (requestId == null) {
            return;
        }
        // The listener goes first, so responses still arriving under the old id are no longer
        // handled.
        sdk.removeResponseListener(requestId);
        ApiRequest request = new ApiRequest("UNSUBSCRIBE_AUDIT_EVENTS");
        request.setRequestId(requestId);
        sdk.sendRequest(request);
        requestId = null;
    }
}
