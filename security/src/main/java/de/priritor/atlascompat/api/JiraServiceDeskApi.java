package de.priritor.atlascompat.api;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

import java.util.Map;

public interface JiraServiceDeskApi
{
    boolean isCustomer(String username, Long portalId) throws AtlasCompatApiException;

    boolean isPublicComment(String etsIssueKey, Long commentId) throws AtlasCompatApiException;

    boolean isOrganizationApiSupported();

    boolean assignUserToOrganization(String username, String organizationName, String portalName, boolean createOrganization) throws AtlasCompatApiException;

    int createOrganization(String organizationName, String portalName) throws AtlasCompatApiException;

    boolean isOrganizationPresent(String organizationName, String portalName) throws AtlasCompatApiException;

    Map<Integer, String> getPortalIdsAndNames();
}
