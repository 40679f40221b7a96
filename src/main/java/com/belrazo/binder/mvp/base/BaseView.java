package com.belrazo.binder.mvp.base;

/** The sign-up screens' name for the one view base, core.base.BaseView. */
public interface BaseView extends com.belrazo.binder.core.base.BaseView {
}
