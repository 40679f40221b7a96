/*
 * Builds and shows a minimal chat screen. createIntent packs the chat, wrapped with Parceler, and
 * the text to share into an intent. ChatActivity unpacks both in onCreate and shows the chat's
 * name above an editable message prefilled with that text.
 */
package com.belrazo.mepsdk.domain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

/** Opening a chat. */
public final class OpenChat {
    /**
     * The constructor is private, so the class only serves as a holder for ChatActivity.
     */
    private OpenChat() {
    }

    /** A chat: its name, and the message being written, which starts as the shared text. */
    public static class ChatActivity extends AppCompatActivity {

        public static Intent createIntent(Context context, UserBinderVO chat, String shareText) {
            Intent intent = new Intent(context, ChatActivity.class);
            // Parcels.wrap makes the view object parcelable, and onCreate unwraps it under the
            // same key.
            intent.putExtra("UserBinderVO", Parcels.wrap(chat));
            intent.putExtra("share_text", shareText);
            return intent;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            UserBinderVO chat = Parcels.unwrap(getIntent().getParcelableExtra("UserBinderVO"));
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(this);
            // The name is read from the SDK by the chat's object id under the "name" key.
            name.setText(SdkHolder.getSdk().getStringValue(chat.toUserBinder().getObjectId(), "", "name"));
            EditText message = new EditText(this);
            message.setText(getIntent().getStringExtra("share_text"));
            layout.addView(name);
            layout.addView(message);
            setContentView(layout);
        }
    }
}
