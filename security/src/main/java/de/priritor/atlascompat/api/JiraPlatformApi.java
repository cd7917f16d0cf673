/*
 * Jira-side queries for the compat layer; lookups that can fail throw AtlasCompatApiException, and
 * absent values come back as empty Optionals.
 */
package de.priritor.atlascompat.api;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

import java.util.Optional;

public interface JiraPlatformApi
{
    boolean isApplicationInstalled(String applicationKey);

    Optional<String> getApplicationVersion(String applicationKey) throws AtlasCompatApiException;

    Optional<String> getUserKeyByName(String userName) throws AtlasCompatApiException;

    int getTotalBillableUsers();

    void flushBillableUsersCache();
}
