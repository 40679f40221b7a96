/*
 * Contract for joining a meet in three ways, as a binder call, as a scheduled meet, or anonymously
 * by session code, each with a video choice.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.binder.core.base.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

public interface JoinMeetPresenter extends Presenter<MeetView, UserBinder> {
    void joinAudioCall(boolean withVideo);

    void joinScheduledMeet(boolean withVideo);

    void joinAnonymousMeet(final String email, final String userName, final String password,
            final String sessionCode, final boolean withVideo);

}
