/*
 * Starts HostActivity with the fragment's class name and its arguments as intent extras, and
 * HostActivity rebuilds the fragment from them into its content view. The class is passed as a
 * name, so the fragment needs the public no-argument constructor that Fragment.instantiate() uses.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/** Opens a fragment as a screen of its own, in HostActivity. */
public final class FragmentLauncher {
    private FragmentLauncher() {
    }

    /** args (may be null) become the fragment's arguments. */
    public static void launch(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
        Intent intent = new Intent(context, HostActivity.class);
        intent.putExtra("fragment", fragmentClass.getName());
        intent.putExtra("args", args);
        if (!(context instanceof android.app.Activity)) {
            // Starting an activity from a context that is not an activity requires the new-task
            // flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Shows the fragment named by the extra "fragment", with the extra "args". */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // After recreation the fragment manager restores the fragment itself; adding it
                // again would stack a second copy.
                return;
            }
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra("fragment"),
                    getIntent().getBundleExtra("args"));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
