/*
 * Extends AtlasUserTestHost with the UserSync services. A ConnectorService works on a plugin
 * settings store kept for the host's lifetime, and a UserSyncService writes its statuses and user
 * results into a database of its own. Tests save connectors through connectorService and may build
 * more services on the same settings. They run syncs through sync, which blocks until the returned
 * status is no longer active. They then read users back through user and userNames.
 */
package de.priritor.usersync;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.impl.user.AtlasUserTestHost;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.heartbeat.HeartbeatReceiver;
import de.priritor.usersync.heartbeat.HeartbeatSender;
import de.priritor.usersync.impl.AoSyncStatus;
import de.priritor.usersync.impl.AoSyncStatusAttributes;
import de.priritor.usersync.impl.AoSyncStatusMessage;
import de.priritor.usersync.impl.AoSyncUserResult;
import de.priritor.usersync.impl.ClusterNodeInformation;
import de.priritor.usersync.impl.SyncStatusRepositoryImpl;
import de.priritor.usersync.impl.SyncUserResultRepositoryImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorFactory;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * UserSync on the atlasuser test host, as Jira at http://localhost:2990/jira: the connector service with the given
 * connector factory and the sync service with its status in a fresh in-memory database.
 */
public class UserSyncTestHost extends AtlasUserTestHost {

    /**
     * Shared by every ConnectorService this host builds, so connectors saved through one service
     * are visible to the next.
     */
    private final PluginSettingsFactory pluginSettingsFactory = new PluginSettingsFactory();
    public final ConnectorService connectorService;
    public final UserSyncService userSyncService;

    public UserSyncTestHost(final ConnectorFactory connectorFactory) {
        // Built first because both the sync service and its status repository take it.
        connectorService = connectorService(connectorFactory);
        // The random UUID gives each host its own in-memory HSQLDB database, so tests do not see
        // each other's statuses.
        final ActiveObjects ao = new ActiveObjects("jdbc:hsqldb:mem:usersync-" + UUID.randomUUID());
        // Creates the tables for the four entity classes before the repositories touch them.
        ao.migrate(AoSyncStatus.class, AoSyncStatusMessage.class, AoSyncStatusAttributes.class, AoSyncUserResult.class);
        userSyncService = new UserSyncService(connectorService, new SyncStatusRepositoryImpl(ao, new EventPublisher(),
                new SyncUserResultRepositoryImpl(ao), new ClusterNodeInformation(), connectorService, new HeartbeatSender(new HeartbeatReceiver())));
    }

    /** Another connector service on the same stored settings, as after a restart. */
    public ConnectorService connectorService(final ConnectorFactory... connectorFactories) {
        // Only the factories passed here are available to the new service. With none, a stored
        // connector cannot be built, and ConnectorServiceTest expects
        // ConnectorFactoryNotAvailableException in that case.
        return new ConnectorService(pluginSettingsFactory, new ApplicationProperties("jira", "Jira", "9.12.0", "http://localhost:2990/jira"),
                userAdapter, directoryAdapter, List.of(connectorFactories));
    }

    /** Runs a full sync, waits for its end and checks that it succeeded. */
    public SyncStatus sync(final Connector<?> connector, final boolean simulate) throws Exception {
        // The returned status keeps changing while the sync runs, which the polling loop below
        // relies on.
        final SyncStatus status = userSyncService.startSync(connector.getUniqueId(), simulate, false);
        // Polling every 100 ms under a 60 second limit allows about 600 checks before the test
        // fails.
        final long deadline = System.currentTimeMillis() + 60_000;
        while (status.isActive()) {
            assertTrue(System.currentTimeMillis() < deadline, "sync still running");
            Thread.sleep(100);
        }
        // On any other result the status messages, joined one per line, become the failure text.
        assertEquals(SyncStatus.Result.SUCCESS, status.getSyncStatusResult(), String.join("\n", status.getMessages()));
        return status;
    }

    public Optional<AtlasUser> user(final Connector<?> connector, final String idAttribute, final String id) {
        // Looks up the first unique user with that attribute value, restricted to the connector's
        // directory.
        return userAdapter.readFirstUniqueUser(AtlasUserReference.create(idAttribute, id, connector.getConfiguration().getDirectoryId()))
                .getResultingUser();
    }

    public List<String> userNames(final Connector<?> connector) throws Exception {
        // Asks for at most 100 user names and sorts them, so comparisons do not depend on search
        // order.
        return crowd.searchUsers(connector.getConfiguration().getDirectoryId(),
                QueryBuilder.queryFor(String.class, EntityDescriptor.user()).returningAtMost(100)).stream().sorted().collect(Collectors.toList());
    }
}
