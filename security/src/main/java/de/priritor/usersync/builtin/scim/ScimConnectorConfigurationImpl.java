/*
 * Holds the settings of the SCIM connector: an authentication method (token or basic) with its
 * token, the allowed client addresses, how the real client address is read behind trusted reverse
 * proxies, whether local directory groups are hidden, and a maximum sync result age. The setters
 * for the auth method, the token and the allowed addresses replace null with a default, and a null
 * token gets a freshly generated one. Default attribute mappings are built once in a static block
 * and shared by all instances. sanitize copies the configuration through the copy constructor and
 * masks the token in the copy.
 */
package de.priritor.usersync.builtin.scim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.commons.util.Elvis;
import de.priritor.commons.util.PasswordUtil;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Jackson detects the properties and skips unknown JSON properties when reading, so stored
 * settings with extra fields still load.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScimConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements ScimConnectorConfiguration {


    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();
    private @Nonnull ScimConnectorConfigurationImpl.AuthMethod authMethod = ScimConnectorConfigurationImpl.AuthMethod.TOKEN;
    /**
     * Each new instance starts with its own random token, and the copy constructor then overwrites
     * it with the source's token.
     */
    private @Nonnull String token = PasswordUtil.generateSecureRandomToken();
    /**
     * setAllowedIPs keeps the list it is given, so the field holds that list itself; only null is
     * replaced with a new empty list.
     */
    private @Nonnull List<String> allowedIPs = new ArrayList<>();
    private boolean isReverseProxySupportEnabled = false;
    private @Nonnull List<String> trustedReverseProxyIpAddresses = new ArrayList<>();
    /**
     * This is the usual proxy header, listing the client address followed by the proxies the
     * request passed through.
     */
    private @Nonnull String realIpAddressHeaderName = "X-Forwarded-For";
    private boolean isHideLocalDirectoryGroups = false;
    /**
     * 60*24 gives 1440, in whatever unit the readers of getMaxSyncResultAge apply.
     */
    private long maxSyncResultAge = 60*24;


    public ScimConnectorConfigurationImpl() {
    }

    /**
     * Each field is copied through its setter, so null values from other get the setters'
     * fallbacks; a null token gets a new random token, not the one this instance generated at
     * construction.
     */
    public ScimConnectorConfigurationImpl(ScimConnectorConfiguration other) {
        super(other);
        setAuthMethod(other.getAuthMethod());
        setToken(other.getToken());
        setAllowedIPs(other.getAllowedIPs());
        setReverseProxySupportEnabled(other.isReverseProxySupportEnabled());
        setTrustedReverseProxyIpAddresses(other.getTrustedReverseProxyIpAddresses());
        setRealIpAddressHeaderName(other.getRealIpAddressHeaderName());
        setHideLocalDirectoryGroups(other.isHideLocalDirectoryGroups());
        setMaxSyncResultAge(other.getMaxSyncResultAge());
    }

    static {
        // The external id lands in the attribute named SCIM_EXTERNAL_ID, the same name
        // getDefaultFindByAttributeName returns.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("externalId"), new Target(Target.Type.CROWD, "SCIM_EXTERNAL_ID"), true, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("userName"), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("displayName"), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
        // The script returns the value of the first entry in emails: for [{value: a@x}, {value:
        // b@x}] the result is a@x. A missing key, or an empty list that skips the loop, falls
        // through to DROP.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createGroovy("if(con.containsKey(\"emails\")) {\n" +
                "    for(email in con.emails) {\n" +
                "        return email.value\n" +
                "    }    \n" +
                "}\n" +
                "return DROP"), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
        // The script collects every group's value into a list: [{value: admins}, {value: devs}]
        // gives [admins, devs]. A missing key gives DROP, while an empty groups list gives an
        // empty list.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createGroovy("if(con.containsKey(\"groups\")) {\n" +
                "    return con.groups.collect {it.value}    \n" +
                "}\n" +
                "return DROP"),
                new Target(Target.Type.SYSTEM, "ATTR_GROUPS"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("active"), new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true));
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return "SCIM_EXTERNAL_ID";
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // Hands out the one static list itself, so a caller's change to it affects all instances.
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Override
    @Nonnull
    public ScimConnectorConfigurationImpl sanitize() {
        // Only the copy is masked; the live configuration keeps its real token.
        ScimConnectorConfigurationImpl copy = new ScimConnectorConfigurationImpl(this);
        copy.setToken("<<SENSITIVE DATA REMOVED>>");
        return copy;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return ScimConnector.class;
    }

    @Override
    @Nonnull
    public ScimConnectorConfigurationImpl.AuthMethod getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(@Nullable ScimConnectorConfigurationImpl.AuthMethod authMethod) {
        // Null falls back to TOKEN, the same value as the field default.
        this.authMethod = Elvis.ifNull(authMethod, ScimConnectorConfigurationImpl.AuthMethod.TOKEN);
    }

    @Override
    @Nonnull
    public String getToken() {
        return token;
    }

    public void setToken(@Nullable String token) {
        // Null produces a newly generated token rather than keeping the current one, so the field
        // always ends up holding a token.
        this.token = Elvis.ifNull(token, PasswordUtil.generateSecureRandomToken());
    }

    @Override
    @Nonnull
    public List<String> getAllowedIPs() {
        return allowedIPs;
    }

    public void setAllowedIPs(@Nullable List<String> allowedIPs) {
        this.allowedIPs = Elvis.ifNull(allowedIPs, new ArrayList<>());
    }

    @Override
    public boolean isHideLocalDirectoryGroups() {
        return isHideLocalDirectoryGroups;
    }

    public void setHideLocalDirectoryGroups(boolean hideLocalDirectoryGroups) {
        this.isHideLocalDirectoryGroups = hideLocalDirectoryGroups;
    }

    @Override
    public long getMaxSyncResultAge() {
        return maxSyncResultAge;
    }

    public void setMaxSyncResultAge(long maxSyncResultAge) {
        this.maxSyncResultAge = maxSyncResultAge;
    }

    @Override
    public boolean isReverseProxySupportEnabled() {
        return isReverseProxySupportEnabled;
    }

    public void setReverseProxySupportEnabled(boolean reverseProxySupportEnabled) {
        isReverseProxySupportEnabled = reverseProxySupportEnabled;
    }

    @Override
    @Nonnull
    public List<String> getTrustedReverseProxyIpAddresses() {
        return trustedReverseProxyIpAddresses;
    }

    public void setTrustedReverseProxyIpAddresses(@Nonnull List<String> trustedReverseProxyIpAddresses) {
        // The list is stored as given with no null fallback, unlike setAllowedIPs; the annotation
        // leaves passing non-null to the caller.
        this.trustedReverseProxyIpAddresses = trustedReverseProxyIpAddresses;
    }

    @Override
    @Nonnull
    public String getRealIpAddressHeaderName() {
        return realIpAddressHeaderName;
    }

    public void setRealIpAddressHeaderName(@Nonnull String realIpAddressHeaderName) {
        this.realIpAddressHeaderName = realIpAddressHeaderName;
    }

    public enum AuthMethod {BASIC, TOKEN}
}
