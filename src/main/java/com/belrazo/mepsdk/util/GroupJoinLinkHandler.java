/*
 * A LinkHandler subclass: isValidLink gates on the token, then handleLink sends one core request.
 * Its result or error code is mapped onto exactly one GroupJoinListener callback, after progress
 * is hidden. The static helpers build the alerts for the invalid and failed outcomes.
 */
package com.belrazo.mepsdk.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.core.CoreRequest;
import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.mepsdk.ClientSession;
import com.belrazo.mepwl.R;

import deeplink.core.handler.LinkHandler;

/**
 * A group invitation link, /groupjoin?token=…: signed in, the user joins the group with the
 * token; signed out, the invitation is read so that onboarding can sign the user up.
 */
public class GroupJoinLinkHandler extends LinkHandler {
    private final GroupJoinListener listener;

    public interface GroupJoinListener extends LinkHandler.Callback {
        /** The invitation is for a new account, not the signed-in one. */
        void newTask(Uri uri);

        /** Signed out, with an invitation for anyone. */
        void onJoinWithToken(String token);

        /** The token is unknown or expired. */
        void onInvalidInvite();

        /** Joined (signed in), or signed out with an invitation for that group user. */
        void onJoin(String token, GroupUser groupUser);

        void onJoinFailed();
    }

    public GroupJoinLinkHandler(Uri uri, GroupJoinListener listener) {
        super(uri);
        this.listener = listener;
    }

    /** A private invitation (type=private) is one person's; a group link is anyone's. */
    public static boolean isPrivate(Uri uri) {
        // Compared ignoring case; a missing type parameter counts as not private.
        return "private".equalsIgnoreCase(uri.getQueryParameter("type"));
    }

    @Override
    public boolean isValidLink() {
        // A link without a token, or with an empty one, is rejected before any request is made.
        return !TextUtils.isEmpty(uri.getQueryParameter("token"));
    }

    @Override
    public void handleLink() {
        String token = uri.getQueryParameter("token");
        // Sign-in state is read once, before sending, so the request kind and the handling of the
        // reply agree even if the state changes in between.
        boolean loggedIn = ClientSession.isLoggedIn();
        listener.showProgress();
        // The request name is the only difference between the two cases; both carry the link's
        // host and the token.
        CoreRequest.send(null, loggedIn ? "JOIN_GROUP" : "DECODE_INVITATION", uri.getHost(),
                new CompletionCallback<JsonObject>() {
                    @Override
                    public void onCompleted(JsonObject data) {
                        listener.hideProgress();
                        String memberId = data.getString("group_user_id");
                        // Signed in, the reply always goes to onJoin, even with an empty
                        // group_user_id. Example signed out: group_id g1 and no group_user_id give
                        // onJoinWithToken(token), while group_user_id u1 gives onJoin(token,
                        // GroupUser("g1", "u1")).
                        if (!loggedIn && TextUtils.isEmpty(memberId)) {
                            listener.onJoinWithToken(token);
                        } else {
                            listener.onJoin(token, new GroupUser(data.getString("group_id"), memberId));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        listener.hideProgress();
                        // 409 goes to newTask with the whole link. 404 and 410 (not found, gone)
                        // go to onInvalidInvite. Every other code goes to onJoinFailed.
                        if (errorCode == 409) {
                            listener.newTask(uri);
                        } else if (errorCode == 404 || errorCode == 410) {
                            listener.onInvalidInvite();
                        } else {
                            listener.onJoinFailed();
                        }
                    }
                }, "token", token);
    }

    /** onClosed runs when the alert is closed. */
    public static void showInvalidInviteDialog(Activity activity, boolean isPrivate, Runnable onClosed) {
        // The title is the same for both kinds; only the message depends on isPrivate.
        MXAlertDialog.showAlert(activity, activity.getString(R.string.Invalid_Invitation),
                activity.getString(isPrivate ? R.string.This_invitation_is_no_longer_valid
                        : R.string.This_group_link_is_no_longer_valid), R.string.OK, onClosed);
    }

    public static void showJoinFailedDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        // Not cancelable, so the back key or an outside tap can't dismiss it, and onOk runs only
        // when OK is pressed.
        new AlertDialogBuilder(activity)
                .setTitle(R.string.Join_Failed)
                .setMessage(R.string.We_could_not_add_you_to_this_group)
                .setPositiveButton(R.string.OK, onOk)
                .setCancelable(false)
                .show();
    }
}
