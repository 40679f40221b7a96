/*
 * A one-field screen for resetting a password with a token. start passes the token as an extra,
 * and Save sends it with the typed password to the login interactor, reading the token from the
 * intent at the moment of the press. Success shows a toast and finishes the screen, while an error
 * shows on the password field and leaves the screen open for another try.
 */
package com.belrazo.mepsdk.profile.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.mepwl.R;
import com.belrazo.sdk.common.impl.InteractorFactory;

/** Sets a new password with a password-change link's token; closes once it is set. */
public class SetNewPasswordActivity extends AppCompatActivity {

    public static void start(Context context, String token) {
        context.startActivity(new Intent(context, SetNewPasswordActivity.class).putExtra("token", token));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText password = new EditText(this);
        password.setHint(R.string.New_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button save = new Button(this);
        save.setText(R.string.Save);
        // The password is sent exactly as typed, without trimming.
        save.setOnClickListener(v -> InteractorFactory.getInstance().makeLoginInteractor().resetPasswordWithToken(null,
                getIntent().getStringExtra("token"), password.getText().toString(), new CompletionCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Toast.makeText(SetNewPasswordActivity.this, R.string.Password_changed, Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // The server's message is shown on the field, and it clears when the user
                        // edits the text.
                        password.setError(message);
                    }
                }));
        layout.addView(password);
        layout.addView(save);
        setContentView(layout);
    }
}
