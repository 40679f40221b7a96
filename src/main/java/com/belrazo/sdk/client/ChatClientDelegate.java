/*
 * Declares how a caller registers one listener for the linked user's audit events.
 */
package com.belrazo.sdk.client;

import com.belrazo.sdk.chat.model.AuditEvent;

/** What a linked app holds: the way to hear the linked user's audit events. */
public interface ChatClientDelegate {

    /**
     * Called with one AuditEvent for each event heard.
     */
    interface AuditEventListener {
        void onEvent(AuditEvent event);
    }

    void setAuditEventListener(AuditEventListener listener);
}
