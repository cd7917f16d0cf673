/*
 * Holds the settings that every connector type shares, read from JSON with unknown properties
 * skipped. Each setter turns null into a default, so no getter returns null. The copy constructor
 * goes through the same setters, so copies follow the same rules. Subclasses supply the default
 * find-by attribute, and can load default mappings with readAttributeTransformationConfigs.
 */
package de.priritor.usersync.spi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.util.Elvis;
import de.priritor.retransform.config.AttributeTransformationConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for connector configurations: identity, target directory, attribute mappings and required groups.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractConnectorConfigurationImpl implements ConnectorConfiguration {

    /**
     * Each new instance starts with a fresh random UUID, so a configuration that never had an id
     * set still has a distinct one.
     */
    @Nonnull
    private String uniqueId = UUID.randomUUID().toString();
    @Nonnull
    private String name = "";
    private long directoryId;
    /**
     * An empty value means "use the subclass default", which getFindByAttributeName resolves on
     * each read.
     */
    @Nonnull
    private String findByAttributeName = "";
    @Nonnull
    private List<AttributeTransformationConfig> attributeTransformationConfigs = new ArrayList<>();
    private boolean useRequiredConnectorGroups;
    private boolean useRequiredConnectorGroupsServerFilter;
    @Nonnull
    private String requiredConnectorGroupsServerFilter = "";
    @Nonnull
    private String requiredConnectorGroupsGroovy = "";
    private boolean ignoreRequiredConnectorGroupsOnSingleUserSync;

    protected AbstractConnectorConfigurationImpl() {
    }

    /**
     * This goes through the setters, so null values from the other configuration become defaults
     * here. The find-by attribute is copied as already resolved. If the other has "" and a default
     * of "mail", this copy stores "mail" explicitly and no longer follows its own default.
     */
    protected AbstractConnectorConfigurationImpl(@Nonnull final ConnectorConfiguration other) {
        setUniqueId(other.getUniqueId());
        setName(other.getName());
        setDirectoryId(other.getDirectoryId());
        setFindByAttributeName(other.getFindByAttributeName());
        // The setter copies the list, so the two configurations do not share one list, though they
        // do share its elements.
        setAttributeTransformationConfigs(other.getAttributeTransformationConfigs());
        setUseRequiredConnectorGroups(other.isUseRequiredConnectorGroups());
        setUseRequiredConnectorGroupsServerFilter(other.isUseRequiredConnectorGroupsServerFilter());
        setRequiredConnectorGroupsServerFilter(other.getRequiredConnectorGroupsServerFilter());
        setRequiredConnectorGroupsGroovy(other.getRequiredConnectorGroupsGroovy());
        setIgnoreRequiredConnectorGroupsOnSingleUserSync(other.isIgnoreRequiredConnectorGroupsOnSingleUserSync());
    }

    /**
     * Reads a list of attribute mappings from a JSON resource of the app.
     */
    @Nonnull
    protected static List<AttributeTransformationConfig> readAttributeTransformationConfigs(@Nonnull final String resourcePath) {
        // Class.getResourceAsStream resolves a path without a leading "/" against this class's
        // package, so template paths should be absolute.
        try (InputStream in = AbstractConnectorConfigurationImpl.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalStateException("Attribute mapping template not found: " + resourcePath);
            }
            // Jackson's parse errors are subclasses of IOException, so a malformed template also
            // ends in the IllegalStateException below.
            return new ObjectMapper().readValue(in, new TypeReference<List<AttributeTransformationConfig>>() {
            });
        } catch (IOException e) {
            throw new IllegalStateException("Attribute mapping template cannot be read: " + resourcePath, e);
        }
    }

    @Override
    @Nonnull
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * A null id produces a new random UUID rather than keeping the current one, so passing null
     * changes the identity.
     */
    public void setUniqueId(@Nullable final String uniqueId) {
        this.uniqueId = Elvis.ifNull(uniqueId, UUID.randomUUID().toString());
    }

    @Override
    @Nonnull
    public String getName() {
        return name;
    }

    public void setName(@Nullable final String name) {
        this.name = Elvis.ifNull(name, "");
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(final long directoryId) {
        this.directoryId = directoryId;
    }

    @Override
    @Nonnull
    public String getFindByAttributeName() {
        // The default is asked for on each call, so a subclass whose default changes is followed
        // until a name is set explicitly.
        return findByAttributeName.isEmpty() ? getDefaultFindByAttributeName() : findByAttributeName;
    }

    public void setFindByAttributeName(@Nullable final String findByAttributeName) {
        this.findByAttributeName = Elvis.ifNull(findByAttributeName, "");
    }

    @Override
    @Nonnull
    public List<AttributeTransformationConfig> getAttributeTransformationConfigs() {
        // This returns the internal list itself, so callers that change it change this
        // configuration.
        return attributeTransformationConfigs;
    }

    public void setAttributeTransformationConfigs(@Nullable final List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // reach this configuration.
        this.attributeTransformationConfigs = attributeTransformationConfigs == null ? new ArrayList<>() : new ArrayList<>(attributeTransformationConfigs);
    }

    @Override
    public boolean isUseRequiredConnectorGroups() {
        return useRequiredConnectorGroups;
    }

    public void setUseRequiredConnectorGroups(final boolean useRequiredConnectorGroups) {
        this.useRequiredConnectorGroups = useRequiredConnectorGroups;
    }

    @Override
    public boolean isUseRequiredConnectorGroupsServerFilter() {
        return useRequiredConnectorGroupsServerFilter;
    }

    public void setUseRequiredConnectorGroupsServerFilter(final boolean useRequiredConnectorGroupsServerFilter) {
        this.useRequiredConnectorGroupsServerFilter = useRequiredConnectorGroupsServerFilter;
    }

    @Override
    @Nonnull
    public String getRequiredConnectorGroupsServerFilter() {
        return requiredConnectorGroupsServerFilter;
    }

    public void setRequiredConnectorGroupsServerFilter(@Nullable final String requiredConnectorGroupsServerFilter) {
        this.requiredConnectorGroupsServerFilter = Elvis.ifNull(requiredConnectorGroupsServerFilter, "");
    }

    @Override
    @Nonnull
    public String getRequiredConnectorGroupsGroovy() {
        return requiredConnectorGroupsGroovy;
    }

    public void setRequiredConnectorGroupsGroovy(@Nullable final String requiredConnectorGroupsGroovy) {
        this.requiredConnectorGroupsGroovy = Elvis.ifNull(requiredConnectorGroupsGroovy, "");
    }

    @Override
    public boolean isIgnoreRequiredConnectorGroupsOnSingleUserSync() {
        return ignoreRequiredConnectorGroupsOnSingleUserSync;
    }

    public void setIgnoreRequiredConnectorGroupsOnSingleUserSync(final boolean ignoreRequiredConnectorGroupsOnSingleUserSync) {
        this.ignoreRequiredConnectorGroupsOnSingleUserSync = ignoreRequiredConnectorGroupsOnSingleUserSync;
    }
}
