/*
 * Answers SCIM user requests for one connector, chosen by the uid in the path. Every handler first
 * calls authorize, which resolves the connector and checks the client address and credentials.
 * Reads then go through checked or existing and return maps built by toScim. Create, replace and
 * patch hand a JSON object to receive and turn its result into a user with written. Failures are
 * thrown as WebApplicationException with a SCIM error body from error, and every response body
 * passes through scim, which adds the media type and the shared no-cache header.
 */
package de.priritor.usersync.builtin.scim;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.IPRangeChecker;
import de.priritor.commons.util.JSONUtil;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The SCIM 2.0 Users endpoint of a SCIM connector, for its identity provider: requests come from an allowed address (behind
 * a trusted reverse proxy the one in its real-address header) with the connector's token, as bearer token or as the
 * password of basic auth. A user's id is the value of the connector's find-by attribute.
 */
@Named("scimRestResource")
@Path("/scim/{connectorUid}/v2")
@Consumes({ScimRestResource.SCIM_JSON, MediaType.APPLICATION_JSON})
@Produces({ScimRestResource.SCIM_JSON, MediaType.APPLICATION_JSON})
public class ScimRestResource {
    static final String SCIM_JSON = "application/scim+json";
    private static final String SCHEMA_USER = "urn:ietf:params:scim:schemas:core:2.0:User";
    private static final String SCHEMA_LIST_RESPONSE = "urn:ietf:params:scim:api:messages:2.0:ListResponse";
    private static final String SCHEMA_ERROR = "urn:ietf:params:scim:api:messages:2.0:Error";
    // Attribute of the user whose value, when present, is returned as the SCIM externalId.
    private static final String SCIM_EXTERNAL_ID = "SCIM_EXTERNAL_ID";
    // Accepts only a single userName equality filter, in any letter case and with spaces around
    // it, so for userName eq "user1" group 1 is user1. The group is greedy, so it takes everything
    // between the first quote and the last one.
    private static final Pattern USER_NAME_FILTER = Pattern.compile("\\s*userName\\s+eq\\s+\"(.*)\"\\s*", Pattern.CASE_INSENSITIVE);
    // Sent with every response, including errors and 204, so user data is not cached.
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    private final ConnectorService connectorService;
    // Handed to the connector each time it receives or deletes a user.
    private final SyncStatusRepository syncStatusRepository;

    @Inject
    public ScimRestResource(ConnectorService connectorService,
                            SyncStatusRepository syncStatusRepository
    ) {
        this.connectorService       = connectorService;
        this.syncStatusRepository   = syncStatusRepository;
    }

    // Receives the body as a user and answers with the written user in SCIM form. The status is
    // 201 when the result says the user was added and 200 when an existing user was written.
    @POST
    @Path("/Users")
    public Response createUser(@PathParam("connectorUid") String uid, String body, @Context UriInfo uriInfo, @Context HttpServletRequest request) {
        ScimConnector connector = authorize(uid, request);
        SyncUserResult result = receive(connector, parse(body));
        return scim(Response.status(result.getOperation() == AtlasUserResult.Operation.ADDED ? 201 : 200),
                toScim(written(result), connector, uriInfo)).build();
    }

    // The id in the path is the user's find-by value. An unknown user gives 404 and any other
    // failed lookup gives 500.
    @GET
    @Path("/Users/{id}")
    public Response getUser(@PathParam("connectorUid") String uid, @PathParam("id") String id, @Context UriInfo uriInfo,
                            @Context HttpServletRequest request) {
        ScimConnector connector = authorize(uid, request);
        return scim(Response.ok(), toScim(existing(connector.readUser(id), id), connector, uriInfo)).build();
    }

