/*
 * Immutable holder of a domain's SSO provider names and the normal provider's id, filled once
 * through the constructor.
 */
package com.belrazo.binder.model.entity;

/** The SSO identity providers of a domain: the normal one's name and id, the local one's name; each may be null. */
public class SsoOptions {
    private final String normalIdpName;
    private final String normalIdpId;
    private final String localIdpName;

    public SsoOptions() {
        // The no-argument form leaves every value null, so each getter then returns null.
        this(null, null, null, null);
    }

    public SsoOptions(String normalIdpName, String normalIdpId, String localIdpName, String localIdpId) {
        this.normalIdpName = normalIdpName;
        this.normalIdpId = normalIdpId;
        this.localIdpName = localIdpName;
    }

    public String getNormalIdpName() {
        return normalIdpName;
    }

    public String getNormalIdpId() {
        return normalIdpId;
    }

    public String getLocalIdpName() {
        return localIdpName;
    }
}
