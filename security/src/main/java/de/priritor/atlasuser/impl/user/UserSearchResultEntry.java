/*
 * Captures, from an embedded or model Crowd user or from a bare username, what is needed to read a
 * user again later (directory id and username). It also keeps the string chosen for sorting and
 * the directory's position in the search order. The nested comparator orders entries by that
 * string and can flip the direction, but in both directions it breaks ties by directory order
 * ascending. Equality ignores the sort string and the directory order.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.embedded.api.User;

import de.priritor.atlasuser.api.user.SortBy;

import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for storing required user details for further processing, retrieval and sorting
 */
public class UserSearchResultEntry {

    private final long directoryId;
    /**
     * Position of the source directory in the search; used only as the comparator's tie-breaker,
     * never in equals or hashCode.
     */
    private final int directoryOrder;

    private final String username;

    /**
     * Fixed at construction from the SortBy attribute name, so sorting by another attribute needs
     * new entries.
     */
    private final String sortByAttributeValue;

    private static final Logger logger = LoggerFactory.getLogger(UserSearchResultEntry.class);


    /**
     * ATTR_NAME, ATTR_EMAIL and ATTR_FULLNAME pick the user's name, email address or display name;
     * any other attribute name is logged and falls back to the username.
     */
    public UserSearchResultEntry(User embeddedCrowdUser, int directoryOrder, SortBy sortBy) {
        switch (sortBy.getAttributeName()) {
            case "ATTR_NAME":
                this.sortByAttributeValue = embeddedCrowdUser.getName();
                break;
            case "ATTR_EMAIL":
                this.sortByAttributeValue = embeddedCrowdUser.getEmailAddress();
                break;
            case "ATTR_FULLNAME":
                this.sortByAttributeValue = embeddedCrowdUser.getDisplayName();
                break;
            default:
                logger.warn("Unknown sortBy-Attribute {}, sorting by username", sortBy.getAttributeName());
                this.sortByAttributeValue = embeddedCrowdUser.getName();
                break;
        }

        this.directoryId = embeddedCrowdUser.getDirectoryId();
        this.directoryOrder = directoryOrder;
        this.username = embeddedCrowdUser.getName();
    }

    public UserSearchResultEntry(@Nonnull com.atlassian.crowd.model.user.User crowdUser, int directoryOrder, @Nonnull SortBy sortBy) {

        switch (sortBy.getAttributeName()) {
            case "ATTR_NAME":
                this.sortByAttributeValue = crowdUser.getName();
                break;
            case "ATTR_EMAIL":
                this.sortByAttributeValue = crowdUser.getEmailAddress();
                break;
            case "ATTR_FULLNAME":
                this.sortByAttributeValue = crowdUser.getDisplayName();
                break;
            default:
                logger.warn("Unknown sortBy-Attribute {}, sorting by username", sortBy.getAttributeName());
                this.sortByAttributeValue = crowdUser.getName();
                break;
        }

        this.directoryId = crowdUser.getDirectoryId();
        this.directoryOrder = directoryOrder;
        this.username = crowdUser.getName();
    }

    /**
     * Without a user object there is nothing else to sort by, so the username doubles as the sort
     * value.
     */
    public UserSearchResultEntry(String username, long directoryId, int directoryOrder) {
        this.username = username;
        this.directoryId = directoryId;
        this.directoryOrder = directoryOrder;
        this.sortByAttributeValue = username;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public int getDirectoryOrder() {
        return directoryOrder;
    }

    public String getUsername() {
        return username;
    }

    String getSortByAttributeValue() {
        return this.sortByAttributeValue;
    }

    /**
     * Entries are equal when both directory id and username match, so the same username found in
     * two directories gives two distinct entries.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserSearchResultEntry that = (UserSearchResultEntry) o;
        return directoryId == that.directoryId &&
                Objects.equals(username, that.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(directoryId, username);
    }


    /**
     * Sort values must be non-null, because compare calls String.compareTo on them.
     */
    public static class UserSearchResultEntryComparator implements Comparator<UserSearchResultEntry> {

        private final boolean ascending;

        public UserSearchResultEntryComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(UserSearchResultEntry o1, UserSearchResultEntry o2) {

            // Ties are settled before the direction is applied: equal values from directory orders
            // 2 and 1 put order 1 first whether ascending or descending.
            if (o1.getSortByAttributeValue().compareTo(o2.sortByAttributeValue) == 0) {
                return Integer.compare(o1.directoryOrder, o2.directoryOrder);
            }
            // Natural String order: "anna" against "bob" gives a negative number, so anna comes
            // first ascending; the factor -1 puts bob first when descending.
            if (this.ascending) {
                return o1.getSortByAttributeValue().compareTo(o2.sortByAttributeValue);
            } else {
                return o1.getSortByAttributeValue().compareTo(o2.sortByAttributeValue) * -1;
            }

        }

        /**
         * Flipping the flag, instead of using the default reversed, keeps the directory-order
         * tie-break ascending; the default would reverse the ties as well.
         */
        @Override
        public Comparator<UserSearchResultEntry> reversed() {
            return new UserSearchResultEntryComparator(!this.ascending);
        }
    }
}
