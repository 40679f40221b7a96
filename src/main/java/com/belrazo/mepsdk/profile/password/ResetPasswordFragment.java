/*
 * Builds a two-step form in code. Send Code asks the login interactor to mail a reset code to the
 * email, and Save resets the password with the email, the code and the new password. Each request
 * reports through a Result, which shows an error on one field and, once Save succeeds, shows a
 * toast and finishes the activity. Fields are read when a button is pressed, so Save uses whatever
 * email the field holds at that moment.
 */
package com.belrazo.mepsdk.profile.password;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.mepwl.R;
import com.belrazo.sdk.common.impl.InteractorFactory;

/**
 * Resets a forgotten password: a code is sent to the email, then the code and a new password set
 * it. The hosting activity closes once it is set.
 */
public class ResetPasswordFragment extends Fragment {
    /**
     * Action code passed with the send-code request.
     */
    private static final int ACTION_RESET_PASSWORD = 2;

    private EditText email;
    private EditText code;
    private EditText password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        email = field(layout, R.string.Email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Errors from sending the code show on the email field, and success shows nothing.
        button(layout, R.string.Send_Code, v -> interactor().sendLocalEmailCode(null, text(email), null,
                ACTION_RESET_PASSWORD, new Result(email, false)));
        code = field(layout, R.string.Verification_code, InputType.TYPE_TEXT_VARIATION_NORMAL);
        password = field(layout, R.string.New_password, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Save errors show on the code field, and only this request closes the screen.
        button(layout, R.string.Save, v -> interactor().resetPasswordWithVerificationCode(null, text(email), false,
                text(code), text(password), new Result(code, true)));
        return layout;
    }

    private static AccountInteractor interactor() {
        // The interactor is asked of the factory on each press rather than kept in a field.
        return InteractorFactory.getInstance().makeLoginInteractor();
    }

    private static String text(EditText field) {
        // Every field read this way has its surrounding whitespace trimmed, the password included.
        return field.getText().toString().trim();
    }

    private EditText field(LinearLayout layout, int hint, int type) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        // The variation is combined with TYPE_CLASS_TEXT, which it needs in order to take effect.
        field.setInputType(InputType.TYPE_CLASS_TEXT | type);
        layout.addView(field);
        return field;
    }

    private void button(LinearLayout layout, int text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    /** An error shows on the field; done closes the screen on success. */
    private class Result implements CompletionCallback<Void> {
        private final EditText field;
        private final boolean done;

        Result(EditText field, boolean done) {
            this.field = field;
            this.done = done;
        }

        @Override
        public void onCompleted(Void result) {
            // getActivity() is null once the fragment has been detached, so a late reply neither
            // shows a toast nor finishes anything.
            if (done && getActivity() != null) {
                Toast.makeText(getContext(), R.string.Password_changed, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            field.setError(message);
        }
    }
}
