/*
 * Routes one app start, chosen by MEPSdk.isLoggedIn(): a logged-in user goes through
 * StartupHelper.onLinked, and anyone else goes to the onboarding login page. The activity then
 * finishes itself.
 */
package com.belrazo.mepwl.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.mepsdk.MEPSdk;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.startup.StartupHelper;

/** The app's start: the main screen for a linked user, onboarding otherwise. */
public class SplashActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, SplashActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MEPSdk.isLoggedIn()) {
            StartupHelper.onLinked(this);
        } else {
            // false: this start is not a forced logout. Because this is an Activity, createIntent
            // adds no NEW_TASK flag.
            startActivity(OnBoardingActivity.createIntent(this, false));
        }
        // Called on both branches, so the splash screen never stays behind the screen it opened.
        finish();
    }
}
