package de.priritor.albauth;

import java.util.List;

/**
 * What differs between the host products.
 */
public interface AppSpecificDataProvider {

    /**
     * @return the request URIs (regular expressions) of the product's pages where users are logged in
     */
    List<String> getDefaultInjectAuthenticationUrls();
}
