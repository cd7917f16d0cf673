/*
 * Exposes a JAX-RS resource under /reconfigure that lets a frontend read, validate and store a
 * configuration selected by a uiPath, and fetch heartbeat, support and analytics data. Every
 * handler asks the ConfigurationService which privilege and whether web sudo its access mode needs
 * for that uiPath and lets PrivilegeChecker enforce both before anything is returned. Request
 * bodies may come as plain JSON or, with useBase64, wrapped in an encoded_config field;
 * parseBase64 unwraps them and parse reads the result into the configuration class the service
 * names for the uiPath. Responses are written with one shared ObjectMapper, and failures become
 * HTTP error statuses, with exceptions wrapped in an ExceptionEntity JSON body.
 */
package de.priritor.reconfigure;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.license.PluginProperties;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.analytics.ConfigAnalyticsPayload;
import de.priritor.reconfigure.api.AnalyticsProvider;
import de.priritor.reconfigure.api.ApplicationInformationProvider;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationFailedException;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.FrontendDTO;
import de.priritor.reconfigure.api.PluginInformationProvider;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;
import de.priritor.reconfigure.api.SystemInformationProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>ConfigurationRestResource</code> is responsible for processing REST requests.
 * </p>
 *
 * Following REST-endpoints are offered:
 * <ul>
 *   <li>GET  "/heartbeat/{uiPath}"
 *        Requests the current heartbeat of the application to compare the current state with the client state.
 *   </li>
 *
 *   <li>GET  "/frontenddto/{uiPath}"
 *        Requests the DTO which contains all the data needed by the frontend.</li>
 *
 *   <li>PUT  "/config/{uiPath}"
 *        Pushes the new configuration onto the backend.</li>
 *
 *   <li>POST "/validate/{uiPath}"
 *        Sends a configuration to get it validated.</li>
 *
 *   <li>POST "/validate/{uiPath}/{frontendStatePath}"
 *        Sends a part of a configuration to get it validated.</li>
 *
 *   <li>GET  "/frontenddefinitionfragment/{uiPath}/{identifier}"
 *        Requests the part of the UI Definition indicated by the identifier.</li>
 *
 *   <li>GET  "/config/{uiPath}"
 *        Requests the current part of the stored configuration.</li>
 *
 *   <li>GET  "/supportinformation/{uiPath}"
 *        Requests Support Information.</li>
 *
 *   <li>GET  "/improvementData/{uiPath}"
 *        Requests the analytics payload.</li>
 * </ul>
 *
 * Every endpoint checks the privilege required by the configuration service and asks for web sudo
 * where the configuration service requires it.
 *
 * @param <C> The configuration this rest resource handles.
 */

