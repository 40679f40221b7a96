package com.belrazo.mepsdk.account;

import com.belrazo.binder.ui.meet.ring.RingScreenActivity;

/** The incoming ring of a meet in multi-account mode (registry slot 22). */
public class MultiMeetRingActivity extends RingScreenActivity {
}
