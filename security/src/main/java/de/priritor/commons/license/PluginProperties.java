/*
 * Loads the properties resource once, when the class initializes, and answers every lookup from
 * that copy; if the resource is missing, the set stays empty and get returns null.
 */
package de.priritor.commons.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The app's build properties, read once from {@value #RESOURCE} on the class path.
 */
public final class PluginProperties {

    private static final String RESOURCE = "/priritor-plugin.properties";
    /**
     * Filled by load during class initialization, so a read failure there surfaces as an
     * initialization error of the class.
     */
    private static final Properties properties = load();

    private PluginProperties() {
    }

    @Nullable
    public static String get(@Nonnull final String key) {
        return properties.getProperty(key);
    }

    private static Properties load() {
        final Properties loaded = new Properties();
        try (InputStream in = PluginProperties.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                loaded.load(in);
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return loaded;
    }
}
