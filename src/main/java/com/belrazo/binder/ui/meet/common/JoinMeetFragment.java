/*
 * Pre-join screen that shows a front-camera preview and offers joining a meet with or without
 * video. The arguments decide the mode: a UserBinderVO parcel selects a binder-based join, while
 * the bundle from createArguments marks an anonymous join carrying email, name, password and
 * session code. Each button asks for permissions first, then calls JoinMeetPresenterImpl, which
 * reports back through the MeetView methods here. A success opens the meet or call screen and
 * finishes the activity, and a join error shows a dialog whose OK also finishes it. The preview
 * starts after the camera permission is granted, stops in onPause and restarts in onResume.
 */
package com.belrazo.binder.ui.meet.common;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.design.button.MaterialButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.cameraview.CameraView;
import com.belrazo.binder.core.base.PresenterFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.meet.model.Meet;

import org.parceler.Parcels;

public class JoinMeetFragment
        extends PresenterFragment<JoinMeetPresenter>
        implements MeetView, View.OnClickListener {

    private Toolbar toolBar;

    private CameraView previewView;

    private ImageView errorIcon;
    /**
     * Set once camera permission is granted in onStart and never reset, so onResume knows a
     * restart of the preview is allowed.
     */
    private boolean cameraReady;

    private MaterialButton joinWithVideoButton;
    private MaterialButton joinWithoutVideoButton;

    private UserBinder binder;
    /**
     * True only when the arguments carry is_anonymous as true, which routes both buttons to
     * joinAnonymousMeet and skips every binder check.
     */
    private boolean anonymousJoin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_preview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // binder stays null without a UserBinderVO argument, as in anonymous joins. The presenter
        // receives that null too, and the non-anonymous click path then returns without joining.
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            binder = binderVO.toUserBinder();
        }
        if (getArguments() != null && getArguments().containsKey("is_anonymous")) {
            anonymousJoin = getArguments().getBoolean("is_anonymous", false);
        }
        // A new presenter is made for each fragment instance but is attached to this view only in
        // onViewCreated. Presenter callbacks check for a view, so before that they reach nothing.
        presenter = new JoinMeetPresenterImpl();
        presenter.setBinder(binder);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolBar = view.findViewById(R.id.tool_bar);
        toolBar.setTitle(null);
        setupToolbar();
        previewView = view.findViewById(R.id.video_preview);
        // Preview frames are not consumed here.
        previewView.setPreviewCallback(new CameraView.PreviewCallback() {
            @Override
            public void onDataAvailable(byte[] data, int width, int height, int format, int bpp) {
            }
        });
        errorIcon = view.findViewById(R.id.iv_error);

        joinWithVideoButton = view.findViewById(R.id.join_with_video);
        joinWithVideoButton.setOnClickListener(this);

        joinWithoutVideoButton = view.findViewById(R.id.join_without_video);
        joinWithoutVideoButton.setOnClickListener(this);

        presenter.attachView(this);
    }

    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolBar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
            toolBar.setNavigationIcon(R.drawable.chat_action_close);
            // With black as the multiply colour, the icon's RGB drops to zero, so every pixel
            // takes the add colour while keeping its alpha, which tints the close icon solid in
            // that colour.
            toolBar.getNavigationIcon().setColorFilter(new LightingColorFilter(Color.BLACK, Color.parseColor("#8A8A8E")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the whole hosting activity instead of popping this fragment.
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The error icon stays visible until a preview actually starts, so a denied permission or
        // a non-matching camera id leaves it shown.
        setErrorIconVisible(true);
        mPermissionHelper.requestPermission(getActivity(), PermissionHelper.REQUEST_CAMERA, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                cameraReady = true;
                // The preview starts only when the id returned by getFrontCameraId equals the
                // CAMERA_FACING_FRONT constant. Any other value keeps the error icon up.
                if (MXCamerasUtil.getFrontCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    previewView.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    previewView.start();
                    setErrorIconVisible(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries only after a grant in onStart, and only when previewView.isCameraOpened() returns false.
        if (!previewView.isCameraOpened() && cameraReady) {
            if (MXCamerasUtil.getFrontCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                previewView.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                previewView.start();
                setErrorIconVisible(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here pairs with the restart in onResume, so the preview runs only while the
        // screen is in the foreground.
        previewView.stop();
    }

    private void setErrorIconVisible(boolean isVisible) {
        if (errorIcon != null) {
            errorIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showError(String msg) {
        // Uses the application context from AppHelper rather than the activity, and passes no
        // completion callback, so the screen stays open after the alert.
        MXAlertDialog.showAlert(AppHelper.getContext(), msg, null);
    }

    @Override
    public void showJoinError(int errorCode, String errorMsg) {
        String errorReason;
        // Codes 4, 60020 and 60030 each pick their own message, and any other code falls back to
        // the generic message about checking the Meet ID. errorMsg is never shown to the user.
        if (errorCode == 4) {
            errorReason = AppHelper.getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo);
        } else if (errorCode == 60020) {
            errorReason = AppHelper.getString(R.string.Meet_ended);
        } else if (errorCode == 60030) {
            errorReason = AppHelper.getString(R.string.Incorrect_meeting_password);
        } else {
            errorReason = AppHelper.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        // The dialog can't be cancelled, so OK is the only way out, and it finishes the activity.
        // The null check covers a fragment that was detached before OK was tapped.
        builder.setMessage(errorReason).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (getActivity() != null)
                    getActivity().finish();
            }
        });
        builder.show();
    }

    @Override
    public void onJoinSucceeded(String sessionKey) {
        Bundle args = new Bundle();
        // sessionKey is not forwarded; the meet screen opens with an empty bundle.
        Navigator.openMeet(getContext(), args);
        getActivity().finish();
    }

    @Override
    public void onMeetJoined(Meet meet, Bundle args) {
        // Reached from the binder call path. args carry the call peer that the presenter set, and
        // finishing the activity keeps back navigation from returning to the preview.
        Navigator.openCall(getActivity(), meet, args);
        getActivity().finish();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.join_with_video) {
            // Joining with video needs both the microphone and the camera, requested together
            // under request code 8210.
            mPermissionHelper.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 8210, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted(int requestCode) {
                    // An anonymous join reads the four values that createArguments stored and
                    // never looks at binder. withVideo is true for this button.
                    if (anonymousJoin && getArguments() != null) {
                        Bundle bundle = getArguments();
                        presenter.joinAnonymousMeet(bundle.getString("email"),
                                bundle.getString("userName"),
                                bundle.getString("password"),
                                bundle.getString("sessioncode"),
                                true);
                    } else {
                        if (presenter == null || binder == null) {
                            return;
                        }
                        // A binder flagged isUCMeet joins as a call and ends in onMeetJoined. Any
                        // other binder joins the scheduled meet by its meet ID and ends in
                        // onJoinSucceeded.
                        if (binder.isUCMeet()) {
                            presenter.joinAudioCall(true);
                        } else {
                            presenter.joinScheduledMeet(true);
                        }
                    }
                }
            });
        } else if (v.getId() == R.id.join_without_video) {
            // Joining without video asks only for the microphone. The branches below mirror the
            // video button with withVideo set to false.
            mPermissionHelper.requestPermission(getActivity(), PermissionHelper.REQUEST_RECORD_AUDIO, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted(int requestCode) {
                    if (anonymousJoin && getArguments() != null) {
                        Bundle bundle = getArguments();
                        presenter.joinAnonymousMeet(bundle.getString("email"),
                                bundle.getString("userName"),
                                bundle.getString("password"),
                                bundle.getString("sessioncode"),
                                false);
                    } else {
                        if (presenter == null || binder == null) {
                            return;
                        }
                        if (binder.isUCMeet()) {
                            presenter.joinAudioCall(false);
                        } else {
                            presenter.joinScheduledMeet(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the arguments for an anonymous join, with is_anonymous always true, and its keys must
     * match those read in onCreate and onClick. For example, createArguments(e, n, p, c) later
     * leads to joinAnonymousMeet(e, n, p, c, withVideo).
     */
    public static Bundle createArguments(final String email, final String userName, final String password, final String sessionCode) {
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        bundle.putString("userName", userName);
        bundle.putString("password", password);
        bundle.putString("sessioncode", sessionCode);
        bundle.putBoolean("is_anonymous", true);
        return bundle;
    }
}
