/*
 * Hosts JoinMeetFragment for the binder whose id arrives in the "binder_id" extra, passing the
 * binder as a wrapped UserBinderVO under "UserBinderVO". RingManager.showIncomingRing starts this
 * screen, and onDestroy calls stopRing so the ringtone ends however the screen closes.
 */
package com.belrazo.binder.ui.meet.ring;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.common.JoinMeetFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

/** The incoming ring: the join screen of the binder ("binder_id"); leaving it stops the ring. */
public class RingScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation; after a recreation the fragment manager restores the
        // fragment, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Built from the id alone, so a missing extra gives a null id.
            UserBinder binder = new UserBinder(getIntent().getStringExtra("binder_id"));
            args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.from(binder)));
            JoinMeetFragment fragment = new JoinMeetFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        RingManager.getInstance().stopRing();
        super.onDestroy();
    }
}
