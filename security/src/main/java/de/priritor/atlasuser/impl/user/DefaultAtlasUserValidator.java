package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserValidator;

import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * The DefaultAtlasUserValidator is an implementation of the AtlasUserValidator interface.
 * It provides basic validation of an AtlasUser object by checking that certain attributes are
 * not null/empty and that the email address is valid.
 */
public abstract class DefaultAtlasUserValidator implements AtlasUserValidator {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@]+@[^@]+\\.[^@]{2,}$"); // simple regex check that allows all kinds of characters

    /**
     * Validates that a given AtlasUser has valid fields for creation.
     *
     * @param atlasUser The AtlasUser to be validated
     * @throws AtlasUserValidationFailedException if the AtlasUser does not have valid fields for creation
     */
    @Override
    public void validateForCreate(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        // These checks run in order and stop at the first failure, so a missing name hides any
        // email errors.
        requireNotEmpty(atlasUser, "ATTR_NAME");
        requireValidEmail(atlasUser, "ATTR_EMAIL");
        requireAnyNotEmpty(atlasUser, "ATTR_FULLNAME", "ATTR_FIRSTNAME", "ATTR_LASTNAME");
    }


    /**
     * Validates that a given AtlasUser has valid fields for updating.
     *
     * @param atlasUser The AtlasUser to be validated
     * @throws AtlasUserValidationFailedException if the AtlasUser does not have valid fields for updating
     */
    @Override
    public void validateForUpdate(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        // The find-by attribute may appear in the update only with the same value. For example, a
        // user found by ATTR_NAME=alice that sets ATTR_NAME to bob is rejected. If the attribute
        // is absent, this check passes.
        String findByAttributeName = atlasUser.getReference().getFindByAttributeName();
        String findByAttributeValue = atlasUser.getReference().getFindByAttributeValue();
        Optional<String> optionalAttributeValue = atlasUser.get(findByAttributeName);
        if (optionalAttributeValue.isPresent() && !optionalAttributeValue.get().equals(findByAttributeValue)) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), findByAttributeName, findByAttributeValue, "findByAttribute must not be updated");
        }

        // On update only the attributes that are present are checked, and nothing is required.
        requireValidEmailIfPresent(atlasUser, "ATTR_EMAIL");
        requireNotEmptyIfPresent(atlasUser, "ATTR_NAME");
    }

    /**
     * Require that the attributeName is not empty if it exists in the atlasUser, otherwise throw an exception.
     *
     * @param atlasUser       the user to be validated
     * @param attributeName   the attribute name to validate
     * @throws AtlasUserValidationFailedException if the validation fails
     */
    public static void requireNotEmptyIfPresent(@Nonnull AtlasUser atlasUser, @Nonnull String attributeName) throws AtlasUserValidationFailedException {
        Optional<String> opt = atlasUser.get(attributeName);
        // A value made only of whitespace counts as empty.
        if (opt.isPresent() && opt.get().trim().isEmpty()) {
            throw  new AtlasUserValidationFailedException(atlasUser.getReference(), attributeName, opt.get(), "Must not be empty if present");
        }
    }

    /**
     * Requires that the specified attribute of the given AtlasUser is not empty.
     *
     * @param atlasUser the AtlasUser to validate
     * @param attributeName the name of the attribute to check
     * @throws AtlasUserValidationFailedException if the specified attribute is null or empty
     */
    public static void requireNotEmpty(@Nonnull AtlasUser atlasUser, @Nonnull String attributeName) throws AtlasUserValidationFailedException {
        // Absent and blank values are reported with different messages. The null message comes
        // first for an absent value.
        String value = atlasUser.get(attributeName).orElse(null);
        if (value == null) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), attributeName, null, "must not be null");
        } else if (value.trim().isEmpty()) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), attributeName, value, "must not be empty");
        }
    }

    /**
     * Requires that the email attribute of the given AtlasUser is valid if it is present.
     *
     * @param atlasUser the user to validate
     * @param attributeName the name of the attribute to check for a valid email
     * @throws AtlasUserValidationFailedException if the attribute is present but empty or not a valid email address
     */
    public static void requireValidEmailIfPresent(@Nonnull AtlasUser atlasUser, @Nonnull String attributeName) throws AtlasUserValidationFailedException {
        Optional<String> opt = atlasUser.get(attributeName);
        if (opt.isPresent()) {
            requireValidEmail(atlasUser, attributeName);
        }
    }

    /**
     * Requires that a valid email attribute is present for the given AtlasUser.
     *
     * @param atlasUser the user to validate
     * @param attributeName the name of the attribute to check for a valid email
     * @throws AtlasUserValidationFailedException if the attribute is not present or is not a valid email address
     */
    public static void requireValidEmail(@Nonnull AtlasUser atlasUser, @Nonnull String attributeName) throws AtlasUserValidationFailedException {
        // Absent or blank values fail here, so the pattern below only ever sees a present value.
        requireNotEmpty(atlasUser, attributeName);
        String value = atlasUser.get(attributeName).orElse("");
        if (!EMAIL_PATTERN.matcher(value).matches()) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), attributeName, value, "must be a valid email address");
        }
    }

    /**
     * Requires that at least one of the specified attributes is present and not empty for the given AtlasUser.
     *
     * @param atlasUser the user to validate
     * @param attributeNames the names of the attributes to check for presence and non-emptiness
     * @throws AtlasUserValidationFailedException if none of the specified attributes are present and non-empty
     */
    protected static void requireAnyNotEmpty(@Nonnull AtlasUser atlasUser, @Nonnull String... attributeNames) throws AtlasUserValidationFailedException {
        for (final String attributeName : attributeNames) {
            String value = atlasUser.get(attributeName).orElse(null);
            // Unlike requireNotEmpty, no trim is done here. A blank value such as " " counts as
            // set.
            if (value != null && !value.isEmpty()) {
                return; // at least one attribute is set
            }
        }
        // The error names all candidates joined with commas, for example
        // "ATTR_FULLNAME,ATTR_FIRSTNAME,ATTR_LASTNAME". With no names given, this always throws.
        throw new AtlasUserValidationFailedException(atlasUser.getReference(), String.join(",", attributeNames), null, "at least one attribute needs to be set");
    }

}
