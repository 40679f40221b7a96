/*
 * Singleton whose post hands a TopActivityTask to the shared ActivityTaskQueue, the same queue
 * that PendingActivityTasks uses.
 */
package com.belrazo.binder.ui.util;

/** Runs a task on the next activity that comes to the top and that it accepts: ActivityTaskQueue. */
public class TopActivityRunner {
    private static final TopActivityRunner INSTANCE = new TopActivityRunner();

    public static TopActivityRunner getInstance() {
        return INSTANCE;
    }

    public void post(TopActivityTask task) {
        ActivityTaskQueue.getInstance().post(task);
    }
}
