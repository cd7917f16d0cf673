/*
 * Tells which host application the code runs in, with its id, display name and version. It hands
 * out the Jira and Service Desk APIs as Optionals, so callers must handle their absence.
 */
package de.priritor.atlascompat.api;

import java.util.Optional;

public interface AtlasCompatApiFactory
{
    String getPlatformApplicationId();

    String getPlatformApplicationDisplayName();

    String getPlatformApplicationVersion();

    boolean isJiraPlatform();

    boolean isConfluencePlatform();

    boolean isBitbucketPlatform();

    boolean isBambooPlatform();

    boolean isFecruPlatform();

    Optional<JiraPlatformApi> getJiraPlatformApi();

    Optional<JiraServiceDeskApi> getJiraServiceDeskApi();
}
