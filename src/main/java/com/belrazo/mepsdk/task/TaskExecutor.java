/*
 * Calls go through execute, then tryRun again and again. Each pass reads SdkHolder once. Retries
 * are posted to the main looper, so only the first check runs on the caller's thread.
 */
package com.belrazo.mepsdk.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.isdk.SdkClient;
import com.belrazo.mepsdk.domain.DomainTask;

/**
 * Runs a DomainTask once the SDK core is set up (for the given domain, or any when none is
 * given), checking once a second; the task gets the core's domain. After maxTries checks without a
 * core the listener hears a failure.
 */
public class TaskExecutor {
    public interface Listener {
        void onResult(boolean success);

        void onStop();

        void onStart();
    }

    private final Listener listener;
    private final int maxTries;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TaskExecutor(Listener listener, int maxTries) {
        this.listener = listener;
        this.maxTries = maxTries;
    }

    public void execute(DomainTask<String, ?> task, String domain) {
        listener.onStart();
        tryRun(task, domain, 1);
    }

    /**
     * tries counts the checks made, starting at 1. With maxTries 3, the checks fall at about 0, 1
     * and 2 seconds, and the third miss reports failure. A maxTries of 1 or less gives a single
     * check. Domains are compared ignoring case, and onResult always comes before onStop.
     */
    private void tryRun(DomainTask<String, ?> task, String domain, int tries) {
        SdkClient sdk = SdkHolder.getSdk();
        if (sdk != null && (TextUtils.isEmpty(domain) || domain.equalsIgnoreCase(sdk.getDomain()))) {
            task.onExecute(sdk.getDomain());
            listener.onResult(true);
            listener.onStop();
        } else if (tries >= maxTries) {
            listener.onResult(false);
            listener.onStop();
        } else {
            handler.postDelayed(() -> tryRun(task, domain, tries + 1), 1000);
        }
    }
}
