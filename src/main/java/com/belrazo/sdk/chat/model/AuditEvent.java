package com.belrazo.sdk.chat.model;

/** One audit log entry of the linked user: its action, stamped with the org and the user's unique id. */
public class AuditEvent {
    private final String orgId;
    private final String uniqueId;
    private final String action;

    public AuditEvent(String orgId, String uniqueId, String type, String action, long time, String detail) {
        this.orgId = orgId;
        this.uniqueId = uniqueId;
        this.action = action;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getAction() {
        return action;
    }
}
