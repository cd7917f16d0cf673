package de.priritor.reconfigure.frontenddefinition;

import java.util.Optional;

/**
 * Makes the parts of the admin page's UI definition that depend on the current state, e.g. on the configured connectors.
 */
public interface DynamicFragmentProvider {

    /**
     * @return the fragment as JSON; empty if the identifier names none
     */
    Optional<String> getFragment(String identifier);
}
