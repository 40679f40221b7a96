package com.belrazo.binder.common.activity;

import android.support.v7.app.AppCompatActivity;

/** Base of the app's screens: the ones that may host the session dialogs and the landing page. */
public class BaseActivity extends AppCompatActivity {
}
