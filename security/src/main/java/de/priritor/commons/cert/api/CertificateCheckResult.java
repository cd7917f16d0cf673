package de.priritor.commons.cert.api;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result of {@link CertUtil#check(String, String)}.
 */
public interface CertificateCheckResult {

    /**
     * True when the certificate parsed and any given key matched. Expiry does not affect it.
     */
    boolean isValid();

    /**
     * Also true when the certificate is not yet valid.
     */
    boolean isExpired();

    /**
     * @return true if a private key was given to check against the certificate
     */
    boolean isPrivateKeyPresent();

    @Nullable
    X509Certificate getCertificate();

    @Nonnull
    List<String> getMessages();
}
