/*
 * Adds the OAuth client id and secret to HTTP connector settings.
 */
package de.priritor.usersync.spi;

import javax.annotation.Nonnull;

public interface OAuthConnectorConfiguration extends HTTPConnectorConfiguration {

    @Nonnull
    String getClientId();

    @Nonnull
    String getClientSecret();
}
