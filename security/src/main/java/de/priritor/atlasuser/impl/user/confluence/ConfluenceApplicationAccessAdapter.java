/*
 * Reports Confluence application access for user management. It offers a single application key.
 * The group and user lookups return the holders of the global use-Confluence permission from the
 * space permission manager, but only for that key or the any-application key. Any other key gives
 * an empty set.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Confluence is a single application; the global permission to use Confluence, given to groups or users, gives access.
 */
@ConfluenceComponent
public class ConfluenceApplicationAccessAdapter implements ApplicationAccessAdapter {

    /**
     * The only key in getAvailableApplicationKeys, and one of the two keys that isConfluence
     * accepts.
     */
    public static final String CONFLUENCE_APPLICATION_KEY = "confluence";

    private final SpacePermissionManager spacePermissionManager;

    @Autowired
    public ConfluenceApplicationAccessAdapter(@ConfluenceImport final SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }

    @Nonnull
    @Override
    public Set<String> getAvailableApplicationKeys() {
        return Collections.singleton(CONFLUENCE_APPLICATION_KEY);
    }

    @Nonnull
    @Override
    public Set<String> getGroupsGivingAccess(@Nonnull final String applicationKey) {
        // Keys of other products get an empty set here, so callers can ask with any key.
        if (!isConfluence(applicationKey)) {
            return Collections.emptySet();
        }
        return spacePermissionManager.getGroupsWithGlobalPermission(SpacePermissionManager.USE_CONFLUENCE_PERMISSION);
    }

    @Nonnull
    @Override
    public Collection<String> getUsersWithDirectAccess(@Nonnull final String applicationKey) {
        if (!isConfluence(applicationKey)) {
            return Collections.emptySet();
        }
        return spacePermissionManager.getUsersWithGlobalPermission(SpacePermissionManager.USE_CONFLUENCE_PERMISSION);
    }

    private boolean isConfluence(final String applicationKey) {
        // Accepting ANY_APPLICATION lets a query across all applications include Confluence's
        // permission holders. Calling equals on the constant makes a null key simply false.
        return CONFLUENCE_APPLICATION_KEY.equals(applicationKey) || AtlasUserKeys.ANY_APPLICATION.equals(applicationKey);
    }
}
