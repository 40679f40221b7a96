/*
 * Keeps one CallSession in a shared instance so screens can reach it without passing it in an
 * intent. It is null until setSession() runs and stays until it is replaced.
 */
package com.belrazo.binder.ui.call.session;

import com.belrazo.sdk2.meet.CallSession;

/** The call in progress, for the call screen. */
public class CallSessionHolder {
    private static final CallSessionHolder INSTANCE = new CallSessionHolder();

    private CallSession session;

    public static CallSessionHolder getInstance() {
        return INSTANCE;
    }

    public CallSession getSession() {
        return session;
    }

    public void setSession(CallSession session) {
        this.session = session;
    }
}
