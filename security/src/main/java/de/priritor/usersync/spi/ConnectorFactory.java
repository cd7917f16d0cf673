package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;

import javax.annotation.Nonnull;

/**
 * Creates the connectors of one type; {@link ConnectorService} picks the factory by the configuration's
 * {@link ConnectorConfiguration#tellConnectorClass()}.
 */
public interface ConnectorFactory {

    /**
     * Must equal the tellConnectorClass() value of the configurations this factory is meant to
     * receive, or it is never chosen.
     */
    @Nonnull
    Class<? extends Connector<? extends ConnectorConfiguration>> getConnectorClass();

    /**
     * @param newConnector true if the connector was just configured, false if it is loaded from the settings
     * @param lastUpdated  when the configuration was last saved, in milliseconds since the epoch
     */
    @Nonnull
    Connector<?> create(@Nonnull ConnectorService connectorService,
                        @Nonnull AtlasUserAdapter atlasUserAdapter,
                        @Nonnull ConnectorConfiguration configuration,
                        boolean newConnector,
                        long lastUpdated) throws ConfigurationFailedException;
}
