/*
 * Describes Jira application access through application roles. The available keys are the role
 * keys as strings. The groups giving access are the union of the groups of the role with that key,
 * or of every role for the any-application key. Direct user access is always empty.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The applications of Jira are its application roles; the groups of a role give access to it.
 */
@JiraComponent
public class JiraApplicationAccessAdapter implements ApplicationAccessAdapter {

    private final ApplicationRoleManager applicationRoleManager;

    @Autowired
    public JiraApplicationAccessAdapter(@JiraImport final ApplicationRoleManager applicationRoleManager) {
        this.applicationRoleManager = applicationRoleManager;
    }

    @Nonnull
    @Override
    public Set<String> getAvailableApplicationKeys() {
        // Keys are the toString form of each role's ApplicationKey. getGroupsGivingAccess compares
        // against that same text.
        return applicationRoleManager.getRoles().stream().map(role -> role.getKey().toString()).collect(Collectors.toSet());
    }

    @Nonnull
    @Override
    public Set<String> getGroupsGivingAccess(@Nonnull final String applicationKey) {
        // An unknown key matches no role and gives an empty set. A group held by several roles
        // appears once, because the result is collected into a set.
        return applicationRoleManager.getRoles().stream()
                .filter(role -> AtlasUserKeys.ANY_APPLICATION.equals(applicationKey) || role.getKey().toString().equals(applicationKey))
                .map(ApplicationRole::getGroups)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    @Nonnull
    @Override
    public Collection<String> getUsersWithDirectAccess(@Nonnull final String applicationKey) {
        // Jira gives application access through groups only
        return Collections.emptyList();
    }
}
