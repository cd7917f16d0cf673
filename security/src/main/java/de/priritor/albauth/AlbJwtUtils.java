package de.priritor.albauth;

import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ALB signs the {@code x-amzn-oidc-data} token with an EC key whose public key it serves per region and key id.
 * The URL of the public keys is the system property {@value #PUBLIC_KEY_URL_PROPERTY}, with {@code {region}} and
 * {@code {kid}} filled in; it defaults to the AWS one.
 */
public final class AlbJwtUtils {

    public static final String PUBLIC_KEY_URL_PROPERTY = "albauth.publicKeyUrl";
    public static final String DEFAULT_PUBLIC_KEY_URL = "https://public-keys.auth.elb.{region}.amazonaws.com/{kid}";

    private static final Logger logger = LoggerFactory.getLogger(AlbJwtUtils.class);
    // arn:aws:elasticloadbalancing:<region>:<account>:loadbalancer/app/<name>/<id>
    private static final Pattern SIGNER_ARN = Pattern.compile("arn:aws[a-z-]*:elasticloadbalancing:([a-z0-9-]+):.*");
    private static final HTTPWrapper httpWrapper = new HTTPWrapper();

    private AlbJwtUtils() {
    }

    @Nullable
    public static String extractRegion(@Nullable final String signer) {
        if (signer == null) {
            return null;
        }
        // matches() needs the whole signer to fit the ARN pattern. Group 1 is the region, which
        // holds only lower-case letters, digits and hyphens, e.g. "eu-central-1".
        final Matcher matcher = SIGNER_ARN.matcher(signer);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * @return the PEM of the public key, or null if it could not be fetched
     */
    @Nullable
    public static String getPublicKeyString(@Nonnull final String region, @Nullable final String kid) {
        if (kid == null) {
            logger.error("The token names no key id");
            return null;
        }
        // The property is read on every call, so a change applies without a restart. The key id is
        // URL-encoded so it cannot add path segments or a query; the region is inserted as it is.
        final String url = System.getProperty(PUBLIC_KEY_URL_PROPERTY, DEFAULT_PUBLIC_KEY_URL)
                .replace("{region}", region)
                .replace("{kid}", URLEncoder.encode(kid, StandardCharsets.UTF_8));
        final ResponseWrapper response = httpWrapper.get(url);
        if (!response.isSuccess()) {
            logger.error("Could not fetch the public key from {}: {}", url, response.getMessage());
            return null;
        }
        return response.getBody();
    }

    /**
     * @param pem an EC public key in PEM ("BEGIN PUBLIC KEY")
     * @throws IllegalArgumentException if it is none
     */
    @Nonnull
    public static PublicKey createPublicKeyFromString(@Nonnull final String pem) {
        // Strips the PEM markers and the line breaks, leaving only the Base64 of the X.509 key.
        final String base64 = pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").replaceAll("\\s", "");
        try {
            // Invalid Base64 makes the decoder throw IllegalArgumentException itself, which fits
            // the documented contract as well.
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (final GeneralSecurityException e) {
            throw new IllegalArgumentException("Not an EC public key: " + e.getMessage(), e);
        }
    }
}
