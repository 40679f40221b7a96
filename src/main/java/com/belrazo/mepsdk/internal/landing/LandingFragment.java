/*
 * A full-screen dialog fragment that shows the current user's org name and an OK button that
 * dismisses it. newInstance stores the "from" code in the arguments. showIn adds the fragment
 * under a fixed tag, so a second request while it is up is ignored.
 */
package com.belrazo.mepsdk.internal.landing;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.ProfileManager;
import com.belrazo.mepwl.R;

/**
 * The landing page, over the whole screen, for a user whose state calls for it: the user's org
 * and OK, which closes it. "from" says where it was asked for (1, 2: onboarding codes 80000,
 * 80010; 3: a screen of the app).
 */
public class LandingFragment extends DialogFragment {
    private static final String TAG = "LandingFragment";

    public static LandingFragment newInstance(int from) {
        Bundle args = new Bundle();
        args.putInt("from", from);
        LandingFragment fragment = new LandingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Shows it in that fragment manager, unless it is shown there already. */
    public void showIn(FragmentManager fm) {
        // Looking up the fixed tag keeps repeated calls from stacking several copies in the same
        // manager.
        if (fm.findFragmentByTag(TAG) == null) {
            show(fm, TAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A no-title style with a light, no-action-bar theme lets the dialog fill the screen as a
        // page.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        TextView org = new TextView(getContext());
        // The org name is read when the view is created, so it shows the current user at that
        // moment, and a recreated view reads it again.
        org.setText(ProfileManager.getInstance().getCurrentUser().getOrgName());
        Button ok = new Button(getContext());
        ok.setText(R.string.OK);
        ok.setOnClickListener(v -> dismiss());
        page.addView(org);
        page.addView(ok);
        return page;
    }
}
