/*
 * Stores three certificate settings fixed at construction and exposes them through getters. The
 * class itself never checks or applies them, and null strings are stored as given.
 */
package com.belrazo.sdk;

/** Certificate settings for a link: the server's pinned public key and organization. */
public class LinkConfig {
    private final String certPublicKey;
    private final String certOrganization;
    /**
     * True lets a caller skip certificate errors; this class only carries the flag.
     */
    private final boolean ignoreBadCert;

    public LinkConfig(String certPublicKey, String certOrganization, boolean ignoreBadCert) {
        this.certPublicKey = certPublicKey;
        this.certOrganization = certOrganization;
        this.ignoreBadCert = ignoreBadCert;
    }

    public String getCertPublicKey() {
        return certPublicKey;
    }

    public String getCertOrganization() {
        return certOrganization;
    }

    public boolean isIgnoreBadCert() {
        return ignoreBadCert;
    }
}
