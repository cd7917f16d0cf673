/*
 * Checks CrowdApiAtlasGroupAdapter as AtlasUserTestHost wires it: each operation returns an
 * AtlasGroupResult whose Operation or ErrorType tells the outcome, including failures that come
 * back without an exception. The tests cover create, read, update and delete, user membership,
 * nesting between groups, and paged, attribute-filtered search. Each test gets a fresh host, and
 * group() builds references into its internal directory.
 */
package de.priritor.atlasuser.impl.group;

import static de.priritor.atlasuser.impl.user.AtlasUserTestHost.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.model.directory.DirectoryImpl;

import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.group.AtlasGroupResult.ErrorType;
import de.priritor.atlasuser.api.group.AtlasGroupResult.Operation;
import de.priritor.atlasuser.api.group.GroupSearchResult;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.impl.user.AtlasUserTestHost;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CrowdApiAtlasGroupAdapterTest {

    private final AtlasUserTestHost host = new AtlasUserTestHost();
    private final AtlasGroupAdapter groups = host.groupAdapter;
    private final long internal = host.internalDirectoryId;

    private AtlasGroupReference group(String name) {
        return AtlasGroupReference.create(name, internal);
    }

    /**
     * Keeps result order, so the assertions also check the order the adapter returns.
     */
    private static List<String> names(GroupSearchResult result) {
        return result.getGroups().stream().map(group -> group.getReference().getGroupName()).collect(Collectors.toList());
    }

    @Test
    void createsReadsUpdatesAndDeletesGroups() throws Exception {
        final AtlasGroupResult created = groups.create(AtlasGroup.builder().groupName("devs").in(internal).with("costCenter", "7").build());
        // A second create with the same name comes back as NOT_UNIQUE rather than throwing.
        final AtlasGroupResult duplicate = groups.create(AtlasGroup.builder().groupName("devs").in(internal).build());
        // The update replaces costCenter's values, 7 becoming 8, and adds owner.
        final AtlasGroupResult updated = groups.update(AtlasGroup.builder().groupName("devs").in(internal)
                .with("costCenter", "8").with("owner", "anna").build());

        assertEquals(Optional.of(Operation.ADDED), created.getOperation());
        assertEquals(Set.of("7"), created.getResultingGroup().get().getAttributes().get("costCenter"));
        assertEquals(Optional.of(ErrorType.NOT_UNIQUE), duplicate.getErrorType());
        assertEquals(Optional.of(Operation.UPDATED), updated.getOperation());
        assertEquals(Set.of("8"), groups.read(group("devs")).getResultingGroup().get().getAttributes().get("costCenter"));
        assertEquals(Set.of("anna"), updated.getResultingGroup().get().getAttributes().get("owner"));

        // An attribute given an empty set of values is removed from the group.
        groups.update(AtlasGroup.builder().groupName("devs").in(internal).with("owner", Collections.emptySet()).build());
        assertFalse(groups.read(group("devs")).getResultingGroup().get().getAttributeKeys().contains("owner"));

        assertEquals(Optional.of(Operation.DELETED), groups.delete(group("devs")).getOperation());
        assertEquals(Optional.of(ErrorType.NOT_FOUND), groups.read(group("devs")).getErrorType());
        assertFalse(groups.groupExists(group("devs")));
        // Deleting a group that is gone reports NOT_FOUND.
        assertEquals(Optional.of(ErrorType.NOT_FOUND), groups.delete(group("devs")).getErrorType());

        groups.create(AtlasGroup.builder().groupName("ops").in(internal).build());
        // Copies the internal directory with every operation allowed except DELETE_GROUP and
        // stores it, so the adapter's delete is refused by the directory and reported as
        // OPERATION_FAILED.
        final DirectoryImpl noDeletes = new DirectoryImpl(host.crowd.findDirectoryById(internal));
        noDeletes.setAllowedOperations(EnumSet.complementOf(EnumSet.of(OperationType.DELETE_GROUP)));
        host.crowd.getCrowdDirectoryService().updateDirectory(noDeletes);
        assertEquals(Optional.of(ErrorType.OPERATION_FAILED), groups.delete(group("ops")).getErrorType());
    }

    @Test
    void addsAndRemovesMembers() throws Exception {
        host.create(user(internal, "anna"));
        groups.create(AtlasGroup.builder().groupName("devs").in(internal).build());
        final AtlasUserReference anna = AtlasUserReference.byUsername("anna", internal);

        assertEquals(Optional.of(Operation.MEMBER_ADDED), groups.addUserToGroup(anna, group("devs")).getOperation());
        // Adding an existing member again reports NOT_MODIFIED; removing a non-member does the
        // same.
        assertEquals(Optional.of(Operation.NOT_MODIFIED), groups.addUserToGroup(anna, group("devs")).getOperation());
        // Membership is found for anna through her email, not only her username.
        assertTrue(groups.isUserInGroup(AtlasUserReference.create("ATTR_EMAIL", "anna@example.test", internal), group("devs")));
        assertEquals(1, groups.getDirectMemberships(group("devs")).size());
        assertEquals(Optional.of(Operation.MEMBER_REMOVED), groups.removeUserFromGroup(anna, group("devs")).getOperation());
        assertEquals(Optional.of(Operation.NOT_MODIFIED), groups.removeUserFromGroup(anna, group("devs")).getOperation());
        // A user that does not exist reports NOT_FOUND.
        assertEquals(Optional.of(ErrorType.NOT_FOUND),
                groups.addUserToGroup(AtlasUserReference.byUsername("nobody", internal), group("devs")).getErrorType());
    }

    @Test
    void nestsGroupsOnlyWhereTheDirectoryAllowsIt() throws Exception {
        // The second directory allows nested groups; both directories then get groups with the
        // same two names.
        final long nested = host.addAtlasUserDirectory("Nested", true);
        for (long directoryId : new long[] {internal, nested}) {
            groups.create(AtlasGroup.builder().groupName("staff").in(directoryId).build());
            groups.create(AtlasGroup.builder().groupName("devs").in(directoryId).build());
        }
        final AtlasGroupReference staff = AtlasGroupReference.create("staff", nested);
        final AtlasGroupReference devs = AtlasGroupReference.create("devs", nested);

        // Nesting in the internal directory is expected to fail, while the same names in the
        // nested directory succeed.
        assertEquals(Optional.of(ErrorType.OPERATION_FAILED), groups.addGroupToGroup(group("devs"), group("staff")).getErrorType());
        assertEquals(Optional.of(Operation.MEMBER_ADDED), groups.addGroupToGroup(devs, staff).getOperation());
        assertEquals(List.of("devs"), names(groups.getSubGroupsOf(staff)));
        assertEquals(Optional.of(Operation.MEMBER_REMOVED), groups.removeGroupFromGroup(devs, staff).getOperation());
        assertTrue(groups.getSubGroupsOf(staff).getGroups().isEmpty());
    }

    @Test
    void searchesGroupsInPagesAndByAttributes() throws Exception {
        // Created in reverse order, with only b and a marked synced, so sorted output shows the
        // adapter sorts by name.
        for (String name : List.of("e", "d", "c")) {
            groups.create(AtlasGroup.builder().groupName(name).in(internal).build());
        }
        for (String name : List.of("b", "a")) {
            groups.create(AtlasGroup.builder().groupName(name).in(internal).with("synced", "true").build());
        }

        // Start 1 and limit 2 skip a and return b, c, while the total count stays 5; start -1 with
        // limit 0 returns every group.
        final GroupSearchResult page = groups.search(1, 2, internal, null, null, null);
        final GroupSearchResult all = groups.search(-1, 0, internal, null, null, null);

        assertEquals(List.of("b", "c"), names(page));
        assertEquals(5, page.getTotalGroupCount());
        assertEquals(List.of("a", "b", "c", "d", "e"), names(all));
        // The fifth argument keeps groups having all the given attribute keys, giving a, b; the
        // sixth drops groups having any of them, and since no group has owner, adding it changes
        // nothing.
        assertEquals(List.of("a", "b"), names(groups.search(0, 10, internal, null, Set.of("synced"), null)));
        assertEquals(List.of("c", "d", "e"), names(groups.search(0, 10, internal, null, null, Set.of("synced"))));
        assertEquals(List.of("c", "d", "e"), names(groups.search(0, 10, internal, null, null, Set.of("synced", "owner"))));
    }
}
