/*
 * Maps user management onto Crowd's directory services: finding, creating, updating, copying,
 * moving, deleting and bulk-processing users, with most outcomes recorded on an
 * AtlasUserResultBuilder instead of thrown. Every lookup goes through findUser, which turns
 * user-key references into name references, rejects unsearchable attributes and then searches
 * either one directory or every active one. Create and update write the core user fields first,
 * then group memberships (addGroups before removeGroups), then custom Crowd attributes, then
 * application attributes, returning as soon as a step marks the result FAILED; a real run then
 * reloads the stored user and converts it through createAtlasUserBuilderFromUser. In simulate mode
 * the same helpers receive an AtlasUserBuilder, skip their directory writes and record the
 * expected resulting user there. buildIndex and applyToAll page through a directory's users in
 * fixed-size batches.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.DirectoryEntity;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.LicenseCountProvider;
import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserNotUniqueException;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.DirectoryInactiveException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.exception.MissingAttributeException;
import de.priritor.atlasuser.api.exception.MissingResultingUserException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AtlasUserValidator;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.ExceptionToResultBuilderMapper;
import de.priritor.atlasuser.impl.group.AtlasGroupBuilder;
import de.priritor.atlasuser.impl.group.CrowdApiAtlasGroupCreator;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as a service under both the AtlasUserAdapter
 * interface and this concrete class, so consumers can depend on either type.
 */
