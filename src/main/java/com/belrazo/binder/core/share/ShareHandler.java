/*
 * Flattens an incoming share intent into one string for ShareHelper: the text or subject first,
 * then each stream Uri on its own line. SharePicker later reads that string back from ShareHelper
 * when a chat is tapped.
 */
package com.belrazo.binder.core.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.util.share.ShareHelper;

import java.util.ArrayList;
import java.util.List;

/** Takes a share intent's content (its text, else its subject, and the streams' addresses) into ShareHelper. */
public final class ShareHandler {
    private ShareHandler() {
    }

    public static void handle(Activity activity, int requestCode, Intent shareIntent) {
        // Read as a CharSequence so styled text is accepted; when absent, the subject is tried.
        CharSequence body = shareIntent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (body == null) {
            body = shareIntent.getStringExtra(Intent.EXTRA_SUBJECT);
        }
        // A null body becomes "", so the builder starts empty.
        StringBuilder text = new StringBuilder(body == null ? "" : body);
        List<Uri> streams = new ArrayList<>();
        // For ACTION_SEND_MULTIPLE only the Uri list is read; for any other action only a single
        // EXTRA_STREAM Uri.
        if (Intent.ACTION_SEND_MULTIPLE.equals(shareIntent.getAction())) {
            ArrayList<Uri> uris = shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                streams.addAll(uris);
            }
        } else if (shareIntent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            streams.add(shareIntent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        for (Uri stream : streams) {
            // A newline goes before a Uri only when something precedes it, e.g. text "hi" and two
            // Uris give "hi\nuri1\nuri2", while no text gives "uri1\nuri2".
            text.append(text.length() > 0 ? "\n" : "").append(stream);
        }
        // Replaces whatever text ShareHelper held before.
        ShareHelper.getInstance(activity).setText(text.toString());
    }
}
