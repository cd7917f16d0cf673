package de.priritor.commons.cert.api;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;

public interface CertificateAndKey {

    @Nonnull
    X509Certificate getCertificate();

    @Nonnull
    String getCertificatePEM();

    @Nonnull
    PrivateKey getPrivateKey();

    @Nonnull
    String getPrivateKeyPEM();
}
