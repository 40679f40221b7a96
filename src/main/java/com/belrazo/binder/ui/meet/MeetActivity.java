/*
 * Adds a video-enabled VideoFragment to the content view and implements that fragment's action
 * listener. Each onVideoAreaClicked() toggles the window's full-screen flag.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

/** The meet in progress: its video fills the screen, and a tap on it toggles full screen. */
public class MeetActivity extends AppCompatActivity implements VideoFragment.OnVideoFragmentActionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // adding another would show two.
        if (savedInstanceState == null) {
            VideoFragment fragment = new VideoFragment();
            fragment.setVideoEnabled(true);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onVideoAreaClicked() {
        // Tests that one bit alone: when FLAG_FULLSCREEN is set it is cleared, otherwise it is
        // added, and other flags are left as they are.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
