/*
 * Carries out the join requests behind the pre-join screen through MeetManager and reports each
 * outcome to the attached MeetView. A binder call join goes through joinCall and ends in
 * onMeetJoined. A scheduled join by meet ID and an anonymous join by session code end in
 * onJoinSucceeded, and any failure ends in showJoinError. attachView sets the view and cleanup
 * clears it, and each callback checks it for null, so results that arrive after cleanup are
 * dropped.
 */
package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.PhoneCallUtil;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.MeetClient;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

public class JoinMeetPresenterImpl
        implements JoinMeetPresenter {
    public final static String TAG = "JoinMeetPresenterImpl";

    private MeetView view = null;
    /**
     * Set through setBinder before any join. joinAudioCall and joinScheduledMeet read it, but
     * joinAnonymousMeet does not.
     */
    private UserBinder binder;

    private void showProgress() {
        if (view != null)
            view.showProgress();
    }

    private void hideProgress() {
        if (view != null)
            view.hideProgress();
    }


    @Override
    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }

    @Override
    public void joinAudioCall(final boolean withVideo) {
        // Refuses to join while a system phone call is active and shows the microphone error
        // without starting progress.
        if (PhoneCallUtil.isInPhoneCall(AppHelper.getContext())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            if (view != null) {
                view.showError(AppHelper.getString(R.string.Unable_to_access_microphone));
            }
            return;
        }

        showProgress();
        final MeetImpl meet = new MeetImpl(binder);
        MeetManager.getInstance().joinCall(meet, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                Log.i(TAG, "joinAudioCall: completed");
                // Video is requested only after the call connects, using the front camera id. The
                // session goes into CallSessionHolder before the view is told to navigate.
                if (withVideo) {
                    MeetManager.getInstance().startVideo(MXCamerasUtil.getFrontCameraId(), null);
                }
                CallSessionHolder.getInstance().setSession(callSession);
                hideProgress();
                Bundle args = new Bundle();
                // The binder's peer is wrapped as the call_peer_user argument that is handed to
                // onMeetJoined.
                args.putParcelable("call_peer_user", new UserImpl(binder.getPeer()));
                if (view != null) {
                    view.onMeetJoined(meet, args);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                hideProgress();
                if (view != null) {
                    view.showJoinError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void destroy() {

    }

    @Override
    public void joinScheduledMeet(final boolean withVideo) {
        // Both early returns happen before progress is shown, so neither an already-started meet
        // nor a binder with an empty meet ID shows progress or an error.
        if (MeetManager.isMeetStarted()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(TAG, "joinMeet meetId" + binder.getMeetId());
        if (TextUtils.isEmpty(binder.getMeetId())) {
            return;
        }
        if (view != null)
            view.showProgress();

        MeetManager.getInstance().joinMeet(binder.getMeetId(), new MeetManager.JoinCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showJoinError(errorCode, errorMsg);
                }
            }

            @Override
            public void onJoined(String sessionKey) {
                // startMeetMedia runs with true and withVideo before the view is told about the
                // join.
                MeetManager.getInstance().startMeetMedia(true, withVideo);
                if (view != null) {
                    view.onJoinSucceeded(sessionKey);
                    view.hideProgress();
                }
            }

            @Override
            public void onAuthentication(MeetManager.AuthInfo authentication) {

            }

        }, null);

    }

    @Override
    public void joinAnonymousMeet(final String email, final String userName, final String password, final String sessionCode, final boolean withVideo) {

        // No progress is shown before this call, though both outcomes still call hideProgress on
        // the view.
        MeetManager.getInstance().joinMeetAnonymously(sessionCode, userName, email, password, new MeetManager.JoinCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showJoinError(errorCode, errorMsg);
                }
            }

            @Override
            public void onJoined(final String sessionKey) {
                // onStarted and onFailed act the same, so the user enters the meet whether or not
                // audio starts.
                MeetManager.getInstance().joinAudio(false, true, new MeetManager.AudioCallback() {

                    @Override
                    public void onStarted(MeetClient client) {
                        if (view != null) {
                            view.onJoinSucceeded(sessionKey);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onFailed()  {
                        if (view != null) {
                            view.onJoinSucceeded(sessionKey);
                            view.hideProgress();
                        }
                    }
                });

                // The video request is issued right after joinAudio, without waiting for its
                // callback.
                if (withVideo) {
                    MeetManager.getInstance().startVideo(MXCamerasUtil.getFrontCameraId(), null);
                }
            }

            @Override
            public void onAuthentication(MeetManager.AuthInfo authentication) {

            }

        });

    }

    @Override
    public void attachView(MeetView view) {
        this.view = view;
    }

    @Override
    public void cleanup() {
        this.view = null;
    }
}
