/*
 * Read-only carrier for search criteria, normally created by SearchFilterBuilder.build. Each
 * getter returns the stored reference, with null meaning the criterion was not given. The two
 * has-methods report whether any last-activity or attribute criterion is present, so a consumer
 * can skip those checks. Nothing is copied or validated, so changes to the passed sets or lists
 * stay visible here.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class SearchFilterImpl implements SearchFilter {

    /**
     * Primitive, so it always holds a value, unlike the boxed criteria below.
     */
    private final long directoryId;
    private final Boolean activityState;
    private final String baseAttributesContain;
    private final Set<String> inGroups;
    private final Set<String> notInGroups;
    private final Set<String> applicationAccess;
    private final Set<String> includedUsernames;
    private final Set<String> excludedUsernames;

    private final List<AttributeFilter> attributeFilters;

    private final Boolean lastKnownActivityPresent;
    private final Long lastKnownActivityBefore;
    private final Long lastKnownActivityOnOrAfter;
    private final List<String> attributesForLastKnownActivity;
    private final boolean searchByGroupMemberships;

    /**
     * Parameters follow the same order as the builder's build call. Swapping two adjacent Set or
     * Long arguments still compiles, so keep this order in step with SearchFilterBuilder.
     */
    public SearchFilterImpl(long directoryId, Boolean activityState,
                     String baseAttributesContain, Set<String> inGroups,
                     Set<String> notInGroups, Set<String> applicationAccess,
                     Set<String> includedUsernames, Set<String> excludedUsernames,
                     List<AttributeFilter> attributeFilters,
                     Boolean lastKnownActivityPresent, Long lastKnownActivityBefore,
                    Long lastKnownActivityOnOrAfter,
                     List<String> attributesForLastKnownActivity,
                    boolean searchByGroupMemberships) {

        this.directoryId = directoryId;
        this.activityState = activityState;
        this.baseAttributesContain = baseAttributesContain;
        this.inGroups = inGroups;
        this.notInGroups = notInGroups;
        this.applicationAccess = applicationAccess;
        this.includedUsernames = includedUsernames;
        this.excludedUsernames = excludedUsernames;
        this.attributeFilters = attributeFilters;
        this.lastKnownActivityPresent = lastKnownActivityPresent;
        this.lastKnownActivityBefore = lastKnownActivityBefore;
        this.lastKnownActivityOnOrAfter = lastKnownActivityOnOrAfter;
        this.attributesForLastKnownActivity = attributesForLastKnownActivity;
        this.searchByGroupMemberships = searchByGroupMemberships;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public List<AttributeFilter> getAttributeFilters() {
        return attributeFilters;
    }

    @Override
    @Nullable
    public Boolean getActivityState() {
        return activityState;
    }

    @Override
    @Nullable
    public String getBaseAttributesContain() {
        return baseAttributesContain;
    }

    @Override
    public Set<String> getInGroups() {
        return inGroups;
    }

    @Override
    public Set<String> getNotInGroups() {
        return notInGroups;
    }

    @Override
    public Set<String> getApplicationAccess() {
        return applicationAccess;
    }

    @Override
    public Set<String> getIncludedUsernames() {
        return includedUsernames;
    }

    @Override
    public Set<String> getExcludedUsernames() {
        return excludedUsernames;
    }

    @Override
    @Nullable
    public Boolean getLastKnownActivityPresent() {
        return lastKnownActivityPresent;
    }

    @Override
    @Nullable
    public Long getLastKnownActivityBefore() {
        return lastKnownActivityBefore;
    }

    @Override
    @Nullable
    public Long getLastKnownActivityOnOrAfter() {
        return lastKnownActivityOnOrAfter;
    }

    /**
     * Marked nullable although the builder supplies a non-null default; a filter built directly
     * through the constructor may hold null.
     */
    @Nullable
    @Override
    public List<String> getAttributesForLastKnownActivity() {
        return attributesForLastKnownActivity;
    }

    @Override
    public boolean hasLastKnownActivity() {
        // True if any one of the three activity criteria is set. For example, setting only
        // lastKnownActivityBefore to 1000L gives true, and Boolean.FALSE for
        // lastKnownActivityPresent also counts, since only null is checked.
        return lastKnownActivityPresent != null || lastKnownActivityBefore != null || lastKnownActivityOnOrAfter != null;
    }

    @Override
    public boolean hasAttributeFilter() {
        // A null list and an empty list both give false, so an explicitly empty filter list
        // behaves like none here.
        return attributeFilters != null && !attributeFilters.isEmpty();
    }

    @Override
    public boolean isSearchByGroupMemberships() {
        return this.searchByGroupMemberships;
    }
}
