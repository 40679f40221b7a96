/*
 * Activity started for a result that lists the user's chats by name, fetched with a LIST_CHATS
 * core request, and on a tap returns the chosen chat with the share text. The text is read from
 * ShareHelper at tap time, so ShareHandler must have stored it first. A failed request just
 * finishes the activity.
 */
package com.belrazo.binder.core.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.core.CoreRequest;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.util.share.ShareHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.mepwl.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the chat a share goes to, from the signed-in user's chats. The result (RESULT_OK) carries
 * the chat ("extra_open_in_binder", a wrapped UserBinderVO) and the text
 * ("extra_open_in_share_text").
 */
public class SharePicker extends AppCompatActivity {
    /**
     * Chat ids in the same order as the adapter's names, so one list position indexes both.
     */
    private final List<String> chatIds = new ArrayList<>();

    public static void show(Activity activity, int requestCode, Intent shareIntent) {
        // Only the request code goes along; the share text reaches the result through ShareHelper
        // instead.
        activity.startActivityForResult(new Intent(activity, SharePicker.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Choose_a_chat);
        ListView list = new ListView(this);
        ArrayAdapter<String> names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(names);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Builds a UserBinderVO from a new UserBinder for the tapped id and wraps it with
            // Parceler so it fits in the result intent.
            Intent data = new Intent()
                    .putExtra("extra_open_in_binder", Parcels.wrap(UserBinderVO.from(new UserBinder(chatIds.get(position)))))
                    .putExtra("extra_open_in_share_text", ShareHelper.getInstance(this).getText());
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(list);
        // A null sdk and domain mean the configured core and its own domain; the list fills in
        // only when the reply arrives, so it is empty until then.
        CoreRequest.send(null, "LIST_CHATS", null, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject data) {
                // Each chat adds its id and name together, keeping both lists aligned; e.g. chats
                // a named X and b named Y put a at position 0 and b at 1.
                for (JsonObject chat : data.getObjectList("chats")) {
                    chatIds.add(chat.getString("id"));
                    names.add(chat.getString("name"));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // finish without setResult, so the caller gets RESULT_CANCELED and no data.
                finish();
            }
        });
    }
}
