/*
 * Holds the settings for a connector that pulls users from Keycloak: server base URL, realm, page
 * size and whether nested groups are fetched, on top of the OAuth settings handled by the parent
 * class. A fixed list of default mappings turns Keycloak user fields into target attributes, with
 * the user id stored under the lookup attribute. The copy constructor passes the source to the
 * parent constructor and then copies the four Keycloak fields, and sanitize builds on it to return
 * a masked copy.
 */
package de.priritor.usersync.builtin.keycloak;

import de.priritor.commons.util.Elvis;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractOAuthConnectorConfiguration;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class KeycloakConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration implements KeycloakConnectorConfiguration {

    /**
     * Public so other code can refer to the mapping of Keycloak's enabled flag onto the active
     * attribute; it is also one of the defaults below.
     */
    public static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig(Source.createSingle("enabled"),
            new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true);
    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "keycloak_ID";

    /**
     * Built once per class, and every call to createDefaultAttributeTransformationConfigs returns
     * this same list object, so all callers share it.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();
    static {
        // The Keycloak id goes into the same attribute name that getDefaultFindByAttributeName
        // reports, so synced users can be found again by it.
        DEFAULT_TRANSFORMATION_CONFIGS
                .add(new AttributeTransformationConfig(Source.createSingle("id"), new Target(Target.Type.CROWD, DEFAULT_FIND_BY_ATTRIBUTE_NAME), true, true));
        DEFAULT_TRANSFORMATION_CONFIGS
                .add(new AttributeTransformationConfig(Source.createSingle("username"), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS
                .add(new AttributeTransformationConfig(Source.createFieldCombiner("{firstName} {lastName}"), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS
                .add(new AttributeTransformationConfig(Source.createSingle("email"), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(ACTIVE_TRANSFORMATION);
        DEFAULT_TRANSFORMATION_CONFIGS.add(GROUP_TRANSFORMATION);
    }

    public KeycloakConnectorConfigurationImpl() {
    }

    public KeycloakConnectorConfigurationImpl(final KeycloakConnectorConfiguration other) {
        super(other);
        setBaseUrl(other.getBaseUrl());
        setRealm(other.getRealm());
        setBatchSize(other.getBatchSize());
        setFetchNestedGroups(other.isFetchNestedGroups());
    }

    /**
     * Both setters turn null into an empty string, so the getters never return null.
     */
    private @Nonnull String baseUrl = "";
    private @Nonnull String realm = "";

    /**
     * Defaults to 100; the setter stores any int without a range check.
     */
    private int batchSize = 100;
    private boolean fetchNestedGroups = false;

    @Override
    public @Nonnull String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(final @Nullable String baseUrl) {
        this.baseUrl = Elvis.ifNull(baseUrl, "");
    }

    @Override
    public @Nonnull String getRealm() {
        return realm;
    }

    public void setRealm(final @Nullable String realm) {
        this.realm = Elvis.ifNull(realm, "");
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(final int batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public boolean isFetchNestedGroups() {
        return fetchNestedGroups;
    }

    public void setFetchNestedGroups(final boolean fetchNestedGroups) {
        this.fetchNestedGroups = fetchNestedGroups;
    }

    @Override
    public @Nonnull List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Override
    public @Nonnull String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    @Override
    public @Nonnull ConnectorConfiguration sanitize() {
        // Works on a copy so this instance keeps its real client secret; every other setting stays
        // unchanged in the result.
        final KeycloakConnectorConfigurationImpl ret = new KeycloakConnectorConfigurationImpl(this);
        ret.setClientSecret("<<SENSITIVE DATA REMOVED>>");
        return ret;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return KeycloakConnector.class;
    }

}
