/*
 * Checked base exception of the compat API, with or without a cause; AtlasCompatComponentException
 * extends it for missing components.
 */
package de.priritor.atlascompat.api.exception;

public class AtlasCompatApiException extends Exception
{
    public AtlasCompatApiException(String message)
    {
        super(message);
    }

    public AtlasCompatApiException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public AtlasCompatApiException(Throwable cause)
    {
        super(cause);
    }
}
