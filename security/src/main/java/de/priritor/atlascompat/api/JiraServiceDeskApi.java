/*
 * Declares the Service Desk operations the compat layer offers: customer and public-comment
 * checks, organization lookup, creation and assignment, and portal listing, with most calls able
 * to fail with AtlasCompatApiException.
 */
package de.priritor.atlascompat.api;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

import java.util.Map;

public interface JiraServiceDeskApi
{
    boolean isCustomer(String userKey, Long issueId) throws AtlasCompatApiException;

    boolean isPublicComment(String userKey, Long commentId) throws AtlasCompatApiException;

    boolean isOrganizationApiSupported();

    boolean assignUserToOrganization(String userKey, String adminUserKey, String organizationName, boolean createIfUnknown) throws AtlasCompatApiException;

    int createOrganization(String organizationName, String adminUserKey) throws AtlasCompatApiException;

    boolean isOrganizationPresent(String organizationName, String adminUserKey) throws AtlasCompatApiException;

    /**
     * Maps portal ids to their names.
     */
    Map<Integer, String> getPortalIdsAndNames();
}
