/*
 * Each hop resolves the current intent through the package manager, builds that activity through
 * setup, idles the main looper and takes the next intent the app started. The loop stops when
 * nothing more was started, when the intent resolves outside the app, or after ten hops.
 * ActivityTracker then names the top activity, and print walks its view tree and that of any
 * showing dialog.
 */
package com.belrazo.mepwl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.ui.util.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does, the manifest's Application and then its launcher activity (or,
 * with -Dlaunch.uri, the activity that views that uri, e.g. a deep link), follows the screens each
 * one opens, and prints what is on screen. Not a test: mvn -B -q test -Dtest=Launch [-Dlaunch.uri=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty property, the default, selects the launcher intent.
        String uri = System.getProperty("launch.uri", "");
        Intent intent = uri.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
        System.out.println("Application: " + app.getClass().getName());
        // The cap of ten hops keeps screens that start each other in a cycle from looping forever.
        for (int i = 0; intent != null && i < 10; i++) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // No activity of the app handles the intent, so the chain ends there.
            if (info == null) {
                System.out.println("Outside the app: " + intent);
                break;
            }
            System.out.println("Started: " + info.activityInfo.name);
            // The class is loaded by name from the resolved activity info; asSubclass throws if it
            // is not an Activity.
            Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
            ShadowLooper.idleMainLooper();
            intent = shadowOf(app).getNextStartedActivity();
        }
        Activity top = ActivityTracker.getInstance().getTopActivity();
        System.out.println("On screen: " + (top != null ? top.getClass().getName() : "nothing"));
        if (top != null) {
            print(top.getWindow().getDecorView(), "  ");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    /** The visible texts (or hints) of the view tree. */
    private static void print(View view, String indent) {
        // A hidden view is skipped with its whole subtree, since its children cannot be seen
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still show their prompt.
            CharSequence shown = TextUtils.isEmpty(text.getText()) ? text.getHint() : text.getText();
            if (!TextUtils.isEmpty(shown)) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list in tree order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
