package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.exception.UnexpectedAttributeValueException;
import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper component dealing with the intricacies of searching users. Its main
 * function is {@link #search(SearchFilter, SortBy, CancelHandle, AtlasUserAdapter, int)}.
 */
@Component
@ExportAsService(UserSearcher.class)
public class UserSearcher {

    /**
     * General diagnostics logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(UserSearcher.class);

    /**
     * A separate logger name lets timing output be enabled without turning on the general debug
     * log.
     */
    private static final Logger performanceLogger = LoggerFactory.getLogger("de.priritor.atlasuser.performance");

    private final DirectoryAdapter directoryAdapter;
    private final DirectoryManager directoryManager;
    private final ApplicationAccessAdapter applicationAccessAdapter;
    private final ApplicationAttributeAdapter applicationAttributeAdapter;
    private final CrowdService crowdService;

    @Autowired
    public UserSearcher(DirectoryAdapter directoryAdapter,
                        ApplicationAccessAdapter applicationAccessAdapter,
                        ApplicationAttributeAdapter applicationAttributeAdapter,
                        @ComponentImport DirectoryManager directoryManager,
                        @ComponentImport CrowdService crowdService) {
        this.directoryAdapter = directoryAdapter;
        this.applicationAccessAdapter = applicationAccessAdapter;
        this.applicationAttributeAdapter = applicationAttributeAdapter;
        this.directoryManager = directoryManager;
        this.crowdService = crowdService;
    }

    /**
     * Perform a user search on Crowd through the passed {@link AtlasUserAdapter} implementation to delegate
     * the main "base" user search.
     *
     * @param searchFilter Search filter to apply
     * @param sortBy Sort order for returned result
     * @param cancelHandle A {@link CancelHandle} on which to check for cancellations
     * @param atlasUserAdapter A {@link AtlasUserAdapter} implementing the actual user search
     * @return A {@link UserSearchResult} containing the {@link UserSearchResultEntry}s.
     * @throws AtlasUserOperationFailedException Raised in the case of exceptions from the underlying implementation
     * @throws DirectoryNotFoundException if the directory, either configured or referenced in searchFilter.getDirectoryId(),
     * cannot be found
     * @throws InvalidSearchFilterException if the search filter is invalid
     */
    public UserSearchResult search(@Nonnull final SearchFilter searchFilter,
                                   @Nonnull final SortBy sortBy,
                                   final CancelHandle cancelHandle,
                                   final AtlasUserAdapter atlasUserAdapter)
            throws AtlasUserOperationFailedException,
            DirectoryNotFoundException,
            InvalidSearchFilterException {
        // Delegates with DEFAULT_BATCH_SIZE, so Crowd is asked for at most 1000 users per request.
        return search(searchFilter, sortBy, cancelHandle, atlasUserAdapter, DEFAULT_BATCH_SIZE);
    }

    /**
     * Page size for Crowd queries. A page returning fewer users than this ends the paging loops.
     */
    public static final int DEFAULT_BATCH_SIZE = 1000;

    @Nonnull
    public UserSearchResult search(@Nonnull final SearchFilter searchFilter,
                                   @Nonnull final SortBy sortBy,
                                   final CancelHandle cancelHandle,
                                   final AtlasUserAdapter atlasUserAdapter,
                                   final int batchSize)
            throws AtlasUserOperationFailedException,
            DirectoryNotFoundException,
            InvalidSearchFilterException {

        // nanoTime is monotonic, so the measured duration is unaffected by wall-clock changes.
        long tsStart = System.nanoTime();

        // create result
        final UserSearchResultImpl resultImpl = new UserSearchResultImpl(atlasUserAdapter, directoryManager, applicationAttributeAdapter, sortBy);
        // This value selects the search path: the all-directories key loops here, and every other
        // value is dispatched in doSearch.
        final long directoryId = searchFilter.getDirectoryId();
        // directory is -3 for search all directories
        if (directoryId == AtlasUserKeys.ALL_DIRECTORIES) {
            logger.debug("Searching users in all directories");
            // each active directory is searched on its own and the results are merged
            final List<AtlasUserDirectory> directories = directoryAdapter.getDirectories();
            // The index i becomes directoryOrder and breaks sort ties in favour of earlier
            // directories. Inactive directories still use up an index, so with directories 0 and 2
            // active, the orders are 0 and 2.
            for (int i = 0; i < directories.size(); i++) {
                final AtlasUserDirectory directory = directories.get(i);
                if (directory.isActive()) {
                    logger.debug("Searching in directory {} ", directory.getId());
                    try {
                        // Each directory is searched on its own with an empty seen set, so a
                        // username present in two directories yields two entries.
                        resultImpl.addAll(doSearch(directory.getId(), i, searchFilter, sortBy, cancelHandle, batchSize, Collections.emptySet()));
                    } catch (OperationFailedException e) {
                        throw new AtlasUserOperationFailedException(e);
                    } catch (com.atlassian.crowd.exception.DirectoryNotFoundException e) {
                        throw new DirectoryNotFoundException(directory.getId());
                    }
                } else {
                    logger.debug("Skipping inactive directory {}:{}", directory.getId(), directory.getName());
                }
            }
        } else {
            try {
                // Any other id, including the any-directory keys, goes to doSearch with order 0.
                // doSearch decides the path from the id.
                resultImpl.addAll(doSearch(directoryId, 0, searchFilter, sortBy, cancelHandle, batchSize, Collections.emptySet()));
            } catch (OperationFailedException e) {
                throw new AtlasUserOperationFailedException(e);
            } catch (com.atlassian.crowd.exception.DirectoryNotFoundException e) {
                logger.warn("Directory not found", e);
                throw new DirectoryNotFoundException(directoryId);
            }
        }
        // When cancelled, the result is flagged and returned unsorted.
        if (cancelHandle.isCancelled()) {
            resultImpl.cancel();
            // do nothing more
            return resultImpl;
        }

        resultImpl.sort();

        // Sorting can take long, so cancellation is checked again. The sorted result is returned
        // either way, flagged if cancelled.
        if (cancelHandle.isCancelled()) {
            resultImpl.cancel();
        }
        // measure and log total response time
        if (performanceLogger.isDebugEnabled()) {
            long tsEnd = System.nanoTime();
            // Dividing by 1000 turns nanoseconds into microseconds. For example, 2,500,000 ns is
            // logged as 2500us.
            performanceLogger.debug("## {} Search took {}us", directoryId, ((tsEnd-tsStart)/1000));
        }
        return resultImpl;
    }


    /**
     * Perform a search for users across all directories by searching on the #crowdService
     * @param searchFilter The search filter to apply for the search
     * @param batchSize The batch size with which to interact with Crowd
     * @param sortBy The sort order to apply
     * @param resultList The list to which the results should be added
     * @param cancelHandle The cancel handle to check for cancellation requests
     */
    private void findUsersInAnyDirectory(final SearchFilter searchFilter,
                                         final int batchSize,
                                         final SortBy sortBy,
                                         final List<UserSearchResultEntry> resultList,
                                         final CancelHandle cancelHandle) {

        int startIndex = 0;
        int batchCount = 1;
        int resultCount;

        SearchRestriction restriction = null;
        // Only the contains text decides whether a restriction is sent. Without it, the activity
        // state is applied locally in the loop below.
        if (searchFilter.getBaseAttributesContain() != null) {
            restriction = Combine.anyOf(
                    Restriction.on(UserTermKeys.USERNAME).containing(searchFilter.getBaseAttributesContain()),
                    Restriction.on(UserTermKeys.EMAIL).containing(searchFilter.getBaseAttributesContain()),
                    Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchFilter.getBaseAttributesContain())
            );
        }

        do {
            if (cancelHandle.isCancelled()) {
                logger.warn("Cancelled while searching in any directory");
                return;
            }
            final EntityQuery<User> userQuery;

            // createRestriction builds the restriction again and also includes the activity state
            // when one is set.
            if (restriction != null) {
                userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                        .with(createRestriction(searchFilter))
                        .startingAt(startIndex)
                        .returningAtMost(batchSize);
            } else {
                userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                        .startingAt(startIndex)
                        .returningAtMost(batchSize);
            }
            final Iterable<User> currentBatchUserList = crowdService.search(userQuery);

            logger.debug("Executed batch {} starting at {} ", batchCount, startIndex);
            resultCount = 0;
            for (User crowdUser : currentBatchUserList) {
                // count every returned user so that paging continues past locally skipped ones
                resultCount++;
                // A null activity state keeps everyone. Otherwise the user's active flag must
                // equal the filter value.
                if (searchFilter.getActivityState() == null ||
                        (Boolean.TRUE.equals(searchFilter.getActivityState()) && crowdUser.isActive()) ||
                        (Boolean.FALSE.equals(searchFilter.getActivityState()) && !crowdUser.isActive())) {
                    // CrowdService searches across directories, so every entry here gets
                    // directoryOrder 0.
                    resultList.add(new UserSearchResultEntry(crowdUser, 0, sortBy));
                } else {
                    // skip users not matching the activity state filter
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skipping {} with active state {} not matching the activity state filter {}", crowdUser.getName(), crowdUser.isActive(), searchFilter.getActivityState());
                    }
                }
            }
            if (cancelHandle.isCancelled()) {
                logger.warn("Cancelled while searching in any directory");
                return;
            }
            // The offset grows by the full batch size, and paging continues while a batch is full.
            // For example, 1000, 1000 and 400 results take three queries, while exactly 2000 users
            // need a third, empty query.
            startIndex += batchSize;
            batchCount++;

        } while (resultCount >= batchSize);
    }

    /**
     * Search a (potentially subset of) users from all available directories by consecutively asking each directory.
     * Note that as some directories might have a huge amount of users, we will keep the set of usernames seen in
     * memory, this might become an issue.
     * @param searchFilter The searchfilter to search for on users
     * @param batchSize The batch size with which to interact with Crowd
     * @param directoryOrder The order of the current directory (0...n)
     * @param sortBy The sort order to apply
     * @param resultList The list to add resulting users to
     * @param cancelHandle The cancelhandle to check against cancellations
     * @throws com.atlassian.crowd.exception.DirectoryNotFoundException in case that a directory is not found
     * @throws OperationFailedException in case of any underlying problem
     */
    private void findUsersInAnyDirectorySequentially(final SearchFilter searchFilter,
                                                     final int batchSize,
                                                     final int directoryOrder,
                                                     final SortBy sortBy,
                                                     final List<UserSearchResultEntry> resultList,
                                                     final CancelHandle cancelHandle)
            throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        // Holds every name from earlier active directories, not only the matching ones. A user who
        // exists but does not match in an earlier directory is therefore also skipped in later
        // ones.
        final Set<String> seenUsernames = new HashSet<>();
        final List<AtlasUserDirectory> directories = directoryAdapter.getDirectories();
        final Iterator<AtlasUserDirectory> directoryIterator = directories.iterator();
        while (directoryIterator.hasNext()) {
            // check for cancellation before iterating into the next directory
            if (cancelHandle.isCancelled()) {
                logger.warn("Cancelled while searching in any directory sequentially");
                return;
            }

            final AtlasUserDirectory directory = directoryIterator.next();
            if (directory.isActive()) {
                logger.debug("Searching directory {}:{}", directory.getId(), directory.getName());
                // The same directoryOrder, passed in by the caller, is used for every directory on
                // this path.
                findUsersInSpecificDirectory(directory.getId(), searchFilter, batchSize, directoryOrder, sortBy, resultList, seenUsernames, cancelHandle);
                // add the usernames seen in this directory to the global set
                if (directoryIterator.hasNext()) {
                    // This is a full listing of the directory, independent of the filter, and it
                    // is only needed when another directory follows.
                    final Set<String> seenInCurrentDirectory = getAllUsernamesInDirectory(directory.getId(), batchSize);
                    seenUsernames.addAll(seenInCurrentDirectory);
                }
            } else {
                logger.debug("Skipping inactive directory {}:{}", directory.getId(), directory.getName());
            }
        }
    }

    /**
     * Search the users in the specific directory and add them to the resultList.
     * Uses directoryManager.searchUsers
     * @param directoryId The directory ID to search in
     * @param searchFilter The search filter to apply
     * @param batchSize The batch size with which to talk with Crowd
     * @param directoryOrder The sequence number of the directory
     * @param sortBy The sort order to apply
     * @param resultList The list to add result entries to
     * @param seenUsernames A set of usernames already seen in "higher" directories, used if we search in multiple
     *                     directories sequentially.
     * @param cancelHandle The cancel handle against which to check for cancelled requests
     * @throws com.atlassian.crowd.exception.DirectoryNotFoundException if the directory cannot be found
     * @throws OperationFailedException in case of any underlying problem
     */
    private void findUsersInSpecificDirectory(final long directoryId,
                                              @Nonnull final SearchFilter searchFilter,
                                              final int batchSize,
                                              final int directoryOrder,
                                              @Nonnull final SortBy sortBy,
                                              @Nonnull final List<UserSearchResultEntry> resultList,
                                              @Nonnull final Set<String> seenUsernames,
                                              @Nonnull final CancelHandle cancelHandle)
            throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {

        // The membership path yields names only and skips the batch loop. Those entries sort by
        // username, which is why checkSearchByGroupMemberships requires sorting by name.
        if (checkSearchByGroupMemberships(searchFilter, sortBy)) {
            // if we have to search based on group memberships, this is the case here, do so
            logger.debug("Searching based on group memberships instead of doing a directory search");

            // we can search by group memberships to speed up searching users in a group
            final List<String> groupMembers = searchGroupMemberships(directoryId, searchFilter.getInGroups());
            // add all group members
            groupMembers.forEach(memberName -> resultList.add(new UserSearchResultEntry(memberName, directoryId, directoryOrder)));
            return;
        }

        // we cannot search memberships but have to ask the individual directory. Do so in batches
        int startIndex = 0;
        int batchCount = 1;
        List<com.atlassian.crowd.model.user.User> currentBatchUserList;

        do {
            // check for cancellation
            if (cancelHandle.isCancelled()) {
                logger.warn("Cancelled while searching directory {}", directoryId);
                return;
            }

            // Contains text and activity state are pushed into the directory query. All other
            // criteria are applied afterwards in doSearch.
            final SearchRestriction restriction = createRestriction(searchFilter);
            final EntityQuery<com.atlassian.crowd.model.user.User> userQuery;

            if (restriction != null) {
                userQuery = QueryBuilder.queryFor(com.atlassian.crowd.model.user.User.class, EntityDescriptor.user())
                        .with(createRestriction(searchFilter))
                        .startingAt(startIndex)
                        .returningAtMost(batchSize);
            } else {
                userQuery = QueryBuilder.queryFor(com.atlassian.crowd.model.user.User.class, EntityDescriptor.user())
                        .startingAt(startIndex)
                        .returningAtMost(batchSize);
            }
            // DirectoryManager queries this single directory, unlike the CrowdService search
            // across all directories.
            currentBatchUserList = directoryManager.searchUsers(directoryId, userQuery);
            logger.debug("Executed batch {} starting at {} returning {} users", batchCount, startIndex, currentBatchUserList.size());

            for (com.atlassian.crowd.model.user.User crowdUser : currentBatchUserList) {
                // For a single-directory search the seen set is empty, so every returned user
                // passes.
                if (!seenUsernames.contains(crowdUser.getName())) {
                    // this only makes sense if we look for multiple user sources, yet it should be efficient
                    // (otherwise making the results distinct at the end would be nicer)
                    resultList.add(new UserSearchResultEntry(crowdUser, directoryOrder, sortBy));
                } else {
                    // skip users seen in higher directories
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skipping {} seen in higher directory", crowdUser.getName());
                    }
                }
            }

            if (cancelHandle.isCancelled()) {
                logger.warn("Cancelled while searching directory {}", directoryId);
                return;
            }

            // Calculate the offset to start with the next search. Attention! We are working with a directory-subset
            // that must not have any changes in sorting so that the user set will be stable and we can rely on
            // the index
            startIndex += batchSize;
            // Paging ends once a batch returns fewer than batchSize users. Exactly full batches
            // cost one extra, empty query.
            batchCount++;
        } while (currentBatchUserList.size() >= batchSize);

    }

    /**
     * Helper method to check if searching by group membership applies to this query
     * Also warns if a group membership search was requested but cannot be performed
     * @param searchFilter The search filter to apply
     * @param sortBy The sort order to apply
     * @return true if such a search is requested and possible, false otherwise
     */
    private boolean checkSearchByGroupMemberships(@Nonnull final SearchFilter searchFilter, @Nonnull final SortBy sortBy) {
        // The membership shortcut is only valid when nothing else must be checked at directory
        // level, and when name sorting makes name-only entries sufficient.
        if (!searchFilter.isSearchByGroupMemberships()) {
            return false;
        } else if (searchFilter.getBaseAttributesContain() == null &&
                sortBy.isByName() &&
                !(searchFilter.getInGroups().isEmpty()) &&
                searchFilter.getActivityState() == null
        ) {
            return true;
        }
        // The shortcut was requested but cannot be used, so the caller falls back to a normal
        // directory search.
        logger.warn("searchByGroupMemberships is selected but not supported with this search filter.");
        return false;
    }

    /**
     * Filter the result list to only contain entries that match the application access requirements in the searchfilter
     * @param searchFilter The search filter to apply
     * @param resultList The result list to filter
     * @param directoryId The directory ID of the directory that has been searched in
     * @return the filtered result list
     */
    private List<UserSearchResultEntry> filterByApplicationAccess(final SearchFilter searchFilter,
                                                                  final List<UserSearchResultEntry> resultList,
                                                                  final long directoryId)
            throws InvalidSearchFilterException, com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        // A null or empty applicationAccess leaves the list unchanged.
        if (searchFilter.getApplicationAccess() != null && !searchFilter.getApplicationAccess().isEmpty()) {
            final List<String> groupList = new ArrayList<>();
            // NO_APPLICATION keeps users who neither belong to a group giving any access nor have
            // direct access. It cannot be combined with other keys.
            if (searchFilter.getApplicationAccess().contains("NO_APPLICATION")) {
                if (searchFilter.getApplicationAccess().size() > 1) {
                    throw new InvalidSearchFilterException("NO_APPLICATION must be the only applicationKey if used for filtering");
                }
                final Set<String> groupsWithApplicationAccess = applicationAccessAdapter.getGroupsGivingAccess("ANY_APPLICATION");
                final List<String> usernamesWithApplicationAccess = searchGroupMemberships(directoryId, groupsWithApplicationAccess);
                // Directly granted users count as having access, just like group members.
                usernamesWithApplicationAccess.addAll(applicationAccessAdapter.getUsersWithDirectAccess("ANY_APPLICATION"));

                return resultList.stream()
                        .filter(entry -> !usernamesWithApplicationAccess.contains(entry.getUsername()))
                        .collect(Collectors.toList());
            } else if (searchFilter.getApplicationAccess().contains("ANY_APPLICATION")) {
                // ANY_APPLICATION keeps exactly the users that NO_APPLICATION would drop, and it
                // must also be the only key.
                if (searchFilter.getApplicationAccess().size() > 1) {
                    throw new InvalidSearchFilterException("ANY_APPLICATION must be the only applicationKey if used for filtering");
                }
                final Set<String> groupsWithApplicationAccess = applicationAccessAdapter.getGroupsGivingAccess("ANY_APPLICATION");
                final List<String> usernamesWithApplicationAccess = searchGroupMemberships(directoryId, groupsWithApplicationAccess);
                usernamesWithApplicationAccess.addAll(applicationAccessAdapter.getUsersWithDirectAccess("ANY_APPLICATION"));

                return resultList.stream()
                        .filter(entry -> usernamesWithApplicationAccess.contains(entry.getUsername()))
                        .collect(Collectors.toList());
            } else {
                // build full list with only non-special applicationKeys
                searchFilter.getApplicationAccess()
                        .forEach(applicationKey -> groupList.addAll(applicationAccessAdapter.getGroupsGivingAccess(applicationKey)));

                final List<String> usersWithAccess;
                // When no group grants the keys, the membership query is skipped. Directly granted
                // users, added below, can still match.
                if (groupList.isEmpty()) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Group list for application access {} is empty in directory {}", String.join(",", searchFilter.getApplicationAccess()), directoryId);
                    }
                    usersWithAccess = new ArrayList<>();
                } else {
                    usersWithAccess = searchGroupMemberships(directoryId, groupList);
                }

                // Several keys combine as OR: access through any one of them keeps the user.
                searchFilter.getApplicationAccess()
                        .forEach(applicationKey -> usersWithAccess.addAll(applicationAccessAdapter.getUsersWithDirectAccess(applicationKey)));

                return resultList.stream()
                        .filter(entry -> usersWithAccess.contains(entry.getUsername()))
                        .collect(Collectors.toList());
            }
        }
        // no filter applied
        return resultList;
    }

    /**
     * Filter a result list based on attribute filters and last known activity in the searchFilter
     * @param searchFilter The search filter to apply
     * @param resultList The result list to filter
     * @return The filtered result list
     * @throws com.atlassian.crowd.exception.DirectoryNotFoundException if the directory cannot be found
     * @throws OperationFailedException in case of any underlying problem
     * @throws InvalidSearchFilterException if a last known activity attribute cannot be parsed as a long
     */
    private List<UserSearchResultEntry> filterByAttributeFilterOrLastKnownActivity(@Nonnull final SearchFilter searchFilter,
                                                                                   @Nonnull final List<UserSearchResultEntry> resultList)
            throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException, InvalidSearchFilterException {
        // Without either filter kind, the list is returned as is and no per-user lookup happens.
        if (!searchFilter.hasAttributeFilter() && !searchFilter.hasLastKnownActivity()) {
            // no attribute filter requested
            return resultList;
        }

        boolean matchedAttributeFilter;
        boolean matchedLastKnownActivityPresent;
        boolean matchedLastKnownActivityBefore;
        boolean matchedLastKnownActivityOnOrAfter;


        final List<UserSearchResultEntry> filtered = new ArrayList<>();
        for (UserSearchResultEntry entry : resultList) {
            try {
                // This is one directory lookup per entry. A user deleted since the search ends in
                // the catch below and is dropped.
                final UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(entry.getDirectoryId(), entry.getUsername());
                // attribute filters can only operate AND, so all probes must match

                // first, attribute filters
                matchedAttributeFilter = searchFilter.hasAttributeFilter() &&
                        searchFilter.getAttributeFilters().stream().allMatch(attributeFilter -> {
                            // Builds a name-to-values map for this filter. Absent or empty
                            // attributes are left out of the map, and ATTR_EMAIL and ATTR_NAME are
                            // taken from the user's fields.
                            final Map<String, Set<String>> attributeMap = new HashMap<>(); // TODO: Extract method
                            for (String filterAttributeName : attributeFilter.getAttributeNames()) {
                                // ATTR_EMAIL/ATTR_NAME are not present in attribute map and thus not processed by getValues()
                                if (filterAttributeName.equals("ATTR_EMAIL")) {
                                    attributeMap.put(filterAttributeName, Collections.singleton(userWithAttributes.getEmailAddress()));
                                } else if (filterAttributeName.equals("ATTR_NAME")) {
                                    attributeMap.put(filterAttributeName, Collections.singleton(userWithAttributes.getName()));
                                } else {
                                    final Set<String> values = userWithAttributes.getValues(filterAttributeName);
                                    if (values != null && !values.isEmpty()) {
                                        attributeMap.put(filterAttributeName, values);
                                    }
                                }
                            }

                            // at least one attribute criterion has to match
                            return attributeFilter.getAttributeNames().stream().anyMatch(attributeName -> attributeFilter.test(attributeMap));
                        });

                // now do the last known activity filters
                matchedLastKnownActivityPresent = false;
                matchedLastKnownActivityBefore = false;
                matchedLastKnownActivityOnOrAfter = false;

                if (searchFilter.hasLastKnownActivity()) {
                    // TODO: Extract method (multiple returns)

                    // see if we have a last-known-activity attribute
                    long lastKnownActivityFromAttribute = getLastKnownActivityFromAttribute(userWithAttributes, searchFilter);
                    // Only a value above zero counts as present. Anything else falls through to
                    // the application-level value.
                    if (lastKnownActivityFromAttribute > 0) {
                        // we have an activity field!
                        matchedLastKnownActivityPresent = searchFilter.getLastKnownActivityPresent() != null &&
                                searchFilter.getLastKnownActivityPresent();
                        // Before is strict and OnOrAfter is inclusive. With a bound of 1000, a
                        // value of 1000 matches only OnOrAfter and a value of 999 matches only
                        // Before.
                        matchedLastKnownActivityBefore = searchFilter.getLastKnownActivityBefore() != null &&
                                lastKnownActivityFromAttribute < searchFilter.getLastKnownActivityBefore();
                        matchedLastKnownActivityOnOrAfter = searchFilter.getLastKnownActivityOnOrAfter() != null &&
                                lastKnownActivityFromAttribute >= searchFilter.getLastKnownActivityOnOrAfter();
                    } else {
                        // no attribute
                        // check if we computed the attribute on application level
                        long lastActivityFromApplication = applicationAttributeAdapter.getLastAuthenticatedFromApplicationLevel(userWithAttributes);
                        // Same rules as above, applied to the value computed at application level.
                        if (lastActivityFromApplication > 0) {
                            // application level attribute exists
                            matchedLastKnownActivityPresent = searchFilter.getLastKnownActivityPresent() != null &&
                                    searchFilter.getLastKnownActivityPresent();
                            matchedLastKnownActivityBefore = searchFilter.getLastKnownActivityBefore() != null &&
                                    lastActivityFromApplication < searchFilter.getLastKnownActivityBefore();
                            matchedLastKnownActivityOnOrAfter = searchFilter.getLastKnownActivityOnOrAfter() != null &&
                                    lastActivityFromApplication >= searchFilter.getLastKnownActivityOnOrAfter();
                        } else {
                            // With no activity value anywhere, only a present-filter set to false
                            // can match. Before and OnOrAfter stay unmatched, so such users are
                            // dropped whenever a bound is set.
                            matchedLastKnownActivityPresent = searchFilter.getLastKnownActivityPresent() != null &&
                                    !searchFilter.getLastKnownActivityPresent();
                        }
                    }
                }

                // Every criterion that is set must match and unset ones are ignored, so all
                // criteria combine as AND.
                if (searchFilter.hasAttributeFilter() && !matchedAttributeFilter) {
                    // did not match an attribute filter
                    continue;
                }
                if (searchFilter.getLastKnownActivityPresent() != null && !matchedLastKnownActivityPresent) {
                    continue;
                }
                if (searchFilter.getLastKnownActivityBefore() != null && !matchedLastKnownActivityBefore) {
                    continue;
                }
                if (searchFilter.getLastKnownActivityOnOrAfter() != null && !matchedLastKnownActivityOnOrAfter) {
                    continue;
                }
                // matches
                filtered.add(entry);
            } catch (UserNotFoundException e) {
                // A user missing at lookup time is dropped rather than failing the whole search.
                logger.warn("User {} was not found in directory {} and is filtered out of the result.",
                        entry.getUsername(), entry.getDirectoryId());
            }
        }
        return filtered;
    }

    /** helper method to retrieve a last known active timestamp from an attribute
     *
     * @param userWithAttributes The user with attributes to retrieve the timestamp from
     * @param searchFilter The search filter naming the attributes to read
     * @return The latest timestamp found, or NO_TIMESTAMP_AVAILABLE if none is present
     * @throws InvalidSearchFilterException if an attribute value cannot be parsed as a long
     */
    public long getLastKnownActivityFromAttribute(final UserWithAttributes userWithAttributes, final SearchFilter searchFilter) throws InvalidSearchFilterException {
        // The largest value across the configured attributes wins; for example, 1200 and 1500 give
        // 1500. One unparsable value fails the whole lookup.
        long retValue = AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
        for (String attribute : searchFilter.getAttributesForLastKnownActivity()) {
            retValue = Math.max(readLongAttribute(userWithAttributes, attribute), retValue);
        }
        return retValue;
    }

    /**
     * Helper method to read out a long attribute from a {@link UserWithAttributes}.
     *
     * @param userWithAttributes The user to read the attribute from
     * @param key The key on which to retrieve the attribute value
     * @return The retrieved attribute, or NO_TIMESTAMP_AVAILABLE if the attribute is not present
     * @throws UnexpectedAttributeValueException if the attribute is not parsable as a long
     */
    private long readLongAttribute(final UserWithAttributes userWithAttributes, final String key) throws UnexpectedAttributeValueException {
        final String stringValue = userWithAttributes.getValue(key);
        if (stringValue == null) {
            return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
        }

        try {
            return Long.parseLong(stringValue);
        } catch (NumberFormatException e) {
            // The message names the value, key, user and directory so that the bad attribute can
            // be found.
            throw new UnexpectedAttributeValueException("Could not parse long from " + stringValue + " read from key " + key + " on user " + userWithAttributes.getName() + " from directory " + userWithAttributes.getDirectoryId());
        }
    }

    /**
     * Helper method to perform a user search for usernames.
     * This is the main search method that should provide the result entries to be further processed by other service
     * methods.
     *
     * @param directoryId The directory id to search in. This is the ID, not the order.
     *                    Pass magic "-1" for a global search, or "-4" for sequential multi-search
     * @param directoryOrder The account order of the directoryId in question
     * @param searchFilter the search filter to apply
     * @param sortBy the sort order to apply
     * @param seenUsernames A set of usernames with which to filter results
     * @return null if the cancellation is set during search or a list of {@link UserSearchResultEntry}s that match the
     * query filters
     * @throws OperationFailedException in case of crowd exceptions
     * @throws com.atlassian.crowd.exception.DirectoryNotFoundException if a directoryId is searched that does not exist
     * @throws InvalidSearchFilterException if the search filter is invalid
     */
    @Nullable
    private List<UserSearchResultEntry> doSearch(long directoryId,
                                                 final int directoryOrder,
                                                 @Nonnull final SearchFilter searchFilter,
                                                 @Nonnull final SortBy sortBy,
                                                 final CancelHandle cancelHandle,
                                                 final int batchSize,
                                                 final Set<String> seenUsernames)
            throws OperationFailedException,
            com.atlassian.crowd.exception.DirectoryNotFoundException,
            InvalidSearchFilterException {

        // this a central method to handle all different filter cases and determine how to act on the request
        // the broadest filter (-1) searches in all available directories
        List<UserSearchResultEntry> resultList = new ArrayList<>();

        // The directory id selects the strategy: a CrowdService search across directories, a
        // sequential search over each directory, or a single directory.
        if (directoryId == AtlasUserKeys.ANY_DIRECTORY) {
            logger.debug("Searching in directory {} only", directoryId);
            findUsersInAnyDirectory(searchFilter, batchSize, sortBy, resultList, cancelHandle);
        } else if (directoryId == AtlasUserKeys.ANY_DIRECTORY_SEQUENTIAL) {
            logger.debug("Searching sequentially in all directories");
            findUsersInAnyDirectorySequentially(searchFilter, batchSize, directoryOrder, sortBy, resultList, cancelHandle);
        } else {
            // seenUsernames comes from the caller. search() always passes an empty set.
            findUsersInSpecificDirectory(directoryId, searchFilter, batchSize, directoryOrder, sortBy, resultList, seenUsernames, cancelHandle);
        }

        // in case we are cancelled, do not do any filtering
        if (cancelHandle.isCancelled()) {
            logger.warn("Cancelled during search");
            // Null signals cancellation instead of a partial list, and no further filters run.
            return null;
        }

        // explicitly included usernames check
        if (searchFilter.getIncludedUsernames() != null && !searchFilter.getIncludedUsernames().isEmpty()) {
            // Included usernames narrow the list first, before the costlier group and attribute
            // lookups. An empty set means no restriction.
            resultList = resultList.stream()
                    .filter(result -> searchFilter.getIncludedUsernames().contains(result.getUsername()))
                    .collect(Collectors.toList());
        }

        if (cancelHandle.isCancelled()) {
            logger.warn("Cancelled before filtering by application access");
            return null;
        }
        logger.debug("Finished loading basic users, filtering by application access now");

        // The directory id is passed on, and the any-directory keys make the membership lookup
        // cover all directories.
        resultList = filterByApplicationAccess(searchFilter, resultList, directoryId);

        if (cancelHandle.isCancelled()) {
            logger.warn("Cancelled before filtering by groups in directory {}", directoryId);
            return null;
        }
        // group checks
        if (searchFilter.getInGroups() != null && !searchFilter.getInGroups().isEmpty()) {
            // we have an inGroup filter
            final List<String> groupMembers = searchGroupMemberships(directoryId, searchFilter.getInGroups());

            // With several groups, membership in any one of them is enough to keep the entry.
            resultList = resultList.stream()
                    .filter(entry -> groupMembers.contains(entry.getUsername()))
                    .collect(Collectors.toList());
        }

        if (cancelHandle.isCancelled()) {
            logger.warn("Cancelled before filtering by not-in-group in directory {}", directoryId);
            return null;
        }

        if (searchFilter.getNotInGroups() != null && !searchFilter.getNotInGroups().isEmpty()) {
            // we have an notInGroup filter
            final List<String> groupMembers = searchGroupMemberships(directoryId, searchFilter.getNotInGroups());

            // Membership in any one of the listed groups removes the entry.
            resultList = resultList.stream()
                    .filter(entry -> !groupMembers.contains(entry.getUsername()))
                    .collect(Collectors.toList());
        }

        if (cancelHandle.isCancelled()) {
            logger.warn("Cancelled before filtering by notTheseIds in directory {}", directoryId);
            return null;
        }
        // explicitly excluded usernames
        if (searchFilter.getExcludedUsernames() != null && !searchFilter.getExcludedUsernames().isEmpty()) {
            resultList = resultList.stream()
                    .filter(entry -> !searchFilter.getExcludedUsernames().contains(entry.getUsername()))
                    .collect(Collectors.toList());
        }

        if (cancelHandle.isCancelled()) {
            logger.warn("Cancelled before filtering by attribute in directory {}", directoryId);
            return null;
        }

        // The attribute and activity filter runs last because it costs one directory lookup for
        // each remaining entry.
        return filterByAttributeFilterOrLastKnownActivity(searchFilter, resultList);
    }

    /**
     * Load the complete(!) username list from a directory
     * @param directoryId The directory ID for which to search usernames
     * @param batchSize The batch size with which to interact with Crowd
     * @return A set of all usernames in this directory
     * @throws com.atlassian.crowd.exception.DirectoryNotFoundException if the directory cannot be found
     * @throws OperationFailedException in case of any underlying problem
     */
    @Nonnull
    public Set<String> getAllUsernamesInDirectory(final long directoryId, final int batchSize) throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        final Set<String> userNameList = new HashSet<>();
        int startIndex = 0;
        int lastBatchResultSize;
        do {
            final EntityQuery<com.atlassian.crowd.model.user.User> userQuery = QueryBuilder.queryFor(com.atlassian.crowd.model.user.User.class, EntityDescriptor.user())
                    .startingAt(startIndex)
                    .returningAtMost(batchSize);
            final List<com.atlassian.crowd.model.user.User> userList = directoryManager.searchUsers(directoryId, userQuery);
            final Set<String> listFromBatch = userList.stream().map(Principal::getName).collect(Collectors.toSet());
            userNameList.addAll(listFromBatch);
            lastBatchResultSize = listFromBatch.size();
            // The offset grows by the number of distinct names in the batch. With 2500 users and a
            // batch size of 1000, queries start at 0, 1000 and 2000, and the 500-user batch ends
            // the loop.
            startIndex += lastBatchResultSize;
        } while (lastBatchResultSize == batchSize);

        return userNameList;
    }

    /**
     * Helper method to construct a {@link SearchRestriction} from a {@link SearchFilter}. Will not construct
     * restrictions on attribute filter or group membership, but on activity state and "contains" search only.
     *
     * @param searchFilter The filter to process
     * @return A {@link SearchRestriction} with the effective filter criteria, or null if there are none
     */
    @Nullable
    private SearchRestriction createRestriction(SearchFilter searchFilter) {
        List<SearchRestriction> searchRestrictions = new ArrayList<>();

        // check for filters that can be applied on directory level

        // base attributes
        if (searchFilter.getBaseAttributesContain() != null) {
            // The contains text matches when the username, email or display name contains it.
            searchRestrictions.add(Combine.anyOf(
                    Restriction.on(UserTermKeys.USERNAME).containing(searchFilter.getBaseAttributesContain()),
                    Restriction.on(UserTermKeys.EMAIL).containing(searchFilter.getBaseAttributesContain()),
                    Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchFilter.getBaseAttributesContain())
                    )
            );
        }

        // activity state
        if (searchFilter.getActivityState() != null) {
            // Pushes the activity state into the directory query instead of checking it per user.
            searchRestrictions.add(Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(searchFilter.getActivityState()));
        }

        if (searchRestrictions.isEmpty()) {
            return null;
        } else {
            // allOf requires the contains text and the activity state to hold together.
            return Combine.allOf(searchRestrictions);
        }
    }

    /**
     * Search the members of a number of groups. Depending on whether memberships for multiple groups can be
     * searched at once, this method either does a single query or searches sequentially through the individual groups.
     * @param directoryId the directory ID
     * @param groupNames the list of groups to search, or an empty list
     * @return List of usernames that are direct members in the _union_ of those groups
     * @throws com.atlassian.crowd.exception.DirectoryNotFoundException if the directory does not exist
     * @throws OperationFailedException in case of any underlying Crowd problems
     */
    private List<String> searchGroupMemberships(final long directoryId, final Collection<String> groupNames)
            throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {

        // When the adapter reports no multi-group support, each group is queried alone and the
        // results are merged.
        if (applicationAttributeAdapter.canSearchMembershipsForMultipleGroups()) {
            return searchGroupMembershipsWithSingleQuery(directoryId, groupNames);
        } else {
            // search each group in the list sequentially
            final List<String> ret = new ArrayList<>();
            for (String groupName : groupNames) {
                logger.debug("Loading members of group {}", groupName);
                final List<String> currentMembers = searchGroupMembershipsWithSingleQuery(directoryId, Collections.singleton(groupName));
                for (String member : currentMembers) {
                    // Checking the list keeps first-seen order and drops names that several groups
                    // share.
                    if (! ret.contains(member)) {
                        ret.add(member);
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Perform an actual search for group memberships against the Crowd {@link DirectoryManager}
     * @param directoryId The directory ID that contains the group(s) in question
     * @param groupNames A list of group names to search in. Can be null or empty.
     * @return The list of all usernames that are direct members in the _union_ of those groups.
     * @throws com.atlassian.crowd.exception.DirectoryNotFoundException if the directory does not exist
     * @throws OperationFailedException in case of any underlying Crowd problems
     */
    private List<String> searchGroupMembershipsWithSingleQuery(final long directoryId, final Collection<String> groupNames) throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        if (groupNames == null || groupNames.isEmpty()) {
            // empty group list -> match nothing
            return new ArrayList<>();
        }
        // The any-directory keys name no single directory, so every directory from
        // findAllDirectories is queried and the results are concatenated. A name found in two
        // directories appears twice.
        if (directoryId == AtlasUserKeys.ANY_DIRECTORY || directoryId == AtlasUserKeys.ANY_DIRECTORY_SEQUENTIAL) {
            // loop over all directories and collect result
            final List<String> resultList = new ArrayList<>();
            final List<Directory> directories = directoryManager.findAllDirectories();
            for (Directory directory : directories) {
                resultList.addAll(searchGroupMembershipsWithSingleQuery(directory.getId(), groupNames));
            }

            return resultList;
        }
        // TODO: Allow nested group membership searches on the API
        final String[] groupNameArray = new String[groupNames.size()];
        groupNames.toArray(groupNameArray);

        // Integer.MAX_VALUE fetches all members in one query without paging.
        final MembershipQuery<String> groupQuery = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group())
                .withNames(groupNameArray)
                .returningAtMost(Integer.MAX_VALUE);

        // Only direct members are returned; members of nested groups are not followed.
        return directoryManager.searchDirectGroupRelationships(directoryId, groupQuery);

    }
}
