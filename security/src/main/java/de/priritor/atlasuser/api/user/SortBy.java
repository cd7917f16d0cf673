/*
 * Names the attribute to sort users by and the direction; name() sorts by username in ascending
 * order.
 */
package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.user.SortByImpl;

public interface SortBy {

	boolean isAscending();

	String getAttributeName();

	boolean isByName();

	static SortBy name() {
		return name(true);
	}

	static SortBy name(final boolean ascending) {
		return new SortByImpl(AtlasUserKeys.ATTRIBUTE_USERNAME, ascending);
	}

}
