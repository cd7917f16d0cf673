package de.priritor.commons.validate.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.impl.ValidationMessageImpl;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Context for a validation message.
 * Allows associating a descriptive explanation of the error to a link in the UI, for example
 * to the field with the errors.
 */
public interface ValidationMessage {
    /**
     * Human-readable error message.
     */
    @Nonnull
    String getText();

    /**
     * UI element identifier for the HTML element that caused the error.
     */
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    String getLink();

    /**
     * Creates a ValidationMessage with text and html element identifier.
     *
     * @param text Human-readable error description.
     * @param link UI element identifier for the HTML element that caused the error.
     * @return ValidationMessage
     */
    @JsonCreator
    static ValidationMessage create(@JsonProperty("text") @Nonnull String text,
                                    @JsonProperty("link") @Nullable String link) {
        // Jackson builds instances through this factory from the "text" and "link" properties; an
        // absent "link" arrives as null.
        return new ValidationMessageImpl(text, link);
    }

    /**
     * Creates a ValidationMessage with text only.
     *
     * @param text Human-readable error description.
     * @return ValidationMessage
     */
    static ValidationMessage create(@Nonnull String text) {
        // A null link is left out of serialized JSON because of the NON_NULL rule on getLink.
        return new ValidationMessageImpl(text, null);
    }

    /**
     * Create Copy of another ValidationMessage.
     *
     * @param other Other ValidationMessage.
     * @return A new ValidationMessage instance.
     */
    static ValidationMessage create(@Nonnull ValidationMessage other) {
        // Reads both getters, so the copy is always a ValidationMessageImpl whatever the source
        // implementation, and compares equal to the source.
        return create(other.getText(), other.getLink());
    }
}
