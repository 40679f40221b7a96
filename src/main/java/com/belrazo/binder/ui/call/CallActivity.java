/*
 * Builds on the meet screen and only sets the title. It does so after MeetActivity's onCreate has
 * added the video, using the parcelable peer user from the launch intent.
 */
package com.belrazo.binder.ui.call;

import android.os.Bundle;

import com.belrazo.binder.ui.meet.MeetActivity;
import com.belrazo.sdk.common.impl.UserImpl;

/** The call in progress: the meet screen, titled with the peer user ("call_peer_user"). */
public class CallActivity extends MeetActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserImpl peer = getIntent().getParcelableExtra("call_peer_user");
        setTitle(peer.getName());
    }
}
