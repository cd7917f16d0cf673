/*
 * Supplies the default login URI patterns for Confluence: the root, the index and dashboard
 * actions, and everything under display, pages, spaces and plugin servlets.
 */
package de.priritor.albauth;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import java.util.Arrays;
import java.util.List;

@ConfluenceComponent
public class ConfluenceAppSpecificDataProvider implements AppSpecificDataProvider {

    @Override
    public List<String> getDefaultInjectAuthenticationUrls() {
        return Arrays.asList("/", "/index\\.action", "/dashboard\\.action", "/display/.*", "/pages/.*", "/spaces/.*", "/plugins/servlet/.*");
    }
}
