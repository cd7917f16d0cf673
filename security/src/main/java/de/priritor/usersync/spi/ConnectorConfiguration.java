package de.priritor.usersync.spi;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;

import java.util.List;

import javax.annotation.Nonnull;

public interface ConnectorConfiguration {

    /**
     * Maps the connector's GROUPS source onto the system attribute ATTR_GROUPS.
     */
    AttributeTransformationConfig GROUP_TRANSFORMATION = new AttributeTransformationConfig(Source.createSingle("GROUPS"),
            new Target(Target.Type.SYSTEM, "ATTR_GROUPS"), false, true);

    @Nonnull
    String getUniqueId();

    @Nonnull
    String getName();

    long getDirectoryId();

    /**
     * The attribute that identifies a user of the connector in the directory; a mapping's target gives its value.
     */
    @Nonnull
    String getFindByAttributeName();

    @Nonnull
    List<AttributeTransformationConfig> getAttributeTransformationConfigs();

    /**
     * Sync only the members of the required groups.
     */
    boolean isUseRequiredConnectorGroups();

    /**
     * The required groups are found by {@link #getRequiredConnectorGroupsServerFilter()} instead of the connector's own
     * choice.
     */
    boolean isUseRequiredConnectorGroupsServerFilter();

    @Nonnull
    String getRequiredConnectorGroupsServerFilter();

    /**
     * Groovy code that decides per group (given as {@code group}) whether it is a required group; empty for none.
     */
    @Nonnull
    String getRequiredConnectorGroupsGroovy();

    boolean isIgnoreRequiredConnectorGroupsOnSingleUserSync();

    @Nonnull
    ConnectorConfiguration sanitize();

    /**
     * ConnectorService compares this with ConnectorFactory#getConnectorClass() to pick the factory
     * that builds the connector.
     */
    Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass();

    @Nonnull
    List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs();

    /**
     * Left out of the JSON form by Jackson, so it is never saved with the configuration or read
     * back from it.
     */
    @JsonIgnore
    @Nonnull
    String getDefaultFindByAttributeName();
}
