/*
 * Adapts the Crowd DirectoryManager to the AtlasGroupAdapter interface, covering group reads,
 * updates, deletes and searches plus user and nested-group memberships. Crowd's checked exceptions
 * are mostly turned into AtlasGroupResult error types rather than thrown. Group creation and
 * attribute writes go to CrowdApiAtlasGroupCreator, user lookups to AtlasUserAdapter, and the
 * nested-group capability check to DirectoryAdapter. Writes first confirm the group exists through
 * findGroup, then make the DirectoryManager call, then fetch the group again so the result holds
 * what the directory now stores; delete is the exception and returns without a reloaded group. The
 * only state is the four injected collaborators, which never change after construction.
 */
package de.priritor.atlasuser.impl.group;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidMembershipException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.NestedGroupsNotSupportedException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.group.GroupSearchResult;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.commons.util.CollectionUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and published to other plugins as the AtlasGroupAdapter
 * service.
 */
@SuppressWarnings("unused")
@Component
@ExportAsService(AtlasGroupAdapter.class)
public class CrowdApiAtlasGroupAdapter implements AtlasGroupAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CrowdApiAtlasGroupAdapter.class);

    /**
     * Arrays.asList yields a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException; only the two listed attribute names are in it.
     */
    protected static final List<String> SPECIAL_ATTRIBUTES = Arrays.asList(
            "ATTR_GROUPNAME",
            "ATTR_CREATE_GROUPS_WITH_TAGS"
    );

    /**
     * All four collaborators arrive through the constructor and are final, so the adapter holds no
     * mutable state of its own.
     */
    private final CrowdApiAtlasGroupCreator crowdApiAtlasGroupCreator;
    private final AtlasUserAdapter atlasUserAdapter;
    private final DirectoryAdapter directoryAdapter;
    private final DirectoryManager directoryManager;

    @Autowired
    public CrowdApiAtlasGroupAdapter(CrowdApiAtlasGroupCreator crowdApiAtlasGroupCreator, AtlasUserAdapter atlasUserAdapter, DirectoryAdapter directoryAdapter, @ComponentImport DirectoryManager directoryManager) {
        this.crowdApiAtlasGroupCreator = crowdApiAtlasGroupCreator;
        this.atlasUserAdapter = atlasUserAdapter;
        this.directoryAdapter = directoryAdapter;
        this.directoryManager = directoryManager;
    }

    @Nonnull
    @Override
    public AtlasGroupResult read(@Nonnull AtlasGroupReference reference) {

        AtlasGroupResultBuilder resultBuilder = AtlasGroupResult.builder(reference);

        try {
            GroupWithAttributes group = directoryManager.findGroupWithAttributesByName(reference.getDirectoryId(), reference.getGroupName());

            resultBuilder.resultingGroup(buildAtlasGroup(group));
        } catch (GroupNotFoundException e) {
            resultBuilder.errorType(AtlasGroupResult.ErrorType.NOT_FOUND);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            resultBuilder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e));
        }

        return resultBuilder.build();
    }

    @Override
    @Nonnull
    public AtlasGroupResult create(@Nonnull AtlasGroup atlasGroup) {
        return crowdApiAtlasGroupCreator.create(atlasGroup);
    }

    @Override
    @Nonnull
    public AtlasGroupResult update(@Nonnull AtlasGroup atlasGroup) {

        AtlasGroupResultBuilder resultBuilder = AtlasGroupResult.builder(atlasGroup.getReference()).inputGroup(atlasGroup);

        try {
            findGroup(atlasGroup.getReference());
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            return resultBuilder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e))
                    .build();
        } catch (GroupNotFoundException e) {
            return resultBuilder
                    .errorType(AtlasGroupResult.ErrorType.NOT_FOUND)
                    .errorString(String.format("%s does not exist", atlasGroup.getReference()))
                    .build();
        }

        try {
            GroupWithAttributes initialGroup = findGroup(atlasGroup.getReference());
            resultBuilder.initialGroup(buildAtlasGroup(initialGroup));

            // The builder is reassigned because updateCrowdAttributes returns the builder that
            // later steps must use; it is given the stored group and the desired group so it can
            // compare them.
            resultBuilder = crowdApiAtlasGroupCreator.updateCrowdAttributes(initialGroup, atlasGroup, Collections.emptySet(), resultBuilder);

            // Reloading after the write makes the resulting group reflect what the directory
            // holds, not the input group.
            GroupWithAttributes reloadedGroup = findGroup(atlasGroup.getReference());
            resultBuilder.resultingGroup(buildAtlasGroup(reloadedGroup));
            resultBuilder.operation(AtlasGroupResult.Operation.UPDATED);
        } catch (DirectoryNotFoundException | OperationFailedException | GroupNotFoundException e) {
            resultBuilder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e));
        }

        return resultBuilder.build();
    }

    @Nonnull
    @Override
    public AtlasGroupResult createOrUpdate(@Nonnull AtlasGroup atlasGroup) {

        AtlasGroupResult read = read(atlasGroup.getReference());
        if (read.isSuccess() && read.getResultingGroup().isPresent()) {
            return update(atlasGroup);
        }

        return create(atlasGroup);

    }

    /**
     * Throws the raw Crowd exceptions so each caller can map them to its own error type and
     * message.
     */
    @Nonnull
    private GroupWithAttributes findGroup(AtlasGroupReference groupReference) throws DirectoryNotFoundException, OperationFailedException, GroupNotFoundException {
        return directoryManager.findGroupWithAttributesByName(groupReference.getDirectoryId(), groupReference.getGroupName());
    }

    @Nonnull
    @Override
    public AtlasGroupResult delete(@Nonnull AtlasGroupReference reference) {

        AtlasGroupResultBuilder resultBuilder = AtlasGroupResult.builder(reference);

        try {
            findGroup(reference);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            return resultBuilder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e))
                    .build();
        } catch (GroupNotFoundException e) {
            return resultBuilder
                    .errorType(AtlasGroupResult.ErrorType.NOT_FOUND)
                    .errorString(String.format("%s does not exist", reference))
                    .build();
        }

        try {
            directoryManager.removeGroup(reference.getDirectoryId(), reference.getGroupName());
            resultBuilder.operation(AtlasGroupResult.Operation.DELETED);
        } catch (GroupNotFoundException |
                DirectoryNotFoundException |
                DirectoryPermissionException |
                OperationFailedException |
                ReadOnlyGroupException e) {
            resultBuilder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e));
        }

        return resultBuilder.build();
    }

    @Override
    public boolean groupExists(AtlasGroupReference groupReference) throws AtlasUserOperationFailedException {

        try {
            findGroup(groupReference);
            return true;
        } catch (DirectoryNotFoundException | GroupNotFoundException e) {
            return false;
        } catch (OperationFailedException e) {
            throw new AtlasUserOperationFailedException(e);
        }
    }

    @Nonnull
    public static AtlasGroup buildAtlasGroup(@Nonnull GroupWithAttributes group) {
        AtlasGroupBuilder builder = AtlasGroup.builder().findBy(AtlasGroupReference.create(group.getName(), group.getDirectoryId()));

        builder.groupName(group.getName());

        for (String key : group.getKeys()) {
            Set<String> values = group.getValues(key);
            if (values != null && !values.isEmpty()) {
                builder.with(key, values);
            }
        }
        return builder.build();
    }

    @Nonnull
    @Override
    public GroupSearchResult search(int startIndex, int count, long directoryId, @Nullable SearchRestriction searchRestriction, @Nullable Set<String> requiredAttributes, @Nullable Set<String> mustNotContainAttributes) throws AtlasUserOperationFailedException {


        // A negative start index is clamped to 0, and a count of zero or less becomes a page size
        // of 1000.
        if (startIndex < 0) {
            startIndex = 0;
        }

        if (count <= 0) {
            count = 1000;
        }

        EntityQuery<String> groupQuery;
        // Without a restriction the query matches every group in the directory; either way Crowd
        // is asked for all results from index 0.
        if (searchRestriction != null) {
            groupQuery = QueryBuilder.queryFor(String.class, EntityDescriptor.group(), searchRestriction, 0, Integer.MAX_VALUE);
        } else {
            groupQuery = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                    .startingAt(0)
                    .returningAtMost(Integer.MAX_VALUE);
        }

        List<String> totalGroupsInDirectory;
        try {
            // Directory errors are not mapped into the result here but thrown as
            // AtlasUserOperationFailedException.
            totalGroupsInDirectory = directoryManager.searchGroups(directoryId, groupQuery);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new AtlasUserOperationFailedException(e);
        }

        // Names are sorted in natural String order, then each is read separately, one lookup per
        // group; any group whose read fails is dropped without an error.
        List<AtlasGroup> matchingGroups = totalGroupsInDirectory.stream().sorted()
                .map(groupName -> read(AtlasGroupReference.create(groupName, directoryId)))
                .filter(r -> r.getResultingGroup().isPresent())
                .map(r -> r.getResultingGroup().get())
                .collect(Collectors.toList());

        // A group stays only if it has every required key; because buildAtlasGroup drops empty
        // value sets, a key stored with no values counts as missing.
        if (!CollectionUtil.isNullOrEmpty(requiredAttributes)) {
            matchingGroups = matchingGroups.stream()
                    .filter(group -> group.getAttributeKeys().containsAll(requiredAttributes))
                    .collect(Collectors.toList());
        }
        // A group is removed as soon as it has any one of the excluded keys.
        if (!CollectionUtil.isNullOrEmpty(mustNotContainAttributes)) {
            matchingGroups = matchingGroups.stream()
                    .filter(group -> mustNotContainAttributes.stream().noneMatch(group.getAttributeKeys()::contains))
                    .collect(Collectors.toList());
        }

        // Paging is applied after filtering: with 25 matching groups, startIndex 20 and count 10,
        // the page holds the last 5.
        List<AtlasGroup> atlasGroups = matchingGroups.stream().skip(startIndex).limit(count).collect(Collectors.toList());

        // The reported total is the number of groups left after filtering and dropped reads, not
        // the page size; e.g. 10 names with 3 lacking a required key report 7 even on a page of 5.
        // The start index returned is the clamped one.
        return new GroupSearchResult(startIndex, totalGroupsInDirectory.size() != matchingGroups.size() ? matchingGroups.size() : totalGroupsInDirectory.size(), atlasGroups);
    }

    @Nonnull
    @Override
    public UserSearchResult getDirectMemberships(@Nonnull AtlasGroupReference groupReference) throws AtlasUserOperationFailedException, de.priritor.atlasuser.api.exception.DirectoryNotFoundException, InvalidSearchFilterException {
        // Builds a user filter for the group's name within the group's directory and lets the user
        // adapter run the search sorted by name. Its exceptions pass straight to the caller.
        SearchFilter searchFilter = SearchFilter.builder().inGroups(groupReference.getGroupName()).directoryId(groupReference.getDirectoryId()).build();
        // A fresh SimpleCancelHandle is created per call, so no outside caller holds it to cancel
        // the search.
        return atlasUserAdapter.search(searchFilter, SortBy.name(), new SimpleCancelHandle());
    }

    @Override
    public boolean isUserInGroup(@Nonnull AtlasUserReference userReference, @Nonnull AtlasGroupReference groupReference) {

        String username;

        // When the reference already searches by ATTR_NAME its value is used as the username
        // without any lookup; other references are resolved through readFirstUniqueUser.
        if ("ATTR_NAME".equals(userReference.getFindByAttributeName())) {
            username = userReference.getFindByAttributeValue();
        } else {
            AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(userReference);
            Optional<AtlasUser> optionalResultingUser = atlasUserResult.getResultingUser();
            if (atlasUserResult.getOperation() == AtlasUserResult.Operation.FAILED || !optionalResultingUser.isPresent()) {
                logger.debug("Checking group relation failed, user {} not found", userReference);
                return false;
            }
            AtlasUser atlasUser = optionalResultingUser.get();
            username = atlasUser.getName();
        }

        try {
            return directoryManager.isUserDirectGroupMember(groupReference.getDirectoryId(), username, groupReference.getGroupName());
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            logger.debug("Checking group relation failed", e);
            return false;
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult addUserToGroup(@Nonnull AtlasUserReference userReference, @Nonnull AtlasGroupReference groupReference) {

        AtlasGroupResultBuilder builder = new AtlasGroupResultBuilder(groupReference);

        AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(userReference);
        Optional<AtlasUser> optionalResultingUser = atlasUserResult.getResultingUser();
        if (atlasUserResult.getOperation() == AtlasUserResult.Operation.FAILED || !optionalResultingUser.isPresent()) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.NOT_FOUND)
                    .addMessage("User <" + userReference.getFindByAttributeName() + ":" + userReference.getFindByAttributeValue() + "> does not exist")
                    .build();
        }
        // Crowd's membership calls take the username, so the resolved user's name is used whatever
        // attribute the reference searched by.
        String username = optionalResultingUser.get().getName();

        try {
            findGroup(groupReference);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e))
                    .build();
        } catch (GroupNotFoundException e) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.NOT_FOUND)
                    .addMessage("Group does not exist").build();
        }

        try {
            directoryManager.addUserToGroup(groupReference.getDirectoryId(), username, groupReference.getGroupName());
        } catch (MembershipAlreadyExistsException e) {
            return builder
                    .operation(AtlasGroupResult.Operation.NOT_MODIFIED)
                    .addMessage(e.getMessage())
                    .build();
        } catch (DirectoryPermissionException |
                DirectoryNotFoundException |
                UserNotFoundException |
                GroupNotFoundException |
                OperationFailedException |
                ReadOnlyGroupException e) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e))
                    .build();
        }

        // The reload runs after the membership is already written, so an OPERATION_FAILED result
        // here does not mean the add was undone.
        AtlasGroupResult reloadedGroup = read(groupReference);
        Optional<AtlasGroup> reloadedOptionalResultingGroup = reloadedGroup.getResultingGroup();
        if (!reloadedGroup.isSuccess() || !reloadedOptionalResultingGroup.isPresent()) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .addMessage("Could not reload group after assigning user")
                    .build();
        }

        builder.operation(AtlasGroupResult.Operation.MEMBER_ADDED);
        builder.resultingGroup(reloadedOptionalResultingGroup.get());

        return builder.build();
    }

    @Nonnull
    @Override
    public AtlasGroupResult removeUserFromGroup(@Nonnull AtlasUserReference userReference, @Nonnull AtlasGroupReference groupReference) {

        AtlasGroupResultBuilder builder = new AtlasGroupResultBuilder(groupReference);

        AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(userReference);
        Optional<AtlasUser> optionalResultingUser = atlasUserResult.getResultingUser();
        if (atlasUserResult.getOperation() == AtlasUserResult.Operation.FAILED || !optionalResultingUser.isPresent()) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.NOT_FOUND)
                    .addMessage("User does not exist")
                    .build();
        }
        String username = optionalResultingUser.get().getName();

        try {
            findGroup(groupReference);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e))
                    .build();
        } catch (GroupNotFoundException e) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.NOT_FOUND)
                    .addMessage("Group does not exist").build();
        }

        try {
            directoryManager.removeUserFromGroup(groupReference.getDirectoryId(), username, groupReference.getGroupName());
        } catch (DirectoryPermissionException |
                ReadOnlyGroupException |
                DirectoryNotFoundException |
                UserNotFoundException |
                GroupNotFoundException |
                OperationFailedException e) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e))
                    .build();
        } catch (MembershipNotFoundException e) {
            return builder
                    .operation(AtlasGroupResult.Operation.NOT_MODIFIED)
                    .addMessage(e.getMessage())
                    .build();
        }

        // As in addUserToGroup, a failed reload is reported after the removal has already taken
        // effect in the directory.
        AtlasGroupResult reloadedGroup = read(groupReference);
        Optional<AtlasGroup> reloadedOptionalResultingGroup = reloadedGroup.getResultingGroup();
        if (!reloadedGroup.isSuccess() || !reloadedOptionalResultingGroup.isPresent()) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .addMessage("Could not reload group after assigning user")
                    .build();
        }

        builder.operation(AtlasGroupResult.Operation.MEMBER_REMOVED);
        builder.resultingGroup(reloadedOptionalResultingGroup.get());

        return builder.build();
    }

    @Nonnull
    @Override
    public GroupSearchResult getSubGroupsOf(@Nonnull AtlasGroupReference parentGroupReference) {

        long directoryId = parentGroupReference.getDirectoryId();

        MembershipQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .childrenOf(EntityDescriptor.group())
                .withName(parentGroupReference.getGroupName())
                .returningAtMost(Integer.MAX_VALUE);

        try {
            List<Group> groups = directoryManager.searchNestedGroupRelationships(directoryId, query);
            // Children are sorted by Crowd's Group ordering, and each AtlasGroup carries only its
            // reference and name with no attributes, unlike groups built by buildAtlasGroup.
            List<AtlasGroup> atlasGroups = groups.stream().sorted().map(
                    group -> AtlasGroup.builder()
                            .findBy(AtlasGroupReference.create(group.getName(), directoryId))
                            .groupName(group.getName())
                            .build()).collect(Collectors.toList());
            return new GroupSearchResult(0, groups.size(), atlasGroups);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            return new GroupSearchResult(e);
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult addGroupToGroup(@Nonnull AtlasGroupReference childGroupReference, @Nonnull AtlasGroupReference parentGroupReference) {
        return modifyGroupRelation(childGroupReference, parentGroupReference, NestedGroupOperation.ADD_CHILD_GROUP);
    }

    @Nonnull
    @Override
    public AtlasGroupResult removeGroupFromGroup(@Nonnull AtlasGroupReference childGroupReference, @Nonnull AtlasGroupReference parentGroupReference) {
        return modifyGroupRelation(childGroupReference, parentGroupReference, NestedGroupOperation.REMOVE_CHILD_GROUP);
    }

    @Nonnull
    private AtlasGroupResult modifyGroupRelation(@Nonnull AtlasGroupReference childGroupReference, @Nonnull AtlasGroupReference parentGroupReference, @Nonnull NestedGroupOperation operation) {

        AtlasGroupResultBuilder builder = new AtlasGroupResultBuilder(parentGroupReference);

        if (!directoryAdapter.isUseNestedGroups(parentGroupReference.getDirectoryId())) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .addMessage("Directory " + parentGroupReference + " does not support nested groups")
                    .build();
        }

        try {
            findGroup(parentGroupReference);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e))
                    .build();
        } catch (GroupNotFoundException e) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.NOT_FOUND)
                    .addMessage("Group " + parentGroupReference.getGroupName() + " does not exist")
                    .build();
        }

        try {
            findGroup(childGroupReference);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e))
                    .build();
        } catch (GroupNotFoundException e) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.NOT_FOUND)
                    .addMessage("Group " + childGroupReference.getGroupName() + " does not exist")
                    .build();
        }

        try {
            // Adding passes the child's directory id to Crowd, while removing passes the parent's.
            switch (operation) {
                case ADD_CHILD_GROUP:
                    directoryManager.addGroupToGroup(childGroupReference.getDirectoryId(), childGroupReference.getGroupName(), parentGroupReference.getGroupName());
                    break;
                case REMOVE_CHILD_GROUP:
                    directoryManager.removeGroupFromGroup(parentGroupReference.getDirectoryId(), childGroupReference.getGroupName(), parentGroupReference.getGroupName());
                    break;
                // The default branch only runs for an enum constant without a case; it returns
                // before any directory call.
                default:
                    return builder.errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED).errorString("Operation not supported").build();
            }
        } catch (DirectoryPermissionException |
                DirectoryNotFoundException |
                GroupNotFoundException |
                InvalidMembershipException |
                OperationFailedException |
                ReadOnlyGroupException |
                MembershipNotFoundException |
                NestedGroupsNotSupportedException |
                MembershipAlreadyExistsException e) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e))
                    .build();
        }

        // The parent is reloaded so the resulting group reflects the directory after the change;
        // on failure the relation change still stands.
        AtlasGroupResult reloadedGroup = read(parentGroupReference);
        Optional<AtlasGroup> reloadedOptionalResultingGroup = reloadedGroup.getResultingGroup();
        if (!reloadedGroup.isSuccess() || !reloadedOptionalResultingGroup.isPresent()) {
            return builder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .addMessage("Could not reload group after modifying child group")
                    .build();
        }

        // Maps the nesting operation to the result operation, the same MEMBER_ADDED and
        // MEMBER_REMOVED values the user membership methods report.
        switch (operation) {
            case ADD_CHILD_GROUP:
                builder.operation(AtlasGroupResult.Operation.MEMBER_ADDED);
                break;
            case REMOVE_CHILD_GROUP:
                builder.operation(AtlasGroupResult.Operation.MEMBER_REMOVED);
                break;
            default:
                return builder.errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED).errorString("Operation not supported").build();
        }
        builder.resultingGroup(reloadedOptionalResultingGroup.get());

        return builder.build();
    }

    /**
     * Selects which DirectoryManager call modifyGroupRelation makes and which result operation it
     * reports afterwards.
     */
    private enum NestedGroupOperation {
        ADD_CHILD_GROUP,
        REMOVE_CHILD_GROUP
    }
}
