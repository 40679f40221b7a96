package com.belrazo.binder.base.mvp;

/** The login screens' name for the one view base, core.base.BaseView. */
public interface BaseView extends com.belrazo.binder.core.base.BaseView {
}
