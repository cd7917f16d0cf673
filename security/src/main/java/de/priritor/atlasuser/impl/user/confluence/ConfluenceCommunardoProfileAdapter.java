/*
 * Registers the Communardo profile adapter as a component under Confluence. The host's OSGi
 * container manager and transaction template are handed to the inherited init at construction.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasuser.impl.user.communardo.DelegatingCommunardoProfileAdapter;

import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceCommunardoProfileAdapter extends DelegatingCommunardoProfileAdapter {

    @Autowired
    public ConfluenceCommunardoProfileAdapter(@ComponentImport final OsgiContainerManager osgiContainerManager,
                                              @ComponentImport final TransactionTemplate transactionTemplate) {
        init(osgiContainerManager, transactionTemplate);
    }
}
