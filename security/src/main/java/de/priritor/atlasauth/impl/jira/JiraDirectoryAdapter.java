/*
 * Jira-specific directory adapter, registered as a Jira component and exported as the
 * DirectoryAdapter service. It hands its remote adapter, transaction template, directory manager
 * and Crowd directory service to DirectoryAdapterImpl, and adds one Jira hook: before a user
 * authenticates, it builds Jira's BeforeUserAuthenticate event by reflection and publishes it
 * through the injected event publisher. Each caught reflection failure is logged at debug level
 * and ends the method without publishing, so a missing event class never reaches the caller as an
 * exception.
 */
package de.priritor.atlasauth.impl.jira;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasauth.impl.DirectoryAdapter;
import de.priritor.atlasauth.impl.DirectoryAdapterImpl;
import de.priritor.atlasauth.impl.RemoteDirectoryAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@ExportAsService({DirectoryAdapter.class})
public class JiraDirectoryAdapter extends DirectoryAdapterImpl
{

    private final static Logger logger = LoggerFactory.getLogger(JiraDirectoryAdapter.class);
    // Kept only by this subclass; the superclass receives the other four collaborators but not
    // this one.
    private final EventPublisher eventPublisher;

    // The four Jira-imported beans come from the host application, while the remote adapter has no
    // import annotation and is resolved among the plugin's own components.
    @Autowired
    public JiraDirectoryAdapter(final RemoteDirectoryAdapter remoteDirectoryAdapter,
                                @JiraImport final TransactionTemplate transactionTemplate,
                                @JiraImport final DirectoryManager directoryManager,
                                @JiraImport final CrowdDirectoryService crowdDirectoryService,
                                @JiraImport EventPublisher eventPublisher)
    {
        super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
        this.eventPublisher = eventPublisher;
    }


    @Override
    public void publishJiraBeforeUserAuthenticateEvent(@Nonnull String username)
    {
        // The event class is loaded reflectively since it may not exist in every Jira version.
        Object beforeUserAuthenticateEvent;
        Class<?> eventToFire = null;
        Constructor<?> cons = null;

        try
        {
            // Passing false loads the class without running its static initialisers, and the
            // plugin's own class loader decides whether the host's class is visible at all.
            eventToFire = Class.forName("com.atlassian.jira.event.user.BeforeUserAuthenticate",
                    false, this.getClass().getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            logger.debug("Looks like the BeforeUserAuthenticate event is not present, " +
                    "thus not firing, bc ", e);
            return;
        }
        try
        {
            // Only a public constructor taking a single String qualifies, and the username becomes
            // that argument.
            cons = eventToFire.getConstructor(String.class);
        }
        catch (NoSuchMethodException e)
        {
            logger.debug("Could no load construction for BeforeUserAuthenticate event: ", e);
            return;
        }
        try
        {
            // An InvocationTargetException here wraps an exception thrown inside the event's own
            // constructor.
            beforeUserAuthenticateEvent = cons.newInstance(username);
        }
        catch (InstantiationException | IllegalAccessException | InvocationTargetException e)
        {
            logger.debug("Cannot call constructor on BeforeUserAuthenticateEvent because ", e);
            return;
        }

        // Reached only when the class, its constructor and the new instance all exist.
        eventPublisher.publish(beforeUserAuthenticateEvent);
        logger.debug("We have sent {}", beforeUserAuthenticateEvent.getClass().getName());
    }

}
