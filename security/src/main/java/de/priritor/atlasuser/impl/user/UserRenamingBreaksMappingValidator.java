/*
 * Rename validation that first applies the inherited update checks. It then rejects a new username
 * already used in any directory ranked after the user's own by DirectoryAdapter position. Lookups
 * go through the Crowd DirectoryManager; a user found there, a vanished directory or a failed
 * lookup each ends validation with an exception.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.UserPresentInALowerDirectoryException;
import de.priritor.atlasuser.api.user.AtlasUser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRenamingBreaksMappingValidator extends DefaultAtlasUserValidator {

    @Inject
    protected DirectoryAdapter directoryAdapter;
    @Inject
    protected DirectoryManager directoryManager;

    private static Logger logger = LoggerFactory.getLogger(UserRenamingBreaksMappingValidator.class);


    @Override
    public void validateForRenaming(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        // Reuses the update rules rather than a rename-specific check; if they throw, no directory
        // is queried.
        super.validateForUpdate(atlasUser);
        requireUserNotPresentInLowerDirectoryWithSameUsername(atlasUser);
    }

    private void requireUserNotPresentInLowerDirectoryWithSameUsername(@Nonnull AtlasUser userToUpdate) throws AtlasUserValidationFailedException {
        // Falls back to ATTR_NAME when ATTR_NEW_NAME is absent; both lookups run because orElse
        // evaluates its argument eagerly.
        String newName = userToUpdate.get("ATTR_NEW_NAME").orElse(userToUpdate.get("ATTR_NAME").orElse(null));
        if (newName == null) {
            throw new AtlasUserValidationFailedException(userToUpdate.getReference(),
                "newUsername", null, "newUsername not given");
        }

        final long directoryId = userToUpdate.getReference().getDirectoryId();
        final int positionOfDirectory = directoryAdapter.getPosition(directoryId);
        // first remove directory and directories with higher priority
        List<AtlasUserDirectory> directories = new ArrayList<>(directoryAdapter.getDirectories());

        // Drops the user's own directory and every directory positioned at or before it. With
        // positions 0, 1 and 2 and the user in 1, only the directory at position 2 is searched.
        directories.removeIf(getRemovePredicate(positionOfDirectory));

        // is user present in a lower directory?
        for (AtlasUserDirectory curr : directories) {
            try {
                // A non-null user means the new name is already taken further down the order.
                final User res = directoryManager.findUserByName(curr.getId(), newName);
                if (res != null) {
                    throw new UserPresentInALowerDirectoryException(userToUpdate, String.valueOf(curr.getId()), curr.getName());
                }
            } catch (UserNotFoundException e) {
                // Not finding the name is the expected case; it is only logged at trace level
                // before the next directory is checked.
                logger.trace("User was not found in directory {} {}", curr.getId(), curr.getName());
            } catch (DirectoryNotFoundException e) {
                throw new AtlasUserValidationFailedException(userToUpdate.getReference(),
                    "Directory", curr.getId() + curr.getName(),
                    "Directory was not found while it was present a second ago");
            } catch (OperationFailedException e) {
                throw new AtlasUserValidationFailedException(userToUpdate.getReference(),
                    "OperationFailedException", null, "This exception happened when searching through the directory "
                    + curr.getId() + " " + curr.getName());
            }
        }
    }

    /**
     * Protected so subclasses can change which directories are skipped; the adapter is asked for
     * each directory's position on every test.
     */
    protected Predicate<AtlasUserDirectory> getRemovePredicate(final int positionOfDirectory) {
        return dir -> directoryAdapter.getPosition(dir.getId()) <= positionOfDirectory;
    }

}
