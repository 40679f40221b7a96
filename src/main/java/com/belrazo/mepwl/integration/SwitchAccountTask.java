/*
 * Queued step used when the scheme activity was not task root. It relaunches the app from the
 * activity the queue supplies, then queues a LaunchIntentTask so the saved link intent starts in a
 * later task.
 */
package com.belrazo.mepwl.integration;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.ActivityTaskQueue;
import com.belrazo.mepsdk.SdkBridge;

class SwitchAccountTask extends ActivityTask {

    final Intent intent;

    SwitchAccountTask(AccountSwitchCallback accountSwitchCallback, Intent intent) {
        this.intent = intent;
    }

    @Override
    public void run(Activity activity) {
        SdkBridge.relaunch(activity, false, true);
        ActivityTaskQueue.getInstance().post(new LaunchIntentTask(this));
    }
}
