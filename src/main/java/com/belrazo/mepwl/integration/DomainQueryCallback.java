/*
 * Receives the result of LinkHandler.queryDomain for a link and decides whether to handle it,
 * switch accounts or close. With the site-name feature on and a logged-in user, a non-meet link
 * offers a switch to the saved account for the link's host, and the activity closes if no such
 * account exists. A logged-out user is moved to that host's domain first. The remaining cases fall
 * through to running the link handler once the core is ready.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.mepsdk.ClientSession;
import com.belrazo.mepsdk.SdkBridge;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.session.SessionConfig;
import com.belrazo.util.Log;

import deeplink.core.handler.LinkHandler;

class DomainQueryCallback implements CompletionCallback<Binder> {

    final MoxoSchemeActivity activity;
    final Uri uri;
    final String host;
    final LinkHandler linkHandler;

    DomainQueryCallback(MoxoSchemeActivity activity, Uri uri, String host, LinkHandler linkHandler) {
        this.activity = activity;
        this.uri = uri;
        this.host = host;
        this.linkHandler = linkHandler;
    }

    @Override
    public void onCompleted(Binder binder) {
        // Each path hides the progress that processLink showed before starting the query.
        if (MoxoSchemeActivity.isSiteNameEnabled()) {
            if (ClientSession.isLoggedIn()) {
                if (!MeetLinkHandler.isMeetLink(uri)) {
                    Account account = AccountManager.getInstance().findAccount(host);
                    Log.d("MoxoSchemeActivity", "Query domain[{}], account={}", host, account);
                    if (account != null) {
                        ProgressHelper.hide();
                        SdkBridge.confirmSwitchAccount(activity, account, new AccountSelectCallback(this));
                    } else {
                        ProgressHelper.hide();
                        activity.finish();
                    }
                    // Returning here skips the fall-through, so the link itself is not run under
                    // the current account.
                    return;
                }
            } else {
                ClientSession.switchDomain(host, SessionConfig.get());
            }
        }
        ProgressHelper.hide();
        activity.runWhenReady(linkHandler);
    }

    @Override
    public void onError(int errorCode, String errorDescription) {
        // A failed query ends in the page-not-found dialog, whose OK closes the activity.
        ProgressHelper.hide();
        activity.showPageNotFoundDialog();
    }
}
