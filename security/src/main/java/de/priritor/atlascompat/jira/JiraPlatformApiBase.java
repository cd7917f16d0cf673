/*
 * Joins JiraComponentAccessor with the JiraPlatformApi interface. It passes the component classes
 * on unchanged and lets any AtlasCompatApiException propagate.
 */
package de.priritor.atlascompat.jira;

import de.priritor.atlascompat.api.JiraPlatformApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

public abstract class JiraPlatformApiBase extends JiraComponentAccessor implements JiraPlatformApi
{
    protected JiraPlatformApiBase(Iterable<Class<?>> componentClassesToCheck) throws AtlasCompatApiException
    {
        super(componentClassesToCheck);
    }
}
