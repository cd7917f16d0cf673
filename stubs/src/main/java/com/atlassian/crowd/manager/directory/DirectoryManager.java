// Stand-in for the host's Crowd API: users, groups and memberships of one directory each, with its permissions.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.InvalidMembershipException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.NestedGroupsNotSupportedException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares only part of Crowd's DirectoryManager, which also has operations such as
 * authenticateUser.
 */
public interface DirectoryManager {

    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

    List<Directory> findAllDirectories();

    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchNestedGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    User findUserByName(long directoryId, String username)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByName(long directoryId, String username)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByExternalId(long directoryId, String externalId)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    UserWithAttributes addUser(long directoryId, UserTemplateWithAttributes user, PasswordCredential credential)
            throws InvalidUserException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    User updateUser(long directoryId, UserTemplate user)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException, OperationFailedException;

    User renameUser(long directoryId, String oldName, String newName)
            throws DirectoryNotFoundException, UserNotFoundException, InvalidUserException, DirectoryPermissionException,
            OperationFailedException;

    void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    void removeUserAttributes(long directoryId, String username, String attributeName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    void updateUserCredential(long directoryId, String username, PasswordCredential credential)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    void removeUser(long directoryId, String username)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    Group findGroupByName(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException, OperationFailedException;

    GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException, OperationFailedException;

    Group addGroup(long directoryId, GroupTemplate group)
            throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException, OperationFailedException;

    void removeGroupAttributes(long directoryId, String groupName, String attributeName)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException, OperationFailedException;

    void removeGroup(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException, OperationFailedException,
            ReadOnlyGroupException;

    boolean isUserDirectGroupMember(long directoryId, String username, String groupName)
            throws DirectoryNotFoundException, OperationFailedException;

    void addUserToGroup(long directoryId, String username, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            OperationFailedException, ReadOnlyGroupException, MembershipAlreadyExistsException;

    void removeUserFromGroup(long directoryId, String username, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipNotFoundException, OperationFailedException, ReadOnlyGroupException;

    void addGroupToGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryPermissionException, DirectoryNotFoundException, GroupNotFoundException, InvalidMembershipException,
            NestedGroupsNotSupportedException, OperationFailedException, ReadOnlyGroupException,
            MembershipAlreadyExistsException;

    void removeGroupFromGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException, InvalidMembershipException,
            MembershipNotFoundException, OperationFailedException, ReadOnlyGroupException;
}
