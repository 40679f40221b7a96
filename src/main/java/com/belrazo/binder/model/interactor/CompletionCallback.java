/*
 * Reports the outcome of an asynchronous call: either one result, or an error code with its
 * message.
 */
package com.belrazo.binder.model.interactor;

public interface CompletionCallback<T> {
    void onCompleted(T result);

    void onError(int errorCode, String errorMessage);
}
