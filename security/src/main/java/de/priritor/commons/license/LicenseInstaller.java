package de.priritor.commons.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores App licenses in the global plugin settings
 *
 */
@Component
public class LicenseInstaller {

    private final PluginSettings pluginSettings;
    /**
     * md5Hex gives 32 chars, so a hashed key keeps the first 68 chars of the original.
     */
    private static final Integer MAX_KEY_LENGTH = 100;

    // The app key where the list of all licensed Apps is stored
    private static final String LICENSED_APPS_LIST_STORAGE_KEY = LicenseInstaller.hashKey(
        "com.atlassian.upm.license.internal.impl.PluginSettingsPluginLicenseRepository:licenses:all_stored_licenses");

    @Autowired
    public LicenseInstaller(@ComponentImport final PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    /**
     * Return string list of apps which are currently licensed
     */
    @Nonnull
    public List<String> getLicensedAppKeys() {
        // A missing entry gives a new empty list that is not written back until storeLicense saves
        // it.
        @SuppressWarnings("unchecked")
        List<String> keys = (List<String>)this.pluginSettings.get(LICENSED_APPS_LIST_STORAGE_KEY);
        if (keys == null) {
            keys = new ArrayList<>();
        }
        return keys;
    }

    /**
     * Store license in {@link PluginSettings} similar to how the UPM does it
     *
     * @param appKey Key of the App which needs a license
     * @param licenseKey String containing license Key
     */
    public void storeLicense(@Nonnull final String appKey, @Nonnull final String licenseKey) {

        // Store license
        this.pluginSettings.put(LicenseInstaller.getAppStorageKey(appKey), licenseKey);

        // Remember app to be licensed
        List<String> licensedAppKeys = this.getLicensedAppKeys();
        // Storing again for the same app replaces the license and never duplicates the list entry.
        if (!licensedAppKeys.contains(appKey)) {
            licensedAppKeys.add(appKey);
        }
        // The whole list is written back because the settings value is replaced, not appended to.
        this.pluginSettings.put(LICENSED_APPS_LIST_STORAGE_KEY, licensedAppKeys);

    }

    /**
     * Get the storage key where the license is stored for an App
     *
     * @param appKey Key of the App which has a license
     * @return Key used to store license
     */
    @Nonnull
    public static String getAppStorageKey(@Nonnull final String appKey) {
        // The prefix is 87 chars, so app keys longer than 13 chars lead to a hashed storage key.
        return LicenseInstaller.hashKey(
            "com.atlassian.upm.license.internal.impl.PluginSettingsPluginLicenseRepository:licenses:" + appKey
        );
    }

    @Nonnull
    public static String hashKey(@Nonnull final String key) {

        // Keys longer than MAX_KEY_LENGTH keep their start and get the md5 hash
        // over the whole key appended, so the result is MAX_KEY_LENGTH chars long

        if (key.length() > LicenseInstaller.MAX_KEY_LENGTH) {
            String keyHash = DigestUtils.md5Hex(key);
            // Example: a 150-char key becomes its first 68 chars plus the 32-char hash, 100 in
            // all. Keys of 100 chars or fewer are returned unchanged.
            String keptOriginalKey = key.substring(0, LicenseInstaller.MAX_KEY_LENGTH - keyHash.length());
            return keptOriginalKey + keyHash;
        } else {
            return key;
        }
    }

}
