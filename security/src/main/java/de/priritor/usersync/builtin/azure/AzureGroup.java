/*
 * Holds one Microsoft Graph group as an ordered map of every JSON property. Jackson fills the map
 * through the any-setter and reads it back through the any-getter, so no property is dropped.
 * isValid decides from the type, id and kind flags whether the configuration wants the group, and
 * asConnectorGroup wraps the id, name and full JSON.
 */
package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorGroup;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group object of Microsoft Graph, kept with all its properties.
 */
public class AzureGroup {
    private static final String GRAPH_GROUP_TYPE = "#microsoft.graph.group";

    /**
     * Insertion order follows the order in which Jackson sets the properties.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    @JsonAnySetter
    void set(final String key, final Object value) {
        data.put(key, value);
    }

    @JsonAnyGetter
    Map<String, Object> getData() {
        return data;
    }

    @Nullable
    public String getId() {
        // Casts without a check, so an id that is not a string throws ClassCastException.
        return (String) data.get("id");
    }

    @Nullable
    public String getDisplayName() {
        return (String) data.get("displayName");
    }

    /**
     * @return true for a group (memberOf also lists e.g. directory roles) of a kind the configuration fetches
     */
    boolean isValid(@Nonnull final AzureConnectorConfiguration configuration) {
        final Object type = data.get("@odata.type");
        // A missing @odata.type counts as a group; any other type, or a missing id, rejects the
        // entry.
        if ((type != null && !GRAPH_GROUP_TYPE.equals(type)) || getId() == null) {
            return false;
        }
        final Object groupTypes = data.get("groupTypes");
        // Unified only when groupTypes is a collection holding "Unified".
        final boolean unified = groupTypes instanceof Collection && ((Collection<?>) groupTypes).contains("Unified");
        // An absent or non-Boolean value counts as false, for both flags.
        final boolean securityEnabled = Boolean.TRUE.equals(data.get("securityEnabled"));
        final boolean mailEnabled = Boolean.TRUE.equals(data.get("mailEnabled"));
        // the kinds as AzureConnector filters the required groups
        return configuration.isFetchSecurityGroups() && securityEnabled && !mailEnabled
                || configuration.isFetchMailEnabledSecurityGroups() && securityEnabled && mailEnabled
                || configuration.isFetchDistributionGroups() && !securityEnabled && mailEnabled
                || configuration.isFetchOffice365GroupsSecurityEnabled() && unified && securityEnabled && mailEnabled
                || configuration.isFetchOffice365GroupsNonSecurityEnabled() && unified && !securityEnabled && mailEnabled;
    }

    @Nonnull
    public ConnectorGroup asConnectorGroup() {
        // A null id would become the text "null" here, so call this only on groups that passed
        // isValid.
        return new ConnectorGroup(String.valueOf(getId()), getDisplayName(), JSONUtil.asJson(data));
    }
}
