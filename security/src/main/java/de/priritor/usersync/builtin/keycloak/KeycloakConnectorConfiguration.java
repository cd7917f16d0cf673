package de.priritor.usersync.builtin.keycloak;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * Keycloak settings, on top of the OAuth client credentials.
 */
public interface KeycloakConnectorConfiguration extends OAuthConnectorConfiguration {

    /**
     * The Keycloak server, e.g. https://keycloak.example.com (with /auth for old versions)
     */
    @Nonnull
    String getBaseUrl();

    /**
     * Used as a path segment of the admin URLs and in the token URL.
     */
    @Nonnull
    String getRealm();

    /**
     * Users and groups per request
     */
    int getBatchSize();

    /**
     * A member of a subgroup counts as a member of its parent groups.
     */
    boolean isFetchNestedGroups();
}
