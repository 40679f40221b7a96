/*
 * Passes a group user between screens as its object id and item id, rebuilds a GroupUser from them
 * in onCreate, and shows its name, job title and email as three lines of one TextView.
 */
package com.belrazo.mepwl.invitation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belrazo.binder.model.entity.GroupUser;

/** The business card of the group user an invitation joined: name, title and email. */
public class BusinessCardActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, String token, GroupUser groupUser, boolean isPrivate) {
        // groupUser must be non-null, since its ids are read here.
        return new Intent(context, BusinessCardActivity.class).putExtra("token", token)
                .putExtra("object_id", groupUser.getObjectId()).putExtra("item_id", groupUser.getId())
                .putExtra("is_private", isPrivate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GroupUser user = new GroupUser(getIntent().getStringExtra("object_id"), getIntent().getStringExtra("item_id"));
        TextView card = new TextView(this);
        // Trimming drops the joining space when a name part is empty: first "Ann" and last "" give
        // "Ann".
        card.setText((user.getFirstName() + " " + user.getLastName()).trim() + "\n" + user.getJobTitle() + "\n"
                + user.getEmail());
        setContentView(card);
    }
}
