/*
 * Handles users that an identity provider pushes over SCIM instead of pulling them: doSync only
 * logs that there is nothing to fetch, and findUser always fails. The package-private read,
 * receive and delete methods work on the connector's directory through the user adapter, matching
 * users by the configured find-by attribute or by username. Received users run through the base
 * class's syncUser. Their results, and deletions that found a user, are added to a shared status
 * in state LISTENING, which listeningSyncStatus reuses until it is older than the configured
 * maximum age.
 */
package de.priritor.usersync.builtin.scim;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.task.api.Task;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.SyncStatusFacadeImpl;
import de.priritor.usersync.spi.AbstractConnector;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives users from an identity provider by SCIM 2.0 ({@link ScimRestResource}) instead of fetching them. Each received
 * user goes through {@link #syncUser} like a synced one; the results are kept in a sync status in the state LISTENING,
 * which collects them for {@link ScimConnectorConfiguration#getMaxSyncResultAge()} minutes before the next one starts.
 */
public class ScimConnector extends AbstractConnector<ScimConnectorConfiguration> {
    static final String NAME = "SCIM";
    private static final Logger logger = LoggerFactory.getLogger(ScimConnector.class);
    private static final List<String> CONNECTOR_USER_ATTRIBUTES = Arrays.asList("id", "externalId", "userName", "displayName", "name.givenName",
            "name.familyName", "emails", "groups", "active");

    ScimConnector(@Nonnull final ConnectorService connectorService, @Nonnull final AtlasUserAdapter atlasUserAdapter,
                  @Nonnull final ScimConnectorConfiguration configuration, final boolean newConnector, final long lastUpdated)
            throws ConfigurationFailedException {
        // No attribute mapping template resource is given to the base class.
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, null);
    }

    @Override
    protected void doSync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade) {
        syncStatusFacade.add("The identity provider sends the users of a SCIM connector; there is nothing to fetch.", SyncStatusFacade.LogLevel.INFO, logger);
    }

    @Nonnull
    @Override
    protected FindUserResult findUser(@Nonnull final String identifier, @Nullable final MapStructuredData additionalData) {
        return FindUserResult.failed("A SCIM connector cannot look up users; the identity provider sends them.");
    }

    /**
     * @param id the value of the find-by attribute
     */
    @Nonnull
    AtlasUserResult readUser(@Nonnull final String id) {
        // The id is matched against the configured find-by attribute within the connector's
        // directory.
        return atlasUserAdapter.readFirstUniqueUser(reference(id));
    }

    @Nonnull
    AtlasUserResult readUserByName(@Nonnull final String userName) {
        // Looks the user up by username in the connector's directory, whatever the find-by
        // attribute is.
        return atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.byUsername(userName, configuration.getDirectoryId()));
    }

    /**
     * Maps a SCIM user and creates or updates it in the connector's directory.
     */
    @Nonnull
    SyncUserResult receiveUser(@Nonnull final MapStructuredData scimUser, @Nonnull final SyncStatusRepository syncStatusRepository)
            throws TransformationFailedException, UserFindFailedException {
        // The status is fetched before the sync so that both the result and any failure land in
        // the current listening window.
        final SyncStatus syncStatus = listeningSyncStatus(syncStatusRepository);
        final SyncStatusFacade syncStatusFacade = new SyncStatusFacadeImpl(syncStatus);
        final SyncUserResult result;
        try {
            result = syncUser(scimUser, null, null, null, System.currentTimeMillis(), false, false);
        } catch (TransformationFailedException | UserFindFailedException e) {
            syncStatusFacade.failPartially("Receiving a user failed: " + e.getMessage(), e, logger);
            // The failure is recorded as partial on the status and then rethrown, so the caller
            // still gets the exception.
            throw e;
        }
        syncStatusFacade.add(result);
        // A failed result without a message is still added to the status but logs no extra
        // warning.
        if (!result.isSuccess() && result.getMessage() != null) {
            syncStatusFacade.add(result.getMessage(), SyncStatusFacade.LogLevel.WARN, logger);
        }
        return result;
    }

    @Nonnull
    AtlasUserResult deleteUser(@Nonnull final String id, @Nonnull final SyncStatusRepository syncStatusRepository) {
        final AtlasUserResult result = atlasUserAdapter.delete(reference(id));
        // Deleting an unknown user leaves the status untouched, so repeated deletes add no
        // entries.
        if (!result.isNotFound()) {
            listeningSyncStatus(syncStatusRepository).add(result);
        }
        return result;
    }

    @Nonnull
    private AtlasUserReference reference(@Nonnull final String id) {
        return AtlasUserReference.create(configuration.getFindByAttributeName(), id, configuration.getDirectoryId());
    }

    /**
     * The connector's last status while it listens and is younger than the maximum age; otherwise that one is done and
     * a new one is started.
     */
    @Nonnull
    private synchronized SyncStatus listeningSyncStatus(@Nonnull final SyncStatusRepository syncStatusRepository) {
        // The method is synchronized, so concurrent receives on this connector are served one at a
        // time; otherwise two of them could each close the old status and create a new one.
        final SyncStatus last = syncStatusRepository.getLast(getUniqueId());
        if (last != null && last.getStatus() == Task.Status.LISTENING) {
            // Example: with getMaxSyncResultAge 60, a status created 45 minutes ago is reused, and
            // one created 61 minutes ago is closed.
            if (System.currentTimeMillis() - last.getCreatedTime() < TimeUnit.MINUTES.toMillis(configuration.getMaxSyncResultAge())) {
                return last;
            }
            // Closing keeps a result that is already set and turns only a still pending one into
            // SUCCESS.
            if (last.getSyncStatusResult() == SyncStatus.Result.PENDING) {
                last.setSyncStatusResult(SyncStatus.Result.SUCCESS);
            }
            last.setStatus(Task.Status.DONE);
        }
        // When the last status is missing, not LISTENING or expired, a new one is created and put
        // straight into LISTENING.
        final SyncStatus syncStatus = syncStatusRepository.create(getUniqueId(), false, false);
        syncStatus.setStatus(Task.Status.LISTENING);
        syncStatus.addMessage("Receiving users from the identity provider.");
        return syncStatus;
    }

    @Nonnull
    @Override
    public Class<ScimConnectorConfiguration> getConfigurationClass() {
        return ScimConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return NAME;
    }

    @Nonnull
    @Override
    public List<String> getConnectorAttributes() {
        // A fixed list of SCIM attribute paths that already includes groups; custom attribute
        // names are allowed as well.
        return CONNECTOR_USER_ATTRIBUTES;
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }
}
