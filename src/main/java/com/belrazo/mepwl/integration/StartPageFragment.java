/*
 * Shows a single Log In button as the fragment's entire view, with no layout file. Each click
 * starts the onboarding login page built by createLoginPageIntent, with null as its second
 * argument, from the fragment's current context.
 */
package com.belrazo.mepwl.integration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

/** The start page of a signed-out user: Log In opens the login page. */
public class StartPageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button login = new Button(getContext());
        login.setText(R.string.Log_In);
        login.setOnClickListener(v -> startActivity(OnBoardingActivity.createLoginPageIntent(getContext(), null)));
        return login;
    }
}
