/*
 * Base for Jira compat APIs that fetches host OSGi components through Jira's ComponentAccessor,
 * returning null with an error log when a component's class is missing at runtime; subclasses
 * supply the logger used for that message.
 */
package de.priritor.atlascompat.jira;

import com.atlassian.jira.component.ComponentAccessor;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.api.util.CompatComponentAccessor;

import org.slf4j.Logger;

public abstract class JiraComponentAccessor extends CompatComponentAccessor
{
    protected abstract Logger getLogger();

    /**
     * Package-private, so only subclasses declared in this package can call it to pass their
     * component classes on to CompatComponentAccessor.
     */
    JiraComponentAccessor(Iterable<Class<?>> componentClassesToCheck) throws AtlasCompatApiException
    {
        super(componentClassesToCheck);
    }

    @Override
    public <T> T getComponent(Class<T> clazz)
    {
        try
        {
            return ComponentAccessor.getOSGiComponentInstanceOfType(clazz);
        }
        catch(NoClassDefFoundError e)
        {
            // A component class missing at runtime is logged and yields null.
            getLogger().error("Component {} not found", clazz.getName());
            return null;
        }
    }
}
