/*
 * Recognises meet deep links by their path and, for a join or view action that carries a session
 * code, passes that code to the listener.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;
import android.text.TextUtils;

import deeplink.core.handler.LinkHandler;

import com.belrazo.util.Log;

public final class MeetLinkHandler extends LinkHandler {
    private static final String TAG = "MeetLinkHandler";

    private final MeetSessionListener listener;

    interface MeetSessionListener {
        void onSessionCode(String sessionCode);
    }

    public MeetLinkHandler(Uri uri, MeetSessionListener listener) {
        super(uri);
        this.listener = listener;
    }

    public static boolean isMeetLink(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // '/universal' is 10 characters, so '/universal/meet' becomes '/meet' here, and the
        // case-insensitive check below also accepts '/MEET'.
        if (path.startsWith("/universal")) {
            path = path.substring(10);
        }
        if (!"/meet".equalsIgnoreCase(path)) {
            Log.d(TAG, "This is not meet link, path[{}] not matched!", path);
            return false;
        }

        return true;
    }

    @Override
    public boolean isValidLink() {
        String action = uri.getQueryParameter("action");
        // 'join' must match exactly while 'view' matches in any case, and a link is valid only
        // with one of these and a non-empty sessioncode.
        if (!"join".equals(action) && !"view".equalsIgnoreCase(action)) {
            return false;
        }

        String sessionCode = uri.getQueryParameter("sessioncode");
        return !TextUtils.isEmpty(sessionCode);
    }

    @Override
    public void handleLink() {
        String sessionCode = uri.getQueryParameter("sessioncode");
        listener.onSessionCode(sessionCode);
    }
}
