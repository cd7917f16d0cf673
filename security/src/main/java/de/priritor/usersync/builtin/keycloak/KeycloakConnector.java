/*
 * Syncs the users of a Keycloak realm through the admin REST API. doSync first refreshes the
 * token. When nested groups or required groups need them, it loads every realm group keyed by
 * path, flattening the subGroups trees. It then pages either through all users or through the
 * members of the required groups and, with nested groups, the groups below them; each user id is
 * synced once. Before a user goes to the sync function, a request for that user's groups fills
 * GROUPS. findUser reuses the same group logic for one user found by id or username.
 */
package de.priritor.usersync.builtin.keycloak;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.requiredgroups.LocalRequiredGroupChecker;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckFailedException;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.AbstractClientCredentialsConnector;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the users of a Keycloak realm through its admin REST API, with a service account client (client credentials).
 */
public class KeycloakConnector extends AbstractClientCredentialsConnector<KeycloakConnectorConfiguration> {
    static final String NAME = "Keycloak";
    private static final Logger logger = LoggerFactory.getLogger(KeycloakConnector.class);
    /**
     * Key of the nested child groups in a group representation; the tree is flattened into
     * groupsByPath and removed from each stored group.
     */
    private static final String SUB_GROUPS = "subGroups";
    /**
     * Appended to a failed token fetch in doSync and to a 403 from the connection test.
     */
    private static final String MESSAGE_PERMISSION_WARNING = "Please check the client ID and secret, and make sure that the service account of the client "
            + "has the roles view-users and query-groups of realm-management.";
    /**
     * Built-in user attributes offered for mapping; custom attributes are also allowed.
     */
    private static final List<String> CONNECTOR_USER_ATTRIBUTES = Arrays.asList("id", "username", "firstName", "lastName", "email", "emailVerified", "enabled",
            "createdTimestamp", "federationLink");

