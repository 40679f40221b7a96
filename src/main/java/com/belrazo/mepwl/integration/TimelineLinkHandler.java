/*
 * Handles a timeline link by launching either the SDK main screen or the onboarding login page,
 * then always reporting onOpened to the listener. isValidLink accepts every link, and no query
 * parameter is read here.
 */
package com.belrazo.mepwl.integration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.mepsdk.ClientSession;
import com.belrazo.mepsdk.SdkNavigator;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import deeplink.core.handler.LinkHandler;

/** /groupjoin?action=timeline: opens the timeline (the main screen), or the login page when signed out. */
class TimelineLinkHandler extends LinkHandler {
    private final TimelineLinkListener listener;

    public interface TimelineLinkListener extends LinkHandler.Callback {
        void onOpened();
    }

    TimelineLinkHandler(Uri uri, TimelineLinkListener listener) {
        super(uri);
        this.listener = listener;
    }

    @Override
    public boolean isValidLink() {
        return true;
    }

    @Override
    public void handleLink() {
        Context context = AppHelper.getContext();
        if (ClientSession.isLoggedIn()) {
            SdkNavigator.launchMain(context);
        } else {
            // The context from AppHelper may not be an activity; starting an activity from a
            // non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(OnBoardingActivity.createLoginPageIntent(context, null)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        listener.onOpened();
    }
}
