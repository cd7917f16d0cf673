/*
 * Unchecked exception that carries only a message, no cause.
 */
package de.priritor.commons.net;

public class HTTPWrapperException extends RuntimeException {

    public HTTPWrapperException(final String message) {
        super(message);
    }
}
