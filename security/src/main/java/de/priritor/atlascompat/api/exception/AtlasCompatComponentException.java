package de.priritor.atlascompat.api.exception;

/**
 * A component the compat API needs is not ready or not installed.
 */
public class AtlasCompatComponentException extends AtlasCompatApiException
{
    /**
     * Thrown by the accessor constructor when a component lookup yields null.
     */
    public AtlasCompatComponentException(String message)
    {
        super(message);
    }
}
