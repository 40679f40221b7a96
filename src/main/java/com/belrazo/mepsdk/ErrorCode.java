/*
 * The SDK's public error codes, each exposing its integer through getCode: MEPInvalidParamsError
 * gives 6.
 */
package com.belrazo.mepsdk;

/** SDK error codes of the public API (ErrorCodeUtils maps the server's to these). */
public enum ErrorCode {
    MEPObjectNotFoundError(5),
    MEPInvalidParamsError(6);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
