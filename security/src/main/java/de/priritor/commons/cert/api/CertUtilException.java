/*
 * Checked exception thrown by the certificate utility methods. It carries either a message or a
 * wrapped cause.
 */
package de.priritor.commons.cert.api;

public class CertUtilException extends Exception {

    public CertUtilException(final String message) {
        super(message);
    }

    public CertUtilException(final Throwable cause) {
        super(cause);
    }
}
