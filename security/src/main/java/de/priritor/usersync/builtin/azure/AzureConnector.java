/*
 * Syncs users from Entra ID through its Graph REST API, using an OAuth flow picked in the
 * constructor whose access token every request relies on. doSync refreshes the token and then
 * either pages through all users, or first collects the required groups and then pages through
 * each group's members. Each user on a page is enriched with group names and IDs, manager data and
 * a profile picture before the sync function receives its attribute map. findUser does the same
 * enrichment for one identifier and applies the required-group rules. Every paged loop follows the
 * next-page URL from each response until that URL is null or empty.
 */
package de.priritor.usersync.builtin.azure;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.MapUtil;
import de.priritor.commons.util.SetUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.Tuple;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.requiredgroups.LocalRequiredGroupChecker;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckFailedException;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.impl.requiredgroups.ServerFilterBasedRequiredGroupChecker;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.AbstractOAuthConnector;
import de.priritor.usersync.spi.oauth.OAuthAuthorizationCodeFlow;
import de.priritor.usersync.spi.oauth.OAuthFlow;
import de.priritor.usersync.spi.oauth.OAuthFlowFactory;

import groovy.lang.Script;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every token operation is delegated to oAuthFlow. With a client-credentials flow, the
 * authorization-code methods at the end of the class do nothing or return null.
 */
public class AzureConnector extends AbstractOAuthConnector<AzureConnectorConfiguration> implements OAuthAuthorizationCodeFlow {
  final static String NAME = "Entra ID";
  private static final Logger logger = LoggerFactory.getLogger(AzureConnector.class);
  /**
   * Attribute name used by addProfilePictureAttributes to look up the picture filename already
   * stored for a user.
   */
  public static final String AZURE_ATTRIBUTE_ID = "azure_ID";
  private static final String ACCOUNT_ENABLED = "accountEnabled";
  private static final String DISPLAY_NAME = "displayName";
  private static final String MANAGER = "manager";
  private static final String MEMBER_OF = "memberOf";
  private static final String ON_PREMISES_SAM_ACCOUNT_NAME = "onPremisesSamAccountName";
  /**
   * OData query parameter names. Only the first request of a paged loop adds them; follow-up pages
   * reuse the server-returned URL as it stands.
   */
  private static final String QUERY_PARAM_COUNT = "$count";
  private static final String QUERY_PARAM_FILTER = "$filter";
  private static final String QUERY_PARAM_SELECT = "$select";
  private static final String QUERY_PARAM_TOP = "$top";
  private static final String TRANSITIVE_MEMBER_OF = "transitiveMemberOf";
  private static final String USER_PRINCIPAL_NAME = "userPrincipalName";
  /**
   * Compiled once and reused in findUser to read the top-level "id" of a single user response.
   */
  private static final Script ID_EXPRESSION = StructuredData.prepareFind("id");
  private static final String MESSAGE_PERMISSION_WARNING = "Please make sure to set the required permissions and grant admin consent in the Entra ID " +
      "portal as described in the documentation.";
  private static final String MESSAGE_SKIPPING_USER_WITHOUT_ID = "Skipping user without id";

  /**
   * Serves three purposes: it is the base of the $select list, the key set of the empty manager
   * placeholder, and the source of both plain and "manager."-prefixed names in
   * getConnectorAttributes.
   */
  private static final List<String> CONNECTOR_USER_ATTRIBUTES = Arrays.asList("id", "deletedDateTime", ACCOUNT_ENABLED, "ageGroup", "businessPhones",
      "city", "createdDateTime", "creationType", "companyName", "consentProvidedForMinor", "country", "department", DISPLAY_NAME, "employeeId", "employeeHireDate",
      "employeeOrgData", "employeeType", "faxNumber", "givenName", "imAddresses", "infoCatalogs", "isManagementRestricted", "isResourceAccount", "jobTitle",
      "legalAgeGroupClassification", "mail", "mailNickname", "mobilePhone", "onPremisesDistinguishedName", "officeLocation", "onPremisesDomainName",
      "onPremisesImmutableId", "onPremisesLastSyncDateTime", "onPremisesSecurityIdentifier", ON_PREMISES_SAM_ACCOUNT_NAME, "onPremisesSyncEnabled",
      "onPremisesUserPrincipalName", "otherMails", "passwordPolicies", "passwordProfile", "photo.etag", "photo.value", "postalCode", "preferredDataLocation",
      "preferredLanguage", "proxyAddresses", "refreshTokensValidFromDateTime", "showInAddressList", "signInSessionsValidFromDateTime", "state", "streetAddress",
      "surname", "usageLocation", USER_PRINCIPAL_NAME, "externalUserState", "externalUserStateChangeDateTime", "userType", "assignedLicenses",
      "assignedPlans", "deviceKeys", "identities", "onPremisesExtensionAttributes",
      "onPremisesProvisioningErrors", "provisionedPlans");

  /**
   * Assigned exactly once in the constructor, in one of two branches, so it is never null
   * afterwards.
   */
  @Nonnull
  private final OAuthFlow oAuthFlow;

  /**
   * getTokenUrl, getAuthorizeUrl and getScope read the configuration, so they depend on the super
   * constructor having stored it before the flow is built.
   */
  AzureConnector(ConnectorService connectorService, AtlasUserAdapter atlasUserAdapter, AzureConnectorConfiguration configuration, boolean newConnector,
                 long lastUpdated) throws ConfigurationFailedException {
    super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/AzureConnector.json");
    // Only AUTHORIZATION_CODE gets the code flow. Any other grant type falls into the
    // client-credentials branch.
    if (configuration.getGrantType() == AzureConnectorConfiguration.GrantType.AUTHORIZATION_CODE) {
      // The code flow also receives the authorize URL and the connector's unique id. Both flows
      // share storage keyed by that same id.
      oAuthFlow = OAuthFlowFactory.createAuthorizationCodeFlow(
          httpWrapper,
          connectorService.getBaseUrl(),
          getTokenUrl(),
          getAuthorizeUrl(),
          getConfiguration().getClientId(),
          getConfiguration().getClientSecret(),
          getScope(),
          getUniqueId(),
          new ConnectorStorageWrapper(getUniqueId(), connectorService.getConnectorStorageManager())
      );
    } else {
      oAuthFlow = OAuthFlowFactory.createClientCredentialsFlow(
          httpWrapper,
          connectorService.getBaseUrl(),
          getTokenUrl(),
          getConfiguration().getClientId(),
          getConfiguration().getClientSecret(),
          getScope(),
          new ConnectorStorageWrapper(getUniqueId(), connectorService.getConnectorStorageManager())
      );
    }
  }

