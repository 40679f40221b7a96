/*
 * Handles change-password links. A link with action changepass and a token is valid, and handling
 * decodes the token through the login interactor before the listener either starts a password
 * change or reports the token as invalid.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;
import android.text.TextUtils;

import deeplink.core.handler.LinkHandler;

import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class UserLinkHandler extends LinkHandler {
    private UserLinkListener listener;

    public interface UserLinkListener {
        void onInvalidToken();
        void onChangePassword(String token);
    }

    public UserLinkHandler(Uri uri, UserLinkListener listener) {
        super(uri);

        this.listener = listener;
    }

    @Override
    public boolean isValidLink() {
        String action = uri.getQueryParameter("action");
        String token = uri.getQueryParameter("token");

        // Both checks are exact: action must be 'changepass' in lower case, and the token must be
        // non-empty.
        return "changepass".equals(action) && !TextUtils.isEmpty(token);
    }

    @Override
    public void handleLink() {
        String token = uri.getQueryParameter("token");
        InteractorFactory.getInstance().makeLoginInteractor().decodeEmailToken(token, new CompletionCallback<GroupUser>() {
            @Override
            public void onCompleted(GroupUser bizGroupMember) {
                Log.d("UserLinkHandler", "decodeEmailToken() onCompleted, bizGroupMember={}", bizGroupMember);
                if (listener != null) {
                    // A password change is offered only for a decoded member that exists and is
                    // not disabled. A null result or a disabled member is reported as an invalid
                    // token, and so is a decode error.
                    if (bizGroupMember != null && !bizGroupMember.isDisabled()) {
                        listener.onChangePassword(token);
                    } else {
                        listener.onInvalidToken();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("UserLinkHandler", "decodeEmailToken() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (listener != null) {
                    listener.onInvalidToken();
                }
            }
        });
    }
}
