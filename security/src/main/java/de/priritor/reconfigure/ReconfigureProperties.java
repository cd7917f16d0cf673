package de.priritor.reconfigure;

import java.util.ResourceBundle;

import javax.annotation.Nullable;

/**
 * The build properties of ReConfigure, from {@code reconfigure.properties} on the class path.
 */
public final class ReconfigureProperties {

    /**
     * Loaded once, when the class is first used; a missing bundle makes class initialisation fail.
     */
    private static final ResourceBundle properties = ResourceBundle.getBundle("reconfigure");

    private ReconfigureProperties() {
    }

    @Nullable
    public static String get(final String key) {
        // Checked first because getString throws for a missing key.
        return properties.containsKey(key) ? properties.getString(key) : null;
    }
}
