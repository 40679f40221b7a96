/*
 * Names one business server by a domain and an optional domain id, both fixed at construction.
 */
package com.belrazo.sdk.common;

/** The business server the core talks to: a base domain, or a domain with its domain id. */
public class SDKBizServerFactory {
    private final String domain;
    private final String domainId;

    public SDKBizServerFactory(String baseDomain) {
        // A base domain has no domain id, so the id stays null; toString() then shows the domain
        // alone.
        this(baseDomain, null);
    }

    public SDKBizServerFactory(String domain, String domainId) {
        this.domain = domain;
        this.domainId = domainId;
    }

    /** The server's domain; the core is made for it. */
    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        // For example, a domain "d" with id "7" gives "d (7)", and a base domain "d" gives "d".
        return domainId == null ? domain : domain + " (" + domainId + ")";
    }
}
