package de.priritor.commons.cert.api;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Certificate and key helpers. Every method except check reports failures as CertUtilException.
 */
public interface CertUtil {

    /**
     * Creates a new RSA key pair and a self-signed certificate for it, valid for ten years.
     */
    @Nonnull
    CertificateAndKey createCertificate(@Nonnull String subject) throws CertUtilException;

    /**
     * Self-signed with the key pair's private key and valid for ten years, as in the
     * single-argument variant.
     */
    @Nonnull
    X509Certificate createCertificate(@Nonnull KeyPair keyPair, @Nonnull String subject) throws CertUtilException;

    @Nonnull
    X509Certificate createCertificate(@Nonnull PublicKey publicKey, @Nonnull PrivateKey privateKey, @Nonnull String subject)
        throws CertUtilException;

    /**
     * The subject is also used as the issuer, so the result is self-signed by privateKey.
     */
    @Nonnull
    X509Certificate createCertificate(@Nonnull PublicKey publicKey, @Nonnull PrivateKey privateKey, @Nonnull String subject,
                                      @Nonnull Date notBefore, @Nonnull Date notAfter) throws CertUtilException;

    @Nonnull
    KeyPair createKeyPair() throws CertUtilException;

    /**
     * @return the private key as PEM text
     */
    @Nonnull
    String encodeBase64(@Nonnull PrivateKey privateKey) throws CertUtilException;

    /**
     * Returns the certificate as PEM text, including the BEGIN and END lines.
     */
    @Nonnull
    String getPEM(@Nonnull X509Certificate cert) throws CertUtilException;

    /**
     * Reads a PEM certificate; missing BEGIN and END lines are added.
     */
    @Nonnull
    X509Certificate readCertificate(@Nonnull String pemString) throws CertUtilException;

    /**
     * Reads an unencrypted private key from PEM text.
     */
    @Nonnull
    PrivateKey readPrivateKey(@Nonnull String pemString) throws CertUtilException;

    /**
     * The password is used only when the PEM holds an encrypted key pair.
     */
    @Nonnull
    PrivateKey readPrivateKey(@Nonnull String pemString, @Nullable String password) throws CertUtilException;

    /**
     * Checks a certificate and, if given, whether the private key belongs to it. Never throws.
     */
    @Nonnull
    CertificateCheckResult check(@Nullable String certificatePEM, @Nullable String privateKeyPEM);
}
