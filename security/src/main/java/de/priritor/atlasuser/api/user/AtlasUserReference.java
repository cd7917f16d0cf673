/*
 * Picks out one user by an attribute key and that attribute's value, within a directory id. The
 * find-by helpers are skipped when the object is written to JSON. The static factories build
 * ImmutableAtlasUserReference instances and turn the value into a string first.
 */
package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.impl.user.ImmutableAtlasUserReference;

import java.io.Serializable;

import javax.annotation.Nonnull;

public interface AtlasUserReference extends Serializable {

	@Nonnull
	String getFindByAttributeName();

	@Nonnull
	String getFindByAttributeValue();

	long getDirectoryId();

	@JsonIgnore
	default boolean isFindById() {
		// An exact match on the key, so at most one of the three isFindBy methods is true for a
		// given reference.
		return getFindByAttributeName().equals(AtlasUserKeys.ATTRIBUTE_ID);
	}

	@JsonIgnore
	default boolean isFindByName() {
		return getFindByAttributeName().equals(AtlasUserKeys.ATTRIBUTE_USERNAME);
	}

	@JsonIgnore
	default boolean isFindByEmail() {
		return getFindByAttributeName().equals(AtlasUserKeys.ATTRIBUTE_EMAIL);
	}

	static @Nonnull AtlasUserReference create(@Nonnull final String findByAttributeName,
			@Nonnull final Object findByAttributeValue, final long directoryId) {
		// String.valueOf turns a number such as 42 into "42", so 42 and "42" are stored as the
		// same value.
		return new ImmutableAtlasUserReference(findByAttributeName, String.valueOf(findByAttributeValue), directoryId);
	}

	static @Nonnull AtlasUserReference byUsername(@Nonnull final String username, final long directoryId) {
		return create(AtlasUserKeys.ATTRIBUTE_USERNAME, username, directoryId);
	}

}
