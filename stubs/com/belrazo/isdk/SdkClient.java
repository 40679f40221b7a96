// Stand-in for the SDK's native core client (com.belrazo.isdk): sends requests to the in-process
// CoreServer, delivers answers on the main thread, and reads live object properties.
package com.belrazo.isdk;

import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkClient {
    public interface ResponseCallback {
        void onResponse(ApiResponse response, String body);
    }

    public interface ResponseListener {
        void onCompleted(ApiResponse resp, String tag);

        void onPartialResponse(ApiResponse resp, String tag);
    }

    private final String domain;
    private final Map<String, ResponseListener> listeners = new HashMap<>();

    /** A core for that domain (the domain the app is configured for). */
    public SdkClient(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    /** The answer goes to the listener registered under the request id, if any. */
    public void sendRequest(ApiRequest req) {
        sendRequest(req, null);
    }

    /** The answer goes to cb, or, when cb is null, to the listener of the request id. */
    public void sendRequest(ApiRequest req, ResponseCallback cb) {
        CoreServer.submit(this, req, cb);
    }

    public void executeRequest(ApiRequest req, ResponseCallback cb) {
        sendRequest(req, cb);
    }

    public void addResponseListener(String requestId, ResponseListener l) {
        listeners.put(requestId, l);
    }

    public void removeResponseListener(String requestId) {
        listeners.remove(requestId);
    }

    /** Runs on the main thread; the listener is looked up now, so a removed one hears nothing. */
    void deliver(String requestId, ResponseCallback cb, ApiResponse resp) {
        if (cb != null) {
            cb.onResponse(resp, resp.toString());
            return;
        }
        ResponseListener l = requestId == null ? null : listeners.get(requestId);
        if (l == null) {
            return;
        }
        if (resp.isFinished()) {
            l.onCompleted(resp, requestId);
        } else {
            l.onPartialResponse(resp, requestId);
        }
    }

    public String getStringValue(String objectId, String itemId, String key) {
        return props(objectId, itemId).optString(key, "");
    }

    public int getIntValue(String objectId, String itemId, String key) {
        return props(objectId, itemId).optInt(key);
    }

    public long getLongValue(String objectId, String itemId, String key) {
        return props(objectId, itemId).optLong(key);
    }

    /** "is_myself" of a user object is whether it is the user signed in on this core. */
    public boolean getBooleanValue(String objectId, String itemId, String key) {
        if ("is_myself".equals(key) && (itemId == null || itemId.isEmpty())) {
            return isLoggedIn() && getUserObjectId().equals(objectId);
        }
        return props(objectId, itemId).optBoolean(key);
    }

    /** Null when missing. */
    public List<String> getStringListValue(String objectId, String itemId, String key) {
        JSONArray array = props(objectId, itemId).optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /** The signed-in user's object id, "" when nobody is. */
    public String getUserObjectId() {
        return CoreServer.get().session(this);
    }

    public boolean isLoggedIn() {
        return !getUserObjectId().isEmpty();
    }

    private JSONObject props(String objectId, String itemId) {
        JSONObject props = CoreServer.get().item(objectId, itemId);
        return props != null ? props : new JSONObject();
    }
}
