/*
 * Holds the ALB login settings as an immutable value that Jackson builds from stored JSON through
 * the annotated constructor. Adding a setting therefore takes a field, a constructor parameter
 * with its JSON key, and a getter. Extra keys in the stored JSON are ignored rather than failing
 * the load. An absent boolean or int arrives as false or 0, and an absent string, enum or lookup
 * transformation arrives as null. Only the three list settings are replaced by empty lists.
 */
package de.priritor.albauth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.reconfigure.api.Configuration;
import de.priritor.retransform.config.AttributeTransformationConfig;

import java.util.Collections;
import java.util.List;

/**
 * The ALB login settings, stored as JSON. A list that is missing in the JSON is empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlbAuthenticationConfiguration implements Configuration {

    /**
     * Stored by constant name. A JSON value that matches none of these constants fails binding,
     * which JsonConfigurationLoader reports as a ConfigurationLoadException.
     */
    public enum OidcType {
        AZURE,
        KEYCLOAK,
        ONELOGIN,
        OTHER
    }
    private final OidcType oidcType;
    private final String tokenHeaderName;
    private final String userNameClaim;
    private final boolean verifySignature;
    private final boolean verifyIssuer;
    private final String issuerUrl;
    private final boolean verifyArn;
    private final String arn;
    private final boolean verifyExpiration;
    private final boolean restrictIpRanges;
    /**
     * Never null after construction: an absent or null JSON value yields an empty list.
     */
    private final List<String> allowedIpRanges;
    private final List<String> injectAuthenticationUrls;
    private final boolean skipLogin;
    private final String skipHeaderName;
    private final boolean checkIal;
    /**
     * Zero when the JSON has no ialLevel key.
     */
    private final int ialLevel;
    private final boolean updateWithUserSync;
    private final String userSyncConnectorUID;
    /**
     * For configurations below version 2, the loader fills this in during migration from the old
     * userIdAttribute or from the UserSync default lookup. A version-2 JSON without the key leaves
     * it null.
     */
    private final AttributeTransformationConfig userSyncLookupTransformation;
    private final boolean showErrorPage;
    private final String errorPageTemplate;
    private final boolean logoutServiceDeskUsers;
    private final boolean redirectOnLogout;
    /**
     * The filter redirects here after it logs a user out.
     */
    private final String redirectTargetOnLogout;
    private final List<String> noInjectUrls;
    /**
     * When loaded through JsonConfigurationLoader this is always CURRENT_VERSION, because lower
     * versions are migrated to 2 and higher ones are rejected before binding.
     */
    private final int version;

    @JsonCreator
    public AlbAuthenticationConfiguration(
            @JsonProperty("oidcType") final OidcType oidcType,
            @JsonProperty("tokenHeaderName") final String tokenHeaderName,
            @JsonProperty("userNameClaim") final String userNameClaim,
            @JsonProperty("verifySignature") final boolean verifySignature,
            @JsonProperty("verifyIssuer") final boolean verifyIssuer,
            @JsonProperty("issuerUrl") final String issuerUrl,
            @JsonProperty("verifyArn") final boolean verifyArn,
            @JsonProperty("arn") final String arn,
            @JsonProperty("verifyExpiration") final boolean verifyExpiration,
            @JsonProperty("restrictIpRanges") final boolean restrictIpRanges,
            @JsonProperty("allowedIpRanges") final List<String> allowedIpRanges,
            @JsonProperty("injectAuthenticationUrls") final List<String> injectAuthenticationUrls,
            @JsonProperty("skipLogin") final boolean skipLogin,
            @JsonProperty("skipHeaderName") final String skipHeaderName,
            @JsonProperty("checkIal") final boolean checkIal,
            @JsonProperty("ialLevel") final int ialLevel,
            @JsonProperty("updateWithUserSync") final boolean updateWithUserSync,
            @JsonProperty("userSyncConnectorUID") final String userSyncConnectorUID,
            @JsonProperty("userSyncLookupTransformation") final AttributeTransformationConfig userSyncLookupTransformation,
            @JsonProperty("showErrorPage") final boolean showErrorPage,
            @JsonProperty("errorPageTemplate") final String errorPageTemplate,
            @JsonProperty("logoutServiceDeskUsers") final boolean logoutServiceDeskUsers,
            @JsonProperty("redirectOnLogout") final boolean redirectOnLogout,
            @JsonProperty("redirectTargetOnLogout") final String redirectTargetOnLogout,
            @JsonProperty("noInjectUrls") final List<String> noInjectUrls,
            @JsonProperty("version") final int version
    ) {
        this.oidcType = oidcType;
        this.tokenHeaderName = tokenHeaderName;
        this.userNameClaim = userNameClaim;
        this.verifySignature = verifySignature;
        this.verifyIssuer = verifyIssuer;
        this.issuerUrl = issuerUrl;
        this.verifyArn = verifyArn;
        this.arn = arn;
        this.verifyExpiration = verifyExpiration;
        this.restrictIpRanges = restrictIpRanges;
        // Collections.emptyList() is shared and immutable, so adding to this list works only when
        // the JSON supplied one. A supplied list is kept as given, not copied.
        this.allowedIpRanges = allowedIpRanges == null ? Collections.emptyList() : allowedIpRanges;
        this.injectAuthenticationUrls = injectAuthenticationUrls == null ? Collections.emptyList() : injectAuthenticationUrls;
        this.skipLogin = skipLogin;
        this.skipHeaderName = skipHeaderName;
        this.checkIal = checkIal;
        this.ialLevel = ialLevel;
        this.updateWithUserSync = updateWithUserSync;
        this.userSyncConnectorUID = userSyncConnectorUID;
        this.userSyncLookupTransformation = userSyncLookupTransformation;
        this.showErrorPage = showErrorPage;
        this.errorPageTemplate = errorPageTemplate;
        this.logoutServiceDeskUsers = logoutServiceDeskUsers;
        this.redirectOnLogout = redirectOnLogout;
        this.redirectTargetOnLogout = redirectTargetOnLogout;
        // Same null handling as the other lists. Configurations migrated from version 1 already
        // arrive here with the default patterns.
        this.noInjectUrls = noInjectUrls == null ? Collections.emptyList() : noInjectUrls;
        this.version = version;
    }

    public OidcType getOidcType() {
        return oidcType;
    }

    public String getTokenHeaderName() {
        return tokenHeaderName;
    }

    public String getUserNameClaim() {
        return userNameClaim;
    }

    public boolean isVerifySignature() {
        return verifySignature;
    }

    public boolean isVerifyIssuer() {
        return verifyIssuer;
    }

    public String getIssuerUrl() {
        return issuerUrl;
    }

    public boolean isVerifyArn() {
        return verifyArn;
    }

    public String getArn() {
        return arn;
    }

    public boolean isVerifyExpiration() {
        return verifyExpiration;
    }

    public boolean isRestrictIpRanges() {
        return restrictIpRanges;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to a mutable list shows through
     * this configuration.
     */
    public List<String> getAllowedIpRanges() {
        return allowedIpRanges;
    }

    public List<String> getInjectAuthenticationUrls() {
        return injectAuthenticationUrls;
    }

    public boolean isSkipLogin() {
        return skipLogin;
    }

    public String getSkipHeaderName() {
        return skipHeaderName;
    }

    public boolean isCheckIal() {
        return checkIal;
    }

    public int getIalLevel() {
        return ialLevel;
    }

    public boolean isUpdateWithUserSync() {
        return updateWithUserSync;
    }

    public String getUserSyncConnectorUID() {
        return userSyncConnectorUID;
    }

    public AttributeTransformationConfig getUserSyncLookupTransformation() {
        return userSyncLookupTransformation;
    }

    public boolean isShowErrorPage() {
        return showErrorPage;
    }

    public String getErrorPageTemplate() {
        return errorPageTemplate;
    }

    public boolean isLogoutServiceDeskUsers() {
        return logoutServiceDeskUsers;
    }

    public boolean isRedirectOnLogout() {
        return redirectOnLogout;
    }

    public String getRedirectTargetOnLogout() {
        return redirectTargetOnLogout;
    }

    public List<String> getNoInjectUrls() {
        return noInjectUrls;
    }

    public int getVersion() {
        return version;
    }
}
