/*
 * Holds waiting tasks in a list. post appends to it; onTop, which ActivityTracker calls on each
 * resume, removes and runs the tasks that match. clear empties the list when the tracker is set up
 * for a new application.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each posted task once, on the next activity that comes to the top (is resumed) and that it
 * matches. ActivityTracker tells the queue about each resumed activity.
 */
public class ActivityTaskQueue {
    private static final ActivityTaskQueue INSTANCE = new ActivityTaskQueue();

    /**
     * Keeps posting order, and due tasks run in that order.
     */
    private final List<ActivityTask> tasks = new ArrayList<>();

    public static ActivityTaskQueue getInstance() {
        return INSTANCE;
    }

    public void post(ActivityTask task) {
        tasks.add(task);
    }

    /** Drops the waiting tasks: they were for another application's activities. */
    void clear() {
        tasks.clear();
    }

    /** Tasks posted while these run wait for the next activity. */
    void onTop(Activity activity) {
        // Matching tasks are collected and removed before any of them runs. A task that posts
        // again therefore waits for the next activity, and the list is never changed while it is
        // being looped over.
        List<ActivityTask> due = new ArrayList<>();
        for (ActivityTask task : tasks) {
            if (task.matches(activity)) {
                due.add(task);
            }
        }
        // removeAll drops every occurrence, so a task posted twice is removed from the list and
        // run twice.
        tasks.removeAll(due);
        for (ActivityTask task : due) {
            task.run(activity);
        }
    }
}
