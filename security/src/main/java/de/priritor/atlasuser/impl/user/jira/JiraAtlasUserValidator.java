package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.user.UserKeyService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.UserRenamingBreaksMappingValidator;
import de.priritor.commons.util.JSONUtil;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;

@JiraComponent
public class JiraAtlasUserValidator extends UserRenamingBreaksMappingValidator {
	/**
	 * Counted in characters: a 60-character name passes, 61 fails.
	 */
	private static final int MAX_NAME_LENGTH = 60;

	private final UserKeyService userKeyService;

	@Inject
	public JiraAtlasUserValidator(
		@JiraImport final UserKeyService userKeyService) {
		this.userKeyService = userKeyService;
	}

	/**
	 * Runs the base checks, then checks the name length and the entity properties.
	 *
	 * @param atlasUser the user to be created
	 * @throws AtlasUserValidationFailedException when the name is too long or validation fails otherwise
	 */
	@Override
	public void validateForCreate(@Nonnull final AtlasUser atlasUser) throws AtlasUserValidationFailedException {
		super.validateForCreate(atlasUser);
		// A missing name counts as empty and passes the length check; base-check failures are
		// reported first.
		final String name = atlasUser.get("ATTR_NAME").orElse("");
		if (name.length() > MAX_NAME_LENGTH) {
			throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME", name, " must not exceed " + MAX_NAME_LENGTH + " characters due to https://jira.atlassian.com/browse/JRASERVER-42614");
		}
		this.validateEntityProperties(atlasUser);
	}

	/**
	 * Runs the base renaming check only when the new username already has a user key.
	 *
	 * @throws AtlasUserValidationFailedException when no new username is given or validation fails otherwise
	 */
	@Override
	public void validateForRenaming(@Nonnull final AtlasUser userToUpdate) throws AtlasUserValidationFailedException {
		// A missing new name falls back to the current name, so only a user with neither attribute
		// is rejected.
		final String newName = userToUpdate.get("ATTR_NEW_NAME").orElse(userToUpdate.get("ATTR_NAME").orElse(null));
		if (newName == null) {
			throw new AtlasUserValidationFailedException(userToUpdate.getReference(), "newUsername", null, "newUsername not given");
		}
		final String key = this.userKeyService.getKeyForUsername(newName);
		// The base renaming check runs only when the new username already maps to a user key; a
		// null key skips it.
		if (key != null) {
			super.validateForRenaming(userToUpdate);
		}
		// Entity properties are checked whether or not the base check ran.
		this.validateEntityProperties(userToUpdate);
	}

	@Override
	public void validateForUpdate(@Nonnull final AtlasUser atlasUser) throws AtlasUserValidationFailedException {
		super.validateForUpdate(atlasUser);
		this.validateEntityProperties(atlasUser);
	}

	public void validateEntityProperties(@Nonnull final AtlasUser atlasUser) throws AtlasUserValidationFailedException {
		for (final String key: atlasUser.getAttributeKeys()) {
			// Only attributes under the entity-property prefix must hold JSON; absent values pass.
			if (key.startsWith("JIRA." + JiraApplicationAttributeAdapter.PREFIX_ENTITY_PROPERTIES)) {
				final Optional<String> valueOpt = atlasUser.get(key);
				if ((valueOpt.isPresent()) && (!JSONUtil.isValidJson(valueOpt.get()))) {
					throw new AtlasUserValidationFailedException(atlasUser.getReference(), key, valueOpt.get(), "is no valid JSON");
				}
			}
		}
	}
}
