/*
 * Keeps the application and a started flag in one shared instance; init() stores the application
 * and clears the flag, and start() acts only once per init().
 */
package com.belrazo.binder.service;

import android.app.Application;

import com.belrazo.util.Log;

/** The SDK's background work in the main process: set up with the application, then started once. */
public class ServiceManager {
    private static final String TAG = "ServiceManager";
    private static final ServiceManager INSTANCE = new ServiceManager();

    private Application application;
    private boolean started;

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
        // Reset here so that start() runs again after a new init().
        this.started = false;
    }

    public void start() {
        if (!started) {
            started = true;
            Log.i(TAG, "started in {}", application.getPackageName());
        }
    }
}
