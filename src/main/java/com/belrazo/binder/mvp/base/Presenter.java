/*
 * Lets presenters implement initialize() alone: the default setBinder passes the binder straight
 * to it, so either call does the same work.
 */
package com.belrazo.binder.mvp.base;

/** The sign-up screens' name for the one presenter base, core.base.Presenter; initialize is its setBinder. */
public interface Presenter<V extends BaseView, T> extends com.belrazo.binder.core.base.Presenter<V, T> {
    void initialize(T arg);

    @Override
    default void setBinder(T binder) {
        initialize(binder);
    }
}
