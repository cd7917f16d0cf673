/*
 * Produces random tokens from one shared SecureRandom: 32 bytes encode, without padding, to 43
 * URL-safe Base64 characters.
 */
package de.priritor.commons.util;

import java.security.SecureRandom;
import java.util.Base64;

import javax.annotation.Nonnull;

public final class PasswordUtil {

    private static final SecureRandom secureRandom = new SecureRandom();
    private static final int TOKEN_BYTES = 32;

    private PasswordUtil() {
    }

    /**
     * @return 32 random bytes, URL-safe Base64 encoded
     */
    @Nonnull
    public static String generateSecureRandomToken() {
        final byte[] bytes = new byte[TOKEN_BYTES];
        secureRandom.nextBytes(bytes);
        // Without padding the token holds only letters, digits, '-' and '_'.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
