// Stand-in for the host's Crowd: one in-memory store of directories, users, groups and memberships.
package com.atlassian.crowd.stub;

import com.atlassian.crowd.directory.InternalDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Attributes;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.InvalidMembershipException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.NestedGroupsNotSupportedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.DirectoryEntity;
import com.atlassian.crowd.model.directory.DirectoryImpl;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupTemplateWithAttributes;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Serves as {@link DirectoryManager}, {@link CrowdService} and {@link DirectoryInstanceLoader};
 * {@link #getCrowdDirectoryService()} gives the {@link CrowdDirectoryService} over the same data.
 * As in Crowd, names are case-insensitive, searches return their results sorted by name, the DirectoryManager
 * checks the operations a directory allows, and the CrowdService sees the active directories in their order
 * (a user name in an earlier directory hides the same name in later ones).
 */
public class InMemoryCrowd implements DirectoryManager, CrowdService, DirectoryInstanceLoader {

    private static final String ATTRIBUTE_USE_NESTED_GROUPS = "useNestedGroups";

    private final List<DirectoryImpl> directories = new ArrayList<>();
    private final Map<Long, Entries> entriesByDirectory = new HashMap<>();
    private final CrowdDirectoryService crowdDirectoryService = new DirectoryService();
    private long nextDirectoryId = 1;

    private static final class Entries {
        private final Map<String, UserTemplateWithAttributes> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final Map<String, GroupTemplateWithAttributes> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** group name to the names of its direct user members */
        private final Map<String, Set<String>> userMembers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** group name to the names of its direct child groups */
        private final Map<String, Set<String>> groupMembers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /** Adds an active internal directory that allows every operation, as the host's own directory. */
    @Nonnull
    public Directory addInternalDirectory(final String name) {
        final DirectoryImpl directory = new DirectoryImpl();
        directory.setName(name);
        directory.setActive(true);
        directory.setType(DirectoryType.INTERNAL);
        directory.setImplementationClass(InternalDirectory.class.getName());
        directory.setAllowedOperations(EnumSet.allOf(OperationType.class));
        return crowdDirectoryService.addDirectory(directory);
    }

    @Nonnull
    public CrowdDirectoryService getCrowdDirectoryService() {
        return crowdDirectoryService;
    }

    /** Whether the user, as the CrowdService finds it, is a member of the group, directly or through nested groups. */
    public synchronized boolean isUserMemberOfGroup(final String username, final String groupName) {
        for (final Entries entries : activeEntries()) {
            if (entries.users.containsKey(username)) {
                return expand(entries, parentsOf(entries.userMembers, Collections.singleton(username)), false).contains(groupName);
            }
        }
        return false;
    }

    /** Adds the user without checking the directory's allowed operations, as a {@link RemoteDirectory} does. */
    public synchronized UserWithAttributes addUserToDirectory(final long directoryId, final UserTemplateWithAttributes user)
            throws DirectoryNotFoundException, InvalidUserException {
        final Entries entries = entries(directoryId);
        if (user.getName() == null || user.getName().trim().isEmpty()) {
            throw new InvalidUserException("A user needs a name");
        }
        if (entries.users.containsKey(user.getName())) {
            throw new InvalidUserException("User <" + user.getName() + "> exists already in directory <" + directoryId + ">");
        }
        final UserTemplateWithAttributes stored = new UserTemplateWithAttributes(user);
        stored.setDirectoryId(directoryId);
        if (stored.getExternalId() == null) {
            stored.setExternalId(UUID.randomUUID().toString());
        }
        entries.users.put(stored.getName(), stored);
        return new UserTemplateWithAttributes(stored);
    }

    // CrowdService

    @Nullable
    @Override
    public synchronized User getUser(final String name) {
        for (final Entries entries : activeEntries()) {
            final UserTemplateWithAttributes user = entries.users.get(name);
            if (user != null) {
                return new UserTemplateWithAttributes(user);
            }
        }
        return null;
    }

    @Nullable
    @Override
    public synchronized Group getGroup(final String name) {
        for (final Entries entries : activeEntries()) {
            final GroupTemplateWithAttributes group = entries.groups.get(name);
            if (group != null) {
                return new GroupTemplateWithAttributes(group);
            }
        }
        return null;
    }

    @Override
    public synchronized <T> Iterable<T> search(final Query<T> query) {
        // Only entity queries work in this stub: a MembershipQuery fails this cast with a
        // ClassCastException, unlike Crowd's CrowdService, which also answers membership queries
        // such as the members of a group.
        return search((EntityQuery<T>) query, activeEntries());
    }

    // DirectoryInstanceLoader

    @Override
    public RemoteDirectory getDirectory(final Directory directory) {
        // Every directory, whatever its type or implementation class, is loaded as an
        // InternalDirectory over this store in this stub, unlike Crowd, whose loader builds the
        // directory that its implementation class names.
        return new InternalDirectory(this, directory.getId());
    }

    // DirectoryManager

    @Override
    public synchronized Directory findDirectoryById(final long directoryId) throws DirectoryNotFoundException {
        return new DirectoryImpl(directories.get(indexOf(directoryId)));
    }

    @Override
    public synchronized List<Directory> findAllDirectories() {
        return directories.stream().map(DirectoryImpl::new).collect(Collectors.toList());
    }

    @Override
    public synchronized <T> List<T> searchUsers(final long directoryId, final EntityQuery<T> query) throws DirectoryNotFoundException {
        return search(query, Collections.singletonList(entries(directoryId)));
    }

    @Override
    public synchronized <T> List<T> searchGroups(final long directoryId, final EntityQuery<T> query) throws DirectoryNotFoundException {
        return search(query, Collections.singletonList(entries(directoryId)));
    }

    @Override
    public synchronized <T> List<T> searchDirectGroupRelationships(final long directoryId, final MembershipQuery<T> query)
            throws DirectoryNotFoundException {
        return searchRelationships(entries(directoryId), query, false);
    }

    @Override
    public synchronized <T> List<T> searchNestedGroupRelationships(final long directoryId, final MembershipQuery<T> query)
            throws DirectoryNotFoundException {
        return searchRelationships(entries(directoryId), query, true);
    }

    @Override
    public synchronized User findUserByName(final long directoryId, final String username)
            throws DirectoryNotFoundException, UserNotFoundException {
        return findUserWithAttributesByName(directoryId, username);
    }

    @Override
    public synchronized UserWithAttributes findUserWithAttributesByName(final long directoryId, final String username)
            throws DirectoryNotFoundException, UserNotFoundException {
        return new UserTemplateWithAttributes(user(entries(directoryId), username));
    }

    @Override
    public synchronized UserWithAttributes findUserWithAttributesByExternalId(final long directoryId, final String externalId)
            throws DirectoryNotFoundException, UserNotFoundException {
        for (final UserTemplateWithAttributes user : entries(directoryId).users.values()) {
            if (Objects.equals(externalId, user.getExternalId())) {
                return new UserTemplateWithAttributes(user);
            }
        }
        throw new UserNotFoundException(externalId);
    }

    @Override
    public synchronized UserWithAttributes addUser(final long directoryId, final UserTemplateWithAttributes user,
                                                   final PasswordCredential credential)
            throws InvalidUserException, DirectoryPermissionException, DirectoryNotFoundException {
        // The credential is ignored in this stub, so no password is stored, unlike Crowd, which
        // stores it with the new user.
        entries(directoryId, OperationType.CREATE_USER);
        return addUserToDirectory(directoryId, user);
    }

    @Override
    public synchronized User updateUser(final long directoryId, final UserTemplate user)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        final UserTemplateWithAttributes stored = user(entries(directoryId, OperationType.UPDATE_USER), user.getName());
        stored.setActive(user.isActive());
        stored.setEmailAddress(user.getEmailAddress());
        stored.setDisplayName(user.getDisplayName());
        stored.setFirstName(user.getFirstName());
        stored.setLastName(user.getLastName());
        return new UserTemplateWithAttributes(stored);
    }

    @Override
    public synchronized User renameUser(final long directoryId, final String oldName, final String newName)
            throws DirectoryNotFoundException, UserNotFoundException, InvalidUserException, DirectoryPermissionException {
        final Entries entries = entries(directoryId, OperationType.UPDATE_USER);
        final UserTemplateWithAttributes user = user(entries, oldName);
        if (newName == null || newName.trim().isEmpty()) {
            throw new InvalidUserException("A user needs a name");
        }
        if (!oldName.equalsIgnoreCase(newName) && entries.users.containsKey(newName)) {
            throw new InvalidUserException("User <" + newName + "> exists already in directory <" + directoryId + ">");
        }
        entries.users.remove(oldName);
        user.setName(newName);
        entries.users.put(newName, user);
        entries.userMembers.values().forEach(members -> {
            if (members.remove(oldName)) {
                members.add(newName);
            }
        });
        return new UserTemplateWithAttributes(user);
    }

    @Override
    public synchronized void storeUserAttributes(final long directoryId, final String username, final Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
        store(user(entries(directoryId, OperationType.UPDATE_USER_ATTRIBUTE), username), attributes);
    }

    @Override
    public synchronized void removeUserAttributes(final long directoryId, final String username, final String attributeName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
        user(entries(directoryId, OperationType.UPDATE_USER_ATTRIBUTE), username).removeAttribute(attributeName);
    }

    @Override
    public synchronized void updateUserCredential(final long directoryId, final String username, final PasswordCredential credential)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
        // Only the permission and the user's existence are checked here; the credential is ignored
        // in this stub, unlike Crowd, which replaces the user's password.
        user(entries(directoryId, OperationType.UPDATE_USER), username);
    }

    @Override
    public synchronized void removeUser(final long directoryId, final String username)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
        final Entries entries = entries(directoryId, OperationType.DELETE_USER);
        entries.users.remove(user(entries, username).getName());
        entries.userMembers.values().forEach(members -> members.remove(username));
    }

    @Override
    public synchronized Group findGroupByName(final long directoryId, final String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException {
        return findGroupWithAttributesByName(directoryId, groupName);
    }

    @Override
    public synchronized GroupWithAttributes findGroupWithAttributesByName(final long directoryId, final String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException {
        return new GroupTemplateWithAttributes(group(entries(directoryId), groupName));
    }

    @Override
    public synchronized Group addGroup(final long directoryId, final GroupTemplate group)
            throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException {
        final Entries entries = entries(directoryId, OperationType.CREATE_GROUP);
        if (group.getName() == null || group.getName().trim().isEmpty()) {
            throw new InvalidGroupException("A group needs a name");
        }
        if (entries.groups.containsKey(group.getName())) {
            throw new InvalidGroupException("Group <" + group.getName() + "> exists already in directory <" + directoryId + ">");
        }
        final GroupTemplateWithAttributes stored = new GroupTemplateWithAttributes(group);
        entries.groups.put(stored.getName(), stored);
        return new GroupTemplateWithAttributes(stored);
    }

    @Override
    public synchronized void storeGroupAttributes(final long directoryId, final String groupName, final Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException {
        store(group(entries(directoryId, OperationType.UPDATE_GROUP_ATTRIBUTE), groupName), attributes);
    }

    @Override
    public synchronized void removeGroupAttributes(final long directoryId, final String groupName, final String attributeName)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException {
        group(entries(directoryId, OperationType.UPDATE_GROUP_ATTRIBUTE), groupName).removeAttribute(attributeName);
    }

    @Override
    public synchronized void removeGroup(final long directoryId, final String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException {
        final Entries entries = entries(directoryId, OperationType.DELETE_GROUP);
        entries.groups.remove(group(entries, groupName).getName());
        entries.userMembers.remove(groupName);
        entries.groupMembers.remove(groupName);
        entries.groupMembers.values().forEach(children -> children.remove(groupName));
    }

    @Override
    public synchronized boolean isUserDirectGroupMember(final long directoryId, final String username, final String groupName)
            throws DirectoryNotFoundException {
        return entries(directoryId).userMembers.getOrDefault(groupName, Collections.emptySet()).contains(username);
    }

    @Override
    public synchronized void addUserToGroup(final long directoryId, final String username, final String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipAlreadyExistsException {
        final Entries entries = entries(directoryId, OperationType.UPDATE_GROUP);
        final String user = user(entries, username).getName();
        final String group = group(entries, groupName).getName();
        if (!members(entries.userMembers, group).add(user)) {
            throw new MembershipAlreadyExistsException("User <" + user + "> is a member of group <" + group + "> already");
        }
    }

    @Override
    public synchronized void removeUserFromGroup(final long directoryId, final String username, final String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipNotFoundException {
        final Entries entries = entries(directoryId, OperationType.UPDATE_GROUP);
        final String user = user(entries, username).getName();
        final String group = group(entries, groupName).getName();
        if (!members(entries.userMembers, group).remove(user)) {
            throw new MembershipNotFoundException("User <" + user + "> is no member of group <" + group + ">");
        }
    }

    @Override
    public synchronized void addGroupToGroup(final long directoryId, final String childGroup, final String parentGroup)
            throws DirectoryPermissionException, DirectoryNotFoundException, GroupNotFoundException, InvalidMembershipException,
            NestedGroupsNotSupportedException, MembershipAlreadyExistsException {
        final Entries entries = entries(directoryId, OperationType.UPDATE_GROUP);
        if (!"true".equals(directories.get(indexOf(directoryId)).getValue(ATTRIBUTE_USE_NESTED_GROUPS))) {
            throw new NestedGroupsNotSupportedException("Directory <" + directoryId + "> does not use nested groups");
        }
        final String child = group(entries, childGroup).getName();
        final String parent = group(entries, parentGroup).getName();
        if (child.equalsIgnoreCase(parent)) {
            throw new InvalidMembershipException("Group <" + child + "> cannot be a member of itself");
        }
        if (!members(entries.groupMembers, parent).add(child)) {
            throw new MembershipAlreadyExistsException("Group <" + child + "> is a member of group <" + parent + "> already");
        }
    }

    @Override
    public synchronized void removeGroupFromGroup(final long directoryId, final String childGroup, final String parentGroup)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException, InvalidMembershipException,
            MembershipNotFoundException {
        final Entries entries = entries(directoryId, OperationType.UPDATE_GROUP);
        final String child = group(entries, childGroup).getName();
        final String parent = group(entries, parentGroup).getName();
        if (child.equalsIgnoreCase(parent)) {
            throw new InvalidMembershipException("Group <" + child + "> cannot be a member of itself");
        }
        if (!members(entries.groupMembers, parent).remove(child)) {
            throw new MembershipNotFoundException("Group <" + child + "> is no member of group <" + parent + ">");
        }
    }

    // the data

    private int indexOf(final long directoryId) throws DirectoryNotFoundException {
        for (int i = 0; i < directories.size(); i++) {
            if (directories.get(i).getId() == directoryId) {
                return i;
            }
        }
        throw new DirectoryNotFoundException(directoryId);
    }

    private Entries entries(final long directoryId) throws DirectoryNotFoundException {
        final Entries entries = entriesByDirectory.get(directoryId);
        if (entries == null) {
            throw new DirectoryNotFoundException(directoryId);
        }
        return entries;
    }

    private Entries entries(final long directoryId, final OperationType operation)
            throws DirectoryNotFoundException, DirectoryPermissionException {
        final Entries entries = entries(directoryId);
        if (!directories.get(indexOf(directoryId)).getAllowedOperations().contains(operation)) {
            throw new DirectoryPermissionException("Directory <" + directoryId + "> does not allow " + operation);
        }
        return entries;
    }

    private List<Entries> activeEntries() {
        return directories.stream()
                .filter(Directory::isActive)
                .map(directory -> entriesByDirectory.get(directory.getId()))
                .collect(Collectors.toList());
    }

    private static UserTemplateWithAttributes user(final Entries entries, final String username) throws UserNotFoundException {
        final UserTemplateWithAttributes user = username == null ? null : entries.users.get(username);
        if (user == null) {
            throw new UserNotFoundException(username);
        }
        return user;
    }

    private static GroupTemplateWithAttributes group(final Entries entries, final String groupName) throws GroupNotFoundException {
        final GroupTemplateWithAttributes group = groupName == null ? null : entries.groups.get(groupName);
        if (group == null) {
            throw new GroupNotFoundException(groupName);
        }
        return group;
    }

    /** Sets the attributes that have values and removes those without. */
    private static void store(final MapAttributes entity, final Map<String, Set<String>> attributes) {
        attributes.forEach((key, values) -> {
            if (values == null || values.isEmpty()) {
                entity.removeAttribute(key);
            } else {
                entity.setAttribute(key, values);
            }
        });
    }

    private static Set<String> members(final Map<String, Set<String>> memberships, final String groupName) {
        return memberships.computeIfAbsent(groupName, key -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
    }

    // searching

    private static <T> List<T> search(final EntityQuery<T> query, final List<Entries> sources) {
        final Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, DirectoryEntity> found = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (final Entries entries : sources) {
            final Collection<? extends DirectoryEntity> candidates =
                    query.getEntityDescriptor() == EntityDescriptor.GROUP ? entries.groups.values() : entries.users.values();
            for (final DirectoryEntity entity : candidates) {
                if (seen.add(entity.getName()) && matches(query.getSearchRestriction(), entity)) {
                    found.put(entity.getName(), entity);
                }
            }
        }
        return page(found.values(), query);
    }

    private static boolean matches(@Nullable final SearchRestriction restriction, final DirectoryEntity entity) {
        if (restriction == null) {
            return true;
        }
        if (restriction instanceof BooleanRestriction) {
            final BooleanRestriction combined = (BooleanRestriction) restriction;
            return combined.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND
                    ? combined.getRestrictions().stream().allMatch(part -> matches(part, entity))
                    : combined.getRestrictions().stream().anyMatch(part -> matches(part, entity));
        }
        final TermRestriction<?> term = (TermRestriction<?>) restriction;
        final String wanted = String.valueOf(term.getValue()).toLowerCase(Locale.ROOT);
        return valuesOf(entity, term.getProperty().getPropertyName()).stream()
                .filter(Objects::nonNull)
                .map(value -> value.toLowerCase(Locale.ROOT))
                .anyMatch(value -> term.getMatchMode() == MatchMode.CONTAINS ? value.contains(wanted) : value.equals(wanted));
    }

    /** The values of a user's or group's field, or of its attribute of that name. */
    private static Collection<String> valuesOf(final DirectoryEntity entity, final String property) {
        if (UserTermKeys.USERNAME.getPropertyName().equals(property)) {
            return Collections.singleton(entity.getName());
        }
        if (entity instanceof User) {
            final User user = (User) entity;
            if (UserTermKeys.EMAIL.getPropertyName().equals(property)) {
                return Collections.singleton(user.getEmailAddress());
            } else if (UserTermKeys.DISPLAY_NAME.getPropertyName().equals(property)) {
                return Collections.singleton(user.getDisplayName());
            } else if (UserTermKeys.ACTIVE.getPropertyName().equals(property)) {
                return Collections.singleton(String.valueOf(user.isActive()));
            }
        }
        final Set<String> values = ((Attributes) entity).getValues(property);
        return values == null ? Collections.emptySet() : values;
    }

    private static <T> List<T> searchRelationships(final Entries entries, final MembershipQuery<T> query, final boolean nested) {
        final Set<String> names;
        if (query.isFindChildren()) {
            final Set<String> groups = nested ? expand(entries, query.getEntityNamesToMatch(), true) : query.getEntityNamesToMatch();
            final Map<String, Set<String>> memberships =
                    query.getEntityToReturn() == EntityDescriptor.USER ? entries.userMembers : entries.groupMembers;
            names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            groups.forEach(group -> names.addAll(memberships.getOrDefault(group, Collections.emptySet())));
        } else {
            final Map<String, Set<String>> memberships =
                    query.getEntityToMatch() == EntityDescriptor.USER ? entries.userMembers : entries.groupMembers;
            final Set<String> parents = parentsOf(memberships, query.getEntityNamesToMatch());
            names = nested ? expand(entries, parents, false) : parents;
        }
        final Map<String, ? extends DirectoryEntity> pool =
                query.getEntityToReturn() == EntityDescriptor.USER ? entries.users : entries.groups;
        return page(names.stream().map(pool::get).collect(Collectors.toList()), query);
    }

    /** The groups that have one of the names as a direct member. */
    private static Set<String> parentsOf(final Map<String, Set<String>> memberships, final Collection<String> names) {
        return memberships.entrySet().stream()
                .filter(entry -> names.stream().anyMatch(entry.getValue()::contains))
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));
    }

    /** The groups with all their nested child groups, or with all the groups they are nested in. */
    private static Set<String> expand(final Entries entries, final Collection<String> groups, final boolean towardsChildren) {
        final Set<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final Deque<String> pending = new ArrayDeque<>(groups);
        while (!pending.isEmpty()) {
            final String group = pending.pop();
            if (result.add(group)) {
                pending.addAll(towardsChildren
                        ? entries.groupMembers.getOrDefault(group, Collections.emptySet())
                        : parentsOf(entries.groupMembers, Collections.singleton(group)));
            }
        }
        return result;
    }

    /** The page of the entities that the query asks for, as names or as copies. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> page(final Collection<? extends DirectoryEntity> entities, final Query<T> query) {
        // A maxResults of -1, Crowd's EntityQuery.ALL_RESULTS, makes Stream.limit throw
        // IllegalArgumentException in this stub, where Crowd returns every result.
        return (List<T>) entities.stream()
                .skip(query.getStartIndex())
                .limit(query.getMaxResults())
                .map(entity -> query.getReturnType() == String.class ? entity.getName() : copy(entity))
                .collect(Collectors.toList());
    }

    private static Object copy(final DirectoryEntity entity) {
        return entity instanceof UserWithAttributes
                ? new UserTemplateWithAttributes((UserWithAttributes) entity)
                : new GroupTemplateWithAttributes((Group) entity);
    }

    private class DirectoryService implements CrowdDirectoryService {

        @Override
        public List<Directory> findAllDirectories() {
            return InMemoryCrowd.this.findAllDirectories();
        }

        @Nullable
        @Override
        public Directory findDirectoryById(final long directoryId) {
            try {
                return InMemoryCrowd.this.findDirectoryById(directoryId);
            } catch (DirectoryNotFoundException e) {
                return null;
            }
        }

        @Override
        public Directory addDirectory(final Directory directory) {
            synchronized (InMemoryCrowd.this) {
                final DirectoryImpl stored = new DirectoryImpl(directory);
                stored.setId(nextDirectoryId++);
                directories.add(stored);
                entriesByDirectory.put(stored.getId(), new Entries());
                return new DirectoryImpl(stored);
            }
        }

        @Override
        public Directory updateDirectory(final Directory directory) {
            synchronized (InMemoryCrowd.this) {
                directories.set(existingIndexOf(directory.getId()), new DirectoryImpl(directory));
                return new DirectoryImpl(directory);
            }
        }

        @Override
        public void setDirectoryPosition(final long directoryId, final int position) {
            synchronized (InMemoryCrowd.this) {
                directories.add(position, directories.remove(existingIndexOf(directoryId)));
            }
        }

        @Override
        public boolean removeDirectory(final long directoryId) {
            synchronized (InMemoryCrowd.this) {
                entriesByDirectory.remove(directoryId);
                return directories.removeIf(directory -> directory.getId() == directoryId);
            }
        }

        private int existingIndexOf(final long directoryId) {
            try {
                return indexOf(directoryId);
            } catch (DirectoryNotFoundException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }
}
