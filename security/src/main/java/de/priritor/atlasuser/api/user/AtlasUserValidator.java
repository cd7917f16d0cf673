/*
 * Checks a user before it is created, updated or renamed, with one method for each case. A
 * rejected user is signalled by throwing AtlasUserValidationFailedException, not by a return
 * value.
 */
package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;

import javax.annotation.Nonnull;

public interface AtlasUserValidator {

	void validateForCreate(@Nonnull AtlasUser user) throws AtlasUserValidationFailedException;

	void validateForUpdate(@Nonnull AtlasUser user) throws AtlasUserValidationFailedException;

	void validateForRenaming(@Nonnull AtlasUser user) throws AtlasUserValidationFailedException;

}
