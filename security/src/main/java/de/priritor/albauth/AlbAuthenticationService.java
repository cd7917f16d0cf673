/*
 * Serves as the configuration service and the per-request login step for authentication behind an
 * AWS Application Load Balancer that forwards OIDC headers. update stores each saved configuration
 * as JSON through the ActiveObjects proxy and records an audit entry. loadConfiguration reads the
 * latest stored entry, falls back to plugin settings and then to built-in defaults, and migrates
 * older formats through JsonConfigurationLoader. injectAuthentication reloads that configuration
 * on every request, filters by license, skip header, logout state and URL patterns, verifies the
 * ALB-signed data token, optionally checks IP range and IAL and runs user sync, then hands the
 * username to the shared authentication service. validate and getFrontendDTO serve the admin UI.
 */
package de.priritor.albauth;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserProfile;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.albauth.activeobjects.AoConfigurationActiveObjectsProxy;
import de.priritor.albauth.auditlog.AuditLogService;
import de.priritor.albauth.configloading.ConfigurationLoadException;
import de.priritor.atlasauth.api.AuthenticationInformation;
import de.priritor.atlasauth.api.AuthenticationResult;
import de.priritor.atlasauth.api.AuthenticationService;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.net.IPRangeChecker;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationSaveFailedException;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.FrontendDTO;
import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.retransform.frontend.AttributeMappingOptionProvider;
import de.priritor.usersync.api.SupportInformationGenerator;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.frontend.UserSyncFrontendService;

import inet.ipaddr.IPAddressString;

import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as a service under its own class, so other plugin
 * modules can look it up by this type.
 */
