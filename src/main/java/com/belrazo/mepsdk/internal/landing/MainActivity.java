/*
 * Shows the app's name as the whole content of the main screen; DashboardActivity inherits this
 * screen unchanged.
 */
package com.belrazo.mepsdk.internal.landing;

import android.os.Bundle;
import android.widget.TextView;

import com.belrazo.binder.base.mvp.BaseActivity;
import com.belrazo.mepwl.R;

/** The main screen of a signed-in user. */
public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        setContentView(title);
    }
}
