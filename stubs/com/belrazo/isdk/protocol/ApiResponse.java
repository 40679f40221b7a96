// Stand-in for the SDK core's response object (com.belrazo.isdk protocol): result, error, data,
// event content, and whether more responses follow.
package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    public enum ResultCode { SUCCESS, ERROR }

    private final ResultCode resultCode;
    private final int errorCode;
    private final String errorMessage;
    private final JSONObject data;
    private final JSONObject content;
    private final boolean finished;

    public ApiResponse(ResultCode resultCode, int errorCode, String errorMessage, JSONObject data,
            JSONObject content, boolean finished) {
        this.resultCode = resultCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data;
        this.content = content;
        this.finished = finished;
    }

    /** A final success carrying data (may be null). */
    public static ApiResponse ok(JSONObject data) {
        return new ApiResponse(ResultCode.SUCCESS, 0, null, data, null, true);
    }

    public static ApiResponse error(int errorCode, String errorMessage) {
        return new ApiResponse(ResultCode.ERROR, errorCode, errorMessage, null, null, true);
    }

    /** A partial success whose content is {"event": [{"name": name}]}; more may follow. */
    public static ApiResponse event(String name) {
        try {
            JSONObject content = new JSONObject().put("event", new JSONArray().put(new JSONObject().put("name", name)));
            return new ApiResponse(ResultCode.SUCCESS, 0, null, null, content, false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isSuccess() {
        return resultCode == ResultCode.SUCCESS;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public JsonObject getContent() {
        return content == null ? null : new JsonObject(content);
    }

    public JsonObject getData() {
        return data == null ? null : new JsonObject(data);
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public String toString() {
        if (resultCode == ResultCode.ERROR) {
            return "ApiResponse{ERROR " + errorCode + ": " + errorMessage + "}";
        }
        return "ApiResponse{" + resultCode + (finished ? "" : ", partial")
                + (data != null ? ", data=" + data : "") + (content != null ? ", content=" + content : "") + "}";
    }
}
