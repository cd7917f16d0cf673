/*
 * Checked exception that carries only a message and no cause.
 */
package de.priritor.usersync.external.api.exception;

public class ConnectorNotAvailableException extends Exception {

    public ConnectorNotAvailableException(final String message) {
        super(message);
    }
}