    @GET
    @Path("/Users")
    public Response findUsers(@PathParam("connectorUid") String uid, @QueryParam("filter") String filter, @Context UriInfo uriInfo,
                              @Context HttpServletRequest request) {
        ScimConnector connector = authorize(uid, request);
        // A missing filter and one that does not match the pattern both give 400 invalidFilter, so
        // the handler never lists all users.
        Matcher userName = filter == null ? null : USER_NAME_FILTER.matcher(filter);
        if (userName == null || !userName.matches()) {
            throw error(400, "invalidFilter", "Only the filter userName eq \"...\" is supported");
        }
        AtlasUserResult result = connector.readUserByName(userName.group(1));
        // At most one user can match, so the list holds zero or one resource, and the totals, the
        // page size and start index 1 follow from that.
        List<Map<String, Object>> resources = result.isNotFound() ? Collections.emptyList()
                : Collections.singletonList(toScim(existing(result, userName.group(1)), connector, uriInfo));
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("schemas", Collections.singletonList(SCHEMA_LIST_RESPONSE));
        list.put("totalResults", resources.size());
        list.put("startIndex", 1);
        list.put("itemsPerPage", resources.size());
        list.put("Resources", resources);
        return scim(Response.ok(), list).build();
    }

    @PUT
    @Path("/Users/{id}")
    public Response replaceUser(@PathParam("connectorUid") String uid, @PathParam("id") String id, String body, @Context UriInfo uriInfo,
                                @Context HttpServletRequest request) {
        ScimConnector connector = authorize(uid, request);
        // Called only so that an unknown id answers 404 before anything is written. The write then
        // goes through receive with the body alone, so the body decides which user is written.
        existing(connector.readUser(id), id);
        return scim(Response.ok(), toScim(written(receive(connector, parse(body))), connector, uriInfo)).build();
    }

    /**
     * Applies add, replace and remove operations on top-level attributes, or of a value object without path, to the user
     * as it is now (add sets an attribute as replace does), and writes the result like a received user.
     */
    @PATCH
    @Path("/Users/{id}")
    @SuppressWarnings("unchecked")
    public Response updateUser(@PathParam("connectorUid") String uid, @PathParam("id") String id, String body, @Context UriInfo uriInfo,
                               @Context HttpServletRequest request) {
        ScimConnector connector = authorize(uid, request);
        // The patch starts from the user's current SCIM form built by toScim, so operations act on
        // its keys, such as active, displayName or groups.
        Map<String, Object> user = toScim(existing(connector.readUser(id), id), connector, uriInfo);
        Object operations = parse(body).get((Object) "Operations");
        // A body without an Operations list has nothing to apply and gets 400.
        if (!(operations instanceof List)) {
            throw error(400, "invalidSyntax", "The patch has no Operations");
        }
        for (Object operation : (List<Object>) operations) {
            // An entry that is not an object becomes an empty map. Its op then reads as "null" and
            // fails below as an unknown operation.
            Map<String, Object> op = operation instanceof Map ? (Map<String, Object>) operation : Collections.emptyMap();
            // Op names are matched without regard to case, so Replace and REPLACE both count as
            // replace.
            String kind = String.valueOf(op.get("op")).toLowerCase(Locale.ROOT);
            Object path = op.get("path");
            Object value = op.get("value");
            if (!kind.equals("add") && !kind.equals("replace") && !kind.equals("remove")) {
                throw error(400, "invalidSyntax", "Unknown patch operation " + op.get("op"));
            } else if (path == null && value instanceof Map && !kind.equals("remove")) {
                user.putAll((Map<String, Object>) value);
            } else if (path instanceof String && ((String) path).matches("\\w+")) {
                if (kind.equals("remove")) {
                    user.remove(path);
                } else {
                    user.put((String) path, value);
                }
            } else {
                throw error(400, "invalidPath", "Only top-level attributes can be patched: " + path);
            }
        }
        // The patched map is received in the same way as the body of a create, so the connector
        // maps it to the user as it would map a POST.
        return scim(Response.ok(), toScim(written(receive(connector, StructuredData.create(user).asMap())), connector, uriInfo)).build();
    }

    @DELETE
    @Path("/Users/{id}")
    public Response deleteUser(@PathParam("connectorUid") String uid, @PathParam("id") String id, @Context HttpServletRequest request) {
        // An unknown user gives 404 and other failures give 500. Success answers 204 with no body.
        ScimConnector connector = authorize(uid, request);
        checked(connector.deleteUser(id, syncStatusRepository), id);
        return Response.noContent().cacheControl(ccNoCache).build();
    }

