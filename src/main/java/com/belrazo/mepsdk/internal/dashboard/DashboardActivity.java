package com.belrazo.mepsdk.internal.dashboard;

import com.belrazo.mepsdk.internal.landing.MainActivity;

/** The main screen in its dashboard form (a signed-in user's home). */
public class DashboardActivity extends MainActivity {
}
