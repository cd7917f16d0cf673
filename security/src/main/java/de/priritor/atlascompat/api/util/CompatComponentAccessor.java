/*
 * Base for compat APIs that fetch host components by class. The constructor checks every listed
 * class through getComponent and throws on the first that returns null.
 */
package de.priritor.atlascompat.api.util;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.api.exception.AtlasCompatComponentException;

public abstract class CompatComponentAccessor
{
    protected CompatComponentAccessor(Iterable<Class<?>> componentClassesToCheck) throws AtlasCompatApiException
    {
        for (Class<?> componentClass : componentClassesToCheck)
        {
            // getComponent runs during construction, before subclass fields are set, so
            // implementations must not rely on their own instance fields.
            if (getComponent(componentClass) == null)
            {
                throw new AtlasCompatComponentException("Component " + componentClass.getName() + " is not available");
            }
        }
    }

    public abstract <T> T getComponent(Class<T> clazz);
}
