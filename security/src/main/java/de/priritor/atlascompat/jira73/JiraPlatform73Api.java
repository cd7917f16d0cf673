/*
 * Platform API that the factory selects for Jira 7 from minor version 3 on, reading application,
 * user and license data from components obtained via ComponentAccessor. The constructor passes
 * ApplicationManager and UserManager to the base class; the three component fields are filled by
 * their initialisers, which Java runs only after that super constructor has completed. Application
 * lookups convert Fugue's Option into java.util.Optional, and user lookups wrap any failure in
 * AtlasCompatApiException.
 */
package de.priritor.atlascompat.jira73;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.fugue.Option;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.jira.JiraPlatformApiBase;

import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraPlatform73Api extends JiraPlatformApiBase
{
    private final static Logger logger = LoggerFactory.getLogger(JiraPlatform73Api.class);

    /**
     * Each field is null if its class was missing when getComponent ran.
     */
    private final ApplicationManager applicationManager = getComponent(ApplicationManager.class);
    private final UserManager userManager = getComponent(UserManager.class);
    private final LicenseCountService licenseCountService = getComponent(LicenseCountService.class);


    public JiraPlatform73Api() throws AtlasCompatApiException
    {
        super(Arrays.asList(
                ApplicationManager.class,
                UserManager.class
        ));
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * Overrides getComponent with the same lookup, logging to this class's own logger.
     */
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
            logger.error("Component {} not found", clazz.getName());
            return null;
        }
    }


    @Override
    public boolean isApplicationInstalled(String applicationKey)
    {
        // isDefined is true when Jira knows an application under that key, whatever its version.
        return applicationManager.getApplication(ApplicationKey.valueOf(applicationKey)).isDefined();
    }

    @Override
    public Optional<String> getApplicationVersion(String applicationKey)
    {
        // Example: for the key jira-servicedesk, an installed Service Desk yields its version
        // string, which the factory then parses, while no such application yields empty.
        Option<Application> application = applicationManager.getApplication(ApplicationKey.valueOf(applicationKey));
        if (application.isEmpty())
            return Optional.empty();

        return Optional.of(application.get().getVersion());
    }

    @Override
    public Optional<String> getUserKeyByName(String userName) throws AtlasCompatApiException
    {
        try
        {
            ApplicationUser user = userManager.getUserByName(userName);
            // A name with no matching user gives empty rather than an exception.
            if (user == null)
                return Optional.empty();

            return Optional.of(user.getKey());
        }
        catch(Exception e)
        {
            // Any exception from the lookup, unchecked ones included, is rethrown as
            // AtlasCompatApiException with the original passed along.
            throw new AtlasCompatApiException("Exception while trying to get user key for name", e);
        }
    }

    @Override
    public int getTotalBillableUsers()
    {
        return licenseCountService.totalBillableUsers();
    }

    @Override
    public void flushBillableUsersCache()
    {
        licenseCountService.flushBillableUsersCache();
    }
}
