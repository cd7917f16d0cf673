/*
 * Checked exception with a message only; the SCIM endpoint answers it with 500.
 */
package de.priritor.usersync.external.api.exception;

public class ConnectorFactoryNotAvailableException extends Exception {

    public ConnectorFactoryNotAvailableException(final String message) {
        super(message);
    }
}
