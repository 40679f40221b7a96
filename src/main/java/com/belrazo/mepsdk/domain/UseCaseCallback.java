/*
 * Carries a parameter set at construction alongside the result, so one callback class can serve
 * many callers; only onSuccess must be implemented.
 */
package com.belrazo.mepsdk.domain;

/**
 * Outcome of a use case that yields an R, for a caller that set it up with a P. Errors go to
 * onError, which does nothing unless overridden.
 */
public abstract class UseCaseCallback<R, P> {
    protected final P param;

    protected UseCaseCallback(P param) {
        this.param = param;
    }

    public abstract void onSuccess(R result);

    public void onError(int errorCode, String errorMessage) {
    }
}
