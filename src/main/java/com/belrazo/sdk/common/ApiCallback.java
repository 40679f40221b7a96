/*
 * Receives either a typed result or an SDK error code with its message.
 */
package com.belrazo.sdk.common;

/** Outcome of an SDK API call; error codes are SDK codes (see ErrorCodeUtils). */
public interface ApiCallback<T> {
    void onCompleted(T result);

    void onError(int errorCode, String errorMessage);
}
