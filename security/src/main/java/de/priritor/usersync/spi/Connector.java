package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.LinchpinEventSender;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fetches users from an identity provider and writes them into the configured directory.
 */
public interface Connector<T extends ConnectorConfiguration> {

    @Nonnull
    T getConfiguration();

    @Nonnull
    String getUniqueId();

    /**
     * The value passed to the connector's constructor, returned unchanged.
     */
    long getLastUpdated();

    @Nonnull
    Class<T> getConfigurationClass();

    @Nonnull
    String getTypeDisplayName();

    /**
     * @return the attributes the connector delivers per user, for the attribute mappings
     */
    @Nonnull
    List<String> getConnectorAttributes();

    /**
     * Capability flags, which AbstractConnector sets to false by default.
     */
    boolean isAllowCustomConnectorAttributes();

    boolean isCanUseRequiredConnectorGroupsGroovy();

    boolean isCanFetchRequiredConnectorGroups();

    boolean isCanUseRequiredConnectorGroupsServerFilter();

    boolean isCanOverrideDefaultConnectTimeoutForOkHttp();

    @Nonnull
    RequiredGroupCheckerHolder getRequiredGroupCheckerHolder();

    /**
     * AbstractConnector returns an empty set unless a connector overrides it.
     */
    @Nonnull
    Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull RequiredGroupCheckerHolder requiredGroupCheckerHolder,
                                                     @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException;

    /**
     * Checks are added to the given result, which is returned. AbstractConnector returns it
     * unchanged.
     */
    ValidationResult checkIdentifierForSingleUserSync(IdentifierForSingleUserSync identifier, @Nonnull ValidationResult result);

    /**
     * AbstractConnector returns an empty list. OAuth connectors combine the token test with a user
     * fetch, and the fetch runs only after a successful token test.
     */
    @Nonnull
    List<ConnectionTestResultEntity.EndpointResult> doConnectionTest();

    /**
     * Runs a full sync and keeps its progress and result in the given status.
     */
    void sync(@Nonnull SyncStatus syncStatus, @Nullable LinchpinEventSender linchpinEventSender);

    /**
     * Looks up one user in the connector's backend and writes it into the directory.
     */
    @Nonnull
    SyncSingleUserResult syncSingleUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData,
                                        @Nullable AtlasUserAdapter.CopyBehaviour copyBehaviour, boolean simulate);

    /**
     * Applies the attribute mappings to the attributes of one user from the connector and creates or updates the user in
     * the directory.
     *
     * @param copyBehaviour    what to do with a user of the same name in another directory; null for none
     * @param attributesToCopy attributes to carry over when copying
     * @param preFiltered      the user is outside the required groups: nothing is written, the result is FILTERED
     */
    @Nonnull
    SyncUserResult syncUser(@Nonnull MapStructuredData userAttributes,
                            @Nullable AtlasUserAdapter.CopyBehaviour copyBehaviour,
                            @Nullable AttributeIndex attributeIndex,
                            @Nullable Collection<String> attributesToCopy,
                            long timestamp,
                            boolean preFiltered,
                            boolean simulate) throws TransformationFailedException, UserFindFailedException;
}
