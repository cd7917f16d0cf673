/*
 * Holds the criteria for a user search within one directory. These cover activity state, text
 * within base attributes, group membership, application access, included and excluded usernames,
 * attribute filters and a last-known-activity window. Instances come from SearchFilterBuilder.
 */
package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.user.SearchFilterBuilder;

import java.util.List;
import java.util.Set;

public interface SearchFilter {

	static SearchFilterBuilder builder() {
		return new SearchFilterBuilder();
	}

	long getDirectoryId();

	Boolean getActivityState();

	String getBaseAttributesContain();

	Set<String> getInGroups();

	Set<String> getNotInGroups();

	Set<String> getApplicationAccess();

	Set<String> getIncludedUsernames();

	Set<String> getExcludedUsernames();

	List<AttributeFilter> getAttributeFilters();

	Boolean getLastKnownActivityPresent();

	Long getLastKnownActivityBefore();

	Long getLastKnownActivityOnOrAfter();

	boolean hasLastKnownActivity();

	boolean hasAttributeFilter();

	List<String> getAttributesForLastKnownActivity();

	boolean isSearchByGroupMemberships();

}
