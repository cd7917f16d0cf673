/*
 * Maps one page of a Graph group list: "value" holds the groups, "@odata.nextLink" holds the next
 * page, and all other properties are ignored.
 */
package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A page of groups from Microsoft Graph.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureGroupResult {

    @JsonProperty("value")
    private List<AzureGroup> groups = new ArrayList<>();

    @JsonProperty("@odata.nextLink")
    private String nextPageUrl;

    @Nonnull
    public List<AzureGroup> getGroups() {
        return groups;
    }

    @Nullable
    public String getNextPageUrl() {
        return nextPageUrl;
    }

    /**
     * @return the groups of the kinds the configuration fetches
     */
    @Nonnull
    public Collection<AzureGroup> getValidGroups(@Nonnull final AzureConnectorConfiguration configuration) {
        // Builds a new filtered list on each call, keeping the page order.
        return groups.stream().filter(group -> group.isValid(configuration)).collect(Collectors.toList());
    }
}
