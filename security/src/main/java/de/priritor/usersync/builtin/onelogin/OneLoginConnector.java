/*
 * Fetches OneLogin users page by page over API 2 and hands each one, with a computed groups list,
 * to the sync function. A sync first refreshes the access token, then loads the group and role
 * id-to-name maps that the group step looks up, and then walks the users list. Every request goes
 * through get, which during a sync pauses when few requests remain under the rate limit.
 * Single-user lookups use the null status facade, so they never wait and fail when the limit is
 * hit. They reuse the same group logic as the sync.
 */
package de.priritor.usersync.builtin.onelogin;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.AbstractClientCredentialsConnector;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the users of a OneLogin account through its API 2 with API credentials (client credentials); the groups of a
 * user come from its OneLogin group, its member_of and its roles.
 */
public class OneLoginConnector extends AbstractClientCredentialsConnector<OneLoginConnectorConfiguration> {
    static final String NAME = "OneLogin";
    private static final Logger logger = LoggerFactory.getLogger(OneLoginConnector.class);
    /**
     * Response header carrying the cursor of the next page; fetchPaged stops when it is absent or
     * empty.
     */
    private static final String HEADER_AFTER_CURSOR = "After-Cursor";
    /**
     * Requests left in the current rate-limit window; get compares this with
     * getMinRemainingRateLimit.
     */
    private static final String HEADER_RATE_LIMIT_REMAINING = "X-RateLimit-Remaining";
    /**
     * Seconds until the rate-limit window resets; waitForRateLimitReset adds this to the current
     * time.
     */
    private static final String HEADER_RATE_LIMIT_RESET = "X-RateLimit-Reset";
    private static final String MESSAGE_PERMISSION_WARNING = "Please check the client ID and secret; the API credentials need at least the scope "
            + "\"Read users\".";
    /**
     * Attribute names offered for mapping; getConnectorAttributes passes them through
     * withGroupsAttribute to go with the GROUPS value that addGroupAttribute sets, and custom
     * names are allowed as well.
     */
    private static final List<String> CONNECTOR_USER_ATTRIBUTES = Arrays.asList("id", "username", "email", "firstname", "lastname", "title", "department",
            "company", "phone", "status", "state", "group_id", "member_of", "manager_user_id", "external_id", "samaccountname", "userprincipalname",
            "distinguished_name", "directory_id", "created_at", "updated_at", "last_login");

    OneLoginConnector(@Nonnull final ConnectorService connectorService, @Nonnull final AtlasUserAdapter atlasUserAdapter,
                      @Nonnull final OneLoginConnectorConfiguration configuration, final boolean newConnector, final long lastUpdated)
            throws ConfigurationFailedException {
        // The path names the attribute mapping template resource that is handed to the base class.
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/OneLoginConnector.json");
    }