@Component
@ExportAsService({AtlasUserAdapter.class, CrowdApiAtlasUserAdapter.class})
public class CrowdApiAtlasUserAdapter implements AtlasUserAdapter
{
    private static final Logger logger = LoggerFactory.getLogger(CrowdApiAtlasUserAdapter.class);
    // Page size for buildIndex and for the applyToAll overload without an explicit batch size;
    // each directory query asks for at most this many users.
    private static final int BATCH_SIZE = 500;
    private final DirectoryManager directoryManager;
    private final AtlasUserValidator atlasUserValidator;
    private final ApplicationAttributeAdapter applicationAttributeAdapter;
    private final CrowdService crowdService;
    private final CrowdDirectoryService crowdDirectoryService;
    private final DirectoryInstanceLoader directoryInstanceLoader;
    private final DirectoryAdapter directoryAdapter;
    private final PermissionChecker permissionChecker;
    private final TransactionTemplate transactionTemplate;
    private final ApplicationAccessAdapter applicationAccessAdapter;
    private final UserSearcher userSearcher;
    private final LicenseCountProvider licenseCountProvider;
    private final CrowdApiAtlasGroupCreator crowdApiAtlasGroupCreator;
    private final EventPublisher eventPublisher;
    // Keys handled by dedicated code rather than stored as raw Crowd attributes:
    // updateCrowdAttributes filters them out before writing, and buildIndex returns null for them
    // instead of scanning the directory.
    public static final List<String> SPECIAL_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList("ATTR_EMAIL", "ATTR_FULLNAME", "ATTR_FIRSTNAME", "ATTR_LASTNAME", "ATTR_NAME", "ATTR_NEW_NAME", "ATTR_ID", "ATTR_USER_KEY", "ATTR_ACTIVE", "ATTR_GROUPS", "ATTR_GROUPS_TO_KEEP", "ATTR_IS_CREATE_GROUPS", "ATTR_CREATE_GROUPS_WITH_TAGS", "ATTR_IS_KEEP_GROUPS", "ATTR_PASSWORD", "ATLAS_USER_TIMESTAMP", "ATLAS_USER_SIMULATE_TIMESTAMP", "ATTR_IS_ADMIN", "ATTR_IS_SYSADMIN", "ATTR_LAST_KNOWN_ACTIVITY", "ATTR_LAST_AUTH_CONSOLIDATED", "ATTR_BITBUCKET_LAST_AUTHENTICATED", "ATTR_CONFLUENCE_LAST_AUTHENTICATED", "ATTR_PROFILE_PICTURE_DATA"));
    // Attribute names findUser refuses as lookup keys, via checkThatAttributeIsSearchable; the
    // list mixes adapter keys with raw Crowd attribute names such as lastAuthenticated and
    // login.count.
    public static final List<String> NOT_SEARCHABLE_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList("ATTR_ACTIVE", "lastAuthenticated", "login.count", "login.lastLoginMillis", "ATTR_PASSWORD", "ATLAS_USER_TIMESTAMP", "ATTR_LAST_KNOWN_ACTIVITY", "lastActivityMillis", "ATTR_LAST_AUTH_CONSOLIDATED", "ATTR_BITBUCKET_LAST_AUTHENTICATED", "ATTR_CONFLUENCE_LAST_AUTHENTICATED", "ATTR_PROFILE_PICTURE_DATA"));
    // Removed from the copy of the input user that becomes the simulated create result, so the
    // simulated resulting user does not carry these keys.
    public static final List<String> ATTRIBUTES_NOT_TO_INCLUDE_IN_SIMULATED_CREATE_RESULT = Collections.unmodifiableList(Arrays.asList("ATTR_PROFILE_PICTURE_DATA", "ATTR_GROUPS_TO_KEEP", "ATTR_IS_KEEP_GROUPS", "ATTR_IS_CREATE_GROUPS", "ATTR_IS_ANONYMIZED", "ATTR_NEW_NAME"));
    // SPECIAL_ATTRIBUTES followed by the application adapter's keys, filled once in the
    // constructor and returned by getKeys as this same list.
    private final List<String> keys;
    private static final String STRING_FALSE = "false";

    // Used when a rename or a core-field update throws DirectoryPermissionException; the caller
    // adds this text as a message and carries on instead of failing the result.
    private static String createReadOnlyMessage(final long directoryId, final String name) {
        return "Directory <" + directoryId + "> seems to be read only, so the user <" + name + "> won't be updated, even though user update is enabled in settings.";
    }

    // A null builder is not a failure here, so callers treat a helper that returned null as having
    // passed.
    private static boolean isFailure(@Nullable final AtlasUserResultBuilder atlasUserResultBuilder) {
        return atlasUserResultBuilder != null && atlasUserResultBuilder.getOperation() == AtlasUserResult.Operation.FAILED;
    }

    // Unlike isFailure, a null builder counts as not successful, so the two helpers are not exact
    // opposites for null.
    private static boolean isSuccesful(@Nullable final AtlasUserResultBuilder atlasUserResultBuilder) {
        return atlasUserResultBuilder != null && atlasUserResultBuilder.getOperation() != AtlasUserResult.Operation.FAILED;
    }

    // For a finished result the null case counts as success, the reverse of the builder variant
    // above.
    private static boolean isSuccessful(@Nullable final AtlasUserResult atlasUserResult) {
        return atlasUserResult == null || atlasUserResult.getOperation() != AtlasUserResult.Operation.FAILED;
    }

    // Dependencies marked @ComponentImport come from the host application; the rest are components
    // of this plugin. The keys list is assembled here, so applicationAttributeAdapter must be able
    // to answer getKeys at construction time.
    @Autowired
    public CrowdApiAtlasUserAdapter(@ComponentImport final DirectoryManager directoryManager, final AtlasUserValidator atlasUserValidator, final ApplicationAttributeAdapter applicationAttributeAdapter, @ComponentImport final CrowdService crowdService, @ComponentImport final CrowdDirectoryService crowdDirectoryService, @ComponentImport final DirectoryInstanceLoader directoryInstanceLoader, final DirectoryAdapter directoryAdapter, final PermissionChecker permissionChecker, @ComponentImport final TransactionTemplate transactionTemplate, final ApplicationAccessAdapter applicationAccessAdapter, final UserSearcher userSearcher, final LicenseCountProvider licenseCountProvider, final CrowdApiAtlasGroupCreator crowdApiAtlasGroupCreator, @ComponentImport final EventPublisher eventPublisher) {
        this.directoryManager = directoryManager;
        this.atlasUserValidator = atlasUserValidator;
        this.applicationAttributeAdapter = applicationAttributeAdapter;
        this.crowdService = crowdService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.directoryInstanceLoader = directoryInstanceLoader;
        this.directoryAdapter = directoryAdapter;
        this.permissionChecker = permissionChecker;
        this.transactionTemplate = transactionTemplate;
        this.applicationAccessAdapter = applicationAccessAdapter;
        this.userSearcher = userSearcher;
        this.licenseCountProvider = licenseCountProvider;
        this.crowdApiAtlasGroupCreator = crowdApiAtlasGroupCreator;
        this.eventPublisher = eventPublisher;
        // Special keys come first, application keys after them; a duplicate between the two lists
        // would appear twice.
        this.keys = new ArrayList<>(SPECIAL_ATTRIBUTES);
        this.keys.addAll(applicationAttributeAdapter.getKeys());
    }

    @Override
    public Collection<String> getKeys() {
        // Returns the internal mutable list itself, so a caller that changes it changes what every
        // later call sees.
        return this.keys;
    }

    @Override
    @Nonnull
    public UserSearchResult search(@Nonnull final SearchFilter searchFilter, @Nonnull final SortBy sortBy, final CancelHandle cancelHandle) throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException {
        // Passes this adapter along so the searcher can work with the same instance that serves
        // the other operations.
        return this.userSearcher.search(searchFilter, sortBy, cancelHandle, this);
    }

    // Runs the checks and the write inside one transaction template call that always returns a
    // builder: inactive or unknown directory and validation errors become error results, a
    // successful findUser means the user already exists (NOT_UNIQUE), and only
    // UserNotFoundException leads on to creation. After the transaction a real, successful create
    // is reloaded so the result shows what the directory stored.
    @Override
    @Nonnull
    public AtlasUserResultBuilder createAndReturnBuilder(@Nonnull final AtlasUser userToCreate, final long timestampValue, @Nullable final AttributeIndex attributeIndex, @Nullable final Collection<String> knownKeys, final boolean simulate) {
        final long directoryId = userToCreate.getReference().getDirectoryId();
        // Captured before the transaction because the reload at the end looks the new user up by
        // this name in the same directory.
        final String username = userToCreate.get("ATTR_NAME").orElse(null);
        final AtlasUserResultBuilder res = this.transactionTemplate.execute(() -> {
            // One builder carries the whole outcome; every early return inside the lambda hands it
            // back with an error type, so nothing from these checks is thrown out of execute.
            final AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToCreate.getReference()).inputUser(userToCreate).simulated(simulate);
            try {
                // Checked first so an unknown or inactive directory is reported as
                // OPERATION_FAILED with only the exception's message, before validation or lookup
                // run.
                this.checkThatDirectoryIsActive(directoryId);
            } catch (final com.atlassian.crowd.exception.DirectoryNotFoundException  | DirectoryInactiveException e1) {
                return resultBuilder.errorString(e1.getMessage()).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            }
            try {
                this.atlasUserValidator.validateForCreate(userToCreate);
            } catch (final AtlasUserValidationFailedException e1) {
                return resultBuilder.errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED).exceptionInfo(ExceptionInfo.from(e1));
            }
            try {
                // Inverted control flow: finding the user is the error case; UserNotFoundException
                // is the normal way into creation. Any other exception from findUser, such as
                // AtlasUserNotUniqueException or AttributeNotSearchableException, goes to the last
                // catch and is reported as a failed existence check.
                this.findUser(userToCreate.getReference(), attributeIndex);
                return resultBuilder.errorType(AtlasUserResult.ErrorType.NOT_UNIQUE).errorString(userToCreate.getReference() + " exists already");
            } catch (final UserNotFoundException e1) {
                AtlasUserBuilder simulatedResultingUserBuilder;
                // Application attributes are prepared before the simulate branch, so both real and
                // simulated creates see its outcome and stop early if it marked the builder
                // FAILED.
                if (isFailure(this.applicationAttributeAdapter.prepareForCreate(userToCreate, resultBuilder, simulate))) {
                    return resultBuilder;
                } else if (simulate) {
                    // A simulated create reports ADDED and returns a copy of the input user as the
                    // resulting user, with the excluded keys stripped and a note that the
                    // attributes may differ from a real run.
                    resultBuilder.operation(AtlasUserResult.Operation.ADDED);
                    simulatedResultingUserBuilder = AtlasUser.builder().from(userToCreate);
                    ATTRIBUTES_NOT_TO_INCLUDE_IN_SIMULATED_CREATE_RESULT.forEach(simulatedResultingUserBuilder::without);
                    resultBuilder.resultingUser(simulatedResultingUserBuilder.build());
                    resultBuilder.addMessage("This is a simulated result, the resulting user's attributes may not be accurate.");
                    return resultBuilder;
                } else {
                    try {
                        final UserTemplateWithAttributes userTemplate = new UserTemplateWithAttributes(userToCreate.get("ATTR_NAME").orElse(null), directoryId);
                        userTemplate.setAttribute("ATLAS_USER_TIMESTAMP", String.valueOf(timestampValue));
                        userTemplate.setActive(userToCreate.isActive());
                        userTemplate.setName(userToCreate.get("ATTR_NAME").orElseThrow(MissingAttributeException.username(userToCreate.getReference())));
                        userTemplate.setEmailAddress(userToCreate.get("ATTR_EMAIL").orElseThrow(MissingAttributeException.email(userToCreate.getReference())));
                        userTemplate.setDisplayName(userToCreate.get("ATTR_FULLNAME").orElse(null));
                        userTemplate.setFirstName(userToCreate.get("ATTR_FIRSTNAME").orElse(null));
                        userTemplate.setLastName(userToCreate.get("ATTR_LASTNAME").orElse(null));
                        userTemplate.setDirectoryId(directoryId);
                        // An absent ATTR_PASSWORD creates the user with PasswordCredential.NONE; a
                        // present one is passed as a new PasswordCredential built from the string
                        // value.
                        final PasswordCredential passwordCredential = userToCreate.get("ATTR_PASSWORD").isPresent() ? new PasswordCredential(userToCreate.get("ATTR_PASSWORD").get()) : PasswordCredential.NONE;
                        UserWithAttributes createdUser;
                        // For directories directoryAdapter.isAtlasUser accepts, the user is added
                        // straight to the RemoteDirectory instance loaded for that directory, and
                        // this code publishes the UserCreatedEvent itself; every other directory
                        // goes through directoryManager.addUser.
                        if (this.directoryAdapter.isAtlasUser(directoryId)) {
                            final Directory directory = this.directoryManager.findDirectoryById(directoryId);
                            final RemoteDirectory directoryInstance = this.directoryInstanceLoader.getDirectory(directory);
                            createdUser = directoryInstance.addUser(userTemplate, passwordCredential);
                            final UserCreatedEvent userCreatedEvent = new UserCreatedEvent(this, directory, createdUser);
                            this.eventPublisher.publish(userCreatedEvent);
                        } else {
                            createdUser = this.directoryManager.addUser(directoryId, userTemplate, passwordCredential);
                        }

                        // Written with the created user's own directory id and name, after
                        // creation, so the timestamp attribute is set through DirectoryManager
                        // whichever path created the user.
                        this.directoryManager.storeUserAttributes(createdUser.getDirectoryId(), createdUser.getName(), Collections.singletonMap("ATLAS_USER_TIMESTAMP", Collections.singleton(String.valueOf(timestampValue))));
                        // ADDED is set before groups and attributes are applied;
                        // updateCrowdAttributes and updatePassword keep ADDED instead of switching
                        // it to UPDATED.
                        resultBuilder.operation(AtlasUserResult.Operation.ADDED);
                        // Boolean.parseBoolean treats anything but "true" (ignoring case) as
                        // false, so a missing or misspelled ATTR_IS_KEEP_GROUPS means groups not
                        // listed are removed.
                        final boolean keepGroups = Boolean.parseBoolean(userToCreate.get("ATTR_IS_KEEP_GROUPS").orElse(String.valueOf(false)));
                        // Passing null as the simulated builder puts updateGroups and
                        // updateCrowdAttributes in real mode. Steps run in order groups, Crowd
                        // attributes, application attributes, and the first one to mark the
                        // builder FAILED ends the chain.
                        if (isFailure(this.updateGroups(createdUser, userToCreate.getAttributeValues("ATTR_GROUPS"), userToCreate.getAttributeValues("ATTR_GROUPS_TO_KEEP"), getTagsToCreateGroupsWith(userToCreate), keepGroups, resultBuilder, null))) {
                            return resultBuilder;
                        } else if (isFailure(this.updateCrowdAttributes(createdUser, userToCreate, resultBuilder, null))) {
                            return resultBuilder;
                        } else {
                            // The result of the application attribute update is not inspected
                            // because the builder is returned either way.
                            this.applicationAttributeAdapter.updateApplicationAttributes(createdUser, userToCreate, resultBuilder, null);
                            return resultBuilder;
                        }
                    } catch (final Exception e2) {
                        // Any exception during the real create, including the missing-attribute
                        // exceptions above, is turned into an error on the builder by
                        // ExceptionToResultBuilderMapper.
                        return ExceptionToResultBuilderMapper.map(resultBuilder, e2);
                    }

                }
            } catch (final Exception e1) {
                // Reached only for lookup errors other than UserNotFoundException; exceptions
                // raised inside the catch block above are not handled by this sibling clause.
                return resultBuilder.exceptionInfo(ExceptionInfo.from(e1)).errorString("Check for existing user failed: " + e1.getMessage()).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            }
        });
        // A simulated create returns the builder unchanged; there is nothing stored to reload.
        if (simulate) {
            if (logger.isDebugEnabled()) {
                logger.debug("Simulate is enabled, just returning {}", JSONUtil.asJson(res));
            }

            return res;
        } else {
            try {
                // After the transaction, a successful create is reloaded by directory id and the
                // captured username so resultingUser reflects stored groups and attributes; a
                // reload failure is mapped onto the same builder, which already reports ADDED.
                if (isSuccesful(Objects.requireNonNull(res))) {
                    final UserWithAttributes reloadedUser = this.directoryManager.findUserWithAttributesByName(directoryId, username);
                    res.resultingUser(this.buildAtlasUser(reloadedUser, knownKeys));
                }

                return res;
            } catch (final UserNotFoundException  | com.atlassian.crowd.exception.DirectoryNotFoundException  | OperationFailedException  e) {
                return ExceptionToResultBuilderMapper.map(res, e);
            }
        }
    }

    // Finds the user and converts it; every exception, including UserNotFoundException, is mapped
    // to an error result, so callers check the result instead of catching.
    @Override
    @Nonnull
    public AtlasUserResult readFirstUniqueUser(@Nonnull final AtlasUserReference userToFind, @Nullable final AttributeIndex attributeIndex, @Nullable final Collection<String> knownKeys) {
        final AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToFind);
        try {
            final UserWithAttributes userWithAttributes = this.findUser(userToFind, attributeIndex);
            final AtlasUser atlasUser = this.buildAtlasUser(userWithAttributes, knownKeys);
            return resultBuilder.resultingUser(atlasUser).build();
        } catch (final Exception e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e).build();
        }
    }

    // Simulated updates write ATLAS_USER_SIMULATE_TIMESTAMP rather than ATLAS_USER_TIMESTAMP,
    // leaving the real timestamp untouched; a failure here is only logged and the simulation goes
    // on.
    private void storeSimulatedTimestamp(final UserWithAttributes existingUser, final long timestampValue) {
        try {
            this.directoryManager.storeUserAttributes(existingUser.getDirectoryId(), existingUser.getName(), Collections.singletonMap("ATLAS_USER_SIMULATE_TIMESTAMP", Collections.singleton(String.valueOf(timestampValue))));
        } catch (final Exception e) {
            logger.warn("Failed to store simulated timestamp for {} in {}", existingUser.getName(), existingUser.getDirectoryId(), e);
        }

    }

    // Starts as NOT_MODIFIED and switches to UPDATED for each change found. Steps: find the user,
    // check its directory, store the (real or simulated) timestamp, validate, rename if the name
    // differs, apply changed core fields in one updateUser call, then groups, password, Crowd
    // attributes and application attributes, stopping at the first FAILED. Real runs finish by
    // reloading the user; simulated runs return the accumulated simulated user.
    @Override
    @Nonnull
    public AtlasUserResultBuilder updateAndReturnBuilder(@Nonnull final AtlasUser userToUpdate, final long timestampValue, @Nullable final AttributeIndex attributeIndex, @Nullable final Collection<String> knownKeys, final boolean simulate) {
        final AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToUpdate.getReference()).simulated(simulate).inputUser(userToUpdate).operation(AtlasUserResult.Operation.NOT_MODIFIED);


        UserWithAttributes existingUserWithAttributes;
        final long directoryId;
        try {
            existingUserWithAttributes = this.findUser(userToUpdate.getReference(), attributeIndex);
            // The directory comes from the found user, not the reference, so a reference using
            // ANY_DIRECTORY resolves to the directory where the user actually lives.
            directoryId = existingUserWithAttributes.getDirectoryId();
        } catch (final Exception e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }

        try {
            this.checkThatDirectoryIsActive(directoryId);
        } catch (final Exception e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }

        // In real mode this builder is a throwaway: the with and without calls below still run on
        // it, but it is only handed to helpers or returned when simulate is true.
        AtlasUserBuilder simulatedResultingUserBuilder = new AtlasUserBuilder();
        if (simulate) {
            try {
                // The simulated result is seeded with the user as stored now, plus the new
                // timestamp, and later steps overlay their expected changes.
                simulatedResultingUserBuilder = this.createAtlasUserBuilderFromUser(existingUserWithAttributes, knownKeys);
                simulatedResultingUserBuilder.with("ATLAS_USER_TIMESTAMP", timestampValue);
                this.storeSimulatedTimestamp(existingUserWithAttributes, timestampValue);
            } catch (final Exception e) {
                return ExceptionToResultBuilderMapper.map(resultBuilder, e);
            }
        } else {
            try {
                // Written before validation, so the stored timestamp advances for every found user
                // in a real run whatever happens in the later steps.
                this.directoryManager.storeUserAttributes(existingUserWithAttributes.getDirectoryId(), existingUserWithAttributes.getName(), Collections.singletonMap("ATLAS_USER_TIMESTAMP", Collections.singleton(String.valueOf(timestampValue))));
            } catch (final Exception e) {
                return ExceptionToResultBuilderMapper.map(resultBuilder, e);
            }
        }

        try {
            this.atlasUserValidator.validateForUpdate(userToUpdate);
        } catch (final AtlasUserValidationFailedException e) {
            return resultBuilder.errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED).exceptionInfo(ExceptionInfo.from(e));
        }

        try {
            // Records the user as it was before any change, for comparison with the resulting
            // user.
            resultBuilder.initialUser(this.buildAtlasUser(existingUserWithAttributes, knownKeys));
            // ATTR_NEW_NAME wins over ATTR_NAME; if neither is given, no rename is attempted.
            // Example: a user found by ATTR_ID with ATTR_NAME "jdoe2" while stored as "jdoe" is
            // renamed to "jdoe2".
            final String newName = userToUpdate.get("ATTR_NEW_NAME").orElse(userToUpdate.get("ATTR_NAME").orElse(null));
            final String oldName = existingUserWithAttributes.getName();
            // Objects.equals is case-sensitive, so "Jdoe" against a stored "jdoe" also goes down
            // the rename path.
            if (newName != null && !Objects.equals(newName, oldName)) {
                try {
                    this.atlasUserValidator.validateForRenaming(userToUpdate);
                } catch (final AtlasUserValidationFailedException e) {
                    return resultBuilder.errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED).exceptionInfo(ExceptionInfo.from(e));
                }

                try {
                    if (simulate) {
                        simulatedResultingUserBuilder.with("ATTR_NAME", newName);
                        resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                    } else {
                        // After a rename the user is reloaded under the new name, so the template,
                        // groups, password and attribute steps below all address the renamed user.
                        final User renamedUser = this.directoryManager.renameUser(directoryId, oldName, newName);
                        resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                        existingUserWithAttributes = this.directoryManager.findUserWithAttributesByName(directoryId, renamedUser.getName());
                    }
                } catch (final DirectoryPermissionException e) {
                    // A read-only directory makes the rename a message rather than an error; the
                    // user keeps the old name and the remaining steps continue with it.
                    resultBuilder.addMessage(createReadOnlyMessage(directoryId, oldName));
                }
            }

            // The template starts as a copy of the stored user; each block below overwrites only a
            // field that is present in the input and differs from the stored value.
            final UserTemplateWithAttributes userTemplate = new UserTemplateWithAttributes(existingUserWithAttributes);
            boolean runUpdateUser = false;
            // A key absent from the input leaves the stored value alone; comparison is
            // case-sensitive, so a changed capitalisation counts as a change.
            if (userToUpdate.get("ATTR_FIRSTNAME").isPresent() && !Objects.equals(userToUpdate.get("ATTR_FIRSTNAME").orElse(null), userTemplate.getFirstName())) {
                userTemplate.setFirstName(userToUpdate.get("ATTR_FIRSTNAME").get());
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                runUpdateUser = true;
                simulatedResultingUserBuilder.with("ATTR_FIRSTNAME", userToUpdate.getAttributeValues("ATTR_FIRSTNAME"));
            }

            if (userToUpdate.get("ATTR_LASTNAME").isPresent() && !Objects.equals(userToUpdate.get("ATTR_LASTNAME").orElse(null), userTemplate.getLastName())) {
                userTemplate.setLastName(userToUpdate.get("ATTR_LASTNAME").get());
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                runUpdateUser = true;
                simulatedResultingUserBuilder.with("ATTR_LASTNAME", userToUpdate.getAttributeValues("ATTR_LASTNAME"));
            }

            // When the display name changes and first or last name is not supplied, that part is
            // cleared rather than kept. Example: stored "Ann"/"Lee", input only ATTR_FULLNAME "Ann
            // Smith" gives null first and last name and display name "Ann Smith".
            if (userToUpdate.get("ATTR_FULLNAME").isPresent() && !Objects.equals(userToUpdate.get("ATTR_FULLNAME").orElse(null), userTemplate.getDisplayName())) {
                if (!userToUpdate.get("ATTR_FIRSTNAME").isPresent()) {
                    userTemplate.setFirstName(null);
                    simulatedResultingUserBuilder.without("ATTR_FIRSTNAME");
                }

                if (!userToUpdate.get("ATTR_LASTNAME").isPresent()) {
                    userTemplate.setLastName(null);
                    simulatedResultingUserBuilder.without("ATTR_LASTNAME");
                }

                userTemplate.setDisplayName(userToUpdate.get("ATTR_FULLNAME").get());
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                runUpdateUser = true;
                simulatedResultingUserBuilder.with("ATTR_FULLNAME", userToUpdate.getAttributeValues("ATTR_FULLNAME"));
            }

            if (userToUpdate.get("ATTR_EMAIL").isPresent() && !Objects.equals(userToUpdate.get("ATTR_EMAIL").orElse(null), userTemplate.getEmailAddress())) {
                userTemplate.setEmailAddress(userToUpdate.get("ATTR_EMAIL").get());
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                runUpdateUser = true;
                simulatedResultingUserBuilder.with("ATTR_EMAIL", userToUpdate.getAttributeValues("ATTR_EMAIL"));
            }

            // ATTR_IS_IGNORE_ACTIVE_ON_UPDATE set to "true" leaves the active flag as stored even
            // when ATTR_ACTIVE is supplied and differs.
            final boolean ignoreActiveOnUpdate = Boolean.parseBoolean(userToUpdate.get("ATTR_IS_IGNORE_ACTIVE_ON_UPDATE").orElse("false"));
            if (!ignoreActiveOnUpdate && userToUpdate.get("ATTR_ACTIVE").isPresent() && userToUpdate.isActive() != userTemplate.isActive()) {
                userTemplate.setActive(userToUpdate.isActive());
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                runUpdateUser = true;
                simulatedResultingUserBuilder.with("ATTR_ACTIVE", userToUpdate.getAttributeValues("ATTR_ACTIVE"));
            }

            // All core field changes go out in one updateUser call; a read-only directory adds a
            // message while the operation stays UPDATED and later steps still run.
            if (runUpdateUser && !simulate) {
                try {
                    this.directoryManager.updateUser(directoryId, userTemplate);
                } catch (final DirectoryPermissionException e) {
                    resultBuilder.addMessage(createReadOnlyMessage(directoryId, existingUserWithAttributes.getName()));
                }
            }

            final boolean keepGroups = Boolean.parseBoolean(userToUpdate.get("ATTR_IS_KEEP_GROUPS").orElse("false"));
            // Groups are touched only when the input contains the ATTR_GROUPS key, unlike create,
            // which always calls updateGroups. In a simulation that stops at a failure the partial
            // simulated user is still attached as resultingUser.
            if (userToUpdate.containsKey("ATTR_GROUPS") && isFailure(this.updateGroups(existingUserWithAttributes, userToUpdate.getAttributeValues("ATTR_GROUPS"), userToUpdate.getAttributeValues("ATTR_GROUPS_TO_KEEP"), getTagsToCreateGroupsWith(userToUpdate), keepGroups, resultBuilder, simulate ? simulatedResultingUserBuilder : null))) {
                if (simulate) {
                    resultBuilder.resultingUser(simulatedResultingUserBuilder.build());
                }

                return resultBuilder;
            } else if (isFailure(this.updatePassword(userToUpdate, existingUserWithAttributes, resultBuilder, simulate))) {
                if (simulate) {
                    resultBuilder.resultingUser(simulatedResultingUserBuilder.build());
                }

                return resultBuilder;
            } else if (isFailure(this.updateCrowdAttributes(existingUserWithAttributes, userToUpdate, resultBuilder, simulate ? simulatedResultingUserBuilder : null))) {
                if (simulate) {
                    resultBuilder.resultingUser(simulatedResultingUserBuilder.build());
                }

                return resultBuilder;
            } else if (isFailure(this.applicationAttributeAdapter.updateApplicationAttributes(existingUserWithAttributes, userToUpdate, resultBuilder, simulate ? simulatedResultingUserBuilder : null))) {
                if (simulate) {
                    resultBuilder.resultingUser(simulatedResultingUserBuilder.build());
                }

                return resultBuilder;
            } else if (simulate) {
                resultBuilder.resultingUser(simulatedResultingUserBuilder.build());
                return resultBuilder;
            } else {
                // Reloaded by the current name, which is the new one if the rename went through,
                // so the result shows the stored state after all steps.
                final UserWithAttributes reloadedUser = this.directoryManager.findUserWithAttributesByName(directoryId, existingUserWithAttributes.getName());
                resultBuilder.resultingUser(this.buildAtlasUser(reloadedUser, knownKeys));
                return resultBuilder;
            }
        } catch (final Exception e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }
    }

    // Finds the user and records it as the initial user; a simulation reports DELETED without
    // touching the directory. A real delete calls removeUser and then looks the user up again with
    // the same reference: still finding it yields OPERATION_FAILED with the surviving user, and
    // UserNotFoundException confirms DELETED.
    @Override
    @Nonnull
    public AtlasUserResult delete(@Nonnull final AtlasUserReference userToDelete, @Nullable final AttributeIndex attributeIndex, @Nullable final Collection<String> knownKeys, final boolean simulate) {
        final AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToDelete);
        resultBuilder.simulated(simulate);

        try {
            final UserWithAttributes initialUserWithAttributes = this.findUser(userToDelete, attributeIndex);
            resultBuilder.initialUser(this.buildAtlasUser(initialUserWithAttributes, knownKeys));
            if (simulate) {
                resultBuilder.operation(AtlasUserResult.Operation.DELETED);
                // Simulation only proves the user exists; the message warns that the real removal
                // can still fail.
                resultBuilder.addMessage("This is a simulated result indicating that a user to delete is present- real deletion may fail (e.g. if tickets are assigned");
                return resultBuilder.build();
            } else {
                this.directoryManager.removeUser(initialUserWithAttributes.getDirectoryId(), initialUserWithAttributes.getName());

                try {
                    // The second lookup verifies the removal instead of trusting removeUser
                    // returning normally.
                    final UserWithAttributes reloadedUserWithAttributes = this.findUser(userToDelete, attributeIndex);
                    return resultBuilder.resultingUser(this.buildAtlasUser(reloadedUserWithAttributes, knownKeys)).errorString("Deleting user failed. The user is still present, most likely because of assigned assets.").errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).build();
                } catch (final UserNotFoundException e) {
                    resultBuilder.operation(AtlasUserResult.Operation.DELETED);
                    return resultBuilder.build();
                }
            }
        } catch (final Exception e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e).build();
        }
    }

    // If the user exists in the target, this is an update. Otherwise, unless copyBehaviour is COPY
    // or MOVE, it is a plain create. For COPY and MOVE, the same username is searched in any
    // directory; a hit is copied into the target with the input's attributes laid over it and
    // groups merged, and MOVE also deletes the source user unless it is an admin or sysadmin. A
    // NOT_FOUND search falls back to a plain create; any other search error returns an error
    // result.
    @Override
    @Nonnull
    public AtlasUserResultBuilder createOrUpdateAndReturnBuilder(@Nonnull final AtlasUser userToCreateOrUpdate, final CopyBehaviour copyBehaviour, final long timestampValue, @Nullable final AttributeIndex attributeIndex, @Nullable final Collection<String> knownKeys, final boolean simulate) {
        final AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToCreateOrUpdate.getReference()).inputUser(userToCreateOrUpdate);

        try {
            try {
                this.findUser(userToCreateOrUpdate.getReference(), attributeIndex);
                // Lookup errors other than UserNotFoundException, such as an inactive directory or
                // a non-unique match, skip both branches and are mapped by the outer catch.
                return this.updateAndReturnBuilder(userToCreateOrUpdate, timestampValue, attributeIndex, knownKeys, simulate);
            } catch (final UserNotFoundException e) {
                if (copyBehaviour != CopyBehaviour.COPY && copyBehaviour != CopyBehaviour.MOVE) {
                    return this.createAndReturnBuilder(userToCreateOrUpdate, timestampValue, attributeIndex, knownKeys, simulate);
                } else {
                    // The source is searched by ATTR_NAME across all directories, so the input
                    // must carry a username; without one MissingAttributeException is thrown and
                    // mapped below.
                    final AtlasUserReference fromAny = AtlasUserReference.create("ATTR_NAME", userToCreateOrUpdate.get("ATTR_NAME").orElseThrow(MissingAttributeException.username(userToCreateOrUpdate.getReference())), AtlasUserKeys.ANY_DIRECTORY);
                    final AtlasUserResult userResultFromOtherDirectory = this.readFirstUniqueUser(fromAny, null);
                    // The result-level isSuccessful treats null as success; orElseThrow then turns
                    // a success without a resulting user into MissingResultingUserException.
                    if (isSuccessful(userResultFromOtherDirectory)) {
                        final AtlasUser userFromOther = userResultFromOtherDirectory.getResultingUser().orElseThrow(MissingResultingUserException.supplier());
                        resultBuilder.initialUser(userFromOther);
                        // The copy starts from every attribute of the source user and is moved to
                        // the target directory given in the input reference.
                        final AtlasUserBuilder userBuilder = AtlasUser.builder().from(userFromOther).in(userToCreateOrUpdate.getReference().getDirectoryId());
                        // Group merge example: input ATTR_GROUPS {dev}, source groups {dev, qa,
                        // old}. With ATTR_IS_KEEP_GROUPS "true" the copy gets {dev, qa, old};
                        // otherwise, with ATTR_GROUPS_TO_KEEP matching qa, it gets {dev, qa}.
                        final Set<String> groups = new HashSet<>(userToCreateOrUpdate.getAttributeValues("ATTR_GROUPS"));
                        if (Boolean.parseBoolean(userToCreateOrUpdate.get("ATTR_IS_KEEP_GROUPS").orElse("false"))) {
                            groups.addAll(userFromOther.getAttributeValues("ATTR_GROUPS"));
                        } else {
                            final Set<String> groupsToKeep = userToCreateOrUpdate.getAttributeValues("ATTR_GROUPS_TO_KEEP");

                            for (final String group : userFromOther.getAttributeValues("ATTR_GROUPS")) {
                                if (CollectionUtil.matchesAny(group, groupsToKeep)) {
                                    groups.add(group);
                                }
                            }
                        }

                        // Every input attribute replaces the copied value for that key,
                        // ATTR_GROUPS included, which is why the merged group set is written
                        // afterwards.
                        for (final String key : userToCreateOrUpdate.getAttributeKeys()) {
                            userBuilder.with(key, userToCreateOrUpdate.getAttributeValues(key));
                        }

                        // Must come after the overlay loop, or the input's ATTR_GROUPS would
                        // replace the merged set.
                        userBuilder.with("ATTR_GROUPS", groups);
                        // Creation reruns the full create path, including validation and the
                        // uniqueness check, against the target directory.
                        final AtlasUserResultBuilder createResultBuilder = this.createAndReturnBuilder(userBuilder.build(), timestampValue, attributeIndex, knownKeys, simulate);
                        createResultBuilder.initialUser(userFromOther);
                        // MOVE removes the source only after a successful create. An admin or
                        // sysadmin source is left in place and a NOT_MODIFIED result is attached
                        // as the removal result.
                        if (isSuccesful(createResultBuilder) && copyBehaviour == AtlasUserAdapter.CopyBehaviour.MOVE) {
                            return userFromOther.isAdminOrSysAdmin() ? createResultBuilder.removeInOtherResult(AtlasUserResult.builder(userResultFromOtherDirectory.getReference()).operation(AtlasUserResult.Operation.NOT_MODIFIED).build()) : createResultBuilder.removeInOtherResult(this.delete(userFromOther.getReference(), simulate));
                        } else {
                            return createResultBuilder;
                        }
                    } else if (userResultFromOtherDirectory.getErrorType() == AtlasUserResult.ErrorType.NOT_FOUND) {
                        return this.createAndReturnBuilder(userToCreateOrUpdate, timestampValue, attributeIndex, knownKeys, simulate);
                    } else {
                        // The source user, when present, is attached as the initial user on a new
                        // builder that carries only an error string; the earlier resultBuilder is
                        // not used here.
                        final AtlasUser userFromOther = userResultFromOtherDirectory.getResultingUser().orElse(null);
                        return AtlasUserResult.builder(userToCreateOrUpdate.getReference()).initialUser(userFromOther).errorString("Loading user from other directory failed");
                    }
                }
            }
        } catch (final Exception e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }
    }

    // Builds a value-to-external-id map over all users of one directory for a custom attribute, so
    // findUser can resolve that attribute through the index instead of an attribute query. Special
    // keys give null and application-prefixed keys are refused. A value held by two users throws
    // AttributeNotUniqueException; cancellation returns null.
    @Override
    @Nullable
    public AttributeIndex buildIndex(final long directoryId, @Nonnull final String attributeName, @Nonnull final AtlasUserStatusObject statusObject) throws AttributeNotSearchableException, AttributeNotUniqueException, AtlasUserOperationFailedException {
        if (SPECIAL_ATTRIBUTES.contains(attributeName)) {
            logger.debug("{} is a default attribute, returning null", attributeName);
            return null;
        } else if (AtlasUserKeys.APPLICATION_PREFIXES.stream().anyMatch(attributeName::startsWith)) {
            throw new AttributeNotSearchableException(attributeName);
        } else {
            // Paging ends only on an empty batch, so there is always one extra query. Example:
            // 1,200 users query offsets 0, 500, 1000 and 1500, getting 500, 500, 200 and 0 users,
            // over batches 1 to 4.
            int batchCount = 1;
            final Map<String, String> indexMap = new HashMap<>();
            // Passed to the index as is; nothing in this method adds entries to it.
            Map<String, Set<String>> duplicateMap = new HashMap<>();
            logger.debug("Building index for attribute name {}", attributeName);

            try {
                int startIndex = 0;

                List<User> currentBatchUserList;
                do {
                    // Cancellation is checked once per batch, before the query, and returns null
                    // rather than a partial index.
                    if (statusObject.isCancelled()) {
                        logger.warn("Cancelled while building index");
                        return null;
                    }

                    EntityQuery<User> userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).startingAt(startIndex).returningAtMost(BATCH_SIZE);
                    currentBatchUserList = this.directoryManager.searchUsers(directoryId, userQuery);
                    logger.debug("Executed batch {} starting at {} returning {} users", batchCount, startIndex, currentBatchUserList.size());
                    statusObject.setStatusMessage("Building index for batch " + batchCount + " (" + currentBatchUserList.size() + " users)");
                    Iterator<User> userIterator = currentBatchUserList.iterator();

                    while(userIterator.hasNext()) {
                        User crowdUser = userIterator.next();

                        try {
                            // searchUsers returns plain users, so each one is loaded again by name
                            // to get its attributes; a user that cannot be loaded is logged and
                            // left out of the index.
                            UserWithAttributes user = this.directoryManager.findUserWithAttributesByName(directoryId, crowdUser.getName());
                            Set<String> attributeValues = user.getValues(attributeName);
                            if (attributeValues != null) {
                                Iterator<String> valueIterator = attributeValues.iterator();

                                while(valueIterator.hasNext()) {
                                    String attributeValue = valueIterator.next();
                                    // Each value of a multi-valued attribute gets its own entry,
                                    // so a value shared by two users throws, naming both users, as
                                    // soon as the second is seen.
                                    if (indexMap.containsKey(attributeValue)) {
                                        throw new AttributeNotUniqueException(attributeName, attributeValue, user.getName(), indexMap.get(attributeValue));
                                    }

                                    // The entry maps to the external id, which findUser then
                                    // passes to findUserWithAttributesByExternalId.
                                    indexMap.put(attributeValue, user.getExternalId());
                                }
                            }
                        } catch (UserNotFoundException e) {
                            logger.error("Could not load UserWithAttributes for {}", crowdUser.getName());
                        }
                    }

                    startIndex += BATCH_SIZE;
                    ++batchCount;
                } while(!currentBatchUserList.isEmpty());

                return new AttributeIndex(attributeName, indexMap, duplicateMap);
            } catch (OperationFailedException | com.atlassian.crowd.exception.DirectoryNotFoundException e) {
                throw new AtlasUserOperationFailedException("Building index failed: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void applyToAll(final long directoryId, @Nonnull final AtlasUserFunction functionToApply, @Nonnull final AtlasUserStatusObject statusObject, @Nullable final Collection<String> knownKeys, final boolean simulate) throws AtlasUserOperationFailedException, DirectoryNotFoundException {
        // Same as the overload below, using BATCH_SIZE as the page size.
        applyToAll(directoryId, functionToApply, statusObject, BATCH_SIZE, knownKeys, simulate);
    }

    // Pages through a directory's users, reads each by name and applies the function to it; read
    // failures are added to the status object and the user is skipped. Function results are only
    // inspected for DELETED, which shifts the next page offset back. Cancellation is checked
    // before each page and after each user, and returns without throwing.
    @Override
    public void applyToAll(final long directoryId, @Nonnull final AtlasUserFunction functionToApply, @Nonnull final AtlasUserStatusObject statusObject, final int batchSize, @Nullable final Collection<String> knownKeys, final boolean simulate) throws AtlasUserOperationFailedException, DirectoryNotFoundException {
        try {
            int batchCount = 1;
            int startIndex = 0;

            while(true) {
                List<User> currentBatchUserList;
                int deletedUsers;
                Iterator<User> userIterator;
                do {
                    if (statusObject.isCancelled()) {
                        logger.warn("Cancelled in applyToAll");
                        return;
                    }

                    EntityQuery<User> userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).startingAt(startIndex).returningAtMost(batchSize);
                    currentBatchUserList = this.directoryManager.searchUsers(directoryId, userQuery);
                    logger.debug("Executed batch {} starting at {} returning {} users", batchCount, startIndex, currentBatchUserList.size());
                    deletedUsers = 0;
                    userIterator = currentBatchUserList.iterator();

                    while(true) {
                        // Example of the offset step: batchSize 500, startIndex 0 and 3 users
                        // deleted by the function give a next startIndex of 497, so the 3 users
                        // that moved into the freed slots are not skipped.
                        if (!userIterator.hasNext()) {
                            // deleted users shift the remaining ones towards the front
                            startIndex = startIndex + batchSize - deletedUsers;
                            if (deletedUsers > 0) {
                                logger.debug("{} users were deleted, so the next startindex is {}", deletedUsers, startIndex);
                            }

                            ++batchCount;
                            break;
                        }

                        User crowdUser = userIterator.next();
                        // Every user is read through the same lookup and conversion that single
                        // reads use, by name in this directory.
                        AtlasUserResult readResult = this.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", crowdUser.getName(), directoryId), knownKeys);
                        if (isSuccessful(readResult)) {
                            if (!readResult.getResultingUser().isPresent()) {
                                // A success without a user aborts the whole run with an exception
                                // rather than skipping the user.
                                throw new AtlasUserOperationFailedException("Resulting user is not present although isSuccess() returned true", null);
                            }

                            Optional<AtlasUserResult> funcResult = functionToApply.apply(readResult.getResultingUser().orElse(null), statusObject, simulate);
                            // An empty Optional or any operation other than DELETED leaves the
                            // offset alone.
                            if (funcResult.isPresent() && funcResult.get().getOperation() == AtlasUserResult.Operation.DELETED) {
                                ++deletedUsers;
                            }
                        } else {
                            // Failed reads are recorded and the run continues with the next user.
                            statusObject.add(readResult);
                        }

                        if (statusObject.isCancelled()) {
                            logger.warn("Cancelled in applyToAll");
                            return;
                        }
                    }
                } while(currentBatchUserList.size() >= batchSize);

                return;
            }
        } catch (com.atlassian.crowd.exception.DirectoryNotFoundException e) {
            // Crowd's DirectoryNotFoundException is translated into the adapter's own exception
            // type with the same id.
            throw new DirectoryNotFoundException(directoryId);
        } catch (OperationFailedException e) {
            throw new AtlasUserOperationFailedException("Applying function failed: " + e.getMessage(), e);
        }
    }

    // Null values are replaced by empty sets in a copy, so the caller's map is not modified; any
    // exception from the store is wrapped in AtlasUserOperationFailedException.
    @Override
    public void updateCrowdAttributes(final long directoryId, @Nonnull final String username, @Nonnull final Map<String, Set<String>> attributes) throws AtlasUserOperationFailedException {
        try {
            final Map<String, Set<String>> effectiveAttributes = new HashMap<>();
            attributes.forEach((key, value) -> {
                effectiveAttributes.put(key, value == null ? Collections.emptySet() : value);
            });
            this.directoryManager.storeUserAttributes(directoryId, username, effectiveAttributes);
        } catch (final Exception e) {
            throw new AtlasUserOperationFailedException(e);
        }
    }

    // Resolves a user key to name and directory through the application attribute adapter; null
    // becomes AtlasUserOperationFailedException rather than a null return.
    @Nonnull
    private UserKeyProvider.UsernameAndDirectory readUsernameAndDirectory(@Nonnull final String userKey) throws AtlasUserOperationFailedException {
        final UserKeyProvider.UsernameAndDirectory usernameAndDirectory = this.applicationAttributeAdapter.getUsernameAndDirectoryForUserKey(userKey);
        if (usernameAndDirectory == null) {
            throw new AtlasUserOperationFailedException("User not found for userKey " + userKey);
        } else {
            return usernameAndDirectory;
        }
    }

    // Same as the directory-and-name form, after resolving the user key.
    @Override
    public void updateCrowdAttributes(@Nonnull final String userKey, @Nonnull final Map<String, Set<String>> attributes) throws AtlasUserOperationFailedException {
        final UserKeyProvider.UsernameAndDirectory usernameAndDirectory = this.readUsernameAndDirectory(userKey);
        this.updateCrowdAttributes(usernameAndDirectory.getDirectory(), usernameAndDirectory.getUsername(), attributes);
    }

    // Both pairs go into one map in one store call; if key equals key2, the second value replaces
    // the first.
    @Override
    public void updateCrowdAttributes(final long directoryId, @Nonnull final String username, @Nonnull final String key, @Nullable final String value, @Nonnull final String key2, @Nullable final String value2) throws AtlasUserOperationFailedException {
        final Map<String, Set<String>> attributes = new HashMap<>();
        attributes.put(key, value == null ? Collections.emptySet() : Collections.singleton(value));
        attributes.put(key2, value2 == null ? Collections.emptySet() : Collections.singleton(value2));
        this.updateCrowdAttributes(directoryId, username, attributes);
    }

    @Override
    public void updateCrowdAttributes(@Nonnull final String userKey, @Nonnull final String key, @Nullable final String value, @Nonnull final String key2, @Nullable final String value2) throws AtlasUserOperationFailedException {
        final UserKeyProvider.UsernameAndDirectory usernameAndDirectory = this.readUsernameAndDirectory(userKey);
        this.updateCrowdAttributes(usernameAndDirectory.getDirectory(), usernameAndDirectory.getUsername(), key, value, key2, value2);
    }

    // A null value is stored as an empty set, the same rule as the map overload.
    @Override
    public void updateCrowdAttribute(final long directoryId, @Nonnull final String username, @Nonnull final String key, @Nullable final String value) throws AtlasUserOperationFailedException {
        this.updateCrowdAttributes(directoryId, username, Collections.singletonMap(key, value == null ? Collections.emptySet() : Collections.singleton(value)));
    }

    // Resolves the user key, then stores the single value with the same null-to-empty rule.
    @Override
    public void updateCrowdAttribute(@Nonnull final String userKey, @Nonnull final String key, @Nullable final String value) throws AtlasUserOperationFailedException {
        final UserKeyProvider.UsernameAndDirectory usernameAndDirectory = this.readUsernameAndDirectory(userKey);
        this.updateCrowdAttributes(usernameAndDirectory.getDirectory(), usernameAndDirectory.getUsername(), Collections.singletonMap(key, value == null ? Collections.emptySet() : Collections.singleton(value)));
    }


    // Asks CrowdService for the group by name alone, without a directory id, so a hit may come
    // from any directory it searches.
    private boolean groupExistsInOtherDirectory(final String groupName) {
        return this.crowdService.getGroup(groupName) != null;
    }

    // Only GroupNotFoundException means absent; other lookup errors are thrown to the caller.
    private boolean groupExistsInThisDirectory(@Nonnull final String groupName, final long directoryId) throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        try {
            this.directoryManager.findGroupByName(directoryId, groupName);
            return true;
        } catch (final GroupNotFoundException e) {
            return false;
        }
    }

    // Returns true when the group exists in this directory, false when it exists nowhere known and
    // no tag set was given. Otherwise it is created in this directory, each tag stored as an
    // attribute with value "true", and true is returned; in simulate mode creation is skipped but
    // true is still returned. A group found only in another directory is therefore created locally
    // even without a tag set.
    private boolean createGroupIfRequired(@Nonnull final String groupName, final long directoryId, @Nonnull final Optional<Set<String>> createNonExistingWithTheseTags, final boolean simulate) throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        if (this.groupExistsInThisDirectory(groupName, directoryId)) {
            return true;
        } else if (!this.groupExistsInOtherDirectory(groupName) && !createNonExistingWithTheseTags.isPresent()) {
            return false;
        } else {
            if (!simulate) {
                final AtlasGroupBuilder groupBuilder = AtlasGroup.builder().groupName(groupName).in(directoryId);
                createNonExistingWithTheseTags.ifPresent((tagSet) -> {
                    tagSet.forEach((tag) -> {
                        groupBuilder.with(tag, "true");
                    });
                });
                final AtlasGroup group = groupBuilder.build();
                this.crowdApiAtlasGroupCreator.create(group);
            }

            return true;
        }
    }

    // Adds each requested group the user is not yet in, creating the group first where
    // createGroupIfRequired allows. The first error records OPERATION_FAILED and returns, leaving
    // earlier additions in place and, in simulate mode, without writing ATTR_GROUPS to the
    // simulated user.
    private void addGroups(final Collection<String> groupNamesToUpdate, final Set<String> currentGroups, final Optional<Set<String>> createNonExistingGroupsWithTheseTags, final User user, final AtlasUserResultBuilder resultBuilder, @Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {
        final boolean simulate = simulatedResultingUserBuilder != null;
        Set<String> groupsForSimulatedResult = new HashSet<>(currentGroups);
        // Shortcut using a case-sensitive containsAll; a case mismatch falls into the loop, whose
        // check ignores case. Example: current {"Dev"}, requested ["dev"] skips the shortcut but
        // adds nothing.
        if (!new HashSet<>(currentGroups).containsAll(groupNamesToUpdate)) {
            Iterator<String> groupIterator = groupNamesToUpdate.iterator();

            while(groupIterator.hasNext()) {
                final String groupName = groupIterator.next();
                if (currentGroups.stream().noneMatch(groupName::equalsIgnoreCase)) {
                    try {
                        // A group createGroupIfRequired declines is skipped without an error or a
                        // message.
                        if (this.createGroupIfRequired(groupName, user.getDirectoryId(), createNonExistingGroupsWithTheseTags, simulate)) {
                            if (simulate) {
                                groupsForSimulatedResult.add(groupName);
                                resultBuilder.updatedIfNotAdded();
                            } else {
                                // Real mode adds the membership through applyGroup, which treats
                                // an existing membership as a message only.
                                this.applyGroup(user, groupName, resultBuilder);
                            }
                        }
                    } catch (final com.atlassian.crowd.exception.DirectoryNotFoundException  | UserNotFoundException  | DirectoryPermissionException  | OperationFailedException  | ReadOnlyGroupException  | GroupNotFoundException e) {
                        resultBuilder.exceptionInfo(ExceptionInfo.from(e)).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).errorString("Failed to add  " + groupName + " to  " + user.getName() + ": " + e.getMessage());
                        return;
                    }
                }
            }
        }

        // In simulate mode the simulated user gets the current groups plus those that would be
        // added; removeGroups reads this back.
        if (simulate) {
            simulatedResultingUserBuilder.with("ATTR_GROUPS", groupsForSimulatedResult);
        }

    }

    // Removes each current group that is neither requested (ignoring case) nor matched by
    // groupsToKeep, unless keepGroups is set or every current group is requested. The first
    // failure records OPERATION_FAILED and returns, leaving earlier removals in place.
    private void removeGroups(final Collection<String> groupNamesToUpdate, final Set<String> currentGroups, final boolean keepGroups, final Collection<String> groupsToKeep, final User user, final AtlasUserResultBuilder resultBuilder, @Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {
        final boolean simulate = simulatedResultingUserBuilder != null;
        Set<String> groupsForSimulatedResult;
        if (simulate) {
            // In simulate mode the starting set is what addGroups left in the simulated user, so
            // simulated additions are not lost.
            groupsForSimulatedResult = new HashSet<>(simulatedResultingUserBuilder.get("ATTR_GROUPS").orElse(currentGroups));
        } else {
            groupsForSimulatedResult = new HashSet<>(currentGroups);
        }

        // Nothing is removed here; the simulated user still gets the set, so ATTR_GROUPS is filled
        // even when addGroups wrote nothing.
        if (keepGroups || groupNamesToUpdate.containsAll(currentGroups)) {
            if (simulate) {
                simulatedResultingUserBuilder.with("ATTR_GROUPS", groupsForSimulatedResult);
            }

        } else {
            Iterator<String> groupIterator = currentGroups.iterator();

            while(groupIterator.hasNext()) {
                String groupName = groupIterator.next();
                // Example: current {dev, qa, legacy}, requested [dev], groupsToKeep matching qa:
                // only legacy is removed.
                if (groupNamesToUpdate.stream().anyMatch(groupName::equalsIgnoreCase) || CollectionUtil.matchesAny(groupName, groupsToKeep)) {
                    continue;
                }

                try {
                    if (simulate) {
                        groupsForSimulatedResult.remove(groupName);
                    } else {
                        this.directoryManager.removeUserFromGroup(user.getDirectoryId(), user.getName(), groupName);
                    }
                } catch (final DirectoryPermissionException  | com.atlassian.crowd.exception.DirectoryNotFoundException  | UserNotFoundException  | GroupNotFoundException  | ReadOnlyGroupException  | MembershipNotFoundException  | OperationFailedException  e) {
                    resultBuilder.exceptionInfo(ExceptionInfo.from(e)).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).errorString("Failed to remove  " + groupName + " from  " + user.getName() + ": " + e.getMessage());
                    return;
                }

                // Each removed group marks the change on the builder through updatedIfNotAdded.
                resultBuilder.updatedIfNotAdded();
            }

            if (simulate) {
                simulatedResultingUserBuilder.with("ATTR_GROUPS", groupsForSimulatedResult);
            }

        }
    }

    // Normalises the requested names before diffing: nulls dropped, whitespace trimmed, duplicates
    // ignoring case skipped with a message. Example: [" dev", null, "Dev", "qa"] becomes ["dev",
    // "qa"] and logs a skip message for "Dev". removeGroups runs after addGroups whatever
    // addGroups recorded; callers check the builder afterwards.
    private AtlasUserResultBuilder updateGroups(@Nonnull final User user, @Nonnull final Collection<String> groupNames, @Nonnull final Collection<String> groupsToKeep, final Optional<Set<String>> createNonExistingGroupsWithTheseTags, final boolean keepGroups, @Nonnull final AtlasUserResultBuilder resultBuilder, @Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {
        final TreeSet<String> checkedGroups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final Collection<String> groupNamesToUpdate = groupNames.stream().filter(Objects::nonNull).map(String::trim).filter((groupName) -> {
            if (!checkedGroups.add(groupName)) {
                resultBuilder.addMessage("Skipped duplicate group <" + groupName + "> from inputUser.");
                return false;
            } else {
                return true;
            }
        }).collect(Collectors.toList());
        final Set<String> currentGroups;
        try {
            // Current memberships are read once, and both helpers diff against this snapshot;
            // groups added by addGroups are in the request, so removeGroups keeps them.
            currentGroups = this.getGroupNamesForUser(user);
        } catch (final com.atlassian.crowd.exception.DirectoryNotFoundException  | OperationFailedException  e) {
            return resultBuilder.exceptionInfo(ExceptionInfo.from(e)).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).errorString("Failed to read existing groups for " + user.getName() + ": " + e.getMessage());
        }

        this.addGroups(groupNamesToUpdate, currentGroups, createNonExistingGroupsWithTheseTags, user, resultBuilder, simulatedResultingUserBuilder);
        this.removeGroups(groupNamesToUpdate, currentGroups, keepGroups, groupsToKeep, user, resultBuilder, simulatedResultingUserBuilder);
        return resultBuilder;
    }

    // Adds one membership; an existing membership becomes a message on the result instead of an
    // error, while other Crowd errors are thrown to addGroups.
    public void applyGroup(final User user, final String groupName, final AtlasUserResultBuilder resultBuilder) throws UserNotFoundException, DirectoryPermissionException, com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException, GroupNotFoundException {
        try {
            this.directoryManager.addUserToGroup(user.getDirectoryId(), user.getName(), groupName);
            resultBuilder.updatedIfNotAdded();
        } catch (final MembershipAlreadyExistsException e) {
            resultBuilder.addMessage("Failed to add user " + user.getName() + " to group " + groupName + ", membership already exists.");
        }

    }

    private Set<String> getGroupNamesForUser(final User crowdUser) throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        // Direct memberships only, with no upper limit on the count; nested groups are not
        // included.
        final MembershipQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user()).withName(crowdUser.getName()).returningAtMost(Integer.MAX_VALUE);
        final List<Group> groups = this.directoryManager.searchDirectGroupRelationships(crowdUser.getDirectoryId(), query);
        // Returned as a plain set of names in their stored case, so comparisons against it are
        // case-sensitive unless the caller ignores case.
        return groups.stream().map(DirectoryEntity::getName).collect(Collectors.toSet());
    }

    // Diffs the input's custom attributes against the stored ones. Special keys and
    // application-prefixed keys are ignored, and keys absent from the input are never touched.
    // Example: stored {dept:[A], loc:[B]}, input {dept:[], loc:[C], team:[X]} removes dept, adds
    // team and updates loc. Any change sets the operation to UPDATED unless it is already ADDED.
    private AtlasUserResultBuilder updateCrowdAttributes(final UserWithAttributes crowdUser, final AtlasUser atlasUser, final AtlasUserResultBuilder resultBuilder, @Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {
        final boolean simulated = simulatedResultingUserBuilder != null;

        try {
            final Set<String> attributeNames = atlasUser.getAttributeKeys().stream().filter((key) -> {
                return !SPECIAL_ATTRIBUTES.contains(key);
            }).filter((key) -> {
                return AtlasUserKeys.APPLICATION_PREFIXES.stream().noneMatch(key::startsWith);
            }).collect(Collectors.toSet());
            final Set<String> crowdUserKeys = crowdUser.getKeys();
            // A key the input supplies with no values means remove; an absent key means leave as
            // is.
            final Set<String> keysToRemove = crowdUserKeys.stream().filter((key) -> {
                return attributeNames.contains(key);
            }).filter((key) -> {
                return atlasUser.getAttributeValues(key).isEmpty();
            }).collect(Collectors.toSet());
            final Set<String> keysToAdd = attributeNames.stream().filter((key) -> {
                return !atlasUser.getAttributeValues(key).isEmpty();
            }).filter((key) -> {
                return !crowdUserKeys.contains(key);
            }).collect(Collectors.toSet());
            final Map<String, Set<String>> attributesToAdd = new HashMap<>();

            for (final String key : keysToAdd) {
                attributesToAdd.put(key, atlasUser.getAttributeValues(key));
            }

            final Set<String> keysToUpdate = attributeNames.stream().filter((key) -> {
                return !atlasUser.getAttributeValues(key).isEmpty();
            }).filter((key) -> {
                return crowdUserKeys.contains(key);
            }).filter((key) -> {
                // Keys whose values CollectionUtil.containsSame considers equal to the stored ones
                // are left out of the update.
                return !CollectionUtil.containsSame(atlasUser.getAttributeValues(key), crowdUser.getValues(key));
            }).collect(Collectors.toSet());
            boolean updated = false;
            final Iterator<String> removeIterator = keysToRemove.iterator();

            while (removeIterator.hasNext()) {
                final String keyToRemove = removeIterator.next();
                if (simulated) {
                    logger.warn("Removing {}", keyToRemove);
                    simulatedResultingUserBuilder.without(keyToRemove);
                } else {
                    this.directoryManager.removeUserAttributes(crowdUser.getDirectoryId(), crowdUser.getName(), keyToRemove);
                }

                updated = true;
            }

            // New keys are stored in one call; in simulate mode they go onto the simulated user
            // instead.
            if (!attributesToAdd.isEmpty()) {
                if (simulated) {
                    attributesToAdd.forEach(simulatedResultingUserBuilder::with);
                } else {
                    this.directoryManager.storeUserAttributes(crowdUser.getDirectoryId(), crowdUser.getName(), attributesToAdd);
                }

                updated = true;
            }

            final Map<String, Set<String>> attributesToUpdate = new HashMap<>();
            final Iterator<String> updateIterator = keysToUpdate.iterator();

            while (updateIterator.hasNext()) {
                final String keyToUpdate = updateIterator.next();
                if (simulated) {
                    simulatedResultingUserBuilder.with(keyToUpdate, atlasUser.getAttributeValues(keyToUpdate));
                    updated = true;
                } else {
                    attributesToUpdate.put(keyToUpdate, atlasUser.getAttributeValues(keyToUpdate));
                }
            }

            // Changed keys are collected and stored in a single call after the loop in real mode.
            if (!simulated && !attributesToUpdate.isEmpty()) {
                this.directoryManager.storeUserAttributes(crowdUser.getDirectoryId(), crowdUser.getName(), attributesToUpdate);
                updated = true;
            }

            if (updated) {
                // Keeps ADDED when this runs as part of a create, otherwise marks UPDATED.
                resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
            }

            return resultBuilder;
        } catch (final DirectoryPermissionException  | OperationFailedException  | UserNotFoundException  | com.atlassian.crowd.exception.DirectoryNotFoundException  e) {
            return resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).exceptionInfo(ExceptionInfo.from(e)).errorString("Updating attributes for user " + crowdUser.getName() + " in directory " + crowdUser.getDirectoryId() + " failed");
        }
    }

    // Does nothing unless ATTR_PASSWORD is present. The operation is marked before the write is
    // tried; a failing directory check or credential update only attaches exceptionInfo, and the
    // operation set here stays as it is.
    private AtlasUserResultBuilder updatePassword(final AtlasUser atlasUser, final UserWithAttributes userWithAttributes, final AtlasUserResultBuilder resultBuilder, final boolean simulate) {
        atlasUser.get("ATTR_PASSWORD").ifPresent((password) -> {
            resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
            if (!simulate) {
                try {
                    this.checkThatDirectoryIsActive(userWithAttributes.getDirectoryId());
                    this.directoryManager.updateUserCredential(userWithAttributes.getDirectoryId(), userWithAttributes.getName(), new PasswordCredential(password));
                } catch (final Exception e) {
                    resultBuilder.exceptionInfo(ExceptionInfo.from(e));
                }
            }

        });
        return resultBuilder;
    }

    // Converts a stored user into the adapter's user type; reads group memberships and permission
    // checks along the way.
    private AtlasUser buildAtlasUser(@Nonnull final UserWithAttributes user, @Nullable final Collection<String> knownKeys) throws UserNotFoundException, com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        return this.createAtlasUserBuilderFromUser(user, knownKeys).build();
    }

    // The builder's lookup reference uses the external id when it is non-empty, otherwise the
    // username. Core fields and direct groups come first, then every raw Crowd attribute with at
    // least one value, the admin flags, application attributes and the consolidated timestamps.
    private AtlasUserBuilder createAtlasUserBuilderFromUser(@Nonnull final UserWithAttributes user, @Nullable final Collection<String> knownKeys) throws UserNotFoundException, com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        String findByAttributeName = "ATTR_ID";
        String findByAttributeValue = user.getExternalId();
        // Null and empty external ids are treated alike, so the reference falls back to ATTR_NAME
        // for users without one.
        if (findByAttributeValue == null || findByAttributeValue.isEmpty()) {
            findByAttributeName = "ATTR_NAME";
            findByAttributeValue = user.getName();
        }

        AtlasUserBuilder userBuilder = AtlasUser.builder().findBy(findByAttributeName, findByAttributeValue).in(user.getDirectoryId()).active(user.isActive()).with("ATTR_NAME", user.getName()).with("ATTR_FULLNAME", user.getDisplayName()).with("ATTR_FIRSTNAME", user.getFirstName()).with("ATTR_LASTNAME", user.getLastName()).with("ATTR_EMAIL", user.getEmailAddress()).with("ATTR_GROUPS", this.getGroupNamesForUser(user));
        // ATTR_ID is only set when the external id is the lookup key, so users without an external
        // id carry no ATTR_ID.
        if (findByAttributeName.equals("ATTR_ID")) {
            userBuilder = userBuilder.with("ATTR_ID", user.getExternalId());
        }

        Iterator<String> keyIterator = user.getKeys().iterator();

        Set<String> values;
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            values = user.getValues(key);
            // Attributes with no values are skipped, so the built user never holds an empty raw
            // attribute.
            if (values != null && !values.isEmpty()) {
                userBuilder.with(key, values);
            }
        }

        userBuilder.with("ATTR_IS_ADMIN", this.permissionChecker.isAdmin(user.getName()));
        userBuilder.with("ATTR_IS_SYSADMIN", this.permissionChecker.isSysAdmin(user.getName()));
        this.applicationAttributeAdapter.readApplicationAttributes(user, userBuilder, knownKeys);
        // Runs last so it sees the raw login attributes and any application attributes added
        // above.
        this.consolidateLastAuthenticatedAndActivity(userBuilder);
        return userBuilder;
    }

    // ATTR_LAST_AUTH_CONSOLIDATED is the largest of four login timestamps, and
    // ATTR_LAST_KNOWN_ACTIVITY is the larger of that and lastActivityMillis; each is only written
    // when above zero. Missing values count as NO_TIMESTAMP_AVAILABLE. Example: lastAuthenticated
    // "1000" and login.lastLoginMillis "1500" give 1500 for both, provided that constant is below
    // 1500 and lastActivityMillis is absent.
    private void consolidateLastAuthenticatedAndActivity(final AtlasUserBuilder userBuilder) {
        final String lastAuthenticated = userBuilder.getFirstIfPresent("lastAuthenticated");
        // Only the first value of each attribute is read; a non-numeric value makes Long.parseLong
        // throw NumberFormatException to the caller.
        final long lastAuthenticatedLong = lastAuthenticated == null ? AtlasUserKeys.NO_TIMESTAMP_AVAILABLE : Long.parseLong(lastAuthenticated);
        final String lastLoginInMillis = userBuilder.getFirstIfPresent("login.lastLoginMillis");
        final long lastLoginInMillisLong = lastLoginInMillis == null ? AtlasUserKeys.NO_TIMESTAMP_AVAILABLE : Long.parseLong(lastLoginInMillis);
        final String bitbucketLastLogin = userBuilder.getFirstIfPresent("ATTR_BITBUCKET_LAST_AUTHENTICATED");
        final long bitbucketLastLoginLong = bitbucketLastLogin == null ? AtlasUserKeys.NO_TIMESTAMP_AVAILABLE : Long.parseLong(bitbucketLastLogin);
        final String confluenceLastLogin = userBuilder.getFirstIfPresent("ATTR_CONFLUENCE_LAST_AUTHENTICATED");
        final long confluenceLastLoginLong = confluenceLastLogin == null ? AtlasUserKeys.NO_TIMESTAMP_AVAILABLE : Long.parseLong(confluenceLastLogin);
        final long biggestLastLogin = Math.max(Math.max(confluenceLastLoginLong, Math.max(lastAuthenticatedLong, lastLoginInMillisLong)), bitbucketLastLoginLong);
        if (biggestLastLogin > 0L) {
            userBuilder.with("ATTR_LAST_AUTH_CONSOLIDATED", String.valueOf(biggestLastLogin));
        }

        final String lastActivity = userBuilder.getFirstIfPresent("lastActivityMillis");
        final long lastActivityLong = lastActivity == null ? AtlasUserKeys.NO_TIMESTAMP_AVAILABLE : Long.parseLong(lastActivity);
        final long biggestLastActivity = Math.max(lastActivityLong, biggestLastLogin);
        if (biggestLastActivity > 0L) {
            userBuilder.with("ATTR_LAST_KNOWN_ACTIVITY", String.valueOf(biggestLastActivity));
        }

    }

    // Resolves a user key first, so the searchable check sees the effective attribute.
    // ANY_DIRECTORY goes to the cross-directory search, which calls back here once per directory;
    // a concrete directory must be active and is searched by external id, name, email, the index
    // when it covers this attribute, or a generic attribute query, in that order.
    @Nonnull
    private UserWithAttributes findUser(@Nonnull final AtlasUserReference userReferenceToFind, @Nullable final AttributeIndex attributeIndex) throws UserNotFoundException, com.atlassian.crowd.exception.DirectoryNotFoundException, DirectoryInactiveException, OperationFailedException, AtlasUserNotUniqueException, AttributeNotSearchableException {
        final AtlasUserReference effectiveUserReference = this.replaceReferenceWithUserKey(userReferenceToFind);
        this.checkThatAttributeIsSearchable(effectiveUserReference);
        if (effectiveUserReference.getDirectoryId() == AtlasUserKeys.ANY_DIRECTORY) {
            return this.findUserInAnyDirectory(effectiveUserReference, attributeIndex);
        } else {
            this.checkThatDirectoryIsActive(effectiveUserReference.getDirectoryId());
            if (effectiveUserReference.isFindById()) {
                return this.directoryManager.findUserWithAttributesByExternalId(effectiveUserReference.getDirectoryId(), effectiveUserReference.getFindByAttributeValue());
            } else if (effectiveUserReference.isFindByName()) {
                return this.directoryManager.findUserWithAttributesByName(effectiveUserReference.getDirectoryId(), effectiveUserReference.getFindByAttributeValue());
            } else if (effectiveUserReference.isFindByEmail()) {
                return this.findUserByEmail(effectiveUserReference.getDirectoryId(), effectiveUserReference.getFindByAttributeValue());
            } else if (attributeIndex != null && attributeIndex.getAttributeName().equals(effectiveUserReference.getFindByAttributeName())) {
                final String id = attributeIndex.getIndexMap().get(effectiveUserReference.getFindByAttributeValue());
                if (id == null) {
                    throw new UserNotFoundException(effectiveUserReference.getFindByAttributeValue());
                } else {
                    return this.directoryManager.findUserWithAttributesByExternalId(effectiveUserReference.getDirectoryId(), id);
                }
            } else {
                return this.findUserByOtherAttribute(effectiveUserReference);
            }
        }
    }

    // A user-key reference must use ANY_DIRECTORY. The key is mapped to a username, CrowdService
    // returns that user, and the reference becomes ATTR_NAME in the user's own directory, so
    // findUser then does a direct lookup there.
    private AtlasUserReference replaceReferenceWithUserKey(final AtlasUserReference userReference) throws OperationFailedException, UserNotFoundException {
        if (Objects.equals("ATTR_USER_KEY", userReference.getFindByAttributeName())) {
            if (userReference.getDirectoryId() != AtlasUserKeys.ANY_DIRECTORY) {
                throw new OperationFailedException("Searching by ATTR_USER_KEY does not allow specifying a directory.");
            } else {
                final String username = this.applicationAttributeAdapter.getUsernameForKey(userReference.getFindByAttributeValue());
                if (username == null) {
                    throw new UserNotFoundException("User " + JSONUtil.asJson(userReference) + " was not found");
                } else {
                    final com.atlassian.crowd.embedded.api.User user = this.crowdService.getUser(username);
                    if (user == null) {
                        throw new UserNotFoundException("User " + JSONUtil.asJson(userReference) + " was not found");
                    } else {
                        return AtlasUserReference.create("ATTR_NAME", user.getName(), user.getDirectoryId());
                    }
                }
            }
        } else {
            return userReference;
        }
    }

    private UserWithAttributes findUserInAnyDirectory(final AtlasUserReference reference, @Nullable final AttributeIndex attributeIndex) throws UserNotFoundException, com.atlassian.crowd.exception.DirectoryNotFoundException, DirectoryInactiveException, OperationFailedException, AtlasUserNotUniqueException, AttributeNotSearchableException {
        // AtlasUserKeys.isUnique decides the strategy: unique identifiers return the first match,
        // others collect matches from all active directories and require a single active one.
        if (AtlasUserKeys.isUnique(reference.getFindByAttributeName())) {
            logger.debug("calling findUserByUniqueIdentifier() with reference {}", reference);
            return this.findUserByUniqueIdentifierInAnyDirectory(reference, attributeIndex);
        } else {
            logger.debug("calling findUserByNonUniqueIdentifier() with reference {}", reference);
            return this.findUserByNonUniqueIdentifierInAnyDirectory(reference, attributeIndex);
        }
    }

    // Tries each active directory, in the order findAllDirectories returns them, and returns the
    // first match. Only UserNotFoundException moves on to the next directory; any other error,
    // such as a non-unique match inside one directory, ends the search.
    @Nonnull
    private UserWithAttributes findUserByUniqueIdentifierInAnyDirectory(@Nonnull final AtlasUserReference reference, @Nullable final AttributeIndex attributeIndex) throws UserNotFoundException, OperationFailedException, AtlasUserNotUniqueException, DirectoryInactiveException, com.atlassian.crowd.exception.DirectoryNotFoundException, AttributeNotSearchableException {
        // The directory list is read inside a transaction template call.
        final List<Long> directoryIds = this.transactionTemplate.execute(() -> {
            return this.crowdDirectoryService.findAllDirectories().stream().filter(Directory::isActive).map(Directory::getId).collect(Collectors.toList());
        });
        Iterator<Long> directoryIdIterator = directoryIds.iterator();

        while(directoryIdIterator.hasNext()) {
            long directoryId = directoryIdIterator.next();
            AtlasUserReference currentRef = AtlasUserReference.create(reference.getFindByAttributeName(), reference.getFindByAttributeValue(), directoryId);

            try {
                // The concrete directory id means this nested findUser takes the single-directory
                // branch.
                return this.findUser(currentRef, attributeIndex);
            } catch (UserNotFoundException e) {
                logger.debug("User {} was not found in directory {} ", currentRef, directoryId);
            }
        }

        throw new UserNotFoundException(reference.getFindByAttributeValue());
    }

    // Collects at most one match per active directory and skips a username already seen, so the
    // same account name in two directories counts once, as the earlier directory's copy. Example:
    // "ann" active in two directories returns the first; "ann" active and "bob" active throws
    // AtlasUserNotUniqueException.
    @Nonnull
    private UserWithAttributes findUserByNonUniqueIdentifierInAnyDirectory(@Nonnull final AtlasUserReference reference, @Nullable final AttributeIndex attributeIndex) throws UserNotFoundException, AtlasUserNotUniqueException, OperationFailedException, DirectoryInactiveException, com.atlassian.crowd.exception.DirectoryNotFoundException, AttributeNotSearchableException {
        List<UserWithAttributes> usersAcrossDirectories = new ArrayList<>();
        Set<String> seenUsernames = new HashSet<>();
        Iterator<Directory> directoryIterator = this.directoryManager.findAllDirectories().iterator();

        while(directoryIterator.hasNext()) {
            Directory directory = directoryIterator.next();
            if (directory.isActive()) {
                AtlasUserReference currentRef = AtlasUserReference.create(reference.getFindByAttributeName(), reference.getFindByAttributeValue(), directory.getId());

                try {
                    UserWithAttributes foundUser = this.findUser(currentRef, attributeIndex);
                    if (seenUsernames.contains(foundUser.getName())) {
                        logger.debug("Skipping {} in directory {}, already seen in other directory", foundUser.getName(), directory.getId());
                        continue;
                    }

                    usersAcrossDirectories.add(foundUser);
                    seenUsernames.add(foundUser.getName());
                } catch (UserNotFoundException e) {
                    logger.debug("User {} was not found ", currentRef);
                }
            }
        }

        if (usersAcrossDirectories.isEmpty()) {
            logger.debug("User {} was not found", reference);
            throw new UserNotFoundException(reference.getFindByAttributeValue());
        } else {
            return getSingleActiveUser(usersAcrossDirectories);
        }
    }

    // Picks the only active user, or the first user when none is active; two or more active users
    // throw AtlasUserNotUniqueException, and an empty list throws IllegalArgumentException.
    public static UserWithAttributes getSingleActiveUser(@Nonnull List<UserWithAttributes> users) throws AtlasUserNotUniqueException {
        if (users.isEmpty()) {
            throw new IllegalArgumentException("User list must contain at least one user");
        }

        int activeCount = 0;
        Iterator<UserWithAttributes> userIterator = users.iterator();

        while(userIterator.hasNext()) {
            UserWithAttributes user = userIterator.next();
            if (user.isActive()) {
                ++activeCount;
            }
        }

        if (activeCount > 1) {
            throw new AtlasUserNotUniqueException();
        } else {
            // Example: [inactive a, active b] returns b; [inactive a, inactive b] returns a.
            return users.stream().filter(User::isActive).findFirst().orElse(users.get(0));
        }
    }

    // Exact email match in one directory; no match gives UserNotFoundException carrying the email.
    private UserWithAttributes findUserByEmail(final long directoryId, final String email) throws UserNotFoundException, AtlasUserNotUniqueException, com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        TermRestriction<String> query = new TermRestriction<>(UserTermKeys.EMAIL, MatchMode.EXACTLY_MATCHES, email);
        // Start 0, at most 2 results: enough to tell one match from several without loading every
        // match.
        EntityQuery<User> eq = new UserQuery<>(User.class, query, 0, 2);
        List<User> foundUsers = this.directoryManager.searchUsers(directoryId, eq);
        if (foundUsers != null && !foundUsers.isEmpty()) {
            return this.getOnlyOrFirstActiveUser(foundUsers, directoryId);
        } else {
            throw new UserNotFoundException(email);
        }
    }

    // Builds an ad-hoc string Property named after the reference's attribute so any custom
    // attribute can be matched exactly, again reading at most 2 users.
    private UserWithAttributes findUserByOtherAttribute(final AtlasUserReference atlasUserReference) throws AtlasUserNotUniqueException, UserNotFoundException, com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        Property<String> property = new Property<String>() {
            public String getPropertyName() {
                return atlasUserReference.getFindByAttributeName();
            }

            public Class<String> getPropertyType() {
                return String.class;
            }
        };
        TermRestriction<String> tr = new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, atlasUserReference.getFindByAttributeValue());
        EntityQuery<User> eq = new UserQuery<>(User.class, tr, 0, 2);
        List<User> resultList = this.directoryManager.searchUsers(atlasUserReference.getDirectoryId(), eq);
        if (resultList.isEmpty()) {
            throw new UserNotFoundException(atlasUserReference.getFindByAttributeValue());
        } else {
            return this.getOnlyOrFirstActiveUser(resultList, atlasUserReference.getDirectoryId());
        }
    }

    // With the at most two users the callers fetch: two active users throw
    // AtlasUserNotUniqueException, one active user wins, and with none active the first is taken.
    // The choice is reloaded with attributes by external id when it has one, otherwise by name.
    private UserWithAttributes getOnlyOrFirstActiveUser(final List<User> foundUsers, final long directoryId) throws UserNotFoundException, AtlasUserNotUniqueException, com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        User foundUser;
        if (foundUsers.size() > 1) {
            List<User> activeUsers = foundUsers.stream().filter(User::isActive).collect(Collectors.toList());
            if (activeUsers.size() > 1) {
                throw new AtlasUserNotUniqueException();
            }

            if (activeUsers.isEmpty()) {
                foundUser = foundUsers.get(0);
            } else {
                foundUser = activeUsers.get(0);
            }
        } else {
            foundUser = foundUsers.get(0);
        }

        if (foundUser.getExternalId() != null) {
            return this.directoryManager.findUserWithAttributesByExternalId(directoryId, foundUser.getExternalId());
        } else {
            return this.directoryManager.findUserWithAttributesByName(directoryId, foundUser.getName());
        }
    }

    // Refuses application-prefixed names and those in NOT_SEARCHABLE_ATTRIBUTES before any
    // directory is queried.
    private void checkThatAttributeIsSearchable(final AtlasUserReference reference) throws AttributeNotSearchableException {
        if (AtlasUserKeys.APPLICATION_PREFIXES.stream().anyMatch((prefix) -> {
            return reference.getFindByAttributeName().startsWith(prefix);
        }) || NOT_SEARCHABLE_ATTRIBUTES.contains(reference.getFindByAttributeName())) {
            throw new AttributeNotSearchableException(reference.getFindByAttributeName());
        }
    }

    // An unknown id throws Crowd's DirectoryNotFoundException from findDirectoryById; an existing
    // but inactive directory throws DirectoryInactiveException.
    private void checkThatDirectoryIsActive(final long directoryId) throws DirectoryInactiveException, com.atlassian.crowd.exception.DirectoryNotFoundException {
        Directory dirToSearch = this.directoryManager.findDirectoryById(directoryId);
        if (!dirToSearch.isActive()) {
            throw new DirectoryInactiveException(dirToSearch);
        }
    }

    // Application access and license queries below are passed straight to their adapters without
    // any caching here.
    @Override
    public Set<String> getAvailableApplicationKeys() {
        return this.applicationAccessAdapter.getAvailableApplicationKeys();
    }

    @Override
    public Set<String> getGroupsForApplicationAccess(final String applicationAccessKey) {
        return this.applicationAccessAdapter.getGroupsGivingAccess(applicationAccessKey);
    }

    @Override
    public int getAvailableConfluenceUserLicenses() {
        return this.licenseCountProvider.getAvailableConfluenceUserLicenses();
    }

    @Override
    public int getAvailableBitbucketUserLicenses() {
        return this.licenseCountProvider.getAvailableBitbucketUserLicenses();
    }

    @Override
    public int getAvailableJiraCoreUserLicenses() {
        return this.licenseCountProvider.getAvailableJiraCoreUserLicenses();
    }

    @Override
    public int getAvailableJiraSoftwareUserLicenses() {
        return this.licenseCountProvider.getAvailableJiraSoftwareUserLicenses();
    }

    @Override
    public int getAvailableJSMUserLicenses() {
        return this.licenseCountProvider.getAvailableJSMUserLicenses();
    }

    // Returns an empty Optional, meaning do not create missing groups, only when
    // ATTR_IS_CREATE_GROUPS is present and not "true" (ignoring case). Otherwise creation is
    // enabled with the ATTR_CREATE_GROUPS_WITH_TAGS values as tags, or no tags. Example: flag
    // absent and no tags give Optional.of(empty set), so missing groups are created untagged; flag
    // "no" gives Optional.empty().
    @Nonnull
    public static Optional<Set<String>> getTagsToCreateGroupsWith(@Nonnull final AtlasUser atlasUser) {
        Optional<String> createOpt = atlasUser.get("ATTR_IS_CREATE_GROUPS");
        if (createOpt.isPresent()) {
            boolean createValue = Boolean.parseBoolean(createOpt.get());
            if (!createValue) {
                return Optional.empty();
            }
        }

        return atlasUser.containsKey("ATTR_CREATE_GROUPS_WITH_TAGS") ? Optional.of(atlasUser.getAttributeValues("ATTR_CREATE_GROUPS_WITH_TAGS")) : Optional.of(Collections.emptySet());
    }
}
