/*
 * Opens a transaction from a deep link. The link must ask to view and must name a binder id and a
 * transaction id. Handling checks through TransactionDetailHelper that the transaction exists
 * before the listener is told to open it. Progress is shown around that check, and a missing
 * transaction or missing parameters end in onInvalidLink.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;
import android.text.TextUtils;

import deeplink.core.handler.LinkHandler;

import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailHelper;

class TransactionLinkHandler extends LinkHandler {
    private final TransactionLinkListener listener;

    public TransactionLinkHandler(Uri uri, TransactionLinkListener listener) {
        super(uri);
        this.listener = listener;
    }

    @Override
    public boolean isValidLink() {
        String action = uri.getQueryParameter("action");
        // The action compare is case-sensitive: action=view&id=b1&transaction_id=t9 passes, while
        // action=View fails.
        if (!"view".equals(action)) {
            return false;
        }

        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        String transactionId = uri.getQueryParameter("transaction_id");
        return !TextUtils.isEmpty(transactionId);
    }

    @Override
    public void handleLink() {
        String id = uri.getQueryParameter("id");
        String transactionId = uri.getQueryParameter("transaction_id");
        // Both parameters are read again here, so a call made without a prior isValidLink still
        // reports an invalid link when either one is empty.
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(transactionId)) {
            listener.showProgress();
            TransactionDetailHelper.checkTransactionExists(id, transactionId, new CompletionCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean exist) {
                    // Progress is hidden on both callback paths before the listener hears the
                    // outcome. A failed lookup calls onFailed, not onInvalidLink.
                    listener.hideProgress();
                    if (exist) {
                        listener.openTransactionDetail(id, transactionId);
                    } else {
                        listener.onInvalidLink();
                    }

                }

                @Override
                public void onError(int errorCode, String message) {
                    listener.hideProgress();
                    listener.onFailed();
                }
            });
        } else {
            listener.onInvalidLink();
        }
    }

    /**
     * Only openTransactionDetail is added here; showProgress, hideProgress, onInvalidLink and
     * onFailed, used above, come through LinkHandler.Callback.
     */
    public interface TransactionLinkListener extends LinkHandler.Callback {
        void openTransactionDetail(String binderId, String transactionId);
    }
}
