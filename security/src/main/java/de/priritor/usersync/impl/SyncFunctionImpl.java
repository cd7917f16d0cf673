/*
 * Feeds each incoming record of user attributes through the connector's user sync and records the
 * outcome in a shared sync status. buildIndex may be called first to fill an attribute index from
 * the user directory, and accept passes that index, or null if it was never built, to every
 * syncUser call. Every call uses the same timestamp, taken once at construction, and the simulate
 * flag read from the status. Transformation and user lookup exceptions are caught per record and
 * handed, with their message, to the facade's fail method.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.LinchpinEventSender;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncFunctionImpl implements SyncFunction {

    private static final Logger logger = LoggerFactory.getLogger(SyncFunctionImpl.class);

    private final Connector<?> connector;

    private final AtlasUserAdapter atlasUserAdapter;

    private final SyncStatus syncStatus;
    private final SyncStatusFacade syncStatusFacade;
    /**
     * Stays null until buildIndex runs; accept passes whatever is here, so records synced before
     * buildIndex get no index.
     */
    private @Nullable AttributeIndex attributeIndex = null;
    /**
     * Wall-clock milliseconds captured once at construction, so every record of this run is synced
     * with the same timestamp, which getTimestamp also returns.
     */
    private final long timestamp;

    private final LinchpinEventSender linchpinEventSender;


    public SyncFunctionImpl(final Connector<?> connector, final AtlasUserAdapter atlasUserAdapter, final SyncStatus syncStatus,
                            final LinchpinEventSender linchpinEventSender) {
        this.connector = connector;
        this.atlasUserAdapter = atlasUserAdapter;
        this.syncStatus = syncStatus;
        // The facade wraps the same status object that is read for the simulate flag, so counters
        // and messages written through it land on the same sync.
        this.syncStatusFacade = new SyncStatusFacadeImpl(syncStatus);
        this.timestamp = System.currentTimeMillis();
        this.linchpinEventSender = linchpinEventSender;
    }



    @Override
    public void accept(@Nonnull final MapStructuredData userAttributes) {
        // Runs before each record, so a cancel request is noticed between records rather than in
        // the middle of one.
        syncStatusFacade.checkCancelAndSendHeartbeat();
        try {
            // Passes the current index (possibly null), the run timestamp and the simulate flag
            // taken from the status.
            final SyncUserResult syncUserResult = connector.syncUser(userAttributes, null, attributeIndex, null, timestamp, false,
                    syncStatus.isSimulate());
            // Every result is counted, successful or not; only a failed result that carries a
            // non-null message also logs that message at WARN.
            syncStatusFacade.add(syncUserResult);
            if (!syncUserResult.isSuccess()) {
                if (syncUserResult.getMessage() != null) {
                    syncStatusFacade.add(syncUserResult.getMessage(), SyncStatusFacade.LogLevel.WARN, logger);
                }
            }
        } catch (final TransformationFailedException e) {
            // The message is prefixed with the stage that failed and the exception is passed
            // along, so the status shows whether transformation or user loading broke.
            syncStatusFacade.fail("Transformation failed: " + e.getMessage(), e, logger);
        } catch (final UserFindFailedException e) {
            syncStatusFacade.fail("Loading user failed: " + e.getMessage(), e, logger);
        }
    }

    @Nonnull
    @Override
    public AtlasUserAdapter getAtlasUserAdapter() {
        return atlasUserAdapter;
    }

    @Override
    public void buildIndex() throws AtlasUserOperationFailedException, AttributeNotSearchableException,
            AttributeNotUniqueException {
        // Only the directory index build is timed; for example, a build of 1200 ms adds "Building
        // index took 1200 milliseconds." to the status messages.
        final Instant startTime = Instant.now();

        final ConnectorConfiguration configuration = connector.getConfiguration();
        // Uses the directory id and the lookup attribute name from the connector configuration and
        // replaces any index built earlier.
        attributeIndex = atlasUserAdapter.buildIndex(configuration.getDirectoryId(), configuration.getFindByAttributeName(),
                syncStatus);

        final Instant endTime = Instant.now();
        final long duration = Duration.between(startTime, endTime).toMillis();
        syncStatus.addMessage("Building index took " + duration + " milliseconds.");
    }


    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public LinchpinEventSender getLinchpinEventSender() {
        return linchpinEventSender;
    }


}
