/*
 * Builds the app description from two property sources and the current request, looking up the key
 * and timestamp again on each call.
 */
package de.priritor.reconfigure.providers;

import de.priritor.commons.license.PluginProperties;
import de.priritor.reconfigure.api.PluginInformation;
import de.priritor.reconfigure.api.PluginInformationProvider;
import de.priritor.usersync.util.UserSyncPluginProperties;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

@Named
public class PluginInformationProviderImpl implements PluginInformationProvider {

    @Override
    public PluginInformation getPluginInformation(final HttpServletRequest request) {
        // The context path comes from the request, so it matches the path the page was served
        // under.
        return new PluginInformation(UserSyncPluginProperties.get("pluginkey"), PluginProperties.get("buildTimestamp"),
                request.getContextPath());
    }
}
