/*
 * Reports whether the telephony state is anything but idle, so callers can tell when a system call
 * is active.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class PhoneCallUtil {
    private PhoneCallUtil() {
    }

    /**
     * Whether a system phone call is ringing or in progress. Without the phone-state permission
     * the system tells nothing, so no call is seen.
     */
    public static boolean isInPhoneCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Ringing and off-hook both return true; only CALL_STATE_IDLE gives false.
            return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            return false;
        }
    }
}
