/*
 * Checks CertUtilImpl from both ends. It creates self-signed or dated certificates, feeds their
 * PEM text and an encoded private key to check, and reads the result flags and messages. One test
 * covers a matching key, a bare PEM body and a foreign key. The other covers an expired
 * certificate and text that is no certificate at all.
 */
package de.priritor.commons.cert.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.commons.cert.api.CertUtil;
import de.priritor.commons.cert.api.CertificateAndKey;
import de.priritor.commons.cert.api.CertificateCheckResult;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.junit.jupiter.api.Test;

class CertUtilImplTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets its own CertUtilImpl.
     */
    private final CertUtil certUtil = new CertUtilImpl();

    @Test
    void selfSignedCertificateMatchesItsKeyButNotAnother() throws Exception {
        final CertificateAndKey created = certUtil.createCertificate("CN=sp.example.test");

        // The key created with the certificate belongs to it, so valid, key present and not
        // expired all hold together.
        final CertificateCheckResult matching = certUtil.check(created.getCertificatePEM(), created.getPrivateKeyPEM());
        assertTrue(matching.isValid() && matching.isPrivateKeyPresent() && !matching.isExpired());
        assertTrue(matching.getCertificate().getSubjectX500Principal().getName().contains("sp.example.test"));

        // the PEM body alone is enough: missing BEGIN and END lines are added
        final String bareBody = created.getCertificatePEM().replaceAll("-----[A-Z ]+-----", "").trim();
        // No private key is given, and a certificate alone still checks as valid.
        assertTrue(certUtil.check(bareBody, null).isValid());

        // A fresh RSA key, encoded with encodeBase64 into the form that check takes.
        final String otherKey = certUtil.encodeBase64(rsaKeyPair().getPrivate());
        final CertificateCheckResult notMatching = certUtil.check(created.getCertificatePEM(), otherKey);
        // A key that does not belong to the certificate makes the result invalid.
        assertFalse(notMatching.isValid());
    }

    @Test
    void expiredAndNonPemCertificatesAreReported() throws Exception {
        final KeyPair keyPair = rsaKeyPair();
        // Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000. The 24L keeps the product in
        // long arithmetic.
        final long day = 24L * 60 * 60 * 1000;
        final long now = System.currentTimeMillis();
        // Validity runs from ten days ago until one day ago, so the certificate is already past
        // its end.
        final String expired = certUtil.getPEM(certUtil.createCertificate(keyPair.getPublic(), keyPair.getPrivate(),
            "CN=old", new Date(now - 10 * day), new Date(now - day)));

        final CertificateCheckResult expiredResult = certUtil.check(expired, certUtil.encodeBase64(keyPair.getPrivate()));
        assertTrue(expiredResult.isExpired());
        // The first message names the expiry.
        assertTrue(expiredResult.getMessages().get(0).startsWith("Certificate is expired or not yet valid"));

        final CertificateCheckResult nonPem = certUtil.check("this is no certificate", null);
        assertFalse(nonPem.isValid());
        assertFalse(nonPem.getMessages().isEmpty());
        // Blank input is refused as well.
        assertFalse(certUtil.check(" ", null).isValid());
    }

    /**
     * Each call makes a new 2048-bit RSA pair.
     */
    private static KeyPair rsaKeyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }
}
