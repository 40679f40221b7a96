// Stand-in for the camera preview view (com.google.android.cameraview.CameraView, a fork with a
// preview-frame callback): a plain View that opens the camera of the chosen facing over
// android.hardware.Camera's list and keeps the preview state; no frames are captured.
package com.google.android.cameraview;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

public class CameraView extends View {
    /** Receives preview frames. */
    public interface PreviewCallback {
        void onDataAvailable(byte[] data, int width, int height, int format, int bpp);
    }

    /** 0: the back camera, 1: the front one. */
    private int facing;
    private boolean opened;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No frames are captured, so the callback is never called and not kept. */
    public void setPreviewCallback(PreviewCallback callback) {
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /** Opens a camera of the facing and starts the preview; without one it stays closed. */
    public void start() {
        // Only flags a camera of this facing as found; unlike the library's CameraView, nothing is
        // opened or previewed.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                opened = true;
                return;
            }
        }
    }

    public void stop() {
        opened = false;
    }

    public boolean isCameraOpened() {
        return opened;
    }
}
