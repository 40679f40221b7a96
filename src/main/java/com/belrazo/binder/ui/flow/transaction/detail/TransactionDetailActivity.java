/*
 * Shows a transaction as two lines of text, title then status. Both are read synchronously from
 * the core by binder id, transaction id and property name. createIntent() puts the two ids that
 * onCreate reads into the extras.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belrazo.binder.core.SdkHolder;

/** A transaction (an item of a binder): its title and status. */
public class TransactionDetailActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, String binderId, String transactionId) {
        return new Intent(context, TransactionDetailActivity.class).putExtra("binder_id", binderId)
                .putExtra("transaction_id", transactionId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String binderId = getIntent().getStringExtra("binder_id");
        String transactionId = getIntent().getStringExtra("transaction_id");
        TextView detail = new TextView(this);
        // Read once in onCreate, so later changes to the transaction do not update the text.
        detail.setText(SdkHolder.getSdk().getStringValue(binderId, transactionId, "title") + "\n"
                + SdkHolder.getSdk().getStringValue(binderId, transactionId, "status"));
        setContentView(detail);
    }
}
