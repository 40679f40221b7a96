/*
 * Handles the home deep link: any URI counts as valid, and handling only logs and tells the
 * listener, when one was given, that it succeeded.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;

import deeplink.core.handler.LinkHandler;

import com.belrazo.util.Log;

class HomeLinkHandler extends LinkHandler {
    private static final String TAG = "HomeLinkHandler";

    private final HomeLinkListener listener;

    public interface HomeLinkListener extends LinkHandler.Callback {
        void onSuccess();
    }

    public HomeLinkHandler(Uri uri, HomeLinkListener listener) {
        super(uri);
        Log.d(TAG, "HomeLinkHandler: ");
        this.listener = listener;
    }

    @Override
    public boolean isValidLink() {
        return true;
    }

    @Override
    public void handleLink() {
        Log.d(TAG, "handleLink: ");
        // A null listener is allowed, and the link is then handled without any callback.
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
