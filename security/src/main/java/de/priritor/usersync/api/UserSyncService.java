/*
 * Starts connector syncs. Both startSync and syncSingleUser first fetch the connector from
 * ConnectorService and refuse one that still needs OAuth authorization. startSync then creates a
 * sync status and hands connector.sync to a thread pool, while syncSingleUser calls the connector
 * on the caller's thread. destroy stops the pool when the bean is disposed.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.oauth.OAuthFlow;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.DisposableBean;

/**
 * Runs the syncs of the connectors: full syncs in the background, single-user syncs at once.
 */
@Named
public class UserSyncService implements DisposableBean {

    private final ConnectorService connectorService;
    private final SyncStatusRepository syncStatusRepository;
    /**
     * A cached pool adds a thread for each concurrent sync and reuses idle ones; the threads are
     * named "usersync" and are daemons, so they do not keep the JVM from exiting.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "usersync");
        thread.setDaemon(true);
        return thread;
    });

    @Inject
    public UserSyncService(final ConnectorService connectorService, final SyncStatusRepository syncStatusRepository) {
        this.connectorService = connectorService;
        this.syncStatusRepository = syncStatusRepository;
    }

    /**
     * Starts a full sync of the connector in the background. If a sync of the connector is active already, that one's
     * status is returned and no other sync is started.
     */
    @Nonnull
    public synchronized SyncStatus startSync(@Nonnull final String connectorUID, final boolean simulate, final boolean scheduled)
            throws ConnectorNotFoundException, ConnectorNotAvailableException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        // A failure here throws before any status is created, so an unknown, failed or
        // unauthorized connector leaves no record.
        final Connector<?> connector = getAvailableConnector(connectorUID);
        final SyncStatus last = syncStatusRepository.getLast(connectorUID);
        // Because the method is synchronized, two calls on this service for the same connector
        // cannot both pass this check; a second call gets the active status back instead.
        if (last != null && last.isActive()) {
            return last;
        }
        final SyncStatus syncStatus = syncStatusRepository.create(connectorUID, simulate, scheduled);
        // The status is returned at once while the sync runs on a pool thread, receiving that
        // status and null as its second argument.
        executor.execute(() -> connector.sync(syncStatus, null));
        return syncStatus;
    }

    @Nonnull
    public SyncSingleUserResult syncSingleUser(@Nonnull final String identifier,
                                               @Nullable final MapStructuredData additionalData,
                                               @Nullable final AtlasUserAdapter.CopyBehaviour copyBehaviour,
                                               @Nullable final String connectorUID,
                                               final boolean simulate)
            throws ConnectorNotFoundException, ConnectorNotAvailableException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        // Not synchronized and run on the calling thread, so a single-user sync can run alongside
        // a full sync.
        return getAvailableConnector(connectorUID).syncSingleUser(identifier, additionalData, copyBehaviour, simulate);
    }

    /**
     * @return the connectors' names (keys) and unique ids (values)
     */
    @Nonnull
    public List<Map.Entry<String, String>> getAvailableConnectorNamesAndUniqueIds() {
        // Lists only created connectors, taking the name from the configuration and the id from
        // the connector.
        return connectorService.getConnectors().stream()
                .map(entry -> new AbstractMap.SimpleImmutableEntry<>(entry.getConnector().getConfiguration().getName(), entry.getConnector().getUniqueId()))
                .collect(Collectors.toList());
    }

    @Nonnull
    private Connector<?> getAvailableConnector(@Nullable final String connectorUID)
            throws ConnectorNotFoundException, ConnectorNotAvailableException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        final Connector<?> connector = connectorService.getConnector(connectorUID);
        // Connectors without OAuthFlow are returned as they are; OAuth connectors are returned
        // only once they are authorized.
        if (connector instanceof OAuthFlow && ((OAuthFlow) connector).isAuthorizationRequired()) {
            throw new ConnectorNotAvailableException("Connector " + connector.getConfiguration().getName() + " has to be authorized first.");
        }
        return connector;
    }

    @Override
    public void destroy() {
        // Interrupts running syncs and takes no new tasks; a sync that ignores interruption keeps
        // running on its daemon thread.
        executor.shutdownNow();
    }
}
