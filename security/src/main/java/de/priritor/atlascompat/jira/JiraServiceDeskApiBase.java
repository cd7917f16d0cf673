/*
 * Joins JiraComponentAccessor with the JiraServiceDeskApi interface. It passes the component
 * classes on unchanged and lets any AtlasCompatApiException propagate.
 */
package de.priritor.atlascompat.jira;

import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

public abstract class JiraServiceDeskApiBase extends JiraComponentAccessor implements JiraServiceDeskApi
{
    protected JiraServiceDeskApiBase(Iterable<Class<?>> componentClassesToCheck) throws AtlasCompatApiException
    {
        super(componentClassesToCheck);
    }
}
