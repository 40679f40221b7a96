/*
 * The progress calls a Presenter may make on its view; BaseFragment already has both methods.
 */
package com.belrazo.binder.core.base;

/** A view that a presenter drives. */
public interface BaseView {
    void showProgress();

    void hideProgress();
}
