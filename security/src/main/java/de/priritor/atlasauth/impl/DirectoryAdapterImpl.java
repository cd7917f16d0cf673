/*
 * Confluence lookup of a user by name inside a SAL transaction. It walks the directories in the
 * order CrowdDirectoryService returns them and asks RemoteDirectoryAdapter for the name in each
 * active one. The first directory that returns a user wins, whether that user is active or not.
 * Directories that cannot be read count as not holding him.
 */
package de.priritor.atlasauth.impl;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered only in Confluence, where the Jira event method below has nothing to publish.
 */
@ConfluenceComponent
@ExportAsService({DirectoryAdapter.class})
public class DirectoryAdapterImpl implements DirectoryAdapter {

    private final RemoteDirectoryAdapter remoteDirectoryAdapter;
    private final TransactionTemplate transactionTemplate;
    private final DirectoryManager directoryManager;
    private final CrowdDirectoryService crowdDirectoryService;

    @Autowired
    public DirectoryAdapterImpl(final RemoteDirectoryAdapter remoteDirectoryAdapter,
                                @ConfluenceImport final TransactionTemplate transactionTemplate,
                                @ConfluenceImport final DirectoryManager directoryManager,
                                @ConfluenceImport final CrowdDirectoryService crowdDirectoryService) {
        this.remoteDirectoryAdapter = remoteDirectoryAdapter;
        this.transactionTemplate = transactionTemplate;
        this.directoryManager = directoryManager;
        this.crowdDirectoryService = crowdDirectoryService;
    }

    @Nullable
    @Override
    public User findUser(@Nonnull final String username) {
        // The whole walk is one transaction; the lambda returns null when no directory has the
        // user.
        return transactionTemplate.execute(() -> {
            for (final Directory directory : crowdDirectoryService.findAllDirectories()) {
                // Inactive directories are skipped, so a user held only there is not found.
                if (directory.isActive()) {
                    final User user = remoteDirectoryAdapter.findUser(directoryManager, directory, username);
                    // Stops at the first hit, so a name in two directories resolves to the earlier
                    // one, even if that user is inactive.
                    if (user != null) {
                        return user;
                    }
                }
            }
            return null;
        });
    }

    // Empty: nothing is published in Confluence.
    @Override
    public void publishJiraBeforeUserAuthenticateEvent(@Nonnull final String username) {
    }
}
