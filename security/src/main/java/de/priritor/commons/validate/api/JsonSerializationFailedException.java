/*
 * Unchecked wrapper that JSONUtil.asJson throws when writing JSON fails.
 */
package de.priritor.commons.validate.api;

public class JsonSerializationFailedException extends RuntimeException {

    public JsonSerializationFailedException(final Throwable cause) {
        super(cause);
    }
}
