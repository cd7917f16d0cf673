/*
 * REST endpoints for administering user sync connectors and their sync runs. Each endpoint first
 * calls privilegeChecker.checkSysAdmin and then delegates to ConnectorService, UserSyncService or
 * SyncStatusRepository. The ok, error and failure helpers turn the outcome into JSON, with
 * no-cache headers. Sync status objects become LongRunningTaskStatusEntity values whose refresh
 * and cancel links point back at these endpoints. The authorization code flow needs two calls in
 * order: getAuthorizationUrl stores a random state in the session, and receiveAuthorizationCode
 * must arrive in that same session and redeems the state once.
 */
package de.priritor.usersync.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.task.api.LongRunningTaskStatusEntity;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.oauth.OAuthAuthorizationCodeFlow;
import de.priritor.usersync.spi.oauth.OAuthFlow;
import de.priritor.usersync.util.KeyValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * The way in to the connectors: keep them, sync them, test them and authorize them. Configurations go out sanitized.
 * The OAuth callback is the redirect URI of the connectors' authorization code flow; the state is a secret kept in the
 * session of the administrator who asked for the authorization URL, and names the connector there.
 */
@Named("connectorRestResource")
@Path("/")
public class ConnectorRestResource {
    /**
     * Attached to every response this class builds, so browsers and proxies neither cache nor
     * store the answers, and polling a status URL always reaches the server.
     */
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");
    /**
     * Prefix of session attribute names. The random state is appended, so one session can hold
     * several pending authorizations, each mapping to its own connector uid.
     */
    private static final String OAUTH_STATE_ATTRIBUTE = "de.priritor.usersync.oauthState.";

    private final PrivilegeChecker privilegeChecker;
    private final ConnectorService connectorService;
    private final UserSyncService userSyncService;
    private final SyncStatusRepository syncStatusRepository;

