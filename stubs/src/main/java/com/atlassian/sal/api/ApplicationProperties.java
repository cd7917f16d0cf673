// Stand-in for SAL's application properties: the host product's platform id, display name, version and base URL, as the host sets them.
package com.atlassian.sal.api;

public class ApplicationProperties {

    private final String platformId;
    private final String displayName;
    private final String version;
    private final String baseUrl;

    public ApplicationProperties(final String platformId, final String displayName, final String version, final String baseUrl) {
        this.platformId = platformId;
        this.displayName = displayName;
        this.version = version;
        this.baseUrl = baseUrl;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVersion() {
        return version;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
