// Stand-in for the SDK core's request object (com.belrazo.isdk protocol): a typed request with
// body params and request arguments, answered by CoreServer.
package com.belrazo.isdk.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApiRequest {
    private final String type;
    private String requestId;
    private String objectId;
    private boolean persistent;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, String> arguments = new LinkedHashMap<>();

    public ApiRequest(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** The value is kept as given (null included), so a Boolean stays a Boolean. */
    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    public void addArgument(String key, String value) {
        arguments.put(key, value);
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public String getArgument(String key) {
        return arguments.get(key);
    }

    @Override
    public String toString() {
        return "ApiRequest{type=" + type + ", id=" + requestId + ", object=" + objectId
                + (persistent ? ", persistent" : "") + ", params=" + params + ", args=" + arguments + "}";
    }
}
