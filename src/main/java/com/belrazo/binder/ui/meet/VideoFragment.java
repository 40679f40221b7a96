/*
 * Hosts the meeting's video inside a frame view and lends that frame to the video controller that
 * MeetManager holds. The container, either the activity or a parent fragment, is resolved on
 * attach and is told when the frame is clicked. The frame is handed over when the view is created,
 * but only if setVideoEnabled(true) ran earlier and video has started. attachVideoView can hand it
 * over again later, and when the view is destroyed the controller's owner view is cleared.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.meet.video.VideoWindowMode;
import com.belrazo.common.framework.R;

public class VideoFragment extends BaseFragment implements MXVideoFrame.OnEventListener {
    private MXVideoFrame videoFrame;
    private OnVideoFragmentActionListener listener;
    private boolean videoEnabled = false;

    @Override
    public void onFrameClicked(MXVideoFrame view) {
        if (listener != null) {
            listener.onVideoAreaClicked();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity wins over the parent fragment when both implement the listener. A container
        // that implements neither fails during attach, so later callbacks can rely on a listener
        // until onDetach clears it.
        if (activity instanceof OnVideoFragmentActionListener) {
            listener = (OnVideoFragmentActionListener) activity;
        } else if (getParentFragment() instanceof OnVideoFragmentActionListener) {
            listener = (OnVideoFragmentActionListener) getParentFragment();
        } else {
            throw new IllegalStateException("The container of video fragment must implement <OnVideoFragmentActionListener> interface!!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mxvideo, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears the controller's owner only when the frame holds a child view, so an empty frame
        // leaves the controller's current owner untouched.
        if (videoFrame.getChildCount() != 0 && MeetManager.getInstance().getVideoController() != null)
            MeetManager.getInstance().getVideoController().setOwnerView(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        videoFrame = view.findViewById(R.id.fl_video_container);
        videoFrame.setOnEventListener(this);
        // videoEnabled is read only here, so setVideoEnabled has to run before the view is created
        // for this first hand-over and the switch to normal window mode to happen.
        if (videoEnabled && MeetManager.getInstance().isVideoStarted() && MeetManager.getInstance().getVideoController() != null) {
            MeetManager.getInstance().getVideoController().setOwnerView(videoFrame);
            MeetManager.getInstance().getVideoController().setVideoWindowMode(VideoWindowMode.kAVVideoWindowModeNormal);
        }
    }

    public void attachVideoView() {
        // Unlike the hand-over in onViewCreated, this ignores videoEnabled and leaves the window
        // mode as it is. Before onViewCreated, videoFrame is null and the call does nothing.
        if (MeetManager.getInstance().isVideoStarted() && MeetManager.getInstance().getVideoController() != null && videoFrame != null) {
            MeetManager.getInstance().getVideoController().setOwnerView(videoFrame);
        }
    }

    public void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
    }

    public interface OnVideoFragmentActionListener {
        void onVideoAreaClicked();
    }
}
