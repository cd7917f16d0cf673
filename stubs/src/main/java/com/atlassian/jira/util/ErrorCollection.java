// Stand-in for Jira's error collection of a refused operation.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Jira's ErrorCollection is an interface that also holds field errors.
 */
public class ErrorCollection {

    private final Collection<String> errorMessages = new ArrayList<>();

    public void addErrorMessage(final String message) {
        errorMessages.add(message);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }
}
