/*
 * Immutable value holding the PEM text of a certificate and of its private key. The getters return
 * exactly the strings given at construction, so the caller is responsible for the two texts
 * belonging together.
 */
package de.priritor.commons.cert.impl;

import de.priritor.commons.cert.api.CertificateAndKey;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;

public class ImmutableCertificateAndKey implements CertificateAndKey {

    /**
     * Both are set once in the constructor and never change.
     */
    private final String certificatePEM;
    private final String privateKeyPEM;

    public ImmutableCertificateAndKey(@Nonnull final X509Certificate certificate, @Nonnull final String certificatePEM,
                                      @Nonnull final PrivateKey privateKey, @Nonnull final String privateKeyPEM) {
        this.certificatePEM = certificatePEM;
        this.privateKeyPEM = privateKeyPEM;
    }

    @Nonnull
    @Override
    public String getCertificatePEM() {
        return certificatePEM;
    }

    @Nonnull
    @Override
    public String getPrivateKeyPEM() {
        return privateKeyPEM;
    }
}
