/*
 * Routes a group link by sign-in state. A link is valid only with a non-empty token query
 * parameter; handling sends that token to onOpenChat, or asks the listener for the start page when
 * the user is signed out.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.mepsdk.ClientSession;

import deeplink.core.handler.LinkHandler;

/** A group chat link, /applink/group?token=…: signed in, the chat opens; else the start page. */
class GroupLinkHandler extends LinkHandler {
    private final GroupLinkListener listener;

    /**
     * Inherits onOpenStartPage and the other org-join callbacks; handleLink relies on
     * onOpenStartPage for signed-out users.
     */
    public interface GroupLinkListener extends OrgJoinLinkHandler.OrgJoinListener {
        void onOpenChat(String token);
    }

    GroupLinkHandler(Uri uri, GroupLinkListener listener) {
        super(uri);
        this.listener = listener;
    }

    @Override
    public boolean isValidLink() {
        return !TextUtils.isEmpty(uri.getQueryParameter("token"));
    }

    @Override
    public void handleLink() {
        if (ClientSession.isLoggedIn()) {
            listener.onOpenChat(uri.getQueryParameter("token"));
        } else {
            listener.onOpenStartPage();
        }
    }
}
