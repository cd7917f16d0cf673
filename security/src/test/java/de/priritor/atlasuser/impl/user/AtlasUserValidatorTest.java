/*
 * Checks BambooAtlasUserValidator's name and email rules on users built without any store, and
 * checks the renaming validator against a host that has a second, lower directory.
 */
package de.priritor.atlasuser.impl.user;

import static de.priritor.atlasuser.impl.user.AtlasUserTestHost.user;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.UserPresentInALowerDirectoryException;
import de.priritor.atlasuser.api.user.AtlasUser;

import org.junit.jupiter.api.Test;

class AtlasUserValidatorTest {

    private static AtlasUser rename(long directoryId, String from, String to) {
        // Finds the user by its old name and carries the new name in ATTR_NEW_NAME, the shape a
        // rename request has.
        return AtlasUser.builder().findBy("ATTR_NAME", from).in(directoryId).with("ATTR_NEW_NAME", to).build();
    }

    @Test
    void bambooValidatorRefusesSpacesLongNamesAndIllegalCharacters() {
        final BambooAtlasUserValidator validator = new BambooAtlasUserValidator();

        assertDoesNotThrow(() -> validator.validateForCreate(user(1, "anna").build()));
        assertDoesNotThrow(() -> validator.validateForRenaming(rename(1, "anna", "anna.b")));
        // Refused: a trailing space, 256 characters, a '<' in the name, and an email "anna" with
        // no domain part.
        assertThrows(AtlasUserValidationFailedException.class, () -> validator.validateForRenaming(rename(1, "anna", "anna ")));
        assertThrows(AtlasUserValidationFailedException.class, () -> validator.validateForRenaming(rename(1, "anna", "a".repeat(256))));
        assertThrows(AtlasUserValidationFailedException.class, () -> validator.validateForCreate(user(1, "an<na").build()));
        assertThrows(AtlasUserValidationFailedException.class, () -> validator.validateForCreate(user(1, "anna").with("ATTR_EMAIL", "anna").build()));
    }

    @Test
    void renamingValidatorRefusesNamesOfUsersInLowerDirectoriesOnly() throws Exception {
        final AtlasUserTestHost host = new AtlasUserTestHost();
        // Lower is added after Internal, so it is the directory below it.
        final long lower = host.addAtlasUserDirectory("Lower", false);
        host.create(user(host.internalDirectoryId, "anna"));
        host.create(user(lower, "bert"));

        // Renaming anna in Internal to bert fails because bert exists in the lower directory; the
        // opposite rename passes because anna lives only above Lower.
        assertThrows(UserPresentInALowerDirectoryException.class,
                () -> host.validator.validateForRenaming(rename(host.internalDirectoryId, "anna", "bert")));
        assertDoesNotThrow(() -> host.validator.validateForRenaming(rename(lower, "bert", "anna")));
    }
}
