/*
 * Keeps the process-wide delegate, created eagerly. It records either a base domain or a domain
 * with its domain id, and each setter clears the other form so only one is ever held. The audit
 * event listener is stored separately and is untouched by the domain setters.
 */
package com.belrazo.sdk.client.impl;

import com.belrazo.sdk.client.ChatClientDelegate;

/** The one delegate; it records which domain form the last link was made with. */
public class ChatClientDelegateImpl implements ChatClientDelegate {
    /**
     * Created when the class loads, so getInstance() returns this same object every time.
     */
    private static final ChatClientDelegateImpl INSTANCE = new ChatClientDelegateImpl();

    private String baseDomain;
    private String domain;
    private String domainId;
    private AuditEventListener auditEventListener;

    public static ChatClientDelegateImpl getInstance() {
        return INSTANCE;
    }

    public void setBaseDomain(String baseDomain) {
        this.baseDomain = baseDomain;
        // Clearing the pair keeps toString() and getBaseDomain() from mixing two forms.
        this.domain = null;
        this.domainId = null;
    }

    /** The base domain the last link or switch was made with; null when it named a domain pair. */
    public String getBaseDomain() {
        return baseDomain;
    }

    public void setDomain(String domain, String domainId) {
        // Nulling the base domain makes getBaseDomain() report that a domain pair was used.
        this.baseDomain = null;
        this.domain = domain;
        this.domainId = domainId;
    }

    @Override
    public void setAuditEventListener(AuditEventListener listener) {
        // Holds one listener; a later call replaces it, and null clears it.
        this.auditEventListener = listener;
    }

    public AuditEventListener getAuditEventListener() {
        return auditEventListener;
    }

    @Override
    public String toString() {
        // For example, after setDomain("d", "7") this gives "ChatClientDelegate{d, 7}". Before
        // either setter it gives "ChatClientDelegate{null, null}".
        return "ChatClientDelegate{" + (baseDomain != null ? baseDomain : domain + ", " + domainId) + "}";
    }
}
