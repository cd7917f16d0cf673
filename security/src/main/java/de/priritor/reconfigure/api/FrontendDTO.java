package de.priritor.reconfigure.api;

/**
 * Everything the admin page needs at once: the configuration and what the page shows beside it. Sent as JSON.
 */
public interface FrontendDTO<C extends Configuration> {

    /**
     * Typed as the service's configuration, the same one that validate and update take.
     */
    C getConfig();
}
