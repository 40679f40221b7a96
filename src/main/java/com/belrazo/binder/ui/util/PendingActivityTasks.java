/*
 * Singleton whose enqueue posts the task to the shared ActivityTaskQueue, the same queue that
 * TopActivityRunner posts to.
 */
package com.belrazo.binder.ui.util;

/** The login screens' name for the one "run on the next matching activity" queue, ActivityTaskQueue. */
public final class PendingActivityTasks {
    private static final PendingActivityTasks INSTANCE = new PendingActivityTasks();

    public static PendingActivityTasks getInstance() {
        return INSTANCE;
    }

    public void enqueue(ActivityTask task) {
        ActivityTaskQueue.getInstance().post(task);
    }
}
