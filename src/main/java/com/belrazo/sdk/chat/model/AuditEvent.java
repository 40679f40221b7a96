/*
 * Carries the values of one audit event, all fixed at construction and read back through getters.
 * Nothing is checked, so any string field may be null.
 */
package com.belrazo.sdk.chat.model;

/**
 * One audit log entry of the linked user: its type, action, time and detail, stamped with the org
 * and the user's unique id.
 */
public class AuditEvent {
    private final String orgId;
    private final String uniqueId;
    private final String type;
    private final String action;
    /**
     * Stored as passed; the class adds no unit or conversion.
     */
    private final long time;
    private final String detail;

    public AuditEvent(String orgId, String uniqueId, String type, String action, long time, String detail) {
        this.orgId = orgId;
        this.uniqueId = uniqueId;
        this.type = type;
        this.action = action;
        this.time = time;
        this.detail = detail;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public long getTime() {
        return time;
    }

    public String getDetail() {
        return detail;
    }
}
