/*
 * Implemented by objects that check themselves and report a non-null result.
 */
package de.priritor.commons.validate.api;

import javax.annotation.Nonnull;

public interface Validatable {

    @Nonnull
    ValidationResult validate();
}
