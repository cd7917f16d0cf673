/*
 * Checks user search against two directories: filters, directory modes, sorting, paging and
 * cancellation. A fresh host per test holds four users in the internal directory and two in a
 * second one, with one name, anna, present in both. Each query sorts by name, and results are
 * compared as "name@directoryId" strings so that the order and the source directory both count.
 */
package de.priritor.atlasuser.impl.user;

import static de.priritor.atlasuser.impl.user.AtlasUserTestHost.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleCancelHandle;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserSearcherTest {

    /**
     * JUnit Jupiter creates a new test instance per test method by default, so every test gets its
     * own host and data.
     */
    private final AtlasUserTestHost host = new AtlasUserTestHost();
    private final long internal = host.internalDirectoryId;
    /**
     * Assigned in the BeforeEach method because the directory is created there, not at field
     * initialization.
     */
    private long second;

    @BeforeEach
    void users() throws Exception {
        second = host.addAtlasUserDirectory("Second", false);
        // Only anna (1000) and bert (3000) carry lastAuthenticated; carl is the one inactive user;
        // devs holds anna and bert, software-users holds anna and dora.
        host.create(user(internal, "anna", "devs", "software-users").with("lastAuthenticated", "1000"));
        host.create(user(internal, "bert", "devs", "ops").with("team", "blue").with("lastAuthenticated", "3000"));
        host.create(user(internal, "carl").active(false).with("team", "red"));
        host.create(user(internal, "dora", "software-users"));
        host.create(user(second, "anna"));
        host.create(user(second, "emil"));
    }

    /**
     * A new cancel handle per call keeps one search's cancellation from affecting another.
     */
    private List<String> search(SearchFilter filter) throws Exception {
        return names(host.userAdapter.search(filter, SortBy.name(), new SimpleCancelHandle()));
    }

    private static List<String> names(Iterable<Optional<AtlasUser>> users) {
        final List<String> names = new java.util.ArrayList<>();
        // Optional.get throws NoSuchElementException if any result is empty, so the search must
        // resolve every entry.
        users.forEach(user -> names.add(user.get().getName() + "@" + user.get().getReference().getDirectoryId()));
        return names;
    }

    private List<String> in(long directoryId, String... names) {
        // Keeps the argument order, so callers list expected names in the order the search should
        // return them.
        return java.util.Arrays.stream(names).map(name -> name + "@" + directoryId).collect(Collectors.toList());
    }

    private static AttributeFilter attributeEquals(String name, String value) {
        // Declares the single attribute it needs and matches when that attribute's value set
        // contains the value; a missing attribute becomes an empty set and never matches.
        return new AttributeFilter() {
            @Override
            public Collection<String> getAttributeNames() {
                return Collections.singleton(name);
            }

            @Override
            public boolean test(Map<String, Set<String>> attributes) {
                return attributes.getOrDefault(name, Collections.emptySet()).contains(value);
            }
        };
    }

    @Test
    void filtersByBaseAttributesActivityGroupsAttributesAndNames() throws Exception {
        assertEquals(in(internal, "bert"), search(SearchFilter.builder().directoryId(internal).baseAttributesContain("User b").build()));
        assertEquals(in(internal, "carl"), search(SearchFilter.builder().directoryId(internal).activityState(false).build()));
        // devs gives anna and bert, and excluding ops removes bert, leaving anna.
        assertEquals(in(internal, "anna"), search(SearchFilter.builder().directoryId(internal).inGroups("devs").notInGroups("ops").build()));
        assertEquals(in(internal, "bert"), search(SearchFilter.builder().directoryId(internal).attributeFilters(attributeEquals("team", "blue")).build()));
        // The include list gives anna, bert and carl; excluding carl leaves anna and bert.
        assertEquals(in(internal, "anna", "bert"), search(SearchFilter.builder().directoryId(internal)
                .includedUsernames("anna", "bert", "carl").excludedUsernames("carl").build()));
        assertEquals(in(internal, "anna", "bert"), search(SearchFilter.builder().directoryId(internal)
                .inGroups("devs").searchByGroupMemberships(true).build()));
    }

    @Test
    void filtersByLastKnownActivity() throws Exception {
        // With the cut-off at 2000, anna (1000) is before it and bert (3000) is on or after it;
        // carl and dora have no value, so only the presence filter set to false finds them.
        assertEquals(in(internal, "anna"), search(SearchFilter.builder().directoryId(internal).lastKnownActivityBefore(2000L).build()));
        assertEquals(in(internal, "bert"), search(SearchFilter.builder().directoryId(internal).lastKnownActivityOnOrAfter(2000L).build()));
        assertEquals(in(internal, "carl", "dora"), search(SearchFilter.builder().directoryId(internal).lastKnownActivityPresent(false).build()));
    }

    @Test
    void filtersByApplicationAccess() throws Exception {
        // The expected users are exactly the two in software-users; NO_APPLICATION yields the
        // other two.
        assertEquals(in(internal, "anna", "dora"), search(SearchFilter.builder().directoryId(internal).applicationAccess("software").build()));
        assertEquals(in(internal, "bert", "carl"), search(SearchFilter.builder().directoryId(internal).applicationAccess("NO_APPLICATION").build()));
        // Combining ANY_APPLICATION with a specific key is rejected when the search runs, not when
        // the filter is built.
        assertThrows(InvalidSearchFilterException.class,
                () -> search(SearchFilter.builder().directoryId(internal).applicationAccess("ANY_APPLICATION", "software").build()));
    }

    @Test
    void searchesTheDirectoriesByMode() throws Exception {
        assertEquals(in(second, "anna", "emil"), search(SearchFilter.builder().directoryId(second).build()));
        // With ANY_DIRECTORY each name appears once: the internal anna is kept and the second
        // directory contributes only emil.
        assertEquals(List.of("anna@" + internal, "bert@" + internal, "carl@" + internal, "dora@" + internal, "emil@" + second),
                search(SearchFilter.builder().directoryId(AtlasUserKeys.ANY_DIRECTORY).build()));
        // ALL_DIRECTORIES keeps both annas, ordered with the internal one first.
        assertEquals(List.of("anna@" + internal, "anna@" + second, "bert@" + internal, "carl@" + internal, "dora@" + internal,
                "emil@" + second), search(SearchFilter.builder().directoryId(AtlasUserKeys.ALL_DIRECTORIES).build()));
        // A filter with no directory gives the same result as ANY_DIRECTORY.
        assertEquals(List.of("anna@" + internal, "bert@" + internal, "carl@" + internal, "dora@" + internal, "emil@" + second),
                search(SearchFilter.builder().build()));
    }

    @Test
    void sortsAndPages() throws Exception {
        final UserSearchResult descending = host.userAdapter.search(SearchFilter.builder().directoryId(internal).build(),
                SortBy.name(false), new SimpleCancelHandle());

        assertEquals(in(internal, "dora", "carl", "bert", "anna"), names(descending));
        // On the descending list dora, carl, bert, anna, retrievePage(1, 2) starts at index 1 and
        // returns carl and bert; starting at index 3 returns only anna because the list ends
        // there.
        assertEquals(in(internal, "carl", "bert"), names(descending.retrievePage(1, 2)));
        assertEquals(in(internal, "anna"), names(descending.retrievePage(3, 2)));
        // size counts the whole result, not the last page retrieved.
        assertEquals(4, descending.size());
    }

    @Test
    void cancelledSearchReturnsACancelledResult() throws Exception {
        // The handle reports cancellation from the start, so no user should be gathered.
        final CancelHandle cancelHandle = () -> true;

        final UserSearchResult result = host.userAdapter.search(SearchFilter.builder().directoryId(internal).build(), SortBy.name(), cancelHandle);

        assertTrue(result.isCancelled());
        assertEquals(0, result.size());
    }
}
