/*
 * Builds a vertical form in code with three inputs and a Send button, and sends their contents
 * through the login interactor's contactUs to the domain carried in the launching intent. Success
 * shows a toast and closes the screen; any error shows a generic error and keeps the screen open,
 * so the user can send again.
 */
package com.belrazo.mepwl.contactus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrazo.binder.base.mvp.BaseActivity;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.util.ActivityUtil;
import com.belrazo.mepwl.R;
import com.belrazo.sdk.common.impl.InteractorFactory;

/** A message to the support of a domain (null: the configured one): email, name and message. */
public class ContactUsActivity extends BaseActivity {
    private EditText email;
    private EditText name;
    private EditText message;

    public static Intent createIntent(Context context, String domain) {
        // The domain travels in the "domain" extra, which send() reads back; passing null makes
        // getStringExtra return null there.
        return new Intent(context, ContactUsActivity.class).putExtra("domain", domain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Contact_Us);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The fields appear top to bottom in the order these calls add them.
        email = field(root, R.string.Email);
        name = field(root, R.string.Name);
        message = field(root, R.string.Message);
        Button send = new Button(this);
        send.setText(R.string.Send);
        send.setOnClickListener(v -> send());
        root.addView(send);
        setContentView(root);
    }

    private EditText field(LinearLayout root, int hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        root.addView(field);
        return field;
    }

    private void send() {
        // Email and name are trimmed but the message is sent as typed; nothing is checked before
        // sending, so empty fields go out as empty strings.
        InteractorFactory.getInstance().makeLoginInteractor().contactUs(getIntent().getStringExtra("domain"),
                email.getText().toString().trim(), name.getText().toString().trim(), message.getText().toString(),
                new CompletionCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Toast.makeText(ContactUsActivity.this, R.string.Your_message_has_been_sent, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // The error code and message are dropped, and null is passed in place of a
                        // message.
                        ActivityUtil.showError(ContactUsActivity.this, null);
                    }
                });
    }
}
