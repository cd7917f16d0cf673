/*
 * Holds the entries gathered by a user search and turns them, on demand, into users, core
 * attribute maps or user keys. Callers fill the list with addAll and order it with sort before
 * reading. Pages, iterators and getUserKeys all walk this same list and look each element up only
 * when they reach it. Each iterator wraps the live ArrayList iterator, so adding or sorting while
 * one is in use makes it fail with ConcurrentModificationException. The cancelled flag is only
 * stored and reported; the shown methods do not check it.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserWithAttributes;

import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedRuntimeException;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.commons.util.JSONUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSearchResultImpl implements UserSearchResult {

    private static final Logger logger = LoggerFactory.getLogger(UserSearchResultImpl.class);

    private final SortBy sortBy;
    private final AtlasUserAdapter atlasUserAdapter;
    private final DirectoryManager directoryManager;
    private final UserKeyProvider userKeyProvider;
    /**
     * Stays in insertion order until sort is called.
     */
    private final List<UserSearchResultEntry> entries;

    /**
     * Immutable comparators, one per direction, shared by all instances.
     */
    private static final UserSearchResultEntry.UserSearchResultEntryComparator descendingComparator =
            new UserSearchResultEntry.UserSearchResultEntryComparator(false);
    private static final UserSearchResultEntry.UserSearchResultEntryComparator ascendingComparator =
            new UserSearchResultEntry.UserSearchResultEntryComparator(true);

    private boolean cancelled = false;

    UserSearchResultImpl(@Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull DirectoryManager directoryManager,
                         @Nonnull UserKeyProvider userKeyProvider,
                         @Nonnull SortBy sortBy) {
        this.atlasUserAdapter = atlasUserAdapter;
        this.directoryManager = directoryManager;
        this.entries = new ArrayList<>();
        this.sortBy = sortBy;
        this.userKeyProvider = userKeyProvider;
    }

    /**
     * A null collection is ignored rather than failing; duplicates are kept, because the list
     * never checks equals.
     */
    void addAll(@Nullable Collection<UserSearchResultEntry> otherEntries) {
        if (otherEntries != null) {
            this.entries.addAll(otherEntries);
        }
    }

    @Nonnull
    @Override
    public List<Optional<AtlasUser>> retrievePage(int startIndex, int pageSize) throws AtlasUserOperationFailedException {

        // A start exactly equal to size still passes and yields an empty subList; a start beyond
        // size returns an empty list instead of throwing.
        if (this.size() < startIndex) {
            return Collections.emptyList();
        }
        int endIndex;
        // Clamps the end to size: with 25 entries, start 20 and page size 10, the page covers
        // indexes 20 to 24, five entries.
        if ((startIndex + pageSize) > this.size()) {
            endIndex = this.size();
        } else {
            endIndex = startIndex + pageSize;
        }

        List<UserSearchResultEntry> entriesForPage = this.entries.subList(startIndex, endIndex);

        // Reads each entry through the adapter in page order; a user that is not found becomes an
        // empty Optional, so result positions still match the entries.
        UserSearchResultImpl.UserSearchResultIterator resultIterator =
                new UserSearchResultImpl.UserSearchResultIterator(entriesForPage.iterator(), this.atlasUserAdapter);

        List<Optional<AtlasUser>> result = new ArrayList<>();
        while (resultIterator.hasNext()) {
            try {
                result.add(resultIterator.next());
            } catch (AtlasUserOperationFailedRuntimeException e) {
                throw e.getCause();
            }
        }
        return result;
    }

    /**
     * Sorts in place by the SortBy direction; it must run after all addAll calls, since later
     * additions are appended unsorted.
     */
    void sort() {
        if (this.sortBy.isAscending()) {
            this.entries.sort(UserSearchResultImpl.ascendingComparator);
        } else {
            this.entries.sort(UserSearchResultImpl.descendingComparator);
        }
    }

    @Override
    public int size() {
        return this.entries.size();
    }

    /**
     * Only sets the flag; the entries and any running iteration are left as they are.
     */
    void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * {@inheritDoc }
     */
    @Nonnull
    @Override
    public Iterator<Optional<AtlasUser>> iterator() {
        // Lazy: each call to next performs one adapter read, so a full walk costs one read per
        // entry.
        return new UserSearchResultImpl.UserSearchResultIterator(this.entries.iterator(), this.atlasUserAdapter);
    }

    /**
     * {@inheritDoc }
     */
    @Nonnull
    @Override
    public Iterator<Map<String, String>> coreAttributesIterator() {
        // Each element is a new map read from the directory manager; unlike iterator, a missing
        // user fails here instead of giving an empty value.
        return new UserSearchResultImpl.CoreAttributesIterator(this.entries.iterator(), this.directoryManager);
    }

    @Nonnull
    @Override
    public Iterator<String> keysIterator() {
        return new UserSearchResultImpl.KeysIterator(this.entries.iterator(), this.userKeyProvider);
    }

    @Nonnull
    @Override
    public List<String> getUserKeys() {
        // Drains a new KeysIterator, giving one key per entry in the current list order,
        // duplicates included.
        List<String> list = new ArrayList<>();
        this.keysIterator().forEachRemaining(list::add);
        return list;
    }

    /**
     * Maps each entry's username to a key through the provider; the directory id is not passed, so
     * equal usernames from different directories resolve through the same call.
     */
    private static class KeysIterator implements Iterator<String> {

        private final Iterator<UserSearchResultEntry> searchResultEntryIterator;
        private final UserKeyProvider userKeyProvider;

        public KeysIterator(Iterator<UserSearchResultEntry> searchResultEntryIterator,
                            UserKeyProvider userKeyProvider) {
            this.searchResultEntryIterator = searchResultEntryIterator;
            this.userKeyProvider = userKeyProvider;
        }


        @Override
        public boolean hasNext() {
            return this.searchResultEntryIterator.hasNext();
        }

        @Override
        public String next() {
            UserSearchResultEntry currentEntry = this.searchResultEntryIterator.next();
            return this.userKeyProvider.getUserKeyForUsername(currentEntry.getUsername());
        }
    }

    private static class UserSearchResultIterator implements Iterator<Optional<AtlasUser>> {

        private final Iterator<UserSearchResultEntry> searchResultEntryIterator;
        private final AtlasUserAdapter atlasUserAdapter;

        private UserSearchResultIterator(Iterator<UserSearchResultEntry> searchResultEntryIterator,
                                         AtlasUserAdapter atlasUserAdapter) {
            this.searchResultEntryIterator = searchResultEntryIterator;
            this.atlasUserAdapter = atlasUserAdapter;
        }

        @Override
        public boolean hasNext() {
            return this.searchResultEntryIterator.hasNext();
        }

        @Override
        public Optional<AtlasUser> next() {

            UserSearchResultEntry currentEntry = this.searchResultEntryIterator.next();

            // Reads the user back by name within the entry's own directory, which is why entries
            // keep the directory id.
            AtlasUserResult readResult =
                    this.atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME",
                            currentEntry.getUsername(),
                            currentEntry.getDirectoryId()));

            // Any result other than FAILED passes its resulting user on.
            if (readResult.getOperation() != AtlasUserResult.Operation.FAILED) {
                return Optional.of(readResult.getResultingUser())
                        .orElseThrow(() -> new AtlasUserRuntimeException(new AtlasUserOperationFailedException("Resulting user not present in result with success")));
            } else {
                // A not-found failure is not treated as an error: the user may be gone since the
                // search, and an empty Optional keeps its slot.
                if (readResult.isNotFound()) {
                    return Optional.empty();
                } else {
                    // The guard skips serialising the whole result to JSON when error logging is
                    // off.
                    if (logger.isErrorEnabled()) {
                        logger.error("Reading user failed: {}", JSONUtil.asJson(readResult));
                    }
                    // Iterator.next cannot throw checked exceptions, so the failure travels in a
                    // runtime wrapper that retrievePage unwraps.
                    throw new AtlasUserOperationFailedRuntimeException(new AtlasUserOperationFailedException("Reading user failed!"));
                }
            }

        }
    }


    private static class CoreAttributesIterator implements Iterator<Map<String, String>> {

        private final Iterator<UserSearchResultEntry> searchResultEntryIterator;
        private final DirectoryManager directoryManager;

        public CoreAttributesIterator(Iterator<UserSearchResultEntry> searchResultEntryIterator,
                                      DirectoryManager directoryManager) {
            this.searchResultEntryIterator = searchResultEntryIterator;
            this.directoryManager = directoryManager;
        }

        @Override
        public boolean hasNext() {
            return this.searchResultEntryIterator.hasNext();
        }

        @Override
        public Map<String, String> next() {

            UserSearchResultEntry currentEntry = this.searchResultEntryIterator.next();

            try {
                // Looks the user up by name in the entry's directory and copies seven core fields
                // into a map keyed by the same ATTR_ names used for sorting; the active flag is
                // stored as "true" or "false".
                UserWithAttributes userWithAttributes = this.directoryManager.findUserWithAttributesByName(
                        currentEntry.getDirectoryId(), currentEntry.getUsername());

                Map<String, String> coreAttributes = new HashMap<>();
                coreAttributes.put("ATTR_ID", userWithAttributes.getExternalId());
                coreAttributes.put("ATTR_ACTIVE", String.valueOf(userWithAttributes.isActive()));
                coreAttributes.put("ATTR_NAME", userWithAttributes.getName());
                coreAttributes.put("ATTR_FULLNAME", userWithAttributes.getDisplayName());
                coreAttributes.put("ATTR_FIRSTNAME", userWithAttributes.getFirstName());
                coreAttributes.put("ATTR_LASTNAME", userWithAttributes.getLastName());
                coreAttributes.put("ATTR_EMAIL", userWithAttributes.getEmailAddress());

                return coreAttributes;


            } catch (DirectoryNotFoundException | UserNotFoundException |
                    OperationFailedException e) {
                // All three directory failures, including a missing user, become the same runtime
                // wrapper, and nothing in this class unwraps it for this iterator.
                throw new AtlasUserOperationFailedRuntimeException(new AtlasUserOperationFailedException("Reading user failed!"));
            }
        }
    }

}
