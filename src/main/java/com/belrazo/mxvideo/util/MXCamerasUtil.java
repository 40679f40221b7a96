/*
 * Finds a front camera through the android.hardware.Camera API by scanning camera ids in ascending
 * order.
 */
package com.belrazo.mxvideo.util;

import android.hardware.Camera;

public final class MXCamerasUtil {
    private MXCamerasUtil() {
    }

    /** The id of the first front-facing camera, -1 when there is none. */
    public static int getFrontCameraId() {
        // One CameraInfo is reused; each getCameraInfo call overwrites it with the facing of the
        // current id.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The count is read on every pass; with no cameras the loop doesn't run and the method
        // returns -1.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return -1;
    }
}
