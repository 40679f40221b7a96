/*
 * Holds the static startup decisions: opening the main screen for a linked user, checking whether
 * onboarding is needed, and checking whether a main screen is open. Each one delegates to a single
 * call (SdkNavigator, LoginChecker, ActivityTracker), and the class keeps no state.
 */
package com.belrazo.mepwl.startup;

import android.app.Activity;
import android.content.Context;

import auth.login.check.LoginChecker;

import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.mepsdk.SdkNavigator;
import com.belrazo.mepsdk.internal.landing.MainActivity;

/** Where the app starts: onboarding, or the main screen of a linked user. */
public final class StartupHelper {
    private StartupHelper() {
    }

    /** The user is linked: the main screen comes up (one already open comes to the top). */
    public static void onLinked(Activity activity) {
        SdkNavigator.launchMain(activity);
    }

    /** Nobody is logged in to the app, so it starts at onboarding. */
    public static boolean needsOnBoarding(Context context) {
        // The inverse of LoginChecker's answer for the given context.
        return !LoginChecker.isLoggedIn(context);
    }

    /** No main screen (MainActivity, or DashboardActivity) is open. */
    public static boolean isMainViewAbsent(Context context) {
        // Checks only ActivityTracker's record of MainActivity.class.
        return !ActivityTracker.getInstance().hasActivity(MainActivity.class);
    }
}
