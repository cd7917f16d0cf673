/*
 * Builds OneLogin connectors for the connector framework: getConnectorClass reports
 * OneLoginConnector as the type this factory makes, and create constructs one from the given
 * connector service, user adapter and configuration, passing the new-connector flag and the
 * last-updated time through.
 */
package de.priritor.usersync.builtin.onelogin;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorFactory;

import javax.annotation.Nonnull;
import javax.inject.Named;

@Named
public class OneLoginConnectorFactory implements ConnectorFactory {

    @Nonnull
    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> getConnectorClass() {
        return OneLoginConnector.class;
    }

    @Nonnull
    @Override
    public Connector<?> create(@Nonnull final ConnectorService connectorService, @Nonnull final AtlasUserAdapter atlasUserAdapter,
                               @Nonnull final ConnectorConfiguration configuration, final boolean newConnector, final long lastUpdated)
            throws ConfigurationFailedException {
        // The cast needs a OneLoginConnectorConfiguration, so any other configuration type throws
        // ClassCastException here before the connector's constructor runs; newConnector and
        // lastUpdated reach the constructor unchanged.
        return new OneLoginConnector(connectorService, atlasUserAdapter, (OneLoginConnectorConfiguration) configuration, newConnector, lastUpdated);
    }
}
