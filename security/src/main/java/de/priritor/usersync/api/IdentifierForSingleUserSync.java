package de.priritor.usersync.api;

import javax.annotation.Nonnull;

/**
 * The text by which a single user is looked up in the connector's backend, e.g. an email address.
 */
public class IdentifierForSingleUserSync {

    @Nonnull
    private final String identifier;

    /**
     * The text is kept as given, without trimming or checks.
     */
    public IdentifierForSingleUserSync(@Nonnull final String identifier) {
        this.identifier = identifier;
    }

    @Nonnull
    public String getIdentifier() {
        return identifier;
    }
}
