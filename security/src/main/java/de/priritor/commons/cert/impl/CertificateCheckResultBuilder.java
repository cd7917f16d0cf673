/*
 * Builds the result of a certificate check step by step. The checker sets flags, the certificate
 * and messages through chained calls, then calls build to freeze them into a private immutable
 * result. Flags start false and the certificate starts null. Anything never set therefore reads as
 * invalid, not expired, and without a private key.
 */
package de.priritor.commons.cert.impl;

import de.priritor.commons.cert.api.CertificateCheckResult;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects the findings of a certificate check; messages accumulate in the order they are added.
 */
public class CertificateCheckResultBuilder {

    private boolean valid;
    private boolean expired;
    private boolean privateKeyPresent;
    private X509Certificate certificate;
    /**
     * Copied at each build, so messages added later do not change results already built.
     */
    private final List<String> messages = new ArrayList<>();

    public CertificateCheckResultBuilder valid() {
        this.valid = true;
        return this;
    }

    public CertificateCheckResultBuilder invalid() {
        this.valid = false;
        return this;
    }

    /**
     * Takes a flag instead of a pair of methods. As with the other setters, a later call
     * overwrites an earlier one.
     */
    public CertificateCheckResultBuilder expired(final boolean expired) {
        this.expired = expired;
        return this;
    }

    public CertificateCheckResultBuilder privateKey() {
        this.privateKeyPresent = true;
        return this;
    }

    public CertificateCheckResultBuilder noPrivateKey() {
        this.privateKeyPresent = false;
        return this;
    }

    public CertificateCheckResultBuilder certificate(@Nullable final X509Certificate certificate) {
        this.certificate = certificate;
        return this;
    }

    /**
     * Null is dropped, so callers can pass a possibly null text, such as an exception's
     * getMessage(), without checking it.
     */
    public CertificateCheckResultBuilder message(@Nullable final String message) {
        if (message != null) {
            this.messages.add(message);
        }
        return this;
    }

    @Nonnull
    public CertificateCheckResult build() {
        // List.copyOf gives an unmodifiable list, so callers cannot change getMessages of the
        // result. The builder can keep being used, and build can be called again.
        return new ImmutableCertificateCheckResult(valid, expired, privateKeyPresent, certificate, List.copyOf(messages));
    }

    /**
     * A snapshot of the builder's values at build time. The certificate object itself is shared
     * with the builder, not copied.
     */
    private static final class ImmutableCertificateCheckResult implements CertificateCheckResult {
        private final boolean valid;
        private final boolean expired;
        private final boolean privateKeyPresent;
        private final X509Certificate certificate;
        private final List<String> messages;

        private ImmutableCertificateCheckResult(final boolean valid, final boolean expired, final boolean privateKeyPresent,
                                                final X509Certificate certificate, final List<String> messages) {
            this.valid = valid;
            this.expired = expired;
            this.privateKeyPresent = privateKeyPresent;
            this.certificate = certificate;
            this.messages = messages;
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public boolean isExpired() {
            return expired;
        }

        @Override
        public boolean isPrivateKeyPresent() {
            return privateKeyPresent;
        }

        @Nullable
        @Override
        public X509Certificate getCertificate() {
            return certificate;
        }

        @Nonnull
        @Override
        public List<String> getMessages() {
            return messages;
        }
    }
}
