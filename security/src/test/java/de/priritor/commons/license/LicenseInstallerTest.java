/*
 * Tests LicenseInstaller over a PluginSettingsFactory. Licences are stored per app key in the
 * global settings and listed back, and a storage key over the size limit is shortened with an MD5
 * hash.
 */
package de.priritor.commons.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class LicenseInstallerTest {

    @Test
    void storesLicensesOfTwoAppsAndListsThem() {
        final PluginSettingsFactory settingsFactory = new PluginSettingsFactory();
        final LicenseInstaller installer = new LicenseInstaller(settingsFactory);

        installer.storeLicense("de.priritor.app-one", "KEY-1");
        installer.storeLicense("de.priritor.app-two", "KEY-2");
        // A second store for app-one replaces KEY-1, and the list below still holds app-one only
        // once.
        installer.storeLicense("de.priritor.app-one", "KEY-1b");

        assertEquals(List.of("de.priritor.app-one", "de.priritor.app-two"), installer.getLicensedAppKeys());
        assertEquals("KEY-1b", settingsFactory.createGlobalSettings().get(LicenseInstaller.getAppStorageKey("de.priritor.app-one")));
    }

    @Test
    void longStorageKeysAreShortenedWithMd5() {
        final String key = "com.atlassian.upm.license.internal.impl.PluginSettingsPluginLicenseRepository:licenses:de.priritor.app";
        // The full key is 102 characters. The shortened form keeps the first 68 and appends the
        // 32-character MD5 hex: 68 + 32 = 100.
        final String hashed = LicenseInstaller.getAppStorageKey("de.priritor.app");

        assertEquals(100, hashed.length());
        assertTrue(hashed.startsWith(key.substring(0, 68)));
        assertTrue(hashed.endsWith(DigestUtils.md5Hex(key)));
        // A key within the limit is returned as it is.
        assertEquals("short", LicenseInstaller.hashKey("short"));
    }
}