    @Nonnull
    private ScimConnector authorize(String uid, HttpServletRequest request) {
        Connector<?> connector;
        try {
            connector = connectorService.getConnector(uid);
        } catch (ConnectorNotFoundException e) {
            throw error(404, null, e.getMessage());
        } catch (ConfigurationFailedException | ConnectorFactoryNotAvailableException e) {
            throw error(500, null, e.getMessage());
        }
        // A connector of another type under this uid answers 404, the same as when no connector
        // exists.
        if (!(connector instanceof ScimConnector)) {
            throw error(404, null, "Connector " + uid + " is no SCIM connector");
        }
        ScimConnectorConfiguration configuration = ((ScimConnector) connector).getConfiguration();
        String address = clientAddress(configuration, request);
        if (!IPRangeChecker.isInRange(address, configuration.getAllowedIPs())) {
            throw error(403, null, "Requests from " + address + " are not allowed");
        }
        boolean basic = configuration.getAuthMethod() == ScimConnectorConfigurationImpl.AuthMethod.BASIC;
        if (!isAuthenticated(basic, configuration.getToken(), request.getHeader("Authorization"))) {
            // Built here rather than through error because the 401 must carry a WWW-Authenticate
            // header that names the expected scheme.
            throw new WebApplicationException(scim(Response.status(401), errorEntity(401, null, "Missing or wrong credentials"))
                    .header("WWW-Authenticate", basic ? "Basic realm=\"SCIM\"" : "Bearer").build());
        }
        return (ScimConnector) connector;
    }

    /**
     * The address in the real-address header if the request comes from a trusted reverse proxy, else the remote address.
     */
    @Nonnull
    private static String clientAddress(ScimConnectorConfiguration configuration, HttpServletRequest request) {
        String remoteAddress = request.getRemoteAddr();
        // The header is used only when proxy support is on, the trusted list is not empty and the
        // remote address falls inside that list. Otherwise, or when the header is blank, the
        // remote address is used.
        if (configuration.isReverseProxySupportEnabled() && !configuration.getTrustedReverseProxyIpAddresses().isEmpty()
                && IPRangeChecker.isInRange(remoteAddress, configuration.getTrustedReverseProxyIpAddresses())) {
            String realAddress = request.getHeader(configuration.getRealIpAddressHeaderName());
            if (realAddress != null && !realAddress.trim().isEmpty()) {
                // A header holding a list such as "a, b" yields its first entry, "a".
                return realAddress.split(",")[0].trim();
            }
        }
        return remoteAddress;
    }

