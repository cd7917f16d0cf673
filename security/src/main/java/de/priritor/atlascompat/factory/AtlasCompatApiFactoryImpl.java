/*
 * Spring component, exported as the AtlasCompatApiFactory service, that reports which host
 * application the plugin runs in and hands out version-matched Jira and Service Desk API objects.
 * All platform facts are read from the SAL ApplicationProperties on each call, with nothing
 * cached. getJiraServiceDeskApi depends on getJiraPlatformApi: it first obtains a platform API,
 * uses it to read the installed Service Desk version, then picks an implementation by major and
 * minor version. Every failure or unsupported version is logged and turned into an empty Optional
 * rather than an exception, and each successful call constructs fresh API objects.
 */
package de.priritor.atlascompat.factory;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraPlatformApi;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.api.exception.AtlasCompatComponentException;
import de.priritor.atlascompat.factory.util.Version;
import de.priritor.atlascompat.jira73.JiraPlatform73Api;
import de.priritor.atlascompat.jira73.JiraServiceDesk33Api;
import de.priritor.atlascompat.jira8.JiraPlatform8Api;
import de.priritor.atlascompat.jira8.JiraServiceDesk4Api;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService({AtlasCompatApiFactory.class})
@Component("AtlasCompatApiFactory")
public class AtlasCompatApiFactoryImpl implements AtlasCompatApiFactory
{

    private static final Logger logger = LoggerFactory.getLogger(AtlasCompatApiFactoryImpl.class);

    private final ApplicationProperties applicationProperties;

    @Autowired
    public AtlasCompatApiFactoryImpl(@ComponentImport ApplicationProperties applicationProperties)
    {
        // The field must be set before the log line, because the display name is read through it.
        this.applicationProperties = applicationProperties;
        logger.info("atlas-compat starting up on {} platform", getPlatformApplicationDisplayName());
    }

    @Override
    public String getPlatformApplicationId()
    {
        return applicationProperties.getPlatformId();
    }

    @Override
    public String getPlatformApplicationDisplayName()
    {
        return applicationProperties.getDisplayName();
    }

    @Override
    public String getPlatformApplicationVersion()
    {
        return applicationProperties.getVersion();
    }

    private Version getPlatformApplicationVersionObj()
    {
        // Wraps the raw version string in a Version so its major and minor parts can be compared
        // below.
        return Version.of(applicationProperties.getVersion());
    }

    @Override
    public boolean isJiraPlatform()
    {
        // Platform ids are compared exactly and case-sensitively, so a differently cased id
        // matches none of these checks.
        return applicationProperties.getPlatformId().equals("jira");
    }

    @Override
    public boolean isConfluencePlatform()
    {
        return applicationProperties.getPlatformId().equals("conf");
    }

    @Override
    public boolean isBitbucketPlatform()
    {
        String platformId = applicationProperties.getPlatformId();
        // Either of two ids counts as Bitbucket.
        return platformId.equals("stash") || platformId.equals("bitbucket");
    }

    @Override
    public boolean isBambooPlatform()
    {
        return applicationProperties.getPlatformId().equals("bamboo");
    }

    @Override
    public boolean isFecruPlatform()
    {
        return applicationProperties.getPlatformId().equals("fisheye");
    }

    @Override
    public Optional<JiraPlatformApi> getJiraPlatformApi()
    {

        // A non-Jira host gets empty here, and through getJiraServiceDeskApi gets empty there as
        // well.
        if (!this.isJiraPlatform())
        {
            logger.warn("I'm not a Jira. Not giving out Platform Compat API");
            return Optional.empty();
        }

        Version jiraVersionObj = getPlatformApplicationVersionObj();
        try
        {
            // Example: 7.2 has major 7 and minor 2 and is refused; 7.13 gets JiraPlatform73Api;
            // 8.x, 9.x and 10.x share JiraPlatform8Api; 6.x or 11.x fall through to the
            // incompatible-version warning.
            if (jiraVersionObj.getMajorVersion() == 7)
            {
                if (jiraVersionObj.getMinorVersion() < 3)
                {
                    logger.warn("Jira version < 7.3 is no longer supported");
                    return Optional.empty();
                }
                return Optional.of(new JiraPlatform73Api());
            }
            if (jiraVersionObj.getMajorVersion() == 8 || jiraVersionObj.getMajorVersion() == 9 || jiraVersionObj.getMajorVersion() == 10)
            {
                return Optional.of(new JiraPlatform8Api());
            }
            logger.warn("Incompatible Jira Platform major version {}", jiraVersionObj);
            return Optional.empty();
        }
        catch (AtlasCompatComponentException e)
        {
            // The API constructors report failures as these exceptions; only a message is logged
            // and the exception itself is not passed to the logger.
            logger.warn("Jira Platform components are not ready or not installed.");
            return Optional.empty();
        }
        catch (AtlasCompatApiException e)
        {
            logger.warn("Unkown error initializing Jira Platform API.");
            return Optional.empty();
        }
    }

    @Override
    public Optional<JiraServiceDeskApi> getJiraServiceDeskApi()
    {
        Optional<JiraPlatformApi> jiraPlatformApi = this.getJiraPlatformApi();
        if (!jiraPlatformApi.isPresent())
        {
            logger.warn("Jira Platform Compat API could not be loaded to check for Service Desk Presence.");
            return Optional.empty();
        }
        // Left null only on paths that return inside the first try, so it is set whenever the
        // second try runs.
        Version serviceDeskVersionObj = null;
        try
        {
            // The version is looked up through the platform API under the application key
            // jira-servicedesk, and an empty result ends the lookup with an empty Optional.
            Optional<String> serviceDeskVersionOpt = jiraPlatformApi.get().getApplicationVersion("jira-servicedesk");
            if (!serviceDeskVersionOpt.isPresent())
            {
                logger.debug("Jira Service Desk Compat API could not be loaded since Service Desk is currently not installed or loaded.");
                return Optional.empty();
            }
            serviceDeskVersionObj = Version.of(serviceDeskVersionOpt.get());
        }
        catch (AtlasCompatApiException e)
        {
            logger.debug("Jira Service Desk Compat API could not be loaded since application version could not be queried.");
            return Optional.empty();
        }
        try
        {
            // Example: 3.2 is refused, 3.5 gets JiraServiceDesk33Api, any 4.x, 5.x or 10.x gets
            // JiraServiceDesk4Api, and other majors such as 6 or 11 are logged as incompatible.
            if (serviceDeskVersionObj.getMajorVersion() == 3)
            {
                if (serviceDeskVersionObj.getMinorVersion() < 3)
                {
                    logger.debug("Jira Servicedesk < 3.3 is no longer supported");
                    return Optional.empty();
                }
                return Optional.of(new JiraServiceDesk33Api());
            }
            if (serviceDeskVersionObj.getMajorVersion() == 4 || serviceDeskVersionObj.getMajorVersion() == 5 || serviceDeskVersionObj.getMajorVersion() == 10)
            {
                return Optional.of(new JiraServiceDesk4Api());
            }
            logger.warn("Incompatible Jira Service Desk version {}", serviceDeskVersionObj);
            return Optional.empty();
        }
        catch (AtlasCompatComponentException e)
        {
            // Component failures log at debug level here, while other API errors log at warn.
            logger.debug("Jira Service Desk components are not ready or not installed.");
            return Optional.empty();
        }
        catch (AtlasCompatApiException e)
        {
            logger.warn("Unknown error initializing Jira Service Desk API.");
            return Optional.empty();
        }
    }
}
