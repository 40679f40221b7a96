/*
 * Keeps an ordered list of the app's created activities, with the most recently created or resumed
 * one last, using Application lifecycle callbacks that init registers. getTopActivity,
 * finishActivity and hasActivity read that list, and each resume also hands the activity to
 * ActivityTaskQueue. Nothing is tracked until init has run.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Tracks the app's activities: the one on top, and it runs queued tasks on each resumed one. */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    /**
     * The application this tracker is registered with; init compares against it to avoid
     * registering twice.
     */
    private Application registered;
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /** Registers with the application, once per application. */
    public void init(Application application) {
        // A first or different application resets the list and drops queued tasks; calling init
        // again with the same application does nothing.
        if (application != registered) {
            application.registerActivityLifecycleCallbacks(this);
            registered = application;
            activities.clear();
            ActivityTaskQueue.getInstance().clear();
        }
    }

    /** The activity resumed last and not finishing; null when there is none. */
    public Activity getTopActivity() {
        // Walks from the end and skips finishing activities; for example, a list [A, B] where B is
        // finishing gives A.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /** Finishes every live activity of that class. */
    public void finishActivity(Class<? extends Activity> cls) {
        // Loops over a copy, so changes to the list while activities finish do not disturb the
        // loop.
        for (Activity activity : new ArrayList<>(activities)) {
            if (cls.isInstance(activity)) {
                activity.finish();
            }
        }
    }

    /** Runs the callback once, on the next resumed activity it matches (see ActivityTaskQueue). */
    public void addCallback(ActivityCallback callback) {
        ActivityTaskQueue.getInstance().post(callback);
    }

    /** Whether an activity of that type (or a subtype) is created and not destroyed. */
    public boolean hasActivity(Class<? extends Activity> type) {
        // A finishing activity still counts until it is destroyed.
        for (Activity activity : activities) {
            if (type.isInstance(activity)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Removing before adding moves the activity to the end, so it is never listed twice.
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Moving a resumed activity to the end is what makes it the top.
        activities.remove(activity);
        activities.add(activity);
        // The queue runs after the list is updated, so a task that calls getTopActivity sees this
        // activity.
        ActivityTaskQueue.getInstance().onTop(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only destruction removes an activity; paused or stopped ones stay in the list.
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
