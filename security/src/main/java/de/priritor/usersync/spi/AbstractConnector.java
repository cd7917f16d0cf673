/*
 * Implements the part shared by the connectors. The constructor builds the required group checker
 * and splits the attribute mappings into update-time and create-only transformers, falling back to
 * template or default mappings when none are configured. sync sets the task status, builds the
 * index through a SyncFunctionImpl, then hands control to the subclass's doSync and turns
 * exceptions into a failed or cancelled status. syncSingleUser asks the subclass's findUser for
 * one user and passes its attributes to syncUser, which maps them, derives the find-by reference,
 * looks for an existing user and then creates or updates it or reports it as filtered. The
 * remaining members are defaults and helpers for subclasses: capability flags that all return
 * false, group checks, URL and error helpers and a two-step connection test.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.LinchpinEventSender;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.SyncCanceledException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.SyncFunctionImpl;
import de.priritor.usersync.impl.SyncStatusFacadeImpl;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckFailedException;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of the connectors: the sync run, the mapping and writing of each user, single-user sync, required groups
 * and the connector storage. A connector fetches the users in {@link #doSync} and looks up one in {@link #findUser}.
 */
public abstract class AbstractConnector<T extends ConnectorConfiguration> implements Connector<T> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractConnector.class);
    /**
     * Name of the extra attribute that withGroupsAttribute appends to a connector's attribute
     * list.
     */
    protected static final String GROUPS = "GROUPS";

    @Nonnull
    protected final T configuration;
    @Nonnull
    protected final AtlasUserAdapter atlasUserAdapter;
    /**
     * Stored as passed in and only returned by getLastUpdated.
     */
    private final long lastUpdated;
    @Nonnull
    private final RequiredGroupCheckerHolder requiredGroupCheckerHolder;
    @Nonnull
    private final ConnectorStorageWrapper connectorStorage;
    // target attribute -> transformer; the second map holds the mappings that are only written when a user is created
    @Nonnull
    private final Map<String, AttributeTransformer> transformers;
    @Nonnull
    private final Map<String, AttributeTransformer> transformersOnCreate;

    /**
     * @param pathToAttributeMappingTemplate class path resource with the default attribute mappings of the connector,
     *                                       used while the configuration has none
     */
    protected AbstractConnector(@Nonnull final ConnectorService connectorService,
                                @Nonnull final AtlasUserAdapter atlasUserAdapter,
                                @Nonnull final T configuration,
                                final boolean newConnector,
                                final long lastUpdated,
                                @Nullable final String pathToAttributeMappingTemplate) throws ConfigurationFailedException {
        this.atlasUserAdapter = atlasUserAdapter;
        this.configuration = configuration;
        this.lastUpdated = lastUpdated;
        // Keyed by the configuration's unique id, the same value getUniqueId returns.
        this.connectorStorage = new ConnectorStorageWrapper(configuration.getUniqueId(), connectorService.getConnectorStorageManager());

        try {
            // The checker is built before the mappings are read, so code for the required groups
            // that does not compile fails construction before any mapping is touched.
            this.requiredGroupCheckerHolder = RequiredGroupCheckerHolder.create(configuration);
        } catch (RequiredGroupCheckFailedException e) {
            throw new ConfigurationFailedException("The Groovy code for the required groups does not compile: " + e.getMessage(), e);
        }

        // Configured mappings win; only an empty list falls back, to the template resource when a
        // path is given and otherwise to the configuration's own defaults.
        List<AttributeTransformationConfig> mappings = configuration.getAttributeTransformationConfigs();
        if (mappings.isEmpty()) {
            try {
                mappings = pathToAttributeMappingTemplate == null
                        ? configuration.createDefaultAttributeTransformationConfigs()
                        : AbstractConnectorConfigurationImpl.readAttributeTransformationConfigs(pathToAttributeMappingTemplate);
            } catch (IllegalStateException e) {
                // An IllegalStateException from reading or creating the defaults is rethrown as
                // ConfigurationFailedException with the same message and cause.
                throw new ConfigurationFailedException(e.getMessage(), e);
            }
        }
        // Each mapping falls into exactly one of the two lists by its isUpdate flag; the update
        // ones run on every syncUser call, the others only when the user is not found yet.
        this.transformers = translate(mappings.stream().filter(AttributeTransformationConfig::isUpdate).collect(Collectors.toList()));
        this.transformersOnCreate = translate(mappings.stream().filter(m -> !m.isUpdate()).collect(Collectors.toList()));
        logger.debug("{} connector {} ({})", newConnector ? "Created" : "Loaded", configuration.getName(), configuration.getUniqueId());
    }

    @Nonnull
    private Map<String, AttributeTransformer> translate(@Nonnull final List<AttributeTransformationConfig> mappings) {
        // Values are handled as expressions and the adapter is passed to the translator, which
        // turns the configs into transformers.
        return new AttributeTransformationConfigTranslator(mappings)
                .withHandleValuesAsExpressions(true)
                .withAtlasUserAdapter(atlasUserAdapter)
                .translate();
    }

    /**
     * Called by sync once the index is built; a SyncCanceledException or RuntimeException thrown
     * here is caught and recorded by sync.
     */
    protected abstract void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade);

    /**
     * Called by syncSingleUser; the returned status decides whether syncUser runs at all.
     */
    @Nonnull
    protected abstract FindUserResult findUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData);

    @Override
    public void sync(@Nonnull final SyncStatus syncStatus, @Nullable final LinchpinEventSender linchpinEventSender) {
        final SyncStatusFacade syncStatusFacade = new SyncStatusFacadeImpl(syncStatus);
        final SyncFunction syncFunction = new SyncFunctionImpl(this, atlasUserAdapter, syncStatus, linchpinEventSender);
        syncStatus.setStatus(Task.Status.RUNNING);
        syncStatusFacade.add((syncStatus.isSimulate() ? "Simulated sync" : "Sync") + " of connector " + configuration.getName() + " started.",
                SyncStatusFacade.LogLevel.INFO, logger);
        try {
            // The index is built before doSync runs; failures reported as
            // AtlasUserOperationFailedException, AttributeNotSearchableException or
            // AttributeNotUniqueException are logged as an index failure.
            syncFunction.buildIndex();
            doSync(syncFunction, syncStatusFacade);
            // A result still PENDING means nothing set a result during the run, so it becomes
            // SUCCESS; a result set earlier is kept.
            if (syncStatus.getSyncStatusResult() == SyncStatus.Result.PENDING) {
                syncStatus.setSyncStatusResult(SyncStatus.Result.SUCCESS);
            }
            syncStatus.setStatus(Task.Status.DONE);
        } catch (AtlasUserOperationFailedException | AttributeNotSearchableException | AttributeNotUniqueException e) {
            syncStatusFacade.fail("Building the index failed", e, logger);
        } catch (SyncCanceledException e) {
            // A cancel is logged at INFO rather than as a failure, and the task takes the status
            // the exception carries.
            syncStatusFacade.add(e.getMessage(), SyncStatusFacade.LogLevel.INFO, logger);
            syncStatus.setStatus(e.getStatus());
        } catch (RuntimeException e) {
            // Any other RuntimeException, including one thrown from doSync, marks the sync as
            // failed.
            syncStatusFacade.fail("Sync failed", e, logger);
        }
        // Runs after success and after each caught exception; only an Error would skip it.
        syncStatusFacade.clearStatusMessage();
    }

    @Nonnull
    @Override
    public SyncSingleUserResult syncSingleUser(@Nonnull final String identifier, @Nullable final MapStructuredData additionalData,
                                               @Nullable final AtlasUserAdapter.CopyBehaviour copyBehaviour, final boolean simulate) {
        final FindUserResult findUserResult = findUser(identifier, additionalData);
        if (findUserResult.getStatus() == FindUserResult.Status.NOT_FOUND) {
            return new SyncSingleUserResult(SyncSingleUserResult.Status.NOT_FOUND, findUserResult.getMessage(), null);
        }
        // A status other than NOT_FOUND but with null attributes is treated as FAILED, because
        // syncUser needs the attribute map.
        if (findUserResult.getStatus() == FindUserResult.Status.FAILED || findUserResult.getUserAttributes() == null) {
            return new SyncSingleUserResult(SyncSingleUserResult.Status.FAILED, findUserResult.getMessage(), null);
        }

        // A pre-filtered user still goes through syncUser, so the result carries the mapped input
        // user with the FILTERED operation.
        final boolean preFiltered = findUserResult.getStatus() == FindUserResult.Status.PRE_FILTERED;
        try {
            // No attribute index and no copy list are passed, and the current time serves as the
            // timestamp.
            final SyncUserResult result = syncUser(findUserResult.getUserAttributes().asMap(), copyBehaviour, null, null, System.currentTimeMillis(),
                    preFiltered, simulate);
            // preFiltered already yields FILTERED inside syncUser; the operation check also
            // catches users dropped by the mappings.
            final boolean filtered = preFiltered || result.getAtlasUserResult().getOperation() == AtlasUserResult.Operation.FILTERED;
            return new SyncSingleUserResult(filtered ? SyncSingleUserResult.Status.FILTERED : SyncSingleUserResult.Status.SYNCED,
                    result.getMessage(), result.getAtlasUserResult());
        } catch (TransformationFailedException | UserFindFailedException e) {
            // Transformation and lookup failures become a FAILED result; other exceptions
            // propagate to the caller.
            return new SyncSingleUserResult(SyncSingleUserResult.Status.FAILED, e.getMessage(), null);
        }
    }

    @Nonnull
    @Override
    public SyncUserResult syncUser(@Nonnull final MapStructuredData userAttributes,
                                   @Nullable final AtlasUserAdapter.CopyBehaviour copyBehaviour,
                                   @Nullable final AttributeIndex attributeIndex,
                                   @Nullable final Collection<String> attributesToCopy,
                                   final long timestamp,
                                   final boolean preFiltered,
                                   final boolean simulate) throws TransformationFailedException, UserFindFailedException {
        final AtlasUserBuilder builder = AtlasUser.builder();
        // applyMappings applies every update mapping even after one drops the whole user, so the
        // builder still holds the values needed for the find-by reference and the filtered result.
        final boolean dropAll = !applyMappings(transformers, userAttributes, builder);

        final String findByAttributeName = configuration.getFindByAttributeName();
        // Only the first value of the find-by attribute is used; without one the user cannot be
        // located, so syncing this user fails.
        final String findByValue = builder.getFirstIfPresent(findByAttributeName);
        if (findByValue == null) {
            throw new UserFindFailedException("The attribute mappings give no value for the find-by attribute " + findByAttributeName);
        }
        final AtlasUserReference reference = AtlasUserReference.create(findByAttributeName, findByValue, configuration.getDirectoryId());

        // A filtered user is never looked up or written; when both reasons hold, the
        // required-groups message is the one reported.
        if (dropAll || preFiltered) {
            return filtered(reference, builder, simulate, preFiltered ? "User is not a member of the required groups" : "User was dropped by the attribute mappings");
        }

        final AtlasUserResult existing = atlasUserAdapter.readFirstUniqueUser(reference, attributeIndex, null);
        // Only a success or a not-found lets the sync go on; any other lookup result throws, with
        // its messages joined by " / " (e.g. messages x and y give "x / y") or, if there are none,
        // the error type's name.
        if (!existing.isSuccess() && !existing.isNotFound()) {
            throw new UserFindFailedException("Looking up the user " + findByAttributeName + "=" + findByValue + " failed: "
                    + existing.getMessages().map(m -> String.join(" / ", m)).orElse(existing.getErrorType().name()));
        }
        // Create-only mappings run only for a user not found yet; if one of them drops the whole
        // user, the new user is reported as filtered instead of being created.
        if (existing.isNotFound() && !applyMappings(transformersOnCreate, userAttributes, builder)) {
            return filtered(reference, builder, simulate, "User was dropped by the attribute mappings");
        }

        // A null copy behaviour means NONE; createOrUpdate chooses between creating and updating,
        // and the simulate flag is passed on.
        final AtlasUserResult result = atlasUserAdapter.createOrUpdate(builder.findBy(reference).build(),
                copyBehaviour == null ? AtlasUserAdapter.CopyBehaviour.NONE : copyBehaviour, timestamp, attributeIndex, attributesToCopy, simulate);
        // A null message marks an ordinary, unfiltered result.
        return SyncUserResult.create(null, result);
    }

    @Nonnull
    private static SyncUserResult filtered(@Nonnull final AtlasUserReference reference, @Nonnull final AtlasUserBuilder builder, final boolean simulate,
                                           @Nonnull final String message) {
        return SyncUserResult.create(message, AtlasUserResult.builder(reference).simulated(simulate).inputUser(builder.findBy(reference).build())
                .operation(AtlasUserResult.Operation.FILTERED).build());
    }

    /**
     * @return false if a mapping dropped the whole user
     */
    private static boolean applyMappings(@Nonnull final Map<String, AttributeTransformer> mappings, @Nonnull final MapStructuredData userAttributes,
                                         @Nonnull final AtlasUserBuilder builder) throws TransformationFailedException {
        // keep only ever turns false, and stays false once any mapping returns dropAll.
        boolean keep = true;
        for (final Map.Entry<String, AttributeTransformer> mapping : mappings.entrySet()) {
            final AttributeTransformationResult result = mapping.getValue().transform(userAttributes);
            // A dropAll result drops the user, a drop result skips only this attribute, and any
            // other result sets its values; e.g. mail mapped to values and dept mapped to drop
            // sets only mail.
            if (result.isDropAll()) {
                keep = false;
            } else if (!result.isDrop()) {
                builder.with(mapping.getKey(), result.getValues());
            }
        }
        return keep;
    }

    @Override
    @Nonnull
    public T getConfiguration() {
        return configuration;
    }

    @Override
    @Nonnull
    public String getUniqueId() {
        return configuration.getUniqueId();
    }

    @Override
    public long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    @Nonnull
    public RequiredGroupCheckerHolder getRequiredGroupCheckerHolder() {
        return requiredGroupCheckerHolder;
    }

    /**
     * @return true if no local required group check is configured or one of the groups passes it
     */
    protected boolean matchesLocalRequiredGroupChecker(@Nonnull final Set<ConnectorGroup> groups) {
        // When a local checker is configured, an empty group set gives false, since anyMatch on an
        // empty stream is false.
        return requiredGroupCheckerHolder.getLocalRequiredGroupChecker()
                .map(checker -> groups.stream().anyMatch(checker::isRequiredGroup))
                .orElse(true);
    }

    protected void trackMemoryUsage(@Nonnull final SyncStatusFacade syncStatusFacade, @Nonnull final String label) {
        final Runtime runtime = Runtime.getRuntime();
        // Used memory is total minus free heap, in whole megabytes by integer division; e.g. 512
        // MB total with 200 MB free gives 312 MB, and the second figure is the JVM's maximum heap.
        final long usedMegabytes = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        syncStatusFacade.add("Memory usage " + label + ": " + usedMegabytes + " MB of " + runtime.maxMemory() / (1024 * 1024) + " MB",
                SyncStatusFacade.LogLevel.DEBUG, logger);
    }

    /**
     * Reads an attribute of the user with the given attribute value in the connector's directory.
     */
    @Nullable
    protected String getAttributeValueFromUser(@Nonnull final String findByAttributeName, @Nonnull final String findByValue,
                                               @Nonnull final String attributeToRead) {
        // Reads only the one requested attribute of the user in the connector's directory, and
        // gives null when no user comes back or it lacks that attribute.
        return atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create(findByAttributeName, findByValue, configuration.getDirectoryId()),
                        Collections.singletonList(attributeToRead))
                .getResultingUser()
                .flatMap(user -> user.get(attributeToRead))
                .orElse(null);
    }

    /**
     * @return the connector's user attributes and GROUPS
     */
    @Nonnull
    protected static List<String> withGroupsAttribute(@Nonnull final List<String> userAttributes) {
        // Copies the input so it stays unchanged and returns a read-only list with GROUPS last.
        final List<String> connectorAttributes = new ArrayList<>(userAttributes);
        connectorAttributes.add(GROUPS);
        return Collections.unmodifiableList(connectorAttributes);
    }

    @Nonnull
    protected static HttpUrl.Builder baseUrlBuilder(@Nonnull final String baseUrl) throws GeneralSyncException {
        // HttpUrl.parse returns null for anything that is not a valid http or https URL, which
        // becomes a GeneralSyncException naming the value.
        final HttpUrl url = HttpUrl.parse(baseUrl);
        if (url == null) {
            throw new GeneralSyncException("Invalid base URL configured: " + baseUrl);
        }
        return url.newBuilder();
    }

    @Nonnull
    protected static GeneralSyncException requestFailed(@Nonnull final String url, @Nonnull final ResponseWrapper response) {
        // The message joins URL, status code, status message and body; the response's exception
        // becomes the cause.
        return new GeneralSyncException("Request " + url + " failed: " + response.getCode() + " " + response.getMessage() + " " + response.getBody(),
                response.getException());
    }

    /**
     * Takes each element of a list that a connector fetches.
     */
    protected interface ElementConsumer {
        /**
         * Unlike a plain Consumer, accept may throw the checked GeneralSyncException.
         */
        void accept(@Nonnull StructuredData element) throws GeneralSyncException;
    }

    @Nonnull
    protected Optional<Object> getConnectorStorageValue(@Nonnull final String key) {
        // Reads from the storage wrapper keyed by this connector's unique id.
        return connectorStorage.get(key);
    }

    @Override
    public boolean isCanOverrideDefaultConnectTimeoutForOkHttp() {
        return false;
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return false;
    }

    @Override
    public boolean isCanUseRequiredConnectorGroupsGroovy() {
        return false;
    }

    @Override
    public boolean isCanFetchRequiredConnectorGroups() {
        return false;
    }

    @Override
    public boolean isCanUseRequiredConnectorGroupsServerFilter() {
        return false;
    }

    @Nonnull
    @Override
    public Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull final RequiredGroupCheckerHolder requiredGroupCheckerHolder,
                                                            @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        // Fetches no groups, in line with isCanFetchRequiredConnectorGroups returning false.
        return Collections.emptySet();
    }

    @Override
    public ValidationResult checkIdentifierForSingleUserSync(final IdentifierForSingleUserSync identifier, @Nonnull final ValidationResult result) {
        // Accepts every identifier by returning the given result unchanged.
        return result;
    }

    @Nonnull
    @Override
    public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest() {
        // No endpoints are tested by default, and ConnectionTestResultEntity.isSuccess reports
        // true for such an empty list.
        return Collections.emptyList();
    }

    /**
     * The access token test and, if it succeeds, the "Fetch Users" test (an exception of it is the test's failure).
     */
    @Nonnull
    protected static List<ConnectionTestResultEntity.EndpointResult> doConnectionTest(@Nonnull final ConnectionTestResultEntity.EndpointResult accessTokenTest,
                                                                                      @Nonnull final Callable<ConnectionTestResultEntity.EndpointResult> fetchUsersTest) {
        final List<ConnectionTestResultEntity.EndpointResult> endpointResults = new ArrayList<>();
        endpointResults.add(accessTokenTest);
        // A failed token test ends the test with one entry; otherwise the list gets a second entry
        // for the fetch test.
        if (!accessTokenTest.isSuccess()) {
            return endpointResults;
        }

        try {
            endpointResults.add(fetchUsersTest.call());
        } catch (Exception e) {
            // Any exception from the fetch test, checked or not, becomes a failed "Fetch Users"
            // entry with an empty URL and no body, so this method does not throw.
            endpointResults.add(ConnectionTestResultEntity.EndpointResult.createError("Fetch Users", "", false, "FAIL", null, e.getMessage()));
        }
        return endpointResults;
    }
}
