/*
 * Polls CoreManager's readiness every 200 ms with no cap on checks. Each start call runs its own
 * chain and ends with one onReady, so two calls give two.
 */
package com.belrazo.mepsdk.util;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.core.CoreManager;

/** Runs onReady on the main thread once the SDK core is ready: at once, or when it becomes so. */
public abstract class CoreReadyWaiter {
    private static final long CHECK_INTERVAL = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract void onReady();

    public void start() {
        if (CoreManager.getInstance().isReady()) {
            onReady();
        } else {
            handler.postDelayed(this::start, CHECK_INTERVAL);
        }
    }
}
