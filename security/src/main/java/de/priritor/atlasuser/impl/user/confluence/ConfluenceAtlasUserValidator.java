/*
 * Checks usernames for characters that are not allowed, in addition to the inherited checks for
 * both creating and renaming a user; the inherited checks run first.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.UserRenamingBreaksMappingValidator;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

@ConfluenceComponent
public class ConfluenceAtlasUserValidator extends UserRenamingBreaksMappingValidator {

    /**
     * Matches any run of the characters + , \ < > ' and "; find() below makes a single occurrence
     * anywhere in the name enough to fail.
     */
    private final static Pattern illegalCharactersPattern = Pattern.compile("[\\+,\\\\<>'\"]+");

    @Override
    public void validateForCreate(final @Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        super.validateForCreate(atlasUser);
        validateUsername(atlasUser);
    }

    @Override
    public void validateForRenaming(final @Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        super.validateForRenaming(atlasUser);
        validateUsername(atlasUser);
    }

    private void validateUsername(final @Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        // A new name (ATTR_NEW_NAME) takes precedence over the current one (ATTR_NAME), so a
        // rename is checked against its target name.
        final String username = atlasUser.get("ATTR_NEW_NAME").orElse(atlasUser.get("ATTR_NAME").orElse(null));
        // With neither name attribute present there is nothing to check, so validation passes.
        if(username == null)
            return;

        // For example "john,doe" is rejected against ATTR_NAME, while "john.doe" passes.
        if(illegalCharactersPattern.matcher(username).find())
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME", username,
                                                         " contains illegal characters. The following characters are invalid in usernames: '+', ',', '\\', '<', '>', ', or \".");
    }
}
