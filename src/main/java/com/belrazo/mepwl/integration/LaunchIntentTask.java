/*
 * Queued task that starts the link intent held by a SwitchAccountTask from whichever activity the
 * queue passes in, after the relaunch step.
 */
package com.belrazo.mepwl.integration;

import android.app.Activity;

import com.belrazo.binder.ui.util.ActivityTask;

class LaunchIntentTask extends ActivityTask {

    final SwitchAccountTask task;

    LaunchIntentTask(SwitchAccountTask task) {
        this.task = task;
    }

    @Override
    public void run(Activity activity) {
        activity.startActivity(task.intent);
    }
}
