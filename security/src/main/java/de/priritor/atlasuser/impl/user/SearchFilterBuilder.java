/*
 * Fluent builder that collects optional user search criteria and hands them unchanged to
 * SearchFilterImpl in build. A criterion left at null counts as unset; only the directory, the
 * group-membership flag and the list of last-activity attributes start with values. Each setter
 * returns this, so calls chain in any order, and a later call to the same setter replaces the
 * earlier value. Collections are stored by reference, so filters built here share them with the
 * caller.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.SearchFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class SearchFilterBuilder {

    /**
     * Stays AtlasUserKeys.ANY_DIRECTORY_SEQUENTIAL unless directoryId is called.
     */
    private long directoryId = AtlasUserKeys.ANY_DIRECTORY_SEQUENTIAL;
    /**
     * Boxed so that null means no filter on activity, distinct from true or false.
     */
    private Boolean activityState = null;
    private String baseAttributesContain = null;
    private Set<String> inGroups = null;
    private Set<String> notInGroups = null;
    private Set<String> applicationAccess = null;
    private Set<String> includedUsernames = null;
    private Set<String> excludedUsernames = null;

    private List<AttributeFilter> attributeFilters = null;

    private Boolean lastKnownActivityPresent = null;
    private Long lastKnownActivityBefore = null;
    private Long lastKnownActivityOnOrAfter = null;
    private boolean searchByGroupMemberships = false;

    /**
     * Attribute names consulted for last-known activity; these three are used unless replaced, and
     * build passes them on even when no activity criterion is set.
     */
    @Nonnull
    private List<String> attributesForLastKnownActivity = Arrays.asList("lastAuthenticated", "login.lastLoginMillis",
        "lastActivityMillis");

    public SearchFilterBuilder directoryId(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public SearchFilterBuilder activityState(boolean activityState) {
        this.activityState = activityState;
        return this;
    }

    public SearchFilterBuilder baseAttributesContain(String baseAttributesContain) {
        this.baseAttributesContain = baseAttributesContain;
        return this;
    }

    public SearchFilterBuilder inGroups(Set<String> inGroups) {
        this.inGroups = inGroups;
        return this;
    }

    /**
     * The varargs form collects into a set, so duplicate names collapse. No arguments gives an
     * empty set rather than null, which is not the same as leaving the criterion unset. The other
     * varargs set setters work the same way.
     */
    public SearchFilterBuilder inGroups(String... inGroups) {
        return inGroups(Stream.of(inGroups).collect(Collectors.toSet()));
    }

    public SearchFilterBuilder notInGroups(Set<String> notInGroups) {
        this.notInGroups = notInGroups;
        return this;
    }

    public SearchFilterBuilder notInGroups(String... notInGroups) {
        return notInGroups(Stream.of(notInGroups).collect(Collectors.toSet()));
    }

    public SearchFilterBuilder applicationAccess(Set<String> applicationAccess) {
        this.applicationAccess = applicationAccess;
        return this;
    }

    public SearchFilterBuilder applicationAccess(String... applicationAccess) {
        return applicationAccess(Stream.of(applicationAccess).collect(Collectors.toSet()));
    }

    public SearchFilterBuilder includedUsernames(Set<String> includedUsernames) {
        this.includedUsernames = includedUsernames;
        return this;
    }

    public SearchFilterBuilder includedUsernames(String... includedUsernames) {
        return includedUsernames(Stream.of(includedUsernames).collect(Collectors.toSet()));
    }

    public SearchFilterBuilder excludedUsernames(Set<String> excludedUsernames) {
        this.excludedUsernames = excludedUsernames;
        return this;
    }

    public SearchFilterBuilder excludedUsernames(String... excludedUsernames) {
        return excludedUsernames(Stream.of(excludedUsernames).collect(Collectors.toSet()));
    }

    /**
     * Boxed; passing null clears the bound again.
     */
    public SearchFilterBuilder lastKnownActivityBefore(Long lastKnownActivityBefore) {
        this.lastKnownActivityBefore = lastKnownActivityBefore;
        return this;
    }

    public SearchFilterBuilder lastKnownActivityOnOrAfter(Long lastKnownActivityOnOrAfter) {
        this.lastKnownActivityOnOrAfter = lastKnownActivityOnOrAfter;
        return this;
    }

    public SearchFilterBuilder lastKnownActivityPresent(Boolean lastKnownActivityPresent) {
        this.lastKnownActivityPresent = lastKnownActivityPresent;
        return this;
    }

    public SearchFilterBuilder attributeFilters(List<AttributeFilter> attributeFilters) {
        this.attributeFilters = attributeFilters;
        return this;
    }

    public SearchFilterBuilder attributeFilters(AttributeFilter... attributeFilters) {
        // Arrays.asList gives a fixed-size list backed by the given array that keeps order and
        // duplicates, so later writes to that array show through in the filter.
        return attributeFilters(Arrays.asList(attributeFilters));
    }

    public SearchFilterBuilder attributesForLastKnownActivity(@Nonnull List<String> attributesForLastKnownActivity) {
        this.attributesForLastKnownActivity = attributesForLastKnownActivity;
        return this;
    }

    /**
     * Same wrapping as attributeFilters; calling it with no arguments replaces the three defaults
     * with an empty list.
     */
    public SearchFilterBuilder attributesForLastKnownActivity(@Nonnull String... attributesForLastKnownActivity) {
        return attributesForLastKnownActivity(Arrays.asList(attributesForLastKnownActivity));
    }

    public SearchFilterBuilder searchByGroupMemberships(boolean searchByGroupMemberships) {
        this.searchByGroupMemberships = searchByGroupMemberships;
        return this;
    }

    /**
     * Can be called repeatedly; each call creates a new SearchFilterImpl from the current values,
     * and those filters share any collections set on the builder.
     */
    public SearchFilter build() {
        return new SearchFilterImpl(directoryId, activityState, baseAttributesContain, inGroups,
            notInGroups, applicationAccess, includedUsernames, excludedUsernames, attributeFilters,
            lastKnownActivityPresent, lastKnownActivityBefore, lastKnownActivityOnOrAfter,
            attributesForLastKnownActivity, searchByGroupMemberships);
    }

}
