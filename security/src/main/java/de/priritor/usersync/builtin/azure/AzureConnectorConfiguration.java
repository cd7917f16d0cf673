package de.priritor.usersync.builtin.azure;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Settings for the Azure connector: which endpoints and tenant to use, how to get tokens, and
 * which users, groups and extras to read.
 */
public interface AzureConnectorConfiguration extends OAuthConnectorConfiguration {

    /**
     * How the connector gets its tokens; getScope is only for AUTHORIZATION_CODE.
     */
    enum GrantType {
        CLIENT_CREDENTIALS,
        AUTHORIZATION_CODE
    }

    /**
     * Graph API version; urlPart is the path segment, e.g. "v1.0" or "beta".
     */
    enum APIVersion {
        V1_0("v1.0"),
        BETA("beta");

        private final String urlPart;

        APIVersion(final String urlPart) {
            this.urlPart = urlPart;
        }

        @Nonnull
        public String getUrlPart() {
            return urlPart;
        }
    }

    @Nonnull
    GrantType getGrantType();

    /**
     * The login endpoint that issues the tokens, e.g. https://login.microsoftonline.com
     */
    @Nonnull
    String getAzureEndpoint();

    @Nonnull
    String getDirectoryTenantId();

    /**
     * The Microsoft Graph endpoint, e.g. https://graph.microsoft.com; also the audience of the tokens.
     */
    @Nonnull
    String getGraphEndpoint();

    @Nonnull
    APIVersion getApiVersion();

    /**
     * The delegated permissions asked for in the authorization code flow.
     */
    @Nonnull
    Collection<String> getScope();

    /**
     * Nested (transitive) group memberships instead of the direct ones.
     */
    boolean isFetchGroupMemberships();

    boolean isFetchSecurityGroups();

    boolean isFetchMailEnabledSecurityGroups();

    boolean isFetchDistributionGroups();

    boolean isFetchOffice365GroupsSecurityEnabled();

    boolean isFetchOffice365GroupsNonSecurityEnabled();

    boolean isAddGroupOnPremisesSamAccountNameToUser();

    /**
     * Presumably turns off group synchronisation as a whole, regardless of the fetch flags above.
     */
    boolean isGroupSyncDisabled();

    boolean isFetchManager();

    boolean isFetchProfilePicture();

    /**
     * "largest" or a size of Graph's profile photos, e.g. "48x48".
     */
    @Nonnull
    String getProfilePictureSize();

    @Nonnull
    Collection<String> getAdditionalAzureAttributes();
}
