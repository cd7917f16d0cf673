/*
 * Adds username checks to the inherited validation: creation runs the base checks and then the
 * username checks, renaming runs only the username checks, and updates use the inherited rules
 * unchanged.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * BambooAtlasUserValidator is responsible for validating AtlasUsers in the context of Bamboo.
 *
 * In addition to the default validation, Bamboo usernames must not have leading or trailing spaces,
 * must not exceed 255 characters and must not contain any of the following characters:
 * `/`, `\`, `<`, `>`, `'`, `"`
 */
@BambooComponent
public class BambooAtlasUserValidator extends DefaultAtlasUserValidator {

    private static final int MAX_NAME_LENGTH = 255;
    /**
     * A single double quote, single quote, angle bracket, slash or backslash anywhere in the name
     * is enough for find() to match.
     */
    private static final Pattern illegalCharactersPattern = Pattern.compile("[\"'<>/\\\\]+");

    @Override
    public void validateForCreate(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        super.validateForCreate(atlasUser);
        validateUsername(atlasUser);
    }

    @Override
    public void validateForRenaming(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        // The base class is not called here, so a rename is not checked for email or name fields.
        validateUsername(atlasUser);
    }

    private void validateUsername(AtlasUser atlasUser)  throws AtlasUserValidationFailedException {
        // A new name, when set, takes precedence over the current one; with neither present there
        // is nothing to check.
        String username = atlasUser.get("ATTR_NEW_NAME").orElse(atlasUser.get("ATTR_NAME").orElse(null));
        if (username == null) return;
        // For example "bob " trims to "bob", so it is rejected.
        if (!Objects.equals(username.trim(), username)) {
            // Errors are reported under ATTR_NAME even when the value came from ATTR_NEW_NAME.
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME", username, " must not have trailing or leading spaces.");
        }
        if (username.length() > MAX_NAME_LENGTH) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME", username, " must not exceed "+MAX_NAME_LENGTH+" characters.");
        }
        if (illegalCharactersPattern.matcher(username).find()) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME", username, " contains illegal characters. The following characters are invalid in usernames: '\\', `/`, '<', '>', \', or \".");
        }
    }
}