    @Override
    protected void doSync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade) {
        // A failed token fetch ends the sync at once with a hint about credentials and scope,
        // because every later request needs the token.
        try {
            oAuthFlow.refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            syncStatusFacade.fail("The access token could not be fetched. " + MESSAGE_PERMISSION_WARNING, e, logger);
            return;
        }

        try {
            // Both maps are loaded before the first user because addGroupAttribute resolves each
            // user's ids through them; a disabled source gives an empty map and makes no request.
            final Map<String, String> groupNames = fetchGroupNames(syncStatusFacade);
            final Map<String, String> roleNames = fetchRoleNames(syncStatusFacade);
            fetchPaged(getApiUrlBase().addPathSegment("users"), syncStatusFacade, user -> {
                syncStatusFacade.checkCancelAndSendHeartbeat();
                // A UserRelatedSyncException only marks this user as failed and paging goes on; a
                // GeneralSyncException, such as a failed rate-limit wait inside get, escapes the
                // consumer and ends the whole fetch in the catch below.
                try {
                    addGroupAttribute(user, groupNames, roleNames, syncStatusFacade);
                    syncFunction.accept(user.asMap());
                } catch (UserRelatedSyncException e) {
                    syncStatusFacade.failPartially(e.getMessage(), e, logger);
                }
            });
            trackMemoryUsage(syncStatusFacade, "after fetching all users");
        } catch (GeneralSyncException e) {
            syncStatusFacade.fail("Fetching users failed", e, logger);
        }
    }

    /**
     * @return group id -> name, if groups are taken from the OneLogin group
     */
    @Nonnull
    private Map<String, String> fetchGroupNames(@Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        return configuration.isUseGroupAsGroup() ? fetchNames("groups", syncStatusFacade) : Collections.emptyMap();
    }

    /**
     * @return role id -> name, if groups are taken from the roles
     */
    @Nonnull
    private Map<String, String> fetchRoleNames(@Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        return configuration.isUseRolesAsGroup() ? fetchNames("roles", syncStatusFacade) : Collections.emptyMap();
    }

    @Nonnull
    private Map<String, String> fetchNames(@Nonnull final String resource, @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        final Map<String, String> names = new HashMap<>();
        // Each element's id becomes the key for its name; a later element with the same id
        // replaces the earlier name.
        fetchPaged(getApiUrlBase().addPathSegment(resource), syncStatusFacade,
                element -> names.put(element.asMap().get("id").asString(), element.asMap().get("name").asString()));
        return names;
    }

    /**
     * Puts the user's groups, as the configuration chooses them, into GROUPS.
     */
    private void addGroupAttribute(@Nonnull final StructuredData user, @Nonnull final Map<String, String> groupNames, @Nonnull final Map<String, String> roleNames,
                                   @Nonnull final SyncStatusFacade syncStatusFacade) throws UserRelatedSyncException, GeneralSyncException {
        final MapStructuredData attributes = user.asMap();
        // Keeps insertion order and drops duplicates: the OneLogin group comes first, then the
        // member_of entries, then the roles, and a name that two sources give appears once.
        final Set<String> groups = new LinkedHashSet<>();
        if (configuration.isUseGroupAsGroup()) {
            // A group id that is absent from groupNames adds nothing.
            final String groupName = groupNames.get(attributes.get("group_id").asString());
            if (groupName != null) {
                groups.add(groupName);
            }
        }
        final String memberOf = attributes.get("member_of").asString();
        if (configuration.isUseMemberOfAsGroup() && memberOf != null) {
            // Example: member_of "Sales; ;Admins" splits into "Sales", " " and "Admins"; trimming
            // and dropping the empty entry leaves Sales and Admins.
            Arrays.stream(memberOf.split(";")).map(String::trim).filter(group -> !group.isEmpty()).forEach(groups::add);
        }
        if (configuration.isUseRolesAsGroup()) {
            // Roles take one extra request per user, and the id is needed to build the
            // users/{id}/roles path.
            final String userId = attributes.get("id").asString();
            if (userId == null) {
                throw new UserRelatedSyncException("Skipping user without id");
            }
            final ResponseWrapper response = get(getApiUrlBase().addPathSegment("users").addPathSegment(userId).addPathSegment("roles").build().toString(),
                    syncStatusFacade);
            if (!response.isSuccess()) {
                throw new UserRelatedSyncException("Fetching the roles of user " + userId + " failed: " + response.getCode() + " " + response.getMessage());
            }
            // The body is read as a list of role ids; ids that have no name in roleNames are
            // dropped.
            response.getBodyAsStructuredData().asList().stream()
                    .map(roleId -> roleNames.get(roleId.asString()))
                    .filter(Objects::nonNull)
                    .forEach(groups::add);
        }
        // GROUPS is written whenever no exception was thrown, as an empty list when no source gave
        // a name.
        user.put(GROUPS, new ArrayList<>(groups));
    }

    @Override
    @Nonnull
    protected FindUserResult findUser(@Nonnull final String identifier, @Nullable final MapStructuredData additionalData) {
        // The null facade marks this as a single-user lookup: get then skips the threshold wait,
        // and applyRateLimitRulesAndWait throws instead of waiting.
        final SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();
        try {
            refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            return FindUserResult.failed(e);
        }

        try {
            final StructuredData user = readUser(identifier, syncStatusFacade);
            if (user == null) {
                return FindUserResult.notFound();
            }
            // With no sync holding the name maps, they are fetched again for each lookup.
            addGroupAttribute(user, fetchGroupNames(syncStatusFacade), fetchRoleNames(syncStatusFacade), syncStatusFacade);
            return FindUserResult.found(user);
        } catch (UserRelatedSyncException | GeneralSyncException e) {
            logger.debug("Single user update failed", e);
            return FindUserResult.failed(e);
        }
    }

    /**
     * @param identifier the user's id, username or email address
     */
    @Nullable
    private StructuredData readUser(@Nonnull final String identifier, @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        // An all-digit identifier is read directly by id, e.g. "12345" requests users/12345, and a
        // 404 means not found; such an identifier is never searched as a username or email.
        if (identifier.matches("\\d+")) {
            final ResponseWrapper response = get(getApiUrlBase().addPathSegment("users").addPathSegment(identifier).build().toString(), syncStatusFacade);
            if (response.isNotFound()) {
                return null;
            } else if (!response.isSuccess()) {
                throw new GeneralSyncException("Reading user " + identifier + " failed: " + response.getCode() + " " + response.getMessage(), response.getException());
            }
            return response.getBodyAsStructuredData();
        }

        // Otherwise the username filter is tried first, then email; the first user of the first
        // non-empty result wins, and null is returned when both searches come back empty.
        for (final String filter : Arrays.asList("username", "email")) {
            final ResponseWrapper response = get(getApiUrlBase().addPathSegment("users").addQueryParameter(filter, identifier).build().toString(), syncStatusFacade);
            if (!response.isSuccess()) {
                throw new GeneralSyncException("Searching user " + identifier + " failed: " + response.getCode() + " " + response.getMessage(), response.getException());
            }
            final List<StructuredData> users = response.getBodyAsStructuredData().asList();
            if (!users.isEmpty()) {
                return users.get(0);
            }
        }
        return null;
    }

    /**
     * Requests the pages of a list (After-Cursor) and hands on each element.
     */
    private void fetchPaged(@Nonnull final HttpUrl.Builder urlBuilder, @Nonnull final SyncStatusFacade syncStatusFacade, @Nonnull final ElementConsumer consumer)
            throws GeneralSyncException {
        // The first request has no cursor; each later one replaces the after_cursor parameter on
        // the same builder, so the builder passed in is changed by this call.
        String cursor = null;
        do {
            if (cursor != null) {
                urlBuilder.setQueryParameter("after_cursor", cursor);
            }
            final String url = urlBuilder.build().toString();
            final ResponseWrapper response = get(url, syncStatusFacade);
            if (!response.isSuccess()) {
                // A failed page throws, and by then the elements of earlier pages have already
                // been handed to the consumer.
                throw requestFailed(url, response);
            }
            for (final StructuredData element : response.getBodyAsStructuredData().asList()) {
                consumer.accept(element);
            }
            cursor = response.getHeader(HEADER_AFTER_CURSOR);
        } while (!StringUtil.isNullOrEmpty(cursor));
    }

    /**
     * A GET request that, during a sync, waits for the rate limit to be reset when fewer than the configured requests
     * remain.
     */
    @Nonnull
    private ResponseWrapper get(@Nonnull final String url, @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        // The wait comes after the request, so its response is still returned; example: with
        // getMinRemainingRateLimit 10, a remaining value of 7 waits for the reset and 10 does not.
        final ResponseWrapper response = performGetRequest(url, syncStatusFacade);
        final String remaining = response.getHeader(HEADER_RATE_LIMIT_REMAINING);
        if (remaining != null && !syncStatusFacade.isNullFacade() && Integer.parseInt(remaining) < configuration.getMinRemainingRateLimit()) {
            try {
                waitForRateLimitReset(response, syncStatusFacade);
            } catch (RequestFailedException e) {
                throw new GeneralSyncException(e.getMessage(), e);
            }
        }
        return response;
    }

    /**
     * Rate-limit hook of the base class: single-user lookups throw instead of waiting, and a sync
     * waits for the reset until retryCount reaches maxRetries, e.g. with maxRetries 3 the call
     * with retryCount 3 throws.
     */
    @Override
    protected void applyRateLimitRulesAndWait(@Nonnull final ResponseWrapper responseWrapper, final int retryCount, final int maxRetries,
                                              @Nonnull final SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        if (syncStatusFacade.isNullFacade()) {
            // NOTE: If syncStatusFacade is nullFacade, abort instead of wait
            throw new RequestFailedException("Rate limit exceeded in single user update, canceling request");
        }
        if (retryCount >= maxRetries) {
            throw new RequestFailedException("The request failed as it exceeded the maximum allowed number of retry attempts due to reaching the rate limit.");
        }
        waitForRateLimitReset(responseWrapper, syncStatusFacade);
    }

    private void waitForRateLimitReset(@Nonnull final ResponseWrapper responseWrapper, @Nonnull final SyncStatusFacade syncStatusFacade)
            throws RequestFailedException {
        final int reset;
        try {
            // A missing header becomes the string "null", which fails to parse, so it ends as a
            // RequestFailedException like any other unparsable value.
            reset = Integer.parseInt(String.valueOf(responseWrapper.getHeader(HEADER_RATE_LIMIT_RESET)));
        } catch (NumberFormatException e) {
            throw new RequestFailedException("Could not parse rate limit headers.", e);
        }

        final Instant resetTimestamp = Instant.now().plusSeconds(reset);
        syncStatusFacade.add("Rate limit threshold reached, sync will resume on " + resetTimestamp, null, SyncStatusFacade.LogLevel.INFO, logger);
        // Sleeping in one-second steps lets checkCancelAndSendHeartbeat run about once a second
        // during a long wait.
        while (Instant.now().isBefore(resetTimestamp)) {
            syncStatusFacade.checkCancelAndSendHeartbeat();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so code further up the stack can still see it.
                Thread.currentThread().interrupt();
                throw new RequestFailedException("Interrupted during sleep", e);
            }
        }
    }

    @Nonnull
    private HttpUrl.Builder getApiUrlBase() throws GeneralSyncException {
        // Each call starts a new builder at {baseUrl}/api/2, so path segments and cursors that one
        // caller adds never reach another.
        return baseUrlBuilder(configuration.getBaseUrl()).addPathSegment("api").addPathSegment("2");
    }

    @Override
    @Nonnull
    public String getTokenUrl() {
        // Built by plain string concatenation on the configured base URL, giving
        // {baseUrl}/auth/oauth2/v2/token.
        return configuration.getBaseUrl() + "/auth/oauth2/v2/token";
    }

    @Override
    @Nonnull
    public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest() {
        // Checks the token endpoint first, then requests a single user with limit=1 and reports
        // that request's status code and body.
        return doConnectionTest(oAuthFlow.doAccessTokenConnectionTest(), () -> {
            final String url = getApiUrlBase().addPathSegment("users").addQueryParameter("limit", "1").build().toString();
            final ResponseWrapper res = performGetRequest(url, false, false, SyncStatusFacade.nullFacade());
            return ConnectionTestResultEntity.EndpointResult.create("Fetch Users", url, res.isSuccess(), String.valueOf(res.getCode()), res.getBody());
        });
    }

    @Override
    @Nonnull
    public Class<OneLoginConnectorConfiguration> getConfigurationClass() {
        return OneLoginConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getTypeDisplayName() {
        return NAME;
    }

    @Override
    @Nonnull
    public List<String> getConnectorAttributes() {
        return withGroupsAttribute(CONNECTOR_USER_ATTRIBUTES);
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }
}
