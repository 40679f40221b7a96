package com.belrazo.binder.base.mvp;

/** Base of the app's own screens. */
public class BaseActivity extends com.belrazo.binder.common.activity.BaseActivity {
}