    KeycloakConnector(@Nonnull final ConnectorService connectorService, @Nonnull final AtlasUserAdapter atlasUserAdapter,
                      @Nonnull final KeycloakConnectorConfiguration configuration, final boolean newConnector, final long lastUpdated)
            throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/KeycloakConnector.json");
    }

    @Override
    protected void doSync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade) {
        try {
            // A token failure fails the sync and returns before any admin request is made.
            oAuthFlow.refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            syncStatusFacade.fail("The access token could not be fetched. " + MESSAGE_PERMISSION_WARNING, e, logger);
            return;
        }

        try {
            // An empty map when neither nested groups nor required groups are configured;
            // parent-group lookups then find nothing.
            final Map<String, ConnectorGroup> groupsByPath = fetchGroupsIfNeeded(syncStatusFacade);
            final RequiredGroupCheckerHolder requiredGroupCheckerHolder = getRequiredGroupCheckerHolder();
            if (requiredGroupCheckerHolder.hasRequiredGroupsConfigured()) {
                // A user who belongs to several required groups is met once per group; add returns
                // false for an id already synced, so that user is synced only once.
                final Set<String> seenUserIds = new HashSet<>();
                for (final ConnectorGroup group : groupsWithMembersToSync(requiredGroups(requiredGroupCheckerHolder, groupsByPath), groupsByPath)) {
                    syncStatusFacade.add("Fetch members of group " + group.getName() + ".", SyncStatusFacade.LogLevel.DEBUG, logger);
                    fetchPaged(getAdminUrlBase().addPathSegment("groups").addPathSegment(group.getId()).addPathSegment("members"), syncStatusFacade, user -> {
                        if (seenUserIds.add(user.asMap().get("id").asString())) {
                            syncUser(user, groupsByPath, syncFunction, syncStatusFacade);
                        }
                    });
                }
            } else {
                // Without required groups, every user of the realm is synced.
                fetchPaged(getUsersUrlBase(), syncStatusFacade, user -> syncUser(user, groupsByPath, syncFunction, syncStatusFacade));
            }
            trackMemoryUsage(syncStatusFacade, "after fetching all users");
        } catch (GeneralSyncException e) {
            syncStatusFacade.fail("Fetching users failed", e, logger);
        } catch (RequiredGroupCheckFailedException e) {
            syncStatusFacade.fail("Checking required groups failed", e, logger);
        }
    }

    private void syncUser(@Nonnull final StructuredData user, @Nonnull final Map<String, ConnectorGroup> groupsByPath, @Nonnull final SyncFunction syncFunction,
                          @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        // Called once per user, so cancellation and heartbeats are handled between users.
        syncStatusFacade.checkCancelAndSendHeartbeat();
        try {
            addGroupAttribute(user, groupsByPath, syncStatusFacade);
            syncFunction.accept(user.asMap());
        } catch (UserRelatedSyncException e) {
            syncStatusFacade.failPartially(e.getMessage(), e, logger);
        }
    }

    /**
     * The groups of the realm by path, for the parent groups and the required groups.
     */
    @Nonnull
    private Map<String, ConnectorGroup> fetchGroupsIfNeeded(@Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        // Groups are skipped only when both nested groups and required groups are off.
        if (!configuration.isFetchNestedGroups() && !getRequiredGroupCheckerHolder().hasRequiredGroupsConfigured()) {
            return Collections.emptyMap();
        }
        return fetchGroups(syncStatusFacade);
    }

    @Nonnull
    private Map<String, ConnectorGroup> fetchGroups(@Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        final Map<String, ConnectorGroup> groupsByPath = new LinkedHashMap<>();
        // Pages through the top-level groups; each one is added together with its whole subGroups
        // tree.
        fetchPaged(getAdminUrlBase().addPathSegment("groups"), syncStatusFacade, group -> addWithSubGroups(group.asMap(), groupsByPath));
        return groupsByPath;
    }

    /**
     * Depth-first, parent before children. For example, /a with child /a/b yields the keys "/a"
     * and "/a/b". A path seen again replaces the earlier entry.
     */
    private static void addWithSubGroups(@Nonnull final MapStructuredData group, @Nonnull final Map<String, ConnectorGroup> groupsByPath) {
        groupsByPath.put(group.get("path").asString(), asConnectorGroup(group));
        if (group.containsKey(SUB_GROUPS)) {
            group.get(SUB_GROUPS).asList().forEach(subGroup -> addWithSubGroups(subGroup.asMap(), groupsByPath));
        }
    }

    @Nonnull
    private static ConnectorGroup asConnectorGroup(@Nonnull final MapStructuredData group) {
        final MapStructuredData groupData = StructuredData.create(group).asMap();
        // Drops the child tree, so each ConnectorGroup holds only its own properties.
        groupData.remove(SUB_GROUPS);
        // A group without an id throws NullPointerException.
        return new ConnectorGroup(Objects.requireNonNull(group.get("id").asString()), group.get("name").asString(), JSONUtil.asJson(groupData));
    }

    @Override
    @Nonnull
    public Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull final RequiredGroupCheckerHolder requiredGroupCheckerHolder,
                                                            @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        // Always loads the groups fresh, whatever the nested-groups setting is.
        return requiredGroups(requiredGroupCheckerHolder, fetchGroups(syncStatusFacade));
    }

    @Nonnull
    private static Set<ConnectorGroup> requiredGroups(@Nonnull final RequiredGroupCheckerHolder requiredGroupCheckerHolder,
                                                      @Nonnull final Map<String, ConnectorGroup> groupsByPath) {
        // Without a local checker every group counts as required (orElse(true)); with one, only
        // groups it accepts. The LinkedHashSet keeps the path order.
        final Optional<LocalRequiredGroupChecker> localRequiredGroupChecker = requiredGroupCheckerHolder.getLocalRequiredGroupChecker();
        return groupsByPath.values().stream()
                .filter(group -> localRequiredGroupChecker.map(checker -> checker.isRequiredGroup(group)).orElse(true))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The required groups and, with nested groups, the groups below them.
     */
    @Nonnull
    private Set<ConnectorGroup> groupsWithMembersToSync(@Nonnull final Set<ConnectorGroup> requiredGroups, @Nonnull final Map<String, ConnectorGroup> groupsByPath) {
        final Set<ConnectorGroup> groups = new LinkedHashSet<>(requiredGroups);
        if (configuration.isFetchNestedGroups()) {
            groupsByPath.forEach((path, group) -> {
                // The trailing slash makes the match exact: required group "/sales" takes in
                // "/sales/emea" and "/sales/emea/x", but not "/salesforce".
                if (requiredGroups.stream().anyMatch(requiredGroup -> path.startsWith(pathOf(requiredGroup) + "/"))) {
                    groups.add(group);
                }
            });
        }
        return groups;
    }

    @Nullable
    private static String pathOf(@Nonnull final ConnectorGroup group) {
        return group.getGroupDataAsStructuredData().asMap().get("path").asString();
    }

    /**
     * Puts the names of the user's groups (with their parent groups for nested groups) into GROUPS.
     *
     * @return the user's groups
     */
    @Nonnull
    private Set<ConnectorGroup> addGroupAttribute(@Nonnull final StructuredData user, @Nonnull final Map<String, ConnectorGroup> groupsByPath,
                                                  @Nonnull final SyncStatusFacade syncStatusFacade) throws UserRelatedSyncException, GeneralSyncException {
        final String userId = user.asMap().get("id").asString();
        // Thrown before any request; syncUser turns it into a partial failure.
        if (userId == null) {
            throw new UserRelatedSyncException("Skipping user without id");
        }
        final Map<String, ConnectorGroup> groups = new LinkedHashMap<>();
        // Pages through the user's direct groups, keyed by path, so a group reached both directly
        // and as a parent appears once.
        fetchPaged(getUsersUrlBase().addPathSegment(userId).addPathSegment("groups"), syncStatusFacade, group -> {
            final String path = Objects.requireNonNull(group.asMap().get("path").asString());
            groups.put(path, asConnectorGroup(group.asMap()));
            if (configuration.isFetchNestedGroups()) {
                // Walks the parent paths from the longest down. For "/a/b/c", end is 4, giving
                // "/a/b", then 2, giving "/a"; at 0 the loop stops, so the root slash is never a
                // parent.
                for (int end = path.lastIndexOf('/'); end > 0; end = path.lastIndexOf('/', end - 1)) {
                    final String parentPath = path.substring(0, end);
                    // Only parents present in groupsByPath are added; with nested groups on, that
                    // map is always loaded.
                    Optional.ofNullable(groupsByPath.get(parentPath)).ifPresent(parent -> groups.put(parentPath, parent));
                }
            }
        });
        // Null names are dropped, and distinct merges groups with the same name under different
        // paths into one entry.
        user.put(GROUPS, groups.values().stream().map(ConnectorGroup::getName).filter(Objects::nonNull).distinct().collect(Collectors.toList()));
        // findUser compares this set with the required groups.
        return new HashSet<>(groups.values());
    }

    @Override
    @Nonnull
    protected FindUserResult findUser(@Nonnull final String identifier, @Nullable final MapStructuredData additionalData) {
        // Status messages from the single-user path are discarded.
        final SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();
        try {
            refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            return FindUserResult.failed(e);
        }

        try {
            final StructuredData user = readUser(identifier, syncStatusFacade);
            // Neither the id lookup nor the username search found the user.
            if (user == null) {
                return FindUserResult.notFound();
            }
            final Map<String, ConnectorGroup> groupsByPath = fetchGroupsIfNeeded(syncStatusFacade);
            final Set<ConnectorGroup> groups = addGroupAttribute(user, groupsByPath, syncStatusFacade);
            final RequiredGroupCheckerHolder requiredGroupCheckerHolder = getRequiredGroupCheckerHolder();
            // Pre-filtered only when required groups are configured, not ignored for single-user
            // syncs, and the user's groups (with parents under nested groups) share none with the
            // required groups.
            if (requiredGroupCheckerHolder.hasRequiredGroupsConfigured() && !configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync()
                    && Collections.disjoint(groups, requiredGroups(requiredGroupCheckerHolder, groupsByPath))) {
                return FindUserResult.preFiltered(user);
            }
            return FindUserResult.found(user);
        } catch (UserRelatedSyncException | GeneralSyncException | RequiredGroupCheckFailedException e) {
            logger.debug("Single user update failed", e);
            return FindUserResult.failed(e);
        }
    }

    /**
     * @param identifier the user's id or username
     */
    @Nullable
    private StructuredData readUser(@Nonnull final String identifier, @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        // Tries the identifier as an id first; only a not-found response falls through to the
        // username search, and any other error throws.
        final String byIdUrl = getUsersUrlBase().addPathSegment(identifier).build().toString();
        ResponseWrapper response = performGetRequest(byIdUrl, syncStatusFacade);
        if (response.isSuccess()) {
            return response.getBodyAsStructuredData();
        } else if (!response.isNotFound()) {
            throw new GeneralSyncException("Reading user " + identifier + " failed: " + response.getCode() + " " + response.getMessage(), response.getException());
        }

        // exact=true limits the search to exact username matches; the first result is taken, and
        // an empty list gives null.
        final String byUsernameUrl = getUsersUrlBase()
                .addQueryParameter("username", identifier)
                .addQueryParameter("exact", "true")
                .addQueryParameter("briefRepresentation", "false")
                .build().toString();
        response = performGetRequest(byUsernameUrl, syncStatusFacade);
        if (!response.isSuccess()) {
            throw new GeneralSyncException("Searching user " + identifier + " failed: " + response.getCode() + " " + response.getMessage(), response.getException());
        }
        final List<StructuredData> users = response.getBodyAsStructuredData().asList();
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Requests the pages of a list of the admin API (first, max) and hands on each element.
     */
    private void fetchPaged(@Nonnull final HttpUrl.Builder urlBuilder, @Nonnull final SyncStatusFacade syncStatusFacade, @Nonnull final ElementConsumer consumer)
            throws GeneralSyncException {
        // Example with a batch size of 100: a full page of 100 moves first to 100 and asks again;
        // a page of 37 ends the loop. When the total is an exact multiple of the batch size, one
        // extra request returns an empty page.
        final int batchSize = configuration.getBatchSize();
        int first = 0;
        List<StructuredData> page;
        do {
            // setQueryParameter replaces the previous values, so the same builder can be reused on
            // every page without repeating the parameters.
            final String url = urlBuilder
                    .setQueryParameter("first", String.valueOf(first))
                    .setQueryParameter("max", String.valueOf(batchSize))
                    .setQueryParameter("briefRepresentation", "false")
                    .build().toString();
            final ResponseWrapper response = performGetRequest(url, syncStatusFacade);
            if (!response.isSuccess()) {
                // One failed page stops the whole fetch with a GeneralSyncException.
                throw requestFailed(url, response);
            }
            page = response.getBodyAsStructuredData().asList();
            for (final StructuredData element : page) {
                consumer.accept(element);
            }
            first += page.size();
        } while (!page.isEmpty() && page.size() >= batchSize);
    }

    @Nonnull
    private HttpUrl.Builder getAdminUrlBase() throws GeneralSyncException {
        // addPathSegment percent-encodes the realm as a single segment, giving
        // <base>/admin/realms/<realm>.
        return baseUrlBuilder(configuration.getBaseUrl()).addPathSegment("admin").addPathSegment("realms").addPathSegment(configuration.getRealm());
    }

    @Nonnull
    private HttpUrl.Builder getUsersUrlBase() throws GeneralSyncException {
        return getAdminUrlBase().addPathSegment("users");
    }

    @Override
    @Nonnull
    public String getTokenUrl() {
        // Built by plain string formatting, so the base URL and realm go in unencoded.
        return String.format("%s/realms/%s/protocol/openid-connect/token", configuration.getBaseUrl(), configuration.getRealm());
    }

    @Override
    public void validateToken(@Nonnull final String token, @Nullable final String expiryDate) throws AccessTokenException {
        // The base checks run first; then the decoded azp claim must equal the configured client
        // id, so a token issued to another client is rejected.
        super.validateToken(token, expiryDate);

        final String azp;
        try {
            azp = JWT.decode(token).getClaim("azp").asString();
        } catch (JWTDecodeException e) {
            throw new AccessTokenException("JWT validation of access token failed. The token may not be a JWT.", e);
        }
        // A missing azp claim also fails, reported as found null.
        if (!configuration.getClientId().equals(azp)) {
            throw new AccessTokenException(String.format("Invalid authorized party (azp) claim in token: expected %s, found %s.", configuration.getClientId(), azp));
        }
    }

    @Override
    @Nonnull
    public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest() {
        // Combines the token test with one users request limited to a single result; a 403 adds
        // the permission hint.
        return doConnectionTest(oAuthFlow.doAccessTokenConnectionTest(), () -> {
            final String url = getUsersUrlBase().addQueryParameter("max", "1").build().toString();
            final ResponseWrapper res = performGetRequest(url, false, false, SyncStatusFacade.nullFacade());
            if (res.getCode() == 403) {
                return ConnectionTestResultEntity.EndpointResult.createError("Fetch Users", url, false, "403", res.getBody(), MESSAGE_PERMISSION_WARNING);
            }
            return ConnectionTestResultEntity.EndpointResult.create("Fetch Users", url, res.isSuccess(), String.valueOf(res.getCode()), res.getBody());
        });
    }

    @Override
    @Nonnull
    public Class<KeycloakConnectorConfiguration> getConfigurationClass() {
        return KeycloakConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getTypeDisplayName() {
        return NAME;
    }

    @Override
    @Nonnull
    public List<String> getConnectorAttributes() {
        // withGroupsAttribute adds the groups attribute to the built-in list.
        return withGroupsAttribute(CONNECTOR_USER_ATTRIBUTES);
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Override
    public boolean isCanUseRequiredConnectorGroupsGroovy() {
        return true;
    }

    @Override
    public boolean isCanFetchRequiredConnectorGroups() {
        return true;
    }
}
