/*
 * Gives every caller the same AuditManager, which is created once when this class loads.
 */
package com.belrazo.binder.model.interactor;

public final class AuditFactory {
    private static final AuditManager AUDIT_MANAGER = new AuditManager();

    private AuditFactory() {
    }

    public static AuditManager getAuditManager() {
        return AUDIT_MANAGER;
    }
}