@SuppressWarnings("checkstyle:DesignForExtension")
@Path("/reconfigure")
@Named("configurationRestResource")
public class ConfigurationRestResource<C extends Configuration> {
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationRestResource.class);

    /**
     * Primary backend: every uiPath-specific decision is delegated to this service (required
     * privilege, web sudo need, configuration class, loading, validating, storing), so one
     * resource can serve different uiPath values.
     */
    private final ConfigurationService<C> configurationService;
    /**
     * Only used by getAnalyticsPayload.
     */
    private final AnalyticsProvider analyticsProvider;
    /**
     * Enforces the privileges and web sudo the service asks for; its calls sit before any try
     * block in the handlers, so its exceptions leave the method instead of becoming 500 responses.
     */
    private final PrivilegeChecker privilegeChecker;
    /**
     * One mapper shared by all requests; loadFrontendDto and loadConfiguration register
     * IncludeNullMixin on it for the classes they write, so those registrations persist for later
     * calls too.
     */
    private final ObjectMapper objectMapper;
    /**
     * Read for the read-only mode flag in update, for the mutable information in the heartbeat and
     * for the application information in the support data.
     */
    private final ApplicationInformationProvider applicationInformationProvider;
    private final PluginInformationProvider pluginInformationProvider;
    private final SystemInformationProvider systemInformationProvider;
    private final SystemInformationApplicationProvider systemInformationApplicationProvider;

    /**
     * Creates a new instance of the ConfigurationRestResource.
     *
     * @param configurationService    The configuration service used as the primary backend of this rest service
     * @param analyticsProvider       The provider for the analytics payload
     * @param privilegeChecker        The <code>PrivilegeChecker</code> which is used to verify if the current user is allowed to do what he is about to do
     * @param applicationInformationProvider       The provider for application information
     * @param pluginInformationProvider            The provider for plugin information
     * @param systemInformationProvider            The provider for system information
     * @param systemInformationApplicationProvider The provider for application specific system information
     */
    @Inject
    public ConfigurationRestResource(
            final ConfigurationService<C> configurationService,
            final AnalyticsProvider analyticsProvider,
            final PrivilegeChecker privilegeChecker,
            final ApplicationInformationProvider applicationInformationProvider,
            final PluginInformationProvider pluginInformationProvider,
            final SystemInformationProvider systemInformationProvider,
            final SystemInformationApplicationProvider systemInformationApplicationProvider) {
        this.configurationService = configurationService;
        this.analyticsProvider = analyticsProvider;
        this.privilegeChecker = privilegeChecker;
        // The mapper comes from Utils rather than from injection, so its settings are whatever
        // Utils configures.
        this.objectMapper = Utils.getObjectMapper();
        this.applicationInformationProvider = applicationInformationProvider;
        this.pluginInformationProvider = pluginInformationProvider;
        this.systemInformationProvider = systemInformationProvider;
        this.systemInformationApplicationProvider = systemInformationApplicationProvider;
    }

    /**
     * Returns the UI definition fragment named by identifier as the raw string the service
     * supplies, or 404 when the service has none for this uiPath. The lookup runs before the READ
     * checks, but its result is only sent once both checks have passed.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/frontenddefinitionfragment/{uiPath}/{identifier}")
    @ReadOnlyAccessAllowed
    public Response loadFrontendDefinitionFragment(
            @Context final HttpServletRequest request,
            @PathParam("uiPath") final String uiPath,
            @PathParam("identifier") final String identifier) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        final Optional<String> fragmentOpt = this.configurationService.getFrontendDefinitionFragment(uiPath, identifier);
        final UserProfile userProfile = privilegeChecker.checkPrivileges(
            request, this.configurationService.getRequiredPrivilege(
                privilegeChecker.getPrivilegeFactory(),
                PrivilegeChecker.AccessMode.READ,
                uiPath)
        );
        // Web sudo is demanded only when the service reports it is needed for READ on this uiPath
        // and user; a null third argument is passed at every call site in this class.
        privilegeChecker.requireWebSudo(
            this.configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
            request,
            null
        );

        if (fragmentOpt.isPresent()) {
            logger.debug("Loading frontendDTO fragment successful");

            return Response.ok()
                    .cacheControl(Utils.CC_NO_CACHE)
                    .entity(fragmentOpt.get())
                    .build();
        }

        // The replacement turns newline, carriage return and tab into underscores so the path
        // value stays on one log line; the character class also contains the pipe character, so
        // pipes become underscores as well. The isWarnEnabled guard skips the replaceAll when
        // warnings are off.
        if (logger.isWarnEnabled()) {
            logger.warn("Loading frontendDTO fragment failed. Fragment {} not found", identifier.replaceAll("[\n|\r|\t]", "_"));
        }

        return Response.status(Response.Status.NOT_FOUND)
                .build();
    }

    /**
     * Returns everything the frontend needs for this uiPath in one JSON document that the service
     * builds for the current user. A ConfigurationFailedException from the service or an
     * IOException from serialization becomes a 500 with the exception as JSON; other runtime
     * exceptions are not caught here.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/frontenddto/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response loadFrontendDto(
            @Context final HttpServletRequest request,
            @PathParam("uiPath") final String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        // Each handler repeats this pair in this order: checkPrivileges resolves the user profile,
        // and the web sudo decision and the later service calls take that profile.
        final UserProfile userProfile = privilegeChecker.checkPrivileges(
            request, this.configurationService.getRequiredPrivilege(
                privilegeChecker.getPrivilegeFactory(),
                PrivilegeChecker.AccessMode.READ,
                uiPath)
        );
        privilegeChecker.requireWebSudo(
            this.configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
            request,
            null
        );

        try {
            final FrontendDTO<?> frontendDTO = this.configurationService.getFrontendDTO(request, userProfile, uiPath);
            // Registering the mixin for the runtime class of the contained config makes its null
            // properties appear as explicit nulls, so the frontend sees every field; the
            // registration stays on the shared mapper.
            this.objectMapper.addMixIn(frontendDTO.getConfig().getClass(), IncludeNullMixin.class);
            final Response response = Response.ok()
                    .entity(this.objectMapper.writeValueAsString(frontendDTO))
                    .cacheControl(Utils.CC_NO_CACHE)
                    .build();
            logger.debug("Loading frontendDTO successful");

            return response;
        } catch (final ConfigurationFailedException | IOException e) {
            logger.warn("Loading frontendDTO failed", e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ExceptionEntity(e).asJson())
                    .build();
        }
    }

    /**
     * Parses a full configuration and returns the service's ValidationResult without storing
     * anything. Parsing and validation sit in separate try blocks so that a malformed body gives
     * 400 while a failure inside validation or serialization gives 500.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    @Path("/validate/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response validate(
            @Context final HttpServletRequest request,
            @PathParam("uiPath") final String uiPath,
            @QueryParam("useBase64") final boolean useBase64,
            final String jsonString) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        C config;

        final UserProfile userProfile = privilegeChecker.checkPrivileges(
            request, this.configurationService.getRequiredPrivilege(
                privilegeChecker.getPrivilegeFactory(),
                PrivilegeChecker.AccessMode.VALIDATE,
                uiPath)
        );
        privilegeChecker.requireWebSudo(
            this.configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.VALIDATE, request, userProfile, uiPath),
            request,
            null
        );

        try {
            String decoded = jsonString;
            // useBase64 is a primitive boolean, so an absent query parameter means false and the
            // body is used as sent; when true, parseBase64 unwraps an encoded_config field if
            // there is one.
            if (useBase64) {
                decoded = parseBase64(jsonString);
            }
            config = this.parse(decoded, uiPath);
            logger.debug("Parsing configuration successful");
        } catch (final Exception e) {
            // Any exception while decoding or parsing is treated as a client error, including the
            // IllegalArgumentException that Base64 decoding throws for bad input.
            logger.warn("Parsing configuration failed", e);

            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ExceptionEntity(e).asJson())
                    .build();
        }

        try {
            final Response response = Response.ok()
                    .entity(this.objectMapper.writeValueAsString(this.configurationService.validate(config, uiPath)))
                    .cacheControl(Utils.CC_NO_CACHE)
                    .build();
            logger.debug("Validating configuration successful");

            return response;
        } catch (final Exception e) {
            logger.warn("Validating configuration failed", e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ExceptionEntity(e).asJson())
                    .build();
        }
    }

    /**
     * Validates only one part of the frontend state, named by frontendStatePath. Unlike the full
     * validate, the decoded string goes to the service unparsed, so the service decides how to
     * read it; here a decoding error falls into the general catch and yields 500 rather than 400.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    @Path("/validate/{uiPath}/{frontendStatePath}")
    @ReadOnlyAccessAllowed
    public Response validate(
            @Context final HttpServletRequest request,
            @PathParam("uiPath") final String uiPath,
            @PathParam("frontendStatePath") final String frontendStatePath,
            @QueryParam("useBase64") final boolean useBase64,
            final String jsonString
    ) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        final UserProfile userProfile = privilegeChecker.checkPrivileges(
            request, this.configurationService.getRequiredPrivilege(
                privilegeChecker.getPrivilegeFactory(),
                PrivilegeChecker.AccessMode.VALIDATE,
                uiPath)
        );
        privilegeChecker.requireWebSudo(
            this.configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.VALIDATE, request, userProfile, uiPath),
            request,
            null
        );

        try {
            String decoded = jsonString;
            if (useBase64) {
                decoded = parseBase64(jsonString);
            }

            ValidationResult validationResult = this.configurationService.validateFrontendStateFragment(decoded, uiPath, frontendStatePath);

            // A null result is answered with 404 and a plain-text message instead of a JSON body.
            if (validationResult != null) {
                logger.debug("Validation Successful");

                return Response.ok()
                        .entity(this.objectMapper.writeValueAsString(validationResult))
                        .cacheControl(Utils.CC_NO_CACHE)
                        .build();
            }

            logger.warn("Validation returned null");

            return Response.status(Response.Status.NOT_FOUND)
                    .entity("Validation returned null")
                    .build();
        } catch (final Exception e) {
            logger.warn("Validating configuration failed", e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ExceptionEntity(e).asJson())
                    .build();
        }
    }

    /**
     * Returns the stored configuration for this uiPath as the service loads it for the current
     * user, written with nulls kept through the same mixin registration as loadFrontendDto.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/config/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response loadConfiguration(
            @Context final HttpServletRequest request,
            @PathParam("uiPath") final String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        final UserProfile userProfile = privilegeChecker.checkPrivileges(
            request, this.configurationService.getRequiredPrivilege(
                privilegeChecker.getPrivilegeFactory(),
                PrivilegeChecker.AccessMode.READ,
                uiPath)
        );
        privilegeChecker.requireWebSudo(
            this.configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
            request,
            null
        );

        try {
            final C configuration = this.configurationService.getConfiguration(request, userProfile, uiPath);
            this.objectMapper.addMixIn(configuration.getClass(), IncludeNullMixin.class);
            final Response response = Response.ok()
                    .entity(this.objectMapper.writeValueAsString(configuration))
                    .cacheControl(Utils.CC_NO_CACHE)
                    .build();
            logger.debug("Loading configuration successful");

            return response;
        } catch (final ConfigurationFailedException | IOException e) {
            logger.warn("Loading configuration failed", e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ExceptionEntity(e).asJson())
                    .build();
        }
    }

    /**
     * Parses, validates and stores a configuration, then returns both the stored configuration and
     * its validation result. The steps run in a fixed order: privilege and web sudo, parse (400 on
     * failure), validate (409 with the result if invalid), update (500 on failure), then serialize
     * (500 on failure).
     */
    @SuppressWarnings("unchecked")
    @Consumes(MediaType.APPLICATION_JSON)
    @PUT
    @Path("/config/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response update(
            @Context final HttpServletRequest request,
            @PathParam("uiPath") final String uiPath,
            @QueryParam("useBase64") final boolean useBase64,
            final String jsonString) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        // In read-only mode the write is checked under WRITE_IN_READ_ONLY_MODE, so the service can
        // name a different privilege and web sudo rule for writes made while the application is
        // read-only; the same mode is passed to both checks.
        PrivilegeChecker.AccessMode accessMode = PrivilegeChecker.AccessMode.WRITE;
        if (this.applicationInformationProvider.getMutableApplicationInformation().isReadOnlyMode()) {
            accessMode = PrivilegeChecker.AccessMode.WRITE_IN_READ_ONLY_MODE;
        }
        final UserProfile userProfile = privilegeChecker.checkPrivileges(
            request, this.configurationService.getRequiredPrivilege(
                privilegeChecker.getPrivilegeFactory(),
                accessMode,
                uiPath)
        );
        privilegeChecker.requireWebSudo(
            this.configurationService.isWebSudoRequired(accessMode, request, userProfile, uiPath),
            request,
            null
        );

        C sentConfig;
        // Only IOException and IllegalArgumentException map to 400 here, which covers malformed
        // JSON and bad Base64; other exceptions from parsing propagate out of the method.
        try {
            String decoded = jsonString;
            if (useBase64) {
                decoded = parseBase64(jsonString);
            }
            sentConfig = this.parse(decoded, uiPath);
            logger.debug("Parsing configuration successful");
        } catch (final IOException | IllegalArgumentException e) {
            logger.warn("Parsing configuration failed", e);

            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ExceptionEntity(e).asJson())
                    .build();
        }

        // Validation runs before update, and the only path to update goes through the isValid
        // check, so an invalid configuration is never handed to the service for storing.
        ValidationResult validationResult = this.configurationService.validate(sentConfig, uiPath);
        if (!validationResult.isValid()) {
            try {
                logger.debug("Response is valid");

                // 409 Conflict carries the serialized ValidationResult so the frontend can show
                // what failed; an IOException while writing it falls back to 500.
                return Response.status(Response.Status.CONFLICT)
                        .entity(this.objectMapper.writeValueAsString(validationResult))
                        .build();
            } catch (final IOException e) {
                logger.warn("Sending validation error failed", e);

                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(new ExceptionEntity(e).asJson())
                        .build();
            }
        }

        C config;
        try {
            // The service receives the already computed validationResult together with the user,
            // and may return the same object it was given or a different one.
            config = this.configurationService.update(sentConfig, validationResult, uiPath, userProfile);
            logger.debug("Updating successful");
        } catch (final Exception e) {
            logger.warn("Updating configuration failed", e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ExceptionEntity(e).asJson())
                    .build();
        }

        // Reference comparison: if update returned a new object, that object is validated again so
        // the response matches what was stored; if it returned sentConfig itself, the earlier
        // result is reused.
        if (config != sentConfig) {
            validationResult = this.configurationService.validate(config, uiPath);
        }

        // The response body is an object with exactly two keys, for example {"validationResult":
        // {...}, "config": {...}}.
        final Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("validationResult", validationResult);
        resultMap.put("config", config);

        try {
            final Response response = Response.ok()
                    .entity(this.objectMapper.writeValueAsString(resultMap))
                    .cacheControl(Utils.CC_NO_CACHE)
                    .build();
            logger.debug("Sending result successful");

            return response;
        } catch (final Exception e) {
            logger.warn("Sending result failed", e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ExceptionEntity(e).asJson())
                    .build();
        }
    }

    /**
     * Returns a small JSON map the client compares with its own state: the plugin build timestamp,
     * the mutable application information and, when available, a hash of the frontend definition.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/heartbeat/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response getHeartbeat(
            @Context final HttpServletRequest request,
            @PathParam("uiPath") final String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        final UserProfile userProfile = privilegeChecker.checkPrivileges(
                request, this.configurationService.getRequiredPrivilege(
                        privilegeChecker.getPrivilegeFactory(),
                        PrivilegeChecker.AccessMode.READ,
                        uiPath)
        );
        privilegeChecker.requireWebSudo(
                this.configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
                request,
                null
        );
        final Map<String, Object> retVal = new HashMap<>();
        retVal.put("appBuildTimestamp", PluginProperties.get("buildTimestamp"));
        retVal.put("mutableApplicationInformation", this.applicationInformationProvider.getMutableApplicationInformation());

        // The hash is only computed when the plugin properties define frontendDefinitionPath and
        // the service has a definition for this uiPath; otherwise the key is left out of the map.
        if (PluginProperties.get("frontendDefinitionPath") != null) {
            final Optional<String> frontendDefinition = this.configurationService.getFrontendDefinition(uiPath);
            if (frontendDefinition.isPresent()) {
                // Optional.hashCode equals the contained string's hashCode, so this is the
                // definition text's hash written as a decimal string, e.g. -1234 becomes "-1234".
                retVal.put("frontendDefinitionHashcode", Integer.toString(frontendDefinition.hashCode()));
            }
        }

        return Response.ok(Utils.toJson(retVal)).cacheControl(Utils.CC_NO_CACHE).build();
    }

    /**
     * Collects support information, checked under the READ_PRIVILEGED access mode; idList comes
     * from repeated idList query parameters.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("supportinformation/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response getSupportInformation(@Context final HttpServletRequest request,
                                          @QueryParam("idList") final List<String> idList,
                                          @PathParam("uiPath") final String uiPath)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        logger.debug("Request to access support information received. Checking privilege.");

        final UserProfile userProfile = privilegeChecker.checkPrivileges(
            request, this.configurationService.getRequiredPrivilege(
                privilegeChecker.getPrivilegeFactory(),
                PrivilegeChecker.AccessMode.READ_PRIVILEGED,
                uiPath)
        );
        privilegeChecker.requireWebSudo(
            this.configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ_PRIVILEGED, request, userProfile, uiPath),
            request,
            null
        );
        logger.debug("Privilege check successful. Fetching support information.");

        try {
            // Four information objects are gathered first under the fixed keys appInfo,
            // pluginInfo, systemInfo and systemInfoApplication, then handed to the service
            // together with idList, and the service builds the final map.
            final Map<String, Object> info = new HashMap<>();
            info.put("appInfo", this.applicationInformationProvider.getApplicationInformation(request.getServletPath(), true));
            info.put("pluginInfo", this.pluginInformationProvider.getPluginInformation(request));
            info.put("systemInfo", this.systemInformationProvider.getSystemInformation());
            info.put("systemInfoApplication", this.systemInformationApplicationProvider.getSystemInformationApplication());

            final Map<String, Object> supportInfo = this.configurationService.getSupportInformation(request, userProfile, uiPath, info, idList);

            // A null map from the service is answered with 404 and no body.
            if (supportInfo == null) {
                return Response.status(Response.Status.NOT_FOUND).cacheControl(Utils.CC_NO_CACHE).build();
            }

            logger.debug("Creating support information successful");

            return Utils.toOkResponse(supportInfo);
        } catch (final Exception e) {
            logger.warn("Creating support information failed", e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ExceptionEntity(e).asJson())
                    .build();
        }
    }

    /**
     * Returns the analytics payload for the frontend, checked under the READ_ANALYTICS access
     * mode.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("improvementData/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response getAnalyticsPayload(@Context final HttpServletRequest request,
                                        @QueryParam("previewConsentLevel") final Integer previewConsentLevel,
                                        @PathParam("uiPath") final String uiPath)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        logger.debug("Request to access analytics information received. Checking privilege.");

        final UserProfile userProfile = privilegeChecker.checkPrivileges(
            request, this.configurationService.getRequiredPrivilege(
                privilegeChecker.getPrivilegeFactory(),
                PrivilegeChecker.AccessMode.READ_ANALYTICS,
                uiPath)
        );
        privilegeChecker.requireWebSudo(
            this.configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ_ANALYTICS, request, userProfile, uiPath),
            request,
            null
        );

        logger.debug("Privilege check successful. Fetching data for analytics.");

        try {
            // previewConsentLevel is an Integer, so it is null when the query parameter is absent;
            // the provider decides from it whether a payload exists.
            final Optional<ConfigAnalyticsPayload> analyticsPayload = analyticsProvider.getAnalyticsPayload(previewConsentLevel);

            if (!analyticsPayload.isPresent()) {
                logger.debug("Analytics consent not given. Returning empty data.");

                // With no payload, a preview request (previewConsentLevel given) gets the text "No
                // analytics sent", while a normal request passes a null entity; both go through
                // Utils.toOkResponse.
                if (previewConsentLevel != null) {
                    return Utils.toOkResponse("No analytics sent");
                } else {
                    return Utils.toOkResponse(null);
                }
            }

            logger.debug("Returning analytics bundle");

            return Utils.toOkResponse(analyticsPayload.get());
        } catch (final Exception e) {
            logger.warn("Creating analytics payload for frontend failed", e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ExceptionEntity(e).asJson())
                    .build();
        }
    }

    /**
     * Reads decoded JSON into the configuration class the service names for this uiPath, so each
     * uiPath can use its own subtype of C. The cast is unchecked; Jackson throws an IOException
     * subtype when the JSON is malformed or cannot be mapped to that class.
     */
    private C parse(final String jsonString, final String uiPath) throws IOException {
        @SuppressWarnings("unchecked")
        final Class<? extends C> configurationClass = (Class<? extends C>) this.configurationService.getConfigurationClass(uiPath);

        return this.objectMapper.readValue(jsonString, configurationClass);
    }

    /**
     * Unwraps a body of the form {"encoded_config": "<Base64 text>"} by decoding the field as
     * Base64 and reading the bytes as UTF-8. A body without that field, including JSON that is not
     * an object, is returned unchanged and read as plain JSON by the caller.
     */
    private String parseBase64(final String encoded) throws IOException {
        final String ENCODED_CONFIG = "encoded_config";
        // A fresh ObjectMapper is used here instead of the shared one, so the shared mapper's
        // mixins and settings do not apply; invalid JSON throws an IOException, which each caller
        // maps to an error response.
        final JsonNode node = new ObjectMapper().readValue(encoded, JsonNode.class);

        if (node.has(ENCODED_CONFIG)) {
            // Base64.getDecoder is the basic decoder, so URL-safe characters or line breaks in the
            // text throw IllegalArgumentException.
            return new String(Base64.getDecoder().decode(node.get(ENCODED_CONFIG).asText()), StandardCharsets.UTF_8);
        } else {
            return encoded;
        }
    }

    /**
     * Applied through addMixIn to the runtime class being written; Jackson merges the annotation
     * on this empty interface into that class, so its null properties are written as explicit
     * null.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private interface IncludeNullMixin {
        // Mixin to always include null values in json mapping
    }
}
