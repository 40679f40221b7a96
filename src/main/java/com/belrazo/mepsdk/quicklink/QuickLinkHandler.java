/*
 * Implements MEPUiHelper.UriHandler by handing each link to Android as a view intent, so the
 * system picks the app that shows it.
 */
package com.belrazo.mepsdk.quicklink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.mepsdk.MEPUiHelper;

/** Opens a quick link (a web link in a chat) in the app that views it, e.g. the browser. */
public class QuickLinkHandler implements MEPUiHelper.UriHandler {
    private final Context context;

    public QuickLinkHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(Uri uri) {
        // FLAG_ACTIVITY_NEW_TASK is what Android needs to start an activity from a context that is
        // not an activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
