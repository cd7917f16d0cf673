/*
 * Creates self-signed RSA X.509 certificates, converts certificates and private keys to and from
 * PEM text, and checks whether a PEM certificate and a private key belong together. The
 * createCertificate overloads all end in the five-argument version. The subject-only overload
 * first generates a 4096-bit key pair, the key-pair overload splits the pair, and the
 * three-argument overload adds a validity window of ten years from now. Reading goes through
 * Bouncy Castle's PEMParser, and readCertificate first repairs missing header or footer lines.
 * check chains these steps: it reads the certificate, tests its dates, then reads the key and runs
 * an encrypt-decrypt round trip, reporting each outcome through a result builder instead of
 * throwing.
 */
package de.priritor.commons.cert.impl;

import de.priritor.commons.cert.api.CertUtil;
import de.priritor.commons.cert.api.CertUtilException;
import de.priritor.commons.cert.api.CertificateAndKey;
import de.priritor.commons.cert.api.CertificateCheckResult;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.bc.BcPEMDecryptorProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertUtilImpl implements CertUtil {

    /**
     * Signature algorithm for the self-signed certificates; it needs an RSA private key, which
     * matches the keys createKeyPair generates.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Length of the default validity window in calendar years, applied by the three-argument
     * createCertificate.
     */
    private static final int YEARS_VALID = 10;
    private static final int KEY_SIZE = 4096;

    /**
     * Shared by all instances and used for both creating and reading certificates; it turns Bouncy
     * Castle certificate holders into JCA X509Certificate objects through an explicitly created
     * Bouncy Castle provider.
     */
    private static final JcaX509CertificateConverter certConverter =
        new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider());
    /**
     * Turns parsed PEM key structures into JCA PrivateKey objects; no provider is set, so the
     * converter's default lookup applies.
     */
    private final JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter();

    private static final Logger logger = LoggerFactory.getLogger(CertUtilImpl.class);

    /**
     * The header ends with a line break and the footer starts with one, so the base64 body sits on
     * its own lines when readCertificate prepends, appends or replaces these markers.
     */
    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n";
    private static final String END_CERTIFICATE = "\n-----END CERTIFICATE-----";


    /**
     * Returns the certificate with its PEM text and the private key with its PEM text, all derived
     * from one freshly generated key pair.
     */
    @Override
    public CertificateAndKey createCertificate(final String subject) throws CertUtilException {
        final KeyPair keyPair = createKeyPair();
        final X509Certificate certificate = createCertificate(keyPair, subject);
        return new ImmutableCertificateAndKey(certificate, getPEM(certificate), keyPair.getPrivate(),
            encodeBase64(keyPair.getPrivate()));
    }

    @Override
    public X509Certificate createCertificate(final KeyPair keyPair, final String subject) throws CertUtilException {
        return createCertificate(keyPair.getPublic(), keyPair.getPrivate(), subject);
    }

    @Override
    public X509Certificate createCertificate(final PublicKey publicKey, final PrivateKey privateKey, final String subject)
        throws CertUtilException {

        // The window starts at the current instant; a certificate made now expires at the same day
        // and time ten years later, because Calendar.add moves only the year field.
        final Date notBefore = new Date();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(notBefore);
        cal.add(Calendar.YEAR, CertUtilImpl.YEARS_VALID);
        final Date notAfter = cal.getTime();
        return createCertificate(publicKey, privateKey, subject, notBefore, notAfter);

    }

    @Override
    public X509Certificate createCertificate(final PublicKey publicKey, final PrivateKey privateKey, final String subject,
                                             final Date notBefore, final Date notAfter)
        throws CertUtilException {

        // The subject string must be in X.500 name syntax, such as "CN=example"; the same name is
        // used as issuer and subject below, which makes the certificate self-signed.
        final X500Name issuer = new X500Name(subject);
        // The serial number is the current time in milliseconds since the epoch.
        final BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
        // Re-encodes the public key into the X.509 SubjectPublicKeyInfo structure that the builder
        // expects.
        final SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());

        final X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
            issuer,
            serial,
            notBefore,
            notAfter,
            issuer,
            publicKeyInfo
        );

        ContentSigner signer;
        try {
            // Signing uses the given private key; a key unsuitable for SHA256withRSA makes the
            // build fail with OperatorCreationException, which is wrapped.
            signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(privateKey);
        } catch (final OperatorCreationException e) {
            throw new CertUtilException(e);
        }
        // Builds and signs the certificate in one step; the shared converter then turns the holder
        // into a JCA certificate.
        final X509CertificateHolder holder = certificateBuilder.build(signer);

        try {
            return certConverter.getCertificate(holder);
        } catch (final CertificateException e) {
            throw new CertUtilException(e);
        }
    }

    @Override
    public KeyPair createKeyPair() throws CertUtilException {

        try {
            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            // Generates a 4096-bit RSA key pair seeded by a fresh SecureRandom.
            keyGen.initialize(KEY_SIZE, new SecureRandom());
            return keyGen.generateKeyPair();
        } catch (final NoSuchAlgorithmException e) {
            throw new CertUtilException(e);
        }
    }

    /**
     * The result is full PEM text, with header and footer lines around the base64 body, as written
     * by JcaPEMWriter.
     */
    @Override
    public String encodeBase64(final PrivateKey privateKey) throws CertUtilException {
        final StringWriter stringWriter = new StringWriter();
        final JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
        try {
            pemWriter.writeObject(privateKey);
            // Closing flushes the buffered PEM writer; reading the StringWriter before this could
            // return incomplete text.
            pemWriter.close();
        } catch (final IOException e) {
            throw new CertUtilException(e);
        }
        return stringWriter.toString();
    }

    @Override
    public String getPEM(final X509Certificate cert) throws CertUtilException {
        final StringWriter writer = new StringWriter();
        final JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
        try {
            pemWriter.writeObject(cert);
            pemWriter.close();
            return writer.toString();
        } catch (final IOException e) {
            throw new CertUtilException(e);
        }
    }

    /**
     * Accepts a PEM certificate whose header or footer line may be missing, for example a bare
     * base64 body, and adds or normalizes the marker lines before parsing.
     */
    @Override
    public X509Certificate readCertificate(final String pemString) throws CertUtilException {
        // First check & correct input for missing header or footer lines
        String pemStringWithLines = pemString;

        // Without MULTILINE, ^ only matches at the very start of the string, so a header preceded
        // by any other text counts as missing and a second header is prepended.
        final Pattern patternBegin = Pattern.compile("^-+BEGIN CERTIFICATE-+");
        final Matcher matcherBegin = patternBegin.matcher(pemStringWithLines);
        if (!matcherBegin.find()) {
            pemStringWithLines = BEGIN_CERTIFICATE + pemStringWithLines;
        } else {
            // Replacing with BEGIN_CERTIFICATE guarantees a line break after the header, and any
            // number of dashes around the marker becomes five.
            pemStringWithLines = matcherBegin.replaceAll(BEGIN_CERTIFICATE);
        }

        // $ matches at the end of input or just before one final line terminator, so a footer
        // followed by a trailing newline is still found.
        final Pattern patternEnd = Pattern.compile("-+END CERTIFICATE-+$");
        final Matcher matcherEnd = patternEnd.matcher(pemStringWithLines);
        if (!matcherEnd.find()) {
            pemStringWithLines = pemStringWithLines + END_CERTIFICATE;
        } else {
            pemStringWithLines = matcherEnd.replaceAll(END_CERTIFICATE);
        }

        final StringReader stringReader = new StringReader(pemStringWithLines);
        return readCertificate(stringReader);
    }


    /**
     * Only the first PEM object is read from the reader; anything after it is ignored.
     */
    private X509Certificate readCertificate(final Reader reader) throws CertUtilException {
        try {

            final PEMParser pr = new PEMParser(reader);
            final Object readObject = pr.readObject();
            pr.close();
            if (readObject == null) {
                // Input containing no recognizable PEM block ends up here.
                throw new CertUtilException("PEMParser returned null");
            }

            logger.debug("Object read from PEM is a {}",
                readObject.getClass().getCanonicalName());

            // A well-formed PEM block of another type, such as a key, is rejected with its class
            // name in the message.
            if (!(readObject instanceof X509CertificateHolder)) {
                throw new CertUtilException("Read Object is no X509CertificateHolder but a "
                    + readObject.getClass().getCanonicalName());
            }

            final X509CertificateHolder holder = (X509CertificateHolder)readObject;
            return certConverter.getCertificate(holder);
        } catch (final IOException | CertificateException e) {
            throw new CertUtilException(e);
        }

    }

    @Override
    public PrivateKey readPrivateKey(final String pemString) throws CertUtilException {
        // No password given, so only unencrypted private keys can be read
        return readPrivateKey(pemString, null);
    }

    @Override
    public PrivateKey readPrivateKey(final String pemString, final String password) throws CertUtilException {
        return readPrivateKey(new StringReader(pemString), password);
    }

    /**
     * Accepts three PEM forms: a bare PKCS#8 key, an encrypted key pair that is decrypted with the
     * password, and an unencrypted key pair from which only the private part is kept.
     */
    private PrivateKey readPrivateKey(final Reader reader, final String password) throws CertUtilException {

        try {
            final PEMParser pr = new PEMParser(reader);
            final Object readObject = pr.readObject();
            pr.close();
            if (readObject == null) {
                throw new CertUtilException("PEMParser returned null");
            }

            logger.debug("Object read from PEM is a {}",
                readObject.getClass().getCanonicalName());

            // PEMParser returns PrivateKeyInfo for an unencrypted PKCS#8 "PRIVATE KEY" block.
            if (readObject instanceof PrivateKeyInfo) {
                final PrivateKeyInfo privateKeyInfo = (PrivateKeyInfo)readObject;
                return keyConverter.getPrivateKey(privateKeyInfo);
            } else if (readObject instanceof PEMEncryptedKeyPair) {
                // Handle the case where the private key is encrypted.
                final PEMEncryptedKeyPair encryptedKeyPair = (PEMEncryptedKeyPair)readObject;
                final PEMDecryptorProvider decProvider = new BcPEMDecryptorProvider(password.toCharArray());
                // Decryption yields a plain key pair; only its private half is converted and
                // returned.
                final PEMKeyPair keyPair = encryptedKeyPair.decryptKeyPair(decProvider);
                final PrivateKeyInfo privateKeyInfo = keyPair.getPrivateKeyInfo();
                return keyConverter.getPrivateKey(privateKeyInfo);
            } else if (readObject instanceof PEMKeyPair) {
                // Handle the case where the private key is inside a key pair.
                final PrivateKeyInfo privateKeyInfo = ((PEMKeyPair)readObject).getPrivateKeyInfo();
                return keyConverter.getPrivateKey(privateKeyInfo);
            } else {
                // Any other PEM type, for example a certificate, ends here.
                throw new CertUtilException("Read Object is no PrivateKeyInfo or PEMEncryptedKeyPair but a "
                    + readObject.getClass().getCanonicalName());
            }
        } catch (final IOException e) {
            throw new CertUtilException(e);
        }
    }

    /**
     * Never throws: every failure is logged and recorded as an invalid result carrying the
     * exception message. Expiry is recorded separately from validity, and a missing key still
     * yields a result that carries the parsed certificate.
     */
    @Override
    public CertificateCheckResult check(final String certificatePEM, final String privateKeyPEM) {
        final CertificateCheckResultBuilder checkBuilder = new CertificateCheckResultBuilder();
        try {

            // A blank certificate is reported as invalid without a message, and nothing further is
            // read.
            if (certificatePEM == null || certificatePEM.trim().isEmpty()) {
                checkBuilder.invalid();
                return checkBuilder.build();
            }

            final X509Certificate cert = readCertificate(certificatePEM);
            checkBuilder.certificate(cert);
            // Marked valid as soon as it parses; a later key mismatch or exception overrides this
            // with invalid.
            checkBuilder.valid();
            checkExpired(cert, checkBuilder);

            // Checking stops here when no key is given, so the result reflects only the
            // certificate and its dates.
            if (privateKeyPEM == null || privateKeyPEM.trim().isEmpty()) {
                // Private key not available to check
                checkBuilder.noPrivateKey();
                return checkBuilder.build();
            }

            checkBuilder.privateKey();

            // The one-argument read supplies no password, so this step expects an unencrypted key.
            final PrivateKey privateKey = readPrivateKey(privateKeyPEM);

            // Encrypt something using public key and decrypt it with private key
            final PublicKey publicKey = cert.getPublicKey();
            // The round trip proves the pair, because only the private key matching the
            // certificate's public key recovers the plaintext. With a wrong key, decryption may
            // throw instead of returning other bytes, and the catch below then records the result
            // as invalid.
            final Cipher encCipher = Cipher.getInstance("RSA");
            encCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            final byte [] source = "thisIsAtestString".getBytes();
            final byte [] encrypted = encCipher.doFinal(source);

            final Cipher decCipher = Cipher.getInstance("RSA");
            decCipher.init(Cipher.DECRYPT_MODE, privateKey);
            final byte [] decrypted = decCipher.doFinal(encrypted);

            checkBuilder.privateKey();
            if (Arrays.equals(source, decrypted)) {
                // Success, both keys match
                checkBuilder.valid();
            } else {
                checkBuilder.invalid().message("Certificate and key do not match");
            }


        } catch (final Exception e) {
            // Catching Exception covers parse errors, key errors and cipher failures alike; the
            // exception's message becomes the result message.
            logger.info("Certificate check failed", e);
            checkBuilder.invalid().message(e.getMessage());
        }
        return checkBuilder.build();
    }

    /**
     * Both expired and not-yet-valid set expired to true and add a message with the exception
     * text, while the valid or invalid state is left unchanged.
     */
    private void checkExpired(final X509Certificate cert, final CertificateCheckResultBuilder checkBuilder) {

        try {
            cert.checkValidity();
            checkBuilder.expired(false);
        } catch (final CertificateExpiredException | CertificateNotYetValidException e) {
            checkBuilder.message("Certificate is expired or not yet valid: " + e.getMessage());
            checkBuilder.expired(true);
        }
    }

}
