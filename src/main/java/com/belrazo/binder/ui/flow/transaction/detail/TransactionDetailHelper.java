/*
 * Asks the core whether a transaction exists and hands the answer to a Boolean callback. The
 * core's JSON reply is reduced to its "exists" field, and errors pass through unchanged with their
 * code and message.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import com.belrazo.binder.core.CoreRequest;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.isdk.protocol.JsonObject;

/** Transaction lookups. */
public final class TransactionDetailHelper {
    private TransactionDetailHelper() {
    }

    /** Whether the binder holds that transaction; an error when the user may not read the binder. */
    public static void checkTransactionExists(String binderId, String transactionId, CompletionCallback<Boolean> callback) {
        CoreRequest.send(null, "READ_TRANSACTION", null, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject data) {
                callback.onCompleted(data.getBoolean("exists"));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        }, "binder_id", binderId, "transaction_id", transactionId);
    }
}