  /**
   * Runs one full sync. A token that cannot be refreshed ends the run before any request is made.
   * A GeneralSyncException from either fetch path fails the whole run, while per-user problems are
   * downgraded to partial failures inside fetchUsersPage.
   */
  @Override
  protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
    try {
      oAuthFlow.refreshAccessTokenIfInvalid();
    } catch (AccessTokenException e) {
      syncStatusFacade.fail("The access token is invalid and could not be refreshed. " + MESSAGE_PERMISSION_WARNING, e, logger);
      return;
    }

    try {
      // With required groups configured, only members of the matching groups are synced. Otherwise
      // every user in the directory is synced.
      if (getRequiredGroupCheckerHolder().hasRequiredGroupsConfigured()) {
        fetchUsersFromRequiredGroups(syncFunction, syncStatusFacade);
      } else {
        fetchAllUsers(syncFunction, syncStatusFacade);
      }
    } catch (GeneralSyncException e) {
      syncStatusFacade.fail("Fetching users failed", e, logger);
    }
  }

  /**
   * The first page is the users collection with $select. Later pages use the nextLink-style URL
   * returned by the previous page. Each page gets a fresh empty set, so no user IDs are carried
   * across pages on this path, unlike fetchUsersForGroup.
   */
  private void fetchAllUsers(SyncFunction syncFunction, SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
    trackMemoryUsage(syncStatusFacade, "before fetching all users");
    String nextPageUrl = null;
    do {
      String url;
      if (nextPageUrl == null) {
        HttpUrl.Builder urlBuilder = getUsersUrlBase()
            .addQueryParameter(QUERY_PARAM_SELECT, getSelectString());

        url = urlBuilder.build().toString();
      } else {
        logger.debug("Fetching next page of users.");
        url = nextPageUrl;
      }

      AzureUserResult azureUserResult = fetchUsersPage(url, new HashSet<>(), syncFunction, syncStatusFacade);
      nextPageUrl = azureUserResult.getNextPageUrl();

      // NOTE: If we successfully imported 100 users, track current memory usage
      SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
      if (syncStatus != null) {
        int resultCount = syncStatus.getResultCount();
        // Memory is tracked only when the count lands exactly on a multiple of 100 after a page.
        // This includes 0. Example: counts 100, 200 log; a count of 137 does not.
        if (resultCount % 100 == 0) {
          trackMemoryUsage(syncStatusFacade, String.format("after processing %d users", resultCount));
        }
      }
    } while (!StringUtil.isNullOrEmpty(nextPageUrl));
    trackMemoryUsage(syncStatusFacade, "after fetching all users");
  }

  /**
   * Errors from the group lookup are wrapped so that doSync reports them as a failed fetch. An
   * empty result is not an error: it logs a debug line and syncs nobody.
   */
  private void fetchUsersFromRequiredGroups(SyncFunction syncFunction, SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
    trackMemoryUsage(syncStatusFacade, "before fetching users from required groups");
    Set<ConnectorGroup> requiredConnectorGroups;
    try {
      requiredConnectorGroups = fetchRequiredConnectorGroups(getRequiredGroupCheckerHolder(), syncStatusFacade);
    } catch (RequiredGroupCheckFailedException e) {
      throw new GeneralSyncException("Checking required groups failed", e);
    }
    if (requiredConnectorGroups.isEmpty()) {
      syncStatusFacade.add("No matching required groups found. No users will be synced.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
      return;
    }

    // Groups without a name are left out of this log line but are still fetched.
    String namesOfRequiredGroups = requiredConnectorGroups
        .stream()
        .map(ConnectorGroup::getName)
        .filter(Objects::nonNull)
        .collect(Collectors.joining(", "));
    syncStatusFacade.add("Fetch users of " + requiredConnectorGroups.size() + " required groups: " + namesOfRequiredGroups + ".", null, SyncStatusFacade.LogLevel.DEBUG, logger);
    fetchUsersForGroups(requiredConnectorGroups, syncFunction, syncStatusFacade);
  }

  /**
   * Collects required groups page by page. The first request filters on the server, using the
   * holder's custom filter if present, otherwise the filter built from the configured group kinds.
   * Each page is parsed, and its groups are added after passing the local checker if one exists,
   * or all of them otherwise. Because results go into a HashSet, a group returned twice is kept
   * once, assuming ConnectorGroup equality covers that case.
   */
  @Override
  @Nonnull
  public Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull RequiredGroupCheckerHolder requiredGroupCheckerHolder, @Nonnull SyncStatusFacade syncStatusFacade)
      throws GeneralSyncException {
    Set<ConnectorGroup> requiredConnectorGroups = new HashSet<>();

    String nextPageUrl = null;
    int totalGroupCount = 0;
    syncStatusFacade.add("Started processing required groups, please wait...", null, SyncStatusFacade.LogLevel.DEBUG, logger);
    trackMemoryUsage(syncStatusFacade, "before fetching required connector groups");
    do {
      String url;
      if (nextPageUrl == null) {
        HttpUrl.Builder urlBuilder = getGroupsUrlBase();
        Optional<ServerFilterBasedRequiredGroupChecker> serverFilterBasedRequiredGroupChecker = requiredGroupCheckerHolder.getServerFilterBasedRequiredGroupChecker();
        if (serverFilterBasedRequiredGroupChecker.isPresent()) {
          urlBuilder.addQueryParameter(QUERY_PARAM_FILTER, serverFilterBasedRequiredGroupChecker.get().getCustomServerFilter());
        } else {
          urlBuilder.addQueryParameter(QUERY_PARAM_FILTER, createGroupFilterString());
        }
        url = urlBuilder.build().toString();
      } else {
        url = nextPageUrl;
      }
      // Checking for cancellation on every page lets a long group scan be stopped between
      // requests.
      syncStatusFacade.checkCancelAndSendHeartbeat();
      ResponseWrapper responseWrapper = performGetRequest(url, syncStatusFacade);
      // Error codes are mapped to user-facing hints: 401 points to credentials, 403 to missing
      // permissions or consent, and 400 to the server's own error.message when present. Any other
      // failure falls through to the generic connectivity message.
      if (!responseWrapper.isSuccess()) {
        if (responseWrapper.getCode() == 401) {
          throw new RequiredGroupCheckFailedException("Please check if Application ID, Directory (Tenant) ID and Application Secret are valid.");
        } else if (responseWrapper.getCode() == 403) {
          throw new RequiredGroupCheckFailedException(MESSAGE_PERMISSION_WARNING);
        } else if (responseWrapper.getCode() == 400) {
          // A 400 body such as {"error":{"message":"Invalid filter clause"}} yields exactly that
          // message. Without error.message, the fixed fallback text is used.
          String message = responseWrapper.getBodyAsStructuredData().findString(StructuredData.prepareFind("error.message"));
          String reason = message != null
              ? message
              : "Entra ID returned status code 400 (Bad Request), but no reason was provided in the response.";
          throw new RequiredGroupCheckFailedException(reason);
        }
        throw new RequiredGroupCheckFailedException(
            "Fetching groups failed. This usually means that we were not able to connect to Entra ID or " +
                "did not get a reply. Please check your network connection and make sure that Entra ID's endpoints are reachable. "
                + "(see https://wiki.vendor.example/go/idpEndpoints) Error message: " + responseWrapper.getMessage());
      }

      AzureGroupResult groupResult = JSONUtil.fromJson(responseWrapper.getBody(), AzureGroupResult.class);
      List<AzureGroup> groupData = groupResult.getGroups();
      // This counts every group on the page, before the local checker filters them. The final
      // "Finished processing N groups" therefore reports fetched groups, not matched ones.
      totalGroupCount += groupData.size();
      Optional<LocalRequiredGroupChecker> localRequiredGroupCheckerOptional = requiredGroupCheckerHolder.getLocalRequiredGroupChecker();
      if (localRequiredGroupCheckerOptional.isPresent()) {
        LocalRequiredGroupChecker localRequiredGroupChecker = localRequiredGroupCheckerOptional.get();
        groupData.stream()
            .map(AzureGroup::asConnectorGroup)
            .filter(localRequiredGroupChecker::isRequiredGroup)
            .forEach(requiredConnectorGroups::add);
      } else {
        groupData.stream()
            .map(AzureGroup::asConnectorGroup)
            .forEach(requiredConnectorGroups::add);
      }

      nextPageUrl = groupResult.getNextPageUrl();
      // Both thresholds use the running total, so they fire only when a page ends exactly on a
      // multiple. Example: pages of 100 hit 100 and 200; a last page of 37 brings the total to 237
      // and triggers neither.
      if (totalGroupCount % 100 == 0) {
        syncStatusFacade.setStatusMessage("Processed " + totalGroupCount + " groups, please wait...");
      }
      if (totalGroupCount % 50 == 0) {
        trackMemoryUsage(syncStatusFacade, String.format("after processing %d groups", totalGroupCount));
      }
    } while (!StringUtil.isNullOrEmpty(nextPageUrl));
    syncStatusFacade.add("Finished processing " + totalGroupCount + " groups.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
    trackMemoryUsage(syncStatusFacade, " after processing groups");
    return requiredConnectorGroups;
  }

  /**
   * One seen-ID set is shared by all groups, so a user who belongs to several required groups is
   * passed along with IDs already collected. The iteration order over the HashSet of groups is
   * unspecified.
   */
  private void fetchUsersForGroups(Set<ConnectorGroup> requiredConnectorGroups, SyncFunction syncFunction, SyncStatusFacade syncStatusFacade)
      throws GeneralSyncException {
    Set<String> alreadySyncedUserIds = new HashSet<>();
    for (ConnectorGroup requiredConnectorGroup : requiredConnectorGroups) {
      syncStatusFacade.checkCancelAndSendHeartbeat();
      fetchUsersForGroup(requiredConnectorGroup, alreadySyncedUserIds, syncFunction, syncStatusFacade);
    }
    trackMemoryUsage(syncStatusFacade, "after fetching users for groups");
  }

  /**
   * Reads the group's transitiveMembers when membership fetching is enabled, otherwise its direct
   * members, with the same $select as the user list. The shared seen set goes into
   * AzureUserResult, and each page's user IDs are added to it afterwards. This way, later pages
   * and later groups see them.
   */
  private void fetchUsersForGroup(@Nonnull ConnectorGroup requiredConnectorGroup, Set<String> alreadySyncedUserIds, SyncFunction syncFunction,
                                  SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
    String nextPageUrl = null;
    do {
      String url;
      if (nextPageUrl == null) {
        url = getGroupsUrlBase()
            .addPathSegment(requiredConnectorGroup.getId())
            .addPathSegment(configuration.isFetchGroupMemberships() ? "transitiveMembers" : "members")
            .addQueryParameter(QUERY_PARAM_SELECT, getSelectString()).build().toString();
      } else {
        logger.debug("Fetching next page of users.");
        url = nextPageUrl;
      }

      AzureUserResult azureUserResult = fetchUsersPage(url, alreadySyncedUserIds, syncFunction, syncStatusFacade);
      nextPageUrl = azureUserResult.getNextPageUrl();
      alreadySyncedUserIds.addAll(azureUserResult.getUserIds());

      // NOTE: If we successfully imported 100 users, track current memory usage of the sync
      SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
      if (syncStatus != null) {
        int resultCount = syncStatus.getResultCount();
        if (resultCount % 100 == 0) {
          trackMemoryUsage(syncStatusFacade, String.format("after processing %d users", resultCount));
        }
      }
    } while (!StringUtil.isNullOrEmpty(nextPageUrl));
  }

  /**
   * Each enabled group kind adds one parenthesized clause, and the clauses are joined with " or ".
   * Example: security groups plus distribution groups gives "(securityEnabled eq true and
   * mailEnabled eq false) or (securityEnabled eq false and mailEnabled eq true)", in HashSet
   * order. With no kind enabled, the result is an empty string.
   */
  private String createGroupFilterString() {
    Set<String> queryParts = new HashSet<>();
    if (configuration.isFetchSecurityGroups()) {
      queryParts.add("(securityEnabled eq true and mailEnabled eq false)");
    }
    if (configuration.isFetchMailEnabledSecurityGroups()) {
      queryParts.add("(securityEnabled eq true and mailEnabled eq true)");
    }
    if (configuration.isFetchDistributionGroups()) {
      queryParts.add("(securityEnabled eq false and mailEnabled eq true)");
    }
    if (configuration.isFetchOffice365GroupsSecurityEnabled()) {
      queryParts.add("(groupTypes/any(c:c eq 'Unified') and securityEnabled eq true and mailEnabled eq true)");
    }
    if (configuration.isFetchOffice365GroupsNonSecurityEnabled()) {
      queryParts.add("(groupTypes/any(c:c eq 'Unified') and securityEnabled eq false and mailEnabled eq true)");
    }

    return String.join(" or ", queryParts);
  }

  /**
   * A failed page request aborts the whole sync with GeneralSyncException. Inside the page, each
   * user is enriched in turn and passed to syncFunction. The returned result gives callers the
   * next-page URL and the page's user IDs.
   */
  @Nonnull
  private AzureUserResult fetchUsersPage(@Nonnull String url, @Nonnull Set<String> seenUserIdentifiers, @Nonnull SyncFunction syncFunction,
                                         @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
    ResponseWrapper responseWrapper = performGetRequest(url, syncStatusFacade);
    if (!responseWrapper.isSuccess()) {
      throw new GeneralSyncException("Fetching user page failed", responseWrapper.getException());
    }

    AzureUserResult azureUserResult = new AzureUserResult(responseWrapper, seenUserIdentifiers, syncStatusFacade);
    for (Tuple<String, StructuredData> user : azureUserResult.getUsers()) {
      syncStatusFacade.checkCancelAndSendHeartbeat();

      String userIdentifier = user.left();
      StructuredData userAttributes = user.right();

      // A UserRelatedSyncException from any step skips syncFunction for this user only and records
      // a partial failure. A GeneralSyncException from enrichment still escapes and stops the
      // page.
      try {
        addGroupAttribute(userIdentifier, userAttributes, syncStatusFacade);
        addManagerAttribute(userIdentifier, userAttributes, syncStatusFacade);
        addProfilePictureAttributes(userIdentifier, userAttributes, syncStatusFacade);
        syncFunction.accept(userAttributes.asMap());
      } catch (UserRelatedSyncException e) {
        syncStatusFacade.failPartially(e.getMessage(), e, logger);
      }
    }
    return azureUserResult;
  }

  /**
   * Writes GROUPS (only non-null names), GROUP_IDS (every id) and, when enabled,
   * GROUP_ON_PREMISES_SAM_ACCOUNT_NAMES read from each group's raw JSON. With group sync disabled,
   * the group set is empty, so GROUPS and GROUP_IDS become empty lists. The boolean comes from
   * matchesLocalRequiredGroupChecker; only findUser uses it.
   */
  private boolean addGroupAttribute(@Nonnull String userIdentifier, @Nonnull StructuredData userData, @Nonnull SyncStatusFacade syncStatusFacade)
      throws GeneralSyncException {
    Set<ConnectorGroup> groupsForUser = fetchGroupsForUser(userIdentifier, syncStatusFacade);

    List<String> groupsNamesForUser = groupsForUser.stream()
        .map(ConnectorGroup::getName)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    userData.put("GROUPS", groupsNamesForUser);

    List<String> groupIdsForUser = groupsForUser.stream()
        .map(ConnectorGroup::getId)
        .collect(Collectors.toList());
    userData.put("GROUP_IDS", groupIdsForUser);

    if (configuration.isAddGroupOnPremisesSamAccountNameToUser()) {
      // Groups whose raw data fails to parse, lacks the field, or holds JSON null for it are
      // dropped rather than failing the user. The set collapses duplicate account names.
      ObjectMapper objectMapper = new ObjectMapper();
      Set<String> groupOnPremisesSamAccountNamesForUser = groupsForUser.stream()
          .map(ConnectorGroup::getGroupData)
          .map(groupData -> {
            try {
              return objectMapper.readTree(groupData);
            } catch (JsonProcessingException e) {
              logger.debug("Could not parse group data while trying to read onPremisesSamAccountName: {}", groupData, e);
              return null;
            }
          })
          .filter(Objects::nonNull)
          .filter(jsonNode -> jsonNode.has(ON_PREMISES_SAM_ACCOUNT_NAME))
          .filter(jsonNode -> !(jsonNode.get(ON_PREMISES_SAM_ACCOUNT_NAME).isNull()))
          .map(jsonNode -> jsonNode.get(ON_PREMISES_SAM_ACCOUNT_NAME).asText())
          .collect(Collectors.toSet());

      userData.put("GROUP_ON_PREMISES_SAM_ACCOUNT_NAMES", groupOnPremisesSamAccountNamesForUser);
    }
    return matchesLocalRequiredGroupChecker(groupsForUser);
  }

  /**
   * Single-user lookup. It runs on the null facade, so applyRateLimitRulesAndWait aborts instead
   * of sleeping. A 404 becomes notFound, and any other failure becomes failed with the response
   * message. Enrichment then runs in the order manager, picture, groups. A preFiltered result
   * still carries the full attributes.
   */
  @Override
  @Nonnull
  protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
    SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();
    try {
      refreshAccessTokenIfInvalid();
    } catch (AccessTokenException e) {
      return FindUserResult.failed(e);
    }

    String url;
    try {
      HttpUrl.Builder urlBuilder = getUsersUrlBase().addPathSegment(identifier).addQueryParameter(QUERY_PARAM_SELECT, getSelectString());

      url = urlBuilder.toString();
    } catch (GeneralSyncException e) {
      return FindUserResult.failed(e);
    }

    ResponseWrapper response = performGetRequest(url, syncStatusFacade);
    if (response.isNotFound()) {
      return FindUserResult.notFound();
    } else if (!response.isSuccess()) {
      return FindUserResult.failed(response.getMessage());
    }

    StructuredData userAttributes = response.getBodyAsStructuredData();
    try {
      String userIdentifier = userAttributes.findString(ID_EXPRESSION);
      // A response without an id is treated as a user-related failure and is turned into
      // FindUserResult.failed by the catch below.
      if (userIdentifier == null) {
        if (logger.isDebugEnabled()) {
          logger.debug(MESSAGE_SKIPPING_USER_WITHOUT_ID + " {}", JSONUtil.asJson(userAttributes));
        }
        throw new UserRelatedSyncException(MESSAGE_SKIPPING_USER_WITHOUT_ID);
      }

      addManagerAttribute(userIdentifier, userAttributes, syncStatusFacade);
      addProfilePictureAttributes(userIdentifier, userAttributes, syncStatusFacade);
      boolean matchesRequiredConnectorGroups = addGroupAttribute(userIdentifier, userAttributes, syncStatusFacade);

      // When the server filter is enabled, both checks must pass. A user found in the
      // server-filtered groups still falls through to the else-if and is pre-filtered if the local
      // checker rejects their groups.
      if (!configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync()) {
        if (configuration.isUseRequiredConnectorGroupsServerFilter() && !isUserInRequiredServerGroup(identifier)) {
          return FindUserResult.preFiltered(userAttributes);
        } else if (!matchesRequiredConnectorGroups) {
          return FindUserResult.preFiltered(userAttributes);
        }
      }
    } catch (UserRelatedSyncException | GeneralSyncException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Single user update failed", e);
      }
      return FindUserResult.failed(e);
    }

    return FindUserResult.found(userAttributes);
  }

  private boolean isUserInRequiredServerGroup(String identifier) throws GeneralSyncException, UserRelatedSyncException {
    HttpUrl url = getUsersUrlBase()
        .addPathSegment(identifier)
        .addPathSegment(configuration.isFetchGroupMemberships() ? TRANSITIVE_MEMBER_OF : MEMBER_OF)
        .addPathSegment("microsoft.graph.group")
        .addQueryParameter(QUERY_PARAM_COUNT, "true")
        .addQueryParameter(QUERY_PARAM_FILTER, configuration.getRequiredConnectorGroupsServerFilter())
        .build();

    String authHeader;
    try {
      authHeader = getAuthorizationHeaderValue();
    } catch (AccessTokenException e) {
      throw new GeneralSyncException("Could not get authorization header for required server group check.", e);
    }
    ResponseWrapper response = httpWrapper.get(url, MapUtil.of("Authorization", authHeader, "ConsistencyLevel", "eventual"));
    if (response.isNotFound()) {
      throw new UserRelatedSyncException("User with identifier <" + identifier + "> was not found");
    } else if (!response.isSuccess()) {
      throw new UserRelatedSyncException("Checking required groups for user with identifier <" + identifier + "> failed: " + response.getMessage());
    }

    JsonNode parsedJson = response.getBodyAsJsonNode();

    JsonNode odataCountNode = parsedJson.get("@odata.count");
    if (odataCountNode != null && odataCountNode.isNumber()) {
      return odataCountNode.asInt() > 0;
    }
    return false;
  }

  /**
   * Pages through the user's memberOf or transitiveMemberOf, keeping only what getValidGroups
   * accepts for this configuration. If group sync is disabled, no request is made and an empty set
   * is returned.
   */
  @Nonnull
  private Set<ConnectorGroup> fetchGroupsForUser(@Nonnull String userId, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
    if (configuration.isGroupSyncDisabled()) {
      logger.debug("Group sync is disabled.");
      return Collections.emptySet();
    }

    Set<ConnectorGroup> groups = new HashSet<>();

    String nextPageUrl = null;
    ResponseWrapper responseWrapper;
    do {
      String url;
      if (nextPageUrl == null) {
        url = getUsersUrlBase()
            .addPathSegment(userId)
            .addPathSegment(configuration.isFetchGroupMemberships() ? TRANSITIVE_MEMBER_OF : MEMBER_OF)
            .build().toString();
      } else {
        logger.debug("Fetching next page of groups.");
        url = nextPageUrl;
      }

      responseWrapper = performGetRequest(url, syncStatusFacade);
      // The first failed or empty-bodied page stops the loop. The check after the loop then
      // throws, so groups gathered from earlier pages are discarded.
      if (!responseWrapper.isSuccess() || responseWrapper.getBody() == null) {
        break;
      }

      try {
        AzureGroupResult groupResult = JSONUtil.fromJson(responseWrapper.getBody(), AzureGroupResult.class);
        groupResult.getValidGroups(configuration)
            .stream()
            .map(AzureGroup::asConnectorGroup)
            .forEach(groups::add);
        nextPageUrl = groupResult.getNextPageUrl();
      } catch (JSONUtil.JsonDeserializationFailedException e) {
        throw new GeneralSyncException("Could not parse group response", e);
      }
    } while (!StringUtil.isNullOrEmpty(nextPageUrl));

    // The error text grows with what is known. The wrapper's message is appended if present,
    // followed by either the return code when there was no body, or the body itself.
    if (!responseWrapper.isSuccess() || responseWrapper.getBody() == null) {
      String errorMessage =
          "Could not fetch groups, because there is (most likely) a network-related issue. Please check your network connection and make sure that Entra ID's "
              + "endpoints are reachable (see https://wiki.vendor.example/go/idpEndpoints).";
      if (responseWrapper.getMessage() != null) {
        errorMessage += " The result contained the following message: " + responseWrapper.getMessage() + ".";
      }
      if (responseWrapper.getBody() == null) {
        errorMessage += " There was no response by Entra ID and the return code is "
            + responseWrapper.getCode() + ".";
      } else {
        errorMessage += " We got the following response during the request: "
            + responseWrapper.getBody() + ".";
      }
      throw new GeneralSyncException(errorMessage);
    }

    return groups;
  }

  /**
   * Runs only when manager fetching is enabled. A 404 means the user has no manager: a placeholder
   * maps every core attribute to "", so manager.* mappings resolve to empty values instead of
   * being absent. Any other failure skips just this user via UserRelatedSyncException.
   */
  private void addManagerAttribute(@Nonnull String userIdentifier, @Nonnull StructuredData userData, @Nonnull SyncStatusFacade syncStatusFacade)
      throws GeneralSyncException, UserRelatedSyncException {
    if (!configuration.isFetchManager()) {
      return;
    }

    String url = getUsersUrlBase()
        .addPathSegment(userIdentifier)
        .addPathSegment(MANAGER)
        .addQueryParameter(QUERY_PARAM_SELECT, getSelectString())
        .build().toString();

    ResponseWrapper responseWrapper = performGetRequest(url, syncStatusFacade);
    if (responseWrapper.isNotFound()) {
      userData.put(MANAGER, getEmptyListOfMappedManagerAttributes());
    } else if (!responseWrapper.isSuccess()) {
      throw new UserRelatedSyncException("Fetching manager for user " + userIdentifier + " failed: " + responseWrapper.getCode() + " : " + responseWrapper.getMessage());
    } else {
      userData.put(MANAGER, responseWrapper.getBodyAsStructuredData());
    }
  }

  /**
   * The picture is downloaded with a new OkHttpClient for each call, using the configured connect
   * and read timeouts, rather than through performGetRequest. Outcomes are as follows: 401 adds an
   * info hint with no photo; 404 stores empty etag and value; any other non-200 is a partial
   * failure; a missing Etag header adds nothing.
   */
  private void addProfilePictureAttributes(@Nonnull String userIdentifier, @Nonnull StructuredData userAttributes, @Nonnull SyncStatusFacade syncStatusFacade)
      throws GeneralSyncException {
    if (!configuration.isFetchProfilePicture()) {
      return;
    }

    final Map<String, String> profilePictureAttributes = new HashMap<>();
    logger.debug("Fetching profile picture for user {}", userIdentifier);

    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(configuration.getConnectTimeout(), TimeUnit.SECONDS)
        .readTimeout(configuration.getReadTimeout(), TimeUnit.SECONDS)
        .build();

    final String url;
    // "largest" (any case) reads photo/$value. Any other size value is used as a path segment
    // under photos/{size}/$value.
    if ("largest".equalsIgnoreCase(configuration.getProfilePictureSize())) {
      url = getUsersUrlBase().addPathSegment(userIdentifier).addPathSegment("photo").addPathSegment("$value").toString();
    } else {
      url = getUsersUrlBase().addPathSegment(userIdentifier).addPathSegment("photos").addPathSegment(configuration.getProfilePictureSize()).addPathSegment("$value")
          .toString();
    }
    String authHeader;
    try {
      authHeader = getAuthorizationHeaderValue();
    } catch (AccessTokenException e) {
      throw new GeneralSyncException("Could not get authorization header for profile picture download.", e);
    }
    Request.Builder request = new Request.Builder().url(url).addHeader("Authorization", authHeader);

    // Try-with-resources closes the response on every early return as well.
    try (Response response = okHttpClient.newCall(request.build()).execute()) {

      if (response.code() == 401) {
        syncStatusFacade.add("Entra ID returned 401 Unauthorized. Please check if your Entra ID application does have the User.Read.All permission.",
            SyncStatusFacade.LogLevel.INFO, logger);
        return;
      } else if (response.code() == 404) {
        logger.debug("No profile picture returned for user {}", userIdentifier);
        profilePictureAttributes.put("etag", "");
        profilePictureAttributes.put("value", "");
        userAttributes.put("photo", profilePictureAttributes);
        return;
      } else if (response.code() != 200) {
        syncStatusFacade.failPartially("Server did not return profile picture", response.code(), response.message(), null, logger);
        return;
      }

      final ResponseBody body = response.body();
      if (body == null) {
        syncStatusFacade.failPartially("Profile picture response body from Entra ID is null", response.code(), response.message(), null, logger);
        return;
      }

      byte[] bytes;
      try {
        bytes = IOUtils.toByteArray(body.byteStream());
      } catch (IOException e) {
        logger.debug("Could not parse profile picture data");
        syncStatusFacade.failPartially("Could not parse profile picture data", e, logger);
        return;
      }

      final String etag = response.header("Etag");
      if (StringUtil.isNullOrEmpty(etag)) {
        logger.debug("etag of profile picture is empty, cannot proceed");
        return;
      }

      // Example: size "largest" with Etag W/"abc" gives newEtag largest-W/"abc". The regex strips
      // the weak-tag wrapper for the comparison only, so the stored filename is checked for
      // "largest-abc". A match skips the download result, while the attribute itself keeps the
      // unstripped newEtag.
      final String newEtag = configuration.getProfilePictureSize() + "-" + etag;
      final String assignedProfilePictureFilename = getAttributeValueFromUser(AZURE_ATTRIBUTE_ID, userIdentifier, "ATTR_PROFILE_PICTURE_FILENAME");
      if (assignedProfilePictureFilename != null && assignedProfilePictureFilename.contains(newEtag.replaceAll("W/\"(.*)\"", "$1"))) {
        logger.debug("Profile picture is already assigned to the user, so the attributes are not added to the user, etag: {}, existingFilename: {}", newEtag,
            assignedProfilePictureFilename);
        return;
      }

      // The raw image bytes are sent as Base64 text under photo.value, next to the size-prefixed
      // etag under photo.etag.
      final String avatarBase64 = Base64.getEncoder().encodeToString(bytes);
      profilePictureAttributes.put("etag", newEtag);
      profilePictureAttributes.put("value", avatarBase64);

      userAttributes.put("photo", profilePictureAttributes);
    } catch (IOException e) {
      syncStatusFacade.failPartially("Could not fetch profile picture", e, logger);
    }
  }

  /**
   * A single-user request on the null facade fails at once instead of blocking. Otherwise
   * Retry-After must be present and be whole seconds; any other form fails. The wait is
   * Retry-After plus 0 to 9999 ms of random jitter. Example: Retry-After 30 with jitter 4500 gives
   * about 34.5 s, slept in one-second steps.
   */
  @Override
  protected void applyRateLimitRulesAndWait(@Nonnull ResponseWrapper responseWrapper, int retryCount, int maxRetries, @Nonnull SyncStatusFacade syncStatusFacade)
      throws RequestFailedException {
    if (syncStatusFacade.isNullFacade()) {
      // NOTE: If syncStatusFacade is nullFacade, abort instead of wait
      throw new RequestFailedException("Rate limit exceeded in single user update, canceling request");
    }

    if (retryCount >= maxRetries) {
      throw new RequestFailedException(
          "The request failed as it exceeded the maximum allowed number of retry attempts due to reaching the rate limit.");
    }

    String retry = responseWrapper.getHeader("Retry-After");
    if (retry == null) {
      throw new RequestFailedException("Retry-After not found");
    }

    int retryAfter;
    try {
      retryAfter = Integer.parseInt(retry);
    } catch (NumberFormatException e) {
      throw new RequestFailedException("Could not parse rate limit headers.", e);
    }

    logger.debug("Retry-After: {}.", retryAfter);
    Instant retryAfterTimestamp = Instant.now().plusSeconds(retryAfter).plusMillis(new SecureRandom().nextInt(10_000));
    syncStatusFacade.add("Rate limit threshold reached, sync will resume on " + retryAfterTimestamp, null, SyncStatusFacade.LogLevel.INFO, logger);

    long secondsRemaining;
    // Sleeping one second at a time lets each step check for cancellation and send a heartbeat, so
    // a long wait can still be aborted.
    while (Instant.now().isBefore(retryAfterTimestamp)) {
      syncStatusFacade.checkCancelAndSendHeartbeat();
      // Integer division truncates, so 4.9 s remaining is logged as 4.
      secondsRemaining = Duration.between(Instant.now(), retryAfterTimestamp).toMillis() / 1000;
      logger.info("Rate limit threshold reached, waiting for {} more seconds.", secondsRemaining);
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        // The interrupt flag is restored before throwing, so callers further up can still see the
        // interrupt.
        Thread.currentThread().interrupt();
        throw new RequestFailedException("Interrupted during sleep", e);
      }
    }
  }

  @Override
  public void refreshAccessTokenIfInvalid() throws AccessTokenException {
    oAuthFlow.refreshAccessTokenIfInvalid();
  }

  /**
   * For endpoint E and tenant T, this yields E/T/oauth2/v2.0/token; getAuthorizeUrl follows the
   * same pattern with /authorize.
   */
  @Override
  @Nonnull
  public String getTokenUrl() {
    return String.format("%s/%s/oauth2/v2.0/token", configuration.getAzureEndpoint(), configuration.getDirectoryTenantId());
  }

  /**
   * For the authorization-code grant, each configured scope is prefixed with the graph endpoint
   * and "/" unless it already starts with it, and offline_access is added. Example: endpoint G
   * with scope User.Read.All gives G/User.Read.All. Every other grant type asks for the single
   * scope G/.default.
   */
  @Override
  @Nonnull
  public Set<String> getScope() {
    if (configuration.getGrantType() == AzureConnectorConfiguration.GrantType.AUTHORIZATION_CODE) {
      String graphEndpoint = configuration.getGraphEndpoint();
      Set<String> modifiedScope = configuration.getScope().stream()
          .map(scope -> scope.startsWith(graphEndpoint) ? scope : graphEndpoint + "/" + scope)
          .collect(Collectors.toCollection(HashSet::new));
      modifiedScope.add("offline_access");
      return modifiedScope;
    }

    return SetUtil.of(configuration.getGraphEndpoint() + "/.default");
  }

  @Override
  public boolean reauthenticateConnector() {
    return oAuthFlow.reauthenticateConnector();
  }

  @Override
  public void resetAuthorization() {
    oAuthFlow.resetAuthorization();
  }

  @Override
  public void refreshAccessToken() throws AccessTokenException {
    oAuthFlow.refreshAccessToken();
  }

  /**
   * First runs the flow's own validation, then decodes the token's claims with JWT.decode. The aud
   * claim must equal the graph endpoint exactly, appid the configured client id, and tid the
   * tenant id. A missing claim reads as null and fails its comparison, and the message names both
   * the expected and the found value.
   */
  @Override
  public void validateToken(@Nonnull String token, @Nullable String expiryDate) throws AccessTokenException {
    oAuthFlow.validateToken(token, expiryDate);

    DecodedJWT jwt;
    try {
      jwt = JWT.decode(token);
    } catch (JWTDecodeException exception) {
      throw new AccessTokenException("JWT validation of access token failed. The token may not be a JWT.", exception);
    }

    // validate claims
    String aud = jwt.getClaim("aud").asString();
    if (!configuration.getGraphEndpoint().equals(aud)) {
      throw new AccessTokenException(String.format("Invalid audience (aud) claim in token: expected %s, found %s.", configuration.getGraphEndpoint(), aud));
    }

    String appId = jwt.getClaim("appid").asString();
    // An empty or null client id is rejected before the comparison, so the appid check never
    // compares against an unset value.
    if (StringUtil.isNullOrEmpty(configuration.getClientId())) {
      throw new AccessTokenException("Client ID is not set in the configuration.");
    }
    if (!configuration.getClientId().equals(appId)) {
      throw new AccessTokenException(String.format("Invalid app ID (appid) claim in token: expected %s, found %s.", configuration.getClientId(), appId));
    }

    String tid = jwt.getClaim("tid").asString();
    if (!configuration.getDirectoryTenantId().equals(tid)) {
      throw new AccessTokenException(String.format("Invalid tenant ID (tid) claim in token: expected %s, found %s.", configuration.getDirectoryTenantId(), tid));
    }
  }

  /**
   * For the BETA API, this returns an empty string, which callers still send as $select.
   * Otherwise, core and additional attributes are joined by commas, with duplicates dropped and
   * first-seen order kept. Example: additional [extX, mail] appends only extX, because mail is
   * already a core attribute.
   */
  @Nonnull
  private String getSelectString() {
    if (configuration.getApiVersion() == AzureConnectorConfiguration.APIVersion.BETA) {
      return "";
    }

    return Stream.of(CONNECTOR_USER_ATTRIBUTES, configuration.getAdditionalAzureAttributes())
        .flatMap(Collection::stream)
        .distinct()
        .collect(Collectors.joining(","));
  }

  /**
   * Produces a StructuredData map rather than a list: every core attribute name maps to "". It is
   * used as the manager value when the user has no manager.
   */
  private StructuredData getEmptyListOfMappedManagerAttributes() {
    Map<String, String> emptyManagerAttributes = CONNECTOR_USER_ATTRIBUTES.stream().collect(Collectors.toMap(userAttribute -> userAttribute, userAttribute -> ""));
    return StructuredData.create(emptyManagerAttributes);
  }

  /**
   * A graph endpoint that HttpUrl cannot parse becomes a GeneralSyncException. Otherwise, the API
   * version's URL part is appended, so users resolve to G/{version}/users.
   */
  @Nonnull
  private HttpUrl.Builder getUrlBase() throws GeneralSyncException {
    HttpUrl url = HttpUrl.parse(configuration.getGraphEndpoint());
    if (url == null) {
      throw new GeneralSyncException("Invalid graph base endpoint configured: " + configuration.getGraphEndpoint());
    }
    return url.newBuilder().addPathSegment(getConfiguration().getApiVersion().getUrlPart());
  }

  @Nonnull
  private HttpUrl.Builder getUsersUrlBase() throws GeneralSyncException {
    return getUrlBase().addPathSegment("users");
  }

  @Nonnull
  private HttpUrl.Builder getGroupsUrlBase() throws GeneralSyncException {
    return getUrlBase().addPathSegment("groups");
  }

  @Override
  @Nonnull
  public Class<AzureConnectorConfiguration> getConfigurationClass() {
    return AzureConnectorConfiguration.class;
  }

  @Override
  @Nonnull
  public String getTypeDisplayName() {
    return NAME;
  }

  /**
   * The order is the plain core attributes, then the same names prefixed "manager.", then GROUPS.
   * GROUP_IDS and the group account names are not listed. The returned list cannot be modified.
   */
  @Override
  @Nonnull
  public List<String> getConnectorAttributes() {
    List<String> connectorAttributes = new ArrayList<>(CONNECTOR_USER_ATTRIBUTES);
    CONNECTOR_USER_ATTRIBUTES.forEach(attribute -> connectorAttributes.add(MANAGER + "." + attribute));
    connectorAttributes.add("GROUPS");
    return Collections.unmodifiableList(connectorAttributes);
  }

  @Override
  public boolean isAllowCustomConnectorAttributes() {
    return true;
  }

  /**
   * Both patterns must match the whole identifier. Anything with text on both sides of an "@"
   * passes, as does anything with at least four hyphens between non-empty parts. Example: "a@b"
   * and "1-2-3-4-5" pass, while "abc" fails.
   */
  @Override
  public ValidationResult checkIdentifierForSingleUserSync(IdentifierForSingleUserSync identifier, @Nonnull ValidationResult result) {
    if (!identifier.getIdentifier().matches(".+@.+") && !identifier.getIdentifier().matches(".+-.+-.+-.+-.+")) {
      result.addError("You must either enter an Entra ID email address or an object id");
    }
    return result;
  }

  @Override
  public boolean isCanUseRequiredConnectorGroupsGroovy() {
    return true;
  }

  @Override
  public boolean isCanFetchRequiredConnectorGroups() {
    return true;
  }

  /**
   * Runs the tests in sequence: token, groups ($top=1), users ($top=1), and optionally the
   * picture. A token failure or an exception in the groups or users step stops further tests. The
   * first user's id comes from value[0].id, and an empty list throws there, so userId stays null
   * only after an unsuccessful users request.
   */
  @Override
  @Nonnull
  public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest() {
    List<ConnectionTestResultEntity.EndpointResult> endpointResults = new ArrayList<>();
    ConnectionTestResultEntity.EndpointResult accessTokenTest = oAuthFlow.doAccessTokenConnectionTest();
    endpointResults.add(accessTokenTest);
    if (!accessTokenTest.isSuccess()) {
      return endpointResults;
    }

    String userId = null;
    try {
      String url = getGroupsUrlBase().addQueryParameter(QUERY_PARAM_TOP, "1").build().toString();
      ResponseWrapper res = performGetRequest(url, false, false, SyncStatusFacade.nullFacade());
      endpointResults.add(ConnectionTestResultEntity.EndpointResult.create("Fetch Groups", url, res.isSuccess(), String.valueOf(res.getCode()), res.getBody()));
    } catch (Exception e) {
      endpointResults.add(ConnectionTestResultEntity.EndpointResult.createError("Fetch Groups", "", false, "FAIL", null, e.getMessage()));
      return endpointResults;
    }
    try {
      String url = getUsersUrlBase().addQueryParameter(QUERY_PARAM_TOP, "1").build().toString();
      ResponseWrapper res = performGetRequest(url, false, false, SyncStatusFacade.nullFacade());
      if (res.isSuccess()) {
        userId = res.getBodyAsStructuredData().asMap().get("value").asList().get(0).asMap().get("id").asString();
      }
      endpointResults.add(ConnectionTestResultEntity.EndpointResult.create("Fetch Users", url, res.isSuccess(), String.valueOf(res.getCode()), res.getBody()));
    } catch (Exception e) {
      endpointResults.add(ConnectionTestResultEntity.EndpointResult.createError("Fetch Users", "", false, "FAIL", null, e.getMessage()));
      return endpointResults;
    }
    if (configuration.isFetchProfilePicture()) {
      String fetchProfilePicture = "Fetch Profile Picture";
      if (userId == null) {
        endpointResults.add(ConnectionTestResultEntity.EndpointResult.createError(fetchProfilePicture, "NA", false, "SKIPPED", null,
            "Cannot run test because we did not get a user from the previous test. There are either no users in your Azure or the previous test failed."));
      } else {
        try {
          // Requests the photo metadata path, not $value. Both 200 and 404 count as OK, since a
          // user without a picture still proves the endpoint is reachable with these permissions.
          String url = getUsersUrlBase().addPathSegment(userId).addPathSegment("photo").toString();
          ResponseWrapper res = performGetRequest(url, false, false, SyncStatusFacade.nullFacade());
          if (res.getCode() == 404 || res.getCode() == 200) {
            endpointResults.add(ConnectionTestResultEntity.EndpointResult.create(fetchProfilePicture, url, true, "OK", null));
          } else {
            if (res.getCode() == 401) {
              endpointResults.add(
                  ConnectionTestResultEntity.EndpointResult.createError(fetchProfilePicture, url, false, String.valueOf(res.getCode()), res.getBody(), "Please check the error below."));
            } else {
              endpointResults.add(ConnectionTestResultEntity.EndpointResult.create(fetchProfilePicture, url, res.isSuccess(), String.valueOf(res.getCode()), res.getBody()));
            }
          }
        } catch (Exception e) {
          endpointResults.add(ConnectionTestResultEntity.EndpointResult.createError(fetchProfilePicture, "", false, "FAIL", null, e.getMessage()));
          return endpointResults;
        }
      }
    }
    return endpointResults;
  }

  @Override
  public boolean isCanUseRequiredConnectorGroupsServerFilter() {
    return true;
  }

  @Override
  @Nonnull
  public ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() {
    return oAuthFlow.doAccessTokenConnectionTest();
  }

  /**
   * Does nothing when the flow is client credentials, because only an authorization-code flow can
   * exchange a code.
   */
  @Override
  public void requestAccessToken(@Nonnull String code) throws AccessTokenException {
    if (oAuthFlow instanceof OAuthAuthorizationCodeFlow) {
      ((OAuthAuthorizationCodeFlow) oAuthFlow).requestAccessToken(code);
    }
  }

  @Override
  @Nonnull
  public String getAuthorizeUrl() {
    return String.format("%s/%s/oauth2/v2.0/authorize", configuration.getAzureEndpoint(), configuration.getDirectoryTenantId());
  }

  @Override
  public boolean isAuthorizationRequired() {
    return oAuthFlow.isAuthorizationRequired();
  }

  /**
   * Returns null for a client-credentials flow, since that flow has no authorization code URL.
   */
  @Nullable
  @Override
  public String getAuthorizationCodeUrl() {
    if (oAuthFlow instanceof OAuthAuthorizationCodeFlow) {
      return ((OAuthAuthorizationCodeFlow) oAuthFlow).getAuthorizationCodeUrl();
    }
    return null;
  }
}
