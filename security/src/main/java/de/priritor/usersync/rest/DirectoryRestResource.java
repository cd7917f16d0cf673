/*
 * JAX-RS resource under /directory that lists, reads, creates, updates, deletes, copies and
 * renames user directories. Every endpoint first calls checkSysAdmin, which throws
 * InsufficientUserPrivilegeException before any directory is read or changed. The actual work goes
 * to DirectoryAdapter. ConnectorService supplies unique names and the full directory list that the
 * copy and rename endpoints return. Bodies are serialized with JSONUtil, and most responses carry
 * a no-cache header.
 */
package de.priritor.usersync.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.AtlasUserDirectoryBuilder;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.rest.entities.CreateDirectoryResult;
import de.priritor.usersync.rest.entities.DirectorySelection;
import de.priritor.usersync.rest.entities.ExtendedDirectoryEntity;

import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named("directoryRestResource")
@Path("/directory")
public class DirectoryRestResource {
    /**
     * Attached to most responses so a client does not reuse a directory list after a change. The
     * 404, 400 and 500 responses of renameDirectory are built without it.
     */
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    private final DirectoryAdapter directoryAdapter;
    private final PrivilegeChecker privilegeChecker;
    private final ConnectorService connectorService;

    @Inject
    public DirectoryRestResource(DirectoryAdapter directoryAdapter,
                                 PrivilegeChecker privilegeChecker,
                                 ConnectorService connectorService
    ) {
        this.directoryAdapter       = directoryAdapter;
        this.privilegeChecker       = privilegeChecker;
        this.connectorService       = connectorService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDirectories(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // Returns the adapter's directories serialized as they are, without wrapping.
        return Response.ok().entity(JSONUtil.asJson(directoryAdapter.getDirectories())).cacheControl(ccNoCache).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/atlasuser")
    public Response getAtlasUserDirectories(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        return Response.ok().entity(JSONUtil.asJson(directoryAdapter.getAtlasUserDirectories())).cacheControl(ccNoCache).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/writable")
    public Response getWritableAtlasUserDirectories(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // Unlike the two list endpoints above, this one wraps each writable directory in
        // ExtendedDirectoryEntity before serializing it.
        return Response.ok()
                .entity(JSONUtil.asJson(
                        directoryAdapter.getWritableDirectories().stream()
                                .map(ExtendedDirectoryEntity::new).collect(Collectors.toList())))
                .cacheControl(ccNoCache)
                .build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response getDirectory(@PathParam("id") long id,
                                 @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // The adapter returns null for an unknown id. That null is turned into a 404 here instead
        // of an exception.
        AtlasUserDirectory directoryEntity = directoryAdapter.get(id);
        if (directoryEntity == null) {
            return Response.status(404).cacheControl(ccNoCache).build();
        }

        return Response.ok().entity(JSONUtil.asJson(new ExtendedDirectoryEntity(directoryEntity))).cacheControl(ccNoCache).build();
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(AtlasUserDirectory directoryEntity,
            @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, DirectoryNameExistsAlreadyException {
        privilegeChecker.checkSysAdmin(request);
        // A name clash is not mapped to a status here. The adapter's
        // DirectoryNameExistsAlreadyException propagates to the caller.
        return Response.ok().entity(JSONUtil.asJson(directoryAdapter.create(directoryEntity))).cacheControl(ccNoCache).build();
    }

    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response update(@PathParam("id") long id,
                           AtlasUserDirectory directoryEntity,
                           @Context HttpServletRequest request) throws InsufficientUserPrivilegeException,
                                                                        DirectoryNotFoundException,
                                                                        InvalidOperationException, DirectoryNameExistsAlreadyException {
        privilegeChecker.checkSysAdmin(request);

        AtlasUserDirectory existing = directoryAdapter.get(id);
        if (existing == null) {
            return Response.status(404).cacheControl(ccNoCache).build();
        }else if (Objects.equals(existing.getName(), directoryEntity.getName()) && Objects.equals(existing.getDescription(), directoryEntity.getDescription())) {
            return Response.status(304).cacheControl(ccNoCache).build();
        }

        // Copies every field from the request body but forces the stored id, so any id inside the
        // body is ignored.
        AtlasUserDirectory toUpdate = AtlasUserDirectory.builder(directoryEntity).id(existing.getId()).build();
        return Response.ok().entity(JSONUtil.asJson(directoryAdapter.update(toUpdate))).cacheControl(ccNoCache).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON) // No response body
    @Path("/{id}")
    public Response delete(@PathParam("id") long id,
                           @Context HttpServletRequest request) throws InsufficientUserPrivilegeException,
                                                                       DirectoryNotFoundException,
                                                                       InvalidOperationException, AtlasUserOperationFailedException {
        privilegeChecker.checkSysAdmin(request);
        // Not-found and invalid-operation failures propagate as exceptions. Success returns 204
        // with no body.
        directoryAdapter.delete(id);

        return Response.noContent().cacheControl(ccNoCache).build();
    }

    /**
     * Endpoint to create a new directory based on an existing directory.
     */
    @POST
    @Path("/createNewDirectoryBasedOnOther/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createNewDirectoryBasedOnOther(@PathParam("id") long id,
                                                   @Context HttpServletRequest request) throws InsufficientUserPrivilegeException,
                                                                                               DirectoryNameExistsAlreadyException, InvalidOperationException {
        privilegeChecker.checkSysAdmin(request);

        // get the existing directory to extract name and description, if it exists
        AtlasUserDirectory res = directoryAdapter.get(id);
        // Fallback values used when the source id is unknown; in that case the copy is still
        // created rather than returning 404.
        String directoryName = "new Directory";
        String directoryDescription = "";
        if (res != null) {
            directoryName = res.getName();
            directoryDescription = res.getDescription();
        }

        // The source's own name is already taken by the source directory, so it goes through
        // makeDirectoryNameUnique before the copy is created.
        String newName = connectorService.makeDirectoryNameUnique(directoryName);
        AtlasUserDirectory createdDirectory = directoryAdapter.create(AtlasUserDirectory.builder().name(newName)
                .description(directoryDescription).build());
        // Returns the new id together with a fresh list of all directories, so the client can
        // select the copy without another request.
        CreateDirectoryResult createDirectoryResult = new CreateDirectoryResult(createdDirectory.getId(),
                new DirectorySelection( connectorService.getAllDirectories(), false));

        return Response.ok().entity(JSONUtil.asJson(createDirectoryResult)).cacheControl(ccNoCache).build();
    }

    @POST
    @Path("/rename/{id}")
    public Response renameDirectory(@PathParam("id") long id,
                                    @Nonnull String body,
                                    @Context @Nonnull HttpServletRequest request)  throws InsufficientUserPrivilegeException {

        privilegeChecker.checkSysAdmin(request);

        var existingDirectory = directoryAdapter.get(id);
        if (existingDirectory == null) {
            return Response.status(404).build();
        }

        // The raw body is parsed here rather than by the framework. Either key may be missing from
        // the JSON, and a missing key becomes null.
        RenameDirectoryEntity renameData = JSONUtil.fromJson(body, RenameDirectoryEntity.class);

        String newName = renameData.getNewName();

        // A blank name is rejected with 400. For example, "   " trims to empty.
        if (newName == null || newName.trim().isEmpty()) {
            return Response.status(400).entity(JSONUtil.asJson("New name must be set")).build();
        }

        String existingName = existingDirectory.getName();
        String existingDescription = existingDirectory.getDescription();
        String newDescription = renameData.getNewDescription();

        // No-op case: the name is the same (exact, case-sensitive match) and the description is
        // either omitted or equal. It returns 200 with the current directory list and writes
        // nothing.
        if (newName.equals(existingName) && (newDescription == null || newDescription.equals(existingDescription))) {
            return Response.ok().entity(JSONUtil.asJson(new DirectorySelection(connectorService.getAllDirectories(), false))).cacheControl(ccNoCache).build();
        }

        AtlasUserDirectoryBuilder directoryBuilder = AtlasUserDirectory.builder()
                .id(existingDirectory.getId())
                .name(newName);

        // A null or blank description keeps the stored one, so this endpoint cannot clear a
        // description. For example, {"newName":"Sales"} changes only the name.
        if (newDescription == null || newDescription.trim().isEmpty()) {
            directoryBuilder.description(existingDescription);
        } else {
            directoryBuilder.description(newDescription);
        }

        AtlasUserDirectory directoryToUpdate = directoryBuilder.build();

        // Unlike update(), this endpoint maps adapter exceptions to statuses itself. A missing
        // directory or an invalid operation gives 500 with the message, and a name clash gives
        // 400.
        try {
            directoryAdapter.update(directoryToUpdate);
            return Response.ok().entity(JSONUtil.asJson(new DirectorySelection(connectorService.getAllDirectories(), false))).cacheControl(ccNoCache).build();
        } catch (DirectoryNotFoundException | InvalidOperationException e) {
            return Response.serverError().entity(JSONUtil.asJson(e.getMessage())).build();
        } catch (DirectoryNameExistsAlreadyException e) {
            return Response.status(400).entity(JSONUtil.asJson("Directory name is already in use")).build();
        }
    }

    /**
     * Jackson target for the rename body. JsonCreator binds the newName and newDescription keys to
     * the constructor arguments, and both may be null.
     */
    public static class RenameDirectoryEntity {
        @Nullable
        private final String newName;
        @Nullable
        private final String newDescription;


        @JsonCreator
        public RenameDirectoryEntity(
                @Nullable @JsonProperty("newName") String newName,
                @Nullable @JsonProperty("newDescription") String newDescription
        ) {
            this.newName = newName;
            this.newDescription = newDescription;
        }

        @Nullable
        public String getNewName() {
            return newName;
        }

        @Nullable
        public String getNewDescription() {
            return newDescription;
        }
    }
}
