/*
 * Checks CrowdApiAtlasUserAdapter end to end on a fresh AtlasUserTestHost per test: creating,
 * reading by several attributes, index lookups, updates with group rules, renames, deletes,
 * simulation, createOrUpdate across directories and applying a function to all users. Most
 * failures come back as an AtlasUserResult carrying an Operation and ErrorType, while buildIndex
 * throws. read() wraps readFirstUniqueUser, and CreatedUsers records the user-created events
 * published through the host's EventPublisher.
 */
package de.priritor.atlasuser.impl.user;

import static de.priritor.atlasuser.impl.user.AtlasUserTestHost.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.crowd.model.directory.DirectoryImpl;
import com.atlassian.event.api.EventListener;

import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter.CopyBehaviour;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType;
import de.priritor.atlasuser.api.user.AtlasUserResult.Operation;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.SimpleAtlasUserStatusObject;
import de.priritor.commons.util.JSONUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CrowdApiAtlasUserAdapterTest {

    private final AtlasUserTestHost host = new AtlasUserTestHost();
    private final long internal = host.internalDirectoryId;

    /**
     * Collects the name of each user named in a UserCreatedEvent once registered with the host's
     * event publisher.
     */
    public static class CreatedUsers {
        final List<String> names = new ArrayList<>();

        @EventListener
        public void onUserCreated(UserCreatedEvent event) {
            names.add(event.getUser().getName());
        }
    }

    private AtlasUserResult read(String attribute, Object value, long directoryId) {
        return host.userAdapter.readFirstUniqueUser(AtlasUserReference.create(attribute, value, directoryId));
    }

    @Test
    void createsUserWithGroupsAndAttributes() throws Exception {
        final long atlasUserDirectory = host.addAtlasUserDirectory("AtlasUser", false);
        final CreatedUsers listener = new CreatedUsers();
        host.eventPublisher.register(listener);

        final AtlasUserResult result = host.userAdapter.create(user(atlasUserDirectory, "alice", "devs").with("department", "R&D").build());

        assertEquals(Operation.ADDED, result.getOperation());
        final AtlasUser alice = result.getResultingUser().get();
        // Although created by name, the returned user's reference uses ATTR_ID.
        assertEquals("ATTR_ID", alice.getReference().getFindByAttributeName());
        assertEquals(Set.of("devs"), alice.getAttributeValues("ATTR_GROUPS"));
        assertEquals(Optional.of("R&D"), alice.get("department"));
        // alice is not in the admins group, so ATTR_IS_ADMIN is "false"; a timestamp attribute is
        // added on creation.
        assertEquals(Optional.of("false"), alice.get("ATTR_IS_ADMIN"));
        assertTrue(alice.containsKey("ATLAS_USER_TIMESTAMP"));
        // Exactly one creation event is published, for alice.
        assertEquals(List.of("alice"), listener.names);
    }

    @Test
    void createWithoutNameOrOfExistingUserFails() {
        host.create(user(internal, "alice"));

        // Without ATTR_NAME the create fails validation; creating alice again is NOT_UNIQUE with
        // operation FAILED.
        final AtlasUserResult noName = host.userAdapter.create(
                user(internal, "nobody").without("ATTR_NAME").findBy("ATTR_EMAIL", "nobody@example.test").build());
        final AtlasUserResult duplicate = host.userAdapter.create(user(internal, "alice").build());

        assertEquals(ErrorType.VALIDATION_FAILED, noName.getErrorType());
        assertEquals(ErrorType.NOT_UNIQUE, duplicate.getErrorType());
        assertEquals(Operation.FAILED, duplicate.getOperation());
        // A result survives a JSON round trip with its error type, message and creation nano time
        // intact.
        final AtlasUserResult readBack = AtlasUserResult.fromJson(JSONUtil.asJson(noName));
        assertEquals(ErrorType.VALIDATION_FAILED, readBack.getErrorType());
        assertEquals(noName.getExceptionInfo().get().getMessage(), readBack.getExceptionInfo().get().getMessage());
        assertEquals(noName.getExceptionInfo().get().getCreationNanoTime(), readBack.getExceptionInfo().get().getCreationNanoTime());
    }

    @Test
    void readsByNameEmailExternalIdAndOtherAttributes() {
        final AtlasUser alice = host.create(user(internal, "alice").with("employeeNumber", "42"));
        // The ATTR_ID reference value is the id the adapter assigned, used below to read alice
        // back.
        final String externalId = alice.getReference().getFindByAttributeValue();

        assertEquals("alice", read("ATTR_NAME", "alice", internal).getResultingUser().get().getName());
        assertEquals("alice", read("ATTR_EMAIL", "alice@example.test", internal).getResultingUser().get().getName());
        assertEquals("alice", read("ATTR_ID", externalId, internal).getResultingUser().get().getName());
        assertEquals("alice", read("employeeNumber", "42", internal).getResultingUser().get().getName());
        assertEquals("alice", read("ATTR_NAME", "alice", AtlasUserKeys.ANY_DIRECTORY).getResultingUser().get().getName());
        assertTrue(read("ATTR_NAME", "bob", internal).isNotFound());
        // An attribute not searchable here gives INVALID_SEARCH_ATTRIBUTE, ATTR_USER_KEY gives
        // OPERATION_FAILED, and unknown directory 99 gives DIRECTORY_NOT_FOUND.
        assertEquals(ErrorType.INVALID_SEARCH_ATTRIBUTE, read("JIRA.PROP.x", "1", internal).getErrorType());
        assertEquals(ErrorType.OPERATION_FAILED, read("ATTR_USER_KEY", "alice", internal).getErrorType());
        assertEquals(ErrorType.DIRECTORY_NOT_FOUND, read("ATTR_NAME", "alice", 99).getErrorType());
    }

    @Test
    void readsANonUniqueAttributeInAnyDirectoryOnlyFromTheSingleActiveUser() throws Exception {
        final long other = host.addAtlasUserDirectory("Other", false);
        host.create(user(internal, "alice").with("team", "blue"));
        host.create(user(other, "bob").with("team", "blue"));

        // Two active users share team blue across directories, so the lookup is NOT_UNIQUE; once
        // bob is inactive, only alice is left and she is returned.
        assertEquals(ErrorType.NOT_UNIQUE, read("team", "blue", AtlasUserKeys.ANY_DIRECTORY).getErrorType());

        host.userAdapter.update(user(other, "bob").active(false).build());

        assertEquals("alice", read("team", "blue", AtlasUserKeys.ANY_DIRECTORY).getResultingUser().get().getName());
    }

    @Test
    void buildsAnIndexAndReadsThroughIt() throws Exception {
        host.create(user(internal, "alice").with("employeeNumber", "42"));
        host.create(user(internal, "bob").with("employeeNumber", "43"));

        final AttributeIndex index = host.userAdapter.buildIndex(internal, "employeeNumber", new SimpleAtlasUserStatusObject());
        final AtlasUserResult result = host.userAdapter.readFirstUniqueUser(
                AtlasUserReference.create("employeeNumber", "43", internal), index, null);

        // The index maps each of the 2 employeeNumber values to its user; 44 is absent and reports
        // not found.
        assertEquals(2, index.getIndexMap().size());
        assertEquals("bob", result.getResultingUser().get().getName());
        assertTrue(host.userAdapter.readFirstUniqueUser(AtlasUserReference.create("employeeNumber", "44", internal), index, null).isNotFound());
        // Indexing ATTR_EMAIL gives null instead of an index.
        assertNull(host.userAdapter.buildIndex(internal, "ATTR_EMAIL", new SimpleAtlasUserStatusObject()));
    }

    @Test
    void indexRefusesDuplicateValuesAndApplicationAttributes() {
        host.create(user(internal, "alice").with("employeeNumber", "42"));
        host.create(user(internal, "bob").with("employeeNumber", "42"));

        // Two users sharing 42 make building the index throw, and the exception carries the value.
        final AttributeNotUniqueException duplicate = assertThrows(AttributeNotUniqueException.class,
                () -> host.userAdapter.buildIndex(internal, "employeeNumber", new SimpleAtlasUserStatusObject()));
        assertEquals("42", duplicate.getAttributeValue());
        // An application-specific attribute cannot be indexed.
        assertThrows(AttributeNotSearchableException.class,
                () -> host.userAdapter.buildIndex(internal, "CONFLUENCE.UD.phone", new SimpleAtlasUserStatusObject()));
    }

    @Test
    void updatesNameEmailActiveGroupsAndAttributes() {
        host.create(user(internal, "alice", "devs", "ops", "keep-me").with("room", "1").with("phone", "123"));

        // Groups worked through: alice has devs, ops, keep-me; the request lists devs, testers,
        // and the keep pattern keep-.* saves keep-me, so ops alone is dropped. phone, given no
        // values, is removed.
        final AtlasUserResult result = host.userAdapter.update(AtlasUser.builder().findBy("ATTR_NAME", "alice").in(internal)
                .with("ATTR_NEW_NAME", "alicia")
                .with("ATTR_EMAIL", "alicia@example.test")
                .active(false)
                .with("ATTR_GROUPS", "devs", "testers")
                .with("ATTR_GROUPS_TO_KEEP", "keep-.*")
                .with("room", "2")
                .with("phone")
                .build());

        assertEquals(Operation.UPDATED, result.getOperation());
        final AtlasUser alicia = read("ATTR_NAME", "alicia", internal).getResultingUser().get();
        assertEquals(Optional.of("alicia@example.test"), alicia.get("ATTR_EMAIL"));
        assertFalse(alicia.isActive());
        assertEquals(Set.of("devs", "testers", "keep-me"), alicia.getAttributeValues("ATTR_GROUPS"));
        assertEquals(Optional.of("2"), alicia.get("room"));
        assertFalse(alicia.containsKey("phone"));
        assertTrue(read("ATTR_NAME", "alice", internal).isNotFound());
        // The group change appears in the result's diff as an updateSet operation.
        assertTrue(result.getDiff().get().toString().contains("updateSet"));
    }

    @Test
    void keepsAllGroupsWhenAskedAndLeavesAnUnchangedUserUnmodified() {
        host.create(user(internal, "alice", "devs"));

        // ATTR_IS_KEEP_GROUPS "true" adds ops without dropping devs.
        final AtlasUserResult keep = host.userAdapter.update(user(internal, "alice", "ops").with("ATTR_IS_KEEP_GROUPS", "true").build());
        // With the same attributes and no groups given, nothing changes and the result is
        // NOT_MODIFIED.
        final AtlasUserResult unchanged = host.userAdapter.update(user(internal, "alice").without("ATTR_GROUPS").build());

        assertEquals(Set.of("devs", "ops"), keep.getResultingUser().get().getAttributeValues("ATTR_GROUPS"));
        assertEquals(Operation.NOT_MODIFIED, unchanged.getOperation());
    }

    @Test
    void renameIsRefusedWhenALowerDirectoryHasTheNewName() throws Exception {
        final long lower = host.addAtlasUserDirectory("Lower", false);
        host.create(user(internal, "alice"));
        host.create(user(lower, "alicia"));

        final AtlasUserResult result = host.userAdapter.update(
                AtlasUser.builder().findBy("ATTR_NAME", "alice").in(internal).with("ATTR_NEW_NAME", "alicia").build());

        // The rename fails validation because Lower already has alicia, and alice keeps her name.
        assertEquals(ErrorType.VALIDATION_FAILED, result.getErrorType());
        assertEquals("alice", read("ATTR_NAME", "alice", internal).getResultingUser().get().getName());
    }

    @Test
    void deletesUser() {
        host.create(user(internal, "alice"));
        host.create(user(internal, "bob"));

        assertEquals(Operation.DELETED, host.userAdapter.delete(AtlasUserReference.byUsername("alice", internal)).getOperation());
        assertTrue(read("ATTR_NAME", "alice", internal).isNotFound());
        // A second delete reports not found; deleting bob in ANY_DIRECTORY finds him in Internal.
        assertTrue(host.userAdapter.delete(AtlasUserReference.byUsername("alice", internal)).isNotFound());
        assertEquals(Operation.DELETED, host.userAdapter.delete(AtlasUserReference.byUsername("bob", AtlasUserKeys.ANY_DIRECTORY)).getOperation());
        assertTrue(read("ATTR_NAME", "bob", internal).isNotFound());
    }

    @Test
    void passwordTheDirectoryRefusesFailsTheUpdate() throws Exception {
        host.create(user(internal, "alice"));
        // Stores a copy of the internal directory that forbids UPDATE_USER, so a password change
        // is refused by the directory and reported as OPERATION_FAILED.
        final DirectoryImpl noUpdates = new DirectoryImpl(host.crowd.findDirectoryById(internal));
        noUpdates.setAllowedOperations(EnumSet.complementOf(EnumSet.of(OperationType.UPDATE_USER)));
        host.crowd.getCrowdDirectoryService().updateDirectory(noUpdates);

        final AtlasUserResult result = host.userAdapter.update(user(internal, "alice").with("ATTR_PASSWORD", "secret").build());

        assertEquals(Operation.FAILED, result.getOperation());
        assertEquals(ErrorType.OPERATION_FAILED, result.getErrorType());
    }

    @Test
    void simulationLeavesTheStoreUntouched() {
        host.create(user(internal, "alice", "devs"));

        // With simulate true each call reports the operation and the user it would produce, here
        // groups {ops} and the new email, while the reads below show the store is unchanged.
        final AtlasUserResult create = host.userAdapter.create(user(internal, "bob", "devs").build(), true);
        final AtlasUserResult update = host.userAdapter.update(user(internal, "alice", "ops").with("ATTR_EMAIL", "new@example.test").build(), true);
        final AtlasUserResult delete = host.userAdapter.delete(AtlasUserReference.byUsername("alice", internal), true);

        assertEquals(Operation.ADDED, create.getOperation());
        assertTrue(create.isSimulated());
        assertEquals(Operation.UPDATED, update.getOperation());
        assertEquals(Set.of("ops"), update.getResultingUser().get().getAttributeValues("ATTR_GROUPS"));
        assertEquals(Optional.of("new@example.test"), update.getResultingUser().get().get("ATTR_EMAIL"));
        assertEquals(Operation.DELETED, delete.getOperation());
        assertTrue(read("ATTR_NAME", "bob", internal).isNotFound());
        final AtlasUser alice = read("ATTR_NAME", "alice", internal).getResultingUser().get();
        assertEquals(Optional.of("alice@example.test"), alice.get("ATTR_EMAIL"));
        assertEquals(Set.of("devs"), alice.getAttributeValues("ATTR_GROUPS"));
    }

    @Test
    void createOrUpdateCopiesAndMovesUsersFromOtherDirectories() throws Exception {
        final long target = host.addAtlasUserDirectory("Target", false);
        host.create(user(internal, "alice", "devs", "ops").with("room", "1"));
        host.create(user(internal, "bob"));

        // COPY: alice is created in Target with testers plus devs, which is kept from her source
        // groups, while ops, not kept, is dropped; room comes from the source, which still holds
        // alice.
        final AtlasUserResult copy = host.userAdapter.createOrUpdate(AtlasUser.builder().findBy("ATTR_NAME", "alice").in(target)
                .with("ATTR_NAME", "alice").with("ATTR_GROUPS", "testers").with("ATTR_GROUPS_TO_KEEP", "devs").build(), CopyBehaviour.COPY);
        // MOVE creates bob in Target and deletes him in Internal; the next call finds him in
        // Target and updates him.
        final AtlasUserResult move = host.userAdapter.createOrUpdate(
                AtlasUser.builder().findBy("ATTR_NAME", "bob").in(target).with("ATTR_NAME", "bob").build(), CopyBehaviour.MOVE);
        final AtlasUserResult update = host.userAdapter.createOrUpdate(
                AtlasUser.builder().findBy("ATTR_NAME", "bob").in(target).with("room", "3").build(), CopyBehaviour.MOVE);

        assertEquals(Operation.ADDED, copy.getOperation());
        final AtlasUser copied = read("ATTR_NAME", "alice", target).getResultingUser().get();
        assertEquals(Set.of("devs", "testers"), copied.getAttributeValues("ATTR_GROUPS"));
        assertEquals(Optional.of("1"), copied.get("room"));
        assertTrue(read("ATTR_NAME", "alice", internal).isSuccess());
        assertEquals(Operation.ADDED, move.getOperation());
        assertEquals(Operation.DELETED, move.getRemoveInOtherResult().get().getOperation());
        assertTrue(read("ATTR_NAME", "bob", internal).isNotFound());
        assertEquals(Operation.UPDATED, update.getOperation());
    }

    @Test
    void appliesAFunctionToAllUsersInBatches() throws Exception {
        for (String name : List.of("a", "b", "c", "d", "e")) {
            host.create(user(internal, name));
        }
        final List<String> seen = new ArrayList<>();
        final SimpleAtlasUserStatusObject status = new SimpleAtlasUserStatusObject();

        // The function deletes each user it is handed, passing on the simulate flag it receives;
        // all five users are still visited in name order, and the final read shows the deletes are
        // real.
        host.userAdapter.applyToAll(internal, (user, statusObject, simulate) -> {
            seen.add(user.getName());
            final AtlasUserResult result = host.userAdapter.delete(user.getReference(), simulate);
            statusObject.add(result);
            return Optional.of(result);
        }, status, 2, null, false);

        assertEquals(List.of("a", "b", "c", "d", "e"), seen);
        assertEquals(5, status.getDeletedCount());
        assertTrue(read("ATTR_NAME", "e", internal).isNotFound());
    }
}
