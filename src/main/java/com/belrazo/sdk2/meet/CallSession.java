/*
 * Holds a meet id and a session key, both fixed at construction and exposed by getters.
 */
package com.belrazo.sdk2.meet;

/** A joined call: its meet and the session key the server handed out. */
public class CallSession {
    private final String meetId;
    private final String sessionKey;

    public CallSession(String meetId, String sessionKey) {
        this.meetId = meetId;
        this.sessionKey = sessionKey;
    }

    public String getMeetId() {
        return meetId;
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
