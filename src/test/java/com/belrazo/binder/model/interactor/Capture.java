/*
 * Test callback that keeps whatever an asynchronous call reports; await idles the Robolectric main
 * looper so posted callbacks run before a test reads the fields.
 */
package com.belrazo.binder.model.interactor;

import org.robolectric.shadows.ShadowLooper;

/** Records the outcome of a CompletionCallback once the main looper has delivered it. */
public class Capture<T> implements CompletionCallback<T> {
    public boolean completed;
    public T result;
    public int errorCode;
    public String errorMessage;

    @Override
    public void onCompleted(T result) {
        completed = true;
        this.result = result;
    }

    /**
     * Leaves completed false, so tests tell a failure from a success by it.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /** Idles the main looper and returns this capture. */
    public Capture<T> await() {
        ShadowLooper.idleMainLooper();
        return this;
    }
}
