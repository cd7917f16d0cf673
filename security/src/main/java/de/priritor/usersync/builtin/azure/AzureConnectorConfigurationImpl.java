/*
 * Mutable settings bean for the Azure connector, read through the AzureConnectorConfiguration
 * getters. Field initializers give the defaults, and each setter maps null to a fallback, so no
 * getter returns null. The fallbacks do not always match the initial values: the endpoint setters
 * fall back to an empty string, and the list setters fall back to a new empty list. The copy
 * constructor runs every field through those setters. sanitize builds on it to give a copy whose
 * client secret is masked.
 */
package de.priritor.usersync.builtin.azure;

import de.priritor.commons.util.Elvis;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.spi.AbstractOAuthConnectorConfiguration;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AzureConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration implements AzureConnectorConfiguration {

    /**
     * Template read by readAttributeTransformationConfigs to build the default attribute mappings
     * for this connector.
     */
    static final String ATTRIBUTE_MAPPING_TEMPLATE = "/data/usersyncAttributeMappingTemplates/AzureConnector.json";

    /**
     * Starts as client credentials; setGrantType(null) gives the same value again.
     */
    @Nonnull
    private GrantType grantType = GrantType.CLIENT_CREDENTIALS;
    @Nonnull
    private String azureEndpoint = "https://login.microsoftonline.com";
    @Nonnull
    private String directoryTenantId = "";
    @Nonnull
    private String graphEndpoint = "https://graph.microsoft.com";
    @Nonnull
    private APIVersion apiVersion = APIVersion.V1_0;
    /**
     * Held in a mutable ArrayList so it can be edited in place; setScope(null) gives an empty
     * list, not these two defaults.
     */
    @Nonnull
    private List<String> scope = new ArrayList<>(Arrays.asList("User.Read.All", "GroupMember.Read.All"));
    /**
     * All six fetch flags start true, so AzureGroup.isValid accepts every group kind until one is
     * turned off.
     */
    private boolean fetchGroupMemberships = true;
    private boolean fetchSecurityGroups = true;
    private boolean fetchMailEnabledSecurityGroups = true;
    private boolean fetchDistributionGroups = true;
    private boolean fetchOffice365GroupsSecurityEnabled = true;
    private boolean fetchOffice365GroupsNonSecurityEnabled = true;
    /**
     * These four flags start false because they have no initializer.
     */
    private boolean addGroupOnPremisesSamAccountNameToUser;
    private boolean groupSyncDisabled;
    private boolean fetchManager;
    private boolean fetchProfilePicture;
    /**
     * Also the fallback of setProfilePictureSize(null).
     */
    @Nonnull
    private String profilePictureSize = "largest";
    /**
     * Starts empty; it holds extra Graph attribute names beyond the template mapping.
     */
    @Nonnull
    private List<String> additionalAzureAttributes = new ArrayList<>();

    /**
     * Leaves every field at its initializer value.
     */
    public AzureConnectorConfigurationImpl() {
    }

    /**
     * Copies the inherited OAuth settings in super, then each field here through its setter. Scope
     * and additional attributes are wrapped in new ArrayLists, so later edits to the copy's lists
     * leave the source unchanged.
     */
    public AzureConnectorConfigurationImpl(@Nonnull final AzureConnectorConfiguration other) {
        super(other);
        setGrantType(other.getGrantType());
        setAzureEndpoint(other.getAzureEndpoint());
        setDirectoryTenantId(other.getDirectoryTenantId());
        setGraphEndpoint(other.getGraphEndpoint());
        setApiVersion(other.getApiVersion());
        setScope(new ArrayList<>(other.getScope()));
        setFetchGroupMemberships(other.isFetchGroupMemberships());
        setFetchSecurityGroups(other.isFetchSecurityGroups());
        setFetchMailEnabledSecurityGroups(other.isFetchMailEnabledSecurityGroups());
        setFetchDistributionGroups(other.isFetchDistributionGroups());
        setFetchOffice365GroupsSecurityEnabled(other.isFetchOffice365GroupsSecurityEnabled());
        setFetchOffice365GroupsNonSecurityEnabled(other.isFetchOffice365GroupsNonSecurityEnabled());
        setAddGroupOnPremisesSamAccountNameToUser(other.isAddGroupOnPremisesSamAccountNameToUser());
        setGroupSyncDisabled(other.isGroupSyncDisabled());
        setFetchManager(other.isFetchManager());
        setFetchProfilePicture(other.isFetchProfilePicture());
        setProfilePictureSize(other.getProfilePictureSize());
        setAdditionalAzureAttributes(new ArrayList<>(other.getAdditionalAzureAttributes()));
    }

    @Override
    @Nonnull
    public GrantType getGrantType() {
        return grantType;
    }

    public void setGrantType(@Nullable final GrantType grantType) {
        // Null falls back to CLIENT_CREDENTIALS, the same as the field's initial value.
        this.grantType = Elvis.ifNull(grantType, GrantType.CLIENT_CREDENTIALS);
    }

    @Override
    @Nonnull
    public String getAzureEndpoint() {
        return azureEndpoint;
    }

    public void setAzureEndpoint(@Nullable final String azureEndpoint) {
        // Null becomes an empty string, not the login URL the field starts with.
        this.azureEndpoint = Elvis.ifNull(azureEndpoint, "");
    }

    @Override
    @Nonnull
    public String getDirectoryTenantId() {
        return directoryTenantId;
    }

    public void setDirectoryTenantId(@Nullable final String directoryTenantId) {
        // Null becomes an empty string.
        this.directoryTenantId = Elvis.ifNull(directoryTenantId, "");
    }

    @Override
    @Nonnull
    public String getGraphEndpoint() {
        return graphEndpoint;
    }

    public void setGraphEndpoint(@Nullable final String graphEndpoint) {
        // Null becomes an empty string, not the Graph URL the field starts with.
        this.graphEndpoint = Elvis.ifNull(graphEndpoint, "");
    }

    @Override
    @Nonnull
    public APIVersion getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(@Nullable final APIVersion apiVersion) {
        // Null falls back to V1_0, the same as the initial value.
        this.apiVersion = Elvis.ifNull(apiVersion, APIVersion.V1_0);
    }

    @Override
    @Nonnull
    public Collection<String> getScope() {
        // Returns the stored list itself, so changes made through it change this configuration.
        return scope;
    }

    public void setScope(@Nullable final List<String> scope) {
        // Null becomes a new empty list, dropping the default scopes.
        this.scope = Elvis.ifNull(scope, new ArrayList<>());
    }

    @Override
    public boolean isFetchGroupMemberships() {
        return fetchGroupMemberships;
    }

    public void setFetchGroupMemberships(final boolean fetchGroupMemberships) {
        this.fetchGroupMemberships = fetchGroupMemberships;
    }

    @Override
    public boolean isFetchSecurityGroups() {
        return fetchSecurityGroups;
    }

    public void setFetchSecurityGroups(final boolean fetchSecurityGroups) {
        this.fetchSecurityGroups = fetchSecurityGroups;
    }

    @Override
    public boolean isFetchMailEnabledSecurityGroups() {
        return fetchMailEnabledSecurityGroups;
    }

    public void setFetchMailEnabledSecurityGroups(final boolean fetchMailEnabledSecurityGroups) {
        this.fetchMailEnabledSecurityGroups = fetchMailEnabledSecurityGroups;
    }

    @Override
    public boolean isFetchDistributionGroups() {
        return fetchDistributionGroups;
    }

    public void setFetchDistributionGroups(final boolean fetchDistributionGroups) {
        this.fetchDistributionGroups = fetchDistributionGroups;
    }

    @Override
    public boolean isFetchOffice365GroupsSecurityEnabled() {
        return fetchOffice365GroupsSecurityEnabled;
    }

    public void setFetchOffice365GroupsSecurityEnabled(final boolean fetchOffice365GroupsSecurityEnabled) {
        this.fetchOffice365GroupsSecurityEnabled = fetchOffice365GroupsSecurityEnabled;
    }

    @Override
    public boolean isFetchOffice365GroupsNonSecurityEnabled() {
        return fetchOffice365GroupsNonSecurityEnabled;
    }

    public void setFetchOffice365GroupsNonSecurityEnabled(final boolean fetchOffice365GroupsNonSecurityEnabled) {
        this.fetchOffice365GroupsNonSecurityEnabled = fetchOffice365GroupsNonSecurityEnabled;
    }

    @Override
    public boolean isAddGroupOnPremisesSamAccountNameToUser() {
        return addGroupOnPremisesSamAccountNameToUser;
    }

    public void setAddGroupOnPremisesSamAccountNameToUser(final boolean addGroupOnPremisesSamAccountNameToUser) {
        this.addGroupOnPremisesSamAccountNameToUser = addGroupOnPremisesSamAccountNameToUser;
    }

    @Override
    public boolean isGroupSyncDisabled() {
        return groupSyncDisabled;
    }

    public void setGroupSyncDisabled(final boolean groupSyncDisabled) {
        this.groupSyncDisabled = groupSyncDisabled;
    }

    @Override
    public boolean isFetchManager() {
        return fetchManager;
    }

    public void setFetchManager(final boolean fetchManager) {
        this.fetchManager = fetchManager;
    }

    @Override
    public boolean isFetchProfilePicture() {
        return fetchProfilePicture;
    }

    public void setFetchProfilePicture(final boolean fetchProfilePicture) {
        this.fetchProfilePicture = fetchProfilePicture;
    }

    @Override
    @Nonnull
    public String getProfilePictureSize() {
        return profilePictureSize;
    }

    public void setProfilePictureSize(@Nullable final String profilePictureSize) {
        // Null restores "largest", the same as the initial value.
        this.profilePictureSize = Elvis.ifNull(profilePictureSize, "largest");
    }

    @Override
    @Nonnull
    public Collection<String> getAdditionalAzureAttributes() {
        // Returns the stored list itself, not a copy.
        return additionalAzureAttributes;
    }

    public void setAdditionalAzureAttributes(@Nullable final List<String> additionalAzureAttributes) {
        this.additionalAzureAttributes = Elvis.ifNull(additionalAzureAttributes, new ArrayList<>());
    }

    @Override
    @Nonnull
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // Reads the template again on each call, so each caller gets a new list.
        return readAttributeTransformationConfigs(ATTRIBUTE_MAPPING_TEMPLATE);
    }

    @Override
    @Nonnull
    public String getDefaultFindByAttributeName() {
        // By default users are matched on the Azure id attribute.
        return AzureConnector.AZURE_ATTRIBUTE_ID;
    }

    @Override
    @Nonnull
    public AzureConnectorConfigurationImpl sanitize() {
        // Works on a copy so this instance keeps the real secret. Only the client secret is
        // replaced; every other field keeps its value.
        final AzureConnectorConfigurationImpl sanitizedConfig = new AzureConnectorConfigurationImpl(this);
        sanitizedConfig.setClientSecret("<<SENSITIVE DATA REMOVED>>");
        return sanitizedConfig;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        // Names the same connector class that AzureConnectorFactory.getConnectorClass returns.
        return AzureConnector.class;
    }
}