    /**
     * @param basic the token is the password of basic auth, with any user name; else it is a bearer token
     */
    private static boolean isAuthenticated(boolean basic, String token, @Nullable String authorization) {
        String scheme = basic ? "Basic " : "Bearer ";
        // The scheme prefix is compared without regard to case, so "bearer x" passes as well as
        // "Bearer x".
        if (authorization == null || !authorization.regionMatches(true, 0, scheme, 0, scheme.length())) {
            return false;
        }
        String credential = authorization.substring(scheme.length()).trim();
        if (basic) {
            try {
                // Input that is not valid Base64 makes the check fail instead of throwing.
                credential = new String(Base64.getDecoder().decode(credential), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return false;
            }
            // Everything after the first colon is the password, so a decoded "idp:abc" leaves
            // "abc". With no colon, indexOf returns -1, the start becomes 0 and the whole string
            // is kept.
            credential = credential.substring(credential.indexOf(':') + 1);
        }
        // MessageDigest.isEqual compares all the bytes and does not return at the first byte that
        // differs.
        return MessageDigest.isEqual(credential.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }

    @Nonnull
    @SuppressWarnings("unchecked")
    private static MapStructuredData parse(String body) {
        Map<String, Object> json = null;
        try {
            json = JSONUtil.fromJson(body, Map.class);
        } catch (JSONUtil.JsonDeserializationFailedException e) {
            // answered below
        }
        // A failed deserialization and a null result from JSONUtil both end in the same 400
        // invalidSyntax.
        if (json == null) {
            throw error(400, "invalidSyntax", "The body is no JSON object");
        }
        return StructuredData.create(json).asMap();
    }

    @Nonnull
    private SyncUserResult receive(ScimConnector connector, MapStructuredData scimUser) {
        try {
            // Failures while the connector maps or looks up the user become 400 invalidValue.
            return connector.receiveUser(scimUser, syncStatusRepository);
        } catch (TransformationFailedException | UserFindFailedException e) {
            throw error(400, "invalidValue", e.getMessage());
        }
    }

    @Nonnull
    private static AtlasUser written(SyncUserResult result) {
        AtlasUserResult atlasUserResult = result.getAtlasUserResult();
        if (result.isSuccess() && atlasUserResult != null && atlasUserResult.getResultingUser().isPresent()) {
            return atlasUserResult.getResultingUser().get();
        }
        String message = result.getMessage() != null || atlasUserResult == null ? result.getMessage()
                : atlasUserResult.getMessages().map(messages -> String.join(" / ", messages)).orElse(atlasUserResult.getErrorType().name());
        throw error(400, "invalidValue", "The user was not written: " + message);
    }

    @Nonnull
    private static AtlasUser existing(AtlasUserResult result, String id) {
        return checked(result, id).getResultingUser().orElseThrow();
    }

    @Nonnull
    private static AtlasUserResult checked(AtlasUserResult result, String id) {
        if (result.isNotFound()) {
            throw error(404, null, "User " + id + " not found");
        }
        if (!result.isSuccess()) {
            throw error(500, null, result.getMessages().map(messages -> String.join(" / ", messages)).orElse(result.getErrorType().name()));
        }
        return result;
    }

    @Nonnull
    private static Map<String, Object> toScim(AtlasUser user, ScimConnector connector, UriInfo uriInfo) {
        String id = user.get(connector.getConfiguration().getFindByAttributeName()).orElse(null);
        Map<String, Object> scim = new LinkedHashMap<>();
        scim.put("schemas", Collections.singletonList(SCHEMA_USER));
        scim.put("id", id);
        // externalId, displayName and emails are added only when their attribute is present, and
        // emails then holds a single primary entry. groups and active are always written.
        user.get(SCIM_EXTERNAL_ID).ifPresent(externalId -> scim.put("externalId", externalId));
        scim.put("userName", user.getName());
        user.get(AtlasUserKeys.ATTRIBUTE_FULLNAME).ifPresent(displayName -> scim.put("displayName", displayName));
        user.get(AtlasUserKeys.ATTRIBUTE_EMAIL).ifPresent(email -> scim.put("emails", Collections.singletonList(Map.of("value", email, "primary", true))));
        scim.put("groups", user.getAttributeValues(AtlasUserKeys.ATTRIBUTE_GROUPS).stream()
                .map(group -> Map.of("value", group, "display", group))
                .collect(Collectors.toList()));
        scim.put("active", user.isActive());
        // The location puts this class's resource path, with the connector's uid and the user's
        // id, after the request's base URI.
        scim.put("meta", Map.of("resourceType", "User",
                "location", uriInfo.getBaseUri() + "scim/" + connector.getUniqueId() + "/v2/Users/" + id));
        return scim;
    }

    @Nonnull
    private static Response.ResponseBuilder scim(Response.ResponseBuilder response, Object entity) {
        return response.type(SCIM_JSON).entity(JSONUtil.asJson(entity)).cacheControl(ccNoCache);
    }

    @Nonnull
    private static Map<String, Object> errorEntity(int status, @Nullable String scimType, @Nullable String detail) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("schemas", Collections.singletonList(SCHEMA_ERROR));
        if (scimType != null) {
            error.put("scimType", scimType);
        }
        error.put("detail", detail);
        error.put("status", String.valueOf(status));
        return error;
    }

    @Nonnull
    private static WebApplicationException error(int status, @Nullable String scimType, @Nullable String detail) {
        return new WebApplicationException(scim(Response.status(status), errorEntity(status, scimType, detail)).build());
    }

    /**
     * JAX-RS 1.1 has no PATCH.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @HttpMethod("PATCH")
    @interface PATCH {
    }
}
