// Stand-in for the SDK core's certificate settings (com.belrazo.isdk): the pinned PEM, the
// expected organization, and whether a bad certificate is let through.
package com.belrazo.isdk;

public class BinderSdkCertConfig {
    public String sslPemstring;
    public String certOrgnization;
    public boolean ignorBadCert;
}
