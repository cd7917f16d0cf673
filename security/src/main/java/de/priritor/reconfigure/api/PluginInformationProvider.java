/*
 * Contract for building the app's description from the current servlet request.
 */
package de.priritor.reconfigure.api;

import javax.servlet.http.HttpServletRequest;

public interface PluginInformationProvider {

    PluginInformation getPluginInformation(HttpServletRequest request);
}