@Component
@ExportAsService(AlbAuthenticationService.class)
public class AlbAuthenticationService implements ConfigurationService<AlbAuthenticationConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(AlbAuthenticationService.class);
    /**
     * Separate named logger, so the claim and username tracing for each login can be raised to
     * debug or trace without raising the level of the class logger.
     */
    private static final Logger loginDebugLogger = LoggerFactory.getLogger("de.priritor.albauth.loginDebugLogger");
    private static final String CONFIGURATION_UPDATED_MSG = "Configuration updated";
    private static final String APP_NAME_ANALYTICS = "albauth";
    private final AuthenticationService authenticationService;
    private final PluginSettings pluginSettings;
    /**
     * Serializes saved configurations to pretty-printed JSON for storage, and turns the old and
     * new configurations into trees for the audit diff.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final LicenseChecker licenseChecker;
    private final AppSpecificDataProvider applicationSpecificDataProvider;
    /**
     * Plugin settings key, read only when the configuration table returns no entry; nothing in
     * this class writes to it.
     */
    private static final String CONFIG_KEY = "de.priritor.albauth.configuration";
    private static final String MSG_CFG_LOAD_ERROR = "Could not load configuration";
    /**
     * When the configured token header equals this name, ignoring case, the header holds a plain
     * user identifier instead of a JWT. This switches decoding, username lookup, validation and
     * the user sync lookup to a separate path.
     */
    private static final String AMZN_OIDC_IDENTITY_HEADER_NAME = "x-amzn-oidc-identity";
    private static final String MSG_OIDC_VERIFICATION_FAILURE = "OIDC data token verification failed. See log file for more details.";
    /**
     * Validation field key shared by the three connector checks in validate, so all connector
     * errors appear on the same field.
     */
    private static final String USER_SYNC_CONNECTOR_UID = "userSyncConnectorUID";
    private final UserSyncService userSyncService;
    private final AtlasUserAdapter atlasUserAdapter;
    private final UserSyncFrontendService userSyncFrontendService;
    private final AttributeMappingOptionProvider attributeMappingOptionProvider;
    private final AttributeTransformationConfigValidator attributeTransformationConfigValidator;
    private final AoConfigurationActiveObjectsProxy aoConfigProxy;
    private final SupportInformationGenerator userSyncSupportInfosGenerator;
    private final AuditLogService auditLogService;


    /**
     * Every collaborator is injected. Only the plugin settings are derived here, taken from the
     * factory as the global settings object.
     */
    @Inject
    public AlbAuthenticationService(
            AuthenticationService authenticationService,
            AppSpecificDataProvider applicationSpecificDataProvider,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            LicenseChecker licenseChecker,
            UserSyncService userSyncService,
            UserSyncFrontendService userSyncFrontendService,
            AtlasUserAdapter atlasUserAdapter,
            AttributeMappingOptionProvider attributeMappingOptionProvider,
            AttributeTransformationConfigValidator attributeTransformationConfigValidator,
            AoConfigurationActiveObjectsProxy aoConfigProxy,
            SupportInformationGenerator userSyncSupportInfosGenerator,
            AuditLogService auditLogService
    ) {
        this.licenseChecker = licenseChecker;
        // Global settings, used only in loadConfiguration as the fallback source when the table
        // holds nothing.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.authenticationService = authenticationService;
        this.applicationSpecificDataProvider = applicationSpecificDataProvider;
        this.userSyncService = userSyncService;
        this.atlasUserAdapter = atlasUserAdapter;
        this.userSyncFrontendService = userSyncFrontendService;
        this.attributeMappingOptionProvider = attributeMappingOptionProvider;
        this.attributeTransformationConfigValidator = attributeTransformationConfigValidator;
        this.aoConfigProxy = aoConfigProxy;
        this.userSyncSupportInfosGenerator = userSyncSupportInfosGenerator;
        this.auditLogService = auditLogService;
    }

    @Override
    public AlbAuthenticationConfiguration update(
            AlbAuthenticationConfiguration newConfig,
            ValidationResult validationResult,
            String uiPath,
            UserProfile user
    ) throws ConfigurationSaveFailedException {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Updating newConfig {}", JSONUtil.asJson(newConfig));
            }
            // The previous configuration is loaded before storing, so the audit entry can show
            // both states. A load failure aborts the save through the catch below, before anything
            // is stored.
            AlbAuthenticationConfiguration oldConfig = loadConfiguration();
            // Pretty-printed so the stored JSON stays readable. The configuration's version is
            // also passed to storeConfig as a separate value.
            String newConfigString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(newConfig);

            // Each entry is stored with a System.currentTimeMillis timestamp. When no user is
            // known, as with applyEmptyConfig, which passes null, the placeholder name 'someAdmin'
            // is recorded instead.
            if (user != null && user.getUsername() != null) {
                aoConfigProxy.storeConfig(user.getUsername(), System.currentTimeMillis(), newConfig.getVersion(), newConfigString);
            } else {
                logger.warn("Cannot get user who saved the newConfig, using 'someAdmin' instead.");
                aoConfigProxy.storeConfig("someAdmin", System.currentTimeMillis(), newConfig.getVersion(), newConfigString);
            }

            // The audit log is written only after storing succeeds. If logging throws, the
            // configuration is already stored, but the caller still receives
            // ConfigurationSaveFailedException.
            auditLogService.logConfigurationUpdate(
                    CONFIGURATION_UPDATED_MSG,
                    objectMapper.valueToTree(oldConfig),
                    objectMapper.valueToTree(newConfig)
            );

            return newConfig;
        } catch (Exception e) {
            // Every failure, checked or runtime, is wrapped, so callers only have to handle the
            // single save exception type.
            throw new ConfigurationSaveFailedException(e);
        }
    }

    @Override
    public String getPluginFamily() {
        return APP_NAME_ANALYTICS;
    }

    @Override
    public AlbAuthenticationConfiguration getConfiguration(HttpServletRequest request, UserProfile userProfile, String uipath) throws ConfigurationLoadFailedException {
        // The request, user and UI path are not consulted, so every caller sees the same stored
        // configuration.
        return loadConfiguration();
    }

    public AlbAuthenticationConfiguration getConfiguration() throws ConfigurationLoadFailedException {
        return loadConfiguration();
    }

    /**
     * Used for both stored sources, the table and plugin settings. Older formats are upgraded
     * through JsonConfigurationLoader before the object is built, and the loader's exception is
     * rewrapped into the API's exception type.
     */
    public AlbAuthenticationConfiguration loadAndMigrate(String configString) throws ConfigurationLoadFailedException {
        try {
            return JsonConfigurationLoader.migrateAndLoadConfig(configString);
        } catch (ConfigurationLoadException e) {
            throw new ConfigurationLoadFailedException(e);
        }
    }

    /**
     * Persists the defaults through update with a null user, so the entry is recorded under
     * 'someAdmin'. On any failure it logs and returns null, so callers must handle a null result.
     */
    public AlbAuthenticationConfiguration applyEmptyConfig() {
        try {
            return update(emptyConfig(), null, null, null);
        } catch (Exception e) {
            logger.error("Saving the empty configuration failed", e);
            return null;
        }
    }

    /**
     * Builds the defaults from positional constructor arguments, so their order must match the
     * configuration constructor exactly. The error page template and no-inject URL list are the
     * same values offered as defaults in getFrontendDTO. The version is stamped with the loader's
     * current version.
     */
    public AlbAuthenticationConfiguration emptyConfig() {
        return new AlbAuthenticationConfiguration(

                AlbAuthenticationConfiguration.OidcType.AZURE, "x-amzn-oidc-accesstoken",
                "upn", true, true, "",
                true, "",
                true,
                false, Collections.emptyList(),
                applicationSpecificDataProvider.getDefaultInjectAuthenticationUrls(),
                true, "nosso",
                false, 1,
                false, "None",
                UserSyncRelatedThings.DEFAULT_USERSYNC_LOOKUP, false,
                "<html>\n <head>\n  <title>Login failed</title>\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n  <body class=\"aui-page-focused aui-page-medium\" >\n   <div class=\"aui-page-panel\">\n    <div class=\"aui-page-panel-inner\">\n     <section class=\"aui-page-panel-content\">\n      <h1>Login failed</h1>\n      <br>\n      <div>Your login failed because\n      #if($message)\n       <div class=\"aui-message error\">$message</div>\n      #end\n     </section>\n    </div>\n   </div>\n </body>\n</html>",

                false, false, "",

                Defaults.getNoInjectUrls(),
                JsonConfigurationLoader.CURRENT_VERSION
        );
    }

    /**
     * Lookup order is the newest entry from the configuration table, then the plugin settings key,
     * then emptyConfig. The defaults returned in the last case are not saved, so every call
     * rebuilds them until an admin saves a configuration.
     */
    private AlbAuthenticationConfiguration loadConfiguration() throws ConfigurationLoadFailedException {
        String configFromOurTable = aoConfigProxy.retrieveLastConfig();
        if (configFromOurTable != null) {
            logger.debug("Fetched a newConfig from the database and will apply this");
            return loadAndMigrate(configFromOurTable);
        }
        logger.debug("Will load newConfig from user properties");
        String configFromProperties = (String) pluginSettings.get(CONFIG_KEY);
        if (configFromProperties == null) {
            return emptyConfig();
        }
        return loadAndMigrate(configFromProperties);
    }

    @Nonnull
    AlbAuthenticationResult injectAuthentication(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {

        LicenseStatus licenseStatus = licenseChecker.checkLicense();
        // An unlicensed state blocks login only when enforcement is on. Otherwise login proceeds
        // even when isLicensed is false.
        if (licenseStatus.isEnforced() && !licenseStatus.isLicensed()) {
            logger.warn("No valid license {}", licenseStatus.getMessage());
            return createAlbAuthenticationResult(
                    AuthenticationResult.Outcome.SKIPPED, "Not licensed: " + licenseStatus.getMessage(),
                    null, null
            );
        }

        AlbAuthenticationConfiguration config;
        try {
            // The configuration is read from storage on each request, so a saved change applies to
            // the next request without a restart.
            config = loadConfiguration();
        } catch (ConfigurationLoadFailedException e) {
            logger.warn("Loading configuration failed {}", e.getMessage());
            return createAlbAuthenticationResult(
                    AuthenticationResult.Outcome.ERROR, MSG_CFG_LOAD_ERROR, null,
                    null
            );
        }

        // check skip-header
        if (config.isSkipLogin() &&
            (servletRequest.getHeader(config.getSkipHeaderName()) != null || servletRequest.getParameter(config.getSkipHeaderName()) != null)) {
            return createAlbAuthenticationResult(AuthenticationResult.Outcome.SKIPPED,
                                                 "Skipped login because of present header or url parameter",
                                                 null, null
            );
        }

        // check redirect in case user wants to logout
        if (config.isRedirectOnLogout()) {
            // getSession(false) avoids creating a session just for this check. A present
            // DO_SD_LOGOUT attribute yields step 2, and this test comes before the step 1 URL
            // check, so a pending logout moves on to its second step.
            HttpSession session = servletRequest.getSession(false);
            if (session != null && session.getAttribute(AlbAuthenticationFilter.DO_SD_LOGOUT) != null) {
                return createAlbAuthenticationResult(AuthenticationResult.Outcome.SD_LOGOUT_STEP_2, "SD Users wants to perform logout - step 2",
                        null, null
                );
            }

            // Both logout outcomes require a logged-in user. An anonymous request to a logout URL
            // falls through to the normal checks below.
            if (authenticationService.isSdLogoutUrl(servletRequest) && authenticationService.getLoggedInUsername(servletRequest) != null) {
                return createAlbAuthenticationResult(AuthenticationResult.Outcome.SD_LOGOUT_STEP_1, "SD Users wants to perform logout - step 1",
                        null, null
                );
            }

            if (authenticationService.isLogoutUrl(servletRequest) && authenticationService.getLoggedInUsername(servletRequest) != null) {
                return createAlbAuthenticationResult(AuthenticationResult.Outcome.LOGOUT, "Users wants to perform logout",
                        null, null
                );
            }
        }

        String requestUri = servletRequest.getRequestURI();

        // Set only on the login page path. A non-null value later triggers a redirect after a
        // successful login and marks the response as committed.
        String destination = null;

        //Check whether we are in the no-authentication area
        if (urlMatches(requestUri, config.getNoInjectUrls())) {
            // Exclusions win over everything below, including the login page: a login URL that
            // matches a no-inject pattern is skipped too.
            return createAlbAuthenticationResult(AuthenticationResult.Outcome.SKIPPED,
                                                 "URL " + requestUri + " is not for authentication",
                                                 null, AlbAuthenticationResult.Reason.NONAUTHURL
            );
        }

        // On the login page the destination parameter is kept, defaulting to '/' when it is
        // missing or empty. The already-logged-in check is not applied here, so header
        // authentication still runs on the login page for a session user.
        if (authenticationService.isLoginUrl(servletRequest)) {
            destination = servletRequest.getParameter(authenticationService.getDestinationUrlParameterName());
            if (destination == null || destination.isEmpty()) {
                destination = "/";
            }
        } else if (!urlMatches(requestUri, config.getInjectAuthenticationUrls())) {
            // URL is neither the login page nor configured for authentication
            return createAlbAuthenticationResult(AuthenticationResult.Outcome.SKIPPED,
                                                 "URL " + requestUri + " is not for authentication",
                                                 null, AlbAuthenticationResult.Reason.NONAUTHURL
            );
        } else {
            // logged in user takes precedence, the header value is ignored then
            if (authenticationService.getLoggedInUsername(servletRequest) != null) {
                // On inject URLs a session user makes the token headers irrelevant. The name is
                // read again to put it into the message and the result.
                String loggedInUserName = authenticationService.getLoggedInUsername(servletRequest);
                return createAlbAuthenticationResult(AuthenticationResult.Outcome.ALREADY_AUTHORIZED,
                                                        "Username " + loggedInUserName + " is already logged in",
                                                        AuthenticationInformation.builder().username(loggedInUserName).build(),
                                                        AlbAuthenticationResult.Reason.USER_PRESENT
                );
            }
        }

        // A configuration without a token header name stops here with SKIPPED. validate reports
        // such a configuration as an error.
        if (config.getTokenHeaderName() == null) {
            return createAlbAuthenticationResult(AuthenticationResult.Outcome.SKIPPED,
                                                 "No token header name configured", null,
                                                 AlbAuthenticationResult.Reason.OTHER
            );
        }

        //check header existence
        String jwtFromHeader = servletRequest.getHeader(config.getTokenHeaderName());
        if (logger.isDebugEnabled()) {
            logger.debug("Header {} present: {}", config.getTokenHeaderName(), jwtFromHeader != null);
        }
        if (jwtFromHeader == null) {
            // Built directly instead of through createAlbAuthenticationResult, but with the same
            // placeholder username 'NONE' and reason OTHER.
            return new AlbAuthenticationResult(
                    AuthenticationResult.builder()
                            .outcome(AuthenticationResult.Outcome.ERROR)
                            .message("No content in header " + config.getTokenHeaderName())
                            .authenticationInformation(AuthenticationInformation.builder().username("NONE").build())
                            .build(), AlbAuthenticationResult.Reason.OTHER
            );
        }

        // decode the header content; the username and the claims are then read from the verified data token
        DecodedJWT jwt = null;
        // In JWT mode the header must decode as a JWT. It is only decoded here, not verified; the
        // signed data token checked below is what gets verified.
        if (!config.getTokenHeaderName().equalsIgnoreCase(AMZN_OIDC_IDENTITY_HEADER_NAME)) {
            try {
                jwt = JWT.decode(jwtFromHeader);
            } catch (JWTDecodeException jwtDecodeException) {
                return createAlbAuthenticationResult(AuthenticationResult.Outcome.ERROR, "Could not decode JWT: " + jwtDecodeException.getMessage(), null, null);
            }
        }

        if (!config.getTokenHeaderName().equalsIgnoreCase(AMZN_OIDC_IDENTITY_HEADER_NAME)) {
            // The username value itself is read later from the verified data token, not from this
            // header JWT.
            if (jwt == null || jwt.getClaim(config.getUserNameClaim()) == null) {
                return createAlbAuthenticationResult(AuthenticationResult.Outcome.ERROR, "Could not read username from claim name \"" + config.getUserNameClaim() + "\"",
                                                     null, null
                );
            }
        }

        // verify the oidc data token
        String oidcDataToken = servletRequest.getHeader("x-amzn-oidc-data");

        logger.trace("oidcDataToken present: {}", oidcDataToken != null);

        // Runs in both modes. The data token, not the token header, decides whether login
        // continues past this point.
        boolean isValidOidcDataToken = isValidOidcDataToken(oidcDataToken, config);

        logger.debug("isValidOidcDataToken = {}", isValidOidcDataToken);

        if (!isValidOidcDataToken) {
            return createAlbAuthenticationResult(AuthenticationResult.Outcome.ERROR, MSG_OIDC_VERIFICATION_FAILURE, null, null);
        }

        // only the data token is signed by the ALB, so the user is the one it names
        DecodedJWT verifiedOidcData = JWT.decode(oidcDataToken);
        String userName;
        // In identity-header mode the header value is taken as the username, but it must equal the
        // data token's subject, compared case-sensitively. For example, a header 'abc' with
        // subject 'ABC' is rejected.
        if (config.getTokenHeaderName().equalsIgnoreCase(AMZN_OIDC_IDENTITY_HEADER_NAME)) {
            userName = servletRequest.getHeader(config.getTokenHeaderName());
            if (!userName.equals(verifiedOidcData.getSubject())) {
                return createAlbAuthenticationResult(AuthenticationResult.Outcome.ERROR, "Header " + AMZN_OIDC_IDENTITY_HEADER_NAME + " does not match the OIDC data token", null, null);
            }
            if (loginDebugLogger.isDebugEnabled()) {
                loginDebugLogger.debug("Searching user to login by username={}", userName);
            }
        } else {
            if (jwt == null) {
                return createAlbAuthenticationResult(AuthenticationResult.Outcome.ERROR, "Decoded JWT is null, can't proceed with authentication.", null, null);
            } else {
                // jwt is replaced by the verified data token, so the username, the IAL claim and
                // the user sync attributes all come from the signed token rather than the header
                // JWT.
                jwt = verifiedOidcData;
                userName = jwt.getClaim(config.getUserNameClaim()).asString();
                if (loginDebugLogger.isDebugEnabled()) {
                    StructuredData attributeData = UserSyncRelatedThings.extractClaimsFromIdToken(jwt);
                    loginDebugLogger.debug("Found the following claims for login\n{}", JSONUtil.asJson(attributeData));
                    loginDebugLogger.debug("Searching for username with following claim: \"{}\"", config.getUserNameClaim());
                    loginDebugLogger.debug("Searching user to login by username: {}", userName);
                }
            }
        }

        logger.debug("userName: {}", userName);
        // A claim that is absent or not a string gives null here, which yields FAILED rather than
        // ERROR.
        if (userName == null) {
            return createAlbAuthenticationResult(AuthenticationResult.Outcome.FAILED, "Could not find a username in JWT.", null, AlbAuthenticationResult.Reason.OTHER);
        }
        AuthenticationInformation authenticationInformation = AuthenticationInformation.builder().username(userName).build();

        // check allowed ip list if available
        String remoteAddress = servletRequest.getRemoteAddr();
        // Unlike the earlier errors, this result carries the resolved username and the INVALIDIP
        // reason.
        if (! IPRangeChecker.isInRange(remoteAddress, config.getAllowedIpRanges())) {
            return createAlbAuthenticationResult(AuthenticationResult.Outcome.ERROR, "Remote address " + remoteAddress + " is not in allowed ranges",
                                                 authenticationInformation, AlbAuthenticationResult.Reason.INVALIDIP
            );
        }

        //check IAL only if we have a decoded JWT
        if (config.isCheckIal() && jwt != null) {
            // check if we have 'ial' claim at all
            Claim ialValueFromToken = jwt.getClaim("ial");
            // Reached only in JWT mode. In identity-header mode jwt stays null, so the IAL check
            // is skipped entirely.
            if (ialValueFromToken == null) {
                return createAlbAuthenticationResult(AuthenticationResult.Outcome.ERROR, "Skipped login because of missing ial", null, null);
            }

            // try to parse claim value to integer
            try {
                // The claim must be a string holding an integer that is at least the configured
                // level. For example, ial '2' with ialLevel 3 aborts and '3' passes. A non-string
                // claim makes asString return null, and parseInt then throws
                // NumberFormatException, which also aborts.
                int parsedIal = Integer.parseInt(ialValueFromToken.asString());
                if (parsedIal < config.getIalLevel()) {
                    return createAlbAuthenticationResult(AuthenticationResult.Outcome.ERROR, "Retrieved ial is smaller than configured value, abort login", null, null);
                }
            } catch (NumberFormatException e) {
                logger.error("Could not parse ial to integer, because {}", e.getMessage());
                return createAlbAuthenticationResult(AuthenticationResult.Outcome.ERROR, "Error during ial parsing, please see logs", null, null);
            }
        }

        // update user
        if (config.isUpdateWithUserSync()) {
            // A user sync problem never blocks login. A missing connector only logs an error, and
            // the token username is kept.
            if (config.getUserSyncConnectorUID() == null || config.getUserSyncConnectorUID().equals("None")) {
                logger.error("Cannot sync user. Usersync connector id={} is either null or 'NONE'", config.getUserSyncConnectorUID());
            } else {
                // When sync returns a name, it replaces the token username, so the account
                // resolved by the connector is the one that gets logged in.
                String usernameFromUserSync = handleUserSyncUpdate(config, jwt, servletRequest);
                if (usernameFromUserSync != null) {
                    authenticationInformation = AuthenticationInformation.builder().username(usernameFromUserSync).build();
                }
            }
        }

        // The final outcome comes from the shared service. This method only adds the redirect, the
        // committed flag and the reason.
        AuthenticationResult resultFromService = authenticationService.injectAuthentication(authenticationInformation, config, servletRequest, servletResponse);
        if (resultFromService.getOutcome() == AuthenticationResult.Outcome.SUCCESS) {
            if (destination != null) {
                // The requested destination is passed with '/' as fallback. The redirect is sent
                // only after SUCCESS, so failed logins never leave a committed response here.
                destination = authenticationService.getRedirectURL(false, destination, "/");
                try {
                    servletResponse.sendRedirect(destination);
                } catch (IOException e) {
                    logger.error("Redirection to {} failed: ", destination, e);
                    return new AlbAuthenticationResult(AuthenticationResult.builder()
                                                                            .outcome(AuthenticationResult.Outcome.ERROR)
                                                                            .responseCommitted(false)
                                                                            .authenticationInformation(authenticationInformation)
                                                                            .message("Redirection failed: " + e.getMessage())
                                                                            .build(), AlbAuthenticationResult.Reason.OTHER
                    );
                }
            }
            // responseCommitted is true only when a redirect was sent, which tells the caller that
            // the response has already been written to the client.
            return new AlbAuthenticationResult(
                    AuthenticationResult.builder(resultFromService).responseCommitted(destination != null).build(),
                    AlbAuthenticationResult.Reason.OTHER
            );
        }
        // Non-success outcomes from the service pass through unchanged, apart from the added
        // reason.
        return new AlbAuthenticationResult(
                resultFromService,
                AlbAuthenticationResult.Reason.OTHER
        );
    }

    @Nullable
    private String handleUserSyncUpdate(
            @Nonnull AlbAuthenticationConfiguration config,
            @Nullable DecodedJWT jwt,
            @Nonnull HttpServletRequest servletRequest
    ) {
        // get attributes from jwt and perform user lookup

        StructuredData attributeData = UserSyncRelatedThings.extractClaimsFromIdToken(jwt);

        String connectorLookupAttributeValue = getConnectorLookupAttributeValue(config, servletRequest, attributeData);
        if (connectorLookupAttributeValue == null) {
            logger.error("Cannot lookup a user with UserSync if there is no connectorLookupAttributeValue present");
            return null;
        }

        SyncSingleUserResult syncSingleUserResult;
        try {
            // The lookup value identifies the user at the connector, and all claims are passed as
            // attributes. Runtime exceptions other than the four caught ones propagate to
            // injectAuthentication.
            syncSingleUserResult = userSyncService.syncSingleUser(
                    connectorLookupAttributeValue,
                    attributeData.asMap(),
                    null,
                    config.getUserSyncConnectorUID(),
                    false
            );
        } catch (
                ConnectorNotFoundException | ConnectorNotAvailableException | ConnectorFactoryNotAvailableException |
                ConfigurationFailedException e) {
            logger.error("Updating user from connector failed: {}", e.getMessage());
            return null;
        }
        if (loginDebugLogger.isTraceEnabled()) {
            loginDebugLogger.trace("SyncSingleUserResult has status {}", syncSingleUserResult.getStatus());
        }
        if (loginDebugLogger.isDebugEnabled()) {
            loginDebugLogger.debug("SyncSingleUserResult: {} ", JSONUtil.asJson(syncSingleUserResult));
        }
        AtlasUserResult result = syncSingleUserResult.getAtlasUserResult();

        // the result may be null
        if (result == null) {
            logger.info("SyncSingleUserResult contained no AtlasUserResult");
            if (logger.isDebugEnabled()) {
                logger.debug("SyncSingleUserResult: {} ", JSONUtil.asJson(syncSingleUserResult));
            }
            return null;
        }

        Optional<AtlasUser> optionalResultingUser = result.getResultingUser();
        if (!result.isSuccess() || !optionalResultingUser.isPresent()) {
            // Messages are joined with ' / '. When the result carries none, the logged text is
            // 'undefined error'.
            String messages = String.join(" / ", result.getMessages().orElse(Collections.singletonList("undefined error")));
            logger.error("Updating user from connector failed, result was not SUCCESS or resulting user was not present: {}", messages);
            return null;
        }

        AtlasUser resultingUser = optionalResultingUser.get();
        // return only name
        return resultingUser.getName();
    }

    @Nullable
    private String getConnectorLookupAttributeValue(@Nonnull AlbAuthenticationConfiguration config, @Nonnull HttpServletRequest servletRequest, @Nonnull StructuredData attributeData) {
        if(config.getTokenHeaderName().equalsIgnoreCase(AMZN_OIDC_IDENTITY_HEADER_NAME)) {

            return servletRequest.getHeader(config.getTokenHeaderName());

        }  // tokenheadername x-amzn-oidc-identity

        AttributeTransformer userSyncLookupTransformer = new AttributeTransformationConfigTranslator(Collections.singletonList(config.getUserSyncLookupTransformation()))
                .withAtlasUserAdapter(atlasUserAdapter)
                .translate().values().iterator().next();

        AttributeTransformationResult userSyncLookupTransformerResult;
        try {
            userSyncLookupTransformerResult = userSyncLookupTransformer.transform(attributeData.asMap());
        } catch (TransformationFailedException e) {
            logger.error("userSyncLookupTransformation failed");
            return null;
        }

        // A null result and a failed transformation both return null, which makes
        // handleUserSyncUpdate skip the sync.
        if (userSyncLookupTransformerResult != null) {
            return userSyncLookupTransformerResult.getFirstValue();
        } else {
            logger.error("User lookup transform failed");
            return null;
        }
    }

    @Nonnull
    private AlbAuthenticationResult createAlbAuthenticationResult(
            @Nullable AuthenticationResult.Outcome outcome,
            @Nullable String message,
            @Nullable AuthenticationInformation authenticationInformation,
            @Nullable AlbAuthenticationResult.Reason reason
    ) {
        if (authenticationInformation == null) {
            authenticationInformation = AuthenticationInformation.builder().username("NONE").build();
        }

        if (reason == null) {
            reason = AlbAuthenticationResult.Reason.OTHER;
        }

        if (outcome == null) {
            outcome = AuthenticationResult.Outcome.ERROR;
        }

        if (message == null) {
            message = "No message";
        }

        return new AlbAuthenticationResult(
                AuthenticationResult.builder()
                                    .outcome(outcome)
                                    .message(message)
                                    .authenticationInformation(authenticationInformation)
                                    .build(), reason
        );

    }

    /**
     * Returns true only when all of the following hold: the token decodes, its header 'signer'
     * yields a region, a non-empty public key for that region and key id is found, the ES256
     * signature verifies, and the enabled issuer and ARN checks pass. Each failing step logs and
     * returns false.
     */
    private boolean isValidOidcDataToken(String oidcDataToken, AlbAuthenticationConfiguration albAuthenticationConfiguration)
    {
        // oidcDataToken should not be null/blank; otherwise return `false`
        DecodedJWT decodedOidcDataToken;
        try {
            decodedOidcDataToken = JWT.decode(oidcDataToken);
        } catch (JWTDecodeException jwtDecodeException) {
            logger.debug("Could not decode oidcDataToken: {}", jwtDecodeException.getMessage());
            return false;
        }

        String kid = decodedOidcDataToken.getKeyId();
        String signer =  decodedOidcDataToken.getHeaderClaim("signer").asString();
        String region = AlbJwtUtils.extractRegion(signer);

        // region cannot be null; otherwise return `false`
        if (region == null) {
            logger.error("Could not extract region from signer: {}", signer);
            return false;
        }

        String oidcDataTokenAlgorithm = decodedOidcDataToken.getAlgorithm();
        logger.debug("oidcDataTokenAlgorithm: {}, oidcDataToken region: {}, oidcDataToken keyId: {}",
                oidcDataTokenAlgorithm, region, kid);

        // The decoded but not yet verified token selects which key is fetched, by region and key
        // id. The signature check below then proves that the token actually matches that key.
        String publicKeyString = AlbJwtUtils.getPublicKeyString(region, kid);

        // publicKeyString cannot be null; otherwise return `false`
        if (publicKeyString == null) {
            logger.error("Could not retrieve public key required for oidcDataToken verification. Aborting.");
            return false;
        }

        // if public key is empty then return `false`
        if (publicKeyString.isEmpty()) {
            logger.error("Public Key String is empty.");
            return false;
        }

        logger.debug("publicKeyString: {}", publicKeyString);

        PublicKey publicKey = AlbJwtUtils.createPublicKeyFromString(publicKeyString);

        // The key is cast to an elliptic-curve public key and used for verification only, so no
        // private key is supplied.
        Algorithm algorithm = Algorithm.ECDSA256((ECPublicKey) publicKey, null);
        try {
            JWTVerifier jwtVerifier;

            // The issuer is added to the verifier only when issuer verification is enabled and a
            // non-empty issuer is configured. The verifier also checks standard time claims such
            // as expiry along with the signature.
            if (albAuthenticationConfiguration.isVerifyIssuer() && albAuthenticationConfiguration.getIssuerUrl() != null && !albAuthenticationConfiguration.getIssuerUrl().isEmpty()) {
                jwtVerifier = JWT.require(algorithm).withIssuer(albAuthenticationConfiguration.getIssuerUrl()).build();
            } else {
                jwtVerifier = JWT.require(algorithm).build();
            }

            jwtVerifier.verify(oidcDataToken);
        } catch (JWTVerificationException jwtVerificationException) {
            logger.error("oidcDataToken verification failed: {}", jwtVerificationException.getMessage());
            return false;
        }

        // check if issuer matches
        if (albAuthenticationConfiguration.isVerifyIssuer()) {
            // Besides the payload issuer checked by the verifier, the header 'iss' claim is
            // compared against the configured issuer, ignoring case.
            String oidcDataTokenIssuer = decodedOidcDataToken.getHeaderClaim("iss").asString();
            if (!oidcDataTokenIssuer.equalsIgnoreCase(albAuthenticationConfiguration.getIssuerUrl())) {
                logger.error(
                        "Issuer verification failed. Issuer in token: {}, issuer according to newConfig: {}",
                        oidcDataTokenIssuer, albAuthenticationConfiguration.getIssuerUrl()
                );
                return false;
            }
        }

        // check if Amazon Resource Name (ARN) matches
        if (albAuthenticationConfiguration.isVerifyArn()) {
            // The ARN is compared against the full 'signer' header value, ignoring case, not just
            // against the region extracted from it.
            String oidcDataTokenArn =  decodedOidcDataToken.getHeaderClaim("signer").asString();
            if (!oidcDataTokenArn.equalsIgnoreCase(albAuthenticationConfiguration.getArn())) {
                logger.error(
                        "ARN verification failed. ARN in token: {}, ARN according to newConfig: {}",
                        oidcDataTokenArn, albAuthenticationConfiguration.getArn()
                );
                return false;
            }
        }

        return true;
    }

    @Override
    public Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory, PrivilegeChecker.AccessMode accessMode, String uiPath) {
        return privilegeFactory.isSysadmin();
    }

    @Override
    public FrontendDTO<AlbAuthenticationConfiguration> getFrontendDTO(HttpServletRequest request, UserProfile userProfile, String uipath) throws ConfigurationLoadFailedException {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(
                "injectAuthenticationUrls", applicationSpecificDataProvider.getDefaultInjectAuthenticationUrls()
        );
        defaults.put("userIdDefaultAttribute", UserSyncRelatedThings.DEFAULT_USERSYNC_LOOKUP);
        // Same template text as in emptyConfig. Changing one without the other makes the
        // restorable default differ from the initial default.
        defaults.put("errorPageTemplate",
                "<html>\n <head>\n  <title>Login failed</title>\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n  <body class=\"aui-page-focused aui-page-medium\" >\n   <div class=\"aui-page-panel\">\n    <div class=\"aui-page-panel-inner\">\n     <section class=\"aui-page-panel-content\">\n      <h1>Login failed</h1>\n      <br>\n      <div>Your login failed because\n      #if($message)\n       <div class=\"aui-message error\">$message</div>\n      #end\n     </section>\n    </div>\n   </div>\n </body>\n</html>");
        defaults.put("noInjectUrls", Defaults.getNoInjectUrls());

        Map<String, Object> frontendState = new HashMap<>();
        userSyncFrontendService.addUserSyncFrontendState(frontendState);

        Map<String, Object> backendState = new HashMap<>();
        backendState.put("newAttributeMappings", attributeMappingOptionProvider.getOptions());
        backendState.put("connectorDescriptions", userSyncFrontendService.getConnectorDescriptions());

        Map<String, Object> selectionLists = new HashMap<>();
        selectionLists.put("connectors", UserSyncRelatedThings.createConnectorList(userSyncService));

        // The configuration is loaded twice, once for the DTO and once for validation. Both reads
        // return the same stored entry unless a save happens in between.
        return new AlbAuthenticationFrontendDTO(
                loadConfiguration(),
                licenseChecker.checkLicense(),
                validate(loadConfiguration(), uipath),
                defaults,
                frontendState,
                backendState,
                selectionLists
        );
    }

    @Override
    public ValidationResult validate(AlbAuthenticationConfiguration configuration, String uipath) {
        ValidationResult validationResult = ValidationResult.create();

        if (configuration.getTokenHeaderName() == null || configuration.getTokenHeaderName().isEmpty()) {
            validationResult.add("tokenHeaderName", "Token header name must not be empty", null);
        }

        // In identity-header mode no username claim is needed, because the username comes from the
        // header itself.
        if (!AMZN_OIDC_IDENTITY_HEADER_NAME.equalsIgnoreCase(configuration.getTokenHeaderName())) {
            if (configuration.getUserNameClaim() == null || configuration.getUserNameClaim().isEmpty()) {
                validationResult.add("userNameClaim", "Username claim must not be empty", null);
            }
        }

        if (configuration.isVerifyIssuer() && (configuration.getIssuerUrl() == null || configuration.getIssuerUrl().isEmpty())) {
            validationResult.add("issuerUrl", "Please provide the issuer which you can find in the ALB OIDC settings", null);
        }

        if (configuration.isVerifyArn() && (configuration.getArn() == null || configuration.getArn().isEmpty())) {
            validationResult.add("arn", "Please provide the Amazon Resource Name (ARN)", null);
        }

        if (configuration.getAllowedIpRanges() != null && !configuration.getAllowedIpRanges().isEmpty()) {
            ValidationResult ipRangeResult = ValidationResult.create();
            int ipindex = 0;
            for (String current : configuration.getAllowedIpRanges()) {
                if (current != null && !current.trim().isEmpty()) {
                    IPAddressString currentIp = new IPAddressString(current);
                    if (!currentIp.isValid()) {
                        ipRangeResult.add(ipindex, "this is no valid IP-address range", null);
                    } else {
                        ipRangeResult.add(ipindex, ValidationResult.create());
                    }
                } else {
                    ipRangeResult.add(ipindex, "this value must not be empty", null);
                }
                ipindex++;
            }
            validationResult.add("allowedIpRanges", ipRangeResult);
        }

        // check injectAuthenticationUrls
        validationResult.add("injectAuthenticationUrls", validateRegexList(configuration.getInjectAuthenticationUrls()));

        // check noInjectUrls
        validationResult.add("noInjectUrls", validateRegexList(configuration.getNoInjectUrls()));

        // check changes for skip login
        if (configuration.isSkipLogin() && (configuration.getSkipHeaderName() == null || configuration.getSkipHeaderName().isEmpty())) {
            validationResult.add("skipHeaderName", "Please enter the name of the skip login header/url parameter!");
        }

        // check ialLevel
        if (configuration.isCheckIal()) {
            // Only levels 1, 2 and 3 are accepted. When checkIal is off, the stored level is not
            // checked at all.
            if (Stream.of(1, 2, 3).noneMatch(i -> configuration.getIalLevel() == i)) {
                validationResult.add("ialLevel", "The Identity Assurance Level is not 1,2 or 3");
            }
        }

        // validate userSyncLookupTransformation
        if (configuration.isUpdateWithUserSync()) {
            validationResult.add(
                    "userSyncLookupTransformation", attributeTransformationConfigValidator.validate(configuration.getUserSyncLookupTransformation())
            );

            // check if ids match
            if (userSyncService.getAvailableConnectorNamesAndUniqueIds().isEmpty()) {
                // The connector checks run in order: no connectors exist at all, then none chosen
                // (null or 'None'), then the chosen UID is missing from the available connectors'
                // values. At most one of these errors is added.
                validationResult.add(USER_SYNC_CONNECTOR_UID, "No UserSync connectors are configured, please configure UserSync first.", null);
            } else if (configuration.getUserSyncConnectorUID() == null || configuration.getUserSyncConnectorUID().equals("None")) {
                validationResult.add(
                        USER_SYNC_CONNECTOR_UID,
                        "You have to choose the connector that corresponds with your IdP to use this functionality.", null
                );
            } else if (userSyncService.getAvailableConnectorNamesAndUniqueIds()
                                      .stream()
                                      .noneMatch(curr -> curr.getValue().equals(configuration.getUserSyncConnectorUID()))) {
                validationResult.add(
                        USER_SYNC_CONNECTOR_UID,
                        "The configured connector is no longer available, probably it got deleted. Please finish/fix the UserSync configuration first before enabling this functionality.", null
                );
            }
        }

        if (configuration.isShowErrorPage()) {
            // The template is required only while the error page is enabled.
            if (configuration.getErrorPageTemplate() == null || configuration.getErrorPageTemplate().isEmpty()) {
                validationResult.add(
                        "errorPageTemplate",
                        "You must enter an error page template. Use the 'Reset to Default' button when in doubt!"
                );
            }
        }

        if (configuration.isRedirectOnLogout()) {
            // The redirect target is required only while redirect on logout is enabled.
            if (configuration.getRedirectTargetOnLogout() == null || configuration.getRedirectTargetOnLogout().isEmpty()) {
                validationResult.add(
                        "redirectTargetOnLogout", "You must provide an url to redirect users to after logout!"
                );
            }
        }

        return validationResult;
    }

    private ValidationResult validateRegexList(List<String> regexList) {
        ValidationResult regexListResult = ValidationResult.create();
        int urlindex = 0;
        for (String current : regexList) {
            if (current != null && !current.trim().isEmpty()) {
                try {
                    Pattern.compile(current);
                    regexListResult.add(ValidationResult.create());
                } catch (Exception e) {
                    regexListResult.add(
                            urlindex,
                            "this is no valid Regex: " + e.getMessage(), null
                    );
                }
            } else {
                regexListResult.add(urlindex, "this value must not be empty", null);
            }
            urlindex++;
        }
        return regexListResult;
    }

    @Override
    public Map<String, Object> getSupportInformation(
            HttpServletRequest request, UserProfile userProfile,
            String uiPath, Map<String, Object> supportInformation, List<String> trackerIds
    ) throws ConfigurationLoadFailedException {
        // The passed map is filled and returned, so the caller's map is changed in place. The user
        // sync part is added only when a generator was injected.
        supportInformation.put("newConfig", loadConfiguration());
        if (userSyncSupportInfosGenerator != null) {
            supportInformation.put("userSyncConfiguration", userSyncSupportInfosGenerator.generate(true));
        }
        return supportInformation;
    }

    /**
     * Uses String.matches, so a pattern must match the whole URI: '/secure/.*' matches
     * '/secure/Dashboard.jspa', while 'Dashboard' alone does not. A null or blank URL never
     * matches. The first pattern that fails to compile ends the scan with false, even if a later
     * pattern would have matched.
     */
    private static boolean urlMatches(String url, List<String> patternsToMatch) {
        if (url != null && !url.trim().isEmpty()) {
            for (String pattern : patternsToMatch) {
                try {
                    if (url.matches(pattern)) {
                        return true;
                    }
                } catch (PatternSyntaxException e) {
                    logger.warn("Pattern {}  is not valid", pattern, e);
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public DynamicFragmentProvider getDynamicFragmentProvider() {
        // Dynamic UI fragments are delegated entirely to the user sync frontend service.
        return userSyncFrontendService.getDynamicFrontendProvider();
    }

    @Override
    public ValidationResult validateFrontendStateFragment(String jsonString, String uiPath, String frontendStatePath) throws IOException {
        // Fragment validation is likewise delegated to the user sync frontend service, which
        // receives the same path arguments.
        return userSyncFrontendService.validateFrontendStateFragment(jsonString, uiPath, frontendStatePath);
    }

    public boolean logout(HttpServletRequest request, HttpServletResponse resp) {
        // Logout is handled by the shared authentication service, and its boolean result is
        // returned unchanged.
        return authenticationService.logout(request, resp);
    }
}
