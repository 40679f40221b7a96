// Stand-in for the meeting media engine (com.belrazo.meetsdk.MeetClient): keeps one session's
// media state (connected, local video and its camera) in process; audio only checks that it
// could start; no audio or video flows. Results arrive on the main looper, never inside the
// calling method.
package com.belrazo.meetsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class MeetClient {
    private static final int ERROR_NOT_CONNECTED = 1;
    private static final int ERROR_NO_PERMISSION = 2;
    private static final int ERROR_DEVICE_BUSY = 3;
    private static final int ERROR_NO_CAMERA = 4;

    private final Context context;
    private String sessionKey;
    private int cameraId = -1;
    private View videoView;

    public MeetClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Connects the media of the session the server handed out. */
    public void connect(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /** Stops all media and leaves the session. */
    public void disconnect() {
        sessionKey = null;
        cameraId = -1;
        videoView = null;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Needs the microphone permission, and fails while a phone call holds the audio. muted and
     * speakerOn change nothing in this stand-in's silence.
     */
    public void startAudio(boolean muted, boolean speakerOn, MeetCallback<Void> callback) {
        MeetError error = null;
        if (sessionKey == null) {
            error = new MeetError(ERROR_NOT_CONNECTED, "not connected");
        } else if (!granted(Manifest.permission.RECORD_AUDIO)) {
            error = new MeetError(ERROR_NO_PERMISSION, "no microphone permission");
        } else if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL) {
            error = new MeetError(ERROR_DEVICE_BUSY, "microphone in use by a phone call");
        }
        post(callback, error);
    }

    /** Needs the camera permission and a camera with that id. */
    public void startVideo(int cameraId, MeetCallback<Void> callback) {
        MeetError error = null;
        if (sessionKey == null) {
            error = new MeetError(ERROR_NOT_CONNECTED, "not connected");
        } else if (!granted(Manifest.permission.CAMERA)) {
            error = new MeetError(ERROR_NO_PERMISSION, "no camera permission");
        } else if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            error = new MeetError(ERROR_NO_CAMERA, "no camera " + cameraId);
        } else {
            this.cameraId = cameraId;
            videoView = new View(context);
        }
        post(callback, error);
    }

    public boolean isVideoStarted() {
        return cameraId >= 0;
    }

    /** The surface the local video renders into; null until video starts. */
    public View getVideoView() {
        return videoView;
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static void post(final MeetCallback<Void> callback, final MeetError error) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onCompleted(null);
                } else {
                    callback.onFailed(error);
                }
            }
        });
    }
}
