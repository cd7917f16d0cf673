/*
 * Checked exception carrying only a message, with no cause attached.
 */
package de.priritor.reconfigure;

public class WebSudoRequiredException extends Exception {

    public WebSudoRequiredException(final String message) {
        super(message);
    }
}
