/*
 * Loads the bundled properties file once, during class initialization, and serves lookups from it.
 * If the file is missing, the properties stay empty and every get returns null.
 */
package de.priritor.usersync.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Reads the UserSync properties shipped with the app ({@code usersync-plugin.properties}).
 */
public final class UserSyncPluginProperties {

    private static final Properties PROPERTIES = load();

    private UserSyncPluginProperties() {
    }

    @Nullable
    public static String get(final String key) {
        return PROPERTIES.getProperty(key);
    }

    private static Properties load() {
        final Properties properties = new Properties();
        // An IOException here escapes class initialization, so the first use of this class then
        // fails with ExceptionInInitializerError.
        try (InputStream in = UserSyncPluginProperties.class.getResourceAsStream("/usersync-plugin.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
