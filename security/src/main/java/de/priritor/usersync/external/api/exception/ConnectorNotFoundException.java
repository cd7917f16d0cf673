/*
 * Checked exception with a message only; the SCIM endpoint answers it with 404.
 */
package de.priritor.usersync.external.api.exception;

public class ConnectorNotFoundException extends Exception {

    public ConnectorNotFoundException(final String message) {
        super(message);
    }
}
