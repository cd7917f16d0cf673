/*
 * Immutable pair of message text and optional link, with value equality defined across all
 * ValidationMessage implementations.
 */
package de.priritor.commons.validate.impl;

import de.priritor.commons.validate.api.ValidationMessage;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ValidationMessageImpl implements ValidationMessage {
    private final String message;
    private final String link;

    public ValidationMessageImpl(@Nonnull String message, @Nullable String link) {
        this.message = message;
        this.link = link;
    }

    @Nonnull
    @Override
    public String getText() {
        return message;
    }

    @Nullable
    @Override
    public String getLink() {
        return link;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Accepts any ValidationMessage and compares through its getters, so instances of
        // different classes with equal text and link are equal.
        if (!(o instanceof ValidationMessage)) return false;
        ValidationMessage that = (ValidationMessage) o;
        return Objects.equals(message, that.getText()) && Objects.equals(link, that.getLink());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, and a null link is allowed.
        return Objects.hash(message, link);
    }
}
