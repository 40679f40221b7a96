/*
 * Starts a meet join flow from a link. start() packs the link, its host and the session code into
 * the intent. onCreate registers the code's domain with MeetManager and then, on first creation
 * only, adds a JoinMeetFragment filled with the signed-in user's name and email, the link's
 * password and the session code.
 */
package com.belrazo.mepwl.meet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.User;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.common.JoinMeetFragment;
import com.belrazo.isdk.SdkClient;

/**
 * The screen a meet link opens: the join preview for the link's session code, joining as the
 * signed-in user's name and email where there is one, with the link's "password".
 */
public class HandleJoinMeetActivity extends AppCompatActivity {

    /** host is the link's domain, where the guest join looks the session code up. */
    public static void start(Context context, Uri uri, String host, String sessionCode) {
        Intent intent = new Intent(context, HandleJoinMeetActivity.class);
        intent.setData(uri);
        intent.putExtra("sessioncode", sessionCode);
        intent.putExtra("domain", host);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, before the saved-state return, so the code's domain is
        // registered again after recreation as well.
        MeetManager.getInstance().setSessionCodeDomain(getIntent().getStringExtra("sessioncode"),
                getIntent().getStringExtra("domain"));
        // After recreation the fragment manager restores the fragment, so adding another one here
        // would duplicate it.
        if (savedInstanceState != null) {
            return;
        }
        String userName = null;
        String email = null;
        SdkClient sdk = SdkHolder.getSdk();
        // With no SDK or no signed-in user, name and email stay null and the join form gets nulls.
        if (sdk != null && sdk.isLoggedIn()) {
            User me = new User();
            me.setObjectId(sdk.getUserObjectId());
            userName = me.getFullName();
            // The user entity has no email getter; the core holds it as a user property.
            email = sdk.getStringValue(me.getObjectId(), "", "email");
        }
        Uri uri = getIntent().getData();
        JoinMeetFragment fragment = new JoinMeetFragment();
        // The password is null when the intent has no data or the link has no password parameter.
        fragment.setArguments(JoinMeetFragment.createArguments(email, userName,
                uri == null ? null : uri.getQueryParameter("password"),
                getIntent().getStringExtra("sessioncode")));
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }
}
