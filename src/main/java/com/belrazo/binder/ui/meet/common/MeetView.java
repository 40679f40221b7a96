/*
 * Callbacks a join presenter uses to report errors and successful joins back to the screen that
 * started them.
 */
package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;

import com.belrazo.binder.core.base.BaseView;
import com.belrazo.sdk.meet.model.Meet;

public interface MeetView
 extends BaseView {

    void showError(String msg);

    void showJoinError(int errorCode, String errorMsg);

    void onJoinSucceeded(String sessionKey);

    void onMeetJoined(Meet meet, Bundle args);
}
