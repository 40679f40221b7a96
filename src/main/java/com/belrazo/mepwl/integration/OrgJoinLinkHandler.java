/*
 * Resolves an org invitation link through a fixed order of checks in handleLink; isValidLink
 * accepts every link, so all routing happens there. Only the last branch does network work: it
 * decodes the token with a DECODE_INVITATION core request against the link's host, wraps it in
 * showProgress/hideProgress, and turns the reply into an org id and an optional group user.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.core.CoreRequest;
import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.mepsdk.ClientSession;

import deeplink.core.handler.LinkHandler;

/**
 * An org invitation link, /orgjoin[?token=…[&code=…&password=…]], for a signed-out user: no
 * token opens the start page, a code signs up with it, else the invitation is read to join the
 * org.
 */
class OrgJoinLinkHandler extends LinkHandler {
    private final OrgJoinListener listener;

    public interface OrgJoinListener extends LinkHandler.Callback {
        void onOpenStartPage();

        /** groupUser is null for an invitation for anyone. */
        void onJoinOrg(String orgId, GroupUser groupUser, String token);

        void onSignUp(String token, String code, String password);

        void onAlreadyLoggedIn(Uri uri);
    }

    OrgJoinLinkHandler(Uri uri, OrgJoinListener listener) {
        super(uri);
        this.listener = listener;
    }

    @Override
    public boolean isValidLink() {
        return true;
    }

    @Override
    public void handleLink() {
        String token = uri.getQueryParameter("token");
        String code = uri.getQueryParameter("code");
        // Checked first, so a signed-in user always reaches onAlreadyLoggedIn, even when the link
        // carries a token or a code.
        if (ClientSession.isLoggedIn()) {
            listener.onAlreadyLoggedIn(uri);
        } else if (TextUtils.isEmpty(token)) {
            listener.onOpenStartPage();
        } else if (!TextUtils.isEmpty(code)) {
            // A link with a code but no password passes null as the password.
            listener.onSignUp(token, code, uri.getQueryParameter("password"));
        } else {
            listener.showProgress();
            CoreRequest.send(null, "DECODE_INVITATION", uri.getHost(), new CompletionCallback<JsonObject>() {
                @Override
                public void onCompleted(JsonObject data) {
                    listener.hideProgress();
                    String orgId = data.getString("group_id");
                    String memberId = data.getString("group_user_id");
                    // An empty or missing group_user_id yields a null GroupUser; otherwise
                    // group_id "g1" and group_user_id "u1" give new GroupUser("g1", "u1").
                    listener.onJoinOrg(orgId, TextUtils.isEmpty(memberId) ? null : new GroupUser(orgId, memberId), token);
                }

                @Override
                public void onError(int errorCode, String message) {
                    listener.hideProgress();
                    // Only 404 and 410 count as an invalid link; every other error code goes to
                    // onFailed.
                    if (errorCode == 404 || errorCode == 410) {
                        listener.onInvalidLink();
                    } else {
                        listener.onFailed();
                    }
                }
            }, "token", token);
        }
    }
}
