/*
 * Presenter contract; PresenterFragment calls cleanup when its view is destroyed and destroy when
 * the fragment is.
 */
package com.belrazo.binder.core.base;

/** Drives a view V with the data T it is bound to. */
public interface Presenter<V extends BaseView, T> {
    void setBinder(T binder);

    void attachView(V view);

    /** Detaches the view. */
    void cleanup();

    /** Releases what the presenter holds. */
    void destroy();
}
