package com.belrazo.binder.base.mvp;

/** The login screens' name for the one presenter base, core.base.Presenter. */
public interface Presenter<V extends BaseView, T> extends com.belrazo.binder.core.base.Presenter<V, T> {
}
