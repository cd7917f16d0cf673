/*
 * A certificate and its private key, both held as PEM text.
 */
package de.priritor.commons.cert.api;

import javax.annotation.Nonnull;

public interface CertificateAndKey {

    @Nonnull
    String getCertificatePEM();

    @Nonnull
    String getPrivateKeyPEM();
}
