/*
 * Holds the settings of the OneLogin user sync connector on top of the OAuth settings of the base
 * class: an API base URL, three flags choosing which sources become groups, and a minimum
 * remaining rate limit. Default attribute mappings are built once in a static block and shared by
 * all instances, and the id mapping writes to the attribute name that
 * getDefaultFindByAttributeName returns. sanitize goes through the copy constructor and masks the
 * client secret in the copy, while tellConnectorClass names the connector class that goes with
 * this configuration.
 */
package de.priritor.usersync.builtin.onelogin;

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

public class OneLoginConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration implements OneLoginConnectorConfiguration {


    private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "onelogin_ID";

    /**
     * Filled by the static block below and returned as is by
     * createDefaultAttributeTransformationConfigs, so one list serves every instance and any
     * change a caller makes to it is seen everywhere.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();
    /**
     * setBaseUrl turns null into an empty string, so the getter never returns null.
     */
    private @Nonnull String baseUrl = "https://api.us.onelogin.com";

    private boolean useGroupAsGroup;
    private boolean useMemberOfAsGroup = true;
    private boolean useRolesAsGroup;

    private int minRemainingRateLimit = 0;
    // A user counts as active if the status is one of the listed codes; a missing status counts as 1
    static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig(Source.createGroovy("(con.status ?: 1) in [1, 4, 5, 7, 8]"),
            new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true);

    public OneLoginConnectorConfigurationImpl() {
    }

    /**
     * After the base constructor has run, the fields declared here are copied through their
     * setters, so a null base URL from other becomes an empty string.
     */
    public OneLoginConnectorConfigurationImpl(OneLoginConnectorConfiguration other) {
        super(other);
        setBaseUrl(other.getBaseUrl());
        setUseGroupAsGroup(other.isUseGroupAsGroup());
        setUseMemberOfAsGroup(other.isUseMemberOfAsGroup());
        setUseRolesAsGroup(other.isUseRolesAsGroup());
        setMinRemainingRateLimit(other.getMinRemainingRateLimit());
    }

    static {
        // Static initializers run in textual order, so ACTIVE_TRANSFORMATION is already set when
        // the block adds it; moving the block above that field would add null. The id mapping
        // targets DEFAULT_FIND_BY_ATTRIBUTE_NAME, the name that getDefaultFindByAttributeName
        // returns.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("id"), new Target(Target.Type.CROWD, DEFAULT_FIND_BY_ATTRIBUTE_NAME), true, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("username"), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
        // The combiner fills each placeholder from the source record: firstname Ada and lastname
        // Lovelace give Ada Lovelace.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createFieldCombiner("{firstname} {lastname}"), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("email"), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(ACTIVE_TRANSFORMATION);
        DEFAULT_TRANSFORMATION_CONFIGS.add(GROUP_TRANSFORMATION);

    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }


    @Override
    @Nonnull
    public OneLoginConnectorConfigurationImpl sanitize() {
        // Works on a copy, so the live configuration keeps its real client secret and only the
        // copy carries the placeholder.
        OneLoginConnectorConfigurationImpl sanitizedConfig = new OneLoginConnectorConfigurationImpl(this);
        sanitizedConfig.setClientSecret("<<SENSITIVE DATA REMOVED>>");
        return sanitizedConfig;
    }

    @Override
    @Nonnull
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(@Nullable String baseUrl) {
        this.baseUrl = Elvis.ifNull(baseUrl, "");
    }

    @Override
    public boolean isUseGroupAsGroup() {
        return useGroupAsGroup;
    }

    public void setUseGroupAsGroup(boolean useGroupAsGroup) {
        this.useGroupAsGroup = useGroupAsGroup;
    }

    @Override
    public boolean isUseMemberOfAsGroup() {
        return useMemberOfAsGroup;
    }

    public void setUseMemberOfAsGroup(boolean useMemberOfAsGroup) {
        this.useMemberOfAsGroup = useMemberOfAsGroup;
    }

    @Override
    public boolean isUseRolesAsGroup() {
        return useRolesAsGroup;
    }

    public void setUseRolesAsGroup(boolean useRolesAsGroup) {
        this.useRolesAsGroup = useRolesAsGroup;
    }

    @Override
    public int getMinRemainingRateLimit() {
        return minRemainingRateLimit;
    }

    public void setMinRemainingRateLimit(int minRemainingRateLimit) {
        this.minRemainingRateLimit = minRemainingRateLimit;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return OneLoginConnector.class;
    }
}
