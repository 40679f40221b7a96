/*
 * Asks for Android runtime permissions through a support Fragment and runs a callback once all of
 * them are granted. requestPermission maps a fixed request code to one permission and calls
 * requestPermissions. That method checks each permission, runs the callback at once if none are
 * missing, and otherwise stores the callback by request code and asks the fragment. The fragment
 * must forward its results to onRequestPermissionsResult, which takes the stored callback out and
 * runs it only when every result is granted.
 */
package com.belrazo.binder.ui.util.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions, asked through the owning fragment; the fragment hands the results to
 * onRequestPermissionsResult. A callback runs once every permission of its request is granted.
 */
public class PermissionHelper {
    /** requestPermission codes: the camera, the microphone. */
    public static final int REQUEST_CAMERA = 20210;
    public static final int REQUEST_RECORD_AUDIO = 20190;

    public interface PermissionCallback {
        void onGranted(int requestCode);
    }

    private final Fragment fragment;
    /**
     * Callbacks waiting for a result, keyed by request code. A second request with the same code
     * before the result arrives replaces the first callback, which then never runs.
     */
    private final SparseArray<PermissionCallback> pending = new SparseArray<>();

    public PermissionHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /** The request code names the one permission asked for. */
    public void requestPermission(Activity activity, int requestCode, PermissionCallback callback) {
        String permission;
        if (requestCode == REQUEST_CAMERA) {
            permission = Manifest.permission.CAMERA;
        } else if (requestCode == REQUEST_RECORD_AUDIO) {
            permission = Manifest.permission.RECORD_AUDIO;
        } else {
            // Only the two codes above are accepted, so a new single-permission code needs its own
            // branch here.
            throw new IllegalArgumentException("no permission for request code " + requestCode);
        }
        requestPermissions(activity, new String[]{permission}, requestCode, callback);
    }

    /** Runs the callback at once when all are granted already; asks for the missing ones otherwise. */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallback callback) {
        // Only permissions not yet granted are asked for. For example, with the camera granted and
        // the microphone not, only RECORD_AUDIO goes to the fragment.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // This runs synchronously, before requestPermissions returns, and no result is
            // awaited.
            callback.onGranted(requestCode);
            return;
        }
        pending.put(requestCode, callback);
        fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    /** An empty result (the request was interrupted) or any denial drops the callback. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.get(requestCode);
        // The entry is removed before the checks, so a denied or empty result also drops the
        // callback, and a repeated result for the same code finds nothing.
        pending.remove(requestCode);
        // A result for a code never stored here has a null callback and is ignored.
        if (callback == null || grantResults.length == 0) {
            return;
        }
        // The results cover only the permissions that were asked for; one denial, as in {GRANTED,
        // DENIED}, means the callback never runs.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callback.onGranted(requestCode);
    }
}