    @Inject
    public ConnectorRestResource(PrivilegeChecker privilegeChecker,
                                 ConnectorService connectorService,
                                 UserSyncService userSyncService,
                                 SyncStatusRepository syncStatusRepository
    ) {
        this.privilegeChecker       = privilegeChecker;
        this.connectorService       = connectorService;
        this.userSyncService        = userSyncService;
        this.syncStatusRepository   = syncStatusRepository;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connector")
    public Response getConnectors(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        // Throws InsufficientUserPrivilegeException out of the method before any connector data is
        // read; every endpoint below starts the same way.
        privilegeChecker.checkSysAdmin(request);
        // Each connector goes through toEntity, so the list carries sanitized configurations only.
        return ok(connectorService.getConnectors().stream().map(entry -> toEntity(entry.getConnector())).collect(Collectors.toList()));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connector")
    public Response createConnector(ConnectorBody body, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // Drops any uniqueId the client sent, so the configuration is deserialized without one.
        // Only updateConnector sets it, and it takes it from the path.
        body.getConfiguration().remove("uniqueId");
        return saveConnector(body);
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connector/{uid}")
    public Response updateConnector(@PathParam("uid") String uid, ConnectorBody body, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        try {
            // The result is discarded: the lookup only proves that the uid exists and that its
            // stored configuration loads. An unknown uid answers 404 through failure before the
            // body is touched.
            connectorService.getConnector(uid);
        } catch (ConnectorNotFoundException | ConfigurationFailedException | ConnectorFactoryNotAvailableException e) {
            return failure(e);
        }
        // The path uid overrides any uniqueId in the body, e.g. PUT /connector/abc with
        // "uniqueId":"xyz" saves under abc.
        body.getConfiguration().put("uniqueId", uid);
        return saveConnector(body);
    }

    @DELETE
    @Path("/connector/{uid}")
    public Response deleteConnector(@PathParam("uid") String uid, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        try {
            // Only an unknown uid is caught here. Success answers 204 with no body.
            connectorService.deleteConnector(uid);
        } catch (ConnectorNotFoundException e) {
            return failure(e);
        }
        return Response.noContent().cacheControl(ccNoCache).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connector/{uid}/sync")
    public Response startSync(@PathParam("uid") String uid,
                              @QueryParam("simulate") boolean simulate,
                              @Context UriInfo uriInfo,
                              @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        try {
            // A missing simulate query parameter binds as false, so the sync runs for real unless
            // simulate=true is sent.
            return toTaskResponse(userSyncService.startSync(uid, simulate, false), uriInfo);
        } catch (ConnectorNotFoundException | ConnectorNotAvailableException | ConnectorFactoryNotAvailableException | ConfigurationFailedException e) {
            return failure(e);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/syncStatus/{id}")
    public Response getSyncStatus(@PathParam("id") int id, @Context UriInfo uriInfo, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        Optional<? extends SyncStatus> syncStatus = syncStatusRepository.get(id);
        if (!syncStatus.isPresent()) {
            // An unknown id answers an empty 404, unlike failure, which sends the exception
            // message as the body.
            return Response.status(404).cacheControl(ccNoCache).build();
        }
        return toTaskResponse(syncStatus.get(), uriInfo);
    }

    @DELETE
    @Path("/syncStatus/{id}")
    public Response deleteSyncStatus(@PathParam("id") int id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // delete reports whether the id existed: true gives 204 and false gives 404.
        return Response.status(syncStatusRepository.delete(id) ? 204 : 404).cacheControl(ccNoCache).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/syncStatus")
    public Response getAllSyncStatus(@Context UriInfo uriInfo, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // Unpaged: every sync status the repository returns becomes a task entity.
        return ok(toTaskEntities(syncStatusRepository.getAll(), uriInfo));
    }

    /**
     * @return the connector's sync status, newest first, and their total
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connector/{uid}/syncStatus")
    public Response getSyncStatusOfConnector(@PathParam("uid") String uid,
                                             @QueryParam("offset") @DefaultValue("0") int offset,
                                             @QueryParam("count") @DefaultValue("-1") int count,
                                             @Context UriInfo uriInfo,
                                             @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // LinkedHashMap keeps total ahead of syncStatus in the JSON.
        Map<String, Object> entity = new LinkedHashMap<>();
        // Counted without offset and count, so a client paging with offset=20&count=10 still
        // learns the full number, e.g. 57.
        entity.put("total", syncStatusRepository.countForConnector(uid));
        // offset and count go to the repository unchanged. An absent count arrives as -1.
        entity.put("syncStatus", toTaskEntities(syncStatusRepository.getAllForConnector(uid, offset, count), uriInfo));
        return ok(entity);
    }

    /**
     * Runs the cleanups that the parameters name and answers the numbers of sync status deleted by each, and the
     * numbers of sync user results and legacy sync status left.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/syncStatus/cleanup")
    public Response cleanupSyncStatus(@QueryParam("olderThanInSeconds") Long olderThanInSeconds,
                                      @QueryParam("connectorUID") String connectorUID,
                                      @QueryParam("resultsToKeep") Integer resultsToKeep,
                                      @QueryParam("deletedConnectors") boolean deletedConnectors,
                                      @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        Map<String, Object> deleted = new LinkedHashMap<>();
        // One age drives both the current and the legacy cleanup, each reported under its own key.
        if (olderThanInSeconds != null) {
            deleted.put("olderThan", syncStatusRepository.cleanup(olderThanInSeconds));
            deleted.put("legacyOlderThan", syncStatusRepository.cleanupLegacy(olderThanInSeconds));
        }
        // Both parameters are needed. Either one alone is ignored and, if no other cleanup is
        // named, leads to the 400 below.
        if (connectorUID != null && resultsToKeep != null) {
            deleted.put("connector", syncStatusRepository.cleanup(connectorUID, resultsToKeep));
        }
        // An absent deletedConnectors binds as false, which skips this cleanup.
        if (deletedConnectors) {
            deleted.put("deletedConnectors", syncStatusRepository.cleanupForDeletedConnectors());
        }
        // Every cleanup that ran adds a key, even when it deleted nothing, so an empty map means
        // no cleanup was named, not that nothing was deleted.
        if (deleted.isEmpty()) {
            return error(400, "Name a cleanup: olderThanInSeconds, connectorUID with resultsToKeep, or deletedConnectors=true");
        }
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("deleted", deleted);
        // Both counts are taken after the cleanups ran, so they show what remains.
        entity.put("syncUserResults", syncStatusRepository.countSyncUserResults());
        entity.put("legacySyncStatus", syncStatusRepository.countLegacySyncStatus());
        return ok(entity);
    }

    /**
     * @return the number of sync status created, each with messages and sync user results, for trying the cleanup
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connector/{uid}/syncStatus/dummyEntries")
    public Response generateDummySyncStatus(@PathParam("uid") String uid, @QueryParam("amount") int amount,
                                            @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // An absent amount binds as 0.
        return ok(syncStatusRepository.generateDummyEntriesForStatusRepoAndOtherTables(uid, amount));
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/syncStatus/{id}/cancel")
    public Response cancelSync(@PathParam("id") int id, @Context UriInfo uriInfo, @Context HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        Optional<? extends SyncStatus> syncStatus = syncStatusRepository.get(id);
        if (!syncStatus.isPresent()) {
            return Response.status(404).cacheControl(ccNoCache).build();
        }
        // The answer is built from the same object after cancel, so it reflects whatever state
        // cancel left on it, including whether refresh and cancel URLs are still given.
        syncStatus.get().cancel();
        return toTaskResponse(syncStatus.get(), uriInfo);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connector/{uid}/connectionTest")
    public Response testConnection(@PathParam("uid") String uid, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        try {
            // Only lookup failures map to an error status. The test's own outcome goes back inside
            // ConnectionTestResultEntity with status 200.
            return ok(new ConnectionTestResultEntity(connectorService.getConnector(uid).doConnectionTest()));
        } catch (ConnectorNotFoundException | ConfigurationFailedException | ConnectorFactoryNotAvailableException e) {
            return failure(e);
        }
    }

    /**
     * @return the connector's required groups, as id (key) and name (value)
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connector/{uid}/requiredGroups")
    public Response getRequiredConnectorGroups(@PathParam("uid") String uid, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        try {
            Connector<?> connector = connectorService.getConnector(uid);
            // The connector's own RequiredGroupCheckerHolder decides which groups are listed. The
            // call is tied to no sync status, only to SyncStatusFacade.nullFacade(). Each group is
            // reduced to a KeyValue of id and name.
            return ok(connector.fetchRequiredConnectorGroups(connector.getRequiredGroupCheckerHolder(), SyncStatusFacade.nullFacade()).stream()
                    .map(group -> new KeyValue(group.getId(), group.getName()))
                    .collect(Collectors.toList()));
        } catch (ConnectorNotFoundException | ConfigurationFailedException | ConnectorFactoryNotAvailableException | GeneralSyncException e) {
            return failure(e);
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connector/{uid}/syncSingleUser/{identifier}")
    public Response syncSingleUser(@PathParam("uid") String uid,
                                   @PathParam("identifier") String identifier,
                                   @QueryParam("simulate") boolean simulate,
                                   @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        try {
            // Validation runs before any sync, so a malformed identifier answers 400 with the
            // validation JSON and no sync starts.
            ValidationResult validationResult = connectorService.getConnector(uid)
                    .checkIdentifierForSingleUserSync(new IdentifierForSingleUserSync(identifier), ValidationResult.create());
            if (!validationResult.isValid()) {
                return Response.status(400).entity(validationResult.asJson()).cacheControl(ccNoCache).build();
            }
            return ok(userSyncService.syncSingleUser(identifier, null, null, uid, simulate));
        } catch (ConnectorNotFoundException | ConnectorNotAvailableException | ConnectorFactoryNotAvailableException | ConfigurationFailedException e) {
            return failure(e);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connector/{uid}/authorizationUrl")
    public Response getAuthorizationUrl(@PathParam("uid") String uid, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        try {
            Connector<?> connector = connectorService.getConnector(uid);
            // Connectors that do not implement OAuthAuthorizationCodeFlow and connectors that
            // return a null URL both end in the 404 below.
            String url = connector instanceof OAuthAuthorizationCodeFlow ? ((OAuthAuthorizationCodeFlow) connector).getAuthorizationCodeUrl() : null;
            if (url == null) {
                return error(404, "Connector " + uid + " does not use the authorization code flow");
            }
            // A fresh random state is made for each request, so every URL handed out is redeemable
            // on its own.
            String state = UUID.randomUUID().toString();
            // getSession(true) creates a session if none exists, because the callback can only
            // find the state in a session.
            request.getSession(true).setAttribute(OAUTH_STATE_ATTRIBUTE + state, uid);
            // replaceQueryParam drops any state the connector's URL already carried and adds the
            // new one. The URL goes out as the JSON body.
            return ok(UriBuilder.fromUri(url).replaceQueryParam("state", state).build().toString());
        } catch (ConnectorNotFoundException | ConfigurationFailedException | ConnectorFactoryNotAvailableException e) {
            return failure(e);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/oauth/callback")
    public Response receiveAuthorizationCode(@QueryParam("code") String code,
                                             @QueryParam("state") String state,
                                             @QueryParam("error_description") String errorDescription,
                                             @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        // The callback also requires a sys admin, so the provider's redirect must land in a
        // browser that is signed in as one.
        privilegeChecker.checkSysAdmin(request);
        // A missing code is treated as a failed authorization. error_description is appended as it
        // arrives, so a missing one reads "Authorization failed: null".
        if (code == null) {
            return error(400, "Authorization failed: " + errorDescription);
        }
        HttpSession session = request.getSession(false);
        // getSession(false) creates no session. With no session, no state or an unknown state, uid
        // stays null and the 400 follows.
        String uid = session == null || state == null ? null : (String) session.getAttribute(OAUTH_STATE_ATTRIBUTE + state);
        if (uid == null) {
            return error(400, "Authorization failed: the state is not one of this session's authorization URLs");
        }
        // Removed before the token request, so a state is accepted once even if the exchange then
        // fails; a retry needs a new authorization URL.
        session.removeAttribute(OAUTH_STATE_ATTRIBUTE + state);
        try {
            Connector<?> connector = connectorService.getConnector(uid);
            // Checked again because the uid comes from the session, and the connector under that
            // uid is looked up afresh here.
            if (!(connector instanceof OAuthAuthorizationCodeFlow)) {
                return error(404, "Connector " + uid + " does not use the authorization code flow");
            }
            ((OAuthAuthorizationCodeFlow) connector).requestAccessToken(code);
            return ok("Connector " + connector.getConfiguration().getName() + " is authorized");
        } catch (AccessTokenException e) {
            // A failed token exchange is a 400 with the provider-side message, not one of
            // failure's statuses.
            return error(400, e.getMessage());
        } catch (ConnectorNotFoundException | ConfigurationFailedException | ConnectorFactoryNotAvailableException e) {
            return failure(e);
        }
    }

    @Nonnull
    private Response saveConnector(@Nonnull ConnectorBody body) {
        ConnectorConfiguration configuration;
        // A missing configurationClass is rejected before any class is looked up.
        if (body.getConfigurationClass() == null) {
            return error(400, "Invalid connector configuration: no configurationClass");
        }
        try {
            // The body's JSON is written out again as text and read back into the class that the
            // client named. asSubclass throws ClassCastException for a class that does not extend
            // ConnectorConfiguration. All three exceptions answer 400 with their message.
            configuration = JSONUtil.fromJson(body.getConfiguration().toString(),
                    Class.forName(body.getConfigurationClass()).asSubclass(ConnectorConfiguration.class));
        } catch (ClassNotFoundException | ClassCastException | JSONUtil.JsonDeserializationFailedException e) {
            return error(400, "Invalid connector configuration: " + e.getMessage());
        }
        try {
            // The saved connector is answered through toEntity, so the response has the same
            // sanitized shape as getConnectors.
            return ok(toEntity(connectorService.saveConnector(configuration)));
        } catch (ConfigurationFailedException | ConnectorFactoryNotAvailableException e) {
            // Save failures are client errors here (400), unlike failure, which would give 500.
            return error(400, e.getMessage());
        }
    }

    @Nonnull
    private static Map<String, Object> toEntity(@Nonnull Connector<?> connector) {
        // LinkedHashMap fixes the key order of the JSON object that clients read.
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("uniqueId", connector.getUniqueId());
        entity.put("name", connector.getConfiguration().getName());
        entity.put("type", connector.getTypeDisplayName());
        entity.put("configurationClass", connector.getConfiguration().getClass().getName());
        entity.put("configuration", connector.getConfiguration().sanitize());
        // False for any connector that does not implement OAuthFlow.
        entity.put("authorizationRequired", connector instanceof OAuthFlow && ((OAuthFlow) connector).isAuthorizationRequired());
        return entity;
    }

    @Nonnull
    private static Response toTaskResponse(@Nonnull SyncStatus syncStatus, @Nonnull UriInfo uriInfo) {
        return toTaskEntity(syncStatus, uriInfo).toResponse();
    }

    @Nonnull
    private static List<LongRunningTaskStatusEntity<Map<String, Object>>> toTaskEntities(@Nonnull List<? extends SyncStatus> syncStatus,
                                                                                          @Nonnull UriInfo uriInfo) {
        return syncStatus.stream().map(status -> toTaskEntity(status, uriInfo)).collect(Collectors.toList());
    }

    /**
     * While the sync is active, the answer holds the URLs to refresh and to cancel it.
     */
    @Nonnull
    private static LongRunningTaskStatusEntity<Map<String, Object>> toTaskEntity(@Nonnull SyncStatus syncStatus, @Nonnull UriInfo uriInfo) {
        // Built from the request's base URI, e.g. base path /api/ and id 42 give
        // /api/syncStatus/42. getRawPath keeps only the path, without scheme or host.
        String statusUrl = uriInfo.getBaseUriBuilder().path("syncStatus").path(String.valueOf(syncStatus.getId())).build().getRawPath();
        // Read once, so the refresh and cancel URLs below always agree with each other.
        boolean active = syncStatus.isActive();
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("id", syncStatus.getId());
        entity.put("connectorUID", syncStatus.getConnectorUID());
        entity.put("simulate", syncStatus.isSimulate());
        entity.put("result", syncStatus.getSyncStatusResult());
        entity.put("statusMessage", syncStatus.getStatusMessage());
        entity.put("created", syncStatus.getCreated());
        entity.put("lastModified", syncStatus.getLastModified());
        entity.put("duration", syncStatus.getDuration());
        entity.put("added", syncStatus.getAddedCount());
        entity.put("updated", syncStatus.getUpdatedCount());
        entity.put("deleted", syncStatus.getDeletedCount());
        entity.put("notModified", syncStatus.getNotModifiedCount());
        entity.put("failed", syncStatus.getFailedCount());
        entity.put("filtered", syncStatus.getFilteredCount());
        entity.put("messages", syncStatus.getMessages());
        // A finished sync gets neither URL. The cancel URL is the status URL plus /cancel, which
        // matches cancelSync's path.
        return LongRunningTaskStatusEntity.create(syncStatus.getStatus(), active ? statusUrl : null, 0, 0, active ? statusUrl + "/cancel" : null, entity);
    }

    @Nonnull
    private static Response ok(@Nullable Object entity) {
        // The entity is turned into JSON text by JSONUtil.asJson before the Response is built, so
        // every success body is already JSON.
        return Response.ok().entity(JSONUtil.asJson(entity)).cacheControl(ccNoCache).build();
    }

    @Nonnull
    private static Response error(int status, @Nullable String message) {
        // The message also goes through asJson, so error bodies are JSON values like success
        // bodies.
        return Response.status(status).entity(JSONUtil.asJson(message)).cacheControl(ccNoCache).build();
    }

    /**
     * 404 for an unknown connector, 409 for one that has to be authorized first, 500 for one that does not work.
     */
    @Nonnull
    private static Response failure(@Nonnull Exception e) {
        // Anything other than the two named types maps to 500, e.g. ConfigurationFailedException,
        // ConnectorFactoryNotAvailableException or GeneralSyncException.
        int status = e instanceof ConnectorNotFoundException ? 404 : e instanceof ConnectorNotAvailableException ? 409 : 500;
        return error(status, e.getMessage());
    }

    /**
     * Request body of create and update. The configuration stays a raw ObjectNode so uniqueId can
     * be edited before it is deserialized into the class that configurationClass names.
     */
    public static class ConnectorBody {
        @Nullable
        private final String configurationClass;
        @Nonnull
        private final ObjectNode configuration;

        @JsonCreator
        public ConnectorBody(
                @Nullable @JsonProperty("configurationClass") String configurationClass,
                @Nonnull @JsonProperty("configuration") ObjectNode configuration
        ) {
            this.configurationClass = configurationClass;
            this.configuration = configuration;
        }

        @Nullable
        public String getConfigurationClass() {
            return configurationClass;
        }

        @Nonnull
        public ObjectNode getConfiguration() {
            return configuration;
        }
    }
}
